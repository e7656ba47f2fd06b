/*
 * Stand-in for the face engine's shared core and its trained model, which cannot be had.
 * Plain, deterministic rules computed from the frames; thresholds come from the model file
 * MODEL_FILE_NAME ("cytalin_face_model.txt", key=value lines: min_brightness, max_brightness,
 * motion_threshold, card_contrast) that the raw resource cytalin_face_model.zip unpacks into
 * model_path.
 *
 * Frame preparation: the Y plane of the NV21 frame (imgWidth x imgHeight) is rotated clockwise by
 * preRotationDegree, mirrored when shouldFlip, and a window horizontalPercent of the width wide
 * (centred), starting at verticalOffset of the height, as tall as the target aspect allows, is
 * scaled to (targetWidth - 2 x horizontalMargin) x targetHeight and padded with horizontalMargin
 * of white on each side. The "inner" region is the scaled window without the white margins.
 *
 * ID card rule: a card is in view when the mean of the inner region's centre (its middle half in
 * each direction) is at least card_contrast above the mean of its border (the outer eighth on
 * each side).
 */
#include "engine.h"

#include <ctype.h>
#include <errno.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

int prepare_frame(const ImageForVerifyConf *c, const unsigned char *nv21, size_t len,
                  unsigned char *out) {
  int w = c->imgWidth, h = c->imgHeight, tw = c->targetWidth, th = c->targetHeight;
  int m = c->horizontalMargin, iw = tw - 2 * m;
  if (w <= 0 || h <= 0 || th <= 0 || m < 0 || iw <= 0 || len < (size_t)w * h) return -1;
  if (!(c->horizontalPercent > 0 && c->horizontalPercent <= 1)
      || !(c->verticalOffset >= 0 && c->verticalOffset < 1)) return -1;
  int rot = ((c->preRotationDegree % 360 + 360) % 360 + 45) / 90 % 4;
  int rw = (rot % 2) ? h : w, rh = (rot % 2) ? w : h;
  int ww = (int)(rw * c->horizontalPercent), top = (int)(rh * c->verticalOffset);
  if (ww < 1) ww = 1;
  int wh = (int)((long long)ww * th / iw);
  if (wh > rh - top) wh = rh - top;
  if (wh < 1) return -1;
  int left = (rw - ww) / 2;
  for (int y = 0; y < th; y++) {
    for (int x = 0; x < tw; x++) {
      if (x < m || x >= m + iw) {
        out[y * tw + x] = 255;
        continue;
      }
      int rx = left + (int)((long long)(x - m) * ww / iw), ry = top + (int)((long long)y * wh / th);
      if (c->shouldFlip) rx = rw - 1 - rx;
      int sx, sy;
      switch (rot) {
        case 0: sx = rx; sy = ry; break;
        case 1: sx = ry; sy = h - 1 - rx; break;
        case 2: sx = w - 1 - rx; sy = h - 1 - ry; break;
        default: sx = w - 1 - ry; sy = rx; break;
      }
      out[y * tw + x] = nv21[(size_t)sy * w + sx];
    }
  }
  return 0;
}

double inner_mean(const ImageForVerifyConf *c, const unsigned char *img) {
  int m = c->horizontalMargin, iw = c->targetWidth - 2 * m;
  double sum = 0;
  for (int y = 0; y < c->targetHeight; y++)
    for (int x = m; x < m + iw; x++) sum += img[y * c->targetWidth + x];
  return sum / ((double)iw * c->targetHeight);
}

double inner_contrast(const ImageForVerifyConf *c, const unsigned char *img) {
  int m = c->horizontalMargin, iw = c->targetWidth - 2 * m;
  double mean = inner_mean(c, img), sum = 0;
  for (int y = 0; y < c->targetHeight; y++)
    for (int x = m; x < m + iw; x++) {
      double d = img[y * c->targetWidth + x] - mean;
      sum += d * d;
    }
  return sqrt(sum / ((double)iw * c->targetHeight));
}

