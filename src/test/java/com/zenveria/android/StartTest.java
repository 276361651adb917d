package com.zenveria.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;

/**
 * The start: runs the app, against the stand-in server, from its launcher until the splash hands over, prints the screen that
 * shows with its visible texts and writes a PNG of it to target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherHandsOverToHome() throws Exception {
		Activity shown = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertNotNull("the splash never handed over", shown);
		System.out.println("Showing: " + shown.getClass().getName());
		for (String text : AppHost.visibleTexts(shown))
			System.out.println("  " + text);
		AppHost.writePng(shown, new File("target/start.png"));
		assertTrue(shown instanceof HomeActivity);
		// the server lists sources only to a device holding a token it issued
		assertTrue(AppHost.visibleTexts(shown).containsAll(Arrays.asList("Acme TV", "Kids Box", "Popular channels", "Search")));
	}
}
