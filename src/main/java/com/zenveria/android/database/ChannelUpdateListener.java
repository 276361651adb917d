/*
 * Callback told the content-source slug and slug of an updated channel.
 */
package com.zenveria.android.database;

public interface ChannelUpdateListener {
	public void channelUpdated(String contentSourceSlug, String slug);
}
