/*
 * Static helpers that read whole files, fixed-size chunks or a file's tail into byte arrays, open
 * streams for chunked reading, and write arrays to files. File-not-found errors reach the caller
 * from most read paths, while other I/O errors are logged through the shared logger and turned
 * into a null, partial or -1 result. openFile and ReadNextChunk work as a pair: the caller opens a
 * stream, pulls chunks until -1, and must close it itself.
 */
package GalveLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File I/O static helper class
 */
public class BinaryFile {
    /**
     * Shared by every static helper; while null, log messages are dropped.
     */
    private static LogInterface mLogger = null;

    /**
     * Set the logging object to be used
     *
     * @param inLogger
     */
    public static void setLogger(LogInterface inLogger) {
        mLogger = inLogger;
    }

    private static void log(String msg) {
        if (null != mLogger) {
            mLogger.log(msg);
        }
    }

    private static void debuglog(String msg) {
        if (null != mLogger) {
            mLogger.debuglog(msg);
        }
    }

    public static byte[] Read(String path) throws FileNotFoundException {
        byte[] fileBytes = null;

        if (null == path) {
            return null;
        }

        FileInputStream inFile = null;
        try {
            File file = new File(path);

            inFile = new FileInputStream(file);

            // The buffer is sized from the file length at open time and filled by a single read;
            // if a later I/O error is logged, the allocated array is still returned.
            fileBytes = new byte[(int)file.length()];
            inFile.read(fileBytes);
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException e) {
            log("IOException " + e.getMessage());
        } finally {
            if (null != inFile) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    log("IOException " + e.getMessage());
                }
            }
        }
        return fileBytes;
    }

    public static int Read(String path, byte[] contents) throws FileNotFoundException
    {
        if (null == path || null == contents) {
            return -1;
        }

        int read = -1;
        FileInputStream inFile = null;
        try {
            File file = new File(path);

            inFile = new FileInputStream(file);
            // Returns the byte count of this one read, or -1 at end of file; a file larger than
            // contents is cut to the array's length.
            read = inFile.read(contents);
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException e) {
            log("IOException " + e);
        } finally {
            if (null != inFile) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    log("IOException " + e);
                }
            }
        }
        return read;
    }

    public static int ReadNextChunk(FileInputStream fis, byte[] contents)
    {
        if (null != fis && null != contents) {
            try {
                // The stream stays open here; the caller owns it and closes it.
                return fis.read(contents);
            } catch (IOException e) {
                log("IOException " + e);
            }
        }
        return -1;
    }

    public static FileInputStream openFile(String path) throws FileNotFoundException
    {
        if (null == path) {
            return null;
        }
        try {
            File file = new File(path);
            FileInputStream inFile = new FileInputStream(file);
            return inFile;
        } catch (IOException e) {
            log("IOException " + e.getMessage());
            throw e;
        }
    }

    public static byte[] readFromOffsetToEndOfFile(String path, int offset) {
        byte[] fileBytes = null;

        if (null == path) {
            return null;
        }

        FileInputStream inFile = null;
        try {
            File file = new File(path);
            // An offset past the end yields null; an offset equal to the length yields an empty
            // array.
            if (file.length() < offset) {
                return null;
            }
            inFile = new FileInputStream(file);

            inFile.skip(offset);
            // For a 100-byte file and offset 40, 40 bytes are skipped and a 60-byte array is read.
            int size = (int)(file.length() - offset);
            fileBytes = new byte[size];
            inFile.read(fileBytes);
        } catch (IOException e) {
            log("IOException " + e.getMessage());
        } finally {
            if (null != inFile) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    log("IOException " + e.getMessage());
                }
            }
        }
        return fileBytes;
    }

    public static void Write(String strPath, byte[] bBuf) throws Exception
    {
        File fileFile = new File(strPath);

        // Creates or truncates the file; try-with-resources closes the stream even when write
        // throws.
        try (FileOutputStream outFile = new FileOutputStream(fileFile)) {
            outFile.write(bBuf);
        }
    }
}
