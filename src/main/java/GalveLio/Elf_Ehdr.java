/*
 * Parses the fixed-size ELF header at the start of a byte array and exposes the section header
 * table's offset, entry count and string-table index, plus an estimated binary length. The header
 * width is picked from the running JVM's os.arch, not from the file: a 64-bit JVM parses the
 * 64-byte layout and only accepts x86-64 files, a 32-bit JVM parses the 52-byte layout and only
 * accepts i386 files, both little-endian. The getters need a parsed header, so callers should
 * check IsElfFile first.
 */
package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Elf_Ehdr
 *
 * Class for reading the ELF header of an ELF file.
 */
public class Elf_Ehdr
{
	final private static int EI_MAG0 = 0;     // File identification 0x7f
	final private static int EI_MAG1 = 1;     // File identification 'E'
	final private static int EI_MAG2 = 2;     // File identification 'L'
	final private static int EI_MAG3 = 3;     // File identification 'F'
	final private static int EI_CLASS = 4;    // File class
	final private static int EI_DATA = 5;     // Data encoding
	final private static int EI_VERSION = 6;  // File version
	final private static int EI_OSABI = 7;    // OSABI
	final private static int EI_ABIVERSION = 8;     // ABI version
	final private static int EI_PAD = 9;      // Start of padding bytes
	final private static int EI_NIDENT = 16;  // Size of e_ident[]

	final private static byte ELFMAG0 = 0x7f;
	final private static byte ELFMAG1 = 0x45;
	final private static byte ELFMAG2 = 0x4c;
	final private static byte ELFMAG3 = 0x46;

	final private static int ELFCLASSNONE = 0; // Invalid class
	final private static int ELFCLASS32 = 1;    // 32-bit objects
	final private static int ELFCLASS64 = 2;    // 64-bit objects
	final private static int ELFCLASSNUM = 3;

	final private static int ELFDATANONE = 0; // Invalid data encoding
	final private static int ELFDATA2LSB = 1;   // Little endian
	final private static int ELFDATA2MSB = 2;   // Big endian
	final private static int ELFDATANUM = 3;

        /* These e_machine values are from elf.h */
        final private static int	EM_NONE	      = 0; /* No machine */
        final private static int EM_M32	      = 1; /* AT&T WE 32100 */
        final private static int EM_SPARC     = 2; /* SUN SPARC */
        final private static int EM_386	      = 3; /* Intel 80386 */
        final private static int EM_68K	      = 4; /* Motorola m68k family */
        final private static int EM_88K	      = 5; /* Motorola m88k family */
        final private static int EM_486	      = 6; /* Intel 80486 *//* Reserved for future use */
        final private static int EM_860	      = 7; /* Intel 80860 */
        final private static int EM_MIPS      = 8; /* MIPS R3000 big-endian */
        final private static int EM_X86_64    = 62; /* AMD x86-64 architecture */

        /**
         * Public so callers can recognise the ELF escape value in e_shstrndx, meaning the real
         * index lies in section 0's sh_link field.
         */
        public static final short SHN_XINDEX  = (short) 0xffff;

        private Elf_Ehdr_struct elfStruct; // 32- or 64-bit header, chosen from the running JVM's architecture

	public Elf_Ehdr(byte[] bBuffer) {
            // Any os.arch containing "64", such as amd64, selects the 64-bit layout.
            boolean bIs64 = (System.getProperty("os.arch").indexOf("64") != -1);
            int sizeOfElfHdr = bIs64 ? 64 : 52;
            // A buffer too short for the chosen header leaves elfStruct null, which IsElfFile
            // reports as false.
            if (sizeOfElfHdr > bBuffer.length) {
		return;
            }
	    ByteBuffer byteBuf = ByteBuffer.wrap(bBuffer);
	    // Fields are always read little-endian; a big-endian file yields swapped values and then
	    // fails the EI_DATA check.
	    byteBuf.order(ByteOrder.LITTLE_ENDIAN);

	    if (bIs64) {
		elfStruct = new Elf64_Ehdr_struct(byteBuf);
	    } else {
		elfStruct = new Elf32_Ehdr_struct(byteBuf);
	    }
	}
	public boolean IsElfFile() {
	    return null != elfStruct && elfStruct.IsElfFile();
	}
	public long GetElfBinaryLength() {
	    return elfStruct.length();
	}
	public long get_e_shoff() {
	    return elfStruct.e_shoff;
	}
	public short get_e_shnum() {
	    return elfStruct.e_shnum;
	}
	public short get_e_shstrndx() {
            return elfStruct.e_shstrndx;
        }

