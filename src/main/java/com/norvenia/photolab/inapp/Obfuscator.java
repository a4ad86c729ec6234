/*
 * Two-way string transform keyed by a file name; the reverse may throw.
 */
package com.norvenia.photolab.inapp;

interface Obfuscator {
    /**
     * 加密
     */
    String obfuscate(String original, String fileName);

    /**
     * 解密
     */
    String unobfuscate(String obfuscated, String fileName) throws Exception;
}
