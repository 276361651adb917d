/*
 * Requests and parses XML replies for user binding: getBoundUsers downloads a list of users, and
 * bindUser sends a request over HTTPS and reports whether the reply's status was ok. Both methods
 * parse with this object as the content handler. While the parse runs, startElement writes into
 * the shared success, users and contentSourceSlug fields, and the methods read them afterwards.
 * Because that state lives on the instance, one handler cannot serve two requests at the same
 * time.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BoundUsersHandler extends DefaultHandler {

	ArrayList<User> users = new ArrayList<User>();
	/**
	 * Set from the status attribute of the response element; how user and err elements are handled
	 * depends on its current value.
	 */
	boolean success = false;
	/**
	 * Slug from the most recent contentSource element, attached to each user parsed after it.
	 */
	String contentSourceSlug;

	public BoundUsersHandler() { }

	public ArrayList<User> getBoundUsers(String url) {

		// Makes up to two attempts: a successful parse breaks out before the pause, while any
		// failure is logged and followed by a two-second wait.
		for(int i = 0 ; i < 2 ; i++) {
			HttpURLConnection urlConnection=null;
			InputStream inputStream = null;

			// Returns this same list field, so the next call clears the contents a caller still
			// holds. Cleared on each attempt, so a retry does not add the failed attempt's users again.
			users.clear();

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

				break;

			} catch (FileNotFoundException e) {
				Zenveria.error(e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Zenveria.error(e.toString());
				e.printStackTrace();
			} catch (SAXException se) {
				Zenveria.error(se.toString());
				se.printStackTrace();
			} catch (Exception e) {
				Zenveria.error(e.toString());
				e.printStackTrace();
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

		// After two failed attempts this is the list as the second attempt left it, which may be
		// empty or may hold users read before the failure.
		return users;

	}
	
	public boolean bindUser(String url) {

		// Reset so that a failed connection or parse returns false instead of the value left by an
		// earlier request.
		success = false;		

		HttpsURLConnection urlConnection=null;
		InputStream inputStream = null;

		try {

			urlConnection = NetworkManager.openSecureConnector(url);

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

		} catch (FileNotFoundException e) {
			Zenveria.error(e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Zenveria.error(e.toString());
			e.printStackTrace();
		} catch (SAXException se) {
			Zenveria.error(se.toString());
			se.printStackTrace();
		} catch (Exception e) {
			Zenveria.error(e.toString());
			e.printStackTrace();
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

		return success;

	}	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		//In this method, we build up our list of applicable items.

		if (localName.equals("response")) {
			// A status other than ok leaves success false, so later user elements are skipped and
			// err elements get logged. A response without a status attribute makes getValue return
			// null and equals throws, which the calling method's catch-all logs.
			success = attributes.getValue("status").equals("ok");
		}
		else if (localName.equals("mfuser")  || localName.equals("user")) {
			// Users are collected only after a response element reported ok, so that element has
			// to come before them in the document.
			if(success) {
				User user = User.parseFromAttributes(contentSourceSlug, attributes);
				users.add(user);

			}
		}
		else if (localName.equals("contentSource")) {
			// Applies to every user element that follows, until another contentSource element
			// replaces it.
			contentSourceSlug = attributes.getValue("slug");
		}
		else if(!success){
			// Error details are logged only for a failed response; err elements are ignored once
			// the status was ok.
			if(localName.equals("err"))
				Zenveria.error("Bounding failedcode " + attributes.getValue("code") + " message " + attributes.getValue("message"));

		}

	}    

}
