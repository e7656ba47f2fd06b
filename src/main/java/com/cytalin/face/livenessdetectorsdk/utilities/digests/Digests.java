/*
 * Provides two independent static helpers: uppercase hex encoding of byte arrays, and MD5 hashing
 * of a string's UTF-8 bytes into lowercase hex. md5 formats its digest itself rather than calling
 * the encoder, and it logs any failure before rethrowing it as the checked HashException.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.digests;

import android.annotation.TargetApi;
import android.os.Build;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 一些数字加密相关辅助类
 */
public class Digests {
    /**
     * 数据 16进制 编码类
     */
    public static class HexEncoder {
        private static final char HEX_DIGITS[] = "0123456789ABCDEF".toCharArray();

        public static String encode(byte[] bytes) {
            final char[] hexChars = new char[2 * bytes.length];
            int pos = 0;
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                // Masking with 0x0F drops the sign bits that int promotion adds, so byte 0xA7
                // (-89) yields 'A' then '7'.
                hexChars[pos++] = HEX_DIGITS[(b >>> 4) & 0x0F];
                hexChars[pos++] = HEX_DIGITS[b & 0x0F];
            }
            return new String(hexChars);
        }
    }


    /**
     * MD5
     */
    public static class Md5Hasher {
        private static final String TAG = Md5Hasher.class.getSimpleName();

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public static String md5(String clearMsg) throws HashException {
            String encryptedMsg = "";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(clearMsg.getBytes(Charset.forName("UTF-8")));
                byte[] b = md.digest();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < b.length; i++) {
                    // OR-ing in 0x100 forces three hex digits, so dropping the first keeps a
                    // leading zero: byte 0x05 becomes "105", then "05".
                    buf.append(Integer.toHexString(0x01 << 8 | (0xff & b[i])).substring(1, 3));
                }
                encryptedMsg = buf.toString();
            } catch (Exception e) {
				LogUtil.e(TAG, "md5 encoding: ", e);
                // The cause is only logged, not attached, so callers see just this message.
                throw new HashException("Cannot generate MD5 hash string.");
            }
            return encryptedMsg;
        }

        public static class HashException extends Exception {
            public HashException() {
            }

            public HashException(String detailMessage) {
                super(detailMessage);
            }
        }
    }
}
