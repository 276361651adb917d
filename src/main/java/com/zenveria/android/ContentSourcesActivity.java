/*
 * Lists the content sources fetched from the network manager and marks the ones already added. The
 * user can add or remove a source through a confirmation dialog, or add one by code from the menu.
 * A background thread loads the list and posts to a main-thread Handler, which refreshes the list,
 * swaps the loading text for it and shows or hides a progress dialog. Add and remove requests run
 * as tasks on Zenveria.networkTimer and report back the same way. The list, its loaded flag and
 * the tapped source survive a configuration change through RotationHolder, so a finished list is
 * reused instead of fetched again.
 */
package com.zenveria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.ui.AddMcodeDialog;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.CustomThread;

import java.util.ArrayList;
import java.util.TimerTask;

public class ContentSourcesActivity extends ZenveriaActivity implements AdapterView.OnItemClickListener
{
    /**
     * Message codes that the Handler below turns into UI work; they are sent from background
     * threads.
     */
    private static final int MSG_NOTIFYDATASETCHANGED = 1;
    private static final int MSG_HIDE_LOADING_TEXT = 2;
    private static final int MSG_SHOW_LOADING_DIALOG = 3;
    private static final int MSG_HIDE_LOADING_DIALOG = 4;
    private static final int MSG_SHOW_DIALOG_SUCCESS_ADD = 5;
    private static final int MSG_SHOW_DIALOG_SUCCESS_REMOVE = 7;

    /**
     * Ids for managed dialogs; the two success ids only select the toast text in
     * createDialogMessage.
     */
    private static final int DIALOG_CONFIRM_ADD = 14;
    private static final int DIALOG_CONFIRM_REMOVE = 15;
    private static final int DIALOG_SUCCESS_ADD = 16;
    private static final int DIALOG_SUCCESS_REMOVE = 18;
    private static final int DIALOG_MCODE_ENTRY = 19;

    private static final int MENU_MCODE = 2;

    private TextView loading = null;
    private ListView listView = null;
    private ContentSourcesAdapter adapter = null;

    /**
     * Written by the loader thread and read by the adapter on the UI thread; it stays null until
     * the first load finishes.
     */
    private ArrayList<ContentSource> sources = null;
    private boolean isSourcesLoaded = false;
    private LoadContentSourcesThread loadContentSourcesThread = null;

    /**
     * The source tapped last; the confirmation dialogs and the add/remove task all act on it.
     */
    private ContentSource activeSource = null;

    /**
     * Carried across a configuration change by onRetainNonConfigurationInstance and read back in
     * onCreate.
     */
    private class RotationHolder
    {
        public boolean isSourcesLoaded;
        public ArrayList<ContentSource> contentSources;
        public ContentSource activeSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contentsources);
        setTitle("Add Content Sources");
        loading = (TextView)findViewById(R.id.loadingtext);
        listView = (ListView)findViewById(R.id.list);

        adapter = new ContentSourcesAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Non-null only when this instance follows a configuration change of an earlier one.
        RotationHolder holder = (RotationHolder)getLastNonConfigurationInstance();
        if (holder != null)
        {
            isSourcesLoaded = holder.isSourcesLoaded;
            activeSource = holder.activeSource;
        }

        // A null holder, or one whose list had not loaded yet, starts a fresh background load;
        // otherwise the retained list is reused.
        loadContentSources(holder);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Keeps the list together with its loaded flag, so only a finished list is reused after
        // the change.
        RotationHolder holder = new RotationHolder();
        holder.isSourcesLoaded = isSourcesLoaded;
        holder.contentSources = sources;
        holder.activeSource = activeSource;
        return holder;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        // Compatibility.setShowAsAction places the code-entry item, which opens
        // DIALOG_MCODE_ENTRY.
        MenuItem item = menu.add(Menu.NONE, MENU_MCODE, 0, R.string.menu_mcode_entry).setIcon(android.R.drawable.ic_menu_add);
        Compatibility.setShowAsAction(item);

        menu.removeItem(6);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_MCODE:

