/*
 * Stand-in for the maker's native hair segmentation network and GL renderer
 * (not available): plain CPU implementations computed from their input, so the
 * app's Java code runs under Robolectric.
 *
 * mfe_histogram.c - com.selverel.hairtracker.api.MFEHairColorHistogram:
 * hair colour statistics (HSL lightness percentiles), JSON form, and a
 * registry of live handles (the renderer reads masks/colours through it).
 */
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "mfe_native.h"

#define JNIFN(name) JNICALL Java_com_selverel_hairtracker_api_MFEHairColorHistogram_##name

typedef struct {
    int r, g, b;         /* hair colour (getColor); for images: mean colour inside the mask */
    double hue, sat;     /* HSL hue (degrees) and saturation written to JSON */
    double l[3];         /* HSL lightness at the 10th/50th/90th percentile */
    int mw, mh;          /* mask size (0 when none) */
    unsigned char *mask; /* mask bytes 0..255, mw*mh */
} Hist;

/* ---- registry of live handles; the one lock also guards all histogram contents ---- */
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static Hist **g_live;
static int g_nlive, g_cap;

static int live_index(const Hist *h)   /* call with g_mu held */
{
    for (int i = 0; i < g_nlive; i++)
        if (g_live[i] == h) return i;
    return -1;
}

static Hist *live(jlong handle)        /* call with g_mu held */
{
    Hist *h = HANDLE_TO_PTR(handle);
    return (h != NULL && live_index(h) >= 0) ? h : NULL;
}

static jlong hist_register(Hist *h)
{
    pthread_mutex_lock(&g_mu);
    if (g_nlive == g_cap) {
        int cap = g_cap ? g_cap * 2 : 16;
        Hist **n = realloc(g_live, sizeof(*n) * cap);
        if (n == NULL) {
            pthread_mutex_unlock(&g_mu);
            free(h->mask);
            free(h);
            return 0;
        }
        g_live = n;
        g_cap = cap;
    }
    g_live[g_nlive++] = h;
    pthread_mutex_unlock(&g_mu);
    return PTR_TO_HANDLE(h);
}

int hist_snapshot(jlong handle, int w, int h, unsigned char *mask_out, int rgb[3])
{
    int res = 0;
    pthread_mutex_lock(&g_mu);
    Hist *hs = live(handle);
    if (hs) {
        res = 1;
        if (rgb) { rgb[0] = hs->r; rgb[1] = hs->g; rgb[2] = hs->b; }
        if (mask_out && hs->mask && hs->mw == w && hs->mh == h) {
            memcpy(mask_out, hs->mask, (size_t)w * h);
            res = 3;
        }
    }
    pthread_mutex_unlock(&g_mu);
    return res;
}

/* ---- colour conversions (r,g,b 0..255; h degrees; s,l,v 0..1) ---- */
static void rgb_to_hsl(double r, double g, double b, double *h, double *s, double *l)
{
    r /= 255; g /= 255; b /= 255;
    double mx = fmax(r, fmax(g, b)), mn = fmin(r, fmin(g, b)), d = mx - mn;
    *l = (mx + mn) / 2;
    *s = d < 1e-9 ? 0 : d / (1 - fabs(2 * *l - 1));
    if (d < 1e-9) *h = 0;
    else if (mx == r) *h = 60 * fmod((g - b) / d + 6, 6);
    else if (mx == g) *h = 60 * ((b - r) / d + 2);
    else *h = 60 * ((r - g) / d + 4);
}

/* chroma c, hue h and offset m to rgb (shared by HSL and HSV) */
static void chroma_to_rgb(double c, double h, double m, int *r, int *g, int *b)
{
    double hp = fmod(fmod(h, 360) + 360, 360) / 60, x = c * (1 - fabs(fmod(hp, 2) - 1));
    double rgb[6][3] = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
    int i = clampi((int)hp, 0, 5);
    *r = clampi((int)lround((rgb[i][0] + m) * 255), 0, 255);
    *g = clampi((int)lround((rgb[i][1] + m) * 255), 0, 255);
    *b = clampi((int)lround((rgb[i][2] + m) * 255), 0, 255);
}

static void hsl_to_rgb(double h, double s, double l, int *r, int *g, int *b)
{
    s = clampd(s, 0, 1); l = clampd(l, 0, 1);
    double c = (1 - fabs(2 * l - 1)) * s;
    chroma_to_rgb(c, h, l - c / 2, r, g, b);
}

