/*
 * Stand-in for the fastadpcm native library (class com.zennonex.smarteye.FastAdpcm):
 * a 3-bit IMA-style ADPCM codec, mono PCM16 little-endian <-> 3 bits per sample
 * (8192 samples = 16384 bytes <-> 3072 bytes). Every call is one independent block.
 * Algorithm (the decoder state mirrors the encoder's):
 *  - state at the start of each call: pred = 0, index = 0; step = STEP[index]
 *    (STEP = the standard 89-entry IMA ADPCM step table, 7 .. 32767).
 *  - code = sign (bit 2, set when negative) | magnitude q (bits 0-1).
 *    Encoder: d = sample - pred; q = min(3, 2*|d| / step) (integer division).
 *  - both sides: diff = ((2*q + 1) * step) >> 2; pred = clamp16(sign ? pred - diff : pred + diff);
 *    index = clamp(index + INDEX[q], 0, 88) with INDEX = {-1, -1, 1, 2}; decoded sample = pred.
 *  - packing: code i occupies bits 3i..3i+2 of an LSB-first bit stream, bytes in order, i.e.
 *    every 8 codes make 3 bytes: v = c0 | c1<<3 | ... | c7<<21, bytes v&0xff, (v>>8)&0xff, v>>16.
 *    A partial last byte is zero-padded; coded bytes = (size * 3 + 7) / 8.
 * Returns the number of bytes written (encode: 3072, decode: 16384 for size 8192).
 */
#include <jni.h>

static const int STEP[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
	50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
	253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
	1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
	3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
	12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int INDEX[4] = { -1, -1, 1, 2 };

/* applies one code to the state, returns the new predicted sample */
static int step_state(int code, int *pred, int *index)
{
	int q = code & 3, step = STEP[*index], diff = ((2 * q + 1) * step) >> 2;
	int p = (code & 4) ? *pred - diff : *pred + diff;
	*pred = p < -32768 ? -32768 : p > 32767 ? 32767 : p;
	*index += INDEX[q];
	if (*index < 0) *index = 0;
	if (*index > 88) *index = 88;
	return *pred;
}

JNIEXPORT jint JNICALL Java_com_zennonex_smarteye_FastAdpcm_encodeFastAdpcm(JNIEnv *env, jclass cls,
		jbyteArray input, jbyteArray output, jint size)
{
	jsize inLen = (*env)->GetArrayLength(env, input), outLen = (*env)->GetArrayLength(env, output);
	if (size > inLen / 2) size = inLen / 2;
	if ((long)size * 3 > (long)outLen * 8) size = outLen * 8 / 3;
	if (size <= 0) return 0;
	int nbytes = (size * 3 + 7) / 8, pred = 0, index = 0, bits = 0, i, o = 0;
	unsigned int acc = 0;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (i = 0; i < size; i++) {
		int s = (short)((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
		int d = s - pred, code = 0, q;
		if (d < 0) { code = 4; d = -d; }
		q = 2 * d / STEP[index];
		code |= q > 3 ? 3 : q;
		step_state(code, &pred, &index);
		acc |= (unsigned int)code << bits;
		for (bits += 3; bits >= 8; bits -= 8, acc >>= 8)
			out[o++] = (jbyte)(acc & 0xff);
	}
	if (bits > 0) out[o++] = (jbyte)(acc & 0xff);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return nbytes;
}

JNIEXPORT jint JNICALL Java_com_zennonex_smarteye_FastAdpcm_decodeFastAdpcm(JNIEnv *env, jclass cls,
		jbyteArray input, jbyteArray output, jint size)
{
	jsize inLen = (*env)->GetArrayLength(env, input), outLen = (*env)->GetArrayLength(env, output);
	if (size > outLen / 2) size = outLen / 2;
	if ((long)size * 3 > (long)inLen * 8) size = inLen * 8 / 3;
	if (size <= 0) return 0;
	int pred = 0, index = 0, bits = 0, i, n = 0;
	unsigned int acc = 0;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (i = 0; i < size; i++) {
		if (bits < 3) { acc |= (unsigned int)(in[n++] & 0xff) << bits; bits += 8; }
		int s = step_state(acc & 7, &pred, &index);
		acc >>= 3; bits -= 3;
		out[2 * i] = (jbyte)(s & 0xff);
		out[2 * i + 1] = (jbyte)((s >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return size * 2;
}
