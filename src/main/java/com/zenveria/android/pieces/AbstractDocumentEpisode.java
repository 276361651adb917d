/*
 * Episode-level element that adds a show reference, a publish time, a pay-per-view model, and
 * purchase and role flags to the consumable fields. It is filled either from XML attributes, with
 * defaults, trimming and truncation, or from a database cursor. It round-trips through a Parcel
 * after the superclass fields. The premium model, derived from url, ppvModel and isPurchased,
 * decides isPlayable, which with the effective download model decides isDownloadable. The show
 * title and download model are looked up lazily: first the database, then the network or the
 * content source.
 */
package com.zenveria.android.pieces;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.utils.Utils;

import java.util.TimerTask;

import org.xml.sax.Attributes;

public abstract class AbstractDocumentEpisode extends AbstractConsumableElement implements Parcelable {

	private static final long showNameRequestTimeout = 60000; // 60 secs

	public static final int PREMIUM_MODEL_TYPE_FREE						=	0;
	public static final int PREMIUM_MODEL_TYPE_READY					=	1;
	public static final int PREMIUM_MODEL_TYPE_PREVIEW					=	2;
	public static final int PREMIUM_MODEL_TYPE_PURCHASEREQUIRED			=	3;
	
	public String showSlug = null;
	private String showTitle = null;
	private Long published = null;
	public String ppvModel = null;
	public boolean isPurchased = false;
	
	public boolean roleIsPrimary = true;
	/**
	 * Time in milliseconds of the last show-title lookup, or -1 before the first.
	 */
	private long lastShowNameRequest=-1;
	
	public boolean isShow() {
		return false;
	}
	
	public AbstractDocumentEpisode(final String pSlug, final String pContentSourceSlug, final String pParentSlug) {
		super(pSlug, pContentSourceSlug, pParentSlug);
	}
	
	/*
     * begin: 
     * Parcelable implementation for this class:
     */
    protected AbstractDocumentEpisode(Parcel in) {
    	super(in);
    	showSlug = in.readString();
    	showTitle = in.readString();
		// published is written as a decimal string or null; a string that fails to parse leaves it
		// null.
		String time = in.readString();
		if (time != null) {
			try {
				published = Long.decode(time).longValue();
			}
			catch (NumberFormatException nfe) {
				published = null;
			}
		}
    	ppvModel = in.readString();
		isPurchased = in.readByte() == 1;
		roleIsPrimary = in.readByte() == 1;
    }
    
    @Override
    protected void writeToParcel(Parcel dest) {
    	super.writeToParcel(dest);
        dest.writeString(showSlug);
        dest.writeString(showTitle);
		if (published == null)
			dest.writeString(null);
		else
			dest.writeString(published.toString());
        dest.writeString(ppvModel);
        dest.writeByte((byte) (isPurchased ? 1 : 0));
        dest.writeByte((byte) (roleIsPrimary ? 1 : 0));
    }
    /*
     * end: 
     * Parcelable implementation for this class:
     */
	
	public Long getPublished() {
		return published;
	}
	
	/**
	 * Only a non-empty url can be Ready or Preview, and only when ppvModel is "Show" or "Episode";
	 * an empty url with any non-empty ppvModel needs purchase. Example: url set, "Episode", not
	 * purchased gives 2; url empty, "Show" gives 3; url set, ppvModel null gives 0.
	 */
	public static int getPremiumModel(final String url, final String ppvModel, final boolean isPurchased) {
		if(!TextUtils.isEmpty(url)) {
			if("Show".equals(ppvModel) || "Episode".equals(ppvModel)) {
				return isPurchased ? PREMIUM_MODEL_TYPE_READY : PREMIUM_MODEL_TYPE_PREVIEW;
			}
		} else {
			if(!TextUtils.isEmpty(ppvModel)) {
				return PREMIUM_MODEL_TYPE_PURCHASEREQUIRED;
			}
		}
		return PREMIUM_MODEL_TYPE_FREE;
	}
	
	public int getPremiumModel() {
		if(!TextUtils.isEmpty(url)) {
			if("Show".equals(ppvModel) || "Episode".equals(ppvModel)) {
				return isPurchased ? PREMIUM_MODEL_TYPE_READY : PREMIUM_MODEL_TYPE_PREVIEW;
			}
		} else {
			if(!TextUtils.isEmpty(ppvModel)) {
				return PREMIUM_MODEL_TYPE_PURCHASEREQUIRED;
			}
		}
		return PREMIUM_MODEL_TYPE_FREE;
	}
	