static void hsv_to_rgb(double h, double s, double v, int *r, int *g, int *b)
{
    s = clampd(s, 0, 1); v = clampd(v, 0, 1);
    chroma_to_rgb(v * s, h, v - v * s, r, g, b);
}

static double circular_mean_deg(double sum_cos, double sum_sin)
{
    if (fabs(sum_cos) < 1e-9 && fabs(sum_sin) < 1e-9) return 0;
    double a = atan2(sum_sin, sum_cos) * 180 / MFE_PI;
    return a < 0 ? a + 360 : a;
}

/* colour-based histogram: the same HSL three times */
static void set_rgb(Hist *hs, int r, int g, int b)
{
    double l;
    hs->r = r; hs->g = g; hs->b = b;
    rgb_to_hsl(r, g, b, &hs->hue, &hs->sat, &l);
    hs->l[0] = hs->l[1] = hs->l[2] = l;
}

/* ---- JNI ---- */
JNIEXPORT void JNIFN(registerNatives)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }

JNIEXPORT jlong JNIFN(jniInit)(JNIEnv *env, jobject self, jobject image, jobject maskBmp)
{
    (void)self;
    Hist *hs = calloc(1, sizeof(Hist));
    if (hs == NULL) return 0;
    set_rgb(hs, 128, 128, 128);
    int w = 0, h = 0, mw = 0, mh = 0;
    jint *px = (image && bmp_size(env, image, &w, &h)) ? bmp_read(env, image, w, h) : NULL;
    jint *mpx = (maskBmp && bmp_size(env, maskBmp, &mw, &mh)) ? bmp_read(env, maskBmp, mw, mh) : NULL;
    if (mpx && px && (mw != w || mh != h)) {   /* a mask of another size is unusable */
        free(mpx);
        mpx = NULL;
    }
    if (mpx) {
        hs->mask = malloc((size_t)mw * mh);
        if (hs->mask) {
            hs->mw = mw; hs->mh = mh;
            for (int i = 0; i < mw * mh; i++) hs->mask[i] = (unsigned char)((mpx[i] >> 24) & 255);
        }
    }
    if (px) {
        double sw = 0, sr = 0, sg = 0, sb = 0, lh[256] = {0};
        for (int i = 0; i < w * h; i++) {
            double wt = mpx ? (double)((mpx[i] >> 24) & 255) : 255.0;
            if (wt <= 0) continue;
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            int mx = r > g ? (r > b ? r : b) : (g > b ? g : b);
            int mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
            sw += wt; sr += wt * r; sg += wt * g; sb += wt * b;
            lh[(mx + mn + 1) / 2] += wt;
        }
        if (sw > 0) {
            set_rgb(hs, (int)lround(sr / sw), (int)lround(sg / sw), (int)lround(sb / sw));
            const double pct[3] = {0.10, 0.50, 0.90};
            for (int k = 0; k < 3; k++) {
                double cum = 0, target = pct[k] * sw;
                int bin = 255;
                for (int i = 0; i < 256; i++) {
                    cum += lh[i];
                    if (cum >= target && lh[i] > 0) { bin = i; break; }
                }
                hs->l[k] = bin / 255.0;
            }
        }
    }
    free(px);
    free(mpx);
    return hist_register(hs);
}

