/*
 * Opens an episode that needs purchasing and checks every sign that it offered the purchase and
 * did not play. The latest dialog must be a DialogMustPurchase with the purchase message and a
 * single priced option. Its buy button must start an activity for the purchase page. No
 * notification may have been posted, and the stub server may have recorded no action for that
 * episode's slug.
 */
package com.zenveria.android.ui;

import static com.zenveria.android.PlaybackHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.R;

import server.StubServer;

/** The purchase gate: an episode that must be bought offers its purchase instead of playing. */
@RunWith(AppTestRunner.class)
public class DialogMustPurchaseTest {
	@Test
	public void purchaseRequiredEpisodeOffersThePurchaseAndDoesNotPlay() throws Exception {
		Activity members = openChannel("Acme TV", "Members");
		click(members, "Backstage: Opening Night");
		AppHost.idle(2000);

		// Only the most recent dialog is inspected, so any other dialog shown during the
		// two-second idle would fail the instanceof check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogMustPurchase);
		assertEquals("This content must be purchased from Acme before it can be played.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals("Buy this episode for 0.99 USD", ((TextView) dialog.findViewById(R.id.one_option)).getText().toString());
		dialog.findViewById(R.id.buy).performClick();
		Intent browser = shadowOf(members).getNextStartedActivity();
		// The expected URL is built from the shared stub server's base URL, because that server is
		// started on a free port and the address differs from run to run.
		assertEquals(StubServer.shared().getBaseUrl() + "/pages/buy-backstage-001.html", browser.getData().toString());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty notification list, together with no recorded action for backstage-001 below, is
		// what shows the episode never started playing.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		for (Map<String, String> action : StubServer.shared().getActions())
			assertFalse(action.toString(), "backstage-001".equals(action.get("slug")));
	}
}