	protected static void parseFromAttributes(final AbstractDocumentEpisode toFill, final org.xml.sax.Attributes attributes, final String user, final long nowLong) {
		AbstractConsumableElement.parseFromAttributes(toFill, attributes);
		// A missing title becomes an empty string, so on this path title is never null.
		toFill.title = attributes.getValue("title");
		if(null!=toFill.title) {
			toFill.title = toFill.title.trim();
		} else {
			toFill.title = "";
		}
		
		toFill.description = attributes.getValue("description");
		if(null==toFill.description) {
			toFill.description = "No description.";
		}
		// Cut to 1000 characters before trailing newlines and carriage returns are removed, so the
		// result can end up shorter than 1000.
		if(toFill.description.length()>1000) {
			toFill.description = toFill.description.substring(0, 1000);
		}
		toFill.description = Zenveria.removeTrailingNewlines(toFill.description);
		toFill.description = toFill.description.replace("\r", "");
		
		toFill.showSlug = attributes.getValue("showSlug");
		toFill.showTitle = attributes.getValue("showTitle");
		if(null!=user) {
			toFill.user = user;
		}
		
		toFill.imageUrl = attributes.getValue("imageUrl");
		
		toFill.url = attributes.getValue("url");

		String time = attributes.getValue("published");
		// Parsed as an RFC 3339 timestamp into epoch milliseconds; a bad value is logged and
		// published keeps its previous value.
		if(null!=time) {
			Time t = new Time();
			try {
				t.parse3339(time);
				toFill.published = t.toMillis(false);
			} catch(TimeFormatException tfe) {
				Zenveria.error("toFill.parseFromAttribute: could not parse time=" + time);
			}
		}
		
		String str = attributes.getValue("userRating");
		// An empty or absent rating attribute keeps the -1 default; non-numeric text throws
		// NumberFormatException out of this method.
		if(null!=str && !str.equals("")) {
			toFill.userRating = Integer.parseInt(str);
		}
		
		str = attributes.getValue("totalRatings");
		if(null!=str && !str.equals("")) {
			toFill.totalRatings = Integer.parseInt(str);
		}
		
		str = attributes.getValue("averageRating");
		if(null!=str && !str.equals("")) {
			toFill.averageRating = Float.parseFloat(str);
		}
		
		// Any value other than exactly "primary", including a missing role, gives false here,
		// unlike the field's default of true.
		toFill.roleIsPrimary = "primary".equals(attributes.getValue("role"));
		
		toFill.favoriteType = attributes.getValue("favoriteType");
		if(null==toFill.favoriteType) {
			toFill.favoriteType = AbstractConsumableElement.FAVORITE_TYPE_NONE;
		}
		
		toFill.ppvModel = attributes.getValue("ppvModel");
		str = attributes.getValue("isPurchased");
		// Compared case-insensitively, so "TRUE" counts; an absent or empty attribute keeps the
		// current flag.
		if(!TextUtils.isEmpty(str)){
			toFill.isPurchased = "true".equals(str.toLowerCase());
		}
		
		str = attributes.getValue("bookmark");
		if(null!=str && !str.equals("")) {
			// The value is multiplied by 1000 before it is stored in this episode's media entry
			// from MediaManager; "90" becomes 90000.
			int bookmark = Integer.parseInt(str) * 1000;
			MediaEntry entry = MediaManager.getEpisodeMediaEntry(toFill, true);
			entry.setBookmark(bookmark);
		}
		
		toFill.updateTime = nowLong;
		
		toFill.versionHash = attributes.getValue("versionHash");
		
		toFill.downloadModel = attributes.getValue("downloadModel");
		// A missing model is recorded as "no info" so getDownloadModel falls back to the show,
		// then the content source.
		if (toFill.downloadModel == null) toFill.downloadModel = AbstractConsumableElement.DM_NO_INFO;
	}
	
