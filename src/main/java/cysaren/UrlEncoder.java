/*
 * Percent-encodes text for URLs. ASCII letters, digits, space and four marks are kept, with space
 * turned into '+'. Every other character is converted to bytes in the device encoding and written
 * as %XX in uppercase hex. The static block fills the safe table and takes the encoding from
 * microedition.encoding, or uses UTF-8 when that property is blank. When nothing is changed, the
 * input string itself is returned.
 */
package cysaren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * URL 百分号编码工具类
 *
 * 对 URL 中的非安全字符进行 % 编码（如空格 -> +，中文等非 ASCII 字符 -> %XX）。
 * 手机 J2ME 环境没有标准库的 URLEncoder，此类提供替代实现。
 */
public final class UrlEncoder {

    /**
     * Indexed by character code; only codes below 256 are looked up.
     */
    private static boolean[] safeCharTable = new boolean[256];
    private static String encoding = "";

    static {
        int i;
        for(i = 97; i <= 122; ++i)
            safeCharTable[i] = true;
        for(i = 65; i <= 90; ++i)
            safeCharTable[i] = true;
        for(i = 48; i <= 57; ++i)
            safeCharTable[i] = true;
        safeCharTable[32] = true;
        safeCharTable[45] = true;
        safeCharTable[95] = true;
        safeCharTable[46] = true;
        safeCharTable[42] = true;
        String property = System.getProperty("microedition.encoding");
	    if (property != null && property.trim().length() != 0) {
		    encoding = property;
	    } else {
		    encoding = "UTF-8";
	    }
    }

    private UrlEncoder() {}

    public static String encode(String  s) {
        return encodeWithCharset(s, encoding);
    }

	private static String encodeWithCharset(String s, String charset) {
		boolean needsEncoding = false;
		boolean charsetNeedsReset = false;
		int length = s.length();
		StringBuffer result = new StringBuffer(length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = null;

		try {
			// An unsupported charset falls back to the default encoding.
			writer = new OutputStreamWriter(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			try {
				writer = new OutputStreamWriter(bytes, encoding);
			} catch (UnsupportedEncodingException ignored) {
			}
		}
		for (int i = 0; i < length; i++ ) {
			char c;
			char next;
			// The < 256 test runs first, so the table index always stays in range.
			if ((c = s.charAt(i)) < 256 && safeCharTable[c]) {
				if (c == ' ') {
					c = '+';
					needsEncoding = true;
				}
				result.append(c);
				// After a safe character, the next unsafe one gets a fresh writer over the same
				// byte buffer.
				charsetNeedsReset = true;
			} else {
				try {
					if (charsetNeedsReset) {
						writer = new OutputStreamWriter(bytes, charset);
						charsetNeedsReset = false;
					}
					if (writer != null) {
						writer.write(c);
					}
					// 代理对的低位字符与高位字符一起写出
					if ( c >= 0xD800 && c <= 0xDBFF && i + 1 < length ) {
						next = s.charAt(i + 1);
						if (next >= 0xDC00 && next <= 0xDFFF) {
							writer.write(next);
							i++;
						}
					}
					writer.flush();
				} catch (IOException e) {
					// A character that fails to encode is dropped and the buffer is cleared.
					bytes.reset();
					continue;
				}
				byte[] bArray = bytes.toByteArray();
				for (int j = 0; j < bArray.length; ++j) {
					result.append('%');
					// E.g. byte 0xE4 is -28; >>4 gives -2, and &0xF turns that into 14, which maps
					// to 'e' and then 'E'. The low nibble 4 completes %E4.
					next = toHexDigit((bArray[j] >> 4) & 0xF, 16);
					if ( isAsciiLetter(next)) {
						next = (char) (next - 32);
					}
					result.append(next);
					next = toHexDigit(bArray[j] & 0xF, 16);
					if ( isAsciiLetter(next)) {
						next = (char) (next - 32);
					}
					result.append(next);
				}
				bytes.reset();
				needsEncoding = true;
			}
		}
		if (needsEncoding) {
			return result.toString();
		}
		return s;
	}

    private static boolean isAsciiLetter(char c) {
        return c >= 97 && c <= 122 || c >= 65 && c <= 90;
    }

    private static char toHexDigit(int i, int radix) {
        if (i < 16 && i >= 0) {
            if (i < 10) {
                return (char)(i + 48);
            } else {
                // 10 + 87 is 97, so 10-15 map to lowercase letters, which the caller shifts to
                // uppercase. Values outside 0-15 give char 0.
                return (char)(i + 87);
            }
        } else {
            return 0;
        }
    }

}
