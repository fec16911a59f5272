/*
 * Exercises the document-scan method channel. It detects a page's corners in a synthetic photo,
 * warps and filters the page, and builds a multi-page PDF. The photo() generator draws a light
 * skewed page on a darker table at the corners in PAGE, so detection can be checked against known
 * geometry. Each call goes through Launcher into a freshly started MainActivity, and results are
 * unpacked with ok() and args(). A second test covers clamping of out-of-range arguments, EXIF
 * orientation, the PNG fallback in the PDF builder, and the bad_args and scan_failed error codes.
 */
package com.calsavel.vaultexplorer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.calsavel.vaultexplorer.Launcher;
import com.calsavel.vaultexplorer.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DocumentScanTest {
    private static final String CHANNEL = "com.calsavel.vaultexplorer/docscan";
    /** The page in the 900x1200 photo: TL, TR, BR, BL, normalised. Its longer edges are 576 and 960 px. */
    private static final double[] PAGE = {0.2, 0.12, 0.8, 0.1, 0.82, 0.9, 0.18, 0.88};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void start() {
        // Each test gets a new MainActivity, whose channel handlers the calls below reach.
        activity = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void detectProcessAndBuildPdfThroughTheChannel() {
        // detect answers with the decoded size, a preview image, eight normalised corner values
        // and a confidence score.
        Map<String, Object> detected = ok(call("detect", args("bytes", jpeg(photo(), 90))));
        Bitmap preview = decode((byte[]) detected.get("preview"));
        assertEquals(900, detected.get("width"));
        assertEquals(1200, detected.get("height"));
        assertEquals(900, preview.getWidth());
        // Each corner may be off by 0.015 of the image size, about 14 px across and 18 px down.
        assertCornersNear(PAGE, (List<?>) detected.get("corners"));
        assertTrue((Double) detected.get("score") > 0.8);

        Object corners = detected.get("corners");
        Map<String, Object> page = ok(call("process", args("bytes", jpeg(photo(), 90), "corners", corners)));
        int w = (Integer) page.get("width"), h = (Integer) page.get("height");
        // The output keeps the page's proportions: 576 / 960 = 0.6, within 0.01.
        assertEquals(576.0 / 960, (double) w / h, 0.01);
        Bitmap out = decode((byte[]) page.get("bytes"));
        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        // The warp keeps only the page: its middle is paper, not background.
        assertTrue(Color.red(out.getPixel(w / 2, h / 10)) > 180);
        Bitmap thumb = decode((byte[]) page.get("thumbnail"));
        assertEquals(160, thumb.getWidth());
        assertEquals(160, thumb.getHeight());

        // A 90 degree rotation swaps the output's width and height.
        Map<String, Object> turned = ok(call("process",
                args("bytes", jpeg(photo(), 90), "corners", corners, "rotation", 90)));
        assertEquals(h, turned.get("width"));
        assertEquals(w, turned.get("height"));

        byte[][] filtered = new byte[4][];
        for (int f = 0; f <= 3; f++) {
            filtered[f] = (byte[]) ok(call("process",
                    args("bytes", jpeg(photo(), 90), "corners", corners, "filter", f))).get("bytes");
            // Each filter from 0 to 3 must give bytes different from every lower-numbered filter,
            // so no two filters collapse into the same output.
            for (int g = 0; g < f; g++) assertFalse("filter " + g + " vs " + f, Arrays.equals(filtered[g], filtered[f]));
        }
        // A black-and-white page has no colour left.
        Bitmap bw = decode(filtered[3]);
        int px = bw.getPixel(bw.getWidth() / 2, bw.getHeight() / 2);
        // In black and white the red and blue channels may differ by at most 24 at the centre.
        assertEquals(Color.red(px), Color.blue(px), 24);

        // The first page has size w x h and the rotated page h x w, so the expected MediaBoxes
        // come in that order.
        byte[] pdf = (byte[]) call("buildPdf", args("pages", Arrays.asList(filtered[1], turned.get("bytes")))).value;
        assertPdf(pdf, new int[] {w, h, h, w});
    }

    @Test
    public void clampsExifOrientationFallbackAndErrors() throws Exception {
        byte[] photo = jpeg(photo(), 90);
        List<Double> page = list(PAGE);
        // Out-of-range values are clamped: filter 7 acts as 3, quality 10 as 50 and 200 as 100, corners outside
        // 0..1 as the image's edges, maxLongSide 100 as 300 (the photo decodes at 225x300, the page at 144x240;
        // at 100 it would decode at 113x150 and the page be capped to 100).
        assertArrayEquals(bytes(photo, page, "filter", 3), bytes(photo, page, "filter", 7));
        assertArrayEquals(bytes(photo, page, "quality", 50), bytes(photo, page, "quality", 10));
        assertArrayEquals(bytes(photo, page, "quality", 100), bytes(photo, page, "quality", 200));
        Map<String, Object> small = ok(call("process", args("bytes", photo, "corners", page, "maxLongSide", 100)));
        // The result is 240 on the long side within 2, not the 100 that was asked for, which shows
        // the clamp to 300.
        assertEquals(240, Math.max((Integer) small.get("width"), (Integer) small.get("height")), 2);
        // Corners pushed outside 0..1 snap to the image edges, so the output is the whole 900x1200
        // photo.
        Map<String, Object> whole = ok(call("process",
                args("bytes", photo, "corners", list(new double[] {-1, -1, 2, -0.5, 1.5, 2, -3, 1}))));
        assertEquals(900, whole.get("width"));
        assertEquals(1200, whole.get("height"));

        // The same page stored sideways with EXIF orientation 6 (rotate 90 clockwise) is detected upright.
        Matrix m = new Matrix();
        // Rotating by -90 stores the pixels 1200 wide and 900 high. EXIF orientation 6 then says
        // to turn them back, so detection must report 900x1200 and the original corners.
        m.setRotate(-90);
        Bitmap sideways = Bitmap.createBitmap(photo(), 0, 0, 900, 1200, m, true);
        File f = tmp.newFile("sideways.jpg");
        Files.write(f.toPath(), jpeg(sideways, 90));
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Map<String, Object> upright = ok(call("detect", args("bytes", Files.readAllBytes(f.toPath()))));
        assertEquals(900, upright.get("width"));
        assertEquals(1200, upright.get("height"));
        assertCornersNear(PAGE, (List<?>) upright.get("corners"));

        // A PNG page is no JPEG: the native builder refuses it and every page is re-encoded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] pdf = (byte[]) call("buildPdf", args("pages", Arrays.asList(png.toByteArray(), photo))).value;
        // Both pages come out at 900x1200 whatever format went in.
        assertPdf(pdf, new int[] {900, 1200, 900, 1200});

        // Nothing stands out from a plain photo: no corners, score 0.
        Bitmap plain = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A single flat grey leaves no edges, so detection reports null corners and a score of 0.
        plain.eraseColor(Color.rgb(90, 90, 90));
        Map<String, Object> none = ok(call("detect", args("bytes", jpeg(plain, 90))));
        assertEquals(null, none.get("corners"));
        assertEquals(0.0, none.get("score"));

        // bad_args covers missing bytes, missing corners, a 7-value corner list and an empty page
        // list.
        assertEquals("bad_args", call("detect", args()).code);
        assertEquals("bad_args", call("process", args("corners", page)).code);
        assertEquals("bad_args", call("process", args("bytes", photo)).code);
        assertEquals("bad_args", call("process", args("bytes", photo, "corners", page.subList(0, 7))).code);
        assertEquals("bad_args", call("buildPdf", args("pages", Arrays.asList())).code);
        byte[] junk = "no image here".getBytes(StandardCharsets.UTF_8);
        // scan_failed covers bytes that do not decode as an image, on every method.
        assertEquals("scan_failed", call("detect", args("bytes", junk)).code);
        assertEquals("scan_failed", call("process", args("bytes", junk, "corners", page)).code);
        assertEquals("scan_failed", call("buildPdf", args("pages", Arrays.asList(junk))).code);
        // A quad without area has no output size.
        assertEquals("scan_failed", call("process", args("bytes", photo, "corners", list(new double[8]))).code);
    }

    /** A light page with dark and blue lines of "text", slightly skewed on a darker, uneven table. */
    static Bitmap photo() {
        int w = 900, h = 1200;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = (double) x / w, v = (double) y / h;
                int c;
                if (inside(u, v)) {
                    // Inside the middle of the page, rows whose 20-pixel band index is a multiple
                    // of 3 are drawn as lines. That makes one 20 px line in each 60 px period, and
                    // the colour alternates between near-black and blue from one period to the
                    // next.
                    boolean line = v > 0.25 && v < 0.75 && u > 0.3 && u < 0.7 && (y / 20) % 3 == 0;
                    c = !line ? Color.rgb(232, 228, 218) : (y / 60) % 2 == 0 ? Color.rgb(30, 30, 35) : Color.rgb(40, 60, 190);
                } else {
                    // The table shade runs 60 to 76 along diagonals, so the background is uneven
                    // but always darker than the paper.
                    int shade = 60 + (x + y) % 17;
                    c = Color.rgb(shade, shade + 8, shade + 4);
                }
                px[y * w + x] = c;
            }
        }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.setPixels(px, 0, w, 0, 0, w, h);
        return bm;
    }

    private static boolean inside(double u, double v) {
        // For each edge in the order TL, TR, BR, BL, the cross product tells which side of the
        // edge the point lies on. With y growing down, a point inside gives a value of zero or
        // more for all four edges, so points on an edge count as inside.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double cross = (PAGE[2 * j] - PAGE[2 * i]) * (v - PAGE[2 * i + 1])
                    - (PAGE[2 * j + 1] - PAGE[2 * i + 1]) * (u - PAGE[2 * i]);
            if (cross < 0) return false;
        }
        return true;
    }

    private static void assertCornersNear(double[] expected, List<?> corners) {
        assertNotNull("corners", corners);
        assertEquals(8, corners.size());
        for (int i = 0; i < 8; i++) assertEquals("corner value " + i, expected[i], (Double) corners.get(i), 0.015);
    }

    /** Checks the PDF's structure: header, page count, each page's MediaBox and JPEG image, the xref offsets. */
    static void assertPdf(byte[] pdf, int[] sizes) {
        assertNotNull("pdf", pdf);
        // ISO-8859-1 maps each byte to one char, so string positions equal the byte offsets that
        // the xref table records.
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(s.startsWith("%PDF-1.") && s.endsWith("%%EOF\n"));
        assertTrue(s.contains("/Type /Pages /Count " + sizes.length / 2));
        // The MediaBoxes must appear in the same order as the expected sizes, and no extra one may
        // follow.
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(s);
        for (int i = 0; i < sizes.length; i += 2) {
            assertTrue(box.find());
            assertEquals(sizes[i], Integer.parseInt(box.group(1)));
            assertEquals(sizes[i + 1], Integer.parseInt(box.group(2)));
        }
        assertFalse(box.find());
        // Splitting with limit -1 keeps a trailing empty piece, so the count of "/Filter
        // /DCTDecode" is exact even at the end.
        assertEquals(sizes.length / 2, s.split("/Filter /DCTDecode", -1).length - 1);
        // Takes the number between "startxref" and the final "%%EOF", which must point at the
        // "xref" keyword.
        int xref = Integer.parseInt(s.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n$", "$1"));
        assertTrue(s.startsWith("xref\n", xref));
        // Only in-use entries (generation 00000, flag n) are matched. Entry k must point at the
        // text "k 0 obj", counting objects from 1.
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n ").matcher(s.substring(xref));
        for (int obj = 1; entry.find(); obj++) {
            assertTrue("object " + obj, s.startsWith(obj + " 0 obj", Integer.parseInt(entry.group(1))));
        }
    }

    private byte[] bytes(byte[] photo, List<Double> corners, String key, int value) {
        return (byte[]) ok(call("process", args("bytes", photo, "corners", corners, key, value))).get("bytes");
    }

    private Launcher.Reply call(String method, Map<String, Object> args) {
        return Launcher.call(activity, CHANNEL, method, args);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ok(Launcher.Reply reply) {
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map<String, Object>) reply.value;
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Double> list(double[] values) {
        Double[] boxed = new Double[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return Arrays.asList(boxed);
    }

    static byte[] jpeg(Bitmap bm, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] bytes) {
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull("decodable image", bm);
        return bm;
    }
}
