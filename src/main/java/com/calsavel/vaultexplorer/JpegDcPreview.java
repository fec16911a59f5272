package com.calsavel.vaultexplorer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.ranges.RangesKt;

/**
 * Builds a small, downscaled preview of a progressive JPEG from the DC
 * coefficients of its first scan: each 8x8 block contributes one
 * dequantized, level-shifted DC value, and no IDCT is run at all. Blocks are
 * averaged in square boxes so that the longer side of the preview is roughly
 * {@code boxSamples} pixels (never less than one block per pixel).
 *
 * Only progressive (SOF2) 8-bit frames with one or three components whose
 * first scan is an interleaved DC-first scan are supported. Baseline,
 * extended, lossless and arithmetic-coded frames return {@code null} from
 * {@link #decode}, as do any malformed or truncated streams.
 */
public final class JpegDcPreview {

  /**
   * The class holds no per-call state, so this one instance can be shared.
   */
  public static final JpegDcPreview INSTANCE = new JpegDcPreview();

  private JpegDcPreview() {
  }

  public static final class Preview {
    private final int[] argb;
    private final int width;
    private final int height;

    public Preview(int[] argb, int width, int height) {
      this.argb = argb;
      this.width = width;
      this.height = height;
    }

    public int[] getArgb() {
      return argb;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
  }

  public static final class FormatException extends Exception {
    public FormatException(String message) {
      super(message);
    }
  }

