/*
 * Checks what tapping each document in Acme TV's Guides channel does. A PDF offers Download full,
 * is saved in the PDF folder under a hashed name and is handed on with an ACTION_VIEW intent. An
 * image opens ImageViewActivity with zoom buttons, and both links become ACTION_VIEW intents.
 * Before each test the channel screen is built and polled until it holds at least 4 items. After
 * each test the StubServer switches for ignored ranges, moved files and chunked replies are reset,
 * so one test's setting cannot carry into the next. Helpers find items by title through the
 * channel's position mapping, poll for the next started activity, and compare saved bytes with the
 * bytes the server returns.
 */
package com.zenveria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.zenveria.android.utils.Hasher;
import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** The documents of Acme TV's "Guides" channel, clicked in the channel screen, against the stand-in server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
	/**
	 * Server path of the guide PDF. Both the expected local file name and the request filter in
	 * pdfRequests are derived from it.
	 */
	private static final String PDF_PATH = "/media/acme-guide.pdf";

	/**
	 * Set by openGuides before every test, and read by click and started.
	 */
	private ChannelActivity guides;

	@Before
	public void openGuides() throws Exception {
		// The launcher start runs first; the channel screen is then built directly for provider
		// acme, channel guides and user app_context_system.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		guides = Robolectric.buildActivity(ChannelActivity.class,
				IntentHelper.createRunChannelActivityIntent(home, "acme", "guides", "app_context_system")).setup().get();
		// The tests click four titles in this channel, so the wait requires at least 4 loaded
		// items before any test runs.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return guides.data.size() >= 4;
			}
		}, 30000));
	}

	@After
	public void serverBack() throws Exception {
		StubServer.shared().setRangesIgnored(false);
		StubServer.shared().setFilesMoved(false);
		StubServer.shared().setChunked(false);
	}

	@Test
	public void pdfIsDownloadedIntoThePdfFolderAndHandedToTheViewer() throws Exception {
		// With activity checking on and a matching viewer registered, the PDF view intent
		// resolves, so startActivity receives it instead of the app showing the no-viewer prompt.
		pdfViewerInstalled(true);
		click("Acme viewer guide");
		downloadFull();
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdfFile()), view.getData());
		// The saved file must equal the served bytes exactly, not merely exist.
		assertArrayEquals(serverBytes(PDF_PATH), Files.readAllBytes(pdfFile().toPath()));
	}

	@Test
	public void pdfWithoutViewerShowsTheNoViewerPrompt() throws Exception {
		pdfViewerInstalled(false);
		click("Acme viewer guide");
		downloadFull();
		// The prompt appears only after the download ends, so the wait polls the latest alert
		// dialog. String.valueOf turns a null message into text that simply fails the match.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "No PDF viewer is installed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		}, 30000));
		assertEquals("Get a PDF viewer", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void pdfFullyLoadedIsNotFetchedAgain() throws Exception {
		// The count is taken before the first tap, so the final check allows exactly one download
		// request across both taps.
		int requests = pdfRequests().size();
		click("Acme viewer guide");
		downloadFull();
		started();
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second tap must start the viewer on the same file without a new request, and the
		// identity check proves no new dialog was shown.
		click("Acme viewer guide");
		assertEquals(Uri.fromFile(pdfFile()), started().getData());
		assertTrue(lastDialog == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(requests + 1, pdfRequests().size());
	}

	@Test
	public void interruptedPdfDownloadResumes() throws Exception {
		byte[] whole = serverBytes(PDF_PATH);
		pdfFile().getParentFile().mkdirs();
		// Half the file is stored in advance: with a 2000-byte PDF, bytes 0 to 999 are written, so
		// the app has to ask for bytes=1000- and add the rest.
		Files.write(pdfFile().toPath(), Arrays.copyOf(whole, whole.length / 2));
		click("Acme viewer guide");
		downloadFull();
		started();
		assertArrayEquals(whole, Files.readAllBytes(pdfFile().toPath()));
		List<Map<String, String>> requests = pdfRequests();
		// Only the last request to the PDF path is checked for the Range header.
		assertEquals("bytes=" + whole.length / 2 + "-", requests.get(requests.size() - 1).get("Range"));
	}

	@Test
	public void interruptedPdfDownloadFromAServerWithoutRangesIsStoredWhole() throws Exception {
		byte[] whole = serverBytes(PDF_PATH);
		pdfFile().getParentFile().mkdirs();
		Files.write(pdfFile().toPath(), Arrays.copyOf(whole, whole.length / 2));
		// With ranges ignored the server sends the whole file, so simply appending it would leave
		// one and a half copies; the file must still equal the PDF exactly.
		StubServer.shared().setRangesIgnored(true);
		click("Acme viewer guide");
		downloadFull();
		started();
		assertArrayEquals(whole, Files.readAllBytes(pdfFile().toPath()));
	}

	@Test
	public void pdfBehindARelativeRedirectIsDownloaded() throws Exception {
		// With the files-moved switch on, the download must still end in the same local file
		// holding the same bytes.
		StubServer.shared().setFilesMoved(true);
		click("Acme viewer guide");
		downloadFull();
		assertEquals(Uri.fromFile(pdfFile()), started().getData());
		assertArrayEquals(serverBytes(PDF_PATH), Files.readAllBytes(pdfFile().toPath()));
	}

	@Test
	public void pdfSentChunkedIsDownloaded() throws Exception {
		// The same file and bytes are expected with the chunked switch on.
		StubServer.shared().setChunked(true);
		click("Acme viewer guide");
		downloadFull();
		assertEquals(Uri.fromFile(pdfFile()), started().getData());
		assertArrayEquals(serverBytes(PDF_PATH), Files.readAllBytes(pdfFile().toPath()));
	}

	@Test
	public void imageShowsAndItsZoomButtonsZoom() throws Exception {
		byte[] png = serverBytes("/media/acme-poster.png");
		// Reference colours are read from the decoded served PNG instead of fixed values: its
		// centre pixel for light and pixel (1,1) for dark.
		Bitmap poster = BitmapFactory.decodeByteArray(png, 0, png.length);
		final int light = poster.getPixel(poster.getWidth() / 2, poster.getHeight() / 2);
		int dark = poster.getPixel(1, 1);
		click("Acme poster");
		// The tap must open ImageViewActivity; the picture arrives after the activity appears,
		// which is why the next step polls.
		Activity shown = AppHost.next(guides, 30000);
		assertTrue(shown instanceof ImageViewActivity);
		final View image = shown.findViewById(R.id.web_image_view);
		// the disc in the middle of the poster shows once it is loaded; 0.4 of the width out is outside it
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pixel(image, 0) == light;
			}
		}, 30000));
		assertEquals(dark, pixel(image, 0.4f));

		// a tap shows the zoom buttons
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Down and up come 10 ms apart at the same point, which counts as a tap rather than a long
		// press.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		View controls = shown.findViewById(R.id.web_image_layout);
		assertEquals(View.VISIBLE, controls.getVisibility());

		// The zoom buttons carry framework ids, so they are found through system resources. After
		// zooming in, the point 0.4 of the width right of centre falls on the disc; after zooming
		// out it falls on the dark background again.
		controls.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
		AppHost.idle(100);
		assertEquals(light, pixel(image, 0.4f));
		controls.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android")).performClick();
		AppHost.idle(100);
		assertEquals(dark, pixel(image, 0.4f));
	}

	@Test
	public void webLinkOpensTheBrowser() throws Exception {
		click("Acme on the web");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The expected target is the server's base URL plus /pages/acme.html, carried unchanged as
		// the intent's data.
		assertEquals(Uri.parse(StubServer.shared().getBaseUrl() + "/pages/acme.html"), view.getData());
	}

	@Test
	public void youTubeLinkOpensTheYouTubeView() throws Exception {
		click("Studio tour video");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The video item must become a vnd.youtube URI carrying the video id, not a web link.
		assertEquals(Uri.parse("vnd.youtube:studiotour1"), view.getData());
	}

	/**
	 * Walks the adapter's positions and maps each one through getRealPosition, because view
	 * positions need not equal indexes into data. Negative and out-of-range results are skipped,
	 * only the first match is clicked, and no match throws with the title.
	 */
	private void click(String title) {
		for (int pos = 0; pos < guides.channelView.getAdapter().getCount(); pos++) {
			int real = guides.getRealPosition(pos);
			if (real >= 0 && real < guides.data.size() && title.equals(guides.data.get(real).title)) {
				guides.channelView.performItemClick(null, pos, 0);
				return;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	/**
	 * Allows 100 ms for the choice dialog to appear, then checks that the positive button reads
	 * Download full before pressing it, so an unexpected dialog fails the test rather than being
	 * accepted.
	 */
	private static void downloadFull() throws Exception {
		AppHost.idle(100);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download full", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private Intent started() throws Exception {
		// A one-element array carries the intent out of the anonymous callable.
		// getNextStartedActivity removes the intent it returns, so each call to started sees the
		// next one.
		final Intent[] next = new Intent[1];
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(guides).getNextStartedActivity()) != null;
			}
		}, 30000));
		return next[0];
	}

	/** With startActivity checking that something resolves the intent, as Android does. */
	private static void pdfViewerInstalled(boolean installed) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Passing false only turns checking on, so nothing resolves a PDF intent. Passing true
		// also registers a viewer whose filter accepts ACTION_VIEW, category DEFAULT and type
		// application/pdf.
		if (installed) {
			ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
			ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity");
			pm.addActivityIfNotPresent(viewer);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("application/pdf");
			pm.addIntentFilterForActivity(viewer, filter);
		}
	}

	private static File pdfFile() throws Exception {
		String url = StubServer.shared().getBaseUrl() + PDF_PATH;
		// The expected file sits in Zenveria.FILE_PATH_PDFS under external storage, named by
		// Hasher's hash of the full URL plus .pdf, so its name depends on the server's base URL.
		return new File(Environment.getExternalStorageDirectory() + Zenveria.FILE_PATH_PDFS, Hasher.getHashFromString(url) + ".pdf");
	}

	/** The server's requests for the PDF file so far. */
	private static List<Map<String, String>> pdfRequests() throws Exception {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : StubServer.shared().getFileRequests()) {
			// Only file requests whose path entry equals PDF_PATH exactly are counted.
			if (PDF_PATH.equals(r.get("path"))) {
				result.add(r);
			}
		}
		return result;
	}

	private static byte[] serverBytes(String path) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(StubServer.shared().getBaseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The colour the user sees at the middle of the view, moved right by a fraction of its width. */
	private static int pixel(View view, float right) {
		// Draws the view into a bitmap of its own size and samples its middle row. For example, a
		// 400-wide view with right 0.4 is sampled at x = 360; right must stay below 0.5, or x
		// reaches the width and lies outside the bitmap.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel((int) (view.getWidth() * (0.5f + right)), view.getHeight() / 2);
	}
}
