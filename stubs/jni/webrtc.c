/*
 * Stand-in for the native side of the WebRTC build that the livekit.org.webrtc classes call:
 * frame metadata transformers (an enabled flag and the metadata of recently sent frames, looked
 * up by RTP timestamp), two-stage transformer chains, and reference counting. Built by the pom
 * into target/native/libjingle_peerconnection_so.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define KIND_TRANSFORMER 1
#define KIND_CHAIN 2
#define SLOTS 128

struct slot {
  int used;
  jlong rtp;
  jlong user_timestamp_us;
  jlong frame_id;
  jbyte *data;
  jsize length;
};

struct node {
  int kind;
  int refs;
  /* transformer */
  int direction;
  int enabled;
  int next;
  struct slot slots[SLOTS];
  /* chain */
  struct node *first;
  struct node *second;
};

static struct node *from(jlong handle) { return (struct node *)(intptr_t)handle; }

static void release(struct node *n) {
  if (n == NULL || --n->refs > 0) return;
  if (n->kind == KIND_CHAIN) {
    release(n->first);
    release(n->second);
  } else {
    for (int i = 0; i < SLOTS; i++) free(n->slots[i].data);
  }
  free(n);
}

static void store(JNIEnv *env, struct node *n, jlong rtp, jobject metadata) {
  if (n == NULL) return;
  if (n->kind == KIND_CHAIN) {
    store(env, n->first, rtp, metadata);
    store(env, n->second, rtp, metadata);
    return;
  }
  if (!n->enabled || n->direction != 0 || metadata == NULL) return;
  jclass c = (*env)->GetObjectClass(env, metadata);
  jlong ts = (*env)->CallLongMethod(env, metadata, (*env)->GetMethodID(env, c, "getUserTimestampUs", "()J"));
  jlong id = (*env)->CallLongMethod(env, metadata, (*env)->GetMethodID(env, c, "getFrameId", "()J"));
  jbyteArray data = (jbyteArray)(*env)->CallObjectMethod(env, metadata,
      (*env)->GetMethodID(env, c, "getUserData", "()[B"));
  struct slot *s = NULL;
  for (int i = 0; i < SLOTS && s == NULL; i++)
    if (n->slots[i].used && n->slots[i].rtp == rtp) s = &n->slots[i];
  if (s == NULL) {
    s = &n->slots[n->next];
    n->next = (n->next + 1) % SLOTS;
  }
  free(s->data);
  s->used = 1;
  s->rtp = rtp;
  s->user_timestamp_us = ts;
  s->frame_id = id;
  s->data = NULL;
  s->length = data == NULL ? -1 : (*env)->GetArrayLength(env, data);
  if (s->length > 0) {
    s->data = malloc(s->length);
    (*env)->GetByteArrayRegion(env, data, 0, s->length, s->data);
  }
}

JNIEXPORT jlong JNICALL
Java_livekit_org_webrtc_FrameMetadataTransformerFactory_nativeCreateFrameMetadataTransformer(
    JNIEnv *env, jclass c, jint direction) {
  struct node *n = calloc(1, sizeof(struct node));
  n->kind = KIND_TRANSFORMER;
  n->refs = 1;
  n->direction = direction;
  n->enabled = 1;
  return (jlong)(intptr_t)n;
}

JNIEXPORT jlong JNICALL
Java_livekit_org_webrtc_FrameMetadataTransformer_nativeGetFrameTransformer(JNIEnv *env, jclass c, jlong h) {
  return h;
}

JNIEXPORT jboolean JNICALL
Java_livekit_org_webrtc_FrameMetadataTransformer_nativeIsEnabled(JNIEnv *env, jclass c, jlong h) {
  return from(h)->enabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_livekit_org_webrtc_FrameMetadataTransformer_nativeSetEnabled(JNIEnv *env, jclass c, jlong h, jboolean on) {
  from(h)->enabled = on ? 1 : 0;
}

JNIEXPORT jobject JNICALL
Java_livekit_org_webrtc_FrameMetadataTransformer_nativeLookup(JNIEnv *env, jclass c, jlong h, jlong rtp) {
  struct node *n = from(h);
  for (int i = 0; i < SLOTS; i++) {
    struct slot *s = &n->slots[i];
    if (!s->used || s->rtp != rtp) continue;
    jbyteArray data = NULL;
    if (s->length >= 0) {
      data = (*env)->NewByteArray(env, s->length);
      if (s->length > 0) (*env)->SetByteArrayRegion(env, data, 0, s->length, s->data);
    }
    jclass m = (*env)->FindClass(env, "livekit/org/webrtc/FrameMetadata");
    return (*env)->NewObject(env, m, (*env)->GetMethodID(env, m, "<init>", "(JJ[B)V"),
        s->user_timestamp_us, s->frame_id, data);
  }
  return NULL;
}

JNIEXPORT jlong JNICALL
Java_livekit_org_webrtc_FrameTransformerChain_nativeCreateFrameTransformerChain(
    JNIEnv *env, jclass c, jlong first, jlong second) {
  struct node *n = calloc(1, sizeof(struct node));
  n->kind = KIND_CHAIN;
  n->refs = 1;
  n->first = from(first);
  n->second = from(second);
  n->first->refs++;
  n->second->refs++;
  return (jlong)(intptr_t)n;
}

JNIEXPORT void JNICALL
Java_livekit_org_webrtc_JniCommon_nativeReleaseRef(JNIEnv *env, jclass c, jlong h) {
  release(from(h));
}

JNIEXPORT void JNICALL
Java_livekit_org_webrtc_JniCommon_nativeTransformFrame(JNIEnv *env, jclass c, jlong h, jlong rtp, jobject metadata) {
  store(env, from(h), rtp, metadata);
}
