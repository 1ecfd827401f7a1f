/*
 * Stand-in for the ffmpeg native library (class com.zennonex.smarteye.H264Decoder):
 * real H.264 decoding with Debian's libavcodec. DecoderNal takes one Annex-B payload
 * (may hold SPS/PPS and a picture), and writes the decoded picture into `out` as RGB565
 * (Android Bitmap RGB_565 memory order: 16-bit little-endian pixels, rows top-down,
 * stride w*2), scaled with libswscale to the w x h given to InitDecoder: exactly w*h*2
 * bytes. Returns the number of bytes written, 0 when no picture came out (out untouched).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/frame.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static struct SwsContext *sws;
static uint8_t *rgb;
static int width, height;

static void uninit(void)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	sws_freeContext(sws);
	sws = NULL;
	free(rgb);
	rgb = NULL;
}

JNIEXPORT jint JNICALL Java_com_zennonex_smarteye_H264Decoder_InitDecoder(JNIEnv *env, jclass cls,
		jint w, jint h)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	int ok = 0;
	pthread_mutex_lock(&lock);
	uninit();
	av_log_set_level(AV_LOG_FATAL);
	if (codec && w > 0 && h > 0 && (ctx = avcodec_alloc_context3(codec)) != NULL) {
		ctx->thread_count = 1;                 /* no frame-threading delay */
		ctx->flags |= AV_CODEC_FLAG_LOW_DELAY; /* a picture out for each picture in */
		width = w;
		height = h;
		pkt = av_packet_alloc();
		frame = av_frame_alloc();
		rgb = malloc((size_t)w * h * 2);
		ok = pkt && frame && rgb && avcodec_open2(ctx, codec, NULL) == 0;
		if (!ok) uninit();
	}
	pthread_mutex_unlock(&lock);
	return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zennonex_smarteye_H264Decoder_DecoderNal(JNIEnv *env, jclass cls,
		jbyteArray in, jint insize, jbyteArray out)
{
	int written = 0;
	if (in == NULL || out == NULL) return 0;
	if (insize > (*env)->GetArrayLength(env, in)) insize = (*env)->GetArrayLength(env, in);
	pthread_mutex_lock(&lock);
	if (ctx && insize > 0 && av_new_packet(pkt, insize) == 0) {
		(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *)pkt->data);
		if (avcodec_send_packet(ctx, pkt) == 0) {
			while (avcodec_receive_frame(ctx, frame) == 0) {   /* keep the last picture */
				uint8_t *dst[4] = { rgb };
				int stride[4] = { width * 2 };
				sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format,
						width, height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
				if (sws && sws_scale(sws, (const uint8_t * const *)frame->data, frame->linesize,
						0, frame->height, dst, stride) > 0)
					written = width * height * 2;
				av_frame_unref(frame);
			}
		}
		av_packet_unref(pkt);
		if (written > (*env)->GetArrayLength(env, out)) written = 0;  /* out too small */
		if (written) (*env)->SetByteArrayRegion(env, out, 0, written, (jbyte *)rgb);
	}
	pthread_mutex_unlock(&lock);
	return written;
}

JNIEXPORT jint JNICALL Java_com_zennonex_smarteye_H264Decoder_UninitDecoder(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	uninit();
	pthread_mutex_unlock(&lock);
	return 0;
}
