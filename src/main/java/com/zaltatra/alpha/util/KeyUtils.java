/*
 * Converts numeric keys to a scrambled display form and back. The display key is the real key plus
 * 100, with each decimal digit replaced through one of three digit permutations, followed by one
 * final digit saying which permutation was used.
 */
package com.zaltatra.alpha.util;

public class KeyUtils
{
   private static final char[] perm0 = { '0', '7', '5', '4', '1', '8', '3', '2', '9', '6' };
   private static final char[] perm1 = { '0', '6', '4', '1', '8', '7', '2', '5', '3', '9' };
   private static final char[] perm2 = { '0', '9', '8', '4', '5', '6', '2', '1', '3', '7' };
   private static final char[][] perms = { perm0, perm1, perm2 };

   public static long getDisplayKey(long realKey)
   {

      // The permutation is chosen by the key modulo 3: realKey 5 gives index 2 and the string
      // "105", whose digits go through perm2 before "2" is appended.
      int index = (int) (realKey % perms.length);
      char[] perm = perms[index];

      // Make sure the key has at least 3 digits.
      String realKeyString = String.valueOf(realKey + 100);

      String result = "";
      for (int i = 0; i < realKeyString.length(); ++i)
      {
         int digit = Character.digit(realKeyString.charAt(i), 10);
         result = result + perm[digit];
      }
      result = result + index;
      return Long.valueOf(result);
   }

   public static long getRealKey(long displayKey) throws NumberFormatException
   {
      // Every permutation maps 0 to '0', and the leading digit of realKey+100 is nonzero, so a
      // display key keeps all its digits plus the index digit; anything below 1000 cannot have
      // come from getDisplayKey.
      if (displayKey < 1000)
      {
         throw new NumberFormatException();
      }

      String displayKeyString = String.valueOf(displayKey);

      int length = displayKeyString.length();

      int index = Character.digit(displayKeyString.charAt(length - 1), 10);

      if (index >= perms.length)
      {
         throw new NumberFormatException();
      }

      String result = "";

      char[] perm = perms[index];

      for (int i = 0; i < length - 1; ++i)
      {
         // Inverts the permutation by finding the position that holds this character; that
         // position is the original digit.
         for (int j = 0; j < perm.length; ++j)
         {
            if (perm[j] == displayKeyString.charAt(i))
            {
               result = result + j;
               break;
            }
         }
      }
      long res = Long.valueOf(result) - 100;

      return res;
   }
}
