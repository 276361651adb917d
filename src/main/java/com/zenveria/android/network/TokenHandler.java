/*
 * Fetches an XML document over HTTP and scans it with SAX to pull out a token and its id. The same
 * instance is the content handler, so results are read from the getters after parse returns.
 * startElement sets success when a response element has status "ok". Only after that does a token
 * element record its id and turn on capture. characters then stores the text, and any end tag
 * turns capture off.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TokenHandler extends DefaultHandler {
	private boolean success = false;
	private String tokenId;
	private String token;
	private boolean inToken = false;
	
	/**
	 * Makes up to two attempts two seconds apart. A missing resource, malformed XML or a parser
	 * setup error is logged and retried; other IOExceptions propagate through the throws clause.
	 * After two failed attempts the method returns normally, so callers must check isSuccess.
	 */
	public void parse(final String url) throws IOException {
		for(int i = 0; i < 2; i++) {
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try {
				httpConn = NetworkManager.openConnector(url);
				httpConn.getResponseCode();				
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xr = sp.getXMLReader();			    
			    xr.setContentHandler(this);
			    
			    inputStream = httpConn.getInputStream();
			    sp.parse(inputStream, this);
			    // Returning here skips the sleep, but the finally block still disconnects and
			    // closes the stream.
			    return;
			} catch (FileNotFoundException e) {
				Zenveria.error("TokenHandler: FileNotFound: " + e);
			} catch (SAXException e) {
				Zenveria.error("TokenHandler: SAXException: " + e);
			} catch (ParserConfigurationException e) {
				Zenveria.error("TokenHandler: ParserConfigurationException: " + e);	
			} finally {
				if(httpConn != null)
					httpConn.disconnect();
				if(inputStream != null){
					try { inputStream.close(); } catch (IOException ignored) { }
				}
			}
			// Reached only after a caught failure, including after the second attempt, so two
			// failures cost about four seconds of waiting.
			try { Thread.sleep(2000); } catch (InterruptedException e) {}
		}
	}

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
    	// external entities are never loaded
    	return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    	if(localName.equals("response") && attributes.getValue("status").equals("ok"))
    		success = true;
    	
    	if(success && localName.equals("token")) {
    		tokenId = attributes.getValue("id");
    		inToken = true;
    	}
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
    	inToken = false;
    }
      
    /**
     * Stays false until a response element with status "ok" has been parsed.
     */
    public boolean isSuccess() {
    	return success;
    }
    
    public String getTokenId() {
    	return tokenId;
    }
    
    /**
     * Null if no token text was seen after a successful response element.
     */
    public String getToken() {
    	return token;
    }
    
    /**
     * Inside the token element, each character run replaces token, so whitespace around the
     * element is not taken.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	if(inToken)
    		token = new String(ch, start, length);
    }
}
