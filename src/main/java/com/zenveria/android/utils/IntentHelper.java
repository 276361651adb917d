package com.zenveria.android.utils;

import android.content.Context;
import android.content.Intent;

import com.zenveria.android.ChannelActivity;
import com.zenveria.android.RecentEpisodesActivity;
import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.MediaEntry;

/**
 * Builds the intents that open a page of a content source, and sends the preload broadcasts.
 */
public class IntentHelper {

	/**
	 * An intent for cls with extras contentsource, slug and activeusername.
	 */
	public static Intent createIntent(Context context, Class<?> cls, String contentSource, String slug, String user) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_CONTENTSOURCE, contentSource);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG, slug);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_ACTIVEUSER_NAME, user);
		return intent;
	}

	public static Intent createRunChannelActivityIntent(Context context, String contentSource, String slug, String user) {
		return createIntent(context, ChannelActivity.class, contentSource, slug, user);
	}

	public static Intent createRunRecentEpisodesActivityIntent(Context context, String contentSource, String showSlug, String user) {
		return createIntent(context, RecentEpisodesActivity.class, contentSource, showSlug, user);
	}

	public static void sendBroadcastPreloadStarted(Context context, MediaEntry entry) {
		sendPreloadBroadcast(context, Zenveria.BROADCAST_PRELOAD_STARTED, entry);
	}

	public static void sendBroadcastPreloadStopped(Context context, MediaEntry entry) {
		sendPreloadBroadcast(context, Zenveria.BROADCAST_PRELOAD_STOPPED, entry);
	}

	/**
	 * A fresh Intent per call, so extras of one entry never stay on the next broadcast.
	 */
	private static void sendPreloadBroadcast(Context context, String action, MediaEntry entry) {
		Intent intent = new Intent(action);
		if (entry != null) {
			intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_CONTENTSOURCE, entry.contentSourceSlug);
			intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG, entry.slug);
			intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_USER, entry.user);
		}
		context.sendBroadcast(intent);
	}
}
