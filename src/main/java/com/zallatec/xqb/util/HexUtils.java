/*
 * Helpers for hex text and byte framing: converting between byte arrays and hex strings, XOR
 * checksums, and splitting a hex string into frames delimited by 7e. hexToBytes builds on
 * combineHexNibbles, one character pair at a time.
 */
package com.zallatec.xqb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexUtils {
    /**
     * 将高低位合并为一个字节
     * <p/>
     * 高位字节 在高位
     *
     * @param left  高位的十六进制字符
     * @param lower 低位的十六进制字符
     */
    public static byte combineHexNibbles(byte left, byte lower) {
        byte val = 0;
        try {
            Byte high = Byte.decode("0x" + new String(new byte[]{left}));
            Byte low = Byte.decode("0x" + new String(new byte[]{lower}));

            // low is below 16, so the XOR gives the same result as an OR: the characters 7 and e
            // give 0x70 ^ 0x0E = 0x7E.
            val = (byte) ((high << 4) ^ low);
        } catch (Exception e) {
            e.printStackTrace();
            val = Byte.parseByte("");
        }

        return val;
    }

    /**
     * 将字节数据转换为以空格分隔的16进制字符串
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF avoids sign extension, and single digits get a leading zero, so
            // bytes 0x0A and -1 become 0a ff followed by a trailing space.
            String byteHex = Integer.toHexString(b[n] & 0xFF);
            if (byteHex.length() == 1) {
                byteHex = "0" + byteHex;
            }

            sb.append(byteHex);
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * 将10进制byte转换为两位16进制数
     *
     * @param separator 每个字节后追加的分隔符
     */
    public static String toFormattedHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The separator becomes part of the format pattern, so a % in it is read as a format
            // directive; it is also appended after the last byte.
            sb.append(String.format("%02X" + separator, b));
        }
        return sb.toString();
    }

    /**
     * 16进制串转字节数组
     */
    public static byte[] hexToBytes(String s) {
        // An odd-length string drops its last character: 7e0 gives a single byte, 0x7E.
        int sz = s.length() / 2;
        byte[] buf = new byte[sz];
        byte[] bs = s.getBytes();
        for (int i = 0; i < sz; i++) {
            buf[i] = HexUtils.combineHexNibbles(bs[i * 2], bs[i * 2 + 1]);
        }
        return buf;
    }

    /**
     * 异或运算
     */
    public static byte xor(byte b1, byte b2) {
        return (byte) (b1 ^ b2);
    }

    /**
     * 异或校验
     */
    public static byte xorChecksum(byte[] datas){
        // Needs at least one byte, because an empty array throws here; the bytes 0x01, 0x02 and
        // 0x04 give 0x07.
        byte result = datas[0];
        for(int i=1; i< datas.length; i++){
            result = xor(result, datas[i]);
        }
        return result;
    }

    /**
     * 将16进制字符串按帧分割
     */

    public static List<String> splitFrames(String hex) {
        List<String> datas = null;
        if (0 == 0) {
            datas = new ArrayList<String>();
        }
        Pattern pt = Pattern.compile("7e");
        int start = 0;
        int end = 0;
        int times = 0;

        Matcher m = pt.matcher(hex);
        while (m.find()) {
            // a "7e" that starts inside a byte (e.g. 57 e0) is no delimiter
            if (m.start() % 2 != 0) continue;
            times++;
            if (times == 1) {
                start = m.start();
            }

            // The second delimiter closes a frame that keeps both 7e markers. The rest of the
            // string is then rescanned, so a closing 7e never also opens the next frame. For
            // 7e01027e7e037e the result is 7e01027e and 7e037e; any text before the first 7e and
            // an unpaired trailing 7e are dropped.
            if (times == 2) {
                end = m.start();

                datas.add(hex.substring(start, end + 2));
                times = 0;
                // end + 2 is even, so offsets in the new remainder keep the byte alignment that
                // the parity check relies on.
                hex = hex.substring(end + 2, hex.length());
                m = pt.matcher(hex);
            }
        }
        return datas;
    }


}