	private abstract class Elf_Ehdr_struct {
	    public byte[] e_ident= new byte[EI_NIDENT];
	    public short e_type;
	    public short e_machine;
	    public int   e_version;
	    public long  e_entry;
	    public long  e_phoff;
	    public long  e_shoff;
	    public int   e_flags;
	    public short e_ehsize;
	    public short e_phentsize;
	    public short e_phnum;
	    public short e_shentsize;
	    public short e_shnum;
	    public short e_shstrndx;

    	    /**
    	     * Estimates the file end as the end of the section header table, e.g. e_shoff 4096
    	     * plus 30 entries of 64 bytes gives 6016.
    	     */
    	    public long length() {
		return e_shoff + e_shnum*e_shentsize;
    	    }

	    Elf_Ehdr_struct(ByteBuffer byteBuf) {
		// The 16 identification bytes are read one by one in both layouts, so the subclass reads
		// start at offset 16.
		for (int i=0;i<EI_NIDENT;++i) {
		    e_ident[i]=byteBuf.get();
		}
 	    }
       	    public abstract boolean IsElfFile();
	}

	private class Elf32_Ehdr_struct extends Elf_Ehdr_struct {
		Elf32_Ehdr_struct(ByteBuffer byteBuf) {
		    super(byteBuf);
		    e_type	= byteBuf.getShort();
		    e_machine	= byteBuf.getShort();
		    e_version	= byteBuf.getInt();
		    // The 32-bit layout stores entry, program and section header offsets as 4-byte values,
		    // widened into the shared long fields.
		    e_entry	= byteBuf.getInt();
		    e_phoff	= byteBuf.getInt();
		    e_shoff	= byteBuf.getInt();
		    e_flags	= byteBuf.getInt();
		    e_ehsize	= byteBuf.getShort();
		    e_phentsize	= byteBuf.getShort();
		    e_phnum	= byteBuf.getShort();
		    e_shentsize	= byteBuf.getShort();
		    e_shnum	= byteBuf.getShort();
		    e_shstrndx	= byteBuf.getShort();
		}

		@Override
		public boolean IsElfFile() {
		    // Accepts only a file with the ELF magic bytes, 32-bit class, little-endian data and
		    // i386 machine.
		    return ((ELFMAG0 == e_ident[EI_MAG0]) &&
                             (ELFMAG1 == e_ident[EI_MAG1]) &&
                             (ELFMAG2 == e_ident[EI_MAG2]) &&
                             (ELFMAG3 == e_ident[EI_MAG3]) &&
                             (ELFCLASS32 == e_ident[EI_CLASS]) &&
                             (ELFDATA2LSB == e_ident[EI_DATA]) &&
			     (EM_386 == e_machine)
 			   );
		}
	}

	private class Elf64_Ehdr_struct extends Elf_Ehdr_struct {
		Elf64_Ehdr_struct(ByteBuffer byteBuf) {
                    super(byteBuf);
		    e_type	= byteBuf.getShort();
		    e_machine	= byteBuf.getShort();
		    e_version	= byteBuf.getInt();
		    // In the 64-bit layout these three offsets are 8 bytes each, which is why this header
		    // is 12 bytes longer than the 32-bit one.
		    e_entry	= byteBuf.getLong(); // this changed from 32 to 64 bit values here, signed is fine
		    e_phoff	= byteBuf.getLong();
		    e_shoff	= byteBuf.getLong();
		    e_flags	= byteBuf.getInt();
		    e_ehsize	= byteBuf.getShort();
		    e_phentsize	= byteBuf.getShort();
		    e_phnum	= byteBuf.getShort();
		    e_shentsize	= byteBuf.getShort();
		    e_shnum	= byteBuf.getShort();
		    e_shstrndx	= byteBuf.getShort();
		}

		@Override
		public boolean IsElfFile() {
                    // Same check as the 32-bit form, but requiring the 64-bit class and x86-64
                    // machine.
                    return ((ELFMAG0 == e_ident[EI_MAG0]) &&
                             (ELFMAG1 == e_ident[EI_MAG1]) &&
                             (ELFMAG2 == e_ident[EI_MAG2]) &&
                             (ELFMAG3 == e_ident[EI_MAG3]) &&
                             (ELFCLASS64 == e_ident[EI_CLASS]) &&
                             (ELFDATA2LSB == e_ident[EI_DATA]) &&
			     (EM_X86_64 == e_machine)
		           );
		}
	}
}
