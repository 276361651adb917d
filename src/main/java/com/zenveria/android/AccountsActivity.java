/*
 * Lists the linked accounts grouped by content source, lets the user make one account active by
 * tapping its row, and unlinks an account after a confirmation dialog. fillUI builds a new
 * sectioned adapter on every resume and again after an unlink. Row views carry TagInfo tags, and
 * onClick tells a row from an unlink button by view id; a view with no tag, such as the link
 * button, starts the linking flow. An unlink stores its TagInfo in tagInfoToUnlink, which
 * onCreateDialog reads to build the confirmation, and a timer task later refetches users and posts
 * a refill through the handler.
 */
package com.zenveria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.ui.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

public class AccountsActivity extends ZenveriaActivity implements View.OnClickListener {
	
	/**
	 * Message codes for the handler; the dialog ids below are a separate set passed to showDialog
	 * and removeDialog.
	 */
	private final static int MSG_CONFIRM            = 1;
	private final static int MSG_NOTIFYDATASETCHANGED	= 2;
	private final static int MSG_NOTIFYREFILL	        = 3;
	
	private final static int DIALOG_CONFIRM = 13;
	private final static int DIALOG_NONETWORK= 14;
	
	/**
	 * Bundle key that keeps the one-time instructions toast from showing again after the activity
	 * is recreated.
	 */
	private final static String KEY_HINT_WAS_SHOWN = "KEY_HINT_WAS_SHOWN";
	
	private ListView listView = null;
	private SeparatedListAdapter adapter = null;
	private boolean hintWasShown;
	
	/**
	 * Set as the tag on each row's container and unlink button; it names the account by user name,
	 * so the User is looked up again when the dialog is built.
	 */
	private static class TagInfo{
		public TagInfo(ContentSource contentSource, String userName) {
			super();
			this.contentSource = contentSource;
			this.userName = userName;
		}
		final ContentSource contentSource;
		final String userName;
	}
	
	/**
	 * Set in onClick just before MSG_CONFIRM is sent, and read later by onCreateDialog and by the
	 * unlink timer task; nothing here clears it.
	 */
	private TagInfo tagInfoToUnlink;
	
