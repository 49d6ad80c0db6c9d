package fr.privenex.onedrive.models;

import java.util.Random;

public class StringCipher {

    public static int randomValue() {
        Random random = new Random();
        return random.nextInt(75) + 1;
    }

    // XORs each char with (key & mask), the key growing by one per char
    public static String transform(String value, int key) {
        char[] chars = value.toCharArray();
        int len = chars.length;
        char[] buf = chars;
        int mask = (4 << 4 + 1) - 1 ^ 0x20;
        for (int a = 0; a < len; a++) {
            int i = buf[a];
            char hex = (char) (i ^ key & mask);

            key += 1;

            buf[a] = hex;
        }
        return String.valueOf(buf, 0, len);
    }

}
