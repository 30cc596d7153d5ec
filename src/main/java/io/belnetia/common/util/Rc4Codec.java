/*
 * Decrypts a hex-encoded string with the RC4 stream cipher. decryptHex turns hex pairs into bytes
 * through hexToBytes, and crypt XORs each byte with a keystream. That keystream comes from a
 * 256-byte permutation that initKeyState builds from the key string.
 */
package io.belnetia.common.util;

import static com.StringDecoder.decode;

import java.io.UnsupportedEncodingException;

public class Rc4Codec {
    public static final String encodingName = decode(new byte[]{}, "");

    /**
     * A null source or key returns null. The decrypted bytes become a String in the platform
     * default charset.
     */
    public static String decryptHex(String source, String key) {
        if (source == null || key == null) return null;
        return new String(crypt(hexToBytes(source), key));
    }

    private static byte[] initKeyState(String keyValue) {
        byte[] key = keyValue.getBytes();
        byte[] keyState = new byte[256];

        int i = 0;
        while (i < 256) {
            keyState[i] = (byte) i;
            i++;
        }

        // An empty key yields null rather than a key schedule.
        if ((key == null) || (key.length == 0)) return null;

        i = 0;
        int j = 0;
        while (i < 256) {
            // Key-scheduling step: j accumulates the key byte (the key cycles through i %
            // key.length) plus the current state byte. Because + binds tighter than &, the whole
            // sum is masked to 0..255. The 0xFF masks also turn Java's signed bytes into unsigned
            // values before adding.
            j = (0xFF & key[(i % key.length)]) + (0xFF & keyState[i]) + j & 0xFF;
            byte swap = keyState[i];

            keyState[i] = keyState[j];
            keyState[j] = swap;

            i++;
        }

        return keyState;
    }

    private static byte[] hexToBytes(String hex) {
        // An odd-length input silently drops its last hex digit, because the integer division
        // truncates.
        int keyStreamLen = hex.length() / 2;
        byte[] keyStream = new byte[keyStreamLen];

        byte[] hexArray = null;
        try {
            hexArray = hex.getBytes(decode(new byte[]{}, ""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < keyStreamLen; i++)
            keyStream[i] = (byte) hexPairToByte(hexArray[(i * 2)], hexArray[(i * 2 + 1)]);

        return keyStream;
    }

    /**
     * Each hex digit byte is parsed on its own with Byte.decode. The high digit's value is shifted
     * left four bits and XORed with the low one, so digit values 4 and 1 combine to 0x41.
     */
    private static byte hexPairToByte(byte high, byte low) {
        return (byte)(
                ((char)(
                        Byte.decode(decode(new byte[]{}, "") + new String(new byte[]{high})).byteValue()
                ) << 4)
                        ^ (char)(
                        Byte.decode(decode(new byte[]{}, "") + new String(new byte[]{low})).byteValue()
                )
        );
    }

    private static byte[] crypt(byte[] text, String keyValue) {
        // The state is rebuilt on every call, so each decryption starts the keystream from its
        // beginning.
        byte[] keyState = initKeyState(keyValue);

        byte[] result = new byte[text.length];

        int i = 0;
        int j = 0;

        // Output loop: i advances by one, and j moves by the state byte at i. The two entries are
        // swapped, and the input byte is XORed with the state at (state[i] + state[j]) mod 256.
        // The same operation both encrypts and decrypts.
        for (int n = 0; n < text.length; n++) {
            i = i + 1 & 0xFF;
            j = (0xFF & keyState[i]) + j & 0xFF;

            byte swap = keyState[i];

            keyState[i] = keyState[j];
            keyState[j] = swap;

            int k = (0xFF & keyState[i]) + (0xFF & keyState[j]) & 0xFF;

            result[n] = (byte)(text[n] ^ keyState[k]);
        }

        return result;
    }
}
