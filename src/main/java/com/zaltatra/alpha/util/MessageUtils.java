/*
 * Builds the outgoing protocol message objects from setup and device information, and encodes and
 * decodes the optional extras those messages carry. Each create method copies its arguments onto a
 * fresh message. createSetupMessage and createSysInfoMessage also flatten lists into strings and
 * attach extras under two-character codes through encodeOptionalField. decodeOptionalFields reads
 * a string of such extras back into a code-to-value map, using the same widths for the code and
 * length parts. The constant quick action table is the only shared state.
 */
package com.zaltatra.alpha.util;

import android.os.Build;
import android.util.Log;

import com.zaltatra.alpha.msg.CheckMessage;
import com.zaltatra.alpha.msg.DownloadMessage;
import com.zaltatra.alpha.msg.GetMessage;
import com.zaltatra.alpha.msg.LoginMessage;
import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.msg.SimpleMessage;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.msg.UpdateGcmIdMessage;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.DisplaySettings;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.LocationServicesSettings;
import com.zaltatra.alpha.settings.MediaFileInfo;
import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.Volume;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.settings.WifiInformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageUtils
{
   /**
    * Widths used by decodeOptionalFields: each extra is a two-character code, then a three-digit
    * length, then that many value characters. encodeOptionalField uses the same length width.
    */
   private static final int          OPTIONAL_FIELD_CODE_SIZE        = 2;
   private static final int          OPTIONAL_FIELD_LENGTH_PART_SIZE = 3;
   private static final String       TAG                             = MessageUtils.class.toString();

   /**
    * Looks up quick actions by two-character code. It is filled once in the static block and is
    * mutable, since it is a plain public HashMap.
    */
   public static final Map<String, QuickAction> QUICK_ACTIONS_MAP = new HashMap<String, QuickAction>();

   static
   {
      QUICK_ACTIONS_MAP.put("00", QuickAction.ADD_CONTACTS);
      QUICK_ACTIONS_MAP.put("01", QuickAction.DOWNLOAD_APPS);
      QUICK_ACTIONS_MAP.put("02", QuickAction.SHARE_FILES);
   }

   public static enum MessageType
   {
      SETUP, CHECK, DOWNLOAD, GET, PUSH, LOGIN, PLAIN, INFO, UPDATE_GCM_ID, QUICK_ACTION
   }

   public static enum QuickAction
   {
      ADD_CONTACTS, DOWNLOAD_APPS, SHARE_FILES
   }

   /**
    * The constant names become the message content through toString() in createSimpleMessage, so
    * renaming a constant changes the text sent.
    */
   public static enum SimpleMessageType
   {
      OFFER, ACCEPT, REJECT, ABORT
   }

   public static enum SendResult
   {
      OK, AUTHENTICATION_ERROR, OTHER_SIDE_NOT_REGISTRERED, TEMPORARY_ERROR, UNRECOVERABLE_ERROR
   }

   public static enum RegitsrationResult
   {
      OK, VERIFICATION_CODE_MISATCH, NO_MATCHING_REGISTRATION_REQUEST
   }

   /**
    * Types of SysInfo messages
    */
   public static enum InfoMessageType
   {
      /**
       * The constant name is written as the message type through toString() in
       * createSysInfoMessage.
       */
      REQUEST, RESPONSE
   }

   public static NewSetupMessage createSetupMessage(String sessionId, long dstId, String dstName, Setup setup)
   {
      NewSetupMessage message = new NewSetupMessage();

      message.setSessionId(sessionId);
      message.setDstId(dstId);
      message.setDstName(dstName);
      message.setBluetoothEnabled(setup.isBluetoothEnabled());

      LocationServicesSettings locationServicesSettings = setup.getLocationServicesSettings();
      message.setGpsEnabled(locationServicesSettings.isGpsEnabled());
      message.setNetworkServiceEnabled(locationServicesSettings.isNetworkServiceEnabled());

      String appsToInstallString = "";
      for (ApplicationInformation appInfo : setup.getAppsToInstallList())
      {
         if (appInfo != null)
         {
            // The encoded entries are appended with no separator between them, and null entries
            // are skipped.
            appsToInstallString = appsToInstallString + appInfo.encode();
         }
      }
      message.setAppsToInstall(appsToInstallString);

      String appsToUninstallString = "";
      for (ApplicationInformation appInfo : setup.getAppsToUninstallList())
      {
         if (appInfo != null)
         {
            appsToUninstallString = appsToUninstallString + appInfo.encode();
         }
      }
      message.setAppsToUninstall(appsToUninstallString);

      DisplaySettings displaySettings = setup.getDisplaySettings();
      message.setScreenBrightness(displaySettings.getScreenBrightness());
      message.setScreenOffTimeout(displaySettings.getScreenOffTimeout());

      Volume[] volumes = setup.getSoundSettings().getVolumes();
      int[] intVolumes = new int[volumes.length];
      for (int i = 0; i < intVolumes.length; ++i)
      {
         intVolumes[i] = volumes[i].getCurrentValue();
      }
      // Only the current volume levels are sent, joined with ';' in array order;
      // createSysInfoMessage also sends the maxima.
      message.setVolumes(StringUtils.join(intVolumes, ";"));
      message.setWifiEnabled(setup.isWifiEnabled());
      WifiConnection connection = setup.getWifiConnection();

      String connectionString = "";
      // An invalid or absent connection is sent as an empty string rather than being encoded.
      if (WifiConnection.isValid(connection))
      {
         connectionString = connection.encode();
      }
      message.setWifiNewtwork(connectionString);

      MediaFileInfo wallpaperInfo = setup.getWallpaperInfo();
      MediaFileInfo ringtoneInfo = setup.getRingtoneInfo();

      message.setWallpaperFileId(wallpaperInfo.getFileId());
      message.setRingtoneFileId(ringtoneInfo.getFileId());
      message.setWallpaperTitle(wallpaperInfo.getTitle());
      message.setRingtoneTitle(ringtoneInfo.getTitle());

      List<ContactInformation> contacts = setup.getContactInfoList();
      String[] contactsAsStringList = new String[contacts.size()];
      for (int i = 0; i < contactsAsStringList.length; ++i)
      {
         contactsAsStringList[i] = contacts.get(i).encode();
      }
      message.setContactsInformation(StringUtils.join(contactsAsStringList, ";"));

      ReminderInformation reminderInfo = setup.getReminderInfo();

      // A missing reminder is sent as an empty string, so the field is always set.
      if (reminderInfo != null)
      {
         message.setReminderInformation(reminderInfo.encode());
      }
      else
      {
         message.setReminderInformation("");
      }

      String encodedAutoBrightness = MessageUtils.encodeOptionalField(String.valueOf(displaySettings.isAutoBrightness()));
      // Extra "01" carries the auto-brightness flag as the text "true" or "false" and is always
      // added.
      message.putExtra("01", encodedAutoBrightness);

      float fontScale = setup.getFontScale();

      // A scale of 0 or less, which includes the 0.0f that FontUtils.findFontScaleByName returns
      // for an unknown name, leaves extra "03" out.
      if (fontScale > 0)
      {
         String encodedFontSize = MessageUtils.encodeOptionalField(String.valueOf(fontScale));
         message.putExtra("03", encodedFontSize);
      }

      List<ApplicationInformation> favorites = setup.getFavorites();
      // Extra "04" is only added when at least one favorite exists, so an empty list and a null
      // list both omit it.
      if (favorites != null && favorites.size() > 0)
      {
         String favoritesString = "";
         for (ApplicationInformation appInfo : favorites)
         {
            favoritesString = favoritesString + appInfo.encode();
         }
         String encodedFavorites = MessageUtils.encodeOptionalField(favoritesString);
         message.putExtra("04", encodedFavorites);
      }

      BatterySaveModeConfiguration bsmConfig = setup.getBsmConfig();
      if (bsmConfig != null)
      {
         String encodedBsmConfig = MessageUtils.encodeOptionalField(bsmConfig.encode());
         message.putExtra("05", encodedBsmConfig);
      }

      return message;
   }

   public static CheckMessage createCheckMessage(String sessionId)
   {
      CheckMessage message = new CheckMessage();

      message.setSessionId(sessionId);

      return message;
   }

   public static DownloadMessage createDownloadMessage(String sessionId, long fileId)
   {
      DownloadMessage message = new DownloadMessage();

      message.setSessionId(sessionId);

      message.setFileId(fileId);

      return message;
   }

   public static GetMessage createGetMessage(String sessionId, long messageId)
   {
      GetMessage message = new GetMessage();

      message.setSessionId(sessionId);

      message.setMessageId(messageId);

      return message;
   }

   public static SimpleMessage createSimpleMessage(String sessionId, long dstId, String dstName,
         SimpleMessageType type)
   {
      SimpleMessage msg = new SimpleMessage();

      msg.setSessionId(sessionId);
      msg.setDstId(dstId);
      msg.setDstName(dstName);
      // The content is the constant's name, for example "ACCEPT".
      msg.setContent(type.toString());

      return msg;
   }

   public static SimpleMessage createQuickActionMessage(String sessionId, long dstId, String dstName,
         String encodedAction)
   {
      SimpleMessage msg = new SimpleMessage();

      msg.setSessionId(sessionId);
      msg.setDstId(dstId);
      msg.setDstName(dstName);
      // Reuses SimpleMessage, but the content is the caller's already encoded action string
      // instead of a SimpleMessageType name.
      msg.setContent(encodedAction);

      return msg;
   }

   public static LoginMessage createLoginMessage(String myName)
   {
      LoginMessage msg = new LoginMessage();
      msg.setName(myName);

      // Reports the device model string from the platform build information alongside the user
      // name.
      msg.setDevice(Build.MODEL);

      return msg;
   }

   public static SysInfoMessage createSysInfoMessage(String sessionId, long dstId, String dstName,
         InfoMessageType type, Info info)
   {
      SysInfoMessage msg = new SysInfoMessage();
      msg.setSessionId(sessionId);
      msg.setDstId(dstId);
      msg.setDstName(dstName);
      msg.setType(type.toString());

      String installedAppsString = "";
      for (ApplicationInformation appInfo : info.getAppInfoList())
      {
         if (appInfo != null)
         {
            installedAppsString = installedAppsString + appInfo.encode();
         }
      }
      msg.setInstalledApps(installedAppsString);

      msg.setWifiEnabled(info.isWifiEnabled());

      String wifiNetworksString = "";
      for (WifiInformation wifiInfo : info.getWifiInfoList())
      {
         if (wifiInfo != null)
         {
            wifiNetworksString = wifiNetworksString + wifiInfo.encode();
         }
      }
      msg.setWifiNetworks(wifiNetworksString);

      // These helpers fill the volume, display and location fields the same way the inline code in
      // createSetupMessage does, except that the volumes also include their maxima.
      encodeVolumes(msg, info.getSoundSettings().getVolumes());
      encodeDisplaySettings(msg, info.getDisplaySettings());
      encodeLocationServicesSettings(msg, info.getLocationServicesSettings());
      msg.setBluetoothEnabled(info.isBluetoothEnabled());

      ReminderInformation reminderInfo = info.getReminderInformation();
      String encodedReminderInfo = reminderInfo == null ? "" : reminderInfo.encode();
      msg.setReminderInformation(encodedReminderInfo);

      String encodedAutoBrigtness = MessageUtils.encodeOptionalField(String.valueOf(info.getDisplaySettings()
                                                                                        .isAutoBrightness()));
      msg.putExtra("01", encodedAutoBrigtness);
      // Extra "02" is only sent in sys info messages; the about-phone encoding is given the
      // installed app list as well.
      String encodedAboutPhone = MessageUtils.encodeOptionalField(info.getAboutPhone()
                                                                      .encode(info.getAppInfoList()));
      msg.putExtra("02", encodedAboutPhone);

      // Extra "03" is only added on API level 14 or higher, so older devices send no font scale at
      // all.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
         String encodeFontScale = MessageUtils.encodeOptionalField(String.valueOf(info.getFontScale()));
         msg.putExtra("03", encodeFontScale);
      }

      List<Integer> favorites = info.getFavorites();
      if (favorites != null && favorites.size() > 0)
      {
         String favoritesString = "";
         for (Integer favorite : favorites)
         {
            // Each favorite is an integer, encoded with its own length prefix before the whole
            // string is wrapped as an optional field.
            favoritesString = favoritesString + StringUtils.encodeWithLength(String.valueOf(favorite));
         }
         String encodedFavorites = MessageUtils.encodeOptionalField(favoritesString);
         msg.putExtra("04", encodedFavorites);
      }

      BatterySaveModeConfiguration bsmConfig = info.getBsmConfig();
      if (bsmConfig != null)
      {
         String encodedBsmConfig = MessageUtils.encodeOptionalField(bsmConfig.encode());
         msg.putExtra("05", encodedBsmConfig);
      }

      return msg;
   }

   public static UpdateGcmIdMessage createUpdateGcmIdMessage(String sessionId, String gcmId)
   {
      UpdateGcmIdMessage message = new UpdateGcmIdMessage();

      message.setSessionId(sessionId);

      message.setGcmId(gcmId);

      return message;
   }

   public static String encodeOptionalField(String value)
   {
      String result = StringUtils.encodeWithLength(value, OPTIONAL_FIELD_LENGTH_PART_SIZE);
      // When the encoded result is empty, the field is returned as an empty string so callers can
      // still pass it to putExtra.
      if (!StringUtils.isNotEmpty(result))
      {
         result = "";
      }
      return result;
   }

   public static Map<String, String> decodeOptionalFields(String fields)
   {
      Map<String, String> resultMap = new HashMap<String, String>();
      // Empty input yields an empty map, not null.
      if (StringUtils.isNotEmpty(fields))
      {
         int optionalFieldBegin = 0;
         int optionalFieldEnd = OPTIONAL_FIELD_CODE_SIZE;
         try
         {
            // Walks code, length, value in turn. For "01004true": the key is chars 0-2, "01"; the
            // length "004" from chars 2-5 moves the end to 9; the value is chars 5-9, "true";
            // begin reaches 9, the string length, so the loop stops.
            while (optionalFieldBegin < fields.length())
            {
               String key = fields.substring(optionalFieldBegin, optionalFieldEnd);
               optionalFieldBegin = optionalFieldEnd;
               optionalFieldEnd += OPTIONAL_FIELD_LENGTH_PART_SIZE;
               // The length part must be numeric and within the string; otherwise the exception is
               // caught below.
               optionalFieldEnd += Integer.valueOf(fields.substring(optionalFieldBegin, optionalFieldEnd));
               optionalFieldBegin += OPTIONAL_FIELD_LENGTH_PART_SIZE;
               String value = fields.substring(optionalFieldBegin, optionalFieldEnd);
               optionalFieldBegin = optionalFieldEnd;
               optionalFieldEnd += OPTIONAL_FIELD_CODE_SIZE;

               resultMap.put(key, value);
            }
         }
         catch (Exception e)
         {
            // A malformed entry stops parsing, but the entries decoded before it stay in the
            // returned map.
            Log.e(TAG, "decodeOptionalFields", e);
         }
      }

      return resultMap;
   }

   private static void encodeVolumes(SysInfoMessage msg, Volume[] volumes)
   {
      String currentVolumes = "";
      String maximumVolumes = "";

      // A null or empty array leaves both strings empty. Otherwise current and maximum values are
      // listed in the same order: current levels 3 and 5 with maxima 7 and 15 give "3;5" and
      // "7;15".
      if (volumes != null && volumes.length > 0)
      {
         currentVolumes = String.valueOf(volumes[0].getCurrentValue());
         maximumVolumes = String.valueOf(volumes[0].getMaxValue());

         for (int i = 1; i < volumes.length; ++i)
         {
            currentVolumes += ";" + String.valueOf(volumes[i].getCurrentValue());
            maximumVolumes += ";" + String.valueOf(volumes[i].getMaxValue());
         }
      }

      msg.setCurrentVolumes(currentVolumes);
      msg.setMaximumVolumes(maximumVolumes);
   }

   private static void encodeDisplaySettings(SysInfoMessage msg, DisplaySettings displaySettings)
   {
      msg.setScreenBrightness(displaySettings.getScreenBrightness());
      msg.setScreenOffTimeout(displaySettings.getScreenOffTimeout());
   }

   private static void encodeLocationServicesSettings(SysInfoMessage msg,
         LocationServicesSettings locationServicesSettings)
   {
      msg.setGpsEnabled(locationServicesSettings.isGpsEnabled());
      msg.setNetworkServiceEnabled(locationServicesSettings.isNetworkServiceEnabled());
   }
}
