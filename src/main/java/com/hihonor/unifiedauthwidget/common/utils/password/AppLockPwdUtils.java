/*
 * Hashes a lock password in two stages. pbkdf2Encrypt appends a pepper to the UTF-8 password bytes
 * and hashes that buffer with SHA-256 through encryptStringSha256, which yields lowercase hex. It
 * then passes the hex to Pbkdf2EncryptUtils.generateStrongPasswordHash along with the caller's
 * salt and work factor. Separately, clearString overwrites a String's backing character array by
 * reflection, so a password held in a String can be wiped in place.
 */
package com.hihonor.unifiedauthwidget.common.utils.password;

import android.text.TextUtils;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * AppLockPwdUtils
 *
 */
public class AppLockPwdUtils {
    public static final String TAG = "AppLockPwdUtils";

    public static final int TRANSFORM_RADIX = 16;

    public static final int MAX_INTEGER = 0xFF;

    public static final int DEFAULT_ADD_INTEGER = 0x100;

    // byte[]转string时需要舍弃的起始字符串
    public static final int BRGIN_INDEX = 1;

    public static final int ROM_10_0 = 21;

    public static final int ROM_10_1 = 23;

    /**
     * 清空string
     *
     * @param string 待清空的密码string
     */
    public static void clearString(String string) {
        if (TextUtils.isEmpty(string)) {
            return;
        }
        try {
            Field valueField = String.class.getDeclaredField("value");
            valueField.setAccessible(true);
            Object valueObj = valueField.get(string);
            // When the backing value is not a char[], the method returns without changing
            // anything.
            char[] valueArray = valueObj instanceof char[] ? (char[]) valueObj : null;
            if (valueArray == null) {
                return;
            }
            // Overwrites every character in place with '0', so every reference to this same String
            // object now reads as zeros.
            Arrays.fill(valueArray, '0');
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException exception) {
            Logger.error(TAG, "clearString exception");
        }
    }

    /**
     * 加盐密码SHA 256加密
     *
     * @param password 密码
     * @return sha256 加密后的十六进制字符串
     */
    public static String encryptStringSha256(byte[] password) {
        final StringBuilder sb = new StringBuilder();

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(password);
            byte[] shaPwd = messageDigest.digest();
            // Each digest byte becomes exactly two hex digits. Masking gives 0..255 and adding
            // 0x100 gives 256..511, whose base-16 form always has three digits starting with '1';
            // substring(1) drops that '1'. For example, 0x0A becomes 266, then "10a", then "0a",
            // so the 32-byte digest yields 64 characters.
            for (byte intShaPwd : shaPwd) {
                // 采用Integer转16进制字符串，且把byte和负数采取相同方式转string
                // 95 ==> 5f
                // -96 ==> a0
                sb.append(Integer.toString((intShaPwd & MAX_INTEGER) + DEFAULT_ADD_INTEGER, TRANSFORM_RADIX)
                        .substring(BRGIN_INDEX));
            }
        } catch (NoSuchAlgorithmException ignore) {
            // If SHA-256 is unavailable the builder is still empty and "" is returned.
            // pbkdf2Encrypt would then pass "" on, and generateStrongPasswordHash rejects that
            // with an empty array.
            Logger.info(TAG, "encryptStringSha256 NoSuchAlgorithmException");
        }
        return sb.toString();
    }

    /**
     * pbkdf2加密
     *
     * @param password   密码
     * @param pepperByte pepper byte数组
     * @param salt       salt
     * @param workFactor 加密轮次
     * @return pbkdf2加密后的byte[]数组
     */
    public static byte[] pbkdf2Encrypt(String password, byte[] pepperByte, byte[] salt, int workFactor) {
        // A missing password, pepper or salt yields an empty array instead of a hash, so callers
        // must treat length 0 as failure.
        if (TextUtils.isEmpty(password) || pepperByte == null || pepperByte.length == 0 || salt == null || salt.length == 0) {
            return new byte[0];
        }
        byte[] passwordByte = password.getBytes(StandardCharsets.UTF_8);
        // 拼接password和pepper
        byte[] hashPwdByte = new byte[passwordByte.length + pepperByte.length];
        // The buffer holds the password bytes first and the pepper after them. For example, a
        // 4-byte password and a 16-byte pepper give a 20-byte buffer with the pepper starting at
        // offset 4.
        System.arraycopy(passwordByte, 0, hashPwdByte, 0, passwordByte.length);
        System.arraycopy(pepperByte, 0, hashPwdByte, passwordByte.length, pepperByte.length);
        // 先sha256 加密
        String hashPwdByteStr = encryptStringSha256(hashPwdByte);
        // pbkdf2encrypt加密排序
        return Pbkdf2EncryptUtils.generateStrongPasswordHash(hashPwdByteStr, salt, workFactor);
    }
}
