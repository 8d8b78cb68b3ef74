/*
 * Writes signed bash and ELF files through TestFiles and checks that SignFile.Open splits a file
 * into its binary part and its trailing CodeSignTLV, refuses files without a block, and writes a
 * replaced block back after the binary. It also reads and rewrites the embedded timestamp. One
 * SignFile object is reopened on a new path, and the write-then-reopen checks rely on that.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignFileTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void testOpenGivesBinaryAndBlock() throws Exception
	{
		for (byte[] bBinary : new byte[][] { TestFiles.Bash(TestFiles.TIMESTAMP), TestFiles.Elf(TestFiles.TIMESTAMP) }) {
			String strPath = TestFiles.WriteSigned(m_tmp.getRoot(), "signed", bBinary);
			SignFile signFile = new SignFile();
			signFile.Open(strPath);
			// The binary part is exactly the bytes before the appended block, for both file kinds.
			assertArrayEquals(bBinary, signFile.GetBinary());
			assertArrayEquals(TestFiles.s_chain[0].getEncoded(), signFile.GetTlv().GetCert());
		}
	}

	@Test
	public void testOpenRefusesUnsignedAndOtherFiles() throws Exception
	{
		// An unsigned bash script and plain text both lack a block, so Open must throw
		// CodeSignException.
		for (byte[] bFile : new byte[][] { TestFiles.Bash(TestFiles.TIMESTAMP), "plain text".getBytes() }) {
			String strPath = m_tmp.newFile().getPath();
			BinaryFile.Write(strPath, bFile);
			try {
				new SignFile().Open(strPath);
				fail("Open must refuse this file");
			} catch (CodeSignException e) {
				// expected
			}
		}
	}

	@Test
	public void testSetTlvAndWrite() throws Exception
	{
		byte[] bBash = TestFiles.Bash(TestFiles.TIMESTAMP);
		SignFile signFile = new SignFile();
		signFile.Open(TestFiles.WriteSigned(m_tmp.getRoot(), "signed.sh", bBash));
		CodeSignTlv csTlv = new CodeSignTlv(null);
		csTlv.AddCookie();
		csTlv.SetCert(new byte[] { 1, 2, 3 });
		signFile.SetTlv(csTlv);
		String strOut = new File(m_tmp.getRoot(), "out.sh").getPath();
		signFile.Write(strOut);

		// The written block carries no signature, and Write still outputs the unchanged binary
		// followed by the block's bytes.
		assertArrayEquals(TestFiles.Concat(bBash, csTlv.GetCodeSignTlv()), BinaryFile.Read(strOut));
		signFile.Open(strOut);
		assertArrayEquals(new byte[] { 1, 2, 3 }, signFile.GetTlv().GetCert());
	}

	@Test
	public void testBashTimestamp() throws Exception
	{
		CheckTimestamp(TestFiles.Bash(TestFiles.TIMESTAMP), "signed.sh");
	}

	@Test
	public void testElfTimestamp() throws Exception
	{
		CheckTimestamp(TestFiles.Elf(TestFiles.TIMESTAMP), "signed");

		byte[] bNoSection = TestFiles.Elf(TestFiles.TIMESTAMP);
		// The header takes 64 bytes and the timestamp 8, so the names start at 72, and byte 75 is
		// the t after the leading NUL and two underscores.
		bNoSection[75] = 'T'; // the section is now "__Timestamp"
		SignFile signFile = new SignFile();
		signFile.Open(TestFiles.WriteSigned(m_tmp.getRoot(), "unstamped", bNoSection));
		// With no matching section, GetTimestamp gives 0 and SetTimestamp refuses with
		// CodeSignException.
		assertEquals(0, signFile.GetTimestamp());
		try {
			signFile.SetTimestamp(1);
			fail("an ELF file without a timestamp section cannot be stamped");
		} catch (CodeSignException e) {
			// expected
		}
	}

	private void CheckTimestamp(byte[] bBinary, String strName) throws Exception
	{
		SignFile signFile = new SignFile();
		signFile.Open(TestFiles.WriteSigned(m_tmp.getRoot(), strName, bBinary));
		assertEquals(TestFiles.TIMESTAMP, signFile.GetTimestamp());

		// The value is wider than 32 bits, so reopening checks that the whole stamp is written and
		// read back.
		signFile.SetTimestamp(0x123456789abcL);
		String strOut = new File(m_tmp.getRoot(), "stamped").getPath();
		signFile.Write(strOut);
		signFile.Open(strOut);
		assertEquals(0x123456789abcL, signFile.GetTimestamp());
	}
}
