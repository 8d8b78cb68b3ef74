package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Elf_Shdr
 *
 * Class for reading an ELF section header. Like Elf_Ehdr, the 32- or 64-bit layout is chosen
 * from the running JVM's architecture and the fields are read little-endian.
 */
public class Elf_Shdr
{
	private int  sh_name;   // Offset of the name in the section name string table
	private long sh_offset; // File offset of the section data
	private int  sh_link;   // Index of a linked section

	public Elf_Shdr(byte[] data, int offset) {
	    ByteBuffer byteBuf = ByteBuffer.wrap(data);
	    byteBuf.order(ByteOrder.LITTLE_ENDIAN);

	    // Read before the layout is chosen, since sh_name sits at offset 0 in both layouts.
	    sh_name = byteBuf.getInt(offset);
	    // The layout follows the running JVM's os.arch, not any byte of the file being read.
	    if (Is64()) {
		// sh_name, sh_type (4 each), sh_flags, sh_addr (8 each), sh_offset, sh_size (8 each), sh_link
		sh_offset = byteBuf.getLong(offset + 24);
		sh_link = byteBuf.getInt(offset + 40);
	    } else {
		// sh_name, sh_type, sh_flags, sh_addr, sh_offset, sh_size, sh_link (4 bytes each)
		sh_offset = byteBuf.getInt(offset + 16);
		sh_link = byteBuf.getInt(offset + 24);
	    }
	}

	private static boolean Is64() {
	    // Any os.arch containing 64, such as amd64 or aarch64, counts as 64-bit.
	    return (System.getProperty("os.arch").indexOf("64") != -1);
	}

	/**
	 * The section header sizes, 40 bytes for 32-bit and 64 bytes for 64-bit.
	 */
	public static int size() {
	    return Is64() ? 64 : 40;
	}
	public int get_sh_name() {
	    return sh_name;
	}
	public int get_sh_link() {
	    return sh_link;
	}
	public long get_sh_offset() {
	    return sh_offset;
	}
}