double inner_motion(const ImageForVerifyConf *c, const unsigned char *a, const unsigned char *b) {
  int m = c->horizontalMargin, iw = c->targetWidth - 2 * m;
  double sum = 0;
  for (int y = 0; y < c->targetHeight; y++)
    for (int x = m; x < m + iw; x++) sum += abs(a[y * c->targetWidth + x] - b[y * c->targetWidth + x]);
  return sum / ((double)iw * c->targetHeight);
}

int card_in_view(const ImageForVerifyConf *c, const unsigned char *img, const Thresholds *thr) {
  int m = c->horizontalMargin, iw = c->targetWidth - 2 * m, th = c->targetHeight;
  double centre = 0, border = 0;
  long nc = 0, nb = 0;
  for (int y = 0; y < th; y++) {
    for (int i = 0; i < iw; i++) {
      int v = img[y * c->targetWidth + m + i];
      if (i >= iw / 4 && i < iw * 3 / 4 && y >= th / 4 && y < th * 3 / 4) {
        centre += v;
        nc++;
      } else if (i < iw / 8 || i >= iw * 7 / 8 || y < th / 8 || y >= th * 7 / 8) {
        border += v;
        nb++;
      }
    }
  }
  return nc > 0 && nb > 0 && centre / nc - border / nb >= thr->cardContrast;
}

/* Returns 0, or 1 when the model file cannot be read, 2 when a threshold is missing. */
int load_model(const char *modelPath, Thresholds *thr) {
  char path[4096], line[256], key[64];
  size_t n = strlen(modelPath);
  snprintf(path, sizeof path, "%s%s%s", modelPath, (n > 0 && modelPath[n - 1] == '/') ? "" : "/",
           MODEL_FILE_NAME);
  FILE *f = fopen(path, "r");
  if (f == NULL) return 1;
  int found = 0;
  double v;
  while (fgets(line, sizeof line, f) != NULL) {
    if (sscanf(line, " %63[^= ] = %lf", key, &v) != 2) continue;
    if (strcmp(key, "min_brightness") == 0) { thr->minBrightness = v; found |= 1; }
    else if (strcmp(key, "max_brightness") == 0) { thr->maxBrightness = v; found |= 2; }
    else if (strcmp(key, "motion_threshold") == 0) { thr->motion = v; found |= 4; }
    else if (strcmp(key, "card_contrast") == 0) { thr->cardContrast = v; found |= 8; }
  }
  fclose(f);
  return found == 15 ? 0 : 2;
}

/* Writes the raw frame bytes to <sdcardPath>/<folder>/<frameId>.nv21; 0 on success. */
static int save_frame(const char *sdcardPath, const char *folder, int frameId, const void *data, size_t len) {
  char path[4096];
  snprintf(path, sizeof path, "%s/%s", sdcardPath, folder);
  if (mkdir(path, 0777) != 0 && errno != EEXIST) return -1;
  snprintf(path, sizeof path, "%s/%s/%d.nv21", sdcardPath, folder, frameId);
  FILE *f = fopen(path, "wb");
  if (f == NULL) return -1;
  size_t written = fwrite(data, 1, len, f);
  return (fclose(f) == 0 && written == len) ? 0 : -1;
}

/* save_frame for the bytes of a Java array and the folder named by a Java string. */
int save_java_frame(JNIEnv *env, const char *sdcardPath, jstring folder, int frameId, jbyteArray data) {
  const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
  jsize len = (*env)->GetArrayLength(env, data);
  jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
  int rtn = (dir == NULL || bytes == NULL) ? -1 : save_frame(sdcardPath, dir, frameId, bytes, (size_t)len);
  if (bytes != NULL) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
  if (dir != NULL) (*env)->ReleaseStringUTFChars(env, folder, dir);
  return rtn;
}