	protected static void parseFromDbCursor(final AbstractDocumentEpisode toFill, final Cursor cursor) {
		AbstractConsumableElement.parseFromDbCursor(toFill, cursor);
		toFill.title = cursor.getString(cursor.getColumnIndex( "name" ));
		// Unlike the XML path, a null title stays null here, and the description default below is
		// empty rather than "No description.".
		if(null!=toFill.title) toFill.title = toFill.title.trim();
		toFill.description = cursor.getString(cursor.getColumnIndex( "description" ));
		if(null==toFill.description) {
			toFill.description = "";
		}
		if(toFill.description.length()>1000) {
			toFill.description = toFill.description.substring(0, 1000);
		}
		// showTitle is not read from the cursor, so it stays null and getShowTitle fetches it on
		// demand.
		toFill.showSlug = cursor.getString(cursor.getColumnIndex("showslug"));

		
		toFill.user = cursor.getString(cursor.getColumnIndex( "user" ));
		
		toFill.imageUrl = cursor.getString(cursor.getColumnIndex("imageurl"));
		toFill.url = cursor.getString(cursor.getColumnIndex("url"));
		
		String epPublished = cursor.getString(cursor.getColumnIndex("published"));
		if(!TextUtils.isEmpty(epPublished)) {
			toFill.published = Utils.timeStringToLong(epPublished);
		}
		toFill.roleIsPrimary = 1 == cursor.getInt(cursor.getColumnIndex("role"));
		toFill.favoriteType = cursor.getString(cursor.getColumnIndex("favoritetype"));
		if(null==toFill.favoriteType) {
			toFill.favoriteType = AbstractConsumableElement.FAVORITE_TYPE_NONE;
		}
		toFill.ppvModel=cursor.getString(cursor.getColumnIndex("ppvmodel"));
		// An empty model becomes null and the purchased flag is then not read, so isPurchased
		// keeps its current value.
		if(TextUtils.isEmpty(toFill.ppvModel)) {
			toFill.ppvModel=null;
		} else {
			toFill.isPurchased = 1 == cursor.getInt(cursor.getColumnIndex("ispurchased"));
		}
		// Only 0 clears isAudio; any other value keeps the current flag.
		if(cursor.getInt(cursor.getColumnIndex("isaudio")) == 0) toFill.isAudio = false;
		toFill.updateTime = cursor.getLong(cursor.getColumnIndex("updatetime"));
		toFill.versionHash = cursor.getString(cursor.getColumnIndex("versionhash"));
		toFill.downloadModel = cursor.getString(cursor.getColumnIndex("downloadModel"));
	}

	public String getShowTitle() {
		// A lookup runs only while the title is unknown and a show slug exists, and at most once
		// per 60 seconds. A call 30000 ms after the last lookup returns null without querying; a
		// call 61000 ms after it queries again.
		if(this.showTitle==null && this.showSlug!=null) {
			if(this.lastShowNameRequest==-1 || System.currentTimeMillis()-this.lastShowNameRequest > showNameRequestTimeout) {
				this.lastShowNameRequest = System.currentTimeMillis();
				try {
					this.showTitle = Zenveria.databaseManager.getShowTitle(showSlug, contentSourceSlug);
					// The network fetch runs on the timer thread and sets showTitle later, so this
					// call still returns null and a later call sees the result.
					if(this.showTitle==null) {
						// show title not in database, check online
						Zenveria.networkTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								Show s = Zenveria.getNetworkManager().getShowInformation(showSlug, contentSourceSlug, user, 0);
								if(s!=null) {
									showTitle = s.title;
								}
							}}, 0);
					}
				} catch(Exception e) {
					Zenveria.error("AbstractDocumentEpisode.getShowTitle() " + e);
				}
			}
		}
		return this.showTitle;
	}
	
	public void setShowTitle(String title) {
		// Null is ignored, so a known title is never cleared.
		if(null!=title) {
			this.showTitle=title;
		}
	}
	
	public boolean isDownloadable() {
		return isPlayable() && DM_DOWNLOADABLE_SHAREABLE.equals(getDownloadModel());
	}
	

	@Override
	public String getDownloadModel() {
		// The episode's own usable model wins; otherwise the show-level rule of
		// getShowDownloadModel applies instead of the superclass fallback.
		if(this.downloadModel!=null && this.downloadModel.length()!=0 && !DM_NO_INFO.equals(this.downloadModel)) {
			return this.downloadModel;
		} else {
			return getShowDownloadModel();
		}
	}
	
	public String getShowDownloadModel() {
		String showDM = null;
		if(this.showSlug!=null) {
			showDM = Zenveria.databaseManager.getShowDownloadModel(this.showSlug, contentSourceSlug);
		}
		// No show slug, or no usable show model, falls back to the content source's caching flag,
		// as the superclass does.
		if(showDM==null || showDM.length()==0 || DM_NO_INFO.equals(showDM)) {
			ContentSource cs = Zenveria.contentSourceManager.getContentSourceBySlug(this.contentSourceSlug);
			if(cs!=null && cs.contentCachingAllowed) {
				showDM = AbstractConsumableElement.DM_DOWNLOADABLE_SHAREABLE;
			} else {
				showDM = AbstractConsumableElement.DM_STREAMABLE;
			}
		}
		return showDM;
	}
	
	public String getBestUrl(boolean forDownload) {
		// forDownload is not used; the same url is returned either way.
		return this.url;
	}
	
	public boolean isPlayable() {
		// Only an empty url with a non-empty ppvModel makes the episode unplayable.
		return getPremiumModel() != PREMIUM_MODEL_TYPE_PURCHASEREQUIRED;
	}
}
