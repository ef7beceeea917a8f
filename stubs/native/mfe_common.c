/*
 * Stand-in for the maker's native hair segmentation network and GL renderer
 * (not available): plain CPU implementations computed from their input, so the
 * app's Java code runs under Robolectric.
 *
 * mfe_common.c - Bitmap access through Java methods, field access, number parsing.
 */
#include <stdlib.h>
#include "mfe_native.h"

int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    if (bmp == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID gw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    if (gw == NULL || gh == NULL) return 0;
    *w = (*env)->CallIntMethod(env, bmp, gw);
    if ((*env)->ExceptionCheck(env)) return 0;
    *h = (*env)->CallIntMethod(env, bmp, gh);
    return !(*env)->ExceptionCheck(env);
}

/* Calls getPixels/setPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h). */
static int bmp_pixels(JNIEnv *env, jobject bmp, const char *method, jintArray arr, int w, int h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    if (m == NULL) return 0;
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    return !(*env)->ExceptionCheck(env);
}

jint *bmp_read(JNIEnv *env, jobject bmp, int w, int h)
{
    if (bmp == NULL || w <= 0 || h <= 0) return NULL;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) return NULL;
    jint *px = malloc(sizeof(jint) * (size_t)w * h);
    if (px && bmp_pixels(env, bmp, "getPixels", arr, w, h)) {
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    } else {
        free(px);
        px = NULL;
    }
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

int bmp_write(JNIEnv *env, jobject bmp, const jint *px, int w, int h)
{
    if (bmp == NULL || w <= 0 || h <= 0) return 0;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) return 0;
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    int ok = bmp_pixels(env, bmp, "setPixels", arr, w, h);
    (*env)->DeleteLocalRef(env, arr);
    return ok;
}

jlong get_long_field(JNIEnv *env, jobject obj, const char *name)
{
    if (obj == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "J");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetLongField(env, obj, f);
}

int parse_num(const char **p, double *v)
{
    const char *s = *p;
    double sign = 1, val = 0, scale = 1;
    int digits = 0;
    if (*s == '-' || *s == '+') sign = (*s++ == '-') ? -1 : 1;
    for (; *s >= '0' && *s <= '9'; s++, digits++) val = val * 10 + (*s - '0');
    if (*s == '.')
        for (s++; *s >= '0' && *s <= '9'; s++, digits++) val += (*s - '0') * (scale /= 10);
    if (!digits) return 0;
    if (*s == 'e' || *s == 'E') {
        const char *e = s + 1;
        int es = 1, ev = 0, ed = 0;
        if (*e == '-' || *e == '+') es = (*e++ == '-') ? -1 : 1;
        for (; *e >= '0' && *e <= '9'; e++, ed++) if (ev < 1000) ev = ev * 10 + (*e - '0');
        if (ed) {
            for (; ev > 0; ev--) val = es > 0 ? val * 10 : val / 10;
            s = e;
        }
    }
    *v = sign * val;
    *p = s;
    return 1;
}
