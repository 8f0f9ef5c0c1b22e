/*
 * Encrypts and decrypts byte arrays with a 32-round cipher over pairs of 32-bit words. The four
 * key words come from the first 16 bytes of the key string, and the ciphertext can optionally be
 * Base64-wrapped. encrypt puts the plaintext length in slot 0 of an int packet, packs the bytes
 * big-endian after it, runs brew over each word pair and unpacks the packet to bytes. decrypt
 * reverses these steps and uses slot 0 to trim the padding.
 */
package com.obleria.droidlfv2.utils.crypto;

import com.obleria.droidlfv2.utils.codec.Base64;

public class TEA {
    private final static int CUPS = 32;
    private final static int SUGAR = 0x9E3779B9;
    /**
     * Starting sum for unbrew; it must equal the value sum reaches in brew after CUPS additions of
     * SUGAR, with int overflow, or the rounds would not run backwards in step.
     */
    private final static int UNSUGAR = 0xC6EF3720;

    private int[] keyWords = new int[4];
    private boolean base64;

    public TEA(String key, boolean base64) {

        this.base64 = base64;

        if (key == null || "".equals(key)) {
            throw new RuntimeException("Invalid key: Key was null or empty");
        }

        // Keys under 16 characters get a fixed prefix so the loop below has 16 bytes to read;
        // bytes past the sixteenth are ignored.
        if (key.length() < 16) {
            key = "0123456789012345_" + key;
        }
        byte[] keyBytes = key.getBytes();

        int i = 0;
        int j = 0;
        while (i < 4) {
            // Each key word is built little-endian from four consecutive bytes: byte j gives the
            // low 8 bits and byte j+3 the high 8.
            keyWords[i] = (keyBytes[j++] & 0xff) | (keyBytes[j++] & 0xff) << 8 |
                    (keyBytes[j++] & 0xff) << 16 | (keyBytes[j++] & 0xff) << 24;
            i++;
        }
    }

    public static void main(String args[]){
        TEA tea = new TEA("secret", true);
        String text = "true";
        String enc = new String(tea.encrypt(text.getBytes()));
        System.out.println(enc);
        byte[] deBytes = tea.decrypt(enc.getBytes());
        String de = new String(deBytes);
        System.out.println(de);
    }

    public byte[] encrypt(byte[] plain) {
        // One length slot plus two ints per started 8-byte block. For example, 5 bytes give 0 + 1
        // blocks, so 1*2+1 = 3 ints and 12 output bytes; pad bytes stay zero.
        int[] intPacket = new int[(plain.length / 8 + ((plain.length % 8 == 0) ? 0 : 1)) * 2 + 1];

        // brew starts at index 1, so this length slot is left as is and decrypt can read it after
        // unbrew.
        intPacket[0] = plain.length;
        pack(plain, intPacket, 1);
        brew(intPacket);

        byte[] bytesOutput = unpack(intPacket, 0, intPacket.length * 4);

        if (base64) {
            bytesOutput = Base64.encode(bytesOutput);
        }

        return bytesOutput;
    }

    public byte[] decrypt(byte[] encrypted) {
        if (base64) {
            encrypted = Base64.decode(encrypted);
        }

        // For output from encrypt, for example, 12 bytes give 3 ints: the length slot and one
        // encrypted pair.
        int[] intPacket = new int[(encrypted.length / 4)];
        pack(encrypted, intPacket, 0);
        unbrew(intPacket);
        return unpack(intPacket, 1, intPacket[0]);
    }

    // the encryption routine
    void brew(int[] data) {
        int n = data.length;
        int y, z, sum;
        int i = 1;
        // Walks the pairs (1,2), (3,4) and so on; data.length must be odd so each pair has a
        // second word, which encrypt's packet size guarantees.
        while (i < n) {
            y = data[i];
            z = data[i + 1];

            int cups = CUPS;
            sum = 0;
            while (cups-- > 0) {
                sum += SUGAR;
                y += ((z << 4) + keyWords[0] ^ z) + (z >>> 5 ^ sum) + keyWords[1];
                z += ((y << 4) + keyWords[2] ^ y) + (y >>> 5 ^ sum) + keyWords[3];
            }

            data[i] = y;
            data[i + 1] = z;
            i += 2;
        }
    }

    // the decryption routine
    void unbrew(int[] data) {
        int n = data.length;
        int y, z, sum;
        int i = 1;
        while (i < n) {
            y = data[i];
            z = data[i + 1];

            sum = UNSUGAR;
            // Undoes brew's rounds in reverse: z is restored before y, and sum steps down by SUGAR
            // after each round.
            for (int cups = CUPS; cups-- > 0; sum -= SUGAR) {
                z -= ((y << 4) + keyWords[2] ^ y) + (y >>> 5 ^ sum) + keyWords[3];
                y -= ((z << 4) + keyWords[0] ^ z) + (z >>> 5 ^ sum) + keyWords[1];
            }

            data[i] = y;
            data[i + 1] = z;
            i += 2;
        }
    }

    void pack(byte[] buffer, int[] intPacket, int position) {
        int i = position, q = 0;
        intPacket[i] = 0;
        for (int k = 0; k < buffer.length; k++) {
            // Big-endian: q goes 0, 8, 16, 24, so the first byte of each group of four lands in
            // the top 8 bits.
            intPacket[i] |= (buffer[k] & 0xff) << (24 - q);
            if (q == 24) {
                i++;
                q = 0;
                // Stops a write past the end when the buffer fills the last slot exactly.
                if (i < intPacket.length) {
                    intPacket[i] = 0;
                }
            } else {
                q = q + 8;
            }
        }
    }

    byte[] unpack(int[] a, int p, int l) {
        byte[] b = new byte[l];
        int i = p, q = 0;
        for (int j = 0; j < l; j++) {
            // Reads bytes in the same big-endian order pack used; l may stop mid-word, which is
            // how decrypt drops the padding.
            b[j] = (byte) ((a[i] >> (24 - (q * 8))) & 0xff);
            q++;
            if (q == 4) {
                i++;
                q = 0;
            }
        }
        return b;
    }
}
