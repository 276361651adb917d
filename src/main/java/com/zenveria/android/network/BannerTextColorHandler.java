/*
 * Fetches an XML settings document from a URL, reads the banner text colour from it, and caches
 * the parsed colour in the database keyed by that URL. getColor opens the connection and hands the
 * stream to a SAX parser with this object as the content handler. As elements arrive, startElement
 * fills the color and success fields, which getColor reads once parsing ends. cancel can be called
 * from another thread to make the parse abort at the next matching element.
 */
package com.zenveria.android.network;

import android.graphics.Color;

import com.zenveria.android.Zenveria;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BannerTextColorHandler extends DefaultHandler {

	private boolean success = false;	
	private int color = 0;
	private boolean canceled = false;

	public BannerTextColorHandler() {
	}

	public int getColor(String url) throws Exception {

		// Runs a single attempt, and the pause at the end is reached only when that attempt
		// finishes without a colour.
		for(int i = 0 ; i < 1 ; i++) {
			HttpURLConnection urlConnection=null;
			InputStream inputStream = null;

			try {

				urlConnection = NetworkManager.openConnector(url);
				urlConnection.getResponseCode();                

				SAXParserFactory spf = SAXParserFactory.newInstance();
				try {
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					//feature not supported by this parser
				}
				SAXParser sp = spf.newSAXParser();                
				XMLReader xr = sp.getXMLReader();               
				xr.setContentHandler(this);

				inputStream = urlConnection.getInputStream();                
				sp.parse(inputStream, this);

				// The colour is stored only when the document held a parsable colour; otherwise
				// control falls through to the pause and the final check throws.
				if(success) {
					Zenveria.databaseManager.beginTransaction();
					Zenveria.databaseManager.saveImageTextColor(url, color);
					Zenveria.databaseManager.endTransaction(true);
					break; //only breaks out of out outer loop if succeed
				}

			} catch (SAXException se) {
				// A SAXException raised because of cancel is not logged here, so a canceled parse
				// ends in the generic failure after the loop.
				if(!canceled) {
					Zenveria.error(se.toString());
					throw new Exception("Can't load color");
				}
			} catch (Exception e) {
				throw new Exception("Can't load color");
			} finally {
				if(urlConnection != null)
					urlConnection.disconnect();
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {

					}
				}
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}

		}

		if(!success)
			throw new Exception("Can't load color");

		return color;

	}

	public void cancel() {
		canceled = true;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equals("dynamicDeviceSettings")) {
			if(canceled)
				throw new SAXException("Parsing was canceled");
			String fontColor = attributes.getValue("topBannerFontColor");
			if(fontColor != null) {
				try {
					// Accepts forms such as "#FF0000", which yields 0xFFFF0000; an unparsable
					// value becomes a SAXException, which getColor logs and turns into its
					// failure.
					color = Color.parseColor(fontColor);
					success = true;
				} catch (Exception e) {
					throw new SAXException("Unknown color");
				} 
			}
		}

	}

}
