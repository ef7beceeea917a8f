/*
 * Stand-in for the maker's native hair segmentation network and GL renderer
 * (not available): plain CPU implementations computed from their input, so the
 * app's Java code runs under Robolectric.
 *
 * mfe_renderer.c - com.selverel.hairtracker.tensorflow.MFERenderer: recolours
 * the hair (mask taken from a histogram handle) toward the look's colour on
 * the CPU, keeps the last frame, and hands out captures to another thread.
 */
#define _POSIX_C_SOURCE 200809L /* clock_gettime */
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "mfe_native.h"

#define JNIFN(name) JNICALL Java_com_selverel_hairtracker_tensorflow_MFERenderer_##name

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    /* look */
    int look_set, tr, tg, tb, effect;
    float intensity, shine, top, bottom, split;
    /* last frame */
    int fw, fh, hair_rgb[3];
    jint *orig, *out;
    int frame_id;
    /* capture */
    int capture_requested, cap_ready, cap_w, cap_h;
    unsigned char *cap[2];       /* pending capture: original, rendered (Bitmap pixels, see to_bitmap_pixels) */
    unsigned char *handed[2];    /* last retrieved buffers, freed on next retrieval / destroy */
} Renderer;

static Renderer *state_of(JNIEnv *env, jobject self)
{
    return HANDLE_TO_PTR(get_long_field(env, self, "mNativeState"));
}

static void free_frames(Renderer *r)   /* call with r->mu held */
{
    free(r->orig); free(r->out); free(r->cap[0]); free(r->cap[1]);
    r->orig = r->out = NULL;
    r->cap[0] = r->cap[1] = NULL;
    r->cap_ready = 0;
    r->fw = r->fh = 0;
}

JNIEXPORT void JNIFN(registerNatives)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }

JNIEXPORT jlong JNIFN(jniInit)(JNIEnv *env, jobject self, jstring pkg, jobject region, jobject assets)
{
    (void)env; (void)self; (void)pkg; (void)region; (void)assets;
    Renderer *r = calloc(1, sizeof(Renderer));
    if (r == NULL) return 0;
    pthread_mutex_init(&r->mu, NULL);
    pthread_cond_init(&r->cv, NULL);
    r->tr = r->tg = r->tb = 128;
    r->intensity = 1;
    return PTR_TO_HANDLE(r);
}

JNIEXPORT void JNIFN(jniDestroy)(JNIEnv *env, jobject self)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    free_frames(r);
    free(r->handed[0]);
    free(r->handed[1]);
    pthread_cond_destroy(&r->cv);
    pthread_mutex_destroy(&r->mu);
    free(r);
}

JNIEXPORT void JNIFN(jniDestroyRenderer)(JNIEnv *env, jobject self)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    pthread_mutex_lock(&r->mu);
    free_frames(r);
    pthread_mutex_unlock(&r->mu);
}

/* how much of the look applies at normalised height t (0 top .. 1 bottom) */
static double effect_weight(const Renderer *r, double t)
{
    double top = r->top / 100.0, bottom = r->bottom / 100.0;
    if (r->top == 0 && r->bottom == 0) { top = 0; bottom = 1; }
    double ramp = bottom > top ? clampd((t - top) / (bottom - top), 0, 1) : (t >= top ? 1 : 0);
    switch (r->effect) {
    case 1: return clampd((t - top) / 0.1, 0, 1);   /* grown out: natural roots */
    case 2: return ramp;                             /* ombre */
    case 3: return 0.5 * ramp;                       /* sombre */
    default: return 1;                               /* full */
    }
}

/* opaque pixels in the memory layout of the host's ARGB_8888 Bitmap, which
 * copyPixelsFromBuffer reads: Robolectric's native graphics keep each pixel as
 * the ARGB int in native byte order (B, G, R, A on little-endian), where a
 * device keeps R, G, B, A */
static unsigned char *to_bitmap_pixels(const jint *px, int n)
{
    jint *b = malloc((size_t)n * 4);
    if (b == NULL) return NULL;
    for (int i = 0; i < n; i++) b[i] = px[i] | (jint)0xFF000000;
    return (unsigned char *)b;
}

