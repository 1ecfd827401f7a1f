/*
 * Stand-in for the udtsdk native library (class com.zennonex.Udt): no P2P/UDT
 * transport. No NAT mapping is ever reported: initUdp calls back
 * callbackUdp(null, 0, 0) on the calling thread, and every other native returns 0
 * (initUdt/connectTo fail, recvData reports "closed", sendData fails), so the
 * app takes its TCP relay path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_initUdp(JNIEnv *env, jobject self,
		jbyteArray localIp, jint localIpLen, jint port)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID cb = (*env)->GetMethodID(env, cls, "callbackUdp", "([BII)V");
	if (cb != NULL)
		(*env)->CallVoidMethod(env, self, cb, (jbyteArray)NULL, 0, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_initUdt(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_connectTo(JNIEnv *env, jobject self,
		jbyteArray ip, jint ipLen, jint port) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_recvData(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_sendData(JNIEnv *env, jobject self,
		jbyteArray data, jint len) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_closeUdt(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_closeUdp(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_zennonex_Udt_recvCallback(JNIEnv *env, jobject self) { return 0; }
