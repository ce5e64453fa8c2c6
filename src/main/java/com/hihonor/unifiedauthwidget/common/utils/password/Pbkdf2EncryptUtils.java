/*
 * Derives a PBKDF2-HMAC-SHA1 key and packages it as a UTF-8 record of the form
 * "iterations:saltHex:hashHex", using bytes2Hex for both hex fields. Separately, getSalt draws 16
 * random bytes from SecureRandom and returns them as Arrays.toString text.
 */
package com.hihonor.unifiedauthwidget.common.utils.password;

import android.text.TextUtils;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2加密工具方法类
 *
 */

public class Pbkdf2EncryptUtils {
    public static final String ENCRYPT_ALGORITHM = "PBKDF2WithHmacSHA1";

    public static final int HEX = 16;

    public static final int PBE_KEY_LENGTH = 256;

    public static final int SALT_LENGTH = 16;

    public static final String COLON = ":";

    /**
     * These three indices match the colon-separated fields written by generateStrongPasswordHash:
     * iterations, then salt hex, then hash hex.
     */
    public static final int INDEX_FIRST_PART = 0;

    public static final int INDEX_SALT_PART = 1;

    public static final int INDEX_HASH_PART = 2;

    public static final int MIN_PARTS_NUM = 3;

    public static final int MIN_ITERATION_NUMS = 10000;

    public static final int BYTE_TO_BIT_FACTOR = 8;

    public static final int HEX_TO_BYTE_FACTOR = 2;

    public static final int BYTE_MASK = 0xFF;

    public static final String TAG = "Pbkdf2EncryptUtils";

    /**
     * pbkdf2加密
     *
     * @param password 输入字符串
     * @param salt     盐值
     * @param iters    迭代轮次
     * @return 加密密钥
     */
    public static byte[] generateStrongPasswordHash(String password, byte[] salt, int iters) {
        // salt is dereferenced without a null check, so callers must pass a non-null array; an
        // empty salt or an empty password returns an empty array.
        if (TextUtils.isEmpty(password) || salt.length == 0) {
            Logger.error(TAG, "error plaintextHash is empty");
            return new byte[0];
        }

        char[] chars = password.toCharArray();
        // PBE_KEY_LENGTH is in bits, so the derived key is 32 bytes, which bytes2Hex turns into 64
        // hex characters.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iters, PBE_KEY_LENGTH);
        try {
            SecretKeyFactory skf = SecretKeyFactory.getInstance(ENCRYPT_ALGORITHM);
            byte[] hash = skf.generateSecret(spec).getEncoded();
            // For example, 10000 iterations, a 16-byte salt and the 32-byte key give "10000:" plus
            // 32 hex, a colon, then 64 hex, which is 103 characters in all.
            String formatString = iters + COLON + bytes2Hex(salt) + COLON + bytes2Hex(hash);
            return formatString.getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "SecretKeyFactory NoSuchAlgorithmException error!");
        } catch (InvalidKeySpecException e) {
            Logger.error(TAG, "SecretKeyFactory InvalidKeySpecException error!");
        }

        // This is reached only after a logged exception; the empty array signals failure just as
        // the input check does.
        return new byte[0];
    }

    public static String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string.
        if (bytes == null) {
            return sb.toString();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0..255 first. Values below 16 produce one
            // digit and get a leading '0', so 0x05 becomes "05" and 0xAB becomes "ab".
            String str = Integer.toHexString(BYTE_MASK & bytes[i]);
            if (str.length() == 1) {
                sb.append("0");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 生成盐值salt
     *
     * @return 盐值
     */
    public static String getSalt() {
        SecureRandom random = null;
        try {
            // If the named SHA1PRNG algorithm is missing, it falls back to the default
            // SecureRandom, so a salt is still generated.
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "getSalt NoSuchAlgorithmException");
            random = new SecureRandom();
        }
        // 生成随机盐值
        final byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        // Returns the signed decimal list text, such as "[12, -3, ...]", rather than hex or the
        // raw bytes.
        return Arrays.toString(salt);
    }
}
