/*
 * Builds and parses a byte stream of type-length-value attributes, kept in order as a list of
 * SingleTLV entries. Callers either add attributes and call GetTlv to write them end to end, or
 * call SetTlv to replace the list with entries parsed from a buffer. They then read entries by
 * index through a TlvHandle, or by type through GetInfoByType. Two big-endian layouts exist on the
 * wire: a basic entry is a type with its top bit set followed by a 2-byte value, and any other
 * entry is a type, a 2-byte length and that many value bytes.
 */
package GalveLio;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TLV {
  /**
   * Optional sink; log and debuglog drop messages while it is null.
   */
  private LogInterface mLogger = null;

  public void setLogger(LogInterface logger) {
    mLogger = logger;
  }

  public void setLogger() {}

  public void log(String msg) {
    if (mLogger != null) {
      mLogger.log(msg);
    }
  }

  public void debuglog(String msg) {
    if (mLogger != null) {
      mLogger.debuglog(msg);
    }
  }

  /**
   * Attribute whose value fits in 16 bits; it is written as 4 bytes with no length field.
   */
  public static class BasicTLV {
    public short mType;
    public short mValue;

    public BasicTLV(final short sType, final short sValue) {
      mType = sType;
      mValue = sValue;
    }

    public BasicTLV() {
      mType = 0;
      mValue = 0;
    }
  }

  /**
   * Attribute with a variable-length value; the constructor copies the given array, and a null
   * array raises NullPointerException.
   */
  public static class NonBasicTLV {
    public short mType;
    public byte[] mValueBytes;

    public NonBasicTLV(final short sType, final byte[] bValue) {
      mType = sType;

      mValueBytes = new byte[bValue.length];

      System.arraycopy(bValue, 0, mValueBytes, 0, bValue.length);
    }

    public NonBasicTLV() {
      mType = 0;
      mValueBytes = null;
    }
  }

  /**
   * Cursor into the attribute list: a zero-based index that starts at 0 and is advanced by
   * NextTlv.
   */
  public static class TlvHandle {
    public int mTlvHandle = 0;
  }

  /**
   * One added or parsed attribute; mIsBasicTlv picks whether mBasicValue or mValueBytes holds the
   * value, and which wire layout GetBuffer and GetSize use.
   */
  private class SingleTLV {
    private boolean mIsBasicTlv = true;
    private short mType = 0;
    private short mBasicValue = 0;
    private byte[] mValueBytes = null;

    public String toString() {
      String out = null;

      if (mIsBasicTlv) {
        out = "Type[" + mType + "] Value[" + mBasicValue + "]";
      } else {
        // Value bytes are decoded with the platform default charset, so binary values may print
        // unreadably.
        out =
            "Type["
                + mType
                + "] Length["
                + mValueBytes.length
                + "Value["
                + new String(mValueBytes)
                + "]";
      }

      return out;
    }

    public SingleTLV() {};

    public boolean IsBasicValue() {
      return mIsBasicTlv;
    }

    public void SetAttribute(final BasicTLV basicTLV) throws IllegalArgumentException {
      if (null == basicTLV) {
        throw new IllegalArgumentException("BasicTLV must not be null");
      }
      // Make sure this 16bit is not set
      if (TLV_ATTRIBUTE_FORMAT_BIT == (basicTLV.mType & ~TLV_ATTRIBUTE_MASK)) {
        throw new IllegalArgumentException("TLV format bit set");
      }
      // Clearing first keeps fields from an earlier attribute of the other kind from lingering.
      Clear();
      mIsBasicTlv = true;
      mType = basicTLV.mType;
      mBasicValue = basicTLV.mValue;
    }

    public void SetAttribute(final NonBasicTLV nonbasicTLV) throws IllegalArgumentException {
      if (null == nonbasicTLV) {
        throw new IllegalArgumentException("NonBasicTLV must not be null");
      }
      // Make sure this 16bit is not set
      if (TLV_ATTRIBUTE_FORMAT_BIT == (nonbasicTLV.mType & ~TLV_ATTRIBUTE_MASK)) {
        throw new IllegalArgumentException("TLV format bit set");
      }
      Clear();
      mIsBasicTlv = false;
      mType = nonbasicTLV.mType;
      mValueBytes = new byte[nonbasicTLV.mValueBytes.length];
      System.arraycopy(nonbasicTLV.mValueBytes, 0, mValueBytes, 0, nonbasicTLV.mValueBytes.length);
    }

    public void GetAttribute(BasicTLV basicTLV) throws IllegalArgumentException {
      if (null == basicTLV) {
        throw new IllegalArgumentException("BasicTLV can not be null");
      }
      if (!mIsBasicTlv) {
        throw new IllegalArgumentException("Not a basic TLV field");
      }
      basicTLV.mType = mType;
      basicTLV.mValue = mBasicValue;
    }

    public void GetAttribute(NonBasicTLV nonbasicTlv) throws IllegalArgumentException {
      if (null == nonbasicTlv) {
        throw new IllegalArgumentException("NonBasicTLV can not be null");
      }
      if (mIsBasicTlv) {
        throw new IllegalArgumentException("A basic TLV field");
      }
      nonbasicTlv.mType = mType;
      // The caller gets a fresh copy, so changing it does not alter the stored value.
      nonbasicTlv.mValueBytes = new byte[mValueBytes.length];
      System.arraycopy(mValueBytes, 0, nonbasicTlv.mValueBytes, 0, mValueBytes.length);
    }

    /**
     * Writes this entry in ByteBuffer's default big-endian order; basic type 5 with value 7 gives
     * 80 05 00 07, and non-basic type 5 with value {1,2} gives 00 05 00 02 01 02.
     */
    public byte[] GetBuffer() {
      byte[] tlvBuf = new byte[GetSize()];
      ByteBuffer byteBuf = ByteBuffer.wrap(tlvBuf);
      if (mIsBasicTlv) {
        byteBuf.putShort((short) (mType | TLV_ATTRIBUTE_FORMAT_BIT));
        byteBuf.putShort(mBasicValue);
      } else {
        byteBuf.putShort(mType);
        byteBuf.putShort((short) mValueBytes.length);
        byteBuf.put(mValueBytes);
      }
      return tlvBuf;
    }

    /**
     * Parses one entry from the start of tlvBytes and ignores any trailing bytes; the caller
     * learns how many bytes were consumed from GetSize. A buffer that is too short surfaces as
     * IllegalArgumentException rather than BufferUnderflowException.
     */
    public void SetBuffer(final byte[] tlvBytes) throws IllegalArgumentException {
      if (null == tlvBytes) {
        throw new IllegalArgumentException("byte[] must not be null");
      }
      ByteBuffer byteBuf = ByteBuffer.wrap(tlvBytes);
      try {
        short type = byteBuf.getShort();
        // Same sign-extension test as in SetAttribute; the bit is then stripped so basic types are
        // stored without it.
        mIsBasicTlv = (TLV_ATTRIBUTE_FORMAT_BIT == (type & ~TLV_ATTRIBUTE_MASK));
        if (mIsBasicTlv) {
          mType = (short) (type & TLV_ATTRIBUTE_MASK);
          mBasicValue = byteBuf.getShort();
        } else {
          mType = type;
          short length = byteBuf.getShort();
          // A length with its top bit set reads as a negative short and could not size an array.
          if (length < 0) {
            throw new IllegalArgumentException("byte[] does not contains a valid TLV stream");
          }
          mValueBytes = new byte[length];
          byteBuf.get(mValueBytes);
        }
      } catch (BufferUnderflowException e) {
        throw new IllegalArgumentException("byte[] does not contains a valid TLV stream");
      }
    }

    public short GetType() {
      return mType;
    }

    private void Clear() {
      mIsBasicTlv = true;
      mType = 0;
      mBasicValue = 0;
      mValueBytes = null;
    }

    /**
     * Bytes this entry takes on the wire: 4 for a basic entry (type plus value), otherwise 4 for
     * type and length plus the payload.
     */
    private int GetSize() {
      if (mIsBasicTlv) {
        return 2 * TLV_BASIC_SIZE;
      } else {
        return 2 * TLV_BASIC_SIZE + mValueBytes.length;
      }
    }

    // Top bit of the type field marks an attribute carrying a fixed 2-byte value
    private static final short TLV_ATTRIBUTE_FORMAT_BIT = (short) (1 << 15);
    private static final short TLV_ATTRIBUTE_MASK = 0x7fff;
  }

  /**
   * Entries in insertion or parse order; a TlvHandle carries an index into this list.
   */
  private List mTlvList = new LinkedList();
  /**
   * Width of one type, length or basic value field.
   */
  private static final int TLV_BASIC_SIZE = 2; // 2 bytes

  public String toString() {
    String strOut = "TLV [\n";

    // LinkedList.get walks the list from one end, so this loop takes time quadratic in the entry
    // count.
    for (int i = 0; i < mTlvList.size(); i++) {
      SingleTLV singleTlv = (SingleTLV) mTlvList.get(i);
      strOut += "\t" + singleTlv;
    }

    strOut += "]";

    return strOut;
  }

  public boolean IsBasicValue(final TlvHandle tlvHandle) throws IndexOutOfBoundsException {
    SingleTLV singleTLV = null;

    // Throws IndexOutOfBoundsException when the handle is past the end, including on an empty
    // list.
    singleTLV = (SingleTLV) mTlvList.get(tlvHandle.mTlvHandle);

    return singleTLV.IsBasicValue();
  }

  public void GetAttribute(final TlvHandle tlvHandle, BasicTLV basicTLV)
      throws IndexOutOfBoundsException, IllegalArgumentException {
    SingleTLV singleTLV = null;

    singleTLV = (SingleTLV) mTlvList.get(tlvHandle.mTlvHandle);

    singleTLV.GetAttribute(basicTLV);
  }

  public void GetAttribute(final TlvHandle tlvHandle, NonBasicTLV nonbasicTLV)
      throws IndexOutOfBoundsException, IllegalArgumentException {
    SingleTLV singleTLV = null;

    singleTLV = (SingleTLV) mTlvList.get(tlvHandle.mTlvHandle);

    singleTLV.GetAttribute(nonbasicTLV);
  }

  public void AddAttribute(final BasicTLV basicTLV) throws IllegalArgumentException {
    if (null == basicTLV) {
      throw new IllegalArgumentException("BasicTLV must not be null");
    }
    SingleTLV singleTlv = new SingleTLV();
    singleTlv.SetAttribute(basicTLV);
    mTlvList.add(singleTlv);
  }

  public void AddAttribute(final NonBasicTLV nonbasicTLV) throws IllegalArgumentException {
    if (null == nonbasicTLV) {
      throw new IllegalArgumentException("NonBasicTLV must not be null");
    }
    SingleTLV singleTlv = new SingleTLV();
    singleTlv.SetAttribute(nonbasicTLV);
    mTlvList.add(singleTlv);
  }

  /**
   * Moves the handle only when another entry exists; at the last entry it throws and leaves the
   * handle unchanged.
   */
  public void NextTlv(TlvHandle tlvHandle) throws IndexOutOfBoundsException {
    final int listSize = mTlvList.size();
    if (listSize > tlvHandle.mTlvHandle + 1) tlvHandle.mTlvHandle++;
    else throw new IndexOutOfBoundsException();
  }

  public boolean HasNextTlv(final TlvHandle tlvHandle) {
    if (mTlvList.size() > tlvHandle.mTlvHandle + 1)
      return true;
    else
      return false;
  }

  /**
   * Returns null, not an empty array, when there are no entries.
   */
  public byte[] GetTlv() {
    byte[] buf = null;
    // The output is sized up front from the sum of entry sizes, so each entry's bytes can be
    // copied in at a running offset.
    final int tlvSize = GetSize();
    if (0 == tlvSize)
      return buf;
    buf = new byte[tlvSize];

    int offset = 0;
    byte[] singleTlvBytes = null;
    SingleTLV singleTlv = null;
    for (Iterator it = mTlvList.iterator(); it.hasNext(); ) {
      singleTlv = (SingleTLV) it.next();
      singleTlvBytes = singleTlv.GetBuffer();

      if (null != singleTlvBytes) {
        System.arraycopy(singleTlvBytes, 0, buf, offset, singleTlvBytes.length);

        offset = offset + singleTlvBytes.length;
      } else {
        log("GetTlv singleTlv.GetBuffer return null");
      }
    }
    return buf;
  }

  public void SetTlv(final byte[] buffer) throws IllegalArgumentException {
    SetTlv(buffer, 0);
  }

  /**
   * Replaces all entries with those parsed from offsetPosition to the end of buffer. For a 10-byte
   * buffer holding a basic entry and then a non-basic one of length 2, the first parse consumes 4
   * bytes, the second consumes 6, and the offset reaches 10, which ends the loop.
   */
  public void SetTlv(final byte[] buffer, final long offsetPosition)
      throws IllegalArgumentException {
    long offset = offsetPosition;

    SingleTLV singleTlv = null;
    byte[] tempBytes = null;

    if (null == buffer) {
      throw new IllegalArgumentException("Must not pass byte[] equal to null");
    }
    // The list is cleared before parsing, so a malformed entry leaves only the entries parsed
    // before it while SetBuffer's exception propagates.
    mTlvList.clear();
    ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
    while (offset < buffer.length) {
      singleTlv = new SingleTLV();
      // Copies everything that remains so SetBuffer finds the entry at index 0; each copy costs
      // time in proportion to the rest of the buffer.
      tempBytes = new byte[(int) (buffer.length - offset)];
      byteBuf.position((int) offset);
      byteBuf.get(tempBytes, 0, tempBytes.length);
      singleTlv.SetBuffer(tempBytes);
      mTlvList.add(singleTlv);
      offset += singleTlv.GetSize();
    }
  }

  /**
   * Returns the value of the first entry whose type matches, or null when none does. Basic types
   * are stored without the format bit, so callers pass the plain type. A basic value comes back as
   * 2 big-endian bytes and a non-basic value as a copy.
   */
  public byte[] GetInfoByType(final short tlvType) {
    byte[] buf = null;
    for (Iterator it = mTlvList.iterator(); it.hasNext(); ) {
      SingleTLV singleTlv = (SingleTLV) it.next();
      if (singleTlv.GetType() == tlvType) {
        if (singleTlv.IsBasicValue()) {
          BasicTLV basicTlv = new BasicTLV();
          singleTlv.GetAttribute(basicTlv);
          buf = new byte[TLV_BASIC_SIZE];
          ByteBuffer byteBuf = ByteBuffer.wrap(buf);
          byteBuf.putShort(basicTlv.mValue);
        } else {
          NonBasicTLV nonbasicTlv = new NonBasicTLV();
          singleTlv.GetAttribute(nonbasicTlv);
          buf = nonbasicTlv.mValueBytes;
        }

        break;
      }
    }
    return buf;
  }

  /**
   * Total serialized length of all entries; it is 0 for an empty list, which GetTlv treats as
   * having nothing to write.
   */
  private int GetSize() {
    int size = 0;
    for (Iterator it = mTlvList.iterator(); it.hasNext(); ) {
      SingleTLV singleTlv = (SingleTLV) it.next();
      size += singleTlv.GetSize();
    }
    return size;
  }
};
