package com.zenveria.android.pieces;

import android.database.Cursor;
import android.text.TextUtils;

import com.zenveria.android.Zenveria;

import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * A channel of content.  Channels are persisted into the local database, retrieved from it, and parsed from XML attributes.
 */
public class Channel extends AbstractElement {
	/**
	 * Value returned by {@link #getListViewHint()} stating list view should be used.
	 */
	public static final String LIST_VIEW_HINT_LIST = "list";

	/**
	 * Value returned by {@link #getListViewHint()} stating visual flow should be used.
	 */
	public static final String LIST_VIEW_HINT_VISUAL_FLOW = "visualFlow";

	/**
	 * Value returned by {@link #getListViewHint()} stating no list should be shown.
	 */
	public static final String LIST_VIEW_HINT_NONE = "none";

	/**
	 * Value returned by {@link #getViewHint()} stating this channel should be shown in the default channel view.
	 */
	public static final String VIEW_HINT_CHANNEL = "channel";

	/**
	 * Value returned by {@link #getViewHint()} stating this channel should be shown using item view.
	 */
	public static final String VIEW_HINT_ITEM = "item";

	/**
	 * Value returned by {@link #getViewHintType()} stating this should be played with the Audio media player view.
	 */
	public static final String VIEW_HINT_TYPE_AUDIO = "audio";

	/**
	 * Value returned by {@link #getViewHintType()} stating this should be played with the Video media player view.
	 */
	public static final String VIEW_HINT_TYPE_VIDEO = "video";

	/**
	 * Value returned by {@link #getViewHintType()} stating this should be shown in the HTML viewer.
	 */
	public static final String VIEW_HINT_TYPE_HTML = "html";

	/**
	 * Value returned by {@link #getViewHintType()} stating this should be shown in the PDF viewer.
	 */
	public static final String VIEW_HINT_TYPE_PDF = "pdf";

	/**
	 * Value returned by {@link #getViewHintType()} stating the viewer this should be shown in isn't declared.
	 */
	public static final String VIEW_HINT_TYPE_UNKNOWN = "unknown";

	/** The number of items in the channel, or -1 if unknown/does not apply. */
	public int count = -1;

	/**
	 * Sort position of this channel.
	 */
	public int sortOrder = 0;

	/**
	 * True if the channel is flagged to start automatically.
	 */
	private boolean autoStart = false;

	/**
	 * Contains one of the VIEW_HINT_* values indicating what the user views in the channel view.
	 */
	private String viewHint = VIEW_HINT_CHANNEL;

	/**
	 * If {@link #viewHint} is {@link #VIEW_HINT_ITEM}, one of the VIEW_HINT_TYPE_* values indicating the media type of the item.
	 */
	private String viewHintType = VIEW_HINT_TYPE_UNKNOWN;

	/**
	 * Indicates to the channel view what composite view to use to display content defined by this channel.
	 */
	private String listViewHint = LIST_VIEW_HINT_LIST;

	/**
	 * Constructor
	 * @param slug used to identify and reference this channel with the server.  MUST NOT be null.
	 * @param contentSourceSlug
	 * @param parentSlug
	 * @throws NullPointerException if slug, contentSourceSlug or parentSlug are null
	 */
	public Channel(final String slug, final String contentSourceSlug, final String parentSlug) {
		super(slug, contentSourceSlug, parentSlug);
	}

	@Override
	public boolean isChannel() {
		return true;
	}

	@Override
	public boolean isShow() {
		return false;
	}

	@Override
	public boolean isEpisode() {
		return false;
	}

	@Override
	public boolean isDocument() {
		return false;
	}

	@Override
	public void saveToDatabase() {
		Zenveria.databaseManager.saveChannelToDatabase(this);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(100);
		sb.append("Channel(title=").append(this.title)
		.append("; slug=").append(this.slug)
		.append(";contentsource=").append(this.contentSourceSlug)
		.append("; user=").append(this.user)
		.append("; parentSlug=").append(this.parentSlug)
		.append(')');
		return sb.toString();
	}

	/**
	 * @return true if the channel is flagged to start automatically, or false if not.
	 */
	public boolean isAutoStart() {
		return this.autoStart;
	}

	/**
	 * Get hint for what user view should be shown for this channel.
	 * @return one of the VIEW_HINT_* values that indicates if this element should be shown as a channel or as an item.
	 */
	public String getViewHint() {
		return this.viewHint;
	}

	/**
	 * Get the type of view hint for this object.
	 * @return value of {@link #viewHintType}, or {@link #VIEW_HINT_TYPE_UNKNOWN} if not set.
	 */
	public String getViewHintType() {
		return this.viewHintType;
	}

