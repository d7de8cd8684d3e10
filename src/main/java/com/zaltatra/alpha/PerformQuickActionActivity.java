/*
 * Shows one received quick action and lets the user carry it out or dismiss it. onCreate reads the
 * encoded action from the launching intent and takes its type from the first two characters. It
 * then builds the matching UI (saving contacts, downloading apps, or a shared file shown as a
 * wallpaper preview, a ringtone player or a plain attachment) and reposts the notification.
 * Buttons and menu items lead to onSave, onCancel, setAsWallpaper or setAsRingtone; each cancels
 * the notification, deletes the stored action row named by quickActionDbId and finishes the
 * activity. Shared-file actions work on the cache file held in sharedFile, which saveCacheFile
 * copies to public storage and deleteCacheFile removes.
 */
package com.zaltatra.alpha;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatra.alpha.db.QuickActionsDatabaseHelper;
import com.zaltatra.alpha.remote.QuickActionsInboxListActivity;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.SharedFile;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.ApplicationUtils;
import com.zaltatra.alpha.util.ContactsUtils;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.WallpaperUtils;
import com.zaltatra.alpha.view.FileUtils;
import com.zaltatra.alpha.view.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is for displaying and performing quick actions.
 * 
 */
public class PerformQuickActionActivity extends AbstractActivity {

    /**
     * Row id of the stored quick action, read from the "quickActionDbId" extra. It is -1 when that
     * extra is missing, and deleteQuickAction passes it on unchanged.
     */
    private int quickActionDbId;
    
    /**
     * At most one of these lists is set, by the onCreate branch for the action type. onSave
     * chooses its work by testing contactInfoList, then appInfoList, and otherwise treats the
     * action as a shared file.
     */
    private List<ContactInformation> contactInfoList;
    private List<ApplicationInformation> appInfoList;
    /**
     * Comes from the application object, not from the intent extras. deleteCacheFile sets it to
     * null, so any code that dereferences it must run before that call.
     */
    private SharedFile sharedFile;
    /**
     * Decides both the UI that onCreate builds and the public directory that saveCacheFile copies
     * into.
     */
    private FileUtils.MediaType mediaType;
    
    /**
     * The preview player, the ringtone button and the seekbar are set only in the AUDIO branch of
     * onCreate, so startMediaPlayer and its completion listener depend on that branch having run.
     */
    private MediaPlayer previewPlayer;
    private ImageButton ibRingtone;
    private Runnable ringtoneSeekbarRunnable;
    private Handler ringtoneSeekbarHandler;
    private SeekBar ringtoneSeekbar;
    /**
     * False until the ringtone button is first pressed. That first press builds the preview
     * player, and every later press only toggles between pause and resume.
     */
    private boolean destroyedSoundResources;

