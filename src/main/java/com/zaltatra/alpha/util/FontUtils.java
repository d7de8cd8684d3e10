/*
 * Maps between font size names, held as string resources, and numeric font scale factors. The two
 * public arrays are paired by index, so entry i of FONT_SIZE_NAME_IDS names entry i of
 * FONT_SCALE_VALUES.
 */
package com.zaltatra.alpha.util;

import android.content.Context;

import com.zaltatra.alpha.R;

public class FontUtils
{
   public static final int[] FONT_SIZE_NAME_IDS = { //
   R.string.font_size_small, //
                  R.string.font_size_normal, //
                  R.string.font_size_large, //
                  R.string.font_size_huge //
         };

   /**
    * The scales are kept in ascending order, which findNameByFontScale relies on, and this array
    * must stay the same length as FONT_SIZE_NAME_IDS.
    */
   public static final float[] FONT_SCALE_VALUES = { //
   0.85f, //
               1.0f, //
               1.15f, //
               1.3f //
         };

   public static float findFontScaleByName(String name, Context context)
   {
      float result = 0.0f;
      for (int i = 0; i < FONT_SCALE_VALUES.length; ++i)
      {
         // Compares against the resource text in the current locale, so the name must be given in
         // that locale; an unmatched name leaves the result at 0.0f rather than failing.
         if (context.getString(FONT_SIZE_NAME_IDS[i]).equals(name))
         {
            result = FONT_SCALE_VALUES[i];
            break;
         }
      }
      return result;
   }

   public static String findNameByFontScale(float fontScale, Context context)
   {
      String result = null;
      for (int i = 0; i < FONT_SCALE_VALUES.length; ++i)
      {
         // Rounds up to the first scale at least as large as fontScale: 1.1f gives the third name,
         // while 0.5f gives the first.
         if (FONT_SCALE_VALUES[i] >= fontScale)
         {
            result = context.getString(FONT_SIZE_NAME_IDS[i]);
            break;
         }
      }

      // if we are here this is because fontScale is greater than maximal value
      if (result == null)
      {
         result = context.getString(FONT_SIZE_NAME_IDS[FONT_SIZE_NAME_IDS.length - 1]);
      }

      return result;
   }
}
