/*
 * String helpers for urls: MD5 folder keys, trimming the last path segment, and random text.
 */
package me.welvelor.hekrweb.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class UrlUtil {
    private static final String RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Lower-case hex MD5 of url; "" for an empty url.
     */
    public static String getUrlMD5(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            // The digest is taken over the UTF-8 bytes. %02x on a Byte prints a negative value
            // unsigned, so -1 becomes "ff" and the result is always 32 hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch turns a missing algorithm into
            // an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the last "/segment": "http://h/a/index.html" gives "http://h/a".
     */
    public static String deletingLastPathComponent(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int position = url.lastIndexOf('/');
        return position == -1 ? url : url.substring(0, position);
    }

    /**
     * length random letters and digits.
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits. A length of 0
            // gives "", and a negative length throws when the StringBuilder is made.
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }
}
