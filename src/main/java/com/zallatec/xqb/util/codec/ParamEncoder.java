/*
 * Encodes request parameters by XOR-ing their UTF-8 bytes with a repeating fixed key and
 * Base64-encoding the result; decoding takes the reverse path. XOR with the same key byte undoes
 * itself, so encode and decode share one xor helper.
 */
package com.zallatec.xqb.util.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 请求参数编码（协议编码，不是加密保密手段）。
 *
 * Format (the backend stand-in mirrors it):
 * <pre>
 *   encode(text):
 *     bytes  = UTF-8 bytes of text
 *     bytes[i] ^= KEY[i % KEY.length]          KEY = ASCII bytes of "zallatec.xqb.param"
 *     result = android.util.Base64.DEFAULT of bytes
 *              (standard alphabet with '=' padding, a "\n" after every 76 characters and
 *               at the end; callers may strip the "\n")
 *   decode(text): the reverse; line breaks and other whitespace in text are ignored.
 * </pre>
 * In plain Java: {@code java.util.Base64.getMimeDecoder().decode(s)} then the same XOR.
 */
public class ParamEncoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final byte[] KEY = "zallatec.xqb.param".getBytes(UTF_8);

    public static String encode(String text) {
        // Null text is treated as empty.
        byte[] bytes = xor((text == null ? "" : text).getBytes(UTF_8));
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * @throws IllegalArgumentException if text is not Base64
     */
    public static String decode(String text) {
        byte[] bytes = Base64.decode(text == null ? "" : text, Base64.DEFAULT);
        // Decoded bytes that are not valid UTF-8 become replacement characters rather than an
        // error.
        return new String(xor(bytes), UTF_8);
    }

    /**
     * Mutates the given array in place and returns it. Position i uses key byte i modulo the key
     * length, so with key length k, byte k+2 uses key byte 2.
     */
    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        }
        return bytes;
    }
}
