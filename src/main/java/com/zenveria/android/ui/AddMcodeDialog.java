/*
 * Collects an Mcode from the user and registers it as a content source without blocking the UI
 * thread. Pressing OK schedules a task on the shared network timer. The task dismisses the dialog,
 * reads the text, and then either toggles debug info for one special value or asks the network
 * manager to add the source. The task reports back only through the handler, which shows or hides
 * the activity's loading dialog and posts result toasts on the thread that built the dialog. The
 * source returned by the add call is kept in a field so the handler can name it in its toast, and
 * the typed text survives instance-state save and restore.
 */
package com.zenveria.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.pieces.ContentSource;

import java.util.TimerTask;

/**
 * Prompts the user to enter an Mcode
 */
public class AddMcodeDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be a ZenveriaActivity: its loading dialog, handler-side checks and finishing state are
     * used from the background task.
     */
    private final ZenveriaActivity context;
    /**
     * Posted to the handler only after addContentSource returns a non-null source, so it runs on
     * the handler's thread and never after an invalid code.
     */
    private final Runnable onSuccess;
    private EditText mcodeTV;
    private Button okBtn;
    /**
     * Written by the timer task before any result message is queued, then read by the handler when
     * it builds a toast; it is null after a failed add, and createDialogMessage then falls back to
     * a generic title.
     */
    private ContentSource activeSource;
    /**
     * Passed only to createDialogMessage and never sent as a handler message, so its value of 3 is
     * kept apart from MSG_SHOW_LOADING_DIALOG, which is also 3.
     */
    private static final int MCODE_INVALID = 3;
    private static final String EXTRA_TEXT = "TEXT";

    /**
     * Handler message codes; each one maps to exactly one case in handleMessage.
     */
    private static final int MSG_SHOW_LOADING_DIALOG = 3;
    private static final int MSG_HIDE_LOADING_DIALOG = 4;
    private static final int MSG_SHOW_DIALOG_SUCCESS_ADD = 5;
    private static final int MSG_SHOW_DIALOG_SUCCESS_ADD_FAIL_REFRESH = 6;
    private static final int MSG_SHOW_DIALOG_MCODE_INVALID = 8;

    /**
     * Ids understood by createDialogMessage, separate from the message codes above.
     */
    private static final int SUCCESS_ADD = 1;
    private static final int SUCCESS_ADD_FAIL_REFRESH = 2;

    /**
     * Constructor
     * 
     * @param context
     *            Your context, which must be a ZenveriaActivity
     * @param onSuccess
     *            Something to run if an Mcode is entered successfully
     */
    public AddMcodeDialog(ZenveriaActivity context, Runnable onSuccess) {
        super(context);
        this.context = context;
        this.onSuccess = onSuccess;
        // Must come before setContentView, because Android only accepts window feature requests
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mcode_entry);

        mcodeTV = (EditText) findViewById(R.id.mcode);

        okBtn = (Button) findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(this);

        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
    }

    /**
	 * Shows/hides the loading dialog and the result toasts on the UI thread
	 */
    private Handler handler = new Handler() {
        // The Handler is built with the no-argument constructor, so it runs messages on the looper
        // of the thread that created the dialog; this lets the timer task hand all view and toast
        // work back to that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING_DIALOG:
                    // Skipped while the activity is finishing so that no dialog is shown or
                    // dismissed on an activity that is going away.
                    if (!context.isFinishing()) {
                        // 10 is the activity's loading dialog id
                        context.showDialogSafe(10);
                    }
                    break;
                case MSG_HIDE_LOADING_DIALOG:
                    if (!context.isFinishing()) {
                        context._dismissDialog(10);
                    }
                    break;
                case MSG_SHOW_DIALOG_SUCCESS_ADD:
                    // activeSource is read when the message is handled, so the toast names the
                    // source stored by the latest add attempt.
                    Toast.makeText(context,
                            createDialogMessage(SUCCESS_ADD, activeSource), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case MSG_SHOW_DIALOG_SUCCESS_ADD_FAIL_REFRESH:
                    Toast.makeText(context,
                            createDialogMessage(SUCCESS_ADD_FAIL_REFRESH, activeSource),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SHOW_DIALOG_MCODE_INVALID:
                    Toast.makeText(context, createDialogMessage(MCODE_INVALID, activeSource),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Dialog click handler
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // A delay of 0 runs the task as soon as the shared timer thread is free, which keeps
            // the network call in addContentSource off the UI thread.
            Zenveria.networkTimer.schedule(new TimerTask() {
                public void run() {
                    dismiss();
                    String mCodeStr = mcodeTV.getText().toString();
                    // Entering exactly "d3bug" flips the debug-info flag instead of adding a
                    // source; the toast is posted so it reports the new state on the handler's
                    // thread.
                    if ("d3bug".equals(mCodeStr)) {
                        Zenveria.setShowDebugInfo(Zenveria.isDebugInfoEnabled == false);
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context,
                                        "Turning debug info " + (Zenveria.isDebugInfoEnabled ? "on" : "off"),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // Every branch below sends MSG_HIDE_LOADING_DIALOG, so each show is paired
                        // with a hide, whether the add succeeds or fails.
                        handler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                        ContentSource source = Zenveria.getNetworkManager().addContentSource(
                                mCodeStr);
                        // Stored before any toast message is queued, so the handler sees this
                        // attempt's source.
                        activeSource = source;
                        if (source != null) {
                            // In medialite mode the code is saved as both the customization and
                            // the default Mcode, and the source's slug becomes the default; no
                            // source-list fill runs and no success toast is shown.
                            if (Zenveria.isMedialite()) {
                                Zenveria.saveCustomizationMCodeToPrefs(mCodeStr);
                                Zenveria.saveDefaultMCodeToPrefs(mCodeStr);
                                Zenveria.saveDefaultContentSourceSlugToPrefs(source.slug);
                                handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                            } else {
                                // A false result still counts as an added source; it only switches
                                // the toast to the variant that asks for a restart.
                                boolean success = Zenveria.contentSourceManager
                                        .fillContentSources(true);
                                if (success) {
                                    handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                                    handler.sendEmptyMessage(MSG_SHOW_DIALOG_SUCCESS_ADD);
                                } else {
                                    handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                                    handler
                                            .sendEmptyMessage(MSG_SHOW_DIALOG_SUCCESS_ADD_FAIL_REFRESH);
                                }
                            }
                            // only run on success, on the UI thread
                            handler.post(onSuccess);
                            // Clears the field so the dialog starts empty the next time it is
                            // shown; this is posted because the view belongs to the handler's
                            // thread.
                            handler.post(new Runnable() {
                                public void run() {
                                    mcodeTV.setText("");
                                }
                            });
                        } else {
                            // A null source from addContentSource is reported as an invalid code.
                            handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                            handler.sendEmptyMessage(MSG_SHOW_DIALOG_MCODE_INVALID);
                        }
                    }
                }
            }, 0);
        } else if (v.getId() == R.id.btn_cancel) {
            // Cancel only dismisses the dialog and schedules nothing.
            dismiss();
        }
    }

    /**
     * Builds toast text for SUCCESS_ADD, SUCCESS_ADD_FAIL_REFRESH or MCODE_INVALID, and returns
     * null for any other id. For example, SUCCESS_ADD with a source titled "News" gives "News has
     * been successfully added. Please navigate to the Zenveria Dashboard to see it.", and a null
     * source gives "Content source has been successfully added…".
     */
    private static String createDialogMessage(int id, ContentSource source) {
        String message = null;
        if (id == SUCCESS_ADD || id == SUCCESS_ADD_FAIL_REFRESH) {
            String title = (source == null ? "Content source" : source.title);
            message = title + " has been successfully ";
            if (id == SUCCESS_ADD) {
                message += "added. Please navigate to the Zenveria Dashboard to see it.";
            } else if (id == SUCCESS_ADD_FAIL_REFRESH) {
                message += "added. Note: we could not get all of the details from the server; "
                        + "you will have to restart Zenveria.";
            }
        } else if (id == MCODE_INVALID) {
            message = "The mCode you entered can not be added.";
        }
        return message;
    }

    /**
     * Overridden to add dialog text to instance state bundle
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // The typed text is stored under EXTRA_TEXT, and onRestoreInstanceState reads it back from
        // the same key.
        bundle.putString(EXTRA_TEXT, mcodeTV.getText().toString());
        return bundle;
    }

    /**
     * Overridden to restore the dialog text
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mcodeTV.setText(savedInstanceState.getString(EXTRA_TEXT));
    }
}
