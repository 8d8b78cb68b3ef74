/*
 * Checks TLV serialization: attributes written with GetTlv parse back through SetTlv and are
 * walked in order with a TlvHandle. A type with the top bit set and a truncated byte stream are
 * both rejected with IllegalArgumentException.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class TLVTest
{
	@Test
	public void testRoundTripAndWalk()
	{
		TLV tlv = new TLV();
		tlv.AddAttribute(new TLV.BasicTLV((short) 7, (short) 42));
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 9, "abc".getBytes()));
		TLV read = new TLV();
		read.SetTlv(tlv.GetTlv());

		// A fresh handle points at the first attribute, and IsBasicValue tells which holder
		// GetAttribute should fill.
		TLV.TlvHandle handle = new TLV.TlvHandle();
		TLV.BasicTLV basic = new TLV.BasicTLV();
		assertTrue(read.IsBasicValue(handle));
		read.GetAttribute(handle, basic);
		assertEquals(7, basic.mType);
		assertEquals(42, basic.mValue);
		assertTrue(read.HasNextTlv(handle));
		read.NextTlv(handle);
		TLV.NonBasicTLV nonBasic = new TLV.NonBasicTLV();
		assertFalse(read.IsBasicValue(handle));
		read.GetAttribute(handle, nonBasic);
		assertEquals(9, nonBasic.mType);
		assertArrayEquals("abc".getBytes(), nonBasic.mValueBytes);
		assertFalse(read.HasNextTlv(handle));
		try {
			// Advancing past the last attribute throws instead of leaving the handle at the end.
			read.NextTlv(handle);
			fail("NextTlv must throw past the last attribute");
		} catch (IndexOutOfBoundsException e) {
			// expected
		}
		// GetInfoByType returns a basic value as two bytes, high byte first, so 42 gives {0, 42}.
		assertArrayEquals(new byte[] { 0, 42 }, read.GetInfoByType((short) 7));
	}

	@Test
	public void testRefusesFormatBitAndTruncatedStream()
	{
		TLV tlv = new TLV();
		try {
			tlv.AddAttribute(new TLV.BasicTLV((short) 0x8001, (short) 1));
			fail("a type with the top bit set must be refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 9, "abc".getBytes()));
		byte[] bTlv = tlv.GetTlv();
		try {
			// Dropping the final byte cuts the last value short, which SetTlv must detect.
			new TLV().SetTlv(Arrays.copyOf(bTlv, bTlv.length - 1));
			fail("a truncated stream must be refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
