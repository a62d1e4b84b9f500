/*
 * Stand-in for the app's native library librtsp_server.so (loaded by MainActivity).
 * The tube (link to the cloud) and the RTSP server are servers not rebuilt here: the tube start
 * reads its config asset, reports onTubeAvailable and blocks until stopped; the RTSP address,
 * GOP and pushed audio/video frames are only kept for NativeProbe. The motion detector is the
 * app's own logic and does the real work (same rules as md/LumaMotionDetection.java).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>

#define FN(cls, name) JNICALL Java_com_rensazo_cloud_cam_##cls##_##name

/* ---- state read by NativeProbe (guarded by st_lock) ---- */
static pthread_mutex_t st_lock = PTHREAD_MUTEX_INITIALIZER;
static int video_frames, audio_frames, gop;
static jlong last_video_ts, last_audio_ts;
static char *rtsp_addr;

/* ---- tube ---- */
static pthread_mutex_t tube_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t tube_cond = PTHREAD_COND_INITIALIZER;
static jobject assets;          /* global ref to the AssetManager */
static unsigned long tube_gen;  /* bumped by each stop */
static int run_cur, run_old;    /* tubes running at the current gen / told to stop */
static int tube_starts;

static int clear_exc(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Opens, reads through and closes the asset; 0 on success. */
static int read_asset(JNIEnv *env, jobject mgr, jstring name)
{
    jclass mc, ic;
    jmethodID open, rd, cl;
    jobject in;
    jbyteArray buf;
    jint n;
    int rc = 0;

    if (!mgr || !name) return -1;
    mc = (*env)->GetObjectClass(env, mgr);
    open = (*env)->GetMethodID(env, mc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (!open) return -1;
    in = (*env)->CallObjectMethod(env, mgr, open, name);
    if ((*env)->ExceptionCheck(env) || !in) return -1;
    ic = (*env)->GetObjectClass(env, in);
    rd = (*env)->GetMethodID(env, ic, "read", "([B)I");
    cl = (*env)->GetMethodID(env, ic, "close", "()V");
    buf = (*env)->NewByteArray(env, 4096);
    if (!rd || !cl || !buf) return -1;
    do {
        n = (*env)->CallIntMethod(env, in, rd, buf);
        if ((*env)->ExceptionCheck(env)) { rc = -1; break; }
    } while (n >= 0);
    if (rc) { /* close anyway, keeping the read error */
        (*env)->ExceptionClear(env);
    }
    (*env)->CallVoidMethod(env, in, cl);
    if ((*env)->ExceptionCheck(env)) rc = -1;
    return rc;
}

static void call_void(JNIEnv *env, jobject obj, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()V");
    if (m) (*env)->CallVoidMethod(env, obj, m);
    clear_exc(env);
}

jint FN(MainActivity, initAssetManager)(JNIEnv *env, jobject self, jobject mgr)
{
    jobject g = mgr ? (*env)->NewGlobalRef(env, mgr) : NULL;
    jobject old;
    pthread_mutex_lock(&tube_lock);
    old = assets;
    assets = g;
    pthread_mutex_unlock(&tube_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return 0;
}

jint FN(MainActivity, nativeTubeStart)(JNIEnv *env, jobject self, jstring cfg, jstring id)
{
    jobject mgr;
    unsigned long gen;
    int rc;

    pthread_mutex_lock(&tube_lock);
    mgr = assets ? (*env)->NewLocalRef(env, assets) : NULL;
    pthread_mutex_unlock(&tube_lock);
    rc = read_asset(env, mgr, cfg);
    (*env)->ExceptionClear(env);
    if (mgr) (*env)->DeleteLocalRef(env, mgr);
    if (rc != 0) {
        const char *n = cfg ? (*env)->GetStringUTFChars(env, cfg, NULL) : NULL;
        fprintf(stderr, "rtsp_server stand-in: tube config asset '%s' can't be read\n", n ? n : "(null)");
        if (n) (*env)->ReleaseStringUTFChars(env, cfg, n);
        return -1;
    }

    pthread_mutex_lock(&tube_lock);
    gen = tube_gen;
    run_cur++;
    tube_starts++;
    pthread_mutex_unlock(&tube_lock);

    call_void(env, self, "onTubeAvailable");

    pthread_mutex_lock(&tube_lock);
    while (tube_gen == gen)
        pthread_cond_wait(&tube_cond, &tube_lock);
    pthread_mutex_unlock(&tube_lock);

    call_void(env, self, "onTubeStopped");

    pthread_mutex_lock(&tube_lock);
    run_old--;  /* a stop moved this tube to run_old */
    pthread_cond_broadcast(&tube_cond);
    pthread_mutex_unlock(&tube_lock);
    return 0;
}

void FN(MainActivity, nativeTubeStop)(JNIEnv *env, jobject self)
{
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 2;

    pthread_mutex_lock(&tube_lock);
    run_old += run_cur;
    run_cur = 0;
    tube_gen++;
    pthread_cond_broadcast(&tube_cond);
    /* wait (at most ~2 s) until the stopped tubes have reported onTubeStopped */
    while (run_old > 0)
        if (pthread_cond_timedwait(&tube_cond, &tube_lock, &until) == ETIMEDOUT) break;
    pthread_mutex_unlock(&tube_lock);
}

/* ---- RTSP server, GOP, frames ---- */
void FN(fragments_VideoViewFragment, jniNewGopSetted)(JNIEnv *env, jobject self, jint sz)
{
    pthread_mutex_lock(&st_lock);
    gop = sz;
    pthread_mutex_unlock(&st_lock);
}

void FN(fragments_VideoViewFragment, jniStartRtspServer)(JNIEnv *env, jobject self, jstring ip)
{
    const char *s = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : NULL;
    char *copy = s ? strdup(s) : NULL;
    if (s) (*env)->ReleaseStringUTFChars(env, ip, s);
    pthread_mutex_lock(&st_lock);
    free(rtsp_addr);
    rtsp_addr = copy;
    pthread_mutex_unlock(&st_lock);
}

void FN(fragments_VideoViewFragment, jniStopAllServers)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&st_lock);
    free(rtsp_addr);
    rtsp_addr = NULL;
    pthread_mutex_unlock(&st_lock);
}

/* The RTSP server's motion notice and audio buffer have nothing to do in the stand-in. */
void FN(fragments_VideoViewFragment, jniMotionActivityDidChanged)(JNIEnv *env, jobject self)
{
}

void FN(fragments_VideoViewFragment, jniAudioBufferClear)(JNIEnv *env, jobject self)
{
}

/* Takes one frame: counted, its timestamp kept; returns len (-1 for a bad array or length). */
static jint take_frame(JNIEnv *env, jbyteArray f, jint len, jlong ts, int *count, jlong *last)
{
    if (!f || len < 0 || len > (*env)->GetArrayLength(env, f)) return -1;
    pthread_mutex_lock(&st_lock);
    (*count)++;
    *last = ts;
    pthread_mutex_unlock(&st_lock);
    return len;
}

jint FN(gles_RenderThread_00024MicrophoneInput, jniPushAudioFrame)(JNIEnv *env, jobject self,
                                                                   jbyteArray f, jint len, jlong ts)
{
    return take_frame(env, f, len, ts, &audio_frames, &last_audio_ts);
}

jint FN(encoder_TextureMovieEncoder, jniPushVideoFrame)(JNIEnv *env, jobject self,
                                                        jbyteArray f, jint len, jlong ts)
{
    return take_frame(env, f, len, ts, &video_frames, &last_video_ts);
}

/* ---- motion detection (guarded by md_lock) ---- */
#define GRID 32
#define MAX_ZONES 256
#define PIX_THRESHOLD 15

typedef struct { int sens, x0, y0, x1, y1; } zone;  /* cells x0..x1, y0..y1 inclusive */

static pthread_mutex_t md_lock = PTHREAD_MUTEX_INITIALIZER;
static zone added[MAX_ZONES], active[MAX_ZONES];
static int n_added, n_active;
static unsigned char *prev, *cur;
static size_t buf_size;
static int prev_w, prev_h;      /* 0: no reference frame */
static jbyte mask[GRID * GRID];

void FN(md_NativeMotionDetection, jniInit)(JNIEnv *env, jobject self, jint w, jint h)
{
    pthread_mutex_lock(&md_lock);
    prev_w = prev_h = 0;  /* the next frame only becomes the reference */
    memset(mask, 0, sizeof mask);
    pthread_mutex_unlock(&md_lock);
}

void FN(md_NativeMotionDetection, jniClearAddedZones)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&md_lock);
    n_added = 0;
    pthread_mutex_unlock(&md_lock);
}

