/*
 * Runs a search request and returns the shows, episodes and documents from its XML reply, storing
 * them together with their formats and media modes. getShowsAndEpisodes fetches and SAX-parses the
 * reply with this object as the callback. startElement and endElement only fill in-memory lists,
 * tracking the current show and the current episode or document. The lists are written to the
 * database in one transaction after the parse completes. A failed fetch or parse drops the list
 * and tries once more after two seconds.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.DocumentFormat;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaMode;
import com.zenveria.android.pieces.Show;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SearchHandler extends DefaultHandler {

	private static final int RETRIES = 2;
	private static final int BETWEEN_RETRY_DELAY = 2000;

	/**
	 * The same list object is returned to the caller and cleared by the next call, so a held
	 * result is emptied by a later search. It is set to null after a failed attempt.
	 */
	private LinkedList<AbstractConsumableElement> showsAndEps = new LinkedList<AbstractConsumableElement>();
	private ArrayList<DocumentFormat> docFormats = new ArrayList<DocumentFormat>();
	private ArrayList<MediaMode> mediaModes = new ArrayList<MediaMode>();
	private boolean success = false;
	private Show currentShow = null;
	private String user = "app_context_system";
	private AbstractDocumentEpisode currentDocumentEpisode = null;
	private long nowLong;
	private String contentSourceSlug;

	public SearchHandler() {
		super();
		nowLong = System.currentTimeMillis();
	}

	public LinkedList<AbstractConsumableElement> getShowsAndEpisodes(
			String url, String contentSourceSlug, String user ) {
		if ( showsAndEps != null ) {
			showsAndEps.clear();
		}
		this.user = user;
		this.contentSourceSlug = contentSourceSlug;
		boolean connected = false, finished = false;
		int tries = 0;

		while ( !finished && tries < RETRIES ) {

			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try {
				if ( showsAndEps == null ) {
					showsAndEps = new LinkedList<AbstractConsumableElement>();
				}

				// Cleared on every attempt because a failed parse can leave partial entries here.
				// The main list is instead rebuilt after being nulled in the catches.
				docFormats.clear();
				mediaModes.clear();

				httpConn = NetworkManager.openConnector( url );
				httpConn.getResponseCode();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				try {
					spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				} catch ( Exception ignored ) {
					// parser does not support these features
				}
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler( this );

				inputStream = httpConn.getInputStream();
				sp.parse( inputStream, this );

				// Saving starts only after the whole reply has parsed, so a failed fetch or parse
				// stores nothing from that attempt.
				Zenveria.databaseManager.beginTransaction();
				try {
					for ( AbstractConsumableElement ace : showsAndEps ) {
						ace.saveToDatabase();
					}

					for ( DocumentFormat docFormat : docFormats ) {
						docFormat.saveToDatabase();
					}

					for ( MediaMode mediaMode : mediaModes ) {
						mediaMode.saveToDatabase();
					}
					Zenveria.databaseManager.endTransaction( true );
				} catch ( Exception excp ) {
					// A save error ends the transaction with false but is not rethrown. The
					// attempt still counts as finished and the parsed list is returned.
					Zenveria.databaseManager.endTransaction( false );

				}

				connected = true;
				break;
			} catch ( FileNotFoundException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();

				showsAndEps = null;
			} catch ( IOException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();

				showsAndEps = null;
			} catch ( SAXException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();

				showsAndEps = null;
			} catch ( Exception e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();

				showsAndEps = null;
			} finally {
				if ( httpConn != null ) {
					httpConn.disconnect();
				}

				if ( inputStream != null ) {
					try {
						inputStream.close();
					} catch ( IOException ignored ) {

					}
				}

				finished = connected;
			}

			if ( !finished ) {
				try {
					Thread.sleep( BETWEEN_RETRY_DELAY );
				} catch ( InterruptedException ignored ) {

				}
			}

			tries++;
		}

		// Null when every attempt failed; otherwise the parsed list, which may be empty.
		return showsAndEps;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		if (localName.equals("response")) {
			success = atts.getValue("status").equals("ok");
		} else if (localName.equals("show") || localName.equals("series")) {

			if (success) {
				currentShow = Show.parseFromAttributes(atts,	contentSourceSlug, user, nowLong);

				showsAndEps.add(currentShow);
			}

		}

		else if (localName.equals("episode")) {
			if (success) {
				// An episode or document without a channelSlug is skipped and clears the current
				// target, so its formats and media are dropped as well.
				String channelSlug = atts.getValue("channelSlug");
				if (channelSlug != null) {

					Episode episode = Episode.parseFromAttributes( atts, channelSlug,
							contentSourceSlug, user, nowLong);

					// Episodes nested in a show are parsed but not kept and do not become current.
					// For a show A holding episode e1, followed by a top-level episode e2 with a
					// media element, the list ends as [A, e2] and the media gets e2's slug.
					if (currentShow == null) {
						showsAndEps.add(episode);
						currentDocumentEpisode = episode;
					}
				} else {
					Zenveria.log("Ignore episode with channelSlug=null");
					currentDocumentEpisode = null;
				}
			}
		} else if (localName.equals("document")) {
			if (success) {
				String channelSlug = atts.getValue("channelSlug");
				if (channelSlug != null) {
					Document document = Document.parseFromAttributes(atts,
							channelSlug, contentSourceSlug,
							user, nowLong);

					showsAndEps.add(document);
					currentDocumentEpisode = document;
				} else {
					Zenveria.log("Ignore document with channelSlug=null");
					currentDocumentEpisode = null;
				}
			}
		}
		
		else if (localName.equals("format")) {
			// Formats and media take the slug of the current episode or document. For an episode
			// nested in a show they attach to whatever was current before it, if anything.
			if (success && currentDocumentEpisode != null) {

				DocumentFormat df = DocumentFormat.parseFromAttributes(atts);
				df.documentSlug = currentDocumentEpisode.slug;
				docFormats.add(df);
			}
		} else if (localName.equals("media")) {
			if (success && currentDocumentEpisode != null) {
				MediaMode mode = MediaMode.parseFromAttributes(atts);

				mode.episodeSlug = currentDocumentEpisode.slug;

				mediaModes.add(mode);
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qualifiedName)
			throws SAXException {

		// Only closing an episode clears the current target. After a document closes, it stays
		// current until the next episode or document element.
		if (localName.equals("show") || localName.equals("series")) {
			currentShow = null;
		} else if ("episode".equals(localName)) {
			currentDocumentEpisode = null;
		}
	}
}
