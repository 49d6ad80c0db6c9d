package fr.privenex.onedrive;

import java.util.Random;

/**
 * Symmetric XOR transform: the mask works out to 95, and each character is XORed with (key & 95)
 * while the key grows by one. Running it twice with the same starting key restores the text.
 */
public class XorCipher {
   // XOR-decodes a string with a key that increases for each character
   public static String transform(int key, String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int index = 0;
      byte base = 32;
      int mask = base ^ (4 << 1 + 4) - 1;
      while (index != length) {
         chars[index] = (char)(chars[index] ^ key & mask);
         ++key;
         ++index;
      }

      return String.valueOf(chars, 0, length);
   }

   public static int randomValue() {
      // Gives 1 to 75 inclusive.
      return new Random().nextInt(75) + 1;
   }
}
