/*
 * Formats a byte array as space-separated, "0x"-prefixed two-digit lowercase hex. For example,
 * {10, -1} becomes "0x0a 0xff ", including a trailing space. Null or empty input returns null.
 */
package com.branonex.ksw_dashboard.util;

import java.util.HashMap;
import java.util.Map;

public class HexUtil {
    private static final Map<Integer, Object> cache = new HashMap<>();

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns a negative byte into 0–255, so -1 prints as "ff" rather than
            // a sign-extended int.
            String hex = Integer.toHexString(bytes[i] & 255);
            hexString.append("0x");
            if (hex.length() < 2) {
                // Pads single-digit values, so 10 prints as "0a".
                hexString.append(0);
            }
            hexString.append(hex + " ");
        }
        return hexString.toString();
    }
}
