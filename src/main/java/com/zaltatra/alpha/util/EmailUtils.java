package com.zaltatra.alpha.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * toLowerCase() below uses the default locale; this annotation silences the lint warning about
 * that.
 */
@SuppressLint("DefaultLocale")
public class EmailUtils
{
   private static final String     CONTACT_EMAIL       = "contact@mail.example";
   private static final String     SUBJECT_PREFIX      = "Zikk user: ";
   private static final String     TITLE               = "Contact us";
   private static final String     MAIL                = "mail";
   private static final String     ERROR_REPORT_PREFIX = "ERROR REPORT";

   /*
    * This method opens a chooser to send the given message, with the subject
    * prefix, to the application email address. Email applications recognized
    * here are those whose package or activity name contains "mail".
    */
   public static boolean sendEmail(Context context, String subject, String message)
   {
      List<Intent> targetedIntents = new ArrayList<Intent>();
      Intent emailIntent = new Intent(Intent.ACTION_SEND);

      emailIntent.setType("text/plain");
      List<ResolveInfo> resInfo = context.getPackageManager()
                                        .queryIntentActivities(emailIntent, 0);

      // No activity handles ACTION_SEND, so no chooser is started.
      if (resInfo.isEmpty())
      {
         return false;
      }

      for (ResolveInfo resolveInfo : resInfo)
      {
         String packageName = resolveInfo.activityInfo.packageName;
         // Only apps whose package or activity name contains "mail", in any letter case, get a
         // targeted intent. Other share targets never appear in the chooser.
         if (packageName.toLowerCase().contains(MAIL)
                || resolveInfo.activityInfo.name.toLowerCase().contains(MAIL))
         {
            Intent targetedIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedIntent.setType("text/plain");
            targetedIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[] { CONTACT_EMAIL });
            targetedIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                    SUBJECT_PREFIX + subject);
            targetedIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // Pins the intent to this one package, so each chooser entry opens that app only.
            targetedIntent.setPackage(packageName);
            targetedIntents.add(targetedIntent);
         }
      }

      int size = targetedIntents.size();
      if (size > 0)
      {
         // The last intent becomes the chooser's main target and the rest are passed as initial
         // intents, so each match appears once. With a single match the initial-intents array is
         // empty.
         Intent chooserIntent = Intent.createChooser(targetedIntents.remove(size - 1),
                                                     TITLE);
         chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                             targetedIntents.toArray(new Parcelable[] {}));
         context.startActivity(chooserIntent);
         return true;
      }
      return false;
   }

   /*
    * This method sends an error report to the application email address
    * through the suitable email applications installed on the device.
    * 
    * Note: Message contains stack trace for the supplied Throwable.
    */
   public static boolean sendErrorReport(Context context, Throwable ex)
   {
      final StringWriter errorResult = new StringWriter();
      final PrintWriter printWriter = new PrintWriter(errorResult);
      ex.printStackTrace(printWriter);

      // The subject becomes "Zikk user: ERROR REPORT" and the body is the full stack trace text.
      return sendEmail(context, ERROR_REPORT_PREFIX, errorResult.toString());
   }
}
