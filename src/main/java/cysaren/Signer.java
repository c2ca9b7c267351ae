package cysaren;

import java.security.MessageDigest;

/**
 * Signs the payment form (signType 1): the MD5 digest of the UTF-8 text as upper-case hex. Uses
 * only the MessageDigest calls that the phones' SATSA crypto API also has.
 */
final class Signer {
	static String sign(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			// MD5 always yields 16 bytes. The digest(byte[], int, int) form writes the result into
			// this array.
			byte[] digest = new byte[16];
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, data.length);
			md.digest(digest, 0, digest.length);
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Each byte becomes two hex digits, high nibble first. The & 15 drops sign
				// extension, so byte -1 gives "FF".
				hex.append("0123456789ABCDEF".charAt((digest[i] >> 4) & 15)).append("0123456789ABCDEF".charAt(digest[i] & 15));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure gives an empty signature instead of an exception.
			return "";
		}
	}
}
