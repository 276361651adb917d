/*
 * Fetches one show's details and episode list as XML and stores them. getShowInformation opens the
 * connection and SAX-parses the reply with this object as the callback. It then saves the show and
 * every collected episode in one transaction, retrying a failed attempt once after two seconds.
 * startElement keeps the parsed show in a field and builds each episode from it, so the show
 * element must come before its episodes.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.Show;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ShowInfoHandler extends DefaultHandler {

	private static final int RETRIES = 2;
	private static final int BETWEEN_RETRY_DELAY = 2000;

	/**
	 * Never reset, so a reused handler returns an earlier call's show if the new reply has none.
	 * It stays null until a show is parsed.
	 */
	private Show show = null;
	private ArrayList<Episode> episodes;
	private boolean success = false;
	private String user = "app_context_system";
	private String source = null;
	private long nowLong;

	public ShowInfoHandler() {
		super();
		nowLong = System.currentTimeMillis();
	}

	public Show getShowInformation( String url, String user, String source ) {

		this.user = user;
		this.source = source;
		boolean connected = false, finished = false;
		int tries = 0;
		while ( !finished && tries < RETRIES ) {
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try {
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
				// A fresh list on each attempt, so episodes gathered by a failed parse do not
				// carry over into the next try.
				episodes = new ArrayList<Episode>();
				sp.parse( inputStream, this );

				Zenveria.databaseManager.beginTransaction();
				try {
					if ( show != null ) {
						show.saveToDatabase();
					}

					for ( Episode ep : episodes ) {
						ep.saveToDatabase();
					}

					Zenveria.databaseManager.endTransaction( true );
				} catch ( Exception excp ) {
					// A save failure ends the transaction with false and is swallowed; the parsed
					// show is still returned.
					Zenveria.databaseManager.endTransaction( false );

				}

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

		return show;
	}

	@Override
	public void startElement( String uri, String localName,
			String qualifiedName, Attributes atts ) throws SAXException {
		if ( localName.equals( "response" ) ) {
			success = atts.getValue( "status" ).equals( "ok" );
		} else if ( localName.equals( "showResponse" ) ) {
			// A non-ok showResponse turns success off, but only the response element can turn it
			// on.
			if ( !atts.getValue( "status" ).equals( "ok" ) ) {
				success = false;
			}
		}

		else if ( localName.equals( "show" ) || localName.equals( "series" ) ) {
			if ( success ) {
				show = Show.parseFromAttributes( atts, source, user, nowLong );
			}
		} else if ( localName.equals( "episode" ) ) {
			// Episodes are read whether or not success is set, and they take show.slug, so they
			// rely on a show parsed earlier in this reply or a previous one.
			Episode episode = Episode.parseFromAttributes( atts, show.slug,
					source, user, nowLong );
			episode.showSlug = this.show.slug;
			episodes.add( episode );
		}

	}

}
