package GalveLio;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A concrete implementation of <code>ISignFile</code>.  
 * Provides support for ELF and Bash scripts.
 * @see ISignFile
 */
public class SignFile implements ISignFile
{
	private static final String		m_strBashHeader_bash = "#!/bin/bash";
	private static final String		m_strBashHeader_sh   = "#!/bin/sh";
	// "BASH_BASE_SIZE=0x00000000"
	private static final String		m_strBashSizeVariable = "BASH_BASE_SIZE=";
	/**
	 * The length of this default fixes the field width: 10 chars, "0x" plus 8 hex digits.
	 */
	private static final String		m_strBashSizeVariableDefault = "0x00000000";
	// "CISCO_AC_TIMESTAMP=0x0000000000000000"
	private static final String		m_strTimestampVariable = "CISCO_AC_TIMESTAMP=";
	/**
	 * The length of this default fixes the field width: 18 chars, "0x" plus 16 hex digits.
	 */
	private static final String		m_strTimestampVariableDefault = "0x0000000000000000";

	/**
	 * The whole file as read; m_bBinaryBuf is its leading part and the TLV is the rest.
	 */
	private byte[]					m_bFileBuf = null;
	private byte[]					m_bBinaryBuf = null;
	private CodeSignTlv				m_csTlv = null;
	
	// Reference to logging object
	private LogInterface		m_logger = null;
	
	/**
	 * Construct <code>SignFile</code> with no arguments.
	 */
	public SignFile()
	{
		// do nothing
	}


	/**
	 * Constructor for <code>SignFile</code> with a logger.
	 * @param inLogger The same logger is used by <code>CodeSignTlv</code>.
	 */
	public SignFile(LogInterface inLogger)
	{
		// The logger may be null; toLog and toDebugLog then log nothing.
		m_logger = inLogger;
	}


	/**
	 * Routine to log an informational message.
	 * @param message Informational message to be writen to the log.
	 */
	public void toLog(String message)
	{
		if(m_logger != null)
			m_logger.log(message);		
	}


	/**
	 * Routine to log a debug message.
	 * @param message Debug message to be writen to the log.
	 */
	public void toDebugLog(String message)
	{
		if(m_logger != null)
			m_logger.debuglog(message);
	}


