/*
 * Stand-in for the native jniverify library. The real library asks the operating system's own
 * code-signing service, which these machines don't have. This one lets the native route of
 * VerifyFileSignatureJava.IsValid run: VerifyFileSignatureJNI.IsValid hands the file to
 * VerifyFileSignatureJava.IsValidProprietary and returns its answer. An exception there is
 * cleared and answers false. Built for the tests only (see pom.xml).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_GalveLio_VerifyFileSignatureJNI_IsValid(
		JNIEnv *env, jobject obj, jstring strPath, jstring strCommonName, jlong killDate)
{
	jclass cls = (*env)->FindClass(env, "GalveLio/VerifyFileSignatureJava");
	if (NULL == cls)
	{
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jmethodID isValid = (*env)->GetMethodID(env, cls, "IsValidProprietary",
			"(Ljava/lang/String;Ljava/lang/String;J)Z");
	if (NULL == ctor || NULL == isValid)
	{
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jobject verify = (*env)->NewObject(env, cls, ctor);
	if (NULL == verify)
	{
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jboolean bRet = (*env)->CallBooleanMethod(env, verify, isValid, strPath, strCommonName, killDate);
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return bRet;
}
