/*
 * Wraps a TLV block to store and look up code-signing data: a fixed cookie marking a valid block,
 * a signer certificate, intermediate certificates and file signatures. Authoring adds entries
 * through the TLV's AddAttribute, typically cookie, certificates and then signatures. Reading
 * loads bytes with SetCodeSignTlv, checks IsValid and then fetches entries by type. Signatures are
 * stored under a generic type and, for a fixed set of file names, also under a legacy per-file
 * type, and lookups fall back from the first to the second.
 */
package GalveLio;

import java.io.File;

/**
 * Handles reading and writing TLV data from CodeSignTLV blocks
 */
public class CodeSignTlv
{
	// Type values
	private static final short TYPE_INVALID						=  0;
	private static final short TYPE_COOKIE						=  1;
	private static final short TYPE_CERTIFICATE					=  2;
	private static final short TYPE_IM_CERTIFICATE				=  3;
	private static final short TYPE_DATE						=  4;
	private static final short TYPE_SIGNATURE					=  5; // Can be used for all signature types
	// Legacy per-file signature types
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN	=  100;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_SH	=  101;
	private static final short TYPE_VPNAGENT					=  102;
	private static final short TYPE_SIGNATURE_VPN				=  103;
	private static final short TYPE_SIGNATURE_VPNUI				=  104;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN_NOGUI = 105;
	private static final short TYPE_SIGNATURE_UNINSTALL			= 106;
	private static final short TYPE_SIGNATURE_IPSEC_LIB			= 107;
	private static final short TYPE_SIGNATURE_VPNSETUP			= 108;
	private static final short TYPE_SIGNATURE_DARTSETUP			= 109;
	private static final short TYPE_SIGNATURE_POSTURESETUP      = 110;
	private static final short TYPE_SIGNATURE_INSTALLDMG		= 111;
	private static final short TYPE_SIGNATURE_NATIVE_ARCHIVE	= 112;
	
	/**
	 * AddCookie writes this value and IsValid compares against it, so changing it makes blocks
	 * written earlier fail IsValid.
	 */
	private static final String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";

	// File type strings (and not code paths)
	private static final String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
	private static final String STR_VPNDOWNLOADER_BIN = "vpndownloader";
	private static final String STR_NATIVE_ARCHIVE = "anyconnect_native_component.zip";

	private static final String STR_SIGNATURE_VPN = "vpn";
	private static final String STR_SIGNATURE_VPNUI1 = "vpnui";
	private static final String STR_SIGNATURE_VPNUI2 = "Cisco AnyConnect VPN Client";
	private static final String STR_SIGNATURE_UNINSTALL = "Uninstall AnyConnect";
	
	private static final String STR_SIGNATURE_IPSEC_LIB = "libvpnipsec.so";
	private static final String STR_SIGNATURE_VPNSETUP = "vpnsetup.sh";
	private static final String STR_SIGNATURE_DARTSETUP = "dartsetup.sh";
	private static final String STR_SIGNATURE_POSTURESETUP = "posturesetup.sh";
	private static final String STR_SIGNATURE_INSTALLDMG = "install-dmg.sh";
	private static final String STR_SIGNATURE_NATIVE_ARCHIVE = "anyconnect_native_component.zip";
	
	// Fields
	private TLV m_Tlv;

	public CodeSignTlv(LogInterface logger) {
		m_Tlv = new TLV();
		m_Tlv.setLogger(logger);
	}
	
	// Access to the underlying TLV
	public byte[] GetCodeSignTlv(){
		return m_Tlv.GetTlv();
	}

	public void SetCodeSignTlv(byte[] bBuffer){
		m_Tlv.SetTlv(bBuffer);
	}
	
	public void SetCodeSignTlv(byte[] bBuffer, long lOffset){
		m_Tlv.SetTlv(bBuffer, lOffset);
	}

	// Does this block contain expected information?
	public boolean IsValid() {
		// A missing cookie entry means the block is not valid.
		byte[] cookieBytes = m_Tlv.GetInfoByType(TYPE_COOKIE);
		if (null == cookieBytes) {
			return false;
		}
		// Decodes with the platform default charset, as AddCookie encodes with it, then requires
		// an exact, case-sensitive match.
		String cookieString = new String(cookieBytes);
		if (0 != cookieString.compareTo(COOKIE)) {
			return false;
		}
		return true;
	}

	// Getting and setting certs, signatures and other data

	public byte[] GetCert() {
		return m_Tlv.GetInfoByType(TYPE_CERTIFICATE);
	}
	
	public void SetCert(byte[] certBytes) throws IllegalArgumentException {
		// Rejects null before creating an entry, so a null value never reaches the TLV.
		if (null == certBytes) {
			throw new IllegalArgumentException("CodeSignTlv.SetCert - certBytes must not be null");
		}
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_CERTIFICATE;
		nonbasicTlv.mValueBytes = certBytes;
		
		m_Tlv.AddAttribute(nonbasicTlv);
	}

