/*
 * Stand-in for the native liveness session library ("facial_action"): every native method of
 * session_managerJNI.
 *
 * initialize reads LivenessDetectorConfig's JSON (total_actions; action_list when given, else the
 * first total_actions of candidate_action_list; min_pass, max_fail, timeout_ms, model_path,
 * sdcard_path) and the model thresholds; it returns 1 for a JSON without those keys, 2 for an
 * unusable action list, 3 for unusable pass/fail/timeout numbers, 4 for a missing model file.
 * appendFrame prepares the frame (engine.c). The current action starts at its first frame.
 * Frames whose mean brightness is outside [min_brightness, max_brightness] show no face and pass
 * nothing. CAPTURE (50) passes on the first usable frame; every other action passes once a usable
 * frame differs by more than motion_threshold (mean absolute difference) from the action's first
 * usable frame. An action still open timeout_ms after its first frame (frame timestamps) fails as
 * a time-out; nextAction fails the current action. A passing frame is stored and the next action
 * starts. Session state: 1 open; 2 all actions done with at least min_pass passed; 3 more than
 * max_fail failed or min_pass out of reach; 4 the same, ended by a time-out. Action states in
 * actionResults (one per action started so far): 0 not started, 1 open, 2 passed, 3 failed,
 * 4 timed out. appendFrame's rtn is 0, -1 before initialize, -2 for a frame it cannot prepare.
 * packVerificationPackage returns the Base64 of {"session_id", "mode", "images", "pack_parameter"}
 * with the two JSON arguments as given (the real package is encrypted; this one is not).
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

#define SM(name) Java_com_cytalin_face_livenessdetectorsdk_nativecode_session_1manager_session_1managerJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))
#define MAX_ACTIONS 16
#define CAPTURE 50

typedef struct {
  int width, height;
  unsigned char *grey;
  double contrast;
} StoredFrame;

typedef struct {
  int width, height;
  unsigned char *argb; /* 4 bytes a pixel: A, R, G, B */
} SessionFrame;

typedef struct {
  pthread_mutex_t lock;
  int ready;
  Thresholds thr;
  char sdcardPath[4096];
  int total, actions[MAX_ACTIONS], minPass, maxFail;
  long long timeoutMs;
  /* progress */
  int state, current, results[MAX_ACTIONS], passed, failed, changed, started;
  long long startMs;
  unsigned char *reference; /* the current action's first usable frame */
  StoredFrame *frames;
  int frameCount;
} Session;

static void clear_progress(Session *s) {
  for (int i = 0; i < s->frameCount; i++) free(s->frames[i].grey);
  free(s->frames);
  free(s->reference);
  s->frames = NULL;
  s->reference = NULL;
  s->frameCount = s->current = s->passed = s->failed = s->changed = s->started = 0;
  memset(s->results, 0, sizeof s->results);
  s->state = 1;
}

/* Ends the current action with result 2, 3 or 4 and starts the next one or ends the session. */
static void end_action(Session *s, int result) {
  s->results[s->current] = result;
  if (result == 2) s->passed++; else s->failed++;
  free(s->reference);
  s->reference = NULL;
  s->started = 0;
  if (s->failed > s->maxFail || s->passed + (s->total - s->current - 1) < s->minPass) {
    s->state = (result == 4) ? 4 : 3;
  } else if (s->current == s->total - 1) {
    s->state = 2;
  } else {
    s->current++;
    s->changed = 1;
  }
}

static int store_frame(Session *s, const ImageForVerifyConf *conf, const unsigned char *img) {
  StoredFrame *frames = realloc(s->frames, (s->frameCount + 1) * sizeof *frames);
  if (frames == NULL) return -1;
  s->frames = frames;
  size_t size = (size_t)conf->targetWidth * conf->targetHeight;
  StoredFrame *f = &frames[s->frameCount];
  if ((f->grey = malloc(size)) == NULL) return -1;
  memcpy(f->grey, img, size);
  f->width = conf->targetWidth;
  f->height = conf->targetHeight;
  f->contrast = inner_contrast(conf, img);
  s->frameCount++;
  return 0;
}

