/*
 * Builds a settings screen from several preference XML resources and adds some groups only when
 * static flags on Zenveria allow it. onCreate wires the customization, about, version and
 * add-content screens, and registers a receiver that closes the activity on an exit broadcast.
 * Each onResume rebuilds summaries from the current state: the active account, the active download
 * count and the list selections. It also installs change listeners that keep those summaries, and
 * some static Zenveria fields, in step with the user's choice. The reset menu item and the
 * customization screen both call reset, which clears saved codes, deletes system files, broadcasts
 * exit and finishes.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;
import com.zenveria.android.utils.Compatibility;

import java.io.File;
import java.util.TimerTask;

public class PreferencesActivity extends PreferenceActivity 
                                 implements OnPreferenceClickListener {

    /**
     * Dialog IDs go to showDialogSafe and are switched on in onCreateDialog, so the two values
     * must stay distinct.
     */
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_VERSION = 2;
    
    /*
     * preferences
     */
    public  static final String PREFERENCE_CUSTOMIZATION = "pref_key_customization";
    
    //pref key for playback preferences (category)
    public  static final String PREFERENCE_WIFIONLYDOWNLOAD = "pref_key_wifidownload";
    /**
     * The summary of this list preference shows its display entry when the screen resumes, and
     * shows the new stored value after a change.
     */
    public  static final String PREFERENCE_AUTOPLAYNEXT = "pref_key_autoplaynext";
    public  static final String PREFERENCE_ESAORPLAY = "pref_key_esaorplay";
    // Headset Controlled playback
    public static final String PREFERENCE_ENABLEHEADSETCONTROL = "pref_key_enableheadsetcontrol";
    public static final String PREFERENCE_BATTERY_SAVE_MODE = "pref_key_battery_save_mode";
    
    //pref key for download preferences (category)
    public  static final String PREFERENCE_ADDMORECONTENT = "pref_key_contentsources";
    public  static final String PREFERENCE_LINKED_ACCOUNTS = "pref_key_linkedaccounts";
    public  static final String PREFERENCE_MAXPASTDOWNLOADS = "pref_key_maxpastdownloads";
    public  static final String PREFERENCE_CONCURRENTDOWNLOADS = "pref_key_concurrentdownloads";
    /**
     * The summary shows the number of active downloads, and a click opens DownloadManagerActivity
     * through onPreferenceClick.
     */
    public  static final String PREFERENCE_PRELOADER_STATUS = "pref_key_preloaderstatus"; 
    public  static final String PREFERENCE_UPDATEPOPULARCHANNELS = "pref_key_updatepopularchannels";
    public  static final String PREFERENCE_UPDATEAUTODOWNLOADCONFIG = "pref_key_updateautodownloadconfig";
    public  static final String PREFERENCE_DELETEAUDIOAFTER = "pref_key_autodelete";
    // advanced downloads settings
    public  static final String PREFERENCE_ADVANCED_DOWNLOADSIZE = "pref_key_downloads_advanced_downloadsize";

    //pref key for appearance preferences (category)
    public  static final String PREFERENCE_WRAPLONGTITLES = "pref_key_wraplongtitles";
    public static final String PREFERENCE_USE_EYE_CANDY = "pref_use_candy_ui";
    //pref key for about preferences (category)
    public  static final String PREFERENCE_ABOUT = "pref_key_about";
    public  static final String PREFERENCE_VERSION = "pref_key_version";    
    
    /*
     * preference defaults
     */
    
    public static final int PREFERENCE_CONCURRENTDOWNLOADS_DEFAULT = 1;
    public static final String PREFERENCE_UPDATEAUTODOWNLOADCONFIG_DEFAULT = "";

    // advanced downloads settings
    public  static final String PREFERENCE_ADVANCED_DOWNLOADSIZE_DEFAULT = "L";
    
    /*
     * preference values
     */
    public final static String AUTOPLAYNEXT_NEXTINCHANNEL = "Next in channel";
    public final static String AUTOPLAYNEXT_NONE = "None";
    public final static String AUTOPLAYNEXT_NEXTDOWNLOADEDINCHANNEL = "Next downloaded in channel";

    public final static String ESAORPLAY_STARTPLAYBACK = "Start playback";
    public final static String ESAORPLAY_SHOWEPISODEINFO = "Show episode information";

    public final static String ESAORPLAY_DEFAULT = ESAORPLAY_STARTPLAYBACK;
    
    public static final String BACKGROUND_PLAYBACK_FROM_BOOKMARK = "Resume from bookmark";
    public static final String BACKGROUND_PLAYBACK_FROM_START = "Play episode from start";
    public static final String BACKGROUND_PLAYBACK_DEFAULT = BACKGROUND_PLAYBACK_FROM_BOOKMARK;

    /**
     * These defaults are strings because ListPreference stores its values as strings.
     */
    public  static final String PREFERENCE_MAXPASTDOWNLOADS_DEFAULT = "1";
    public  static final String PREFERENCE_DELETEAUDIOAFTER_DEFAULT = "7";
    
    /**
     * This ID is matched in onOptionsItemSelected to trigger reset.
     */
    public static final int MENU_RESET = 0x02;
    
    /**
     * The receiver finishes this screen when the exit intent arrives. It is registered at the end
     * of onCreate and unregistered in onDestroy.
     */
    protected BroadcastReceiver onExit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The personalization group is added only when the default content source supports user
        // bindings. Otherwise findPreference returns null for its keys.
        if (Zenveria.contentSourceManager.getDefaultContentSource().supportsUserBindings) {
            addPreferencesFromResource(R.xml.preferences_personalization);
        }
        // The order of these addPreferencesFromResource calls sets the order of the groups on the
        // screen.
        addPreferencesFromResource(R.xml.preferences_playback);
        addPreferencesFromResource(R.xml.preferences_downloads);
        // The content-sources group is left out in medialite mode and in forced-offline mode. The
        // add-content lookup below is null-checked because of this.
        if (! Zenveria.isMedialite() && ! Zenveria.isForceOffline()) {
            addPreferencesFromResource(R.xml.preferences_content_sources);
        }
        addPreferencesFromResource(R.xml.preferences_display);

        // Preference Customization
        if (Zenveria.isCustomizeMcodeOnStart() || Zenveria.isAddContentSourceMethodAtRoot()) {
            addPreferencesFromResource(R.xml.preferences_customization);
        }
        
        // Advanced Screen
        addPreferencesFromResource(R.xml.preferences_advanced);

        // Preference screen about
        addPreferencesFromResource(R.xml.preferences_about);

        // - customization
        if (Zenveria.isCustomizeMcodeOnStart() || Zenveria.isAddContentSourceMethodAtRoot()) {
            // The condition above matches the one that adds this screen, and the null check covers
            // a resource that lacks the key.
            PreferenceScreen customization = (PreferenceScreen) findPreference(PREFERENCE_CUSTOMIZATION);
            if(customization != null) {
                customization.setOnPreferenceClickListener( new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opening customization wipes the saved codes and closes the activity, so
                        // it returns true and never shows a subscreen.
                        reset();

                        return true;
                    }
                });
            }
        }

        // - about
        PreferenceScreen about = (PreferenceScreen) findPreference(PREFERENCE_ABOUT);
        if(about != null) {
            about.setOnPreferenceClickListener( new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDialogSafe(DIALOG_ABOUT);
                    return true;
                }
            });
        }
        
        // The summary becomes EMAIL_SUBJECT, a space and the version. For version "2.1" that gives
        // the subject followed by " 2.1". A null version gives an empty summary.
        PreferenceScreen version = (PreferenceScreen) findPreference(PREFERENCE_VERSION);        
        if (version != null) {
            String currentVersion = ((Zenveria)getApplication()).getApplicationVersion();
            if (currentVersion == null) {
                currentVersion = "";
            } else {
                StringBuilder sb = new StringBuilder(40);
                sb.append(Zenveria.EMAIL_SUBJECT).append(' ').append(currentVersion);
                currentVersion = sb.toString();
            }
            version.setSummary(currentVersion);        
            version.setOnPreferenceClickListener( new OnPreferenceClickListener() {        
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDialogSafe(DIALOG_VERSION);
                    return true;
                }
            });
        }
        
        // In medialite mode the add-content preference is never added, so this wiring is skipped.
        if (!Zenveria.isMedialite()) {
            // - addContent preferences
            PreferenceScreen addContent = (PreferenceScreen) findPreference(PREFERENCE_ADDMORECONTENT);
            if(addContent != null) {
                    addContent.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getApplicationContext(), ContentSourcesActivity.class));
                        return true;
                    }
                });
            }
        }        
        // The action string must match the one sent for exit, or this screen stays open when the
        // rest of the app exits.
        registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));
    }
    
    /**
     * showDialog can throw, for example when the activity is finishing. Any exception is logged
     * through Zenveria.error and printed, so a click never crashes the screen.
     */
    protected void showDialogSafe(int dialogID) {
        try {
            showDialog(dialogID);
        } catch (Exception e) {
            Zenveria.error(this + " safeShowDialog(" + dialogID + "):" + e);
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in onCreate. Leaving it out would leak the receiver.
        unregisterReceiver(onExit);
        super.onDestroy();
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        // onResume runs again after AccountsActivity, DownloadManagerActivity and similar screens
        // return, so summaries here reflect changes made there. Each run replaces the previously
        // set listeners.
        super.onResume();
        
        /*
         * linked accounts
         */
        PreferenceScreen linkedaccts = (PreferenceScreen) findPreference(PREFERENCE_LINKED_ACCOUNTS);
        if (linkedaccts != null) {
            StringBuffer activeAcct = new StringBuffer(50);
            activeAcct.append("Active: ");
            
            ContentSource defaultSource = Zenveria.contentSourceManager.getDefaultContentSource();
            // A non-negative user count leads to asking for the active user, and a null user still
            // gives "Active: None". A negative count skips the lookup and shows "Active: None".
            if (defaultSource.getUserCount() >= 0) {
                User acct = defaultSource.getActiveUser();
                if (acct  == null) {
                    activeAcct.append("None");
                } else {
                    activeAcct.append(acct.accountName);
                }
            } else {
                activeAcct.append("None");
            }

            linkedaccts.setSummary(activeAcct.toString());
            // These screens share the activity itself as click listener, and onPreferenceClick
            // dispatches on the key.
            linkedaccts.setOnPreferenceClickListener(this);
        }
        
        /*
         * update auto-download config
         */
        PreferenceScreen updateDownloadConfig = (PreferenceScreen) findPreference(PREFERENCE_UPDATEAUTODOWNLOADCONFIG);
        if (updateDownloadConfig != null) {
            updateDownloadConfig.setSummary(Zenveria.getUpdateDownloadConfigSummary(this));
            updateDownloadConfig.setOnPreferenceClickListener(this);
        }
        
        /*
         * prefetcher status
         */
        PreferenceScreen preload = (PreferenceScreen) findPreference(PREFERENCE_PRELOADER_STATUS);
        if (preload != null) {
            int count = Zenveria.countActiveDownloads();
            preload.setSummary(count + " downloads");
            preload.setOnPreferenceClickListener(this);
        }
        
        /*
         * playback preferences
         */
        final ListPreference autoplay = (ListPreference) findPreference(PREFERENCE_AUTOPLAYNEXT);
        autoplay.setSummary(autoplay.getEntry());
        autoplay.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                autoplay.setSummary((String) newValue);
                return true;
            }
        });

        // Besides the summary, the new value is copied into Zenveria.esaOrPlay so other code sees
        // it without rereading preferences.
        final ListPreference esaorplay = (ListPreference) findPreference(PREFERENCE_ESAORPLAY);
        esaorplay.setSummary(esaorplay.getEntry());
        esaorplay.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Zenveria.esaOrPlay = (String)newValue;
                esaorplay.setSummary(Zenveria.esaOrPlay);
                return true;
            }
        });
        
        /*
         * download preferences
         */

        // maxpastdowns
        final String [] maxPastDownloadsDisplay = getResources().getStringArray(R.array.pref_choices_maxpastdownloads_display);
        final ListPreference past = (ListPreference)findPreference(PREFERENCE_MAXPASTDOWNLOADS);
        int index = past.findIndexOfValue(past.getValue());            
        past.setSummary("Download " + maxPastDownloadsDisplay[index] + " past episodes per show automatically");
        past.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the value is saved, so it looks up newValue
                // rather than past.getValue().
                int index = past.findIndexOfValue((String)newValue);
                past.setSummary("Download " + maxPastDownloadsDisplay[index] + " past episodes per show automatically");
                return true;
            }
        });
        
        
        // deleteAudioAfter == autodelete
        final ListPreference deleteAudioAfter = (ListPreference) findPreference(PREFERENCE_DELETEAUDIOAFTER);
        // The first summary uses the list's own entry. After a change, the text comes from
        // R.array.pref_choices_autodelete at the new value's index.
        deleteAudioAfter.setSummary("Current selection: " + deleteAudioAfter.getEntry());
        deleteAudioAfter.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = deleteAudioAfter.findIndexOfValue((String)newValue);
                String selection = getResources().getStringArray(R.array.pref_choices_autodelete)[index];
                deleteAudioAfter.setSummary("Current selection: " + selection);
                return true;
            }
        });
        
        /*
         * appearance preferences
         */
        CheckBoxPreference wrapLongTitles = (CheckBoxPreference) findPreference(PREFERENCE_WRAPLONGTITLES);
        wrapLongTitles.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                // The checkbox state is mirrored into a static field so the display code picks it
                // up without reading preferences.
                Zenveria.wrapLongTitles = (Boolean)newValue;
                return true;
            }
        });
        
         /*
         * advanced preferences
         */
        
        final String [] downloadSizeDisplay = getResources().getStringArray(R.array.pref_choices_advanced_downloadsize_display);
        final ListPreference downloadSize = (ListPreference)findPreference(PREFERENCE_ADVANCED_DOWNLOADSIZE);
        int downloadSizeIndex = downloadSize.findIndexOfValue(downloadSize.getValue());
        // The summary uses the same position lookup as the past-downloads list, against the
        // download-size display array.
        downloadSize.setSummary(downloadSizeDisplay[downloadSizeIndex]);
        downloadSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = downloadSize.findIndexOfValue((String)newValue);
                downloadSize.setSummary(downloadSizeDisplay[index]);
                
                // changing this setting removes incomplete downloads
                
                Zenveria.uiTimer.schedule( new TimerTask() {

                    @Override
                    public void run() {                                                  
                        Zenveria.deleteDownloadedFiles(Zenveria.ERASE_INCOMPLETE);
                    }
                    
                 }, 0);
                
                // The toast appears at once, while the queued deletion may still be running.
                Toast.makeText(PreferencesActivity.this, "Removing incomplete downloads to prevent them from becoming corrupt.", Toast.LENGTH_LONG).show();
                return true;
            }
        });  
    }    

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session and the visible-activity flag start here and end in onStop, so
        // they bracket exactly the time the screen is visible.
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
        Zenveria.setVisibleActivity(this, true);
    }
    
    @Override
    protected void onStop() {
        // The visibility flag is cleared before the superclass stops the activity. The analytics
        // session ends last.
        Zenveria.setVisibleActivity(this, false);
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuItem item;
        // A single reset item is added, and returning true makes the menu show.
        item = menu.add(0,  MENU_RESET, 0, R.string.menu_reset)
            .setIcon(android.R.drawable.ic_menu_revert);
        Compatibility.setShowAsAction(item);
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are built once per ID by showDialog and reused on later calls.
        switch(id) {
            case DIALOG_ABOUT:
                dialog = 
                    new AlertDialog.Builder(this)
                        // Use the Builder class for convenient dialog construction
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.dialog_about_title)
                        .setMessage(R.string.dialog_about_message)
                        .setPositiveButton(R.string.dialog_ok, new OnClickListener() {
                            // The OK handler is empty because an AlertDialog button already
                            // dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            case DIALOG_VERSION:    
                // The version dialog is a plain Dialog with a custom layout. Its two TextViews are
                // filled from string resources.
                dialog = new Dialog(this);
                dialog.setTitle(R.string.dialog_version_title);
                dialog.setContentView(R.layout.version_dialog);
                ((TextView)dialog.findViewById(R.id.tv_core)).setText(R.string.code_core);
                ((TextView)dialog.findViewById(R.id.tv_provider)).setText(R.string.code_provider);
                break;
            default:
                // Unknown IDs fall through to the superclass, which returns null.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        switch (item.getItemId()) {
            case MENU_RESET:
                reset();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;        
    }

    /**
     * Null values are first saved through Zenveria's helpers. Then the raw keys "defaultmcode" and
     * "defaultcontentsourceslug" are removed directly from Zenveria.settings. commit writes
     * synchronously, so the cleared values are on disk before the exit broadcast.
     */
    private void reset(){
        Zenveria.saveCustomizationMCodeToPrefs(null);
        Zenveria.saveDefaultMCodeToPrefs(null);
        
        Zenveria.saveDefaultContentSourceSlugToPrefs(null);
        
        // Remove the saved default mcode and content source.
        SharedPreferences.Editor editor = Zenveria.settings.edit();
        editor.remove("defaultmcode");
        editor.remove("defaultcontentsourceslug");
        editor.commit();
        
        //delete the files in the system folder
        File directory;
        
        // Files are deleted only when external storage is marked ready. listFiles returns null for
        // a missing directory, so that case skips the loop. A non-empty subdirectory is not
        // removed, because File.delete fails on it.
        if (Zenveria.isExternalStorageReady) {
            directory = new File(Environment.getExternalStorageDirectory(), "/mediaflyav/system/");
          
            File[] children = directory.listFiles();
            if (children != null) {
                for (int i=0; i<children.length; i++)
                {
                    File delFile = children[i];
                    delFile.delete();
                }
            }
        }

        //exit
        sendBroadcast(Zenveria.INTENT_EXIT);
        // The exit broadcast also reaches this activity's own receiver. finish is called directly
        // as well, so the screen closes either way.
        finish();      
    }    

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys other than the three below return false, leaving the click to default handling.
        final String key = preference.getKey();
        boolean retval = false;

        if(PREFERENCE_LINKED_ACCOUNTS.equals(key)) {
            startActivity(new Intent(this, AccountsActivity.class));
            retval = true;            
        } else if (PREFERENCE_PRELOADER_STATUS.equals(key)) {
            startActivity(new Intent(this, DownloadManagerActivity.class));
            retval = true;            
        } else if (PREFERENCE_UPDATEAUTODOWNLOADCONFIG.equals(key)) {
            startActivity(new Intent(this, UpdateDownloadConfigActivity.class));
            retval = true;     
        }

        return retval;
    }
      
    // return true if the auto download setting requires the immediate deletion of
    // audio on completion
    public static boolean shouldDeleteOnCompletion(String preference) {
        // Returns true when the value ends in "X", such as "7X". The default "7" and a null value
        // both return false.
        return (preference != null && preference.endsWith("X"));
    }
}
