package cysaren;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import app.numeric.BitReader;

/** The bit format of the replies, as BitReader's Javadoc defines it. */
public class BitReaderTest {
	/** A reader of the bits written out as '0' and '1' (spaces for reading), the last byte padded with zeros. */
	static BitReader bits(String text) {
		return new BitReader(new DataInputStream(new ByteArrayInputStream(bytes(text))));
	}

	/** The bits written out as '0' and '1' (spaces for reading), the last byte padded with zeros. */
	static byte[] bytes(String text) {
		text = text.replace(" ", "");
		// Rounded up to whole bytes, so 22 bits need 3 bytes.
		byte[] bytes = new byte[(text.length() + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '1') {
				// Bit i sets bit 7 - i % 8 of its byte, most significant first.
				bytes[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return bytes;
	}

	/** The n low bits of the value, most significant first. */
	static String binary(long value, int n) {
		String text = "";
		for (int i = n - 1; i >= 0; i--) {
			// >>> keeps the two's-complement bits of negative values, so -5 in 8 bits gives
			// 11111011.
			text += (value >>> i) & 1;
		}
		return text;
	}

	@Test
	public void fieldsAreReadMostSignificantBitFirstAcrossByteBoundaries() throws Exception {
		BitReader r = bits("101 " + binary(93512, 18) + " 1");
		assertEquals(5, r.readBits(3, true));
		assertEquals(93512, r.readBits(18, true));
		assertEquals(1, r.readBits(1, true));
		// Past the data, the zero padding reads as 0.
		assertEquals(0, r.readBits(2, true));
	}

	@Test
	public void everyUnsignedBucketDecodesItsWholeRange() throws Exception {
		// Prefixes 0, 10 and 110 carry 4, 8 and 16 bits, each bucket starting after the one
		// before: 16 = 15 + 1, 272 = 16 + 256, 65807 = 272 + 65535. Prefix 111 carries a plain
		// 32-bit value.
		BitReader r = bits("0 0000  0 1111  10 00000000  10 11111111  110 " + binary(0, 16) + "  110 " + binary(65535, 16)
				+ "  111 " + binary(4000000, 32));
		int[] expected = { 0, 15, 16, 271, 272, 65807, 4000000 };
		for (int value : expected) {
			assertEquals(value, r.readValue(BitReader.COUNT, null, false));
		}
	}

	@Test
	public void everySignedBucketDecodesBothSignsAgainstItsBase() throws Exception {
		BitReader r = bits("0  10 " + binary(-5, 8) + "  10 " + binary(127, 8) + "  110 " + binary(-300, 16) + "  1110 "
				+ binary(-100000, 32) + "  1111 " + binary(1L << 40, 64) + "  1111 " + binary(-(1L << 40), 64) + "  10 "
				+ binary(7, 8) + "  10 " + binary(7, 8));
		// The single 0 bit yields the base itself, the 1000 passed in.
		assertEquals(1000, r.readValue(BitReader.PRICE, 1000, false));
		assertEquals(-5, r.readValue(BitReader.PRICE_DELTA, null, false));
		assertEquals(127, r.readValue(BitReader.VALUE, null, false));
		assertEquals(-300, r.readValue(BitReader.LEVEL_DELTA, null, false));
		assertEquals(-100000, r.readValue(BitReader.DATE_DAY, null, false));
		assertEquals(1L << 40, r.readNumber(BitReader.VOLUME, null, false).getValue());
		// With the flag true the base is added: 2^40 + (-2^36).
		assertEquals((1L << 40) - (1L << 36), r.readNumber(BitReader.AMOUNT, new app.numeric.ScaledNumber(-(1L << 36)), true).getValue());
		assertEquals(1007, r.readValue(BitReader.PRICE_OFFSET, 1000, false));
		// With the flag true the offset is subtracted from the base: 1000 - 7 = 993.
		assertEquals(993, r.readValue(BitReader.PRICE_OFFSET, 1000, true));
	}
}
