/*
 * Stand-in for the maker's native hair segmentation network and GL renderer
 * (not available): plain CPU implementations computed from their input, so the
 * app's Java code runs under Robolectric.
 *
 * mfe_tracker.c - MFEHairTrackerNCNN (luma-threshold "segmentation" driven by
 * a small text model file), CameraFrameProducer (rotate/flip) and HairTracker.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "mfe_native.h"

/* ===================== com.selverel.hairtracker.MFEHairTrackerNCNN ===================== */
#define NCNN(name) JNICALL Java_com_selverel_hairtracker_MFEHairTrackerNCNN_##name

typedef struct {
    double luma_threshold, softness;   /* both 0..1 */
} Segmenter;

JNIEXPORT void NCNN(registerNatives)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
    return s;
}

JNIEXPORT jlong NCNN(jniInit)(JNIEnv *env, jobject self, jstring pkg, jobject region, jstring dir)
{
    (void)self; (void)pkg; (void)region;
    if (dir == NULL) return 0;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    if (d == NULL) return 0;
    size_t len = strlen(d);
    char *path = malloc(len + 32);
    if (path) snprintf(path, len + 32, "%s%shair_segmentation.param", d, (len && d[len - 1] == '/') ? "" : "/");
    (*env)->ReleaseStringUTFChars(env, dir, d);
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (f == NULL) return 0;

    double thr = -1, soft = 0;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#'), *eq;
        if (hash) *hash = 0;
        if ((eq = strchr(line, '=')) == NULL) continue;
        *eq = 0;
        char *key = trim(line);
        const char *val = trim(eq + 1);
        double v;
        if (!parse_num(&val, &v)) continue;
        if (!strcmp(key, "luma_threshold")) thr = clampd(v, 0, 1);
        else if (!strcmp(key, "softness")) soft = clampd(v, 0, 1);
    }
    fclose(f);
    if (thr < 0) return 0;
    Segmenter *s = malloc(sizeof *s);
    if (s == NULL) return 0;
    s->luma_threshold = thr;
    s->softness = soft;
    return PTR_TO_HANDLE(s);
}

JNIEXPORT jboolean NCNN(jniDetectHair)(JNIEnv *env, jobject self, jobject input, jobject processed,
                                       jlong state, jboolean normalPass)
{
    (void)self; (void)normalPass;
    Segmenter *s = HANDLE_TO_PTR(state);
    int w, h, pw, ph;
    if (s == NULL || !bmp_size(env, input, &w, &h) || !bmp_size(env, processed, &pw, &ph)) return JNI_FALSE;
    if (w != pw || h != ph || w <= 0 || h <= 0) return JNI_FALSE;
    jint *px = bmp_read(env, input, w, h);
    unsigned char *m = malloc((size_t)w * h);
    if (px == NULL || m == NULL) {
        free(px); free(m);
        return JNI_FALSE;
    }
    for (int i = 0; i < w * h; i++) {
        double l = luma_of(px[i]) / 255.0, v;
        if (l < s->luma_threshold) v = 1;
        else v = s->softness > 0 ? clampd(1 - (l - s->luma_threshold) / s->softness, 0, 1) : 0;
        m[i] = (unsigned char)(v * 255 + 0.5);
    }
    /* 3x3 box smoothing (edges average the neighbours that exist); alpha carries the mask */
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int sum = 0, cnt = 0;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    sum += m[yy * w + xx];
                    cnt++;
                }
            px[y * w + x] = (jint)((unsigned)((sum + cnt / 2) / cnt) << 24 | 0xFFFFFFu);
        }
    int ok = bmp_write(env, processed, px, w, h);
    free(px);
    free(m);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static int g_texture_id;

JNIEXPORT jint NCNN(jniUploadTexture)(JNIEnv *env, jobject self, jobject bitmap)
{
    (void)env; (void)self; (void)bitmap;
    return __atomic_add_fetch(&g_texture_id, 1, __ATOMIC_SEQ_CST);
}

/* ============ com.selverel.hairtracker.tensorflow.frame.CameraFrameProducer ============ */
#define CFP(name) JNICALL Java_com_selverel_hairtracker_tensorflow_frame_CameraFrameProducer_##name

JNIEXPORT void CFP(registerNatives)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }

/* orient: 0..3 rotate clockwise by orient*90 degrees, 4..7 the same then mirror left-right */
JNIEXPORT void CFP(jniOrient)(JNIEnv *env, jobject self, jobject in, jobject out, jint orient)
{
    (void)self;
    int w, h, ow, oh;
    if (orient < 0 || orient > 7 || !bmp_size(env, in, &w, &h) || !bmp_size(env, out, &ow, &oh)) return;
    int rot = orient & 3, flip = orient >= 4;
    if (w <= 0 || h <= 0 || ow != ((rot & 1) ? h : w) || oh != ((rot & 1) ? w : h)) return;
    jint *src = bmp_read(env, in, w, h);
    jint *dst = malloc(sizeof(jint) * (size_t)w * h);
    if (src && dst) {
        for (int y = 0; y < oh; y++)
            for (int x = 0; x < ow; x++) {
                int rx = flip ? ow - 1 - x : x, sx, sy;   /* (rx, y) in the rotated image */
                switch (rot) {
                case 0: sx = rx; sy = y; break;
                case 1: sx = y; sy = h - 1 - rx; break;
                case 2: sx = w - 1 - rx; sy = h - 1 - y; break;
                default: sx = w - 1 - y; sy = rx; break;
                }
                dst[y * ow + x] = src[sy * w + sx];
            }
        bmp_write(env, out, dst, ow, oh);
    }
    free(src);
    free(dst);
}

/* ===================== com.selverel.hairtracker.tracker.HairTracker ===================== */
#define HT(name) JNICALL Java_com_selverel_hairtracker_tracker_HairTracker_##name

typedef struct {
    long render_calls;
} Tracker;

JNIEXPORT void HT(registerNatives)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }

JNIEXPORT jlong HT(a)(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return PTR_TO_HANDLE(calloc(1, sizeof(Tracker)));
}

JNIEXPORT void HT(b)(JNIEnv *env, jobject self)
{
    free(HANDLE_TO_PTR(get_long_field(env, self, "handle")));
}

JNIEXPORT void HT(c)(JNIEnv *env, jobject self, jint width, jfloatArray in, jfloatArray maskOut, jobject dbg)
{
    (void)self; (void)dbg;
    if (in == NULL || maskOut == NULL) return;
    jsize n = (*env)->GetArrayLength(env, in) / 2, mn = (*env)->GetArrayLength(env, maskOut);
    if (n > mn) n = mn;
    if (n <= 0) return;
    jfloat *pts = malloc(sizeof(jfloat) * 2 * n), *mask = malloc(sizeof(jfloat) * n);
    if (pts && mask) {
        (*env)->GetFloatArrayRegion(env, in, 0, 2 * n, pts);
        for (jsize i = 0; i < n; i++) mask[i] = (pts[2 * i] >= 0 && pts[2 * i] < width) ? 1.0f : 0.0f;
        (*env)->SetFloatArrayRegion(env, maskOut, 0, n, mask);
    }
    free(pts);
    free(mask);
}

JNIEXPORT void HT(render)(JNIEnv *env, jobject self, jint texture, jfloatArray vertices,
                          jfloatArray texCoords, jobject dbg)
{
    (void)texture; (void)vertices; (void)texCoords; (void)dbg;
    Tracker *t = HANDLE_TO_PTR(get_long_field(env, self, "handle"));
    if (t) __atomic_add_fetch(&t->render_calls, 1, __ATOMIC_SEQ_CST);
}
