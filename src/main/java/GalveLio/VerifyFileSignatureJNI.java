package GalveLio;

/**
 * VerifyFileSignatureJNI - Java side of the native jniverify library that
 * VerifyFileSignatureJava.loadLib loads.
 */
public class VerifyFileSignatureJNI
{
	/**
	 * Calling this before jniverify is loaded throws UnsatisfiedLinkError.
	 */
	public native boolean IsValid(String strPath, String strCommonName, long killDate);
}
