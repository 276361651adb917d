/*
 * Sends a request to a URL through NetworkManager.openConnector, SAX-parses the XML reply with
 * this object as handler, and returns the result as a string. A reply with status "ok" adds "ok",
 * and a "fail" reply adds "code|message" from its err element. Each failed attempt adds an error
 * constant, '|' and the exception text, then waits two seconds before the next of up to retryCount
 * attempts.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PostHandler extends DefaultHandler {

	/**
	 * Created once per post call and appended to across attempts, so failures accumulate. For
	 * example, one IOException followed by a successful "ok" reply returns the IOException entry
	 * immediately followed by "ok". A retryCount of 0 returns an empty string.
	 */
	private StringBuffer retval=null;
	/**
	 * Set by a response with status "fail" and cleared by the next err element, whose code and
	 * message are then recorded.
	 */
	private boolean inFail = false;
	
	public PostHandler(){
		super();
	}
	
	public String post(String url, int retryCount){
		retval=new StringBuffer(50);
		boolean retry=false;
		
		for(int i=0; i < retryCount; i++){
			HttpURLConnection urlConnection=null;
			InputStream is=null;

			try {
				urlConnection=NetworkManager.openConnector(url);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities in the server response
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {}
				
				xr.setContentHandler(this);
				is=urlConnection.getInputStream();			
				sp.parse(is, this);
					
				// Any parse that completes without an exception ends the loop, even if no response
				// element was found.
				retry=true;
			} catch(FileNotFoundException e){
				Zenveria.error("PostHandler.post() url="+url+" "+e.toString());
				retval.append(NetworkManager.ERR_FILENOTFOUNDEXCEPTION).append('|').append(e);
			} catch(IOException e){
				Zenveria.error("PostHandler.post() url="+url+" "+e.toString());
				retval.append(NetworkManager.ERR_IOEXCEPTION).append('|').append(e);
			} catch (SAXException e) {
				Zenveria.error("PostHandler.post() url="+url+" "+e.toString());
				retval.append(NetworkManager.ERR_SAXEXCEPTION).append('|').append(e);
			} catch (ParserConfigurationException e) {
				Zenveria.error("PostHandler.post() url="+url+" "+e.toString());
				retval.append(NetworkManager.ERR_PARSERCONFIGEXCEPTION).append('|').append(e);
			} catch(Exception e){
				Zenveria.error("PostHandler.post() url="+url+" "+e.toString());
				retval.append(NetworkManager.ERR_GENERALEXCEPTION).append('|').append(e);
			}finally{
				if(urlConnection!=null){
					urlConnection.disconnect();
					urlConnection=null;
				}
				
				if(is!=null){
					try { is.close(); }
					catch(IOException e){}
					is=null;
				}			
			}
		
			if(retry)
				break;
			else{
				try {
					// The pause also runs after the last failed attempt, before post returns.
					Thread.sleep(2000L);
				} catch (InterruptedException e) {}
			}
		}
		return retval.toString();
	}
	
	
	 @Override
	public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes)
			throws SAXException {
		if ("response".equals(strippedName)) {
			String status = attributes.getValue("status");
			if ("ok".equals(status)) {
				retval.append("ok");
			} else if ("fail".equals(status)) {
				inFail = true;
			}
		} else if ("err".equals(strippedName)) {
			if (inFail) {
				String code = attributes.getValue("code");
				String msg = attributes.getValue("message");
				
				retval.append(code).append('|').append(msg);
				inFail = false;
			}
		}
	}
}
