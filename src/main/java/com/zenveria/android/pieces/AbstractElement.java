package com.zenveria.android.pieces;

import android.os.Parcel;

/**
 * Abstract base class for content elements (channels, episodes and documents).
 */
public abstract class AbstractElement {
	/** Element type of a {@link Channel}. */
	public static final int TYPE_CHANNEL = 0;

	/** Element type of a show. */
	public static final int TYPE_SHOW = 1;

	/** Element type of an {@link Episode}. */
	public static final int TYPE_EPISODE = 2;

	/** Element type of a {@link Document}. */
	public static final int TYPE_DOCUMENT = 3;

	/** The slug of the content */
	public final String slug;

	/** The content source slug of the content */
	public final String contentSourceSlug;

	/** A model user slug, or the system context slug "app_context_system" by default */
	protected String user = "app_context_system";

	/**
	 * Typical human readable name of the content, for instance "Neuroscience Statistics"
	 */
	public String title;

	/** Detailed description, may be empty, could contain HTML markup */
	public String description;

	/** The slug of the parent channel for the content */
	public final String parentSlug;

	/** A URL pointing to preview image for this show, episode or document */
	public String imageUrl = null;

	/** Epoch time with millisecond accuracy that this item was last modified.  This is used to provide a hint as to determine if newer data has been encountered vs local data. */
	public long updateTime = -1l;

	/**
	 * An optional hash that changes when the payload of the item actually changes, used to verify if newer data has been encountered vs local.
	 */
	public String versionHash = null;

	/**
	 * Inserts this content into the local database.
	 * <p/>
	 * There is no need for the caller to provide any identifying information regarding the origin, as AbstractElement instances always
	 * contain complete information in regards to that.  It is advised that the caller <b>not</b> run this in the UI thread.
	 */
	public abstract void saveToDatabase();

	/**
	 * Constructor.
	 * @param slug MUST NOT be null
	 * @param contentSourceSlug MUST NOT be null
	 * @param parentSlug MUST NOT be null
	 * @throws NullPointerException if slug, contentSourceSlug or parentSlug are null
	 */
	public AbstractElement(String slug, final String contentSourceSlug, final String parentSlug) throws NullPointerException {
		// Checked before any field is assigned, so a failed construction never leaves a partly
		// built element; the three slugs are final and cannot be filled in later.
		if (slug == null) {
			throw new NullPointerException("slug MUST NOT be null!");
		}
		if (contentSourceSlug == null) {
			throw new NullPointerException("contentSourceSlug MUST NOT be null!");
		}
		if (parentSlug == null) {
			throw new NullPointerException("parentSlug MUST NOT be null!");
		}
		this.slug = slug;
		this.contentSourceSlug = contentSourceSlug;
		this.parentSlug = parentSlug;
	}

	/**
	 * Parcelable load constructor, designed to be called from within the subclass constructor.  Reads the values in the order
	 * written by {@link #writeToParcel(Parcel)}.
	 * <p/>
	 * @param p Parcel
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	protected AbstractElement(Parcel p) {
		// Parcel values carry no names, so this order must match writeToParcel exactly; moving or
		// adding a field on only one side shifts every later value.
		slug = p.readString();
		contentSourceSlug = p.readString();
		title = p.readString();
		description = p.readString();
		parentSlug = p.readString();
		imageUrl = p.readString();
		user = p.readString();
		updateTime = p.readLong();
		versionHash = p.readString();
	}

	/**
	 * Subclass must call this to implement Parcelable.writeToParcel()
	 * @param p
	 */
	protected void writeToParcel(Parcel p) {
		// Keep in step with the Parcel constructor; subclasses write their own fields after these,
		// so this block must stay first.
		p.writeString(slug);
		p.writeString(contentSourceSlug);
		p.writeString(title);
		p.writeString(description);
		p.writeString(parentSlug);
		p.writeString(imageUrl);
		p.writeString(user);
		p.writeLong(updateTime);
		p.writeString(versionHash);
	}

	//@formatter:off
	@Override
	public int hashCode() {
		// Identity is contentSourceSlug, slug and user only, the same fields equals compares;
		// title, parentSlug and the rest never affect it. The same slug under two users gives two
		// distinct elements.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contentSourceSlug == null) ? 0 : contentSourceSlug.hashCode());
		result = prime * result + ((slug == null) ? 0 : slug.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)  return true;
		if (obj == null)  return false;
		// Exact class match, so a Channel and an Episode with identical slugs are never equal.
		if (getClass() != obj.getClass())  return false;
		AbstractElement other = (AbstractElement) obj;
		if (contentSourceSlug == null) {
			if (other.contentSourceSlug != null)  return false;
		}
		else if (!contentSourceSlug.equals(other.contentSourceSlug))  return false;
		if (slug == null) {
			if (other.slug != null)  return false;
		}
		else if (!slug.equals(other.slug))  return false;
		if (user == null) {
			if (other.user != null)  return false;
		}
		else if (!user.equals(other.user))  return false;
		return true;
	}
	//@formatter:on

	/**
	 * @return true if this instance represents a Channel object, otherwise false
	 */
	public abstract boolean isChannel();

	/**
	 * @return true if this instance represents a Show object, otherwise false
	 */
	public abstract boolean isShow();

	/**
	 * @return true if this instance represents a Episode object, otherwise false
	 */
	public abstract boolean isEpisode();

	/**
	 * @return true if this instance represents a Document object, otherwise false
	 */
	public abstract boolean isDocument();

	public String getUser() {
		// The field can be null after a Parcel read or a cursor row; this getter falls back to the
		// default, while equals and hashCode read the raw field.
		return user == null ? "app_context_system" : user;
	}
}
