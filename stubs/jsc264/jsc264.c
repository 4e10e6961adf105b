/*
 * Stand-in for the native H.264 encoder library of CH264Codec (jsc264), which is not part of
 * this project. It implements the five natives of CH264Codec and hands the encoding on to
 * libx264. Output is Annex B; every frame gives its output at once (no lookahead, no B-frames).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

typedef struct {
	x264_t *encoder;
	x264_picture_t picture;
	int width, height; /* capture size; the encoded size is rounded up to even */
	uint8_t *data;     /* last output: headers after init, then the last frame */
	int size;
	int64_t stamp;
} jsc264;

static void keep(jsc264 *h, x264_nal_t *nal, int count)
{
	int size = 0, i;
	for (i = 0; i < count; i++)
		size += nal[i].i_payload;
	free(h->data);
	h->data = malloc(size);
	h->size = size;
	for (size = 0, i = 0; i < count; i++) {
		memcpy(h->data + size, nal[i].p_payload, nal[i].i_payload);
		size += nal[i].i_payload;
	}
}

JNIEXPORT void JNICALL Java_CH264Codec_nativeClose(JNIEnv *env, jobject self, jlong handle)
{
	jsc264 *h = (jsc264 *)(intptr_t)handle;
	if (h == NULL)
		return;
	if (h->encoder != NULL) {
		x264_encoder_close(h->encoder);
		x264_picture_clean(&h->picture);
	}
	free(h->data);
	free(h);
}

/* bitrate in bits/s, keyframe interval in ms; profileLevel is profile_idc * 100 + level_idc
 * (6630: baseline 3.0), -1 for the default; threads 0 for the default */
JNIEXPORT jlong JNICALL Java_CH264Codec_nativeInit(JNIEnv *env, jobject self, jint width, jint height,
	jint msPerFrame, jint maxBitrate, jint maxKeyFrameInt, jint profileLevel, jint threads)
{
	x264_param_t param;
	x264_nal_t *nal;
	int count;
	jsc264 *h;

	if (width <= 0 || height <= 0 || msPerFrame <= 0 || maxBitrate <= 0)
		return 0;
	if (x264_param_default_preset(&param, "veryfast", "zerolatency") < 0)
		return 0;
	h = calloc(1, sizeof(jsc264));
	h->width = width;
	h->height = height;
	param.i_width = (width + 1) & ~1;
	param.i_height = (height + 1) & ~1;
	param.i_csp = X264_CSP_I420;
	param.i_fps_num = 1000;
	param.i_fps_den = msPerFrame;
	param.i_timebase_num = 1;
	param.i_timebase_den = 1000;
	param.i_keyint_max = maxKeyFrameInt / msPerFrame > 1 ? maxKeyFrameInt / msPerFrame : 1;
	param.i_bframe = 0;
	param.rc.i_lookahead = 0;
	param.rc.i_rc_method = X264_RC_ABR;
	param.rc.i_bitrate = maxBitrate / 1000 > 1 ? maxBitrate / 1000 : 1;
	param.rc.i_vbv_max_bitrate = param.rc.i_bitrate;
	param.rc.i_vbv_buffer_size = param.rc.i_bitrate;
	param.b_repeat_headers = 0;
	param.b_annexb = 1;
	if (threads > 0)
		param.i_threads = threads;
	if (profileLevel >= 0) {
		const char *profile = profileLevel / 100 == 66 ? "baseline" : profileLevel / 100 == 77 ? "main" : "high";
		param.i_level_idc = profileLevel % 100;
		x264_param_apply_profile(&param, profile);
	}

	h->encoder = x264_encoder_open(&param);
	if (h->encoder == NULL || x264_picture_alloc(&h->picture, X264_CSP_I420, param.i_width, param.i_height) < 0
			|| x264_encoder_headers(h->encoder, &nal, &count) < 0) {
		if (h->encoder != NULL)
			x264_encoder_close(h->encoder);
		free(h);
		return 0;
	}
	keep(h, nal, count);
	return (jlong)(intptr_t)h;
}

/* pixels: width * height 0xRRGGBB values; stamp: frame time in ms.
 * Returns 1 for a key frame, 2 for another frame, 0 for no output, -1 on error. */
JNIEXPORT jint JNICALL Java_CH264Codec_nativeEncode(JNIEnv *env, jobject self, jlong handle, jintArray pixels, jlong stamp)
{
	jsc264 *h = (jsc264 *)(intptr_t)handle;
	x264_picture_t out;
	x264_nal_t *nal;
	int count, size, x, y;
	int w, ht;
	jint *rgb;

	if (h == NULL || pixels == NULL || (*env)->GetArrayLength(env, pixels) < h->width * h->height)
		return -1;
	w = (h->width + 1) & ~1;
	ht = (h->height + 1) & ~1;
	rgb = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	/* BT.601 limited range; each chroma sample averages a 2x2 square, the edge repeated for odd sizes */
	for (y = 0; y < ht; y += 2) {
		for (x = 0; x < w; x += 2) {
			int r = 0, g = 0, b = 0, i;
			for (i = 0; i < 4; i++) {
				int px = x + (i & 1) < h->width ? x + (i & 1) : h->width - 1;
				int py = y + (i >> 1) < h->height ? y + (i >> 1) : h->height - 1;
				jint c = rgb[py * h->width + px];
				int cr = (c >> 16) & 0xff, cg = (c >> 8) & 0xff, cb = c & 0xff;
				h->picture.img.plane[0][(y + (i >> 1)) * h->picture.img.i_stride[0] + x + (i & 1)] =
					(uint8_t)(((66 * cr + 129 * cg + 25 * cb + 128) >> 8) + 16);
				r += cr;
				g += cg;
				b += cb;
			}
			r /= 4;
			g /= 4;
			b /= 4;
			h->picture.img.plane[1][y / 2 * h->picture.img.i_stride[1] + x / 2] = (uint8_t)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
			h->picture.img.plane[2][y / 2 * h->picture.img.i_stride[2] + x / 2] = (uint8_t)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, rgb, JNI_ABORT);

	h->picture.i_pts = stamp;
	size = x264_encoder_encode(h->encoder, &nal, &count, &h->picture, &out);
	if (size < 0)
		return -1;
	if (size == 0)
		return 0;
	keep(h, nal, count);
	h->stamp = out.i_pts;
	return out.b_keyframe ? 1 : 2;
}

JNIEXPORT jbyteArray JNICALL Java_CH264Codec_nativeGetData(JNIEnv *env, jobject self, jlong handle)
{
	jsc264 *h = (jsc264 *)(intptr_t)handle;
	jbyteArray data = (*env)->NewByteArray(env, h->size);
	(*env)->SetByteArrayRegion(env, data, 0, h->size, (const jbyte *)h->data);
	return data;
}

JNIEXPORT jlong JNICALL Java_CH264Codec_nativeGetTimestamp(JNIEnv *env, jobject self, jlong handle)
{
	return ((jsc264 *)(intptr_t)handle)->stamp;
}