JNIEXPORT jint JNIFN(jniRenderFrame)(JNIEnv *env, jobject self, jobject image, jint textureId,
                                     jlong histogram, jint outW, jint outH, jboolean mirrored)
{
    (void)textureId; (void)outW; (void)outH; (void)mirrored;
    Renderer *r = state_of(env, self);
    int w, h;
    if (r == NULL || image == NULL || !bmp_size(env, image, &w, &h) || w <= 0 || h <= 0) return 0;
    int n = w * h;
    jint *px = bmp_read(env, image, w, h);
    jint *out = malloc(sizeof(jint) * n);
    unsigned char *mask = malloc(n);
    if (px == NULL || out == NULL || mask == NULL) {
        free(px); free(out); free(mask);
        return 0;
    }
    int has_mask = histogram != 0 && hist_snapshot(histogram, w, h, mask, NULL) == 3;
    memcpy(out, px, sizeof(jint) * n);

    /* mean original colour and luma inside the mask */
    double sw = 0, sr = 0, sg = 0, sb = 0, sl = 0;
    for (int i = 0; has_mask && i < n; i++) {
        if (!mask[i]) continue;
        double m = mask[i];
        sw += m;
        sr += m * ((px[i] >> 16) & 255);
        sg += m * ((px[i] >> 8) & 255);
        sb += m * (px[i] & 255);
        sl += m * luma_of(px[i]);
    }

    pthread_mutex_lock(&r->mu);
    if (sw > 0) {
        r->hair_rgb[0] = (int)(sr / sw + 0.5);
        r->hair_rgb[1] = (int)(sg / sw + 0.5);
        r->hair_rgb[2] = (int)(sb / sw + 0.5);
    } else {
        r->hair_rgb[0] = r->hair_rgb[1] = r->hair_rgb[2] = 0;
    }
    if (r->look_set && sw > 0) {
        double mean_luma = sl / sw, target[3] = {r->tr, r->tg, r->tb};
        int split_x = (int)(r->split * w);
        for (int y = 0; y < h; y++) {
            double ew = effect_weight(r, h > 1 ? (double)y / (h - 1) : 0);
            for (int x = split_x < 0 ? 0 : split_x; x < w; x++) {
                int i = y * w + x;
                double wt = clampd(r->intensity * mask[i] / 255.0 * ew, 0, 1);
                if (wt <= 0) continue;
                jint p = px[i];
                double d = luma_of(p) - mean_luma, lift = r->shine * 0.25 * (d > 0 ? d : 0);
                int res = p & (jint)0xFF000000;
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    double pc = (p >> shift) & 255;
                    double cc = clampd(clampd(target[c] + d, 0, 255) + lift, 0, 255);
                    res |= clampi((int)(pc + (cc - pc) * wt + 0.5), 0, 255) << shift;
                }
                out[i] = res;
            }
        }
    }
    free(r->orig);
    free(r->out);
    r->orig = px;
    r->out = out;
    r->fw = w;
    r->fh = h;
    if (r->capture_requested) {
        unsigned char *a = to_bitmap_pixels(px, n), *b = to_bitmap_pixels(out, n);
        if (a && b) {
            free(r->cap[0]);
            free(r->cap[1]);
            r->cap[0] = a;
            r->cap[1] = b;
            r->cap_w = w;
            r->cap_h = h;
            r->cap_ready = 1;
            r->capture_requested = 0;
            pthread_cond_broadcast(&r->cv);
        } else {
            free(a);
            free(b);
        }
    }
    if (++r->frame_id <= 0) r->frame_id = 1;
    jint id = r->frame_id;
    pthread_mutex_unlock(&r->mu);
    free(mask);
    return id;
}

JNIEXPORT void JNIFN(jniGetFramebufferWidthHeight)(JNIEnv *env, jobject self, jintArray wh)
{
    Renderer *r = state_of(env, self);
    jint v[2] = {0, 0};
    if (wh == NULL || (*env)->GetArrayLength(env, wh) < 2) return;
    if (r) {
        pthread_mutex_lock(&r->mu);
        v[0] = r->fw;
        v[1] = r->fh;
        pthread_mutex_unlock(&r->mu);
    }
    (*env)->SetIntArrayRegion(env, wh, 0, 2, v);
}