/* One frame of the current action (s->state is 1); img is NULL for a frame that was not usable. */
static void step(Session *s, const ImageForVerifyConf *conf, const unsigned char *img, long long t) {
  if (!s->started) {
    s->started = 1;
    s->startMs = t;
    s->results[s->current] = 1;
  }
  if (t - s->startMs > s->timeoutMs) {
    end_action(s, 4);
    return;
  }
  if (img == NULL) return;
  double brightness = inner_mean(conf, img);
  if (brightness < s->thr.minBrightness || brightness > s->thr.maxBrightness) return;
  if (s->actions[s->current] != CAPTURE) {
    size_t size = (size_t)conf->targetWidth * conf->targetHeight;
    if (s->reference == NULL) {
      if ((s->reference = malloc(size)) != NULL) memcpy(s->reference, img, size);
      return;
    }
    if (inner_motion(conf, s->reference, img) <= s->thr.motion) return;
  }
  if (store_frame(s, conf, img) == 0) end_action(s, 2);
}

static jstring frame_result(JNIEnv *env, Session *s, int rtn, long long t) {
  char json[1024];
  int n = 0;
  long long remain = s->timeoutMs - (s->started ? t - s->startMs : 0);
  remain = remain < 0 ? 0 : remain > INT_MAX ? INT_MAX : remain;
  n += snprintf(json + n, sizeof json - n, "{\"rtn\":%d,\"sessionState\":%d,\"isActionChanged\":%s,"
      "\"currentActionIndex\":%d,\"remainTimeoutMilliSecond\":%lld,\"actionTypes\":[", rtn,
      s->ready ? s->state : 0, s->changed ? "true" : "false", s->current, remain);
  for (int i = 0; s->ready && i < s->total; i++)
    n += snprintf(json + n, sizeof json - n, "%s%d", i ? "," : "", s->actions[i]);
  n += snprintf(json + n, sizeof json - n, "],\"actionResults\":[");
  for (int i = 0; s->ready && i <= s->current; i++)
    n += snprintf(json + n, sizeof json - n, "%s{\"state\":%d}", i ? "," : "", s->results[i]);
  snprintf(json + n, sizeof json - n, "]}");
  s->changed = 0;
  return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jlong JNICALL SM(new_1SessionManager)(JNIEnv *env, jclass cls) {
  Session *s = calloc(1, sizeof *s);
  if (s == NULL) return 0;
  pthread_mutex_init(&s->lock, NULL);
  return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL SM(delete_1SessionManager)(JNIEnv *env, jclass cls, jlong p) {
  Session *s = PTR(Session, p);
  if (s == NULL) return;
  clear_progress(s);
  pthread_mutex_destroy(&s->lock);
  free(s);
}

static int configure(Session *s, const char *json) {
  char modelPath[4096];
  long long total, minPass, maxFail, timeout;
  int list[MAX_ACTIONS], n;
  if (json_int(json, "total_actions", &total) != 0 || json_int(json, "min_pass", &minPass) != 0
      || json_int(json, "max_fail", &maxFail) != 0 || json_int(json, "timeout_ms", &timeout) != 0
      || json_string(json, "model_path", modelPath, sizeof modelPath) != 0
      || json_string(json, "sdcard_path", s->sdcardPath, sizeof s->sdcardPath) != 0) return 1;
  n = json_value(json, "action_list") != NULL ? json_int_array(json, "action_list", list, MAX_ACTIONS)
      : json_int_array(json, "candidate_action_list", list, MAX_ACTIONS);
  if (total <= 0 || n < total) return 2;
  if (minPass < 0 || minPass > total || maxFail < 0 || timeout <= 0) return 3;
  if (load_model(modelPath, &s->thr) != 0) return 4;
  s->total = (int)total;
  memcpy(s->actions, list, sizeof list);
  s->minPass = (int)minPass;
  s->maxFail = (int)maxFail;
  s->timeoutMs = timeout;
  return 0;
}

JNIEXPORT jint JNICALL SM(SessionManager_1initialize)(JNIEnv *env, jclass cls, jlong p, jobject o,
    jstring config, jint mode) {
  /* mode selects variants of the real engine's session; the stand-in has one. */
  Session *s = PTR(Session, p);
  if (s == NULL || config == NULL) return -1;
  const char *json = (*env)->GetStringUTFChars(env, config, NULL);
  if (json == NULL) return -1;
  pthread_mutex_lock(&s->lock);
  clear_progress(s);
  int rtn = configure(s, json);
  s->ready = rtn == 0;
  pthread_mutex_unlock(&s->lock);
  (*env)->ReleaseStringUTFChars(env, config, json);
  return rtn;
}

JNIEXPORT void JNICALL SM(SessionManager_1release)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  Session *s = PTR(Session, p);
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  clear_progress(s);
  s->ready = 0;
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL SM(SessionManager_1restart)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  Session *s = PTR(Session, p);
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  clear_progress(s);
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL SM(SessionManager_1nextAction)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  Session *s = PTR(Session, p);
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  if (s->ready && s->state == 1) end_action(s, 3);
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jstring JNICALL SM(SessionManager_1appendFrame)(JNIEnv *env, jclass cls, jlong p,
    jobject o, jbyteArray data, jlong confPtr, jobject confObj, jint frameId, jlong timeMs,
    jint quality, jboolean isDebug) {
  /* frameId, quality and isDebug steer the real engine's logs and encoding only. */
  Session *s = PTR(Session, p);
  ImageForVerifyConf *conf = PTR(ImageForVerifyConf, confPtr);
  if (s == NULL) return NULL;
  unsigned char *img = prepare_java_frame(env, data, conf);
  int rtn = img != NULL ? 0 : -2;
  pthread_mutex_lock(&s->lock);
  if (!s->ready) rtn = -1;
  else if (s->state == 1) step(s, conf, img, timeMs);
  jstring result = frame_result(env, s, rtn, timeMs);
  pthread_mutex_unlock(&s->lock);
  free(img);
  return result;
}

JNIEXPORT void JNICALL SM(SessionManager_1saveFrame)(JNIEnv *env, jclass cls, jlong p, jobject o,
    jbyteArray data, jlong confPtr, jobject confObj, jint frameId, jlong timeMs, jstring folder) {
  Session *s = PTR(Session, p);
  char sdcardPath[4096];
  if (s == NULL || data == NULL || folder == NULL) return;
  pthread_mutex_lock(&s->lock);
  int ready = s->ready;
  memcpy(sdcardPath, s->sdcardPath, sizeof sdcardPath);
  pthread_mutex_unlock(&s->lock);
  if (ready) save_java_frame(env, sdcardPath, folder, frameId, data);
}

JNIEXPORT jint JNICALL SM(SessionManager_1getFrameCount)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  Session *s = PTR(Session, p);
  if (s == NULL) return 0;
  pthread_mutex_lock(&s->lock);
  int n = s->frameCount;
  pthread_mutex_unlock(&s->lock);
  return n;
}

/* A new SessionFrame holding frame i as ARGB, or 0 when there is no such frame. */
static jlong copy_frame(Session *s, int i) {
  SessionFrame *f = NULL;
  pthread_mutex_lock(&s->lock);
  if (i >= 0 && i < s->frameCount && (f = malloc(sizeof *f)) != NULL) {
    StoredFrame *src = &s->frames[i];
    size_t size = (size_t)src->width * src->height;
    f->width = src->width;
    f->height = src->height;
    if ((f->argb = malloc(4 * size)) != NULL) {
      for (size_t k = 0; k < size; k++) {
        f->argb[4 * k] = 0xFF;
        memset(f->argb + 4 * k + 1, src->grey[k], 3);
      }
    }
  }
  pthread_mutex_unlock(&s->lock);
  return (jlong)(intptr_t)f;
}

JNIEXPORT jlong JNICALL SM(SessionManager_1getFrame)(JNIEnv *env, jclass cls, jlong p, jobject o, jint i) {
  return p ? copy_frame(PTR(Session, p), i) : 0;
}

JNIEXPORT jlong JNICALL SM(SessionManager_1getBestFrame)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  Session *s = PTR(Session, p);
  if (s == NULL) return 0;
  int best = -1;
  pthread_mutex_lock(&s->lock);
  for (int i = 0; i < s->frameCount; i++)
    if (best < 0 || s->frames[i].contrast > s->frames[best].contrast) best = i;
  pthread_mutex_unlock(&s->lock);
  return copy_frame(s, best);
}

