package com.branonex.ksw_dashboard.util;

import java.util.HashMap;
import java.util.Map;

public class HexUtil {
    private static final Map<Integer, Object> cache = new HashMap<>();

    /**
     * Null or empty input gives null. For example, {10, -1} gives "0x0a 0xff ", trailing space
     * included.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 stops negative bytes from sign-extending.
            String strTemp = Integer.toHexString(bytes[i] & 255);
            md5str.append("0x");
            if (strTemp.length() < 2) {
                md5str.append(0);
            }
            md5str.append(strTemp + " ");
        }
        return md5str.toString();
    }
}
