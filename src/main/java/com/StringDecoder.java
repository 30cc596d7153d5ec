package com;

public class StringDecoder {
    /**
     * XOR-decode a byte array in place using a repeating key and return a String.
     *
     * @param encrypted the XOR-encoded input bytes, overwritten with the decoded bytes
     * @param key       the decryption key
     * @return the decoded string
     */
    public static String decode(byte[] encrypted, String key) {
        int len = encrypted.length;
        int keyLen = key.length();
        for (int i = 0; i < len; i++) {
            encrypted[i] ^= (byte) key.charAt(i % keyLen);
        }
        return new String(encrypted);
    }
}
