package GalveLio;

import java.io.FileNotFoundException;

/**
 * ISignFile - a signable file: its binary part and the CodeSignTLV appended to it.
 * @see SignFile
 */
public interface ISignFile
{
	public void Open(String strPath) throws FileNotFoundException, CodeSignException;

	/**
	 * The file's bytes without the CodeSignTLV block appended to them.
	 */
	public byte[] GetBinary() throws CodeSignException;

	/**
	 * Besides CodeSignException, this may throw NullPointerException.
	 */
	public CodeSignTlv GetTlv() throws NullPointerException, CodeSignException;

	public boolean SetTlv(CodeSignTlv csTlv) throws IllegalArgumentException;

	public void Write(String strPath) throws Exception;
}
