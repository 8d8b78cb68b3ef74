/*
 * Exercises BinaryFile's whole-file, buffer-filling, chunked and offset reads on one five-byte
 * file in a temporary folder, and checks that both Read and openFile report a missing file as
 * FileNotFoundException.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryFileTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void testReadAndWrite() throws Exception
	{
		String strPath = new File(m_tmp.getRoot(), "data").getPath();
		BinaryFile.Write(strPath, new byte[] { 1, 2, 3, 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, BinaryFile.Read(strPath));

		byte[] bBuf = new byte[3];
		// Reading into a buffer stops at the buffer's length, 3 of the 5 bytes, and returns that
		// count.
		assertEquals(3, BinaryFile.Read(strPath, bBuf));
		assertArrayEquals(new byte[] { 1, 2, 3 }, bBuf);

		try (FileInputStream fis = BinaryFile.openFile(strPath)) {
			assertEquals(3, BinaryFile.ReadNextChunk(fis, bBuf));
			// The second chunk gets the 2 bytes left, and -1 then marks end of file.
			assertEquals(2, BinaryFile.ReadNextChunk(fis, bBuf));
			assertEquals(-1, BinaryFile.ReadNextChunk(fis, bBuf));
		}

		// Offset 3 of a 5-byte file leaves {4, 5}, while offset 6 lies past the end and gives null
		// rather than an empty array.
		assertArrayEquals(new byte[] { 4, 5 }, BinaryFile.readFromOffsetToEndOfFile(strPath, 3));
		assertNull(BinaryFile.readFromOffsetToEndOfFile(strPath, 6));
	}

	@Test
	public void testMissingFile() throws Exception
	{
		try {
			BinaryFile.Read(new File(m_tmp.getRoot(), "missing").getPath());
			fail("a missing file must throw");
		} catch (FileNotFoundException e) {
			// expected
		}
		try {
			BinaryFile.openFile(new File(m_tmp.getRoot(), "missing").getPath());
			fail("a missing file must throw");
		} catch (FileNotFoundException e) {
			// expected
		}
	}
}
