package com.zenveria.android.pieces;

import android.database.Cursor;

import com.zenveria.android.Zenveria;

import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * SIMPLE object that represents a single format for a {@link Document}.
 */
public class DocumentFormat {
	/**
	 * Identifies the document type of this format, such as "html".
	 */
	public String docType = null;

	/**
	 * The url of this format.
	 */
	public String url = null;

	/**
	 * Kept so we can know which parent Document instance this format belongs to.
	 */
	public String documentSlug = null;

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(120);
		sb.append("DocumentFormat(documentSlug=").append(this.documentSlug)
		.append(",docType=").append(this.docType)
		.append(",url=").append(this.url)
		.append(')');
		return sb.toString();
	}

	public void saveToDatabase() {
		Zenveria.databaseManager.saveDocumentFormatToDatabase(this);
	}

	/**
	 * documentSlug is left null here; it is the only link from a format back to its Document.
	 */
	public static DocumentFormat parseFromAttributes(final Attributes at) {
		DocumentFormat df = new DocumentFormat();

		df.url = at.getValue("url");
		df.docType = at.getValue("docType");

		return df;
	}

	public static LinkedList<DocumentFormat> getDocumentFormats(final String documentSlug) {
		final LinkedList<DocumentFormat> ll = new LinkedList<DocumentFormat>();

		final Cursor c = Zenveria.databaseManager.getDocumentFormats(documentSlug);
		// Column indexes are looked up once, before the row loop.
		final int idxDocSlug = c.getColumnIndex("documentslug");
		final int idxDocType = c.getColumnIndex("doctype");
		final int idxUrl = c.getColumnIndex("url");
		// Each row becomes one format; no rows yields an empty list.
		while (c.moveToNext()) {
			DocumentFormat df = new DocumentFormat();
			df.documentSlug = c.getString(idxDocSlug);
			df.docType = c.getString(idxDocType);
			df.url = c.getString(idxUrl);
			ll.add(df);
		}
		// The cursor is closed here, before returning.
		c.close();

		return ll;
	}
}