/* The NV21 frame of a Java array prepared by conf into a new buffer (free it), or NULL when it cannot be. */
unsigned char *prepare_java_frame(JNIEnv *env, jbyteArray data, const ImageForVerifyConf *conf) {
  if (conf == NULL || data == NULL || conf->targetWidth <= 0 || conf->targetHeight <= 0) return NULL;
  unsigned char *img = malloc((size_t)conf->targetWidth * conf->targetHeight);
  jsize len = (*env)->GetArrayLength(env, data);
  jbyte *nv21 = img != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
  int rtn = nv21 != NULL ? prepare_frame(conf, (const unsigned char *)nv21, (size_t)len, img) : -1;
  if (nv21 != NULL) (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
  if (rtn == 0) return img;
  free(img);
  return NULL;
}

/* Tiny JSON reader: finds "key": anywhere in the text (the configs have unique key names). */
const char *json_value(const char *json, const char *key) {
  size_t n = strlen(key);
  for (const char *p = strchr(json, '"'); p != NULL; p = strchr(p + 1, '"')) {
    if (strncmp(p + 1, key, n) != 0 || p[n + 1] != '"') continue;
    const char *q = p + n + 2;
    while (isspace((unsigned char)*q)) q++;
    if (*q != ':') continue;
    q++;
    while (isspace((unsigned char)*q)) q++;
    return q;
  }
  return NULL;
}

int json_int(const char *json, const char *key, long long *out) {
  const char *v = json_value(json, key);
  char *end;
  if (v == NULL) return -1;
  *out = strtoll(v, &end, 10);
  return end == v ? -1 : 0;
}

int json_string(const char *json, const char *key, char *buf, size_t size) {
  const char *v = json_value(json, key);
  size_t n = 0;
  if (v == NULL || *v != '"') return -1;
  for (v++; *v != '"'; v++) {
    unsigned c = (unsigned char)*v;
    if (c == 0) return -1;
    if (c == '\\') {
      v++;
      switch (*v) {
        case 'b': c = '\b'; break;
        case 'f': c = '\f'; break;
        case 'n': c = '\n'; break;
        case 'r': c = '\r'; break;
        case 't': c = '\t'; break;
        case 'u':
          if (sscanf(v + 1, "%4x", &c) != 1) return -1;
          v += 4;
          if (c >= 0x80) { /* encoded as UTF-8 */
            if (n + 3 >= size) return -1;
            if (c >= 0x800) buf[n++] = (char)(0xE0 | (c >> 12));
            buf[n++] = (char)((c >= 0x800 ? 0x80 : 0xC0) | ((c >> 6) & (c >= 0x800 ? 0x3F : 0x1F)));
            c = 0x80 | (c & 0x3F);
          }
          break;
        case 0: return -1;
        default: c = (unsigned char)*v; break;
      }
    }
    if (n + 1 >= size) return -1;
    buf[n++] = (char)c;
  }
  buf[n] = 0;
  return 0;
}

/* Returns the number of ints in the array value of key, or -1 (missing, malformed, over max). */
int json_int_array(const char *json, const char *key, int *out, int max) {
  const char *v = json_value(json, key);
  char *end;
  int n = 0;
  if (v == NULL || *v != '[') return -1;
  for (v++; ; v++) {
    while (isspace((unsigned char)*v)) v++;
    if (*v == ']' && n == 0) return 0;
    if (n == max) return -1;
    out[n++] = (int)strtol(v, &end, 10);
    if (end == v) return -1;
    v = end;
    while (isspace((unsigned char)*v)) v++;
    if (*v == ']') return n;
    if (*v != ',') return -1;
  }
}

/* Base64 (standard alphabet, padded, no line breaks); the caller frees the result. */
char *base64_encode(const char *text, size_t len) {
  static const char abc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  const unsigned char *s = (const unsigned char *)text;
  char *out = malloc(4 * ((len + 2) / 3) + 1), *o = out;
  if (out == NULL) return NULL;
  for (size_t i = 0; i < len; i += 3) {
    unsigned v = s[i] << 16 | (i + 1 < len ? s[i + 1] << 8 : 0) | (i + 2 < len ? s[i + 2] : 0);
    *o++ = abc[v >> 18];
    *o++ = abc[(v >> 12) & 63];
    *o++ = i + 1 < len ? abc[(v >> 6) & 63] : '=';
    *o++ = i + 2 < len ? abc[v & 63] : '=';
  }
  *o = 0;
  return out;
}
