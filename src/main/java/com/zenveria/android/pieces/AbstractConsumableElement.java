/*
 * Base for playable items that carry a URL, a download model, favourite and rating data, an audio
 * flag, and a price, currency and purchase URL. All fields pass through a Parcel in a fixed order.
 * The three pricing fields are also filled from XML attributes or a database cursor and written
 * back to ContentValues. getDownloadModel turns a missing model into a choice based on whether the
 * item's content source allows caching.
 */
package com.zenveria.android.pieces;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.zenveria.android.Zenveria;

import org.xml.sax.Attributes;

public abstract class AbstractConsumableElement extends AbstractElement {
	
	public final static String FAVORITE_TYPE_NONE 				= "None";
	
	public static final String DM_NO_INFO = "no info";
	public static final String DM_STREAMABLE = "Streamable";
	public static final String DM_DOWNLOADABLE_PROTECTED = "DownloadableProtected";
	public static final String DM_DOWNLOADABLE_SHAREABLE = "DownloadableShareable";
	
	public String url;
	protected String downloadModel;
	
	
	public String favoriteType = FAVORITE_TYPE_NONE;
	/**
	 * The rating fields keep -1 until a parser supplies a value.
	 */
	public float averageRating = -1;
	public int totalRatings = -1;
	public int userRating = -1;
	public boolean isAudio = true;
	private String price, currency, purchaseUrl;
	
	
	public AbstractConsumableElement(final String pSlug, final String pContentSourceSlug, final String pParentSlug) {
		super(pSlug, pContentSourceSlug, pParentSlug);
	}
	
	@Override
	public boolean isChannel() {
		return false;
	}
	
	/*
     * begin: 
     * Parcelable implementation for this class:
     */
    protected AbstractConsumableElement(Parcel in) {
    	// Reads in exactly the order writeToParcel writes, after the superclass fields; a new
    	// field must go at the same position in both.
    	super(in);
    	url = in.readString();
    	favoriteType = in.readString();
		averageRating = in.readFloat();
		totalRatings = in.readInt();
		userRating = in.readInt();
		// isAudio is sent as a byte, 1 for true and 0 for false.
		isAudio = in.readByte() == 1;
		downloadModel = in.readString();
		price = in.readString();
        currency = in.readString();
        purchaseUrl = in.readString();
    }
    
    @Override
    protected void writeToParcel(Parcel dest) {
        super.writeToParcel(dest);
        dest.writeString(url);
        dest.writeString(favoriteType);
        dest.writeFloat(averageRating);
        dest.writeInt(totalRatings);
        dest.writeInt(userRating);
        dest.writeByte((byte) (isAudio ? 1 : 0));
        dest.writeString(downloadModel);
        dest.writeString(price);
        dest.writeString(currency);
        dest.writeString(purchaseUrl);
    }
	/*
     * end: 
     * Parcelable implementation for this class
     */
	protected static void parseFromAttributes(final AbstractConsumableElement toFill, final org.xml.sax.Attributes attributes) {
		toFill.price = attributes.getValue("price");
		toFill.currency = attributes.getValue("currency");
		toFill.purchaseUrl = attributes.getValue("purchaseUrl");
	}

	protected static void parseFromDbCursor(final AbstractConsumableElement toFill, final Cursor cursor) {
		toFill.price = cursor.getString(cursor.getColumnIndex("price"));
		toFill.currency = cursor.getString(cursor.getColumnIndex("currency"));
		toFill.purchaseUrl = cursor.getString(cursor.getColumnIndex("purchaseUrl"));
	}
	
	/**
	 * Only non-null pricing fields become keys, so a null value leaves its column out of
	 * contentValues entirely.
	 */
	public static void writeToContentValues(final AbstractConsumableElement element, final ContentValues contentValues) {
        if (element.price != null) {
            contentValues.put("price", element.price);
        }
        if (element.currency != null) {
            contentValues.put("currency", element.currency);
        }
        if (element.purchaseUrl != null) {
            contentValues.put("purchaseUrl", element.purchaseUrl);
        }
    }
	
	public String getPrice() {
		return price;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	/**
	 * A null, empty or "no info" model falls back to "DownloadableShareable" when the content
	 * source is found and allows caching, otherwise to "Streamable"; a null model under a source
	 * whose contentCachingAllowed is false yields "Streamable".
	 */
	public String getDownloadModel() {
		if(this.downloadModel==null || this.downloadModel.length()==0 || DM_NO_INFO.equals(this.downloadModel)) {
			ContentSource cs = Zenveria.contentSourceManager.getContentSourceBySlug(this.contentSourceSlug);
			if(cs!=null && cs.contentCachingAllowed) {
				return DM_DOWNLOADABLE_SHAREABLE;
			}
			return DM_STREAMABLE;
		}
		return this.downloadModel;
	}
	
	/**
	 * Applies no fallback: null becomes an empty string, and "no info" is returned as stored.
	 */
	public String getDownloadModelToSave() {
		if(this.downloadModel==null) {
			return "";
		}
		return this.downloadModel;
	}
}
