/*
 * Lets the user log in to one content source and, once the credentials are accepted, opens that
 * source's channel screen for the new user. onCreate resolves the source from saved state or
 * launch extras, picks a binding method and shows the matching input rows. The login button then
 * checks the PIN, shows a progress dialog and runs the network bind on the network timer. UI work
 * from that task goes back through the handler, which runs on the thread that created the
 * activity, while a successful bind starts the next activity directly and finishes this one.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.IntentHelper;

import java.util.TimerTask;

public class ContentSourcesBindingsActivity extends ZenveriaActivity implements View.OnClickListener {

    /**
     * Message codes for the handler below; their values only need to differ from each other inside
     * its switch.
     */
    private static final int MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS = 2;
    private static final int MSG_SHOW_DIALOG_COULDNOTBIND = 4;
    private static final int MSG_SCROLLTOTOP = 6;
    /**
     * Ids of the managed dialogs built in onCreateDialog and closed in dismissDialogs, kept apart
     * from the message codes above.
     */
    private static final int DIALOG_VERIFYINGCREDENTIALS = 13;
    private static final int DIALOG_COULDNOTLINK = 15;
    private static final int DIALOG_ALREADYLINKED = 16;

    /**
     * slug and source come from the launch extras or saved state and are written back under the
     * same keys in onSaveInstanceState.
     */
    private String slug = null;
    private String source = null;
    private ContentSource contentSource = null;
    /**
     * Stays null when the source supports neither method checked in onCreate, and the login button
     * then does nothing.
     */
    private String bindingMethod = null;
    private View row_username = null;
    private View row_password = null;
    private View row_pin = null;
    private EditText username = null;
    private EditText password = null;
    private EditText pin = null;
    private ScrollView main = null;
    private String title1;
    private String title2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentsources_bindings);
        
        // Saved state is preferred over the intent, so a recreated screen reopens the source it
        // last showed; with neither, contentSource stays null and the rows keep their layout
        // defaults.
        Bundle bundle = null;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            slug = bundle.getString("slug");
            source = bundle.getString("contentsource");
            contentSource = Zenveria.contentSourceManager.getContentSourceBySlug(source);
        }
        
        main = (ScrollView) findViewById(R.id.main);
        
        if (contentSource != null) {
            title1 = contentSource.title;
            title2 = contentSource.description;
        }
        
        // Must follow the title assignments above, because initBanner only sets banner text for
        // titles that are non-null.
        initBanner();
        
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        
        row_username = findViewById(R.id.row_username);
        row_password = findViewById(R.id.row_password);
        row_pin = findViewById(R.id.row_pin);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        pin = (EditText) findViewById(R.id.pin);
        
        if (contentSource != null) {
            TextView provider = (TextView) findViewById(R.id.provider);
            if (provider != null) {
                provider.setText("Log in to access " + contentSource.provider + " content.");
            }
            
            // UsernamePassword is checked first, so a source that supports both methods gets the
            // form without the PIN row.
            if (contentSource.supportBindingMethod("UsernamePassword")) {
                bindingMethod = "UsernamePassword";
                row_username.setVisibility(View.VISIBLE);
                row_password.setVisibility(View.VISIBLE);
                row_pin.setVisibility(View.GONE);
            }
            else if (contentSource.supportBindingMethod("UsernamePasswordPin")) {
                bindingMethod = "UsernamePasswordPin";
                row_username.setVisibility(View.VISIBLE);
                row_password.setVisibility(View.VISIBLE);
                row_pin.setVisibility(View.VISIBLE);
            }
        }
        handler.sendEmptyMessage(MSG_SCROLLTOTOP);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner impression is posted on every resume, not only on first creation.
        postBannerImpression("app_context_system", source);
        handler.sendEmptyMessage(MSG_SCROLLTOTOP);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are closed on pause and on save so none stay attached to a window being torn
        // down; dismissDialogs tolerates ids that were never shown.
        dismissDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (slug != null) {
            outState.putString("slug", slug);
        }
        if (source != null) {
            outState.putString("contentsource", source);
        }
        dismissDialogs();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id by the managed-dialog mechanism and the instance is reused on later
        // shows; the alert buttons have empty listeners because an AlertDialog button closes its
        // dialog by itself.
        Dialog dlg = null;
        switch (id) {
        case DIALOG_ALREADYLINKED:
            dlg = new AlertDialog.Builder(this).setMessage("This user is already linked to this device.").setIcon(R.drawable.icon)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            break;
        case DIALOG_COULDNOTLINK:
            dlg = new AlertDialog.Builder(this).setMessage("Could not log in." +
                    " Please verify your credentials and your Internet connection, and try again.").setIcon(R.drawable.icon)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            break;
        case DIALOG_VERIFYINGCREDENTIALS:
            // Plain dialog with no title and no buttons, so it closes only through dismissDialog.
            dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.loading);
            TextView loadingTextView = (TextView) dlg.findViewById(R.id.loadingtext);
            loadingTextView.setText("Verifying credentials. Please wait.");
            break;
        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_login:
            if ("UsernamePassword".equals(bindingMethod) || "UsernamePasswordPin".equals(bindingMethod)) {
                final String usernameStr = username.getText().toString().trim();
                final String passwordStr = password.getText().toString().trim();
                String pinStr;
                if (pin == null) {
                    pinStr = null;
                }
                else {
                    pinStr = pin.getText().toString().trim();
                }
                // The PIN is checked only when its row is shown, and only by length after
                // trimming: " 123 " becomes "123" and is refused, while any four characters pass.
                if (row_pin.getVisibility() == View.VISIBLE && pinStr.length() != 4) {
                    Toast.makeText(this, "PIN must be 4 digits long", Toast.LENGTH_LONG).show();
                    break;
                }
                // The progress dialog goes through the handler, so it is queued before the bind
                // task is scheduled.
                handler.sendEmptyMessage(MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS);
                // Gives the anonymous task a final copy of the PIN chosen in the branches above.
                final String pinValue = pinStr;
                // A delay of 0 runs the bind as soon as the timer thread is free, off the UI
                // thread, so the network call does not block the screen.
                Zenveria.networkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (Zenveria.getNetworkManager().bindContentSourceUser(source, usernameStr, passwordStr, pinValue)) {
                            // After a successful bind the source reloads its users and makes the
                            // new one active before the channel screen is opened for that user.
                            contentSource.loadBoundUsers();
                            contentSource.setActiveUserByName(usernameStr);
                            Intent intent = IntentHelper.createRunChannelActivityIntent(ContentSourcesBindingsActivity.this, source, slug, 
                                        usernameStr);
                            Channel root = Zenveria.databaseManager.getRootChannel(source, usernameStr);
                            // Without a root channel the intent carries no autostart or view hint
                            // extras.
                            if (root != null) {
                                intent.putExtra("AUTOSTART_CHANNEL", root.isAutoStart());
                                intent.putExtra("CHANNEL_VIEW_HINT", root.getListViewHint());
                            }
                            startActivity(intent);
                            // Finishing removes the login screen, so going back from the channel
                            // screen does not return to it.
                            finish();
                        }
                        else {
                            // The failure dialog is requested through the handler because this
                            // code runs on the timer thread.
                            handler.sendEmptyMessage(MSG_SHOW_DIALOG_COULDNOTBIND);
                        }
                    }
                }, 0);
            }
        }
    }
    
    @Override
    protected void dismissDialogs() {
        super.dismissDialogs();
        // dismissDialog throws IllegalArgumentException for an id that was never shown, so each id
        // is tried on its own and the exception ignored; one absent dialog does not stop the
        // others from being closed.
        try {
            dismissDialog(DIALOG_ALREADYLINKED);
        }
        catch (IllegalArgumentException e) {
        }
        try {
            dismissDialog(DIALOG_COULDNOTLINK);
        }
        catch (IllegalArgumentException e) {
        }
        try {
            dismissDialog(DIALOG_VERIFYINGCREDENTIALS);
        }
        catch (IllegalArgumentException e) {
        }
    }
    
    /**
     * Built with the default constructor while the activity is created, so it handles messages on
     * the main thread; this is how the timer task reaches the UI.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS:
                showDialogSafe(DIALOG_VERIFYINGCREDENTIALS);
                break;
            case MSG_SHOW_DIALOG_COULDNOTBIND:
                // The progress dialog has no buttons, so it is closed here before the error is
                // shown. A screen destroyed meanwhile has no managed dialogs left, so it is removed
                // the way that does not throw for them.
                _dismissDialog(DIALOG_VERIFYINGCREDENTIALS);
                showDialogSafe(DIALOG_COULDNOTLINK);
                break;
            case MSG_SCROLLTOTOP:
                // The scroll is posted to the view so it runs after pending layout; onCreate and
                // onResume both send it so the form starts at the top.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        main.scrollTo(0, 0);
                    }
                });
                break;
            }
        }
    };

    public void initBanner() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int bannerWidth = dm.widthPixels;
            // A square screen counts as landscape, since equal sides fail the strict comparison.
            boolean isPortrait = (dm.widthPixels < dm.heightPixels);
            
            View banner = findViewById(R.id.banner);
            ImageView bannerImage = (ImageView) banner.findViewById(R.id.banner_image);
            
            if (title1 != null) {
                TextView bannerText1 = (TextView) banner.findViewById(R.id.banner_text1);
                bannerText1.setText(title1);
            }
            if (title2 != null) {
                TextView bannerText2 = (TextView) banner.findViewById(R.id.banner_text2);
                bannerText2.setText(title2);
            }
             
            // callObject is inherited state; the same source and context string are used for the
            // impression posted in onResume.
            callObject = createBannerCallObject(this.source, bannerWidth, isPortrait, "app_context_system");
            Zenveria.getDrawableManager().setBanner(banner, bannerImage, callObject);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