JNIEXPORT void JNIFN(jniClearTargetLook)(JNIEnv *env, jobject self)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    pthread_mutex_lock(&r->mu);
    r->look_set = 0;
    pthread_mutex_unlock(&r->mu);
}

JNIEXPORT void JNIFN(jniSetSplitRatio)(JNIEnv *env, jobject self, jfloat ratio)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    pthread_mutex_lock(&r->mu);
    r->split = ratio;
    pthread_mutex_unlock(&r->mu);
}

JNIEXPORT void JNIFN(jniGetOriginalHairColor)(JNIEnv *env, jobject self, jintArray rgb)
{
    Renderer *r = state_of(env, self);
    jint v[3] = {0, 0, 0};
    if (rgb == NULL || (*env)->GetArrayLength(env, rgb) < 3) return;
    if (r) {
        pthread_mutex_lock(&r->mu);
        for (int c = 0; c < 3; c++) v[c] = r->hair_rgb[c];
        pthread_mutex_unlock(&r->mu);
    }
    (*env)->SetIntArrayRegion(env, rgb, 0, 3, v);
}

JNIEXPORT void JNIFN(jniEnableCapture)(JNIEnv *env, jobject self)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    pthread_mutex_lock(&r->mu);
    r->capture_requested = 1;
    pthread_mutex_unlock(&r->mu);
}

JNIEXPORT jobjectArray JNIFN(jniRetrieveCapture)(JNIEnv *env, jobject self, jintArray wh)
{
    Renderer *r = state_of(env, self);
    if (r == NULL) return NULL;
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 3;
    pthread_mutex_lock(&r->mu);
    int rc = 0;
    while (!r->cap_ready && rc != ETIMEDOUT) rc = pthread_cond_timedwait(&r->cv, &r->mu, &until);
    if (!r->cap_ready) {
        pthread_mutex_unlock(&r->mu);
        return NULL;
    }
    /* the pending capture becomes the handed-out pair; the previous pair is freed */
    for (int k = 0; k < 2; k++) {
        free(r->handed[k]);
        r->handed[k] = r->cap[k];
        r->cap[k] = NULL;
    }
    r->cap_ready = 0;
    jint size[2] = {r->cap_w, r->cap_h};
    unsigned char *orig = r->handed[0], *rendered = r->handed[1];
    pthread_mutex_unlock(&r->mu);

    jlong bytes = (jlong)size[0] * size[1] * 4;
    jobject b0 = (*env)->NewDirectByteBuffer(env, orig, bytes);
    jobject b1 = b0 ? (*env)->NewDirectByteBuffer(env, rendered, bytes) : NULL;
    if (b1 == NULL) return NULL;
    jobjectArray arr = (*env)->NewObjectArray(env, 2, (*env)->GetObjectClass(env, b0), NULL);
    if (arr == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, arr, 0, b0);
    (*env)->SetObjectArrayElement(env, arr, 1, b1);
    if (wh != NULL && (*env)->GetArrayLength(env, wh) >= 2) (*env)->SetIntArrayRegion(env, wh, 0, 2, size);
    return arr;
}

JNIEXPORT void JNIFN(jniSetLook)(JNIEnv *env, jobject self, jlong look, jfloat intensity,
                                 jfloat shine, jint effect, jfloat topOffset, jfloat bottomOffset,
                                 jfloat skinSmoothing)
{
    (void)skinSmoothing;
    Renderer *r = state_of(env, self);
    if (r == NULL) return;
    int rgb[3];
    int is_live = look != 0 && hist_snapshot(look, 0, 0, NULL, rgb) != 0;
    pthread_mutex_lock(&r->mu);
    if (is_live) {
        r->tr = rgb[0];
        r->tg = rgb[1];
        r->tb = rgb[2];
    }
    r->intensity = intensity;
    r->shine = shine;
    r->effect = effect;
    r->top = topOffset;
    r->bottom = bottomOffset;
    r->look_set = 1;
    pthread_mutex_unlock(&r->mu);
}
