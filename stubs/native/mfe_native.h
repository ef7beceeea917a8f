/*
 * Stand-in for the maker's native hair segmentation network and GL renderer
 * (not available): plain CPU implementations computed from their input, so the
 * app's Java code runs under Robolectric.
 *
 * mfe_native.h - helpers shared by the stand-in sources.
 */
#ifndef MFE_NATIVE_H
#define MFE_NATIVE_H

#include <jni.h>
#include <stdint.h>

/* internal helpers stay out of the library's exported symbols */
#define MFE_INTERNAL __attribute__((visibility("hidden")))
#define MFE_PI 3.14159265358979323846
#define HANDLE_TO_PTR(h) ((void *)(intptr_t)(h))
#define PTR_TO_HANDLE(p) ((jlong)(intptr_t)(p))

/* Bitmap access, only through android.graphics.Bitmap's Java methods. */
MFE_INTERNAL int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h);            /* 1 on success */
MFE_INTERNAL jint *bmp_read(JNIEnv *env, jobject bmp, int w, int h);             /* malloc'ed ARGB ints or NULL */
MFE_INTERNAL int bmp_write(JNIEnv *env, jobject bmp, const jint *px, int w, int h); /* 1 on success */

/* Reads a long field of obj (0 when missing). */
MFE_INTERNAL jlong get_long_field(JNIEnv *env, jobject obj, const char *name);

/* Locale-independent number parsing ([-+]digits[.digits][e[-+]digits]); 1 on success. */
MFE_INTERNAL int parse_num(const char **p, double *v);

static inline int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static inline double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static inline double luma_of(jint p)
{
    return 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
}

/*
 * Histogram registry (mfe_histogram.c). While holding the registry lock,
 * checks the handle is a live histogram; copies its colour into rgb (may be
 * NULL) and, when its mask is w x h, the mask into mask_out (may be NULL).
 * Returns 0 if not live, 1 if live, 3 if live and the mask was copied.
 */
MFE_INTERNAL int hist_snapshot(jlong handle, int w, int h, unsigned char *mask_out, int rgb[3]);

#endif
