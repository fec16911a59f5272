/* Stand-in for libvaultexplorer, the app's native image code (DocumentScanNative's JNI functions).
 * Built by the Maven build for the machine it runs on. Plain work only: detect finds the bounding quad of the region
 * that differs from the border colour, outputSize measures the quad, warp maps it onto a rectangle (perspective,
 * bilinear), filters 1..3 are enhance / grayscale / black and white, buildPdf wraps JPEGs as DCTDecode pages.
 * Pixel buffers are direct ByteBuffers of width*height*4 bytes, R,G,B,A per pixel. Corners are 8 floats, x,y pairs
 * normalised to 0..1, clockwise from the top-left. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static uint8_t *pixels(JNIEnv *env, jobject buf, jint w, jint h) {
    if (buf == NULL || w <= 0 || h <= 0) return NULL;
    uint8_t *p = (uint8_t *) (*env)->GetDirectBufferAddress(env, buf);
    if (p == NULL || (*env)->GetDirectBufferCapacity(env, buf) < (jlong) w * h * 4) return NULL;
    return p;
}

static int luma(const uint8_t *p) { return (p[0] * 77 + p[1] * 150 + p[2] * 29) >> 8; }

/* ---- detect ---- */

JNIEXPORT jfloatArray JNICALL
Java_com_calsavel_vaultexplorer_camera_DocumentScanNative_nativeDetectRgba(JNIEnv *env, jobject self, jobject rgba,
                                                                          jint w, jint h) {
    uint8_t *px = pixels(env, rgba, w, h);
    if (px == NULL || w < 3 || h < 3) return NULL;
    /* Border colour: the mean of the outermost ring; the threshold grows with how much the ring strays from it. */
    double sum[3] = {0, 0, 0}, dev = 0;
    long n = 0;
    for (int pass = 0; pass < 2; pass++) {
        for (int y = 0; y < h; y++) {
            int step = (y == 0 || y == h - 1) ? 1 : w - 1;
            for (int x = 0; x < w; x += step) {
                const uint8_t *p = px + ((size_t) y * w + x) * 4;
                for (int c = 0; c < 3; c++) {
                    if (pass == 0) sum[c] += p[c];
                    else dev += fabs(p[c] - sum[c]);
                }
                if (pass == 0) n++;
            }
        }
        if (pass == 0) for (int c = 0; c < 3; c++) sum[c] /= n;
    }
    double threshold = fmax(60, 3 * dev / n);
    /* Extremes of the differing pixels: top-left = min x+y, top-right = max x-y, bottom-right = max x+y,
     * bottom-left = min x-y. For an upright or tilted page these are its corners. */
    long count = 0;
    int tl = 0, tr = 0, br = 0, bl = 0, tlx = 0, tly = 0, trx = 0, try_ = 0, brx = 0, bry = 0, blx = 0, bly = 0;
    for (int y = 0; y < h; y++) {
        const uint8_t *p = px + (size_t) y * w * 4;
        for (int x = 0; x < w; x++, p += 4) {
            double d = fabs(p[0] - sum[0]) + fabs(p[1] - sum[1]) + fabs(p[2] - sum[2]);
            if (d <= threshold) continue;
            if (count++ == 0) {
                tl = br = x + y;
                tr = bl = x - y;
                tlx = trx = brx = blx = x;
                tly = try_ = bry = bly = y;
                continue;
            }
            if (x + y < tl) { tl = x + y; tlx = x; tly = y; }
            if (x + y > br) { br = x + y; brx = x; bry = y; }
            if (x - y > tr) { tr = x - y; trx = x; try_ = y; }
            if (x - y < bl) { bl = x - y; blx = x; bly = y; }
        }
    }
    /* Fewer than 1 in 400 pixels standing out counts as nothing. */
    if (count < (long) w * h / 400 || count < 16) return NULL;
    /* Outer edges of the corner pixels, normalised. */
    float c[9] = {
        (float) tlx / w, (float) tly / h,
        (float) (trx + 1) / w, (float) try_ / h,
        (float) (brx + 1) / w, (float) (bry + 1) / h,
        (float) blx / w, (float) (bly + 1) / h,
        0};
    /* Score: how much of the quad the differing region fills. */
    double area = 0;
    for (int i = 0; i < 4; i++) {
        int j = (i + 1) % 4;
        area += (double) c[2 * i] * w * c[2 * j + 1] * h - (double) c[2 * j] * w * c[2 * i + 1] * h;
    }
    area = fabs(area) / 2;
    if (area < 1) return NULL;
    c[8] = (float) (count / area > 1 ? 1 : count / area);
    jfloatArray out = (*env)->NewFloatArray(env, 9);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, 9, c);
    return out;
}

