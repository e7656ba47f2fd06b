/*
 * Stand-in for the native ID-card captor library ("idcard_captor", served here by
 * libfacial_action.so): every native method of idcard_captor_android_wrapperJNI.
 * Init reads model_path and sdcard_path from its JSON and the thresholds from the model file
 * (non-zero when unusable or missing); AppendFrame prepares the frame (engine.c) and returns 0
 * when a card is in view (engine.c's card rule), keeping that frame as the best one, 1 when no
 * card is in view, -1 before Init and -2 for a frame that cannot be prepared; SaveFrame writes the
 * raw NV21 bytes to <sdcard_path>/<folder>/<frameId>.nv21.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

#define IDC(name) Java_com_cytalin_face_idcardcaptorsdk_nativecode_session_1manager_idcard_1captor_1android_1wrapperJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))

enum { IDCARD_FRONT = 0, IDCARD_BACK = 1 };

typedef struct {
  pthread_mutex_t lock;
  int ready, cardType;
  Thresholds thr;
  char sdcardPath[4096];
  int *best; /* ARGB pixels of the best frame, NULL when none */
  int bestWidth, bestHeight;
} Captor;

typedef struct {
  int width, height;
  int *pPixels;
} CardCaptureBestFrameForJava;

/* ImageForVerifyConf: its nine fields with getters and setters. */
JNIEXPORT jlong JNICALL IDC(new_1ImageForVerifyConf)(JNIEnv *env, jclass cls, jint w, jint h,
    jint tw, jint th, jfloat hp, jfloat vo, jint rot, jint margin, jboolean flip) {
  ImageForVerifyConf *c = malloc(sizeof *c);
  if (c == NULL) return 0;
  *c = (ImageForVerifyConf){w, h, tw, th, hp, vo, rot, margin, flip};
  return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL IDC(delete_1ImageForVerifyConf)(JNIEnv *env, jclass cls, jlong p) {
  free(PTR(ImageForVerifyConf, p));
}

#define CONF_FIELD(f, jtype) \
  JNIEXPORT void JNICALL IDC(ImageForVerifyConf_1##f##_1set)(JNIEnv *env, jclass cls, jlong p, \
      jobject o, jtype v) { if (p) PTR(ImageForVerifyConf, p)->f = v; } \
  JNIEXPORT jtype JNICALL IDC(ImageForVerifyConf_1##f##_1get)(JNIEnv *env, jclass cls, jlong p, \
      jobject o) { return p ? (jtype)PTR(ImageForVerifyConf, p)->f : 0; }
CONF_FIELD(imgWidth, jint)
CONF_FIELD(imgHeight, jint)
CONF_FIELD(targetWidth, jint)
CONF_FIELD(targetHeight, jint)
CONF_FIELD(horizontalPercent, jfloat)
CONF_FIELD(verticalOffset, jfloat)
CONF_FIELD(preRotationDegree, jint)
CONF_FIELD(horizontalMargin, jint)
CONF_FIELD(shouldFlip, jboolean)

/* The captor. */
JNIEXPORT jlong JNICALL IDC(new_1IDCardCaptorAndroidWrapper)(JNIEnv *env, jclass cls) {
  Captor *c = calloc(1, sizeof *c);
  if (c == NULL) return 0;
  pthread_mutex_init(&c->lock, NULL);
  return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL IDC(delete_1IDCardCaptorAndroidWrapper)(JNIEnv *env, jclass cls, jlong p) {
  Captor *c = PTR(Captor, p);
  if (c == NULL) return;
  free(c->best);
  pthread_mutex_destroy(&c->lock);
  free(c);
}

JNIEXPORT jint JNICALL IDC(IDCardCaptorAndroidWrapper_1Init)(JNIEnv *env, jclass cls, jlong p,
    jobject o, jstring config, jint cardType) {
  Captor *c = PTR(Captor, p);
  char modelPath[4096];
  if (c == NULL || config == NULL) return -1;
  const char *json = (*env)->GetStringUTFChars(env, config, NULL);
  if (json == NULL) return -1;
  pthread_mutex_lock(&c->lock);
  int rtn = 0;
  if (json_string(json, "model_path", modelPath, sizeof modelPath) != 0
      || json_string(json, "sdcard_path", c->sdcardPath, sizeof c->sdcardPath) != 0) rtn = 1;
  else if (cardType != IDCARD_FRONT && cardType != IDCARD_BACK) rtn = 2;
  else if (load_model(modelPath, &c->thr) != 0) rtn = 3;
  c->ready = rtn == 0;
  c->cardType = cardType;
  pthread_mutex_unlock(&c->lock);
  (*env)->ReleaseStringUTFChars(env, config, json);
  return rtn;
}

JNIEXPORT jint JNICALL IDC(IDCardCaptorAndroidWrapper_1Reset)(JNIEnv *env, jclass cls, jlong p,
    jobject o) {
  Captor *c = PTR(Captor, p);
  if (c == NULL) return -1;
  pthread_mutex_lock(&c->lock);
  free(c->best);
  c->best = NULL;
  c->bestWidth = c->bestHeight = 0;
  pthread_mutex_unlock(&c->lock);
  return 0;
}

JNIEXPORT jint JNICALL IDC(IDCardCaptorAndroidWrapper_1AppendFrame)(JNIEnv *env, jclass cls,
    jlong p, jobject o, jbyteArray data, jlong confPtr, jobject confObj, jint frameId,
    jlong timestamp, jint quality, jboolean isDebug) {
  /* frameId, timestamp, quality and isDebug steer the real engine's logs and encoding only. */
  Captor *c = PTR(Captor, p);
  ImageForVerifyConf *conf = PTR(ImageForVerifyConf, confPtr);
  if (c == NULL || !c->ready) return -1;
  unsigned char *img = prepare_java_frame(env, data, conf);
  if (img == NULL) return -2;
  size_t size = (size_t)conf->targetWidth * conf->targetHeight;
  int rtn = 1;
  pthread_mutex_lock(&c->lock);
  if (card_in_view(conf, img, &c->thr)) {
    int *best = realloc(c->best, size * sizeof *best);
    if (best != NULL) {
      for (size_t i = 0; i < size; i++) best[i] = (int)(0xFF000000u | img[i] * 0x010101u);
      c->best = best;
      c->bestWidth = conf->targetWidth;
      c->bestHeight = conf->targetHeight;
      rtn = 0;
    }
  }
  pthread_mutex_unlock(&c->lock);
  free(img);
  return rtn;
}

JNIEXPORT jint JNICALL IDC(IDCardCaptorAndroidWrapper_1SaveFrame)(JNIEnv *env, jclass cls,
    jlong p, jobject o, jbyteArray data, jlong confPtr, jobject confObj, jint frameId,
    jlong timestamp, jstring folder) {
  Captor *c = PTR(Captor, p);
  if (c == NULL || !c->ready || data == NULL || folder == NULL) return -1;
  return save_java_frame(env, c->sdcardPath, folder, frameId, data);
}

JNIEXPORT jlong JNICALL IDC(IDCardCaptorAndroidWrapper_1GetBestFrame)(JNIEnv *env, jclass cls,
    jlong p, jobject o) {
  Captor *c = PTR(Captor, p);
  CardCaptureBestFrameForJava *f = calloc(1, sizeof *f);
  if (c == NULL || f == NULL) return (jlong)(intptr_t)f;
  pthread_mutex_lock(&c->lock);
  size_t size = (size_t)c->bestWidth * c->bestHeight;
  if (c->best != NULL && (f->pPixels = malloc(size * sizeof(int))) != NULL) {
    memcpy(f->pPixels, c->best, size * sizeof(int));
    f->width = c->bestWidth;
    f->height = c->bestHeight;
  }
  pthread_mutex_unlock(&c->lock);
  return (jlong)(intptr_t)f;
}

/* The best frame. */
JNIEXPORT jlong JNICALL IDC(new_1CardCaptureBestFrameForJava)(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(CardCaptureBestFrameForJava));
}

JNIEXPORT void JNICALL IDC(delete_1CardCaptureBestFrameForJava)(JNIEnv *env, jclass cls, jlong p) {
  CardCaptureBestFrameForJava *f = PTR(CardCaptureBestFrameForJava, p);
  if (f == NULL) return;
  free(f->pPixels);
  free(f);
}

#define BEST_FIELD(f) \
  JNIEXPORT void JNICALL IDC(CardCaptureBestFrameForJava_1##f##_1set)(JNIEnv *env, jclass cls, \
      jlong p, jobject o, jint v) { if (p) PTR(CardCaptureBestFrameForJava, p)->f = v; } \
  JNIEXPORT jint JNICALL IDC(CardCaptureBestFrameForJava_1##f##_1get)(JNIEnv *env, jclass cls, \
      jlong p, jobject o) { return p ? PTR(CardCaptureBestFrameForJava, p)->f : 0; }
BEST_FIELD(width)
BEST_FIELD(height)

JNIEXPORT void JNICALL IDC(CardCaptureBestFrameForJava_1pPixels_1set)(JNIEnv *env, jclass cls,
    jlong p, jobject o, jlong v) {
  if (p) PTR(CardCaptureBestFrameForJava, p)->pPixels = PTR(int, v);
}

JNIEXPORT jlong JNICALL IDC(CardCaptureBestFrameForJava_1pPixels_1get)(JNIEnv *env, jclass cls,
    jlong p, jobject o) {
  return p ? (jlong)(intptr_t)PTR(CardCaptureBestFrameForJava, p)->pPixels : 0;
}

JNIEXPORT jintArray JNICALL IDC(CardCaptureBestFrameForJava_1getImage)(JNIEnv *env, jclass cls,
    jlong p, jobject o) {
  CardCaptureBestFrameForJava *f = PTR(CardCaptureBestFrameForJava, p);
  jsize n = (f != NULL && f->pPixels != NULL) ? f->width * f->height : 0;
  jintArray out = (*env)->NewIntArray(env, n);
  if (out != NULL && n > 0) (*env)->SetIntArrayRegion(env, out, 0, n, (const jint *)f->pPixels);
  return out;
}

JNIEXPORT void JNICALL IDC(CardCaptureBestFrameForJava_1freePixels)(JNIEnv *env, jclass cls,
    jlong p, jobject o) {
  CardCaptureBestFrameForJava *f = PTR(CardCaptureBestFrameForJava, p);
  if (f == NULL) return;
  free(f->pPixels);
  f->pPixels = NULL;
}

JNIEXPORT jint JNICALL IDC(IDCARD_1FRONT_1get)(JNIEnv *env, jclass cls) { return IDCARD_FRONT; }

JNIEXPORT jint JNICALL IDC(IDCARD_1BACK_1get)(JNIEnv *env, jclass cls) { return IDCARD_BACK; }
