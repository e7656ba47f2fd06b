/*
 * Stand-in for the face engine's shared core (frame preparation, model thresholds, config
 * reading, the frame handling of both JNI sides), used by the stand-ins of the libraries
 * "facial_action" and "idcard_captor".
 * See engine.c for the rules.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stddef.h>

/* Model file inside the unpacked raw resource cytalin_face_model (zip), read from model_path. */
#define MODEL_FILE_NAME "cytalin_face_model.txt"

/* The nine fields of ImageForVerifyConf. */
typedef struct {
  int imgWidth, imgHeight, targetWidth, targetHeight;
  float horizontalPercent, verticalOffset;
  int preRotationDegree, horizontalMargin, shouldFlip;
} ImageForVerifyConf;

typedef struct {
  double minBrightness, maxBrightness, motion, cardContrast;
} Thresholds;

int prepare_frame(const ImageForVerifyConf *conf, const unsigned char *nv21, size_t len,
                  unsigned char *out);
double inner_mean(const ImageForVerifyConf *conf, const unsigned char *img);
double inner_contrast(const ImageForVerifyConf *conf, const unsigned char *img);
double inner_motion(const ImageForVerifyConf *conf, const unsigned char *a, const unsigned char *b);
int card_in_view(const ImageForVerifyConf *conf, const unsigned char *img, const Thresholds *thr);

int load_model(const char *modelPath, Thresholds *thr);

/* The JNI sides' appendFrame and saveFrame. */
unsigned char *prepare_java_frame(JNIEnv *env, jbyteArray data, const ImageForVerifyConf *conf);
int save_java_frame(JNIEnv *env, const char *sdcardPath, jstring folder, int frameId, jbyteArray data);

const char *json_value(const char *json, const char *key);
int json_int(const char *json, const char *key, long long *out);
int json_string(const char *json, const char *key, char *buf, size_t size);
int json_int_array(const char *json, const char *key, int *out, int max);

char *base64_encode(const char *text, size_t len);

#endif
