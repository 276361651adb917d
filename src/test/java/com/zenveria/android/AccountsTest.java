/*
 * End-to-end account tests that drive the app's activities under Robolectric by tapping list rows,
 * menu items and dialog buttons, then check both what the screen shows and what the shared server
 * recorded: bound users per device, subscriptions and the request log. Every test starts from
 * home() or a launch intent, moves between screens with open() or next(), and waits for
 * asynchronous work with until(), which idles the app until a condition holds or 30 seconds pass.
 * Tests that make the server unreachable depend on the @After method to restore it, because
 * StubServer.shared() is the same server for every test in the run.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;

import server.StubServer;

/**
 * Accounts against the stand-in server: logging in to sources (with password, PIN, or as the
 * device), the PIN gate, linking accounts, managing them, and adding to and removing from a user's
 * channels. The log-ins go over HTTPS, whose JDK implementation fails with Robolectric's Conscrypt
 * as a security provider, so this host runs them without it; the PIN dialog is shown again with its
 * error, which needs managed dialogs prepared as Android does (ManagedDialogsShadow).
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ManagedDialogsShadow.class)
public class AccountsTest {
	/**
	 * Each app start would be a new process, but the app's statics outlive a test in this JVM: a
	 * launch URL's default source must not carry over into the next test.
	 */
	@After
	public void serverBack() throws Exception {
		// Restores reachability after every test, so a test that failed while the server was off
		// does not make every later request fail.
		StubServer.shared().setReachable(true);
	}

	// --- J5: log in to a source that needs an account

	@Test
	public void kidsBoxLogsInWithPasswordAndPinAndOpensTheUsersChannel() throws Exception {
		// A source that needs an account opens the binding screen first instead of its channel.
		Activity bindings = open(home(), "Kids Box");
		assertTrue(bindings instanceof ContentSourcesBindingsActivity);
		// A four-digit PIN, the length the binding screen accepts; the next test shows that three
		// digits are refused.
		fill(bindings, "bob", "builder", "4321");
		Activity channel = next(bindings);
		assertTrue(channel instanceof ChannelActivity);
		// Channel content arrives asynchronously after the binding, so the test waits for a known
		// row before checking the title.
		until(() -> texts(channel).contains("Cartoons"));
		assertTrue(texts(channel).contains("bob's channels"));
		// bound() asks the server, so this proves exactly one account is bound for this device,
		// not just that the screen changed.
		assertEquals(Collections.singleton("bob"), bound("kidsbox"));
	}

	@Test
	public void bindingRefusesAShortPinAndAWrongPassword() throws Exception {
		Activity bindings = open(home(), "Kids Box");
		fill(bindings, "bob", "builder", "432");
		assertTrue(ShadowToast.showedToast("PIN must be 4 digits long"));
		fill(bindings, "bob", "wrong", "4321");
		// The wrong password does reach the server, and its refusal comes back as an alert dialog
		// rather than a toast.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not log in."));
		// Only one bind request was sent: the short PIN was refused on the device before any
		// request was made.
		assertEquals(1, requests("Zenveria.ContentSources.BindUser"));
		assertTrue(bound("kidsbox").isEmpty());
	}

	// --- the channel menu's Log in and Log out

	@Test
	public void channelMenuLogsInAndOut() throws Exception {
		Activity channel = open(home(), "Acme TV");
		// menu() checks the item's title before selecting it, and for LOGIN_ID it also returns the
		// screen that opens.
		Activity bindings = menu(channel, ChannelActivity.LOGIN_ID, "Log in");
		// This source takes no PIN, so its row is hidden and fill() is given null to leave the
		// field untouched.
		assertFalse(bindings.findViewById(R.id.row_pin).isShown());
		fill(bindings, "alice", "wonderland", null);
		Activity mine = next(bindings);
		until(() -> texts(mine).contains("News"));
		assertTrue(texts(mine).contains("alice's channels"));
		assertEquals(Collections.singleton("alice"), bound("acme"));

		// With the server off, logging out must fail with a toast and leave the channel open; the
		// second attempt, with the server back, finishes it and unbinds the account.
		StubServer.shared().setReachable(false);
		menu(mine, ChannelActivity.LOGOUT_ID, "Log out");
		until(() -> ShadowToast.showedToast("Could not log out. Please try again."));
		assertFalse(mine.isFinishing());
		StubServer.shared().setReachable(true);
		menu(mine, ChannelActivity.LOGOUT_ID, "Log out");
		until(mine::isFinishing);
		assertTrue(bound("acme").isEmpty());
	}

	// --- J8: the PIN gate of a bound user, and the source's own log-in dialog

	@Test
	public void pinGateRefusesAWrongPinAndLetsTheRightOneIn() throws Exception {
		// In a new session the bound user must pass a PIN dialog owned by the channel before
		// content loads.
		Activity channel = kidsBoxInANewSession();
		Dialog pin = pinDialog(channel);
		enterPin(pin, "1111");
		// The wrong PIN brings the same dialog back with its error row shown, which needs the
		// managed-dialog shadow.
		until(() -> pin.isShowing() && pin.findViewById(R.id.error).isShown());
		assertEquals("Could not log in. Please check and try again.", ((TextView) pin.findViewById(R.id.error)).getText().toString());
		enterPin(pin, "4321");
		until(() -> texts(channel).contains("Cartoons"));
	}

	@Test
	public void storedPinStillPassesOfflineAfterTheUsersAreReloaded() throws Exception {
		Activity channel = kidsBoxInANewSession();
		enterPin(pinDialog(channel), "4321");
		until(() -> texts(channel).contains("Cartoons"));
		// linking or unlinking an account reloads the source's users from the server
		ContentSource kids = Zenveria.contentSourceManager.getContentSourceBySlug("kidsbox");
		User bob = kids.getActiveUser();
		// fillBoundUsers(true) builds new User objects, so the active user must be kept by
		// equality: equal to the old one but a different instance.
		kids.fillBoundUsers(true);
		assertEquals(bob, kids.getActiveUser());
		assertNotSame(bob, kids.getActiveUser());

		StubServer.shared().setReachable(false);
		// Both the server and the device network are down, so the PIN can only be checked against
		// what the device stored earlier.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = open(home(), "Kids Box");
		enterPin(pinDialog(offline), "4321");
		until(() -> texts(offline).contains("Cartoons"));
	}

	@Test
	public void resetPinUnbindsTheUserAndOpensTheBindingScreen() throws Exception {
		Activity channel = kidsBoxInANewSession();
		// The reset button on the PIN dialog must unbind the user on the server and send them to
		// the binding screen.
		pinDialog(channel).findViewById(R.id.btn_reset).performClick();
		assertTrue(next(channel) instanceof ContentSourcesBindingsActivity);
		assertTrue(bound("kidsbox").isEmpty());
	}

	@Test
	public void sourceLogInDialogLogsTheDeviceIn() throws Exception {
		// A launch from a view link rather than the main intent; this start lists a source that
		// asks for credentials in its own alert dialog.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("http://zenveria.com/mcode/RADIO/episode/morning-radio-001")));
		click(home, "Radio Library");
		// A wrong password first, to check the toast, then a second tap on the same row with the
		// right one.
		logInDialog("alice", "wrong");
		until(() -> ShadowToast.showedToast("Could not log in. Please check and try again."));
		click(home, "Radio Library");
		logInDialog("alice", "wonderland");
		Activity channel = next(home);
		until(() -> texts(channel).contains("Schedules"));
	}

	// --- J18, J19, J20: linked accounts

	@Test
	public void linkShowsAnAssociationCodeThatLinksAnAccount() throws Exception {
		Activity home = home();
		Activity link = open(home, "My Zenveria channels");
		TextView code = (TextView) link.findViewById(R.id.tv_associationcode);
		// The association code is fetched from the server, so the test waits until all six
		// characters are shown.
		until(() -> code.getText().length() == 6);
		// The server links the code to an account, as if the user had entered it somewhere else;
		// associate() returns true on success.
		assertTrue(StubServer.shared().associate(code.getText().toString(), "alice"));
		link.findViewById(R.id.btn_link).performClick();
		until(link::isFinishing);
		Activity mine = open(home, "alice's channels");
		until(() -> texts(mine).contains("alice's channels"));
	}

	@Test
	public void couldNotLinkNamesTheUserEnteredThatTime() throws Exception {
		Activity link = open(home(), "My Zenveria channels");
		// Two rounds with different accounts check that each error names the account entered in
		// that round, not the one from the first.
		for (String user : Arrays.asList("alice", "bob")) {
			((EditText) link.findViewById(R.id.et_username)).setText(user);
			((EditText) link.findViewById(R.id.et_password)).setText("wrong");
			link.findViewById(R.id.btn_login).performClick();
			String message = "Could not link user " + user + ". Please verify your username and password and your Internet connection, and try again.";
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			// The dialog is dismissed so that in the next round the latest dialog showing means a
			// new one.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void accountsMakeOneActiveAndUnlinkAnother() throws Exception {
		home();
		// One account on one source and two on the app's own source; the list shows each source's
		// header followed by its accounts in order.
		bind("acme", "alice", "wonderland");
		bind("__zenveria__", "alice", "wonderland");
		bind("__zenveria__", "bob", "builder");
		Activity accounts = accounts();
		assertEquals(Arrays.asList("Acme TV", "alice", "Zenveria", "alice", "bob"), texts(accounts.findViewById(R.id.list)));

		// Tapping a row makes that account the default: its marker shows, the other account's
		// marker hides, and the setting stores its name.
		accountRow(accounts, "Zenveria", "bob").findViewById(R.id.account_container).performClick();
		until(() -> accountRow(accounts, "Zenveria", "bob").findViewById(R.id.iv_isdefault).isShown());
		assertFalse(accountRow(accounts, "Zenveria", "alice").findViewById(R.id.iv_isdefault).isShown());
		assertEquals("bob", Zenveria.getSettings().getString("defaultuser", null));

		// Unlinking asks for confirmation with the account's name before anything is sent.
		accountRow(accounts, "Zenveria", "alice").findViewById(R.id.btn_unlinkaccount).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to unlink alice?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list is rebuilt after the unlink and keeps the other source's account.
		until(() -> texts(accounts.findViewById(R.id.list)).equals(Arrays.asList("Acme TV", "alice", "Zenveria", "bob")));
		assertEquals(Collections.singleton("bob"), bound("__zenveria__"));
		assertEquals(Collections.singleton("alice"), bound("acme"));
	}

	@Test
	public void unlinkAsksAboutTheAccountTappedAfterABackedOutConfirmation() throws Exception {
		home();
		bind("__zenveria__", "alice", "wonderland");
		bind("__zenveria__", "bob", "builder");
		Activity accounts = accounts();
		accountRow(accounts, "Zenveria", "alice").findViewById(R.id.btn_unlinkaccount).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Backing out of the first confirmation must not leave it bound to the first account: the
		// next tap must ask about the second.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		accountRow(accounts, "Zenveria", "bob").findViewById(R.id.btn_unlinkaccount).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to unlink bob?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> texts(accounts.findViewById(R.id.list)).equals(Arrays.asList("Zenveria", "alice")));
		assertEquals(Collections.singleton("alice"), bound("__zenveria__"));
	}

	@Test
	public void closingAccountsRightAfterAnUnlinkLeavesLaterUnlinksWorking() throws Exception {
		home();
		bind("__zenveria__", "alice", "wonderland");
		bind("__zenveria__", "bob", "builder");
		// The controller is built here rather than through accounts(), so the test can destroy
		// this activity right after confirming.
		ActivityController<AccountsActivity> first = Robolectric.buildActivity(AccountsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AccountsActivity.class)).setup();
		AppHost.idle(100);
		accountRow(first.get(), "Zenveria", "alice").findViewById(R.id.btn_unlinkaccount).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The count is taken before confirming, so the later reload of users can be seen as a rise
		// in it.
		int loads = requests("Zenveria.ContentSources.GetBoundUsers");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity is gone before the delayed reload arrives; a fresh accounts screen must
		// still be able to unlink the other account.
		first.pause().stop().destroy();
		// the users are fetched again three seconds after the unlink
		until(() -> requests("Zenveria.ContentSources.GetBoundUsers") > loads);
		Activity again = accounts();
		accountRow(again, "Zenveria", "bob").findViewById(R.id.btn_unlinkaccount).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Are you sure you want to unlink bob?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> bound("__zenveria__").isEmpty());
	}

	@Test
	public void unlinkWhileOfflineChangesNothing() throws Exception {
		home();
		bind("__zenveria__", "alice", "wonderland");
		Activity accounts = accounts();
		// With no active network the unlink stops at an offline message, and both the server and
		// the list stay as they were.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		accountRow(accounts, "Zenveria", "alice").findViewById(R.id.btn_unlinkaccount).performClick();
		AppHost.idle(100);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(accounts.getString(R.string.offline_message)));
		assertEquals(Collections.singleton("alice"), bound("__zenveria__"));
		assertEquals(Arrays.asList("Zenveria", "alice"), texts(accounts.findViewById(R.id.list)));
	}

	@Test
	public void chooseASourceThenLinkAnAccountToIt() throws Exception {
		home();
		Activity accounts = accounts();
		accounts.findViewById(R.id.btn_link).performClick();
		Activity choose = next(accounts);
		assertTrue(choose instanceof ChooseContentSource);
		// The picker lists every source in this order, the app's own source included.
		assertEquals(Arrays.asList("Acme TV", "Kids Box", "Zenveria"), titles(choose));
		click(choose, "Acme TV");
		Activity link = next(choose);
		assertTrue(texts(link).contains("Log in to Acme TV"));
		// When a source was chosen in the picker, the association-code block is hidden and only
		// the log-in form is shown.
		assertFalse(link.findViewById(R.id.link_block).isShown());
		((EditText) link.findViewById(R.id.et_username)).setText("alice");
		((EditText) link.findViewById(R.id.et_password)).setText("wonderland");
		link.findViewById(R.id.btn_login).performClick();
		until(link::isFinishing);
		assertEquals(Collections.singleton("alice"), bound("acme"));
	}

	@Test
	public void thePickerShowsTheSourcesAsTheyAreWhenItResumes() throws Exception {
		home();
		Activity accounts = accounts();
		accounts.findViewById(R.id.btn_link).performClick();
		Activity choose = next(accounts);
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// The picker is paused through instrumentation, as when the user leaves it, so that its
		// resume can be checked.
		system.callActivityOnPause(choose);
		// Kids Box is removed meanwhile, and the sources are fetched again, as the hourly sync does
		ContentSource kids = Zenveria.contentSourceManager.getContentSourceBySlug("kidsbox");
		// removeContentSource returns "ok" when the server removed the source; the refill then
		// reloads the list the picker must show.
		assertEquals("ok", Zenveria.getNetworkManager().removeContentSource(kids));
		Zenveria.contentSourceManager.fillContentSources(true);
		system.callActivityOnResume(choose);
		AppHost.idle(100);
		assertFalse(AppHost.visibleTexts(choose).contains("Kids Box"));
		assertTrue(AppHost.visibleTexts(choose).contains("Acme TV"));
	}

	// --- J12: add a show to the active user's channels, and remove it

	@Test
	public void addAShowToTheUsersChannelsAndRemoveIt() throws Exception {
		Activity home = home();
		bind("__zenveria__", "alice", "wonderland");
		// Two screens deep: the popular list, then one of its channels.
		Activity popular = open(open(home, "Popular channels"), "Popular video");
		until(() -> texts(popular).contains("Daily News: Thursday"));
		Dialog add = addRemove(popular, "Daily News: Thursday");
		// The dialog names the active account as the target, and its remove part is hidden because
		// the show is not subscribed yet.
		assertEquals("alice", ((TextView) add.findViewById(R.id.add_to)).getText().toString());
		assertFalse(add.findViewById(R.id.remove).isShown());
		add.findViewById(R.id.addadd).performClick();
		// The server records the subscription under the show's slug with the value "show".
		until(() -> "show".equals(StubServer.shared().getSubscriptions("alice").get("daily-news")));

		Activity mine = open(home, "alice's channels");
		until(() -> texts(mine).contains("Daily News"));
		Activity show = open(mine, "Daily News");
		until(() -> texts(show).contains("Daily News: Thursday"));
		Dialog remove = addRemove(show, "Daily News: Thursday");
		// From the subscribed show's own screen the dialog is the other way round: the add part is
		// hidden.
		assertFalse(remove.findViewById(R.id.add).isShown());
		remove.findViewById(R.id.removeshow).performClick();
		until(() -> !StubServer.shared().getSubscriptions("alice").containsKey("daily-news"));
		// After the removal the episode row also disappears from the open screen.
		until(() -> !texts(show).contains("Daily News: Thursday"));
	}

	// --- helpers

	private static Activity home() throws Exception {
		// The main intent, as the launcher sends it; the first activity must be the home screen.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	/** Binds an account on the server and reloads the device's users, as a new session does. */
	private static void bind(String source, String account, String password) {
		// Binds with no PIN, then refreshToken(true) reloads the device's users, as a new session
		// would.
		assertTrue(Zenveria.getNetworkManager().bindContentSourceUser(source, account, password, null));
		Zenveria.getNetworkManager().refreshToken(true);
	}

	/** Bob bound to Kids Box, then a new session, in which the server asks for his PIN again. */
	private static Activity kidsBoxInANewSession() throws Exception {
		Activity home = home();
		// Binding with a PIN and then refreshing starts a session in which the PIN dialog is shown
		// on opening the source.
		assertTrue(Zenveria.getNetworkManager().bindContentSourceUser("kidsbox", "bob", "builder", "4321"));
		Zenveria.getNetworkManager().refreshToken(true);
		return open(home, "Kids Box");
	}

	private static Activity accounts() throws Exception {
		// setup() takes the activity through create, start and resume; the short idle lets its
		// first load reach the list.
		Activity accounts = Robolectric.buildActivity(AccountsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountsActivity.class)).setup().get();
		AppHost.idle(100);
		return accounts;
	}

	private static Activity next(Activity from) throws Exception {
		// Waits up to 30 seconds for an activity started from the given one, and fails the test
		// when none comes.
		Activity next = AppHost.next(from, 30000);
		assertNotNull(next);
		return next;
	}

	private static Activity open(Activity from, String row) throws Exception {
		click(from, row);
		return next(from);
	}

	/**
	 * The menu is filled through onPrepareOptionsMenu, so only items added there can be found by
	 * id.
	 */
	private static Activity menu(Activity a, int id, String title) throws Exception {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertEquals(title, item.getTitle().toString());
		a.onOptionsItemSelected(item);
		return id == ChannelActivity.LOGIN_ID ? next(a) : null;
	}

	/** Fills the binding screen and taps Log in. */
	private static void fill(Activity a, String user, String password, String pin) throws Exception {
		((EditText) a.findViewById(R.id.username)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(password);
		// null leaves the PIN field untouched, for sources whose PIN row is hidden.
		if (pin != null)
			((EditText) a.findViewById(R.id.pin)).setText(pin);
		a.findViewById(R.id.btn_login).performClick();
		AppHost.idle(100);
	}

	private static Dialog pinDialog(Activity owner) throws Exception {
		// Owner and PIN field are both required so that another dialog, shown earlier or by
		// another screen, is not taken for the PIN dialog.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == owner
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.pin_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static void enterPin(Dialog pin, String value) throws Exception {
		((EditText) pin.findViewById(R.id.pin)).setText(value);
		pin.findViewById(R.id.btn_login).performClick();
		AppHost.idle(100);
	}

	private static void logInDialog(String user, String password) throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title checks that the dialog belongs to the source that was tapped.
		assertEquals("Radio Library", shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.auth_usernamepassword_login)).setText(user);
		((EditText) d.findViewById(R.id.auth_usernamepassword_password)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	/** Fires the row's context menu item Add/Remove and returns the dialog it opens. */
	private static Dialog addRemove(Activity channel, String row) throws Exception {
		AdapterView<?> list = listOf(channel.getWindow().getDecorView());
		int pos = rowOf(list, row);
		// The menu info carries a row view built by the adapter, its position and an id of 0; the
		// anonymous item returns it because onContextItemSelected reads the row from
		// getMenuInfo().
		final ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(pos, null, list), pos, 0);
		channel.onContextItemSelected(new RoboMenuItem(ChannelActivity.ADDREMOVE_ID) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		AppHost.idle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog must be showing and hold the add button, otherwise another dialog was the
		// latest.
		assertTrue(d.isShowing() && d.findViewById(R.id.addadd) != null);
		return d;
	}

	/** Taps the row of the screen's list that shows the text. */
	private static void click(Activity a, String row) throws Exception {
		AdapterView<?> list = listOf(a.getWindow().getDecorView());
		int pos = rowOf(list, row);
		// The row view, position and adapter id are passed as a real tap would, so item listeners
		// get the same arguments.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		AppHost.idle(100);
	}

	private static List<String> titles(Activity a) {
		AdapterView<?> list = listOf(a.getWindow().getDecorView());
		List<String> titles = new ArrayList<String>();
		// Rows are built with getView, so rows not laid out on screen are read as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	private static int rowOf(AdapterView<?> list, String text) {
		// Returns the first row that has a TextView with exactly this text; a later row with the
		// same text is never reached.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (allTexts(list.getAdapter().getView(i, null, list), new ArrayList<String>()).contains(text))
				return i;
		throw new AssertionError("no row " + text);
	}

	private static AdapterView<?> listOf(View v) {
		// Depth-first search that returns the first shown AdapterView; hidden lists are skipped.
		if (v instanceof AdapterView && v.isShown())
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = listOf(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Collects the text of every TextView under v, hidden ones and empty ones included, in tree
	 * order.
	 */
	private static List<String> allTexts(View v, List<String> texts) {
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				allTexts(((ViewGroup) v).getChildAt(i), texts);
		return texts;
	}

	/** The row of an account under a source's header in the accounts list. */
	private static View accountRow(Activity accounts, String source, String account) {
		ListView list = (ListView) accounts.findViewById(R.id.list);
		String section = null;
		// Only laid-out children are read; a header is a plain TextView that sets the current
		// section, and each account row after it belongs to that section until the next header.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof TextView)
				section = ((TextView) row).getText().toString();
			else if (source.equals(section) && account.equals(((TextView) row.findViewById(R.id.tv_account)).getText().toString()))
				return row;
		}
		throw new AssertionError("no account " + account + " under " + source);
	}

	private static List<String> texts(Activity a) {
		// Only the texts the user can see, as AppHost reports them.
		return AppHost.visibleTexts(a);
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		// Empty texts are dropped so blank labels do not break list comparisons.
		for (String t : allTexts(v, new ArrayList<String>()))
			if (t.length() > 0)
				texts.add(t);
		return texts;
	}

	private static Set<String> bound(String source) throws Exception {
		// Bound users of this device only, so accounts bound by other devices on the server do not
		// count.
		return StubServer.shared().getBoundUsers(Zenveria.deviceId, source);
	}

	private static int requests(String action) throws Exception {
		int n = 0;
		// Counts the recorded requests with this action sent from this device.
		for (Map<String, String> r : StubServer.shared().getRequests())
			if (action.equals(r.get("_action")) && Zenveria.deviceId.equals(r.get("_device")))
				n++;
		return n;
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// idleUntil returns false when 30 seconds pass without the condition, which fails the test
		// here.
		assertTrue(AppHost.idleUntil(condition, 30000));
	}
}