/* ---- output size ---- */

static int quad(JNIEnv *env, jfloatArray corners, int srcW, int srcH, double q[8]) {
    if (corners == NULL || (*env)->GetArrayLength(env, corners) < 8 || srcW <= 0 || srcH <= 0) return 0;
    float c[8];
    (*env)->GetFloatArrayRegion(env, corners, 0, 8, c);
    for (int i = 0; i < 8; i++) q[i] = c[i] * (i % 2 == 0 ? srcW : srcH);
    return 1;
}

static double dist(const double *q, int a, int b) { return hypot(q[2 * a] - q[2 * b], q[2 * a + 1] - q[2 * b + 1]); }

JNIEXPORT jintArray JNICALL
Java_com_calsavel_vaultexplorer_camera_DocumentScanNative_nativeOutputSize(JNIEnv *env, jobject self,
                                                                          jfloatArray corners, jint srcW, jint srcH,
                                                                          jint maxLongSide) {
    double q[8];
    if (!quad(env, corners, srcW, srcH, q) || maxLongSide <= 0) return NULL;
    /* Width from the top and bottom edges, height from the left and right edges (corners TL, TR, BR, BL). */
    double w = fmax(dist(q, 0, 1), dist(q, 3, 2));
    double h = fmax(dist(q, 0, 3), dist(q, 1, 2));
    double area = 0;
    for (int i = 0; i < 4; i++) {
        int j = (i + 1) % 4;
        area += q[2 * i] * q[2 * j + 1] - q[2 * j] * q[2 * i + 1];
    }
    if (!(w >= 1 && h >= 1 && fabs(area) / 2 >= 1)) return NULL; /* NaN corners too */
    double longSide = fmax(w, h);
    if (longSide > maxLongSide) {
        w = w * maxLongSide / longSide;
        h = h * maxLongSide / longSide;
    }
    jint size[2] = {(jint) lround(w), (jint) lround(h)};
    if (size[0] < 1) size[0] = 1;
    if (size[1] < 1) size[1] = 1;
    jintArray out = (*env)->NewIntArray(env, 2);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

/* ---- warp ---- */

JNIEXPORT jboolean JNICALL
Java_com_calsavel_vaultexplorer_camera_DocumentScanNative_nativeWarp(JNIEnv *env, jobject self, jobject src,
                                                                    jint srcW, jint srcH, jfloatArray corners,
                                                                    jobject dst, jint outW, jint outH) {
    uint8_t *s = pixels(env, src, srcW, srcH);
    uint8_t *d = pixels(env, dst, outW, outH);
    double q[8];
    if (s == NULL || d == NULL || !quad(env, corners, srcW, srcH, q)) return JNI_FALSE;
    /* Unit square (0,0),(1,0),(1,1),(0,1) -> quad TL, TR, BR, BL (Heckbert's square-to-quad projection). */
    double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
    double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
    double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
    double g = 0, hh = 0;
    if (fabs(dx3) > 1e-9 || fabs(dy3) > 1e-9) {
        double den = dx1 * dy2 - dx2 * dy1;
        if (fabs(den) < 1e-12) return JNI_FALSE;
        g = (dx3 * dy2 - dx2 * dy3) / den;
        hh = (dx1 * dy3 - dx3 * dy1) / den;
    }
    double a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, c = x0;
    double dd = y1 - y0 + g * y1, e = y3 - y0 + hh * y3, f = y0;
    for (int j = 0; j < outH; j++) {
        double v = (j + 0.5) / outH;
        uint8_t *o = d + (size_t) j * outW * 4;
        for (int i = 0; i < outW; i++, o += 4) {
            double u = (i + 0.5) / outW;
            double z = g * u + hh * v + 1;
            double sx = (a * u + b * v + c) / z - 0.5, sy = (dd * u + e * v + f) / z - 0.5;
            if (!(sx >= 0)) sx = 0; /* NaN too */
            if (!(sy >= 0)) sy = 0;
            if (sx > srcW - 1) sx = srcW - 1;
            if (sy > srcH - 1) sy = srcH - 1;
            int ix = (int) sx, iy = (int) sy;
            int ix1 = ix + 1 < srcW ? ix + 1 : ix, iy1 = iy + 1 < srcH ? iy + 1 : iy;
            double fx = sx - ix, fy = sy - iy;
            const uint8_t *p00 = s + ((size_t) iy * srcW + ix) * 4, *p10 = s + ((size_t) iy * srcW + ix1) * 4;
            const uint8_t *p01 = s + ((size_t) iy1 * srcW + ix) * 4, *p11 = s + ((size_t) iy1 * srcW + ix1) * 4;
            for (int k = 0; k < 3; k++) {
                double top = p00[k] + (p10[k] - p00[k]) * fx, bottom = p01[k] + (p11[k] - p01[k]) * fx;
                o[k] = (uint8_t) lround(top + (bottom - top) * fy);
            }
            o[3] = 255;
        }
    }
    return JNI_TRUE;
}

/* ---- filters ---- */

/* 1: enhance: per channel, the 1st..95th percentile stretched to 0..255 (paper to white, ink darker);
 * a channel with little spread is only scaled so its paper level reaches white. */
static void enhance(uint8_t *px, size_t n) {
    for (int c = 0; c < 3; c++) {
        size_t hist[256] = {0};
        for (size_t i = 0; i < n; i++) hist[px[i * 4 + c]]++;
        int lo = 0, hi = 255;
        size_t acc = 0;
        for (int v = 0; v < 256; v++) {
            acc += hist[v];
            if ((uint64_t) acc * 100 < (uint64_t) n) lo = v + 1;
            if ((uint64_t) acc * 100 < (uint64_t) n * 95) hi = v + 1;
        }
        if (hi > 255) hi = 255;
        if (hi - lo < 32) lo = 0;
        if (hi <= lo) continue;
        uint8_t lut[256];
        for (int v = 0; v < 256; v++) {
            int o = (v - lo) * 255 / (hi - lo);
            lut[v] = (uint8_t) (o < 0 ? 0 : o > 255 ? 255 : o);
        }
        for (size_t i = 0; i < n; i++) px[i * 4 + c] = lut[px[i * 4 + c]];
    }
}

/* 3: black and white: a pixel darker than 85% of the mean of its neighbourhood becomes black, the rest white. */
static int blackAndWhite(uint8_t *px, int w, int h) {
    /* Integral image of luma; uint32 wraps, but every window sum fits, so differences stay exact. */
    uint32_t *sat = malloc(((size_t) w + 1) * (h + 1) * sizeof(uint32_t));
    if (sat == NULL) return 0;
    size_t stride = (size_t) w + 1;
    memset(sat, 0, stride * sizeof(uint32_t));
    for (int y = 0; y < h; y++) {
        uint32_t row = 0;
        sat[(y + 1) * stride] = 0;
        for (int x = 0; x < w; x++) {
            row += luma(px + ((size_t) y * w + x) * 4);
            sat[(y + 1) * stride + x + 1] = sat[y * stride + x + 1] + row;
        }
    }
    int r = (w < h ? w : h) / 16;
    if (r < 7) r = 7;
    for (int y = 0; y < h; y++) {
        int y0 = y - r < 0 ? 0 : y - r, y1 = y + r + 1 > h ? h : y + r + 1;
        for (int x = 0; x < w; x++) {
            int x0 = x - r < 0 ? 0 : x - r, x1 = x + r + 1 > w ? w : x + r + 1;
            uint32_t s = sat[y1 * stride + x1] - sat[y0 * stride + x1] - sat[y1 * stride + x0] + sat[y0 * stride + x0];
            uint64_t area = (uint64_t) (x1 - x0) * (y1 - y0);
            uint8_t *p = px + ((size_t) y * w + x) * 4;
            uint8_t v = (uint64_t) luma(p) * area * 100 < (uint64_t) s * 85 ? 0 : 255;
            p[0] = p[1] = p[2] = v;
        }
    }
    free(sat);
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_calsavel_vaultexplorer_camera_DocumentScanNative_nativeFilter(JNIEnv *env, jobject self, jobject buf,
                                                                      jint w, jint h, jint filter) {
    uint8_t *px = pixels(env, buf, w, h);
    if (px == NULL) return JNI_FALSE;
    size_t n = (size_t) w * h;
    switch (filter) {
        case 1:
            enhance(px, n);
            return JNI_TRUE;
        case 2: /* grayscale */
            for (size_t i = 0; i < n; i++) px[i * 4] = px[i * 4 + 1] = px[i * 4 + 2] = (uint8_t) luma(px + i * 4);
            return JNI_TRUE;
        case 3:
            return blackAndWhite(px, w, h) ? JNI_TRUE : JNI_FALSE;
        default:
            return JNI_FALSE;
    }
}

/* ---- PDF ---- */

typedef struct {
    char *data;
    size_t len, cap;
    int ok;
} Out;

static void put(Out *o, const void *p, size_t n) {
    if (!o->ok) return;
    if (o->len + n > o->cap) {
        size_t cap = (o->cap ? o->cap * 2 : 4096);
        while (cap < o->len + n) cap *= 2;
        char *d = realloc(o->data, cap);
        if (d == NULL) {
            o->ok = 0;
            return;
        }
        o->data = d;
        o->cap = cap;
    }
    memcpy(o->data + o->len, p, n);
    o->len += n;
}

static void puts_(Out *o, const char *s) { put(o, s, strlen(s)); }

static void putf(Out *o, const char *fmt, long a, long b, long c) {
    char tmp[256];
    int n = snprintf(tmp, sizeof tmp, fmt, a, b, c);
    put(o, tmp, (size_t) n);
}

/* Reads a JPEG's size and component count from its frame header; 0 when the bytes are no JPEG. */
static int jpegInfo(const uint8_t *p, size_t n, int *w, int *h, int *comps) {
    if (n < 4 || p[0] != 0xFF || p[1] != 0xD8) return 0;
    size_t i = 2;
    while (i + 4 <= n) {
        if (p[i] != 0xFF) return 0;
        while (i < n && p[i] == 0xFF) i++;
        if (i >= n) return 0;
        uint8_t m = p[i++];
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) continue;
        if (m == 0xD9 || m == 0xDA || i + 2 > n) return 0;
        size_t len = (size_t) p[i] << 8 | p[i + 1];
        if (len < 2 || i + len > n) return 0;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            if (len < 8) return 0;
            *h = p[i + 3] << 8 | p[i + 4];
            *w = p[i + 5] << 8 | p[i + 6];
            *comps = p[i + 7];
            return *w > 0 && *h > 0 && (*comps == 1 || *comps == 3 || *comps == 4);
        }
        i += len;
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_calsavel_vaultexplorer_camera_DocumentScanNative_nativeBuildPdf(JNIEnv *env, jobject self,
                                                                        jobjectArray jpegs) {
    jsize pages = jpegs == NULL ? 0 : (*env)->GetArrayLength(env, jpegs);
    if (pages == 0) return NULL;
    /* Objects: 1 catalog, 2 page tree, then per page k (0-based): 3+3k page, 4+3k image, 5+3k contents. */
    long objects = 2 + 3L * pages;
    long *offsets = calloc((size_t) objects + 1, sizeof(long));
    Out o = {NULL, 0, 0, 1};
    if (offsets == NULL) return NULL;
    puts_(&o, "%PDF-1.4\n%\xE2\xE3\xCF\xD3\n");
    offsets[1] = (long) o.len;
    puts_(&o, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = (long) o.len;
    putf(&o, "2 0 obj\n<< /Type /Pages /Count %ld /Kids [", pages, 0, 0);
    for (jsize k = 0; k < pages; k++) putf(&o, " %ld 0 R", 3 + 3L * k, 0, 0);
    puts_(&o, " ] >>\nendobj\n");
    jbyteArray result = NULL;
    for (jsize k = 0; k < pages; k++) {
        jbyteArray page = (jbyteArray) (*env)->GetObjectArrayElement(env, jpegs, k);
        if (page == NULL) goto done;
        jsize n = (*env)->GetArrayLength(env, page);
        jbyte *bytes = (*env)->GetByteArrayElements(env, page, NULL);
        if (bytes == NULL) goto done;
        int w, h, comps;
        if (!jpegInfo((const uint8_t *) bytes, (size_t) n, &w, &h, &comps)) {
            (*env)->ReleaseByteArrayElements(env, page, bytes, JNI_ABORT);
            (*env)->DeleteLocalRef(env, page);
            goto done;
        }
        long pageObj = 3 + 3L * k;
        /* One pixel is one point, so the page has the image's size. */
        offsets[pageObj] = (long) o.len;
        putf(&o, "%ld 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %ld %ld]", pageObj, w, h);
        putf(&o, " /Resources << /XObject << /Im0 %ld 0 R >> >> /Contents %ld 0 R >>\nendobj\n", pageObj + 1,
             pageObj + 2, 0);
        offsets[pageObj + 1] = (long) o.len;
        putf(&o, "%ld 0 obj\n<< /Type /XObject /Subtype /Image /Width %ld /Height %ld", pageObj + 1, w, h);
        {
            const char *cs = comps == 1 ? "DeviceGray" : comps == 3 ? "DeviceRGB" : "DeviceCMYK";
            char tmp[160];
            int m = snprintf(tmp, sizeof tmp, " /ColorSpace /%s /BitsPerComponent 8 /Filter /DCTDecode%s", cs,
                             comps == 4 ? " /Decode [1 0 1 0 1 0 1 0]" : "");
            put(&o, tmp, (size_t) m);
        }
        putf(&o, " /Length %ld >>\nstream\n", n, 0, 0);
        put(&o, bytes, (size_t) n);
        puts_(&o, "\nendstream\nendobj\n");
        (*env)->ReleaseByteArrayElements(env, page, bytes, JNI_ABORT);
        (*env)->DeleteLocalRef(env, page);
        char content[96];
        int cl = snprintf(content, sizeof content, "q %d 0 0 %d 0 0 cm /Im0 Do Q", w, h);
        offsets[pageObj + 2] = (long) o.len;
        putf(&o, "%ld 0 obj\n<< /Length %ld >>\nstream\n", pageObj + 2, cl, 0);
        put(&o, content, (size_t) cl);
        puts_(&o, "\nendstream\nendobj\n");
    }
    long xref = (long) o.len;
    putf(&o, "xref\n0 %ld\n0000000000 65535 f \n", objects + 1, 0, 0);
    for (long i = 1; i <= objects; i++) putf(&o, "%010ld 00000 n \n", offsets[i], 0, 0);
    putf(&o, "trailer\n<< /Size %ld /Root 1 0 R >>\nstartxref\n%ld\n", objects + 1, xref, 0);
    puts_(&o, "%%EOF\n");
    if (o.ok) {
        result = (*env)->NewByteArray(env, (jsize) o.len);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) o.len, (const jbyte *) o.data);
    }
done:
    free(offsets);
    free(o.data);
    return result;
}
