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

/**
 * Reads the user association code of a response such as
 * &lt;response status="ok"&gt;&lt;code value="K7Q2ZP"&gt;K7Q2ZP&lt;/code&gt;&lt;/response&gt;. The value
 * attribute of the code element wins; without it the element's text is used.
 */
public class UserAssociationCodeHandler extends DefaultHandler {

	private boolean success = false;
	private boolean inCode = false;
	private String codeValue = null;
	private StringBuilder codeText = null;

	public UserAssociationCodeHandler() {
		super();
	}

	/**
	 * Tries at most twice, two seconds apart; a response that parses ends the attempts, whatever
	 * its status. Returns the code, or null when the response is not ok, holds no code, or could
	 * not be read.
	 */
	public String getCode(final String url) {
		for (int i = 0; i < 2; i++) {
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			reset();
			try {
				httpConn = NetworkManager.openConnector(url);
				httpConn.getResponseCode();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities in the server response
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {}
				xr.setContentHandler(this);

				inputStream = httpConn.getInputStream();
				sp.parse(inputStream, this);
				return getResult();
			} catch (FileNotFoundException e) {
				Zenveria.error("UserAssociationCodeHandler: FileNotFound: " + e);
			} catch (IOException e) {
				Zenveria.error("UserAssociationCodeHandler: IOException: " + e);
			} catch (SAXException e) {
				Zenveria.error("UserAssociationCodeHandler: SAXException: " + e);
			} catch (ParserConfigurationException e) {
				Zenveria.error("UserAssociationCodeHandler: ParserConfigurationException: " + e);
			} finally {
				if (httpConn != null)
					httpConn.disconnect();
				if (inputStream != null) {
					try { inputStream.close(); } catch (IOException ignored) { }
				}
			}
			try { Thread.sleep(2000); } catch (InterruptedException e) {}
		}
		return null;
	}

	private void reset() {
		success = false;
		inCode = false;
		codeValue = null;
		codeText = null;
	}

	private String getResult() {
		if (!success) {
			return null;
		}
		String code = codeValue;
		if ((code == null || code.trim().length() == 0) && codeText != null) {
			code = codeText.toString();
		}
		if (code == null) {
			return null;
		}
		code = code.trim();
		return code.length() == 0 ? null : code;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("response".equals(localName)) {
			success = "ok".equals(attributes.getValue("status"));
		} else if (success && "code".equals(localName)) {
			inCode = true;
			codeValue = attributes.getValue("value");
			codeText = new StringBuilder();
		} else if (!success && "err".equals(localName)) {
			Zenveria.error("UserAssociationCodeHandler: code " + attributes.getValue("code") + " message " + attributes.getValue("message"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if ("code".equals(localName)) {
			inCode = false;
		}
	}

	/**
	 * Text may arrive in several runs; all runs inside the code element are joined.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCode && codeText != null) {
			codeText.append(ch, start, length);
		}
	}
}
