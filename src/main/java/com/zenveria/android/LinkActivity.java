/*
 * Logs a user into a content source. On login it scans the source's bound users for the typed
 * name. If the name is absent, it binds that name with the entered password and optional PIN
 * through the network manager, then calls fillBoundUsers and setActiveUserByName and finishes.
 * Network work runs as tasks on Zenveria.networkTimer, and every UI change they cause goes back
 * through the handler as a message id: show a dialog, update the code text or scroll to the top.
 * The association code is fetched in the background and kept across recreation unless it is empty
 * or the failure text. An analytics session is opened in onStart and closed in onStop.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;
import com.zenveria.android.ui.ZenveriaActivity;

import java.util.TimerTask;

/**
 * Login screen for the content source named by the "contentsource" extra, or the default source.
 * For the "__zenveria__" source it also shows an association code and a link button.
 */
public class LinkActivity extends ZenveriaActivity implements View.OnClickListener {
	
	/**
	 * Dialog ids handled by onCreateDialog.
	 */
	private static final int DIALOG_VERIFYINGCREDENTIALS = 13;
	private static final int DIALOG_SUCCESSFULLYLINKED = 14;
	private static final int DIALOG_COULDNOTLINK = 15;
	private static final int DIALOG_ALREADYLINKED = 16;
	
	/**
	 * Message ids the handler maps to UI updates on its own thread.
	 */
	private static final int MSG_UPDATEASSOCCODE = 0x1;
	private static final int MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS = 0x2;
	private static final int MSG_SHOW_DIALOG_SUCCESSFULLYLINKED = 0x3;
	private static final int MSG_SHOW_DIALOG_COULDNOTLINK = 0x4;
	private static final int MSG_SHOW_DIALOG_ALREADYLINKED = 0x5;
	private static final int MSG_SCROLLTOTOP = 0x6;
	
	/**
	 * Shown in place of the code when the fetch returns null or empty. onSaveInstanceState also
	 * uses it to decide not to save the code.
	 */
	private static final String ASSOCCODE_FAILED = "Could not get code. Please verify your connection and try again.";
	
	//vars
	private TextView tvAssocCode = null;
	/**
	 * etPin stays null unless the source supports "UsernamePasswordPin"; the login task reads null
	 * as no PIN.
	 */
	private EditText etUsername = null,etPassword = null,etPin = null;
	/**
	 * Written by the timer task and read by the handler when MSG_UPDATEASSOCCODE arrives.
	 */
	private String assocCode = null;
	/**
	 * Non-null while a fetch is scheduled or running; startAssocCodeThread uses it to avoid
	 * scheduling a second fetch.
	 */
	private TimerTask assocTask = null;
	private ScrollView main = null;
	private ContentSource source;
	
