package com.zenveria.android.pieces;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenveria.android.Zenveria;

import org.xml.sax.Attributes;

/**
 * Representation of a singular document in the Zenveria app.
 */
public class Document extends AbstractDocumentEpisode implements Parcelable {
	public static final String TYPE_HTML = "html";
	public static final String TYPE_PDF = "pdf";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_YOUTUBE = "youtube";

	//@formatter:off
	/** Implements Parcelable constructor */
	public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
		// Android requires this static CREATOR to rebuild a Document from a Parcel.
		public Document createFromParcel(final Parcel p) {
			return new Document(p);
		}
		
		public Document[] newArray(final int size) {
			return new Document[size];
		}
	};
	//@formatter:on

	/**
	 * The type, such as HTML, PDF, etc., or null
	 */
	private String docType = null;

	public String getDocType() {
		return docType;
	}

	/**
	 * Parcelable constructor.
	 * @param p Parcel
	 */
	public Document(final Parcel p) {
		super(p);
		// docType is read after all base fields, matching the order writeToParcel uses.
		docType = p.readString();
	}

	/**
	 * Constructor
	 * @param slug must not be null
	 * @param contentSourceSlug
	 * @param parentSlug
	 * @throws NullPointerException if slug, contentSourceSlug or parentSlug are null
	 */
	public Document(final String slug, final String contentSourceSlug, final String parentSlug) {
		super(slug, contentSourceSlug, parentSlug);
	}

	@Override
	public boolean isEpisode() {
		return false;
	}

	@Override
	public boolean isDocument() {
		return true;
	}

	@Override
	public void saveToDatabase() {
		Zenveria.databaseManager.saveDocumentToDatabase(this);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(100);
		sb.append("Document(title=").append(this.title)
		.append("; slug=").append(this.slug)
		.append(";contentsource=").append(this.contentSourceSlug)
		.append("; user=").append(this.user)
		.append("; parentSlug=").append(this.parentSlug)
		.append(";role=").append(this.roleIsPrimary)
		.append(')');
		return sb.toString();
	}

	/**
	 * Parses a document object from xml attributes for a single item.
	 * @param at Attributes from which to parse out data about this document
	 * @param parentSlug the parent of this document, not null
	 * @param contentSourceSlug
	 * @param user the user model under which this document belongs, or null if this doesn't apply
	 * @param nowLong the current time, millisecond since epoch
	 * @return the parsed Document
	 */
	public static Document parseFromAttributes(final Attributes at, final String parentSlug, final String contentSourceSlug, final String user, final long nowLong) {
		Document document = new Document(at.getValue("slug"), contentSourceSlug, parentSlug);
		// Shared fields are filled by the base helper first; a missing "slug" attribute makes the
		// constructor throw NullPointerException.
		parseFromAttributes(document, at, user, nowLong);

		// Stored as the raw attribute value, null when absent.
		document.docType = at.getValue("docType");

		return document;
	}

	/**
	 * Parses and returns a object from a provided database cursor.
	 * <p/>
	 * It is assumed the cursor is at the row to be read.
	 * <p/>
	 * @param c
	 * @return a Document object populated from the database data
	 */
	public static Document parseFromDbCursor(final Cursor c) {
		final String slug = c.getString(c.getColumnIndex("slug"));
		final String contentSourceSlug = c.getString(c.getColumnIndex("contentsource"));
		final String parentSlug = c.getString(c.getColumnIndex("parentslug"));

		Document document = new Document(slug, contentSourceSlug, parentSlug);
		// The base helper reads the shared columns from the current row; the cursor must already
		// be positioned on it.
		AbstractDocumentEpisode.parseFromDbCursor(document, c);

		document.docType = c.getString(c.getColumnIndex("doctype"));

		return document;
	}

	// --- START: Parcelable ---

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @param p Parcel
	 * @param flags
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Base fields first, then docType; this order must mirror the Parcel constructor.
		super.writeToParcel(p);
		p.writeString(this.docType);
	}
	// --- END: Parcelable ---
}