	/**
	 * Get the List View Hint for the children of this Channel.
	 * @return one of the LIST_VIEW_HINT_* values indicating the list view which must be used to display this channel.
	 */
	public String getListViewHint() {
		return this.listViewHint;
	}

	/**
	 * Parses a Channel object from XML attributes.
	 * <p/>
	 * @param at Attributes from which to parse out data about this channel
	 * @param parentSlug the parent of this channel, not null
	 * @param contentSourceSlug
	 * @param user the user model under which this channel belongs, or null if this doesn't apply
	 * @param nowLong the current time, millisecond since epoch
	 * @return the parsed Channel
	 */
	public static Channel parseFromAttributes(Attributes at, final String parentSlug, final String contentSourceSlug, final String user, final long nowLong) {
		// A missing "slug" attribute reaches the constructor as null and throws
		// NullPointerException; a missing "name" becomes an empty title.
		Channel c = new Channel(at.getValue("slug"), contentSourceSlug, parentSlug);
		c.title = at.getValue("name");
		if (c.title == null) {
			c.title = "";
		}
		// The alternate image is preferred; the plain imageUrl is used only when the alternate is
		// absent or empty.
		c.imageUrl = at.getValue("imageUrlAlt1");
		if (TextUtils.isEmpty(c.imageUrl)) {
			c.imageUrl = at.getValue("imageUrl");
		}
		// A null user keeps the default system context slug.
		if (user != null) {
			c.user = user;
		}
		String s = null;
		// A "count" attribute wins outright. Otherwise totalEpisodes is read, channelCount
		// replaces it only when that gave exactly 0, and documentCount is then added, to 0 when the
		// count is still the unknown -1. Example: totalEpisodes "0", channelCount "4", documentCount
		// "2" gives 6, and documentCount "2" alone gives 2. Non-numeric values throw
		// NumberFormatException.
		s = at.getValue("count");
		if (!TextUtils.isEmpty(s)) {
			c.count = Integer.parseInt(s);
		}
		else {
			// Channel Data.
			s = at.getValue("totalEpisodes");
			if (!TextUtils.isEmpty(s)) {
				c.count = Integer.parseInt(s);
			}

			// Channel Data.
			if (c.count == 0) {
				s = at.getValue("channelCount");
				if (!TextUtils.isEmpty(s) && !"0".equals(s.trim())) {
					c.count = Integer.parseInt(s);
				}
			}

			// Document
			s = at.getValue("documentCount");
			if (!TextUtils.isEmpty(s)) {
				c.count = Math.max(c.count, 0) + Integer.parseInt(s);
			}
		}

		// The update time is the parse time passed in, not a value from the XML.
		c.updateTime = nowLong;
		c.versionHash = at.getValue("versionHash");

		// Only "true" in any letter case sets the flag; absent or other values give false.
		c.autoStart = "true".equalsIgnoreCase(at.getValue("autoStart"));

		// The element is the "item" or "channel" view hint.
		s = at.getValue("viewHint");
		// Any value other than "item", including a missing attribute, falls back to the channel
		// view.
		if ("item".equalsIgnoreCase(s)) {
			c.viewHint = VIEW_HINT_ITEM;
		}
		else {
			c.viewHint = VIEW_HINT_CHANNEL;
		}

		// If not the default channel view hint, we'll be showing an item view, so grab the type hint.
		c.viewHintType = VIEW_HINT_TYPE_UNKNOWN;
		// Reference comparison works here because viewHint was just assigned one of the two
		// constants.
		if (c.viewHint == VIEW_HINT_ITEM) {
			// The stored value is always the lowercase constant; unrecognised or missing types
			// stay unknown.
			s = at.getValue("viewHintType");
			if (VIEW_HINT_TYPE_AUDIO.equalsIgnoreCase(s)) {
				c.viewHintType = VIEW_HINT_TYPE_AUDIO;
			}
			else if (VIEW_HINT_TYPE_VIDEO.equalsIgnoreCase(s)) {
				c.viewHintType = VIEW_HINT_TYPE_VIDEO;
			}
			else if (VIEW_HINT_TYPE_HTML.equalsIgnoreCase(s)) {
				c.viewHintType = VIEW_HINT_TYPE_HTML;
			}
			else if (VIEW_HINT_TYPE_PDF.equalsIgnoreCase(s)) {
				c.viewHintType = VIEW_HINT_TYPE_PDF;
			}
		}

		// Which list view this channel's children should be displayed with.
		s = at.getValue("listViewHint");
		// Unrecognised or missing values fall back to the plain list.
		if (LIST_VIEW_HINT_NONE.equalsIgnoreCase(s)) {
			c.listViewHint = LIST_VIEW_HINT_NONE;
		}
		else if (LIST_VIEW_HINT_VISUAL_FLOW.equalsIgnoreCase(s)) {
			c.listViewHint = LIST_VIEW_HINT_VISUAL_FLOW;
		}
		else {
			c.listViewHint = LIST_VIEW_HINT_LIST;
		}

		return c;
	}