static double hist_mean(JNIEnv *env, jintArray arr, double *sum_cos, double *sum_sin)
{
    if (arr == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, arr);
    jint *v = (*env)->GetIntArrayElements(env, arr, NULL);
    if (v == NULL) return -1;
    double sw = 0, s = 0;
    for (jsize i = 0; i < n && i < 256; i++) {
        if (v[i] <= 0) continue;
        double x = i / 255.0;
        sw += v[i];
        s += v[i] * x;
        if (sum_cos) {
            *sum_cos += v[i] * cos(x * 2 * MFE_PI);
            *sum_sin += v[i] * sin(x * 2 * MFE_PI);
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, v, JNI_ABORT);
    return sw > 0 ? s / sw : -1;
}

JNIEXPORT jlong JNIFN(jniInitSamples)(JNIEnv *env, jobject self, jintArray hue, jintArray sat,
                                      jintArray val, jintArray maskHist, jint samplecount)
{
    (void)self; (void)maskHist; (void)samplecount;
    Hist *hs = calloc(1, sizeof(Hist));
    if (hs == NULL) return 0;
    double c = 0, s = 0;
    double hm = hist_mean(env, hue, &c, &s), sm = hist_mean(env, sat, NULL, NULL);
    double vm = hist_mean(env, val, NULL, NULL);
    if (hm < 0 && sm < 0 && vm < 0) {
        set_rgb(hs, 128, 128, 128);
    } else {
        int r, g, b;
        hsv_to_rgb(hm < 0 ? 0 : circular_mean_deg(c, s), sm < 0 ? 0 : sm, vm < 0 ? 0.5 : vm, &r, &g, &b);
        set_rgb(hs, r, g, b);
    }
    return hist_register(hs);
}

JNIEXPORT jlong JNIFN(jniInitColor)(JNIEnv *env, jobject self, jint r, jint g, jint b)
{
    (void)env; (void)self;
    Hist *hs = calloc(1, sizeof(Hist));
    if (hs == NULL) return 0;
    set_rgb(hs, clampi(r, 0, 255), clampi(g, 0, 255), clampi(b, 0, 255));
    return hist_register(hs);
}

JNIEXPORT void JNIFN(jniDestroy)(JNIEnv *env, jobject self)
{
    Hist *hs = HANDLE_TO_PTR(get_long_field(env, self, "mNativeState"));
    pthread_mutex_lock(&g_mu);
    int i = hs ? live_index(hs) : -1;
    if (i >= 0) {
        g_live[i] = g_live[--g_nlive];
        free(hs->mask);
        free(hs);
    }
    pthread_mutex_unlock(&g_mu);
}

/* writes v with `dec` decimals, independent of the C locale */
static int fmt_num(char *buf, size_t n, double v, int dec)
{
    long scale = 1;
    for (int i = 0; i < dec; i++) scale *= 10;
    long q = lround(fabs(v) * scale);
    return snprintf(buf, n, "%s%ld.%0*ld", (v < 0 && q) ? "-" : "", q / scale, dec, q % scale);
}

JNIEXPORT jstring JNIFN(jniToJsonString)(JNIEnv *env, jobject self)
{
    static const char *keys[3] = {"10", "50", "90"};
    char json[512], hb[32], sb[32], lb[32];
    size_t len = 0;
    jlong handle = get_long_field(env, self, "mNativeState");
    pthread_mutex_lock(&g_mu);
    Hist *hs = live(handle);
    if (hs == NULL) {
        pthread_mutex_unlock(&g_mu);
        return (*env)->NewStringUTF(env, "{}");
    }
    fmt_num(hb, sizeof hb, hs->hue, 2);
    fmt_num(sb, sizeof sb, hs->sat, 4);
    for (int k = 0; k < 3; k++) {
        fmt_num(lb, sizeof lb, hs->l[k], 4);
        len += snprintf(json + len, sizeof json - len, "%s\"%s\":{\"h\":%s,\"s\":%s,\"l\":%s}",
                        k ? "," : "{", keys[k], hb, sb, lb);
    }
    pthread_mutex_unlock(&g_mu);
    snprintf(json + len, sizeof json - len, "}");
    return (*env)->NewStringUTF(env, json);
}

/* ---- minimal JSON reading ---- */
static void skip_ws(const char **p) { while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') (*p)++; }

/* parses "..." into out (escapes kept as the escaped char); 1 on success */
static int parse_str(const char **p, char *out, size_t cap)
{
    const char *s = *p;
    size_t n = 0;
    if (*s++ != '"') return 0;
    for (; *s && *s != '"'; s++) {
        if (*s == '\\' && s[1]) s++;
        if (n + 1 < cap) out[n++] = *s;
    }
    if (*s != '"') return 0;
    out[n] = 0;
    *p = s + 1;
    return 1;
}

/* skips one JSON value of any kind; 1 on success */
static int skip_value(const char **p)
{
    char tmp[2];
    skip_ws(p);
    if (**p == '"') return parse_str(p, tmp, sizeof tmp);
    if (**p == '{' || **p == '[') {
        int depth = 0;
        while (**p) {
            if (**p == '"') { if (!parse_str(p, tmp, sizeof tmp)) return 0; continue; }
            if (**p == '{' || **p == '[') depth++;
            else if (**p == '}' || **p == ']') depth--;
            (*p)++;
            if (depth == 0) return 1;
        }
        return 0;
    }
    const char *s = *p;
    while (**p && **p != ',' && **p != '}' && **p != ']' && **p != ' ' && **p != '\n') (*p)++;
    return *p > s;
}

/* parses one {"h":..,"s":..,"l":..} object; returns a bit set of the fields found, -1 on error */
static int parse_entry(const char **p, double hsl[3])
{
    int found = 0;
    char key[64];
    (*p)++;   /* '{' */
    for (;;) {
        skip_ws(p);
        if (**p == '}') { (*p)++; return found; }
        if (!parse_str(p, key, sizeof key)) return -1;
        skip_ws(p);
        if (**p != ':') return -1;
        (*p)++;
        skip_ws(p);
        int idx = !strcmp(key, "h") ? 0 : !strcmp(key, "s") ? 1 : !strcmp(key, "l") ? 2 : -1;
        if (idx >= 0 && parse_num(p, &hsl[idx])) found |= 1 << idx;
        else if (!skip_value(p)) return -1;
        skip_ws(p);
        if (**p == ',') (*p)++;
    }
}

JNIEXPORT void JNIFN(jniFromJson)(JNIEnv *env, jobject self, jstring json)
{
    if (json == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    if (text == NULL) return;
    double sc = 0, ss = 0, ssat = 0, sl = 0, lk[3] = {-1, -1, -1};
    int n = 0;
    char key[64];
    const char *p = text;
    skip_ws(&p);
    if (*p == '{') p++;
    for (;;) {
        skip_ws(&p);
        if (*p != '"' || !parse_str(&p, key, sizeof key)) break;
        skip_ws(&p);
        if (*p != ':') break;
        p++;
        skip_ws(&p);
        const char *kp = key;
        double kv;
        int numeric = parse_num(&kp, &kv) && *kp == 0;
        if (numeric && *p == '{') {
            double hsl[3] = {0, 0, 0};
            int f = parse_entry(&p, hsl);
            if (f < 0) break;
            if (f) {
                if (hsl[1] > 1) hsl[1] /= 100;   /* tolerate percents */
                if (hsl[2] > 1) hsl[2] /= 100;
                sc += cos(hsl[0] * MFE_PI / 180);
                ss += sin(hsl[0] * MFE_PI / 180);
                ssat += hsl[1];
                sl += hsl[2];
                n++;
                for (int k = 0; k < 3; k++)
                    if (fabs(kv - (10 + 40 * k)) < 1e-9) lk[k] = hsl[2];
            }
        } else if (!skip_value(&p)) {
            break;
        }
        skip_ws(&p);
        if (*p == ',') p++;
    }
    (*env)->ReleaseStringUTFChars(env, json, text);
    if (n == 0) return;

    jlong handle = get_long_field(env, self, "mNativeState");
    pthread_mutex_lock(&g_mu);
    Hist *hs = live(handle);
    if (hs) {
        hs->hue = circular_mean_deg(sc, ss);
        hs->sat = clampd(ssat / n, 0, 1);
        double l = clampd(sl / n, 0, 1);
        for (int k = 0; k < 3; k++) hs->l[k] = lk[k] >= 0 ? lk[k] : l;
        hsl_to_rgb(hs->hue, hs->sat, l, &hs->r, &hs->g, &hs->b);
    }
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNIFN(jniCopyFrom)(JNIEnv *env, jobject self, jlong other)
{
    jlong handle = get_long_field(env, self, "mNativeState");
    pthread_mutex_lock(&g_mu);
    Hist *dst = live(handle), *src = live(other);
    if (dst && src && dst != src) {
        unsigned char *mask = NULL;
        if (src->mask && (mask = malloc((size_t)src->mw * src->mh)) != NULL)
            memcpy(mask, src->mask, (size_t)src->mw * src->mh);
        free(dst->mask);
        *dst = *src;
        dst->mask = mask;
        if (mask == NULL) dst->mw = dst->mh = 0;
    }
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jint JNIFN(jniGetColor)(JNIEnv *env, jobject self)
{
    jint c = (jint)0xFF808080;
    jlong handle = get_long_field(env, self, "mNativeState");
    pthread_mutex_lock(&g_mu);
    Hist *hs = live(handle);
    if (hs) c = (jint)(0xFF000000u | (unsigned)hs->r << 16 | (unsigned)hs->g << 8 | (unsigned)hs->b);
    pthread_mutex_unlock(&g_mu);
    return c;
}