void FN(md_NativeMotionDetection, jniAddDetectionZone)(JNIEnv *env, jobject self,
                                                       jint sens, jint x, jint y, jint w, jint h)
{
    zone z;
    z.sens = sens < 1 ? 1 : sens;
    z.x0 = x < 0 ? 0 : x;
    z.y0 = y < 0 ? 0 : y;
    z.x1 = x + w - 1 >= GRID ? GRID - 1 : x + w - 1;
    z.y1 = y + h - 1 >= GRID ? GRID - 1 : y + h - 1;
    pthread_mutex_lock(&md_lock);
    if (n_added < MAX_ZONES) added[n_added++] = z;  /* an empty zone stays in the set, never fires */
    pthread_mutex_unlock(&md_lock);
}

void FN(md_NativeMotionDetection, jniSetDetectionZones)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&md_lock);
    memcpy(active, added, sizeof(zone) * n_added);
    n_active = n_added;
    pthread_mutex_unlock(&md_lock);
}

/* Compares cur with prev (same size) and fills mask; returns motion. */
static int compare(int w, int h)
{
    static long changed[GRID * GRID];
    long rows[GRID] = {0}, cols[GRID] = {0}, total = (long)w * h, nchanged = 0;
    int x, y, r, c, i, motion = 0;

    memset(changed, 0, sizeof changed);
    for (y = 0; y < h; y++) {
        const unsigned char *a = cur + (size_t)y * w, *b = prev + (size_t)y * w;
        r = (int)((long)y * GRID / h);
        rows[r]++;
        for (x = 0; x < w; x++) {
            int d = a[x] - b[x];
            if (d >= PIX_THRESHOLD || d <= -PIX_THRESHOLD) {
                changed[r * GRID + (int)((long)x * GRID / w)]++;
                nchanged++;
            }
        }
    }
    for (x = 0; x < w; x++) cols[(long)x * GRID / w]++;

    if (n_active == 0) {  /* whole frame: 5% of all pixels */
        for (i = 0; i < GRID * GRID; i++) mask[i] = changed[i] > 0;
        return nchanged * 20 >= total;
    }
    for (i = 0; i < n_active; i++) {  /* zones: sens/10 percent of the zone's pixels */
        const zone *z = &active[i];
        long zp = 0, zc = 0;
        for (r = z->y0; r <= z->y1; r++)
            for (c = z->x0; c <= z->x1; c++) {
                zp += rows[r] * cols[c];
                zc += changed[r * GRID + c];
                if (changed[r * GRID + c]) mask[r * GRID + c] = 1;
            }
        if (zp > 0 && zc * 1000 >= (long)z->sens * zp) motion = 1;
    }
    for (i = 0; i < n_active; i++) {  /* zone outlines hold 7 */
        const zone *z = &active[i];
        for (r = z->y0; r <= z->y1; r++)
            for (c = z->x0; c <= z->x1; c++)
                if (r == z->y0 || r == z->y1 || c == z->x0 || c == z->x1) mask[r * GRID + c] = 7;
    }
    return motion;
}