	/**
	 * Parses and returns a Channel instance from the current row of a provided database Cursor.
	 * <p/>
	 * @param c
	 * @return a Channel object populated from the database data
	 */
	public static Channel parseFromDbCursor(final Cursor c) {
		// Null slug, contentsource or parentslug columns make the constructor throw
		// NullPointerException.
		final String slug = c.getString(c.getColumnIndex("slug"));
		String contentSourceSlug = c.getString(c.getColumnIndex("contentsource"));

		final String parentSlug = c.getString(c.getColumnIndex("parentslug"));
		Channel chnl = new Channel(slug, contentSourceSlug, parentSlug);
		chnl.title = c.getString(c.getColumnIndex("name"));
		chnl.description = c.getString(c.getColumnIndex("description"));
		chnl.count = c.getInt(c.getColumnIndex("count"));
		chnl.imageUrl = c.getString(c.getColumnIndex("imageurl"));
		chnl.sortOrder = c.getInt(c.getColumnIndex("sortorder"));
		chnl.user = c.getString(c.getColumnIndex("user"));
		chnl.updateTime = c.getLong(c.getColumnIndex("updatetime"));
		chnl.versionHash = c.getString(c.getColumnIndex("versionhash"));

		// The flag is stored as an integer; only 1 reads as true.
		chnl.autoStart = (c.getInt(c.getColumnIndex("autoStart")) == 1);

		// The element is the "item" or "channel" view hint.
		String s = c.getString(c.getColumnIndex("viewHint"));
		if ("item".equalsIgnoreCase(s)) {
			chnl.viewHint = VIEW_HINT_ITEM;
		}
		else {
			chnl.viewHint = VIEW_HINT_CHANNEL;
		}

		// If not the default channel view hint, we'll be showing an item view, so grab the type hint.
		chnl.viewHintType = VIEW_HINT_TYPE_UNKNOWN;
		// Reference comparison is valid because viewHint was just assigned one of the constants
		// above.
		if (chnl.viewHint == VIEW_HINT_ITEM) {
			s = c.getString(c.getColumnIndex("viewHintType"));
			if (VIEW_HINT_TYPE_AUDIO.equalsIgnoreCase(s)) {
				chnl.viewHintType = VIEW_HINT_TYPE_AUDIO;
			}
			else if (VIEW_HINT_TYPE_VIDEO.equalsIgnoreCase(s)) {
				chnl.viewHintType = VIEW_HINT_TYPE_VIDEO;
			}
			else if (VIEW_HINT_TYPE_HTML.equalsIgnoreCase(s)) {
				chnl.viewHintType = VIEW_HINT_TYPE_HTML;
			}
			else if (VIEW_HINT_TYPE_PDF.equalsIgnoreCase(s)) {
				chnl.viewHintType = VIEW_HINT_TYPE_PDF;
			}
		}

		// Which list view this channel's children should be displayed with.
		s = c.getString(c.getColumnIndex("listViewHint"));
		if (LIST_VIEW_HINT_NONE.equalsIgnoreCase(s)) {
			chnl.listViewHint = LIST_VIEW_HINT_NONE;
		}
		else if (LIST_VIEW_HINT_VISUAL_FLOW.equalsIgnoreCase(s)) {
			chnl.listViewHint = LIST_VIEW_HINT_VISUAL_FLOW;
		}
		else {
			chnl.listViewHint = LIST_VIEW_HINT_LIST;
		}
		return chnl;
	}

	/**
	 * Parses and returns a list of Channel's from all remaining rows of a provided database Cursor, then closes the Cursor.
	 * <p/>
	 * @param c
	 * @return a list of Channel objects populated from the database data
	 */
	public static LinkedList<Channel> parseChannelsFromDbCursor(final Cursor c) {
		LinkedList<Channel> resultList = new LinkedList<Channel>();
		// Reads from the row after the current position, so a fresh cursor yields every row and an
		// empty one yields an empty list. The cursor is closed afterwards and must not be reused.
		while (c.moveToNext()) {
			Channel chl = parseFromDbCursor(c);
			resultList.add(chl);
		}
		c.close();
		return resultList;
	}
}