	public byte[] GetImCert() {
		return m_Tlv.GetInfoByType(TYPE_IM_CERTIFICATE);
	}

	public void AddImCert(byte[] certBytes) throws IllegalArgumentException {
		// Same null check and entry shape as SetCert, but tagged with the intermediate-certificate
		// type.
		if (null == certBytes) {
			throw new IllegalArgumentException("CodeSignTlv.AddImCert - certBytes must not be null");
		}
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_IM_CERTIFICATE;
		nonbasicTlv.mValueBytes = certBytes;
		
		m_Tlv.AddAttribute(nonbasicTlv);
	}
	  
	public byte[] GetSignature(String strFile) {
		m_Tlv.log("Getting signature in file " + strFile);
		// The generic signature wins; only when it is absent is the legacy type for the file name
		// tried, e.g. a path ending in vpndownloader.sh looks up type 101.
		byte[] bSignature = GetSignature();
		if (bSignature == null)	{
			short sType = GetTlvFileTypeFromFile(strFile);
			m_Tlv.log("File type is " + sType);
			bSignature = m_Tlv.GetInfoByType(sType);
			if (bSignature == null){
				m_Tlv.log("Legacy signature not found!");
			}
		}
		return bSignature;
	}

	public byte[] GetSignature() {
		byte[] signature = null;

		signature = m_Tlv.GetInfoByType(TYPE_SIGNATURE);
		if (signature == null) {
			m_Tlv.log("Signature not found");
		}
		return signature;
	}
	public byte[] GetSignatureForFileType(short type) {
		byte[] signature = null;

		// TYPE_INVALID is the no-match result of GetTlvFileTypeFromFile, so it is refused rather
		// than looked up.
		if (type == TYPE_INVALID) {
			return null;
		}
		signature = m_Tlv.GetInfoByType(type);
		return signature;
	}

	// Sets the signature for the given file
	public void SetSignature(String filePath, byte[] signatureBytes) throws IllegalArgumentException, CodeSignException
	{
		if (null == filePath) {
			throw new IllegalArgumentException("filePath must not be null");
		}
		if (null == signatureBytes) {
			throw new IllegalArgumentException("Signature buffer must not be null");
		}
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_SIGNATURE;
		nonbasicTlv.mValueBytes = signatureBytes; 

		// Adds the signature under the generic type, then reuses the same object with the legacy
		// per-file type when the file name has one, so readers that look up either type can find
		// it.
		m_Tlv.AddAttribute(nonbasicTlv);

		short tlvType = GetTlvFileTypeFromFile(filePath);
		if (TYPE_INVALID != tlvType) {
			nonbasicTlv.mType = tlvType;
			m_Tlv.AddAttribute(nonbasicTlv);
		}
	}

	// Adds the fixed cookie - should only be done when authoring a CodeSignTLV block
	public void AddCookie()
	{
		// Must be part of any block that should later pass IsValid on the reading side.
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_COOKIE;
		nonbasicTlv.mValueBytes = COOKIE.getBytes();
		
		m_Tlv.AddAttribute(nonbasicTlv);
	}
	  
	// Given a file with full path, get the legacy signature type
	public short GetTlvFileTypeFromFile(String path)
						throws IllegalArgumentException {
		short tlvType = TYPE_INVALID;

		if (null == path) {
			throw new IllegalArgumentException("File parameter can not be null");
		}
		String fileName = path;
		// First get just the file name itself
		if (fileName.lastIndexOf(File.separatorChar) >= 0) {
			fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);
		}

		m_Tlv.log("Finding legacy signature for file " + fileName);
		
		// Convert the filename to the legacy signature type
		if (0 == fileName.compareTo(STR_VPNDOWNLOADER_SH)) {
			tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
		} else if (0 == fileName.compareTo(STR_VPNDOWNLOADER_BIN)) {
			tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
		} else if (0 == fileName.compareTo(STR_NATIVE_ARCHIVE)) {
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPN)) {
			tlvType = TYPE_SIGNATURE_VPN;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNUI1)) {
			tlvType = TYPE_SIGNATURE_VPNUI;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNUI2)) {
			tlvType = TYPE_SIGNATURE_VPNUI;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_UNINSTALL)) {
			tlvType = TYPE_SIGNATURE_UNINSTALL;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_IPSEC_LIB)) {
			tlvType = TYPE_SIGNATURE_IPSEC_LIB;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNSETUP)) {
			tlvType = TYPE_SIGNATURE_VPNSETUP;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_DARTSETUP)) {
			tlvType = TYPE_SIGNATURE_DARTSETUP;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_POSTURESETUP)) {
			tlvType = TYPE_SIGNATURE_POSTURESETUP;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_INSTALLDMG)) {
			tlvType = TYPE_SIGNATURE_INSTALLDMG;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_NATIVE_ARCHIVE)) {
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else {
			m_Tlv.log("GetTlvFileTypeFromFile could not find legacy file type");
			tlvType = TYPE_INVALID;
		}
		return tlvType;
	 }
}