	/**
	 * Created with the activity, so each message runs on the main thread, and work posted from the
	 * network timer can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONFIRM:
				// A confirmation backed out of stays cached; it names the earlier account.
				removeDialog(DIALOG_CONFIRM);
				showDialogSafe(DIALOG_CONFIRM);
				break;
				
			case MSG_NOTIFYDATASETCHANGED:
				// Only redraws rows so the checkmark moves; the sections are not rebuilt.
				adapter.notifyDataSetChanged();
				break;
				
			case MSG_NOTIFYREFILL:
				fillUI();
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.accounts);
		// False on first creation; a null bundle short-circuits before getBoolean is reached.
		hintWasShown = !(savedInstanceState ==null) &&  savedInstanceState.getBoolean(KEY_HINT_WAS_SHOWN, false);
		
		Button btnLink = (Button) this.findViewById(R.id.btn_link);
		// In forced-offline mode the link button is hidden, so it cannot start linking.
		if (!Zenveria.isForceOffline()) {
			if (btnLink != null) {
				btnLink.setOnClickListener(this);
			}
		} else {
			btnLink.setVisibility(android.view.View.GONE);
		}
		
		this.setTitle("Accounts");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_HINT_WAS_SHOWN, hintWasShown);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// Drops the options item with id 6 from whatever the superclass prepared.
		menu.removeItem(6);
		return result;
	}
	
	/**
	 * Only sources with at least one bound user get a section, and hasAccounts picks the label and
	 * button texts; in medialite mode the default source always gets a section, even with no
	 * users.
	 */
	private void fillUI() {
		listView = (ListView)this.findViewById(R.id.list);
		boolean hasAccounts = false;
		adapter = new SeparatedListAdapter(this);
		if (!Zenveria.isMedialite()) {
			List<String> slugs = Zenveria.contentSourceManager.getBindableContentSourcesSlugs();
			ArrayList<ContentSource> sources = new ArrayList<ContentSource>();
			for(String slug:slugs){
				ContentSource cs = Zenveria.contentSourceManager.getContentSourceBySlug(slug);
				if (cs.getUserCount() > 0) {
					sources.add(cs);
					hasAccounts = true;
				}
			}
			
			// Orders sections by title with case-sensitive String.compareTo; for example, "Beta"
			// and "alpha" sort as "Beta" first, because uppercase letters come before lowercase.
			Collections.sort(sources, new Comparator<ContentSource>() {
				public int compare(ContentSource source1, ContentSource source2) {
					return source1.title.compareTo(source2.title);
				}
			});
			for (ContentSource cs : sources) {
				adapter.addSection(cs.title, new AccountsAdapter(this, cs));
			}
		} else {
			ContentSource contentSource = Zenveria.contentSourceManager.getDefaultContentSource();
			if (contentSource.getUserCount() > 0) {
				hasAccounts = true;
			} else {
				hasAccounts = false;
			}
			adapter.addSection(contentSource.title, new AccountsAdapter(this, contentSource));
		}
		
		listView.setAdapter(adapter);
		
		Button btnLink = (Button) this.findViewById(R.id.btn_link);
		TextView label = (TextView) this.findViewById(R.id.label);
		if(hasAccounts){
			label.setText(R.string.accounts_top_label);
			btnLink.setText(R.string.accounts_link_label);
			
			// The flag is set before posting, so repeated refills on later resumes show the toast
			// once; posting shows it after fillUI returns.
			if (!hintWasShown) {
				hintWasShown = true;
				handler.post( new Runnable() {
					  @Override
					  public void run() {
						  Toast.makeText(AccountsActivity.this, R.string.accounts_instructions, Toast.LENGTH_LONG).show();
					  }
				});
			}
		}else{
			label.setText(R.string.accounts_top_label_no_accounts);
			btnLink.setText(R.string.accounts_link_label_no_accounts);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refilling on each resume shows accounts linked in LinkActivity or ChooseContentSource
		// once the user comes back.
		fillUI();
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
	protected Dialog onCreateDialog(int id) {
		// The confirmation is built only when tagInfoToUnlink names a user that is still bound;
		// otherwise the id goes to the superclass like any other id.
		Dialog result;
		switch(id) {
		case DIALOG_CONFIRM:
			if (tagInfoToUnlink != null) {
				final User userToUnlink = tagInfoToUnlink.contentSource.getUserByName(tagInfoToUnlink.userName);
				if (userToUnlink != null) {
					result = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.aa_areyousure) + " " + userToUnlink.accountName + "?")
						.setIcon(R.drawable.icon)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removed rather than dismissed, so the next confirmation is built
								// again for its own account.
								AccountsActivity.this.removeDialog(DIALOG_CONFIRM);
								
								// Dialog 10 stays up until the delayed task below dismisses it.
								AccountsActivity.this.showDialogSafe(10);
								tagInfoToUnlink.contentSource.unlinkBoundUser(userToUnlink);
								// Bound users are refetched 3000 ms after the unlink request, on
								// the network timer's thread. The refill and the dismissal are
								// posted back because they touch views; the dismissal removes the
								// dialog, which does nothing once the screen is destroyed.
								Zenveria.networkTimer.schedule(new TimerTask() {

									@Override
									public void run() {											
										// fetch bound users
										tagInfoToUnlink.contentSource.fillBoundUsers(true);
										handler.sendEmptyMessage(MSG_NOTIFYREFILL);
										handler.post(new Runnable() {
											public void run() {
												_dismissDialog(10);
											}
										});
									}
									
								}, 3000);
							}})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AccountsActivity.this.removeDialog(DIALOG_CONFIRM);
							}})
						.create();
					break;
				}
			}
			// deliberate fall-through
		default:
			// Also reached from DIALOG_CONFIRM when there is no stored tag or the user is no
			// longer bound.
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id){
		case 10:
			// Dialog 10 is shown as it is, without the superclass's preparation step.
			return;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	/**
	 * One adapter per section; it reads users from its ContentSource each time, so the count and
	 * rows follow changes there.
	 */
	private class AccountsAdapter extends BaseAdapter {

		private Activity context;
		private ContentSource contentSource;

		public AccountsAdapter(Activity context, ContentSource contentSource) {
			this.context = context;
			this.contentSource = contentSource;
		}
		
		public int getCount() {
			return contentSource.getUserCount();
		}

		public Object getItem(int position) {
			// Positions outside 0 to count-1 give null instead of throwing.
			return (position < contentSource.getUserCount() && position >= 0)?contentSource.getBoundUserAt(position):null;
		}

		public long getItemId(int position) {
			// Every row reports id 0, so rows cannot be told apart by id.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater mInflater = context.getLayoutInflater();
				row = mInflater.inflate(R.layout.accounts_row, null);
			}
			
			// Every child of a recycled row is set again below, so values from the account it
			// showed before do not remain.
			User user = contentSource.getBoundUserAt(position);
			TextView account = (TextView) row.findViewById(R.id.tv_account);			
			account.setText(user.accountName);
			
			ImageView checkmark = (ImageView) row.findViewById(R.id.iv_isdefault);
			if (user.equals(contentSource.getActiveUser())) {
				checkmark.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
				// across rows.
				checkmark.setVisibility(View.INVISIBLE);
			}
			
			View accountContainer = row.findViewById(R.id.account_container);
			// A new TagInfo on each bind makes a recycled row point at the account it now shows.
			accountContainer.setTag(new TagInfo(contentSource, user.accountName));
			accountContainer.setOnClickListener(AccountsActivity.this);
			
			ImageButton unlink = (ImageButton) row.findViewById(R.id.btn_unlinkaccount);
			if (!Zenveria.isForceOffline()) {
				unlink.setVisibility(View.VISIBLE);
				unlink.setTag(new TagInfo(contentSource, user.accountName));
				unlink.setOnClickListener(AccountsActivity.this);
			} else {
				unlink.setVisibility(View.GONE);
			}
		
			return row;
		}
	}

	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			// A tagged container selects the active user; any other tagged view is an unlink
			// button.
			if (v.getId() == R.id.account_container) {
				TagInfo info = (TagInfo) tag;
				info.contentSource.setActiveUserByName(info.userName);
				// The manager's save method is called only for the source whose slug is
				// "__zenveria__"; other sources change their active user in memory only here.
				if ("__zenveria__".equals(info.contentSource.slug)){
					Zenveria.contentSourceManager.saveActiveUserForDefaultCSFromPreferences();
				}
				handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
			} else {
				// this puts up the unlink account dialog
				if (!Zenveria.isForceOffline()) {
					if (NetworkManager.isNetworkConnected()) {
						tagInfoToUnlink = (TagInfo) tag;
						handler.sendEmptyMessage(MSG_CONFIRM);
					} else {
						// Without a network, dialog 2 is shown and no account is stored for
						// unlinking.
						showDialogSafe(2);
					}
				}
			}
		} else {
			// Medialite builds go straight to LinkActivity; the others choose a content source
			// first.
			if (Zenveria.isMedialite()) {
				Intent intent = new Intent(this, LinkActivity.class);
				this.startActivity(intent);
			} else {
				Intent intent = new Intent(this, ChooseContentSource.class);
				this.startActivity(intent);
			}
		}
	}
}