	/**
	 * Open <code>SignFile</code> from a file. Supports ELF or bash formats only.
	 * @param strPath The path to the file.
	 * @throws FileNotFoundException
	 * @throws CodeSignException
	 */
	@Override
	public void Open(
			String strPath) 
			throws FileNotFoundException, CodeSignException 
	{
		// Clear Private Data Before opening a new file
		ClearPrivateData();
		
		try
		{
			toLog("Reading file " + strPath);
			
			m_bFileBuf	  = BinaryFile.Read(strPath);
			// The binary must be set before GetTlv runs, because GetTlv throws
			// NullPointerException while m_bBinaryBuf is null. The TLV is whatever follows it, so
			// an unsigned file makes Open fail here.
			m_bBinaryBuf  = GetBinary();
			m_csTlv		  = GetTlv();
			
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (CodeSignException e)
		{
			throw e;
		}
	}
	
	
	/**
	 * Return only the binary portion of <code>SignFile</code>.  
	 * The CodeSignTLV at the end of the file is removed.
	 * @return Buffer containing binary only
	 * @throws NullPointerException
	 * @throws CodeSignException
	 */
	@Override
	public byte[] GetBinary()
		throws CodeSignException
	{
		//-----------------------------------------------
		// Just return, if already retrieved binary
		//-----------------------------------------------
		if(null != m_bBinaryBuf)
			return m_bBinaryBuf;
		
		//-----------------------------------------------
		// Get binary for the type of file
		//-----------------------------------------------
		if(IsBashFile())
		{
			byte[] bBinaryBuf = GetBashBinary();
			toLog("Got binary from bash file.  Length = " + bBinaryBuf.length);
			
			return bBinaryBuf;
		}
		else if((new Elf_Ehdr(m_bFileBuf)).IsElfFile())		
		{
			byte[] bBinaryBuf = GetElfBinary();
			toLog("Got binary from ELF file.  Length = " + bBinaryBuf.length);
			
			return bBinaryBuf;
		}
		else
			throw new CodeSignException("Only support signable bash or binary files");
	}
	
	
	/**
	 * Get the contents of the TLV at the end of <code>SignFile</code>.
	 * @return The TLV at the end of <code>SignFile</code>.
	 * @throws NullPointerException
	 * @throws CodeSignException
	 */
	@Override
	public CodeSignTlv GetTlv()
			throws NullPointerException, CodeSignException
	{
		//-----------------------------------------------
		// Check arguments
		//-----------------------------------------------
		if(null == m_bFileBuf || null == m_bBinaryBuf)
			throw new NullPointerException("GetTlv - Signable file was not openned");

		toLog("Reading CSTLV...");
		
		//-----------------------------------------------
		// Just return, if already retrieved CodeSignTlv
		//-----------------------------------------------
		if(null != m_csTlv)
			return m_csTlv;
		
		//-----------------------------------------------
		// Already have the binary, so the TLV can be
		// calculated
		//-----------------------------------------------
		if(m_bBinaryBuf.length == m_bFileBuf.length)
			throw new CodeSignException("File has not been signed, there is no signature structure attached to the file");
		
		//-----------------------------
		// Create and fill TLV object
		//-----------------------------
		CodeSignTlv csTlv = new CodeSignTlv(m_logger);
	
		// The TLV is the tail after the binary. A 5000 byte file with a 4000 byte binary gives a
		// 1000 byte TLV copied from offset 4000.
		byte[] bTlvBuf = new byte[m_bFileBuf.length - m_bBinaryBuf.length];
		System.arraycopy(m_bFileBuf, m_bBinaryBuf.length, bTlvBuf, 0, bTlvBuf.length);
		csTlv.SetCodeSignTlv(bTlvBuf);
		
		toLog("CSTLV length = " + bTlvBuf.length);
		
		return csTlv;
	}
	

	/**
	 * Set the entire TLV that is attached to the file.
	 * Any existing TLV is overwritten.
	 * @param bTlvBuf The byte buffer containing the new TLV
	 * @return true for success; false for failure
	 * @throws IllegalArgumentException
	 */
	public boolean SetTlv(byte[] bTlvBuf)
			throws IllegalArgumentException
	{
		//-----------------------------------------------
		// Check arguments
		//-----------------------------------------------
		if(null == bTlvBuf)
			throw new IllegalArgumentException("byte[] parameter must not be null");
			
		//-----------------------------------------------
		// Create the CodeSignTlv, if there is none yet
		//-----------------------------------------------
		if(null == m_csTlv)
			m_csTlv = new CodeSignTlv(m_logger);
		
		// An existing TLV object is reused and its contents are replaced.
		m_csTlv.SetCodeSignTlv(bTlvBuf);
		
		return true;
	}
	

	/**
	 * Set the TLV that is attached to the file.
	 * Any existing TLV is overwritten.
	 * @param csTlv The TLV containing the new TLV
	 * @return true for success; false for failure
	 * @throws IllegalArgumentException
	 */
	@Override
	public boolean SetTlv(CodeSignTlv csTlv)
			throws IllegalArgumentException
	{
		//-----------------------------------------------
		// Check arguments
		//-----------------------------------------------
		if(null == csTlv)
			throw new IllegalArgumentException("CodeSignTlv parameter must not be null");
			
		// The reference is stored, so later changes to csTlv show up in Write.
		m_csTlv = csTlv;
		return true;
	}
	

	/**
	 * Write the binary plus the CodeSignTLV to a file.
	 * @param strPath The path to the file
	 * @throws Exception
	 */
	@Override
	public void Write(
			String strPath)
			throws Exception
	{
		// Output is the binary followed by the current TLV. If the TLV bytes are null, nothing is
		// written and no error is raised.
		byte [] bTlv = m_csTlv.GetCodeSignTlv();
		
		if (null != bTlv)
		{
			int iWriteBufSize = bTlv.length + m_bBinaryBuf.length;
			
			byte[] bWriteBuf = new byte[iWriteBufSize];
			
			System.arraycopy(m_bBinaryBuf,0,bWriteBuf,0,m_bBinaryBuf.length);
			System.arraycopy(bTlv,0,bWriteBuf,m_bBinaryBuf.length,bTlv.length);
			
			BinaryFile.Write(strPath, bWriteBuf);
		}
	}

	
	/**
	 * Internal routine to clear private member data members before
	 * the SignFile is opened.
	 */
	private void ClearPrivateData()
	{
		// GetBinary and GetTlv return these fields when set. Without clearing them, reopening
		// would return the previous file's data.
		m_bFileBuf	  = null;
		m_bBinaryBuf  = null;
		m_csTlv		  = null;
	}
	
	
	/**
	 * Internal routine to check if script is bash script.
	 * @return true if the file is a bash script, false otherwise
	 * @throws NullPointerException
	 */
	private boolean IsBashFile()
			throws NullPointerException
	{
		if(null == m_bFileBuf)
			throw new NullPointerException("IsBashFile - Sign File must be open before checking type");
	
		// Only the first 20 bytes are decoded. An empty file, or one shorter than a header,
		// matches neither header and returns false.
		String strStart = new String(m_bFileBuf, 0, Math.min(20, m_bFileBuf.length));
		if(!strStart.startsWith(m_strBashHeader_bash) && !strStart.startsWith(m_strBashHeader_sh))
			return false;
		
		return true;
	}

	
	/**
	 * Internal routine to check if binary is Elf Binary.
	 * @return true if the file is an ELF binary, false otherwise
	 * @throws NullPointerException
	 */
	private boolean isElfFile()
			throws NullPointerException
	{
		if(null == m_bFileBuf)
			throw new NullPointerException("isElfFile - Sign File must be open before checking type");
	
		Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
		
		return elfHdr.IsElfFile();
	}

	
	/**
	 * Internal routine to extract only the bash code from the larger CodeSignTLV file.
	 * @return Buffer containing the bash script. This method always returns a buffer.
	 * @throws CodeSignException
	 */
	private byte[] GetBashBinary()
			throws CodeSignException
	{
		int iBinaryLen;
		
		try
		{
			iBinaryLen = GetBashBinaryLength();
		}
		catch (CodeSignException e)
		{
			throw e;
		}
		
		byte[] bBuffer = new byte[iBinaryLen];
		
		// A BASH_BASE_SIZE larger than the file makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
		
		return bBuffer;
	}
	
	
	/**
	 * Internal routine to get only the binary code for Elf binary. 
	 * @return The buffer containing only the Elf binary.  
	 * @throws CodeSignException
	 */
	private byte[] GetElfBinary()
			throws CodeSignException
	{
		long lBinaryLen = getElfBinaryLength();
		
		// A zero length is rejected before the int cast.
		if(lBinaryLen <= 0)
			throw new CodeSignException("The length of the ELF file is zero");
		
		// Narrowing keeps only the low 32 bits. A length that turns negative is rejected below.
		int iBinaryLen = (int)lBinaryLen;
		
		if(iBinaryLen < 0)
			throw new CodeSignException("The length of the ELF file is out of range");

		byte[] bBuffer = new byte[iBinaryLen];
		
		System.arraycopy(m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
		
		return bBuffer;
	}

	
	/**
	 * Internal routine to get the offset of BASH_BASE_SIZE variable.
	 * @return Offset of variable in buffer
	 * @throws CodeSignException
	 */
	private int GetBashBinarySizeOffset()
			throws CodeSignException
	{
		if(null == m_bFileBuf)
			throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
	
		// NOTE: assumes the BASH_BASE_SIZE variable is within the first 1000 characters
		String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length));
		
		// String offsets are used as byte offsets. That holds only while the decoded leading bytes
		// map one byte to one char, as ASCII does.
		int iOffsetBashSize = strStart.indexOf(m_strBashSizeVariable);
		if(-1 == iOffsetBashSize)
			throw new CodeSignException("Not a signable Bashe file");
		
		toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);
		toDebugLog("SignFile::GetBashBinarySizeOffset m_strBashSizeVariable.length() = " + 
				m_strBashSizeVariable.length());
		
