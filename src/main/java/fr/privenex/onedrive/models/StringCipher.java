package fr.privenex.onedrive.models;

import java.util.Random;

public class StringCipher {

    public static int randomValue() {
        return new Random().nextInt(75) + 1;
    }

    // XORs each char with (key & mask), the key growing by one per char
    public static String transform(String value, int key) {
        char[] chars = value.toCharArray();
        int len = chars.length;
        int mask = (4 << 4 + 1) - 1 ^ 0x20;
        for (int a = 0; a < len; a++) {
            chars[a] = (char) (chars[a] ^ key & mask);
            key += 1;
        }
        return String.valueOf(chars, 0, len);
    }

}