	/**
	 * The success and could-not-link cases first dismiss the verifying dialog that the login task
	 * asked for. The already-linked case never showed that dialog, so it does not dismiss it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case MSG_UPDATEASSOCCODE:{
					if(tvAssocCode!=null){
						tvAssocCode.setText(assocCode);
					}
					break;
				}
				case MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS:{
					showDialogSafe(DIALOG_VERIFYINGCREDENTIALS);
					break;
				}
				case MSG_SHOW_DIALOG_SUCCESSFULLYLINKED:{
					dismissDialog(DIALOG_VERIFYINGCREDENTIALS);
					_dismissDialog(DIALOG_SUCCESSFULLYLINKED);
					showDialogSafe(DIALOG_SUCCESSFULLYLINKED);
					break;
				}
				case MSG_SHOW_DIALOG_COULDNOTLINK:{
					dismissDialog(DIALOG_VERIFYINGCREDENTIALS);
					_dismissDialog(DIALOG_COULDNOTLINK);
					showDialogSafe(DIALOG_COULDNOTLINK);
					break;
				}
				case MSG_SHOW_DIALOG_ALREADYLINKED:{
					_dismissDialog(DIALOG_ALREADYLINKED);
					showDialogSafe(DIALOG_ALREADYLINKED);
					break;
				}
				case MSG_SCROLLTOTOP:{
					// Posting to the ScrollView queues the scroll behind work already waiting on
					// it, so it is not lost when sent from onCreate before the first layout.
					main.post(new Runnable(){
						public void run(){
							main.scrollTo(0,0);
						}
					});
				}
					
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.link);
		main = (ScrollView)findViewById(R.id.main);
		
		setTitle("Log in");
		TextView logInLabel = (TextView)findViewById(R.id.log_in_label);
		Bundle bundleToUse = null;
		// Saved state is read first. It holds no "contentsource" key of its own, so after
		// recreation the lookup falls through to the default source.
		if(savedInstanceState!=null){
			bundleToUse = savedInstanceState;
		}
		else{
			bundleToUse = getIntent().getExtras();
		}
		if(bundleToUse!=null){
			String sourceSlug = bundleToUse.getString("contentsource");
			if (sourceSlug != null) {
				source = Zenveria.contentSourceManager.getContentSourceBySlug(sourceSlug);
			}
		}
		
		// A missing extra or an unknown slug falls back to the default source. source.title just
		// below relies on one being returned.
		if (source == null) {
			source = Zenveria.contentSourceManager.getDefaultContentSource();
		}
		logInLabel.setText("Log in to "+source.title);
		
		if(source.supportBindingMethod("UsernamePasswordPin")){
			findViewById(R.id.et_pin).setVisibility(View.VISIBLE);
			etPin = (EditText)findViewById(R.id.pin);
		} else {
			findViewById(R.id.et_pin).setVisibility(View.GONE);
		}
		if("__zenveria__".equals(source.slug)) {

			findViewById(R.id.link_block).setVisibility(View.VISIBLE);
			
			tvAssocCode = (TextView)findViewById(R.id.tv_associationcode);
			// A restored code is shown through the handler. A code that was not saved leaves
			// assocCode null, and a new fetch starts.
			if (savedInstanceState != null) {
				assocCode = savedInstanceState.getString("associate_code");
				handler.sendEmptyMessage(MSG_UPDATEASSOCCODE);
			}
			if (assocCode == null) {
				startAssocCodeThread();
			}
			
			Button btnLink =(Button)findViewById(R.id.btn_link);
			btnLink.setOnClickListener(this);
		}
		Button btnLogin = (Button)findViewById(R.id.btn_login);		
		btnLogin.setOnClickListener(this);
		
		etUsername = (EditText)findViewById(R.id.et_username);
		etPassword = (EditText)findViewById(R.id.et_password);
		
		// Scrolls to the top on creation; onResume does the same.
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
		handler.sendEmptyMessage(MSG_SCROLLTOTOP);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // An empty code or the failure text is not saved, so the next onCreate fetches one.
	    if (assocCode != null && assocCode.length() > 0 && !ASSOCCODE_FAILED.equals(assocCode)) {
	    	outState.putString("associate_code", assocCode);
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The handler removes the three linking dialogs before showing them, so each message is
		// built with the name entered at the time it shows.
		String username = etUsername.getText().toString().trim();
		switch (id) {
			case DIALOG_VERIFYINGCREDENTIALS:{
				dialog = new Dialog(LinkActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.loading);
				TextView progressBar = (TextView) dialog.findViewById(R.id.loadingtext);
				progressBar.setText("Verifying credentials. Please wait.");
				break;
			}
			case DIALOG_SUCCESSFULLYLINKED:{
				dialog = new AlertDialog.Builder(this)
					.setMessage(username+"'s account was successfully linked with this device.")
					.setIcon(R.drawable.icon)
					.setPositiveButton("Ok", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				break;
			}
			case DIALOG_COULDNOTLINK:{
				dialog = new AlertDialog.Builder(this)
				.setMessage("Could not link user "+username+". Please verify your username and password and your Internet connection, and try again.")
				.setIcon(R.drawable.icon)
				.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();
				break;
			}
			case DIALOG_ALREADYLINKED:{
				dialog = new AlertDialog.Builder(this)
				.setMessage("User "+username+" is already linked to this device.")
				.setIcon(R.drawable.icon)
				.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();
				break;
			}
			default:{
				dialog = super.onCreateDialog(id);
				break;
			}
		}	
		return dialog;
	}

	/**
	 * Both buttons schedule a TimerTask with a 1 ms delay on the shared network timer, so the
	 * network calls run off the UI thread.
	 */
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
			case R.id.btn_login:{
				Zenveria.networkTimer.schedule(new TimerTask(){
					public void run(){
						//Pre-check for linking to the same device
						String userName = etUsername.getText().toString().trim();
						String pin;
						
						if (etPin != null) {
							pin = etPin.getText().toString().trim();
						} else {
							pin = null;
						}
						
						// A bound user whose accountName equals the trimmed input stops the bind,
						// and no network call is made. Example: with "alice" bound, typing " alice
						// " trims to "alice", matches, and the already-linked dialog is shown.
						int size = source.getUserCount();
						boolean link = true;
						for(int i=0; i<size; i++){
							User user = source.getBoundUserAt(i);
							if(user != null && user.accountName!=null && user.accountName.equals(userName)){
								link=false;
								break;
							}
	    				}
						if(link){
							handler.sendEmptyMessage(MSG_SHOW_DIALOG_VERIFYINGCREDENTIALS);
							// The password is trimmed like the username. pin is null when the
							// source has no PIN field.
							if(Zenveria.getNetworkManager().bindContentSourceUser(source.slug, userName, etPassword.getText().toString().trim(),pin)){
								// On success the source's users are refilled and the new name is
								// made active before the success message is queued and the
								// activity finishes.
								source.fillBoundUsers(true);
								source.setActiveUserByName(userName);
								handler.sendEmptyMessage(MSG_SHOW_DIALOG_SUCCESSFULLYLINKED);
								finish();
							}else{
								handler.sendEmptyMessage(MSG_SHOW_DIALOG_COULDNOTLINK);
							}
						}else{
							handler.sendEmptyMessage(MSG_SHOW_DIALOG_ALREADYLINKED);
						}
					}
				},1);	
				
				break;
			}
			case R.id.btn_link:{
				// The link button makes no binding call here. It runs fillBoundUsers(true) and
				// loadActiveUserForDefaultCSFromPreferences, then finishes.
				Zenveria.networkTimer.schedule(new TimerTask(){
					public void run(){
						source.fillBoundUsers(true);
						Zenveria.contentSourceManager.loadActiveUserForDefaultCSFromPreferences();
						finish();
					}
				},1);
				break;
			}
		}
		
	}

	/**
	 * Schedules at most one fetch at a time. A null or empty result becomes ASSOCCODE_FAILED, so
	 * the code view always receives text. assocTask is cleared after the update message, so a
	 * later call can fetch again.
	 */
	private void startAssocCodeThread() {
		if (assocTask == null) {
			assocTask = new TimerTask(){
				public void run(){
					assocCode = Zenveria.getNetworkManager().getUserAssociationCode();
					if(assocCode==null || assocCode.length() == 0){
						assocCode = ASSOCCODE_FAILED;
					}
					handler.sendEmptyMessage(MSG_UPDATEASSOCCODE);
					assocTask=null;
				}
			};
			Zenveria.networkTimer.schedule(assocTask,1);
		}
    }
	
	/**
	 * Removes the item with id 6 from the menu prepared by the base class and returns the base
	 * result unchanged.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean superRes = super.onPrepareOptionsMenu(menu);
		menu.removeItem(6);
		return superRes;
	}
	
}
