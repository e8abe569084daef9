/*
 * Hashes a string with SHA-1 and returns the digest as lowercase hex: 20 bytes give 40 characters.
 * Returns null if the platform has no SHA-1 provider, and throws on a null input.
 */
package readtv.ghs.tv.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
    /**
     * 加密获取SHA序列
     */
    public static String getSha(String para) {
        String shaValue = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Hashed as UTF-8 whatever the platform default charset is.
            md.update(para.getBytes(Charset.forName("UTF-8")));
            byte[] sign = md.digest();
            shaValue = convertToHex(sign);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return shaValue;
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The high nibble is written first. The loop body runs exactly twice, since two_halfs
            // is 0 and then 1, and the second pass uses the low nibble. For example, byte 0xAB
            // (-85) sign-extends, but the mask leaves 10, giving 'a', and then 11 gives 'b'.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                // Values 0..9 map to '0'..'9' and 10..15 map to 'a'..'f'.
                buf.append(halfbyte >= 0 && halfbyte <= 9 ? (char) ('0' + halfbyte) :
                        (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
