/*
 * Caches database results in memory: channelCache holds element lists for both channels and shows
 * under one key built from content source slug, slug and user, while isPreloadedCache holds a
 * preload flag per episode under the same key scheme. Loading a list also refreshes the flags of
 * its episodes, and isIsPreloaded fills gaps on demand. After registerReceivers, a channel-update
 * broadcast evicts the matching list so the next read reloads it from Zenveria.databaseManager.
 */
package com.zenveria.android.database;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;

import java.util.HashMap;
import java.util.List;

public class DataModel {
	private HashMap<String, List<AbstractElement>> channelCache =
	new HashMap<String, List<AbstractElement>>();
	private HashMap<String, Boolean> isPreloadedCache = new HashMap<String, Boolean>();

	/**
	 * Without this call the receiver never runs, and cached lists are only dropped by the explicit
	 * clear and remove methods.
	 */
	public void registerReceivers(Application application) {
		application.registerReceiver(doChannelUpdateReceiver, new IntentFilter(
			"com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast"));
	}

	private BroadcastReceiver doChannelUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String slug = intent.getStringExtra("slug");
			String csSlug = intent.getStringExtra("contentsource");
			String user = intent.getStringExtra("user");
			// The key can't be built without all three extras (or with no extras at all), so such
			// broadcasts evict nothing.
			if (slug != null && csSlug != null && user != null) {
				channelCache.remove(createKey(csSlug, slug, user));
			}
		}
	};

	/**
	 * The parts are joined with a NUL character, which no XML text holds, so "ab"+"c"+"u" and
	 * "a"+"bc"+"u" give different keys.
	 */
	private String createKey(String contentSourceSlug, String slug, String user) {
		return contentSourceSlug + '\0' + slug + '\0' + user;
	}

	public List<AbstractElement> getChannel(String contentSourceSlug, String slug,
		String user) {
		String key = createKey(contentSourceSlug, slug, user);
		List<AbstractElement> result = null;
		boolean isPreload;
		result = channelCache.get(key);
		if (result != null) {
			return result;
		}
		// On a miss the database is queried; a null result is not cached, so every later call
		// queries again, while an empty list is cached.
		result = Zenveria.databaseManager.getChannelContent(contentSourceSlug, slug, user);
		if (result != null) {
			channelCache.put(key, result);
			for (AbstractElement abstractElement : result) {
				if (abstractElement instanceof AbstractDocumentEpisode) {
					isPreload =
					Zenveria.databaseManager.isPreload((AbstractDocumentEpisode) abstractElement,
						user);
					// Each episode is keyed by its own content source and slug, the same key
					// isIsPreloaded looks up, so later checks skip the database.
					String episodeKey = createKey(abstractElement.contentSourceSlug, abstractElement.slug, user);
					isPreloadedCache.remove(episodeKey);
					isPreloadedCache.put(episodeKey, isPreload);
				}
			}
			return result;
		}

		return null;
	}

	public boolean isInChannelCache(String contentSourceSlug, String channelSlug,
		String user) {
		String key = createKey(contentSourceSlug, channelSlug, user);
		// True even for a cached empty list, unlike isInDocumentsEpisodesForShowCache.
		return channelCache.containsKey(key);
	}

	public boolean isInDocumentsEpisodesForShowCache(String contentSourceSlug,
		String showSlug, String user) {
		String key = createKey(contentSourceSlug, showSlug, user);
		List<AbstractElement> elements = channelCache.get(key);
		// A show counts as cached only with at least one element, matching what
		// getDocumentsEpisodesForShow stores.
		if (elements != null && elements.size() > 0) {
			return true;
		}
		return false;
	}

	public List<AbstractElement> getDocumentsEpisodesForShow(String contentSourceSlug,
		String showSlug, String user) {
		String key = createKey(contentSourceSlug, showSlug, user);
		boolean isPreload;
		List<AbstractElement> result = channelCache.get(key);
		if (result != null) {
			return result;
		}
		result =
		Zenveria.databaseManager.getShowContent(contentSourceSlug, showSlug, user);
		// Empty lists are neither cached nor returned; the caller gets null.
		if (result != null && result.size() > 0) {
			channelCache.put(key, result);
			for (AbstractElement abstractElement : result) {
				if (abstractElement instanceof AbstractDocumentEpisode) {
					isPreload =
					Zenveria.databaseManager.isPreload((AbstractDocumentEpisode) abstractElement,
						user);
					String episodeKey = createKey(abstractElement.contentSourceSlug, abstractElement.slug, user);
					isPreloadedCache.remove(episodeKey);
					isPreloadedCache.put(episodeKey, isPreload);
				}
			}
			return result;
		}
		return null;
	}

	public boolean isIsPreloaded(AbstractDocumentEpisode documentEpisode, String user) {
		String key = createKey(documentEpisode.contentSourceSlug, documentEpisode.slug, user);
		Boolean b = isPreloadedCache.get(key);
		// A miss queries the database once and stores the flag, so later calls for the same
		// episode and user are answered from memory until a clear.
		if (b == null) {
			b = Zenveria.databaseManager.isPreload(documentEpisode, user);
			isPreloadedCache.put(key, b.booleanValue());
		}
		return b;
	}

	public void clearPreloadedCache() {
		// Drops only the flags; cached lists stay and are returned without refreshing them, so
		// flags come back through isIsPreloaded or a list reload after an eviction.
		isPreloadedCache.clear();
	}

	public void clearCache() {
		channelCache.clear();
		isPreloadedCache.clear();
	}

	public void removeFromCache(String contentSourceSlug, String slug, String user) {
		String key = createKey(contentSourceSlug, slug, user);
		// Only the list is evicted; the preload flags of its episodes remain cached.
		channelCache.remove(key);
	}

	public void logTrace() {
	}
}
