package com.zenveria.android.pieces;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.zenveria.android.Zenveria;
import com.zenveria.android.network.NetworkManager;

import org.xml.sax.Attributes;

/**
 * Representation of a singular episode/media item in the player.
 */
public class Episode extends AbstractDocumentEpisode implements Parcelable {
	private static final boolean LOG = false;

	//@formatter:off
	public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
		public Episode createFromParcel(final Parcel p) {
			return new Episode(p);
		}
		
		public Episode[] newArray(final int size) {
			return new Episode[size];
		}
	};
	//@formatter:on

	/**
	 * Constructor
	 * @param slug
	 * @param contentSourceSlug
	 * @param parentSlug
	 */
	public Episode(final String slug, final String contentSourceSlug, final String parentSlug) {
		super(slug, contentSourceSlug, parentSlug);
	}

	/**
	 * Parcelable constructor.
	 * @param p Parcel
	 */
	protected Episode(final Parcel p) {
		super(p);
	}

	@Override
	public boolean isEpisode() {
		return true;
	}

	@Override
	public boolean isDocument() {
		return false;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(120);
		sb.append("Episode(title=").append(this.title)
		.append(";slug=").append(this.slug)
		.append(";contentsource=").append(this.contentSourceSlug)
		.append(";user=").append(this.user)
		.append(";parentSlug=").append(this.parentSlug)
		.append(";roleIsPrimary=").append(this.roleIsPrimary)
		.append(')');
		return sb.toString();
	}

	@Override
	public void saveToDatabase() {
		Zenveria.databaseManager.saveEpisodeToDatabase(this);
	}

	/**
	 * Parses a episode object from xml attributes for a single item.
	 * @param at Attributes from which to parse out data about this episode
	 * @param parentSlug the parent of this episode, not null
	 * @param contentSourceSlug
	 * @param user the user model under which this episode belongs, or null if this doesn't apply
	 * @param nowLong the current time, millisecond since epoch
	 * @return the parsed Episode
	 */
	public static Episode parseFromAttributes(final Attributes at, final String parentSlug, final String contentSourceSlug, final String user, final long nowLong) {
		Episode episode = new Episode(at.getValue("slug"), contentSourceSlug, parentSlug);
		AbstractDocumentEpisode.parseFromAttributes(episode, at, user, nowLong);

		// The type of media is identified by a mediaType of "Audio" or "Video".
		// Thus, Video, which is the most constraining condition, must be test for, not Audio.
		final String mediaType = at.getValue("mediaType");
		if ("Video".equals(mediaType)) {
			episode.isAudio = false;
		}

		return episode;
	}

	/**
	 * Parses and returns a object from a provided database cursor.
	 * <p/>
	 * It is assumed the cursor is at the row to be read.
	 * <p/>
	 * @param c
	 * @return a Episode object populated from the database data
	 */
	public static Episode parseFromDbCursor(final Cursor c) {
		return parseFromDbCursor(c, null);
	}

	/**
	 * Parses and returns a object from a provided database cursor.
	 * <p/>
	 * It is assumed the cursor is at the row to be read.
	 * <p/>
	 * @param c
	 * @param parentSlugIfNull the parent slug to use if the database returned null for the parent.
	 * @return a Episode object populated from the database data
	 */
	public static Episode parseFromDbCursor(final Cursor c, final String parentSlugIfNull) {
		final String slug = c.getString(c.getColumnIndex("slug"));
		String contentsource = c.getString(c.getColumnIndex("contentsource"));
		String parentSlug = c.getString(c.getColumnIndex("parentslug"));
		// When both the column and parentSlugIfNull are null, the constructor throws
		// NullPointerException; the one-argument overload passes null.
		if (parentSlug == null) {
			parentSlug = parentSlugIfNull;
		}

		Episode episode = new Episode(slug, contentsource, parentSlug);
		AbstractDocumentEpisode.parseFromDbCursor(episode, c);

		// Only a stored 0 clears isAudio; any other value leaves it as the base parse set it.
		if (c.getInt(c.getColumnIndex("isaudio")) == 0) {
			episode.isAudio = false;
		}

		return episode;
	}

	@Override
	public String getBestUrl(final boolean forDownload) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zenveria.getInstance());
		int conType = NetworkManager.getNetworkConnectionType();
		// For downloads the live network type is ignored: preference "L", also the default when
		// unset, selects index 0 of CONNECTION_MAXBITRATE, and any other value selects index 2.
		if (forDownload) {
			final boolean isLargeDownloadOk = "L".equals(prefs.getString("pref_key_downloads_advanced_downloadsize", "L"));
			if (isLargeDownloadOk) {
				conType = Zenveria.CONNECTION_WIFI;
			}
			else {
				conType = Zenveria.CONNECTION_EDGE;
			}
		}

		String result = null;
		// -1 means no connection; the media-mode lookup is skipped and the main url is used.
		if (conType == -1) {
			// If there is no connection, use the default url.
			result = this.url;
		}
		else {
			// conType indexes the bitrate table directly, so every value other than -1 must lie
			// within that table.
			final int maxAllowedBitrate = Zenveria.CONNECTION_MAXBITRATE[conType];
			int foundBitrate = -1;
			float foundFramerate = -1;
			String bestUrl = null;

			// Loop through modes, picking the best one below the max bitrate and with a frame rate below 15.
			final Cursor c = Zenveria.databaseManager.getMediaModes(this.slug);
			// A null or already closed cursor skips the loop, and the main url is used.
			if (c != null && !c.isClosed()) {
				while (c.moveToNext()) {
					final int mmBitrate = c.getInt(c.getColumnIndex("bitrate"));
					final float mmFramerate = c.getFloat(c.getColumnIndex("framerate"));
					// Both limits are strict: a mode at exactly the maximum bitrate or at a frame
					// rate of 15 is rejected.
					if ((mmBitrate < maxAllowedBitrate) && (mmFramerate < Zenveria.CONNECTION_MAXFRAMERATE)) {
						// The mode is good, see if is the best one we've come across:
						if (bestUrl == null || mmBitrate > foundBitrate || (mmBitrate == foundBitrate && mmFramerate > foundFramerate)) {
							foundBitrate = mmBitrate;
							foundFramerate = mmFramerate;
							bestUrl = c.getString(c.getColumnIndex("url"));
						}
					}
				}
				c.close();
			}

			// If nothing was found, default to just the episodes main url.
			result = bestUrl != null ? bestUrl : this.url;
		}
		return result;
	}
}
