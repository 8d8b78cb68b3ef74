/*
 * Runs VerifyFileSignatureJava against signed bash scripts, ELF images and a catalog file,
 * checking signer name, kill date, tampering, trust in the root and the os.name switch. Before
 * each test, java.home points to a linked home whose cacerts trusts only the test root. tearDown
 * restores java.home and os.name, because tests change these process-wide properties.
 */
package GalveLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyFileSignatureJavaTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private String m_strJavaHome;
	private String m_strOsName;
	private File m_dir;
	private VerifyFileSignatureJava m_verify = new VerifyFileSignatureJava(new TestFiles.CapturingLogger());

	@Before
	public void setUp() throws Exception
	{
		m_strOsName = System.getProperty("os.name");
		m_dir = m_tmp.newFolder("files");
		// TrustTestRoot returns the real java.home, which is kept so that tearDown and the
		// untrusted-root test can restore it.
		m_strJavaHome = TestFiles.TrustTestRoot(m_tmp.getRoot());
	}

	@After
	public void tearDown()
	{
		System.setProperty("java.home", m_strJavaHome);
		System.setProperty("os.name", m_strOsName);
	}

	@Test
	public void testVerifyBashScript() throws Exception
	{
		byte[] bBash = TestFiles.Bash(TestFiles.TIMESTAMP);
		String strPath = TestFiles.WriteSigned(m_dir, "good.sh", bBash);
		assertTrue(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, TestFiles.TIMESTAMP));
		assertFalse(m_verify.IsValid(strPath, "Other Signer", TestFiles.TIMESTAMP));
		// A kill date one second after the file's timestamp rejects the file, while a kill date
		// equal to the timestamp is accepted.
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, TestFiles.TIMESTAMP + 1));

		// Subject CN=Test Signer, O="Test, Org": the quotes belong to O, not to the common name
		String strQuoted = new File(m_dir, "quoted.sh").getPath();
		BinaryFile.Write(strQuoted, TestFiles.Concat(bBash, TestFiles.Block(bBash, strQuoted, "quoted")));
		assertTrue(m_verify.IsValid(strQuoted, TestFiles.STR_SIGNER, TestFiles.TIMESTAMP));

		byte[] bChanged = BinaryFile.Read(strPath);
		// bBash.length - 2 falls inside the script text before the block, so the stored signature
		// no longer matches; with kill date 0 the timestamp cannot be what fails.
		bChanged[bBash.length - 2]++;
		BinaryFile.Write(strPath, bChanged);
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, 0));

		String strUnsigned = new File(m_dir, "unsigned.sh").getPath();
		BinaryFile.Write(strUnsigned, bBash);
		// A file without a block yields false, while a missing file throws FileNotFoundException.
		assertFalse(m_verify.IsValid(strUnsigned, TestFiles.STR_SIGNER, 0));
		try {
			m_verify.IsValid(new File(m_dir, "missing.sh").getPath(), TestFiles.STR_SIGNER, 0);
			fail("a missing file must throw");
		} catch (FileNotFoundException e) {
			// expected
		}
	}

	@Test
	public void testVerifyElfBinary() throws Exception
	{
		String strPath = TestFiles.WriteSigned(m_dir, "prog", TestFiles.Elf(TestFiles.TIMESTAMP));
		assertTrue(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, TestFiles.TIMESTAMP));
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, TestFiles.TIMESTAMP + 1));
	}

	@Test
	public void testSigningTimeOutsideCertificateValidity() throws Exception
	{
		// 1970 lies before the signer certificate's validity starts
		String strPath = TestFiles.WriteSigned(m_dir, "old.sh", TestFiles.Bash(1000));
		// Kill date 0 passes the timestamp of 1000, so the false comes from the signing time lying
		// before the certificate's validity.
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, 0));
	}

	@Test
	public void testChainMustEndAtTrustedRoot() throws Exception
	{
		String strPath = TestFiles.WriteSigned(m_dir, "good.sh", TestFiles.Bash(TestFiles.TIMESTAMP));
		// Going back to the JVM's own cacerts, which lacks the test root, makes the same good file
		// fail.
		System.setProperty("java.home", m_strJavaHome);
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, 0));
	}

	@Test
	public void testUnknownOsChecksNothing() throws Exception
	{
		String strPath = TestFiles.WriteSigned(m_dir, "good.sh", TestFiles.Bash(TestFiles.TIMESTAMP));
		// SunOS matches none of WhichOs's windows, linux or mac prefixes, and even a good file is
		// refused.
		System.setProperty("os.name", "SunOS");
		assertFalse(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, 0));
	}

	@Test
	public void testVerifyThroughNativeRoute() throws Exception
	{
		String strPath = TestFiles.WriteSigned(m_dir, "tool", TestFiles.Bash(TestFiles.TIMESTAMP));
		// An os.name starting with mac takes the mac branch, which must still accept the right
		// signer and reject another.
		System.setProperty("os.name", "Mac OS X");
		assertTrue(m_verify.IsValid(strPath, TestFiles.STR_SIGNER, 0));
		assertFalse(m_verify.IsValid(strPath, "Other Signer", 0));
	}

	@Test
	public void testVerifyAgainstCatalog() throws Exception
	{
		try {
			m_verify.SetCatalog(null);
			fail("a null catalog must be refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
		try {
			m_verify.SetCatalog(new File(m_dir, "missing.ctl").getPath());
			fail("a missing catalog must be refused");
		} catch (FileNotFoundException e) {
			// expected
		}

		String strPath = new File(m_dir, "file.bin").getPath();
		byte[] bFile = "plain file content".getBytes();
		BinaryFile.Write(strPath, bFile);
		String strCatalog = VerifyFileSignatureJava.MakeCatFilePath(strPath);
		// MakeCatFilePath drops the dot from file.bin and adds .ctl in the same folder.
		assertEquals(new File(m_dir, "filebin.ctl").getPath(), strCatalog);
		// The catalog holds only a block signing the file's bytes, with no binary in front of it.
		BinaryFile.Write(strCatalog, TestFiles.Block(bFile, strPath));

		TestFiles.CapturingLogger logger = new TestFiles.CapturingLogger();
		VerifyFileSignatureJava verify = new VerifyFileSignatureJava(logger);
		verify.SetCatalog(strCatalog);
		assertFalse(verify.IsValidProprietary(strPath, TestFiles.STR_SIGNER, 0));
		// A file that matches its catalog still gives false, and the log tells this case apart
		// from a bad signature.
		assertTrue(logger.m_sbLog.toString().contains("not implemented"));
		assertFalse(logger.m_sbLog.toString().contains("failed code signature validation"));

		bFile[0]++;
		BinaryFile.Write(strPath, bFile);
		assertFalse(verify.IsValidProprietary(strPath, TestFiles.STR_SIGNER, 0));
		// After one byte changes, the catalog signature no longer matches and the failure is
		// logged.
		assertTrue(logger.m_sbLog.toString().contains("failed code signature validation"));
	}
}