  /**
   * Malformed, truncated or unsupported input returns null instead of throwing; only a null stream
   * throws. A boxSamples below 1 is treated as 1.
   */
  public Preview decode(InputStream input, int boxSamples) {
    if (input == null) throw new NullPointerException("input");
    try {
      return decodeInternal(new Source(input), boxSamples < 1 ? 1 : boxSamples);
    } catch (FormatException e) {
      return null;
    } catch (IOException e) {
      return null;
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  public static final class Component {
    private final int id;
    private final int h;
    private final int v;
    private final int quantId;

    public Component(int id, int h, int v, int quantId) {
      this.id = id;
      this.h = h;
      this.v = v;
      this.quantId = quantId;
    }

    public int getId() {
      return id;
    }

    public int getH() {
      return h;
    }

    public int getV() {
      return v;
    }

    public int getQuantId() {
      return quantId;
    }
  }

  public static final class Huffman {
    private final short[] lookup; // (length << 8) | symbol, indexed by the 16 MSB bits of a code word

    public Huffman(int[] counts, int[] symbols) throws FormatException {
      if (counts == null) throw new NullPointerException("counts");
      if (symbols == null) throw new NullPointerException("symbols");
      // One entry per 16-bit prefix, so a single array read decodes any code of up to 16 bits.
      lookup = new short[65536];
      int code = 0;
      int si = 0;
      for (int len = 1; len <= 16; len++) {
        int n = counts[len - 1];
        for (int i = 0; i < n; i++) {
          // Canonical codes of length len must stay below 2^len, and the counts may not ask for
          // more symbols than the table supplies.
          if (si >= symbols.length || code >= (1 << len)) throw new FormatException("bad DHT");
          // Every 16-bit index starting with this code maps to it. For example, len 2 and code 1
          // fill indices 0x4000 to 0x7FFF.
          int start = code << (16 - len);
          int end = (code + 1) << (16 - len);
          short entry = (short) ((len << 8) | (symbols[si] & 0xFF));
          for (int idx = start; idx < end; idx++) lookup[idx] = entry;
          si++;
          code++;
        }
        // Codes of the next length continue from the current one with a zero bit appended.
        code <<= 1;
      }
    }

    public short[] getLookup() {
      return lookup;
    }
  }

  /** Buffered byte source backed by an InputStream. */
  public static final class Source {
    private final InputStream stream;
    private final byte[] buffer = new byte[64 * 1024];
    private int pos;
    private int limit;

    public Source(InputStream stream) {
      if (stream == null) throw new NullPointerException("stream");
      this.stream = stream;
    }

    /** Reads one unsigned byte, or -1 at end of stream. */
    public int read() throws IOException {
      if (pos >= limit) {
        limit = stream.read(buffer, 0, buffer.length);
        pos = 0;
        if (limit <= 0) {
          limit = 0;
          return -1;
        }
      }
      return buffer[pos++] & 0xFF;
    }

    /** Reads exactly [length] payload bytes. */
    public byte[] readFully(int length) throws FormatException, IOException {
      byte[] out = new byte[length];
      for (int i = 0; i < length; i++) {
        int b = read();
        if (b < 0) throw new FormatException("truncated segment");
        out[i] = (byte) b;
      }
      return out;
    }
  }

  /** MSB-first bit reader over the entropy-coded segment, handling 0xFF00 stuffing and markers. */
  public static final class Bits {
    private final Source src;
    private int acc;     // bit accumulator, low [count] bits valid
    private int count;   // bits valid in acc
    private int marker;  // nonzero once a marker (or end of stream) has been hit
    private int padBits; // zero bits injected after a marker

    public Bits(Source src) {
      if (src == null) throw new NullPointerException("src");
      this.src = src;
    }

    /** Called when more bits are needed; after a marker the stream reads back as all 0s. */
    private void fill() throws IOException {
      // After a marker or end of stream, zero bits are supplied and counted in padBits, so
      // overran() can tell whether the scan consumed them.
      if (marker != 0) {
        acc <<= 8;
        count += 8;
        padBits += 8;
        return;
      }
      int b = src.read();
      if (b < 0) {
        marker = 0xD9;
        acc <<= 8;
        count += 8;
        padBits += 8;
        return;
      }
      if (b == 0xFF) {
        int n = src.read();
        while (n == 0xFF) n = src.read();
        if (n == 0) { // stuffed literal 0xFF
          acc = (acc << 8) | 0xFF;
          count += 8;
          return;
        }
        // End of stream inside a 0xFF run is treated like EOI.
        marker = n >= 0 ? n : 0xD9;
        acc <<= 8;
        count += 8;
        padBits += 8;
        return;
      }
      acc = (acc << 8) | b;
      count += 8;
    }

    /** Decodes one Huffman symbol. */
    public int decode(Huffman table) throws FormatException, IOException {
      if (table == null) throw new NullPointerException("table");
      while (count < 16) fill();
      // Peeks the next 16 bits. count is at most 23 here, so acc fits in an int.
      int idx = (acc >> (count - 16)) & 0xFFFF;
      int entry = table.getLookup()[idx] & 0xFFFF;
      int len = entry >> 8;
      if (len == 0) throw new FormatException("bad Huffman code");
      count -= len;
      // Drops the consumed bits so that acc never holds more than count valid bits.
      acc &= (1 << count) - 1;
      return entry & 0xFF;
    }

    /** Reads [n] raw value bits. */
    public int receive(int n) throws IOException {
      if (n == 0) return 0;
      while (count < n) fill();
      count -= n;
      int v = (acc >> count) & ((1 << n) - 1);
      acc &= (1 << count) - 1;
      return v;
    }

    /** True once the scan has read past the end of the entropy-coded data. */
    public boolean overran() {
      // The padding is always appended after the real bits, so fewer remaining bits than padded
      // bits means some padding was decoded as data.
      return count < padBits;
    }

    /** Re-syncs at an RSTn marker and clears the pad counter (for the next restart interval). */
    public void restart() throws FormatException, IOException {
      // Any leftover bits before the restart marker are byte-alignment padding and are discarded.
      acc = 0;
      count = 0;
      padBits = 0;
      int m = marker;
      if (m == 0) {
        // Possibly mid-segment junk (lenient): scan forward to the next marker.
        for (int b = src.read(); b >= 0; b = src.read()) {
          if (b == 0xFF) {
            int n = src.read();
            while (n == 0xFF) n = src.read();
            if (n != 0) {
              m = n >= 0 ? n : 0xD9;
              break;
            }
          }
        }
      }
      // Any RST0 to RST7 is accepted. The sequence number is not checked.
      if (m < 0xD0 || m > 0xD7) throw new FormatException("missing restart marker");
      marker = 0;
    }

    public int getMarker() {
      return marker;
    }
  }

  private Preview decodeInternal(Source src, int boxSamples) throws FormatException, IOException {
    if (src.read() != 0xFF || src.read() != 0xD8) return null;

    int[] quant = new int[4];
    Huffman[] dcTables = new Huffman[4];
    Component[] comps = null;
    int numBlocksX = 0, numBlocksY = 0;
    int restartInterval = 0;
    int adobeTransform = -1;
    byte[] payload = null;

    // ---------- marker segments up to the first SOS ----------
    parseSegments:
    for (;;) {
      int b = src.read();
      while (b != 0xFF) {
        if (b < 0) return null;
        b = src.read();
      }
      b = src.read();
      while (b == 0xFF) b = src.read();
      if (b < 0) return null;
      // Standalone markers without a length payload.
      if (b == 0x00 || b == 0xD8 || b == 0x01 || (0xD0 <= b && b <= 0xD7)) continue;
      // The length includes its own two bytes. End of stream makes it negative, which the next
      // check rejects.
      int len = (src.read() << 8) | src.read();
      if (len < 2) return null;
      payload = src.readFully(len - 2);
      switch (b) {
        case 0xDB: { // DQT
          int i = 0;
          while (i < payload.length) {
            int pt = (payload[i] & 0xFF) >> 4;
            int tq = payload[i] & 0x0F;
            i++;
            if (tq > 3) return null;
            if (pt == 0) {
              if (i + 64 > payload.length) return null;
              // Only entry 0 of each table, the DC quantizer, is kept. pt selects 8-bit or 16-bit
              // entries.
              quant[tq] = payload[i] & 0xFF;
              i += 64;
            } else {
              if (i + 128 > payload.length) return null;
              quant[tq] = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
              i += 128;
            }
          }
          break;
        }
        case 0xDD: // DRI
          if (payload.length < 2) return null;
          restartInterval = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
          break;
        case 0xC4: { // DHT
          int i = 0;
          while (i < payload.length) {
            if (i + 17 > payload.length) return null;
            int tc = (payload[i] & 0xFF) >> 4;
            int th = payload[i] & 0x0F;
            i++;
            int[] bits = new int[16];
            for (int j = 0; j < 16; j++) bits[j] = payload[i + j] & 0xFF;
            int vals = 0;
            for (int j = 0; j < 16; j++) vals += bits[j];
            i += 16;
            if (i + vals > payload.length) return null;
            int[] values = new int[vals];
            for (int j = 0; j < vals; j++) values[j] = payload[i + j] & 0xFF;
            i += vals;
            // AC tables and out-of-range ids are parsed to advance i but are not stored.
            if (tc == 0 && th <= 3) {
              dcTables[th] = new Huffman(bits, values);
            }
          }
          break;
        }
        case 0xEE: // APP14 (Adobe) — read the transform flag
          // Requires the "Ad" prefix of the Adobe identifier. The transform byte sits at offset
          // 11.
          if (payload.length >= 12 && payload[0] == 0x41 && payload[1] == 0x64) {
            adobeTransform = payload[11] & 0xFF;
          }
          break;
        case 0xC0: // SOF0 baseline
        case 0xC1: // SOF1 extended sequential
        case 0xC3: // SOF3 lossless
        case 0xC5: // differential Huffman frames
        case 0xC6:
        case 0xC7:
        case 0xC9: // arithmetic-coded frames
        case 0xCA:
        case 0xCB:
        case 0xCD:
        case 0xCE:
        case 0xCF:
          return null;
        case 0xC2: // SOF2 progressive
          if (payload.length < 6 || payload[0] != 8) return null;
          // Dimensions are rounded up to whole blocks. For example, 601 lines give 76 block rows.
          numBlocksY = ((((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF)) + 7) / 8;
          numBlocksX = ((((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF)) + 7) / 8;
          int nf = payload[5] & 0xFF;
          if (nf != 1 && nf != 3) return null;
          if (payload.length < 6 + 3 * nf) return null;
          comps = new Component[nf];
          for (int c = 0; c < nf; c++) {
            // A lone component is scanned non-interleaved, one block per MCU, whatever sampling it
            // declares.
            comps[c] = new Component(
                payload[6 + 3 * c] & 0xFF,
                nf == 1 ? 1 : (payload[6 + 3 * c + 1] & 0xFF) >> 4,
                nf == 1 ? 1 : payload[6 + 3 * c + 1] & 0x0F,
                payload[6 + 3 * c + 2] & 0xFF);
          }
          break;
        case 0xDA: // SOS — start of the entropy-coded data
          // Leaves payload holding the SOS segment for the scan header below.
          break parseSegments;
        default:
          break;
      }
    }

    if (comps == null) return null;

    // ---------- scan header ----------
    // payload holds the SOS segment contents.
    if (payload.length == 0) return null;
    int ns = payload[0] & 0xFF;
    if (ns != comps.length) return null;
    // Needs ns selector pairs plus the Ss, Se and Ah/Al bytes.
    if (payload.length < 1 + 2 * ns + 3) return null;
    int[] scanComp = new int[ns];
    int[] dcTabId = new int[ns];
    for (int s = 0; s < ns; s++) {
      int cid = payload[1 + 2 * s] & 0xFF;
      int idx = -1;
      for (int c = 0; c < comps.length; c++) {
        if (comps[c].getId() == cid) {
          idx = c;
          break;
        }
      }
      if (idx < 0) return null;
      scanComp[s] = idx;
      dcTabId[s] = (payload[1 + 2 * s + 1] & 0xFF) >> 4;
      if (dcTabId[s] > 3) return null;
    }
    int ssStart = payload[1 + 2 * ns] & 0xFF;
    int ssEnd = payload[1 + 2 * ns + 1] & 0xFF;
    int succAppr = payload[1 + 2 * ns + 2] & 0xFF;
    if (ssStart != 0 || ssEnd != 0) return null; // only a DC scan
    if ((succAppr >> 4) != 0) return null; // no refinement scans
    int al = succAppr & 0x0F; // point transform

    if (numBlocksX <= 0 || numBlocksY <= 0) return null;
    for (Component c : comps) {
      if (!(1 <= c.getH() && c.getH() <= 4) || !(1 <= c.getV() && c.getV() <= 4)) return null;
      if (c.getQuantId() > 3) return null;
    }

    Huffman[] dc = new Huffman[ns];
    for (int s = 0; s < ns; s++) {
      Huffman h = dcTables[dcTabId[s]];
      if (h == null) return null;
      dc[s] = h;
    }

    int maxH = 1;
    for (Component c : comps) maxH = Math.max(maxH, c.getH());
    int maxV = 1;
    for (Component c : comps) maxV = Math.max(maxV, c.getV());
    // ceil(numBlocksX / maxH). For example, 75 blocks with maxH 2 give 38 MCUs.
    int mcusX = (numBlocksX * 8 + maxH * 8 - 1) / (maxH * 8);
    int mcusY = (numBlocksY * 8 + maxV * 8 - 1) / (maxV * 8);

    // For example, 400x300 blocks with boxSamples 64 give downscale 6 and a 67x50 preview.
    int downscale = Math.max(1, Math.max(numBlocksX, numBlocksY) / boxSamples);
    int outW = (numBlocksX + downscale - 1) / downscale;
    int outH = (numBlocksY + downscale - 1) / downscale;
    int[] outSumR = new int[outW * outH];
    int[] outSumG = new int[outW * outH];
    int[] outSumB = new int[outW * outH];

    Bits bits = new Bits(src);
    int[] pred = new int[comps.length];
    // Level-shifted DC sample per block of the current MCU, per component.
    int[][] blockDc = new int[comps.length][];
    for (int c = 0; c < comps.length; c++) blockDc[c] = new int[comps[c].getH() * comps[c].getV()];
    // Three components are converted from YCbCr unless the Adobe flag is explicitly 0. A missing
    // flag (-1) also converts.
    boolean ycc = comps.length == 3 && adobeTransform != 0;
    int[] rgb = new int[3];

    int mcuCount = 0;
    for (int my = 0; my < mcusY; my++) {
      for (int mx = 0; mx < mcusX; mx++) {
        // A restart marker precedes every restartInterval-th MCU except the first, and each
        // restart resets the DC predictors.
        if (restartInterval > 0 && mcuCount > 0 && mcuCount % restartInterval == 0) {
          bits.restart();
          Arrays.fill(pred, 0);
        }
        mcuCount++;
        for (int s = 0; s < ns; s++) {
          int ci = scanComp[s];
          Component comp = comps[ci];
          int qt = quant[comp.getQuantId()];
          int blocks = comp.getH() * comp.getV();
          for (int b = 0; b < blocks; b++) {
            int ssss = bits.decode(dc[s]);
            // Limits receive() to at most 16 bits.
            if (ssss > 16) throw new FormatException("bad DC category");
            int diff = 0;
            if (ssss > 0) {
              int v = bits.receive(ssss);
              // A value whose top bit is clear is negative. For example, ssss 3 and v 2 give 2 - 8
              // + 1 = -5.
              if (v < (1 << (ssss - 1))) v += (-1 << ssss) + 1;
              diff = v;
            }
            pred[ci] += diff;
            // Undoes the point transform, dequantizes, and divides by 8 with rounding, giving the
            // block mean. For example, pred 10, al 0 and qt 16 give (160 + 4) >> 3 = 20, stored as
            // 148.
            int dcVal = ((pred[ci] << al) * qt + 4) >> 3;
            blockDc[ci][b] = 128 + dcVal;
          }
        }
        // Checked once per MCU, after all of its blocks have been read.
        if (bits.overran()) return null; // entropy data ran out — malformed scan

        // Fold this MCU's DC samples into the preview accumulators.
        for (int ly = 0; ly < maxV; ly++) {
          int by = my * maxV + ly;
          // Partial MCUs on the bottom and right edges carry blocks outside the image, and those
          // blocks are skipped.
          if (by >= numBlocksY) break;
          for (int lx = 0; lx < maxH; lx++) {
            int bx = mx * maxH + lx;
            if (bx >= numBlocksX) break;
            for (int ci = 0; ci < comps.length; ci++) {
              Component comp = comps[ci];
              // Maps the block position to a subsampled component. For example, H 1 with maxH 2
              // sends both lx values to sx 0.
              int sx = lx * comp.getH() / maxH;
              int sy = ly * comp.getV() / maxV;
              rgb[ci] = blockDc[ci][sy * comp.getH() + sx];
            }
            int r, g, b;
            if (comps.length == 1) {
              r = g = b = rgb[0];
            } else if (ycc) {
              int cb = rgb[1] - 128;
              int cr = rgb[2] - 128;
              // The factors are 16.16 fixed point for 1.402, 0.344, 0.714 and 1.772. The shifts
              // round toward negative infinity.
              r = rgb[0] + ((91881 * cr) >> 16);
              g = rgb[0] - ((22554 * cb + 46802 * cr) >> 16);
              b = rgb[0] + ((116130 * cb) >> 16);
            } else {
              r = rgb[0];
              g = rgb[1];
              b = rgb[2];
            }
            int tx = bx / downscale;
            int ty = by / downscale;
            outSumR[ty * outW + tx] += RangesKt.coerceIn(r, 0, 255);
            outSumG[ty * outW + tx] += RangesKt.coerceIn(g, 0, 255);
            outSumB[ty * outW + tx] += RangesKt.coerceIn(b, 0, 255);
          }
        }
      }
    }

    int[] outArgb = new int[outW * outH];
    for (int oy = 0; oy < outH; oy++) {
      for (int ox = 0; ox < outW; ox++) {
        // Boxes on the last row and column may cover fewer blocks. For example, 75 blocks with
        // downscale 6 leave 3 in the last box.
        int boxBlocksY = Math.min(downscale, numBlocksY - oy * downscale);
        int boxBlocksX = Math.min(downscale, numBlocksX - ox * downscale);
        int boxCount = boxBlocksX * boxBlocksY;
        int idx = oy * outW + ox;
        int r = outSumR[idx] / boxCount;
        int g = outSumG[idx] / boxCount;
        int b = outSumB[idx] / boxCount;
        // The alpha channel is always opaque.
        outArgb[idx] = (0xFF << 24) | (r << 16) | (g << 8) | b;
      }
    }

    return new Preview(outArgb, outW, outH);
  }
}