    /**
     * Nothing is shown when the intent has no extras or when the two-character type code is not in
     * QUICK_ACTIONS_MAP. Otherwise the chosen branch sets msg, which becomes both the on-screen
     * text and the notification text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_quick_action);
        appear();

        destroyedSoundResources = false;
        
        String msg = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            quickActionDbId = extras.getInt("quickActionDbId", -1);

            Button bSave = (Button) findViewById(R.id.button_save);
            // Removes the "playLongSound" extra from the bundle that displayNotification later
            // copies into the relaunch intent.
            extras.remove("playLongSound");

            String name = extras.getString("remoteName");
            String encodedAction = extras
                    .getString("encodedQuickAction");

            // the first two characters encode the quick action type
            MessageUtils.QuickAction quickAction = MessageUtils.QUICK_ACTIONS_MAP
                    .get(encodedAction.substring(0, 2));

            if (quickAction != null) {
                switch (quickAction) {
                case ADD_CONTACTS:
                    View centerView = findViewById(R.id.btn_center_layout);
                    centerView.setVisibility(View.VISIBLE);
                    
                    Button bAdd = (Button) findViewById(R.id.btn_center);
                    bAdd.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.contact, 0, 0, 0);
                    bAdd.setText(R.string.qa_btn_save);
                    bAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSave(v);
                        }
                    });
                    
                    // Everything after the two-character type code is a list of encoded contacts.
                    // Each one is decoded into a ContactInformation so that onSave can add them
                    // later.
                    List<String> contactStrList = StringUtils
                            .decodeList(encodedAction.substring(2));
                    contactInfoList = new ArrayList<ContactInformation>();
                    for (String encodedContact : contactStrList) {
                        contactInfoList.add(ContactInformation.decode(encodedContact));
                    }
                    int numContacts = contactInfoList.size();
                    // One contact uses the single-contact text, which takes only the sender name.
                    // Two or more use the plural text with the count, so three contacts fill the
                    // multiple-contacts string with name and 3.
                    if (numContacts == 1) {
                        msg = getString(R.string.qa_msg_add_contacts_single,
                                name);
                    } else {
                        msg = getString(R.string.qa_msg_add_contacts_multiple,
                                name, numContacts);
                    }
                    break;
                case DOWNLOAD_APPS:
                    
                    View downloadView = findViewById(R.id.btn_center_layout);
                    downloadView.setVisibility(View.VISIBLE);
                    
                    Button bDownload = (Button) findViewById(R.id.btn_center);
                    bDownload.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.download, 0, 0, 0);
                    bDownload.setText(R.string.download);
                    bDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSave(v);
                        }
                    });
                    
                    // The whole payload after the type code is decoded into the app list in one
                    // call.
                    appInfoList = ApplicationInformation
                            .decode(encodedAction.substring(2));
                    int numApps = appInfoList.size();
                    // A single app is named in the message by its application name; several apps
                    // are only counted.
                    if (numApps == 1) {
                        msg = getString(R.string.qa_msg_download_single, name,
                                appInfoList.get(0).getApplicationName());
                    } else {
                        msg = getString(R.string.qa_msg_download_multiple, name,
                                numApps);
                    }

                    bSave.setText(R.string.accept);
                    break;
                case SHARE_FILES:
                    
                    // For file shares the file is not carried in the extras: the application
                    // object supplies it, and the media type is derived from its file name.
                    sharedFile = ((ZikkApplication) getApplication())
                            .getSharedFile();

                    String fileName = sharedFile.getName();
                    mediaType = FileUtils.getMediaType(fileName);

                    msg = getString(R.string.qa_msg_share_file, name, fileName);
                    
                    switch (mediaType) {
                    case IMAGE:
                        // The wallpaper button stops any sound, cancels the notification and
                        // deletes the stored row before starting the wallpaper change, which
                        // finishes the activity when it completes.
                        Button bSetAsWallpaper = (Button) findViewById(R.id.button_set_as);
                        bSetAsWallpaper
                                .setText(R.string.qa_btn_set_as_wallpaper);
                        bSetAsWallpaper.setVisibility(View.VISIBLE);
                        bSetAsWallpaper
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        stopSoundResources();
                                        Notifier.cancelNotification(
                                                PerformQuickActionActivity.this,
                                                4);
                                        deleteQuickAction();
                                        setAsWallpaper();
                                    }
                                });

                        ImageView ivPreview = (ImageView) findViewById(R.id.iv_wallpaper);
                        // The preview bitmap is requested with the screen width for both
                        // dimensions, so its requested size is a square bounded by the display
                        // width.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(
                                metrics);
                        ivPreview.setVisibility(View.VISIBLE);
                        Bitmap bitmap = WallpaperUtils.getBitmap(sharedFile
                                .getFile().getAbsolutePath(),
                                metrics.widthPixels, metrics.widthPixels);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(
                                getResources(), bitmap);
                        ivPreview.setImageDrawable(bitmapDrawable);
                        break;

                    case AUDIO:
                        View ringtoneLayout = findViewById(R.id.ringtone_layout);
                        ringtoneLayout.setVisibility(View.VISIBLE);

                        ringtoneSeekbar = (SeekBar) findViewById(R.id.sb_ringtone);
                        ringtoneSeekbar.setProgress(0);

                        Button bSetAsRingtone = (Button) findViewById(R.id.button_set_as);
                        bSetAsRingtone.setVisibility(View.VISIBLE);
                        bSetAsRingtone.setText(R.string.qa_btn_set_as_ringtone);
                        // Follows the same order as the wallpaper button: sound stopped,
                        // notification cancelled and row deleted before the ringtone is set.
                        bSetAsRingtone
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        stopSoundResources();
                                        Notifier.cancelNotification(
                                                PerformQuickActionActivity.this,
                                                4);
                                        deleteQuickAction();
                                        setAsRingtone();
                                    }
                                });

                        ibRingtone = (ImageButton) findViewById(R.id.ib_ringtone);
                        ibRingtone.setVisibility(View.VISIBLE);
                        ibRingtone
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // First press runs the inherited teardown once, creates a
                                        // player for the shared file and sets the seekbar range to
                                        // the duration in milliseconds. It then starts playback.
                                        // If creation throws, previewPlayer stays null and an
                                        // error toast is shown instead.
                                        if (!destroyedSoundResources) {
                                            destroySoundResources();
                                            destroyedSoundResources = true;

                                            try {
                                                previewPlayer = SoundUtils
                                                        .getMediaPlayer(
                                                                PerformQuickActionActivity.this,
                                                                Uri.fromFile(sharedFile
                                                                        .getFile()));

                                                if (previewPlayer != null) {
                                                    ringtoneSeekbar
                                                            .setMax(previewPlayer
                                                                    .getDuration());
                                                }
                                            } catch (Exception e) {
                                                logError(
                                                        "SoundUtils.getMediaPlayer",
                                                        e);
                                                previewPlayer = null;
                                            }

                                            if (previewPlayer != null) {
                                                ringtoneSeekbar
                                                        .setMax(previewPlayer
                                                                .getDuration());
                                                startMediaPlayer();
                                            } else {
                                                Toast.makeText(
                                                        PerformQuickActionActivity.this,
                                                        R.string.qa_error_media_player_failed,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {

                                            // Later presses toggle playback. A playing player is
                                            // paused and the button shows the play icon; a paused
                                            // or finished player is restarted through
                                            // startMediaPlayer.
                                            if (previewPlayer != null) {
                                                if (previewPlayer.isPlaying()) {
                                                    previewPlayer.pause();
                                                    ibRingtone
                                                            .setImageDrawable(getResources()
                                                                    .getDrawable(
                                                                            R.drawable.play));
                                                } else {
                                                    startMediaPlayer();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        PerformQuickActionActivity.this,
                                                        R.string.qa_error_media_player_failed,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                        
                                    }
                                });
                        break;

                    case NONE:
                        // Files that are neither images nor audio get a button that opens a
                        // chooser of apps able to view the file URI.
                        View attachmentView = findViewById(R.id.btn_center_layout);
                        attachmentView.setVisibility(View.VISIBLE);

                        Button bCenter = (Button) findViewById(R.id.btn_center);
                        bCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attachment, 0, 0, 0);
                        bCenter.setText(fileName);
                        bCenter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.fromFile(sharedFile.getFile()));
                                Intent viewIntent = Intent.createChooser(intent,
                                        getString(R.string.open_file_chooser_title));
                                startActivity(viewIntent);
                            }
                        });
                        break;
                    }

                    break;
                default:
                    break;
                }
                
                TextView tvMessage = (TextView) findViewById(R.id.tv_message);
                tvMessage.setText(msg);
                
                // The notification is reposted with the same extras, so tapping it leads back here
                // or to the inbox.
                displayNotification(msg, extras);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_positive_negative, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Positive runs onSave and negative runs onCancel, and both then end the activity. Any
        // other item goes to the superclass, and its return value is passed back.
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.option_positive:
            onSave(null);
            finish();
            break;

        case R.id.option_negative:
            onCancel(null);
            finish();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Requires previewPlayer to be non-null and the AUDIO widgets to exist. A runnable posted
     * every 100 ms copies the current position into the seekbar and stops reposting once the
     * player is not playing. A pause therefore ends the loop, and the next start creates a fresh
     * handler and runnable.
     */
    private void startMediaPlayer() {
        previewPlayer.start();

        ringtoneSeekbarHandler = new Handler();
        ringtoneSeekbarRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (previewPlayer.isPlaying()) {
                        ringtoneSeekbar.setProgress(previewPlayer
                                .getCurrentPosition());
                        ringtoneSeekbarHandler.postDelayed(
                                ringtoneSeekbarRunnable, 100);
                    }
                } catch (IllegalStateException ise) {
                    // handle IllegalStateExceptions
                    
                    logError("startMediaPlayer: ringtoneSeekbarRunnable", ise);
                }
            }
        };

        ringtoneSeekbarHandler.postDelayed(ringtoneSeekbarRunnable, 100);

        // When playback reaches its end, the icon returns to play, the seekbar returns to 0 and
        // any pending update is removed, so the next press restarts from the beginning.
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ibRingtone.setImageDrawable(getResources().getDrawable(
                        R.drawable.play));
                ringtoneSeekbar.setProgress(0);
                ringtoneSeekbarHandler.removeCallbacks(ringtoneSeekbarRunnable);
            }
        });
        // The button shows the pause icon while the preview plays.
        ibRingtone.setImageDrawable(getResources().getDrawable(
                R.drawable.pause));
    }

    /**
     * Back dismisses the action the same way cancel does, including deletion of the cache file,
     * but logs no analytics event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clear();
    }

    /**
     * Shared cleanup for dismissal: cancels notification 4 (the id that displayNotification posts
     * under), deletes the stored row, then deletes the cached file.
     */
    private void clear() {
        Notifier.cancelNotification(this, 4);
        deleteQuickAction();
        deleteCacheFile();
    }

    /**
     * Creates a new helper on each call and deletes whatever row quickActionDbId names, which is
     * -1 when the extra was absent.
     */
    private void deleteQuickAction() {
        QuickActionsDatabaseHelper quickActionsDbHelper = new QuickActionsDatabaseHelper(
                this);
        quickActionsDbHelper.deleteQuickAction(quickActionDbId);
    }
    
    /**
     * The tap target depends on how many actions are stored: fewer than two relaunches this
     * activity, two or more open the inbox list. For example, a count of 3 opens the inbox with
     * the qa_notification text filled with 3, while a count of 1 shows the given message.
     */
    private void displayNotification(String message, Bundle extras) {
        QuickActionsDatabaseHelper quickActionsDbHelper = new QuickActionsDatabaseHelper(
                this);
        int count = quickActionsDbHelper.getQuickActionsCount();
        Class<?> clz;
        if (count < 2) {
            clz = PerformQuickActionActivity.class;
        } else {
            clz = QuickActionsInboxListActivity.class;
        }

        Intent resultIntent = new Intent(this, clz);

        // Both sound flags are removed before the extras are copied, so the relaunch intent
        // carries the action data without them.
        if (extras != null) {
            extras.remove("playLongSound");
            extras.remove("playShortSound");
            resultIntent.putExtras(extras);
        }

        Notifier.displayNotification(this,
                4, getString(R.string.app_name),
                count > 1 ? getString(R.string.qa_notification, count) : message,
                resultIntent, getClass(), false);
    }
    
    /**
     * Changes the ringtone off the UI thread while a progress dialog is shown. The shared cache
     * file is used in place and is not copied first.
     */
    private void setAsRingtone() {
        AnalyticsUtils.trackEvent(this, "quick_actions",
                "received", "rigtone");
        showProgressDialog(ProgressDialog.show(this, null, getString(R.string.progress_changing_ringtone)));

        AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                Boolean result = Boolean.FALSE;

                // Any exception from setRingtone leaves result false, which leads to the error
                // toast.
                try {
                    result = SoundUtils.setRingtone(PerformQuickActionActivity.this, sharedFile.getFile(), sharedFile.getTitle(),
                            RingtoneManager.TYPE_RINGTONE);
                } catch (Exception e) {
                    logError("SoundUtils.setRingtone", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                cancelProgressDialog();

                if (result) {
                    Toast.makeText(PerformQuickActionActivity.this,
                            getString(R.string.toast_ringtone_changed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PerformQuickActionActivity.this,
                            getString(R.string.error), Toast.LENGTH_SHORT)
                            .show();
                }

                finish();
            }
        };

        asyncTask.execute("");
    }

    /**
     * Copies the file to public Pictures first. On success the cache file is deleted, so the
     * returned copy path is the only valid one; on failure the cache path is returned and the
     * wallpaper is still attempted from it.
     */
    private void setAsWallpaper() {
        AnalyticsUtils.trackEvent(this, "quick_actions",
                "received", "wallpaper");

        final String path = saveCacheFile();
        showProgressDialog(ProgressDialog.show(this, null, getString(R.string.progress_changing_wallpaper)));

        AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                Boolean result = Boolean.FALSE;

                try {
                    // Success is assumed whenever setImageAsWallpaper returns without throwing.
                    WallpaperUtils.setImageAsWallpaper(
                            PerformQuickActionActivity.this, params[0]);
                    result = Boolean.TRUE;
                } catch (Exception e) {
                    logError("WallpaperUtils.setImageAsWallpaper", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                cancelProgressDialog();

                if (result) {
                    Toast.makeText(PerformQuickActionActivity.this,
                            getString(R.string.toast_wallpaper_changed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PerformQuickActionActivity.this,
                            getString(R.string.error), Toast.LENGTH_SHORT)
                            .show();
                }

                finish();
            }
        };

        asyncTask.execute(path);
    }

    /**
     * Finishes current activity and removes notification.
     * 
     * @see onSave()
     * 
     * @param v Reference to the view that was clicked.
     */
    public void onCancel(View v) {
        // Logs the "cancel" event before cleanup and finish.
        AnalyticsUtils
                .trackEvent(this, "quick_actions",
                        "received",
                        "cancel");

        clear();
        finish();
    }

    /**
     * Save action.
     * 
     * @see onCancel()
     * 
     * @param v Reference to the view that was clicked.
     */
    public void onSave(View v) {
        // The notification and the stored row are removed first, so they are gone whichever branch
        // below runs.
        stopSoundResources();
        Notifier.cancelNotification(this, 4);
        deleteQuickAction();

        if (contactInfoList != null) {
            AnalyticsUtils
                    .trackEvent(this, "quick_actions",
                            "received",
                            "contacts");
            // Each contact is added through the content resolver, and one toast is shown after all
            // of them.
            for (ContactInformation contactInfo : contactInfoList) {
                ContactsUtils.addContact(contactInfo, getContentResolver());
            }
            
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        } else if (appInfoList != null) {
            AnalyticsUtils
                    .trackEvent(this, "quick_actions",
                            "received",
                            "download");
            // Installation is started for the package of the first app in the list only.
            ApplicationUtils.install(this, appInfoList.get(0).getPackageName());
        } else {
            AnalyticsUtils
                    .trackEvent(this, "quick_actions",
                            "received",
                            "save");
            // For shared files, copies the file to public storage; a successful copy also deletes
            // the cache file.
            saveCacheFile();
        }

        finish();
    }

    /**
     * Any exception is ignored, including one from a null sharedFile, and the reference is
     * cleared, so a repeated call only clears it again.
     */
    private void deleteCacheFile() {
        try {
            sharedFile.getFile().delete();
        } catch (Exception e) {
        }
        sharedFile = null;
    }

    /**
     * Returns where the file now is: the public copy on success, or the original cache path when
     * storage is not mounted or the copy fails.
     */
    private String saveCacheFile() {
        boolean copySuccess = false;

        File src = sharedFile.getFile();

        String path = src.getPath();
        // Copies only when external storage is mounted; otherwise copySuccess stays false and the
        // error toast is shown.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            InputStream in = null;
            File file = null;
            FileOutputStream fos = null;
            try {
                in = new FileInputStream(src);

                String directoryType = null;
                // Images go to Pictures, audio to Music and all other files to Downloads.
                switch (mediaType) {
                case IMAGE:
                    directoryType = Environment.DIRECTORY_PICTURES;
                    break;
                case AUDIO:
                    directoryType = Environment.DIRECTORY_MUSIC;
                    break;
                case NONE:
                    directoryType = Environment.DIRECTORY_DOWNLOADS;
                    break;
                }
                
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                file = new File(directory, sharedFile.getName());
                // A name whose canonical path falls outside the target directory, such as one
                // containing "../", throws IOException into the catch below, so nothing is
                // written.
                if (!file.getCanonicalPath().startsWith(
                        directory.getCanonicalPath() + File.separator)) {
                    throw new IOException("File name leads outside of "
                            + directory.getPath());
                }
                fos = new FileOutputStream(file);

                // Copies in 1024-byte chunks. read returns -1 at end of file and each pass writes
                // exactly the i bytes read, so the last partial chunk is copied exactly.
                byte[] b = new byte[1024];
                int i;
                while ((i = in.read(b)) != -1) {
                    fos.write(b, 0, i);
                }

                copySuccess = true;
                // On success the returned path switches from the cache file to the new public
                // copy.
                path = file.getPath();
                fos.flush();
                fos.close();
                in.close();
            } catch (IOException e) {
                logError("saveCacheFile", e);
            } finally {
                // Closes any stream that was opened, ignoring close errors, so a failure partway
                // through the copy still releases both files.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException fose) {
                    }
                }
            }
        }

        // The cache is deleted only after a successful copy, so after a failure the returned cache
        // path still exists.
        if (copySuccess) {
            deleteCacheFile();
        }

        Toast.makeText(this, copySuccess ? R.string.saved : R.string.default_error_message, Toast.LENGTH_SHORT).show();

        return path;
    }
    
    /**
     * Removes pending seekbar updates and releases the player so that neither outlives the
     * activity. Errors in either step are logged, not thrown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ringtoneSeekbarHandler != null) {
            try {
                ringtoneSeekbarHandler.removeCallbacks(ringtoneSeekbarRunnable);
            } catch (Exception e) {
                logError("onDestroy: ringtoneSeekbarHandler.removeCallbacks", e);
            }
        }
        
        if (previewPlayer != null) {
            try {
                previewPlayer.release();
            } catch (Exception e) {
                logError("onDestroy: previewPlayer.release", e);
            }
        }
    }
}