jboolean FN(md_NativeMotionDetection, jniDetect)(JNIEnv *env, jobject self, jlong time,
                                                 jbyteArray img, jint w, jint h, jint rotate, jboolean flip)
{
    size_t n;
    unsigned char *t;
    int motion = 0;

    if (!img || w <= 0 || h <= 0 || (long)w * h > (*env)->GetArrayLength(env, img)) return JNI_FALSE;
    n = (size_t)w * h;  /* only the Y plane of the NV21 frame */

    pthread_mutex_lock(&md_lock);
    if (n > buf_size) {  /* grow both buffers; realloc keeps the reference frame */
        unsigned char *p = realloc(prev, n), *q;
        if (p) prev = p;
        q = p ? realloc(cur, n) : NULL;
        if (q) cur = q;
        if (!p || !q) { pthread_mutex_unlock(&md_lock); return JNI_FALSE; }
        buf_size = n;
    }
    (*env)->GetByteArrayRegion(env, img, 0, (jsize)n, (jbyte *)cur);

    memset(mask, 0, sizeof mask);
    if (prev_w == 0) motion = 0;                       /* first frame: reference only */
    else if (prev_w != w || prev_h != h) motion = 1;   /* size changed: motion, empty mask */
    else motion = compare(w, h);

    t = prev; prev = cur; cur = t;                     /* the frame becomes the reference */
    prev_w = w;
    prev_h = h;
    pthread_mutex_unlock(&md_lock);
    return motion ? JNI_TRUE : JNI_FALSE;
}

jbyteArray FN(md_NativeMotionDetection, jniGetMotionMask)(JNIEnv *env, jobject self)
{
    jbyte copy[GRID * GRID];
    jbyteArray a = (*env)->NewByteArray(env, GRID * GRID);
    pthread_mutex_lock(&md_lock);
    memcpy(copy, mask, sizeof copy);
    pthread_mutex_unlock(&md_lock);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, GRID * GRID, copy);
    return a;
}

/* ---- NativeProbe (test / harness reads) ---- */
#define PROBE(type, name, expr) \
    type FN(stubs_NativeProbe, name)(JNIEnv *env, jclass cls) \
    { type v; pthread_mutex_lock(&st_lock); v = (expr); pthread_mutex_unlock(&st_lock); return v; }

PROBE(jint, videoFrames, video_frames)
PROBE(jint, audioFrames, audio_frames)
PROBE(jlong, lastVideoTimestamp, last_video_ts)
PROBE(jlong, lastAudioTimestamp, last_audio_ts)
PROBE(jint, gop, gop)

jstring FN(stubs_NativeProbe, rtspAddress)(JNIEnv *env, jclass cls)
{
    jstring v;
    pthread_mutex_lock(&st_lock);
    v = rtsp_addr ? (*env)->NewStringUTF(env, rtsp_addr) : NULL;
    pthread_mutex_unlock(&st_lock);
    return v;
}

jint FN(stubs_NativeProbe, tubeStarts)(JNIEnv *env, jclass cls)
{
    jint v;
    pthread_mutex_lock(&tube_lock);
    v = tube_starts;
    pthread_mutex_unlock(&tube_lock);
    return v;
}

jboolean FN(stubs_NativeProbe, tubeRunning)(JNIEnv *env, jclass cls)
{
    jboolean v;
    pthread_mutex_lock(&tube_lock);
    v = run_cur + run_old > 0;
    pthread_mutex_unlock(&tube_lock);
    return v;
}
