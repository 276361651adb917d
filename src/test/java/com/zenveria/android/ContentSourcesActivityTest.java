/*
 * Tests the content-source catalogue through Robolectric. Tests reach it from the home screen's
 * Options menu and the Content sources preference, or build it directly. They then click a row and
 * confirm, or type a code into the Add content source dialog. Each outcome is checked three ways:
 * by the toast, by the row's checkmark, and by the source list StubServer keeps for
 * Zenveria.deviceId. The static helpers share no state and look rows up among the list's current
 * child views, so a row must already be laid out before row, checked or clickAndConfirm can find
 * it.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.zenveria.android.network.NetworkManager;
import server.StubServer;

/**
 * The catalogue of content sources (from the settings) and adding a source by its mCode (its
 * "Add content source" menu item).
 */
@RunWith(AppTestRunner.class)
public class ContentSourcesActivityTest {
	/**
	 * Fills a fresh RoboMenu through onPrepareOptionsMenu only, then selects every item whose
	 * title matches. The loop does not stop at the first hit, so duplicate titles would each be
	 * selected, and no match does nothing.
	 */
	static void fireMenuItem(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				a.onOptionsItemSelected(menu.getItem(i));
	}

	/**
	 * Every wait in this class uses the same 30000 limit passed to AppHost.idleUntil. Callers
	 * assert the returned value, so a condition that never holds fails the test.
	 */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppHost.idleUntil(condition, 30000);
	}

	/** Home, its "Options", then the "Content sources" preference; waits for the catalogue. */
	static ContentSourcesActivity openCatalogue() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		fireMenuItem(home, "Options");
		PreferenceActivity prefs = (PreferenceActivity) AppHost.next(home, 5000);
		ListView list = prefs.getListView();
		// The preference is matched by its key pref_key_contentsources rather than its title, and
		// the instanceof check skips list entries that are not Preferences before the cast.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && "pref_key_contentsources".equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, 0);
		final ContentSourcesActivity catalogue = (ContentSourcesActivity) AppHost.next(prefs, 5000);
		// The catalogue's rows are not there straight after the activity starts, so the wait polls
		// for the Radio Library row before callers inspect Acme TV or other rows.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(catalogue, "Radio Library") != null;
			}
		}));
		return catalogue;
	}

	/**
	 * Scans only the list's attached child views, not the adapter, and the first match wins. A row
	 * that is not laid out yields null, and callers such as checked dereference the result without
	 * a check.
	 */
	static View row(Activity catalogue, String title) {
		ListView list = (ListView) catalogue.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()))
				return list.getChildAt(i);
		return null;
	}

	/**
	 * A row counts as selected only when its checkmark view is VISIBLE; INVISIBLE and GONE both
	 * read as false.
	 */
	static boolean checked(Activity catalogue, String title) {
		return row(catalogue, title).findViewById(R.id.checkmark).getVisibility() == View.VISIBLE;
	}

	static void clickAndConfirm(Activity catalogue, String title) throws Exception {
		ListView list = (ListView) catalogue.findViewById(R.id.list);
		// getPositionForView maps the child view back to the adapter position that
		// performItemClick needs.
		int pos = list.getPositionForView(row(catalogue, title));
		list.performItemClick(row(catalogue, title), pos, 0);
		// The click is expected to raise a confirmation whose message starts with Do you want to.
		// Pressing its positive button starts the add or remove, and the caller then waits for the
		// toast.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Do you want to"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Wraps ShadowToast.showedToast so waitFor can poll for a toast with exactly this text,
	 * including the full dashboard sentence of the added message.
	 */
	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	@Test
	public void catalogueAddsThenRemovesASource() throws Exception {
		// Acme TV starts checked and Radio Library unchecked. One confirmed click adds the source,
		// and a second confirmed click on the same row removes it again.
		ContentSourcesActivity catalogue = openCatalogue();
		assertTrue(checked(catalogue, "Acme TV"));
		assertFalse(checked(catalogue, "Radio Library"));

		clickAndConfirm(catalogue, "Radio Library");
		assertTrue(waitFor(toast("Radio Library has been successfully added. Please navigate to the Zenveria Dashboard to see it.")));
		// The server's list holds the slug radio, not the title shown in the row.
		assertTrue(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
		assertTrue(checked(catalogue, "Radio Library"));

		clickAndConfirm(catalogue, "Radio Library");
		assertTrue(waitFor(toast("Radio Library has been successfully removed.")));
		assertFalse(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
		assertFalse(checked(catalogue, "Radio Library"));
	}

	@Test
	public void aTurnWhileTheCatalogueLoadsLoadsItAgain() throws Exception {
		// The home screen is started first, then the catalogue is built directly instead of
		// through the preferences, and it is recreated while the class lock is held.
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		final ActivityController<ContentSourcesActivity> catalogue;
		// the load waits for its connection while the screen turns
		synchronized (NetworkManager.class) {
			catalogue = Robolectric.buildActivity(ContentSourcesActivity.class).setup();
			catalogue.recreate();
		}
		// catalogue.get() is read inside the condition because recreate gives the controller a new
		// activity instance, and the rows must appear in that one.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(catalogue.get(), "Radio Library") != null;
			}
		}));
	}

	/**
	 * Opens the dialog from the menu, sets the mcode field and presses OK. getLatestDialog is read
	 * twice, which relies on no other dialog opening between the two reads.
	 */
	static void enterMcode(Activity catalogue, String code) {
		fireMenuItem(catalogue, "Add content source");
		ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.mcode).setText(code);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void validMcodeAddsItsSourceToTheHomeScreen() throws Exception {
		ContentSourcesActivity catalogue = openCatalogue();
		// The code RADIO must produce the same toast and the same server slug radio as clicking
		// the Radio Library row.
		enterMcode(catalogue, "RADIO");
		assertTrue(waitFor(toast("Radio Library has been successfully added. Please navigate to the Zenveria Dashboard to see it.")));
		assertTrue(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
		// Home leads back to the home screen, whose visible texts must now include the newly added
		// source.
		fireMenuItem(catalogue, "Home");
		Activity home = AppHost.next(catalogue, 5000);
		assertTrue(AppHost.visibleTexts(home).contains("Radio Library"));
		// the menu item is not taken for the base menu's "Update all" as well: no channel was synced
		for (Map<String, String> r : StubServer.shared().getRequests())
			assertFalse(Zenveria.deviceId.equals(r.get("_device")) && "Zenveria.Channels.GetChannel".equals(r.get("_action")));
	}

	@Test
	public void unknownMcodeIsRefusedAndD3bugTurnsDebugInfoOn() throws Exception {
		ContentSourcesActivity catalogue = openCatalogue();
		enterMcode(catalogue, "NOSUCHCODE");
		assertTrue(waitFor(toast("The mCode you entered can not be added.")));
		// After the refusal the device still has the same 2 sources it started with.
		assertEquals(2, StubServer.shared().getDeviceSources(Zenveria.deviceId).size());

		// d3bug adds no source; instead it gives its own toast and switches
		// Zenveria.isDebugInfoEnabled, which starts false, to true.
		assertFalse(Zenveria.isDebugInfoEnabled);
		enterMcode(catalogue, "d3bug");
		assertTrue(waitFor(toast("Turning debug info on")));
		assertTrue(Zenveria.isDebugInfoEnabled);
	}
}
