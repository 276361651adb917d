/*
 * Fetches one XML response over HTTP and turns it into a single episode or document. Each parsed
 * episode, document, format, media mode and show is written to the database as soon as its element
 * is seen. getDocumentEpisode opens the connection and runs a SAX parse with this object as the
 * callback, pausing two seconds after a failed attempt before trying again. startElement does the
 * parsing and saving, and the status of the response element decides whether anything else is
 * read.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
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

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PreviousNextEpisodeHandler extends DefaultHandler {

	/**
	 * Total attempts rather than extra retries: with 2, the request is tried at most twice.
	 */
	private static final int RETRIES = 2;
	private static final int BETWEEN_RETRY_DELAY = 2000;

	private AbstractDocumentEpisode docOrEpisode;
	private AbstractDocumentEpisode originalDocOrEpisode;
	private boolean success = false;
	private String user = "app_context_system";
	private String source = null;
	/**
	 * Taken once at construction, so every record this handler parses, across all calls, carries
	 * the same timestamp.
	 */
	private long nowLong;

	public PreviousNextEpisodeHandler() {
		super();
		nowLong = System.currentTimeMillis();
	}

	public AbstractDocumentEpisode getDocumentEpisode( String url,
			Episode originalDocEpisode, String user, String source ) {
		this.source = source;
		originalDocOrEpisode = originalDocEpisode;
		this.user = user;

		boolean connected = false, finished = false;
		int tries = 0;
		while ( !finished && tries < RETRIES ) {
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try {
				httpConn = NetworkManager.openConnector( url );
				// Sends the request before reading. For an error status, getInputStream then
				// throws (FileNotFoundException for 404), which ends the attempt in the catches
				// below.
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

				connected = true;
				break;
			} catch ( FileNotFoundException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();
			} catch ( IOException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();

			} catch ( SAXException e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();
			} catch ( Exception e ) {
				Zenveria.error( e.toString() );
				e.printStackTrace();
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

				// This runs before the break leaves the loop. Only a completed parse sets
				// connected, so any exception leads to a pause and another try.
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

		return docOrEpisode;
	}

	@Override
	public void startElement( String uri, String localName,
			String qualifiedName, Attributes atts ) throws SAXException {
		if ( localName.equals( "response" ) ) {
			// The field starts false and is never reset, so elements before any response are
			// ignored and later ones follow the last status seen.
			success = atts.getValue( "status" ).equals( "ok" );
		} else if ( localName.equals( "episode" ) ) {
			if ( success ) {
				// The parent slug comes from the caller's original episode when one was given,
				// otherwise from the element's channelSlug. A later episode or document element
				// replaces this one as the returned result.
				docOrEpisode = Episode.parseFromAttributes( atts,
						originalDocOrEpisode != null ? originalDocOrEpisode.parentSlug
								: atts.getValue( "channelSlug" ), source, user, nowLong );
				docOrEpisode.saveToDatabase();
			}
		} else if ( localName.equals( "document" ) ) {
			if ( success ) {
				docOrEpisode = Document.parseFromAttributes(
						atts,
						originalDocOrEpisode != null ? originalDocOrEpisode.parentSlug
								: atts.getValue( "channelSlug" ), source, user, nowLong );
				docOrEpisode.saveToDatabase();
			}
		} else if ( localName.equals( "format" ) ) {
			// Formats and media attach to whichever episode or document was parsed last, and are
			// skipped until one exists.
			if ( success && docOrEpisode != null ) {

				DocumentFormat df = DocumentFormat.parseFromAttributes( atts );
				df.documentSlug = docOrEpisode.slug;
				df.saveToDatabase();
			}
		} else if ( localName.equals( "media" ) ) {
			if ( success && docOrEpisode != null ) {

				MediaMode mode = MediaMode.parseFromAttributes( atts );
				mode.episodeSlug = docOrEpisode.slug;
				mode.saveToDatabase();
			}
		} else if ( localName.equals( "show" ) || localName.equals( "series" ) ) {
			if ( success ) {
				Show show = Show.parseFromAttributes( atts, source, user,
						nowLong );
				show.saveToDatabase();
				// Links the current result to the show and saves it a second time so the stored
				// row carries the show's slug and title.
				docOrEpisode.showSlug = show.slug;
				docOrEpisode.setShowTitle( show.title );
				docOrEpisode.saveToDatabase();
			}
		}
	}

	@Override
	public void endElement( String uri, String localName, String qualifiedName )
			throws SAXException {

	}

}