		// The returned offset points just past '=', at the "0x" of the value. A variable found at
		// offset 40 gives 40 + 15 = 55.
		iOffsetBashSize += m_strBashSizeVariable.length();
		
		toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);

		return iOffsetBashSize;
	}

	
	/**
	 * Internal routine to get the offset of CISCO_AC_TIMESTAMP variable.
	 * @return Offset of variable in buffer
	 * @throws CodeSignException
	 */
	private int GetTimestamp_BASHOffset()
			throws CodeSignException
	{
		if(null == m_bFileBuf)
			throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
	
		// NOTE: assumes the CISCO_AC_TIMESTAMP variable is within the first 1000 characters
		String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length));
		
		int iOffsetTimestamp = strStart.indexOf(m_strTimestampVariable);
		if(-1 == iOffsetTimestamp)
			throw new CodeSignException("Not a signable Bash file");
		
		toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetTimestamp);
		toDebugLog("SignFile::GetTimestamp_BASHOffset m_strTimestampVariable.length() = " + 
				m_strTimestampVariable.length());
		
		iOffsetTimestamp += m_strTimestampVariable.length();
		
		toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetTimestamp);

		return iOffsetTimestamp;
	}

	
	/**
	 * Internal routine to get the length of the bash script.  This function
	 * looks for the BASH_BASE_SIZE variable and return that value.  If the value
	 * is zero, then the entire file length is returned.
	 * @return Length of the bash script
	 * @throws CodeSignException
	 */
	private int GetBashBinaryLength()
			throws CodeSignException
	{
		//-----------------------------
		// Get value from bash script
		//-----------------------------
		int iOffsetBashSize = 0;
		
		try
		{
			iOffsetBashSize = GetBashBinarySizeOffset();
		}
		catch (CodeSignException e)
		{
			throw e;
		}
	
		// NOTE: assumes the BASH_BASE_SIZE variable is within the first 1000 characters
		String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length));
		
		// This takes exactly 10 chars, "0x" plus 8 hex digits. If the value runs past the first
		// 1000 chars, substring throws StringIndexOutOfBoundsException.
		String strBaseSize = strStart.substring(iOffsetBashSize, iOffsetBashSize + m_strBashSizeVariableDefault.length());
		
		toDebugLog("SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
		
		// Integer.decode reads the "0x" prefix as hex. A value above 0x7FFFFFFF throws
		// NumberFormatException instead of wrapping.
		Integer intBaseSize = Integer.decode(strBaseSize);
		
		// Convert to integer
		int iBaseSize = intBaseSize.intValue();
		toDebugLog("SignFile::GetBashBinaryLength iBaseSize = " + iBaseSize);
		
		// A zero size means the whole file is the script. GetTlv then finds equal lengths and
		// reports the file as unsigned.
		if(0 == iBaseSize)
			return m_bFileBuf.length;	
	
		return iBaseSize;
	}

	
	/**
	 * Internal routine to set size of the bash script.
	 * @param iBinaryLen The size of the bash script.
	 * @throws CodeSignException
	 */
	private void SetBashBinaryLength(
			int iBinaryLen)
			throws CodeSignException
	{
		// Convert iBinaryLen to hex string
		String strIntHex = Integer.toHexString(iBinaryLen);
		String strBase = "0x";
		
		//-----------------------------
		// 0 pad number to fixed size
		//-----------------------------
		for (int i = 0; i < (m_strBashSizeVariableDefault.length()-2 /*0x*/) - strIntHex.length(); i++)
		{
			strBase = strBase + "0";
		}
		
		String strBinaryLenHex = strBase + strIntHex;

		// Get the hex value back as bytes
		byte[] bBinaryLenHex = strBinaryLenHex.getBytes();
		
		// Inject binary length
		try
		{
			int iOffsetBashSize = GetBashBinarySizeOffset();
			// The offset is found in m_bFileBuf but written into m_bBinaryBuf. This works because
			// the binary is a copy of the file's leading bytes, so offsets below its length match.
			System.arraycopy(bBinaryLenHex, 0, m_bBinaryBuf, iOffsetBashSize, bBinaryLenHex.length);
		}
		catch (CodeSignException e)
		{
			throw e;
		}
	
	}

	
	/**
	 * Internal routine to get the size of the Elf binary.
	 * @return The Elf binary length.
	 * @throws CodeSignException
	 */
	private long getElfBinaryLength()
			throws CodeSignException
	{
		Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);

		if(!elfHdr.IsElfFile())
			throw new CodeSignException("Unable to retrieve length of non-Elf file");
			
		return elfHdr.GetElfBinaryLength();
	}

	
	/**
	 * Routine to set the timestamp on the file.  If the
	 * file is not Elf or Bash, then the timestamp is not 
	 * set.  It is possible that a zero length file will 
	 * cause problems.
	 * @param timestamp The timestamp as a 64-bit value.
	 * @throws CodeSignException
	 * @throws Exception
	 */
	public void SetTimestamp(long timestamp)
			throws CodeSignException, Exception
	{
		// Files that are neither bash nor ELF are left unchanged without error.
		if(IsBashFile())
			SetTimestamp_BASH(timestamp);	// Call separate method to handle timestamp for bash file
		else
		{	
			Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
			if(elfHdr.IsElfFile())
				SetTimestamp_ELF(timestamp);
		}
	}

	
	/**
	 * Routine to get the timestamp from the file.  If the
	 * file is not Elf or Bash, then the timestamp is not 
	 * returned (not available for other file types).
	 * @return The timestamp as a 64-bit value, 0 if not available.
	 * @throws CodeSignException
	 */
	public long GetTimestamp()
			throws CodeSignException
	{
		// Files of any other type report 0.
		if(IsBashFile())
			return GetTimestamp_BASH();	// Call separate method to handle timestamp for bash file
		else
		{	
			Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
			if(elfHdr.IsElfFile())
				return GetTimestamp_ELF();
		}
		
		// Not available for other file types
		return 0;
	}

	
	/**
	 * Writes the timestamp into the "__timestamp" section of an ELF file.
	 * Like SetTimestamp_BASH, only m_bBinaryBuf is changed, so Write persists the new value.
	 * @param timestamp The timestamp as a 64-bit value.
	 * @throws CodeSignException
	 */
	private void SetTimestamp_ELF(
			long timestamp) 
			throws CodeSignException
	{
		ElfFile_Timestamp eft = new ElfFile_Timestamp(m_bBinaryBuf);
		eft.set(timestamp);
	}

	
	/**
	 * Reads the timestamp from the "__timestamp" section of an ELF file.
	 * @return The timestamp as a 64-bit value.
	 * @throws CodeSignException
	 */
	private long GetTimestamp_ELF()
			throws CodeSignException
	{
		ElfFile_Timestamp eft = new ElfFile_Timestamp(m_bFileBuf);
		return eft.get();
	}


	/**
	 * Routine to get the timestamp from a Bash file.
	 * @return The timestamp as a 64-bit value, 0 if it cannot be parsed.
	 * @throws CodeSignException
	 */
	private long GetTimestamp_BASH()
			throws CodeSignException
	{
		int iOffsetTimestamp = 0;
		try
		{
			iOffsetTimestamp = GetTimestamp_BASHOffset();
			
			if (iOffsetTimestamp == 0)
				return 0;
		}
		catch (CodeSignException e)
		{
			throw e;
		}
		
		String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length));
	
		// Skip the 0x part of the timestamp string
		String strTimestamp = strStart.substring(iOffsetTimestamp+2, iOffsetTimestamp + 2 + m_strTimestampVariableDefault.length()-2);
	
		toDebugLog("SignFile::GetTimestamp_BASH strTimestamp = " + strTimestamp);
	
		long timestamp = 0;
		
		try
		{
			// Sixteen digits above 7fffffffffffffff overflow parseLong. The catch below then
			// returns 0, the same result as an unreadable value.
			timestamp = Long.parseLong(strTimestamp, 16);
		}
		catch (Exception ex)
		{
			return 0;
		}
		
		toDebugLog("SignFile::GetTimestamp_BASH timestamp = " + timestamp);
	
		return timestamp;
	}


	/**
	 * Routine to set a Bash timestamp in the CISCO_AC_TIMESTAMP 
	 * area of the file.
	 * @param timestamp The timestamp to set as 64-bit value.
	 * @throws CodeSignException
	 */
	private void SetTimestamp_BASH(
			long timestamp)
			throws CodeSignException
	{
		// Convert timestamp to hex string
		String strIntHex = Long.toHexString(timestamp);
		String strBase = "0x";
		final int TIMESTAMP_SH_VALUE_LENGTH = 16;  // 16 hex digits -> 64 bits
		
		//-----------------------------
		// 0 pad number to fixed size
		//-----------------------------
		for (int i = 0; i < TIMESTAMP_SH_VALUE_LENGTH - strIntHex.length(); i++)
		{
			strBase = strBase + "0";
		}
		
		String strBinaryLenHex = strBase + strIntHex;

		// Get the hex value back as bytes
		byte[] bBinaryLenHex = strBinaryLenHex.getBytes();
		
		// Inject timestamp
		try
		{
			int iOffsetTimestamp = GetTimestamp_BASHOffset();
			
			// Only m_bBinaryBuf is changed, so Write persists the new value. GetTimestamp reads
			// m_bFileBuf and keeps returning the value from Open.
			System.arraycopy(bBinaryLenHex, 0, m_bBinaryBuf, iOffsetTimestamp, bBinaryLenHex.length);
		}
		catch (CodeSignException e)
		{
			throw e;
		}
	}

	
	/**
	 * Inner class for getting and setting the timestamp for an ELF file.
	 * It looks for a section named "__timestamp" whose data holds
	 * the timestamp as a little-endian 8 byte long value.
	 */
	final class ElfFile_Timestamp
	{
		/**
		 * The trailing 0 is the NUL terminator that EqualByteStrings stops on.
		 */
		private final byte[] TIMESTAMP_SECTION    = new byte[] { 
				'_', '_', 't', 'i', 'm', 'e', 's', 't', 'a', 'm', 'p', 0 
				};
		
		private byte[] _data;
		
		
		/**
		 * Returns the byte[] data this object was made from.
		 * @return byte[] The byte[] being used in this object.
		 */
		public byte[] getData() 
		{ 
			return _data; 
		}
		
		/**
		 * Sets the byte[] this object will use. 
		 * @param in Bytes containing the Elf file timestamp.
		 */
		public void setData(byte[] in) 
		{ 
			_data = in; 
		}
		
		/**
		 * Constructor used to create an ElfFile_Timestamp object. 
		 * @param inData Bytes from elf file.
		 */
		public ElfFile_Timestamp(byte[] inData)
		{
			init();
			setData(inData);
		}
		
		/**
		 * Gets the timestamp from an elf file.
		 * See the class comment.
		 * @return long The timestamp from the Elf file as a long.
		 * @throws CodeSignException
		 */
		public long get()
				throws CodeSignException
		{
			int timestampOffset = moveTo(TIMESTAMP_SECTION);
			if(-1 == timestampOffset)
				return 0;	// No timestamp section
			
			// wrap starts the buffer at the section offset, and getLong reads 8 bytes from there.
			ByteBuffer bb = ByteBuffer.wrap(getData(), timestampOffset, 8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
	
			long timestamp = bb.getLong();
			
			return timestamp;
		}
		
		/**
		 * Sets the timestamp in an elf file.
		 * See the class comment
		 * @param in Long value of the timestamp.
		 * @throws CodeSignException
		 */
		public void set(
				long in)
				throws CodeSignException
		{
			int timestampOffset = moveTo(TIMESTAMP_SECTION);
			if(-1 == timestampOffset)
				throw new CodeSignException("No timestamp section in Elf file");
			
			ByteBuffer bb = ByteBuffer.wrap(getData(), timestampOffset, 8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putLong(in);
	
			// bb wraps _data, so the value is written in place
		}
		
		private void init()
		{
			setData(null);
		}
			
		/**
		 * Moves to a section in the data read in.
		 * @param inSectionName Search string, NULL terminated.
		 * @return The offset of the section data. -1 if not found.
		 * @throws CodeSignException
		 */
		private int moveTo(
				byte[] inSectionName)
				throws CodeSignException
		{
			int sectionDataOffset = -1;
			
			Elf_Ehdr oHdr = new Elf_Ehdr(getData());
			long lFirstSectionHeader = oHdr.get_e_shoff();
			// The second test rejects offsets that turn negative when narrowed to int.
			if((0 <= lFirstSectionHeader) && (0 <= (int)lFirstSectionHeader))
			{
				int iFirstSectionHeader = (int)lFirstSectionHeader;
				int iNumSections = oHdr.get_e_shnum();
				long lSectionNameTable = 0;
				int iSectionNameTable = 0 ;
				int iSectionNameIndex = 0;
				int iSectNum = 0;
				boolean found = false;
				int iSectionHeaderOffset = 0;
				
				// When the header reports SHN_XINDEX, the index of the section name table is taken from
				// sh_link of the first section header, as ELF does for extended section indexes.
				if(Elf_Ehdr.SHN_XINDEX == oHdr.get_e_shstrndx())
				{
					// ELF Header no longer holds index to section name string table, 
					// using other section
					
					Elf_Shdr oFSH = new Elf_Shdr(getData(), iFirstSectionHeader);
					// A section header's position is e_shoff plus index times the section header
					// entry size.
					Elf_Shdr oSectionNameSctHdr = new Elf_Shdr(getData(), iFirstSectionHeader + (oFSH.get_sh_link() * Elf_Shdr.size()));
	
					lSectionNameTable = (oSectionNameSctHdr.get_sh_offset());
				}
				else
				{
					Elf_Shdr oSectionNameSctHdr = new Elf_Shdr(getData(), iFirstSectionHeader + (oHdr.get_e_shstrndx() * Elf_Shdr.size()));
					
					lSectionNameTable = (oSectionNameSctHdr.get_sh_offset());
				}
				
				// Get offset to section name table
				if((0 <= lSectionNameTable) && (0 <= (int)lSectionNameTable))
				{
					iSectionNameTable = (int)lSectionNameTable;
					
					iSectionHeaderOffset = iFirstSectionHeader;
					// This is a linear scan that stops at the first name that compares equal. If
					// none matches, the offset stays -1.
					while(!found && iSectNum < iNumSections)
					{
						Elf_Shdr tSctHdr = new Elf_Shdr(getData(), iSectionHeaderOffset);
	
						// sh_name is an offset into the section name string table, not into the
						// file.
						iSectionNameIndex = iSectionNameTable + tSctHdr.get_sh_name();
						
						if(EqualByteStrings(inSectionName, getData(), iSectionNameIndex))
						{
							found = true;
							long lDataOffset = tSctHdr.get_sh_offset();
							if((0 <= lDataOffset) && (0 <= (int)lDataOffset))
								sectionDataOffset = (int)lDataOffset;
							else
								throw new CodeSignException("sectionDataOffset out of range");
						}
						else
						{
							iSectNum++;
							iSectionHeaderOffset += Elf_Shdr.size();
						}
					}
				}
				else
					throw new CodeSignException("iSectionNameTable out of range");
			}
			else
				throw new CodeSignException("iFirstSectionHeader out of range");
	
			return sectionDataOffset;
		}
		
		/**
		 * Compares two null terminated strings.
		 * <pre>
		 * char[] abc = "abc" - length 4 (+1 for terminating null)
		 * char[] abcd = "abcd" - length 5 (+1 for terminating null)
		 * </pre>
		 * Compare <b>"abc"</b> to <b>"abcd"</b>.<BR>
		 * Should compare will differences, considered <i>not equals</i><BR>
		 * Compare <b>"abcd"</b> to <b>"abcd"</b><BR>
		 * Should compare with no differences.<BR>
		 * Considered <i>equals.</i>
		 * @param inSA Null terminating string.
		 * @param inSB Null terminating string.
		 * @param inSBOffset Offset used when string inSB is delivered 
		 *        in general function arguments for a classes data.
		 * @return true if the strings are equal to a point where a '\0' is 
		 *              located.
		 *         false if mismatch.
		 */
		private boolean EqualByteStrings(
				byte[] inSA, 
				byte[] inSB, 
				int inSBOffset)
		{
			boolean match = true;
			int saIndex = 0;
			int sbIndex = 0;
			
			// The loop stops at a mismatch or at the first NUL in either string.
			while(match && 
				  (inSA[saIndex] != '\0') && 
				  (inSB[inSBOffset+sbIndex] != '\0') &&
				  saIndex < inSA.length && (inSBOffset+sbIndex) < inSB.length)
			{
				match = (inSA[saIndex] == inSB[inSBOffset+sbIndex]);
				
				if(match)
				{
					saIndex++;
					sbIndex++;
				}
			}
			
			// Equality requires inSA's NUL to sit at its last element, with both strings advanced
			// the same number of bytes and inSB ending there too.
			return match && 
			       saIndex == (inSA.length -1) && 
			       saIndex == sbIndex &&
  			       (inSBOffset+sbIndex) < inSB.length &&
  			       inSB[inSBOffset+sbIndex] == '\0';
		}
	}
}
