package com.zenveria.android.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.os.Looper;

import com.zenveria.android.AppTestRunner;

/** The image viewer's zoom: between 1 (whole image) and 20, and never panned off the image. */
@RunWith(AppTestRunner.class)
public class ZoomLimitsTest {
	@Test
	public void zoomStaysWithinItsLimitsAndPanWithinTheImage() {
		DynamicZoomControl control = new DynamicZoomControl();
		ZoomState state = control.getZoomState();

		// zooming far in at the bottom right corner stops at 20, with that corner at the edge
		control.zoom(100f, 1f, 1f);
		assertEquals(20f, state.getZoom(), 0f);
		assertEquals(0.975f, state.getPanX(), 1e-4f);
		assertEquals(0.975f, state.getPanY(), 1e-4f);

		// dragged past the edge, the fling brings it back
		control.pan(5f, 5f);
		control.startFling(0f, 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0.975f, state.getPanX(), 1e-3f);
		assertEquals(0.975f, state.getPanY(), 1e-3f);

		// zooming far out stops at 1, the whole image centred
		control.zoom(0.001f, 0f, 0f);
		assertEquals(1f, state.getZoom(), 0f);
		assertEquals(0.5f, state.getPanX(), 0f);
		assertEquals(0.5f, state.getPanY(), 0f);
	}
}
