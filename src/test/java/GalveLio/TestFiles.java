package GalveLio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * Test helper: signed bash and ELF files made with the keytool fixture signer.p12 (aliases
 * "signer", subject "CN=Test Signer, O=Test Org", and "quoted", subject
 * CN=Test Signer, O="Test, Org", both under one intermediate and root CA), a trust store
 * holding that root, and a logger that keeps what it is given.
 */
class TestFiles
{
	static final String STR_SIGNER = "Test Signer";
	static final long TIMESTAMP = 0x65000000L; // 2023, inside the fixtures' validity
	static final KeyStore s_ks;
	static final Certificate[] s_chain; // signer, intermediate, root

	static {
		try (InputStream in = TestFiles.class.getResourceAsStream("/signer.p12")) {
			s_ks = KeyStore.getInstance("PKCS12");
			s_ks.load(in, "changeit".toCharArray());
			s_chain = s_ks.getCertificateChain("signer");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A bash script whose BASH_BASE_SIZE is its own length. */
	static byte[] Bash(long lTimestamp)
	{
		String strScript = "#!/bin/bash\nBASH_BASE_SIZE=0x%08x\nCISCO_AC_TIMESTAMP=0x%016x\necho signed\n";
		// Formatting with zeros gives the length; the fixed-width %08x and %016x fields keep that
		// length once the real values go in.
		int iLen = String.format(strScript, 0, 0L).length();
		// The script is 88 bytes, so it reads BASH_BASE_SIZE=0x00000058.
		return String.format(strScript, iLen, lTimestamp).getBytes();
	}

	/** A 64-bit little-endian x86-64 ELF image: header, __timestamp, .shstrtab, section headers. */
	static byte[] Elf(long lTimestamp)
	{
		byte[] bNames = "\0__timestamp\0.shstrtab\0".getBytes();
		// The string table is 23 bytes, so section headers start at 64 + 8 + 23 = 95.
		int iShoff = 64 + 8 + bNames.length;
		ByteBuffer bb = ByteBuffer.allocate(iShoff + 3 * 64).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1 }).position(16);
		// e_type 2 (executable), e_machine 62 (x86-64), e_version 1, no entry point or program
		// headers, then e_shoff.
		bb.putShort((short) 2).putShort((short) 62).putInt(1).putLong(0).putLong(0).putLong(iShoff);
		bb.putInt(0).putShort((short) 64).putShort((short) 0).putShort((short) 0);
		// Three 64-byte section headers, with the string table at index 2.
		bb.putShort((short) 64).putShort((short) 3).putShort((short) 2);
		bb.putLong(lTimestamp).put(bNames);
		// Header 0 is left all zero as the ELF null section.
		bb.position(iShoff + 64);
		// __timestamp has its name at string offset 1 and its 8 bytes of data at file offset 64.
		bb.putInt(1).putInt(1).putLong(0).putLong(0).putLong(64).putLong(8);
		bb.position(iShoff + 128);
		// .shstrtab has its name at string offset 13 and is of type 3, a string table; its data
		// starts at 72.
		bb.putInt(13).putInt(3).putLong(0).putLong(0).putLong(72).putLong(bNames.length);
		return bb.array();
	}

	static byte[] Sign(byte[] bData, String strAlias) throws Exception
	{
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign((PrivateKey) s_ks.getKey(strAlias, "changeit".toCharArray()));
		sig.update(bData);
		return sig.sign();
	}

	static byte[] Block(byte[] bData, String strPath) throws Exception
	{
		return Block(bData, strPath, "signer");
	}

	/** The CodeSignTLV block for bData signed under strAlias, with its signature filed for strPath. */
	static byte[] Block(byte[] bData, String strPath, String strAlias) throws Exception
	{
		Certificate[] chain = s_ks.getCertificateChain(strAlias);
		CodeSignTlv csTlv = new CodeSignTlv(null);
		csTlv.AddCookie();
		csTlv.SetCert(chain[0].getEncoded());
		csTlv.AddImCert(chain[1].getEncoded());
		// The signature is filed under strPath, so the file type comes from that name.
		csTlv.SetSignature(strPath, Sign(bData, strAlias));
		return csTlv.GetCodeSignTlv();
	}

	static byte[] Concat(byte[] bA, byte[] bB)
	{
		byte[] bOut = new byte[bA.length + bB.length];
		System.arraycopy(bA, 0, bOut, 0, bA.length);
		System.arraycopy(bB, 0, bOut, bA.length, bB.length);
		return bOut;
	}

	/** Writes bBinary followed by its block to dir/strName and returns the path. */
	static String WriteSigned(File dir, String strName, byte[] bBinary) throws Exception
	{
		String strPath = new File(dir, strName).getPath();
		BinaryFile.Write(strPath, Concat(bBinary, Block(bBinary, strPath)));
		return strPath;
	}

	/**
	 * Points java.home at dir/home, which links every entry of the running JVM's home but
	 * lib/security/cacerts, a JKS store holding only the test root. Returns the old java.home.
	 */
	static String TrustTestRoot(File dir) throws Exception
	{
		String strHome = System.getProperty("java.home");
		File home = new File(dir, "home");
		// The JVM home is linked one level at a time so that only cacerts differs; this needs a
		// file system that allows symbolic links.
		LinkAllBut(new File(strHome), home, "lib");
		LinkAllBut(new File(strHome, "lib"), new File(home, "lib"), "security");
		LinkAllBut(new File(strHome, "lib/security"), new File(home, "lib/security"), "cacerts");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// Only the root goes in; the intermediate travels inside the block itself.
		ks.setCertificateEntry("root", s_chain[2]);
		try (FileOutputStream out = new FileOutputStream(new File(home, "lib/security/cacerts"))) {
			ks.store(out, "changeit".toCharArray());
		}
		// This affects whatever reads java.home afterwards, and callers must restore the returned
		// value.
		System.setProperty("java.home", home.getPath());
		return strHome;
	}

	private static void LinkAllBut(File from, File to, String strSkip) throws IOException
	{
		to.mkdirs();
		for (String strName : from.list()) {
			if (!strName.equals(strSkip)) {
				Files.createSymbolicLink(new File(to, strName).toPath(), new File(from, strName).toPath());
			}
		}
	}

	/** Keeps every message logged. */
	static class CapturingLogger implements LogInterface
	{
		final StringBuilder m_sbLog = new StringBuilder();

		@Override
		public void log(String strMsg)
		{
			m_sbLog.append(strMsg).append('\n');
		}

		@Override
		public void debuglog(String strMsg)
		{
			m_sbLog.append(strMsg).append('\n');
		}
	}
}