/* Appends text to a growing buffer; JSON-escapes it when quote is set. */
static void put(char **buf, size_t *n, size_t *cap, const char *text, int quote) {
  size_t need = *n + (quote ? 6 : 1) * strlen(text) + 3;
  if (need > *cap) {
    char *b = realloc(*buf, need);
    if (b == NULL) return;
    *buf = b;
    *cap = need;
  }
  if (quote) (*buf)[(*n)++] = '"';
  for (const unsigned char *c = (const unsigned char *)text; *c; c++) {
    if (quote && (*c == '"' || *c == '\\')) (*buf)[(*n)++] = '\\';
    if (quote && *c < 0x20) *n += sprintf(*buf + *n, "\\u%04x", *c);
    else (*buf)[(*n)++] = (char)*c;
  }
  if (quote) (*buf)[(*n)++] = '"';
  (*buf)[*n] = 0;
}

JNIEXPORT jstring JNICALL SM(SessionManager_1packVerificationPackage)(JNIEnv *env, jclass cls,
    jlong p, jobject o, jstring sessionId, jstring images, jstring packParam, jint mode) {
  jstring in[3] = {sessionId, images, packParam};
  const char *text[3];
  char *buf = NULL, number[32];
  size_t n = 0, cap = 0;
  for (int i = 0; i < 3; i++)
    text[i] = in[i] != NULL ? (*env)->GetStringUTFChars(env, in[i], NULL) : NULL;
  snprintf(number, sizeof number, ",\"mode\":%d,\"images\":", mode);
  put(&buf, &n, &cap, "{\"session_id\":", 0);
  put(&buf, &n, &cap, text[0] != NULL ? text[0] : "", 1);
  put(&buf, &n, &cap, number, 0);
  put(&buf, &n, &cap, text[1] != NULL ? text[1] : "null", 0);
  put(&buf, &n, &cap, ",\"pack_parameter\":", 0);
  put(&buf, &n, &cap, text[2] != NULL ? text[2] : "null", 0);
  put(&buf, &n, &cap, "}", 0);
  for (int i = 0; i < 3; i++)
    if (text[i] != NULL) (*env)->ReleaseStringUTFChars(env, in[i], text[i]);
  char *encoded = buf != NULL ? base64_encode(buf, n) : NULL;
  jstring result = encoded != NULL ? (*env)->NewStringUTF(env, encoded) : NULL;
  free(buf);
  free(encoded);
  return result;
}

JNIEXPORT jint JNICALL SM(SessionFrame_1getWidth)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  return p ? PTR(SessionFrame, p)->width : 0;
}

JNIEXPORT jint JNICALL SM(SessionFrame_1getHeight)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  return p ? PTR(SessionFrame, p)->height : 0;
}

JNIEXPORT jbyteArray JNICALL SM(SessionFrame_1getArgbData)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  SessionFrame *f = PTR(SessionFrame, p);
  jsize n = (f != NULL && f->argb != NULL) ? 4 * f->width * f->height : 0;
  jbyteArray out = (*env)->NewByteArray(env, n);
  if (out != NULL && n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)f->argb);
  return out;
}

JNIEXPORT void JNICALL SM(SessionFrame_1release)(JNIEnv *env, jclass cls, jlong p, jobject o) {
  SessionFrame *f = PTR(SessionFrame, p);
  if (f == NULL) return;
  free(f->argb);
  f->argb = NULL;
}

JNIEXPORT void JNICALL SM(delete_1SessionFrame)(JNIEnv *env, jclass cls, jlong p) {
  SessionFrame *f = PTR(SessionFrame, p);
  if (f == NULL) return;
  free(f->argb);
  free(f);
}