                showDialogSafe(DIALOG_MCODE_ENTRY);
                break;
        }

        // The superclass still sees every selection, including the code entry.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        dismissDialogs();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Zenveria.getDrawableManager().setCurrentlyVisible("contentsourcesactivity");

        if (adapter != null)
        {
            // Goes through the handler rather than calling the adapter directly, so the refresh
            // runs after onResume returns.
            handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // stop still running threads
        if (loadContentSourcesThread != null)
        {
            // If the load had not finished, isSourcesLoaded stays false.
            loadContentSourcesThread.interrupt();
            loadContentSourcesThread = null;
        }

        Zenveria.getDrawableManager().setCurrentlyVisible(null);

        dismissDialogs();

    }

    protected void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one analytics session.
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
    }

    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes the same sources list the adapter shows.
        activeSource = sources.get(position);

        // A source already in the manager's list offers removal; any other source offers adding.
        if (Zenveria.contentSourceManager.isContentSourceAdded(activeSource))
        {
            showDialogSafe(DIALOG_CONFIRM_REMOVE);
        }
        else
        {
            showDialogSafe(DIALOG_CONFIRM_ADD);
        }
    }

    private String createDialogMessage(int id)
    {
        return createDialogMessage(id, activeSource);
    }

    /**
     * Only the two success ids produce text, and any other id returns null. Example:
     * DIALOG_SUCCESS_REMOVE with no source gives "Content source has been successfully removed."
     */
    private static String createDialogMessage(int id, ContentSource source)
    {
        String message = null;
        if (id == DIALOG_SUCCESS_ADD || id == DIALOG_SUCCESS_REMOVE)
        {
            message = (source == null ? "Content source" : source.title) + " has been successfully ";
            if (id == DIALOG_SUCCESS_ADD)
            {
                message += "added. Please navigate to the Zenveria Dashboard to see it.";
            }
            else if (id == DIALOG_SUCCESS_REMOVE)
            {
                message += "removed.";
            }
        }
        return message;
    }

    /**
     * Managed dialogs are created once and reused, so the message naming activeSource is set here
     * before every show.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DIALOG_CONFIRM_ADD:
                ((AlertDialog)dialog).setMessage("Do you want to add " + activeSource.title + "? If yes, it will appear on your Zenveria home screen.");
                break;
            case DIALOG_CONFIRM_REMOVE:
                ((AlertDialog)dialog).setMessage("Do you want to remove " + activeSource.title + "? If yes, it will be removed from your Zenveria home screen.");
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_CONFIRM_ADD:
            case DIALOG_CONFIRM_REMOVE:
                dialog = createAddRemoveDialog(id == DIALOG_CONFIRM_ADD);
                break;
            case DIALOG_MCODE_ENTRY:
                dialog = createMcodeDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private AlertDialog createAddRemoveDialog(final boolean isAdd)
    {
        // "Message" is a placeholder that onPrepareDialog replaces with the tapped source's title
        // before the dialog appears.
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setMessage("Message")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A delay of 0 runs the request at once on the timer's thread, off the UI
                        // thread, so all UI work inside goes through handler messages.
                        Zenveria.networkTimer.schedule(new TimerTask()
                        {
                            /**
                             * perform add or remove source request
                             */
                            public void run()
                            {
                                if (isAdd)
                                {
                                    handler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                                    // A null result means the add failed: the progress dialog is
                                    // hidden, but no toast appears and nothing is stored.
                                    final ContentSource source = Zenveria.getNetworkManager().addContentSource(activeSource.mCode);
                                    handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                                    if (source != null)
                                    {
                                        Zenveria.contentSourceManager.addContentSource(source);
                                        handler.sendEmptyMessage(MSG_SHOW_DIALOG_SUCCESS_ADD);
                                    }
                                }
                                else
                                {
                                    handler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                                    final String postResponse = Zenveria.getNetworkManager().removeContentSource(activeSource);
                                    handler.sendEmptyMessage(MSG_HIDE_LOADING_DIALOG);
                                    // Only the exact reply "ok" counts as removed; any other
                                    // reply, including null, leaves the local list and the
                                    // database untouched.
                                    if ("ok".equals(postResponse))
                                    {
                                        Zenveria.contentSourceManager.removeContentSource(activeSource);
                                        handler.sendEmptyMessage(MSG_SHOW_DIALOG_SUCCESS_REMOVE);
                                    }
                                }

                                // Sent after either outcome, so the checkmarks match the manager's
                                // list.
                                handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
                            }
                        }, 0);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .create();
    }

    private Dialog createMcodeDialog()
    {
        // The runnable only asks for a list refresh through the handler.
        return new AddMcodeDialog(this, new Runnable()
        {
            public void run()
            {
                handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there;
     * background work updates the views only through it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            final boolean isFinishing = isFinishing();
            switch (msg.what)
            {
                case MSG_NOTIFYDATASETCHANGED:
                    // View updates are skipped once the activity is finishing, but the toasts
                    // below are shown regardless.
                    if (!isFinishing)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_HIDE_LOADING_TEXT:
                    if (!isFinishing)
                    {
                        loading.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SHOW_LOADING_DIALOG:
                    if (!isFinishing)
                    {
                        // Dialog id 10 is the one shown and dismissed around each add or remove
                        // request, and it is also closed in dismissDialogs.
                        showDialogSafe(10);
                    }
                    break;
                case MSG_HIDE_LOADING_DIALOG:
                    if (!isFinishing)
                    {
                        _dismissDialog(10);
                    }
                    break;
                case MSG_SHOW_DIALOG_SUCCESS_ADD:
                    Toast.makeText(ContentSourcesActivity.this, createDialogMessage(DIALOG_SUCCESS_ADD), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SHOW_DIALOG_SUCCESS_REMOVE:
                    Toast.makeText(ContentSourcesActivity.this, createDialogMessage(DIALOG_SUCCESS_REMOVE), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadContentSources(RotationHolder holder)
    {
        // A holder from a screen rotated while still loading has no list, so loading starts again.
        if (holder == null || !holder.isSourcesLoaded)
        {
            // isSourcesLoaded is reset, so a rotation during this load starts it again.
            isSourcesLoaded = false;
            loading.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadContentSourcesThread = new LoadContentSourcesThread();
            loadContentSourcesThread.start();
        }
        else
        {
            sources = holder.contentSources;
            loading.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    protected void dismissDialogs()
    {
        super.dismissDialogs();
        // Closes the request dialog (id 10) and this screen's own dialogs, in addition to whatever
        // the superclass closes.
        _dismissDialog(10);
        _dismissDialog(DIALOG_CONFIRM_ADD);
        _dismissDialog(DIALOG_CONFIRM_REMOVE);
        _dismissDialog(DIALOG_MCODE_ENTRY);
    }

    private class LoadContentSourcesThread extends CustomThread
    {
        public LoadContentSourcesThread()
        {
            super("LoadContentSourcesThread");
        }

        protected void perform() throws InterruptedException
        {
            // Runs on the loader's own thread; sources and isSourcesLoaded are set before either
            // message is sent, so the refresh sees the new list.
            sources = Zenveria.getNetworkManager().getContentSources();
            isSourcesLoaded = true;
            handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
            // The list is refreshed before it replaces the loading text on screen.
            handler.sendEmptyMessage(MSG_HIDE_LOADING_TEXT);
        }
    }

    private class ContentSourcesAdapter extends BaseAdapter
    {
        private Activity context;

        private ContentSourcesAdapter(Activity context)
        {
            // Kept for its layout inflater in getView.
            this.context = context;
        }

        public int getCount()
        {
            return sources == null ? 0 : sources.size();
        }

        public Object getItem(int position)
        {
            // Out-of-range positions and a null list give null.
            return (sources == null) ? null : ( position < sources.size() && position >= 0 ? sources.get(position) : null );
        }

        public long getItemId(int position)
        {
            // All rows share id 0; onItemClick goes by position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.contentsources_row, null);
            }

            ContentSource source = sources.get(position);

            ImageView imageView = (ImageView)row.findViewById(R.id.image);
            if (imageView != null)
            {
                int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
                // When fetchDrawableOnThread returns false, the default thumbnail is set now;
                // otherwise the image is left to that fetch.
                if (!Zenveria.getDrawableManager().fetchDrawableOnThread(source.imageUrl,  maxWidthHeight, imageView, this, false))
                {
                    imageView.setImageDrawable(DrawableManager.getDefautThumb());
                }
            }
            TextView title = (TextView)row.findViewById(R.id.title);
            title.setText(source.title);

            TextView description = (TextView)row.findViewById(R.id.description);
            description.setText(source.description);

            ImageView checkmark = (ImageView)row.findViewById(R.id.checkmark);
            // The checkmark shows the sources already added to the manager, so the add/remove flow
            // and onResume update it by notifying the adapter.
            if (Zenveria.contentSourceManager.isContentSourceAdded(source))
            {
                checkmark.setVisibility(View.VISIBLE);
            }
            else
            {
                checkmark.setVisibility(View.GONE);
            }

            return row;
        }
    }
}
