/*
 * Builds CodeSignTlv blocks, serializes them with GetCodeSignTlv and parses them back with
 * SetCodeSignTlv, checking the cookie test in IsValid and how a signature is found by path or by
 * file type.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeSignTlvTest
{
	private static final byte[] SIGNATURE = { 9, 8, 7 };

	@Test
	public void testBuildAndRead() throws Exception
	{
		CodeSignTlv csTlv = new CodeSignTlv(null);
		csTlv.AddCookie();
		csTlv.SetCert(new byte[] { 1 });
		csTlv.AddImCert(new byte[] { 2 });
		csTlv.SetSignature("/opt/bin/vpnsetup.sh", SIGNATURE);

		CodeSignTlv csRead = new CodeSignTlv(null);
		// Reading from the serialized bytes rather than from the builder shows that every field
		// survives the round trip.
		csRead.SetCodeSignTlv(csTlv.GetCodeSignTlv());
		assertTrue(csRead.IsValid());
		assertArrayEquals(new byte[] { 1 }, csRead.GetCert());
		assertArrayEquals(new byte[] { 2 }, csRead.GetImCert());
		// A path unrelated to the one the signature was filed under still returns the single
		// signature stored.
		assertArrayEquals(SIGNATURE, csRead.GetSignature("/any/file"));
		short sType = csRead.GetTlvFileTypeFromFile("/opt/bin/vpnsetup.sh");
		assertArrayEquals(SIGNATURE, csRead.GetSignatureForFileType(sType));
	}

	@Test
	public void testWrongCookieIsInvalid()
	{
		TLV tlv = new TLV();
		// The block's only attribute is type 1 with arbitrary content, which IsValid must reject.
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 1, "not the cookie".getBytes()));
		CodeSignTlv csTlv = new CodeSignTlv(null);
		csTlv.SetCodeSignTlv(tlv.GetTlv());
		assertFalse(csTlv.IsValid());
	}

	@Test
	public void testLegacySignatureTypeOnly()
	{
		CodeSignTlv csCookie = new CodeSignTlv(null);
		csCookie.AddCookie();
		TLV tlv = new TLV();
		tlv.SetTlv(csCookie.GetCodeSignTlv());
		// Signatures go in as raw attributes of types 103 and 110 after the cookie, and
		// GetSignature picks 103's value for /opt/bin/vpn and 110's for posturesetup.sh.
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 103, SIGNATURE));
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 110, new byte[] { 5 }));

		CodeSignTlv csTlv = new CodeSignTlv(null);
		csTlv.SetCodeSignTlv(tlv.GetTlv());
		assertTrue(csTlv.IsValid());
		assertArrayEquals(SIGNATURE, csTlv.GetSignature("/opt/bin/vpn"));
		assertArrayEquals(new byte[] { 5 }, csTlv.GetSignature("/opt/bin/posturesetup.sh"));
	}
}
