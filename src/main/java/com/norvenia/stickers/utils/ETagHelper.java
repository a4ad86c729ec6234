/*
 * Fetches a URL's ETag header without quotes and computes a file's MD5 as lowercase hex, returning
 * null on failure instead of throwing.
 */
package com.norvenia.stickers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ETagHelper {

    private static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * One digest shared by all callers and guarded by synchronizing on it. It is null if the MD5
     * algorithm is unavailable, and computeFileMd5 then ends in a caught NullPointerException and
     * returns null.
     */
    private static final MessageDigest md5Digest;

    static {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md5 = null;
        }
        md5Digest = md5;
    }

    public static String fetchETag(String uriString) {

        HttpURLConnection connection = null;
        try {
            final URL url = new URL(uriString);
            connection = (HttpURLConnection) url.openConnection();
            // A missing header makes getHeaderField return null, and the resulting exception
            // yields null. Quotes are removed wherever they appear, so "abc123" becomes abc123.
            return connection.getHeaderField("ETag").replace("\"", "");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            Utils.disconnectQuietly(connection);
        }
    }

    public static String computeFileMd5(File file) {
        InputStream fis = null;
        try {
            byte[] bytes;
            // Reset, read and digest happen under one lock so concurrent calls cannot mix bytes
            // from different files.
            synchronized (md5Digest) {
                md5Digest.reset();
                fis = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = fis.read(buffer)) != -1) {
                    md5Digest.update(buffer, 0, n);
                }

                bytes = md5Digest.digest();
            }

            return toHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits of negative bytes, so the byte 0xAB
            // writes a then b; a 16-byte MD5 gives 32 characters.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[(b & 0x0f)]);
        }
        return sb.toString();
    }

}
