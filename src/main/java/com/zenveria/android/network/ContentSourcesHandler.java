/*
 * Fetches a list of content sources from an XML endpoint and, in a separate call, loads device
 * settings for one source. Both calls share one SAX startElement, whose behavior is chosen by the
 * mode field set at the start of each call. getContentSources collects contentSource elements and
 * their binding methods after a response with status ok, then keeps only sources whose binding
 * methods it recognizes. loadAndSaveDefaultDeviceSettings writes the attributes of the settings
 * elements into the source it is given. Each call makes up to two attempts, with a 2 second pause
 * after a failed one.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.ContentSource;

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

public class ContentSourcesHandler extends DefaultHandler {
    private static final int GET_CS = 0;
    private static final int LOAD_SETTINGS = 1;
    private ArrayList<ContentSource> sources = new ArrayList<ContentSource>();
    /**
     * In GET_CS mode the contentSource being built, which later bindingMethod elements extend; in
     * LOAD_SETTINGS mode the source passed in, which receives the settings.
     */
    private ContentSource source = null;
    private boolean success = false;
    /**
     * Starts as neither mode, so startElement ignores every element until one of the two fetch
     * methods sets it.
     */
    private int mode = -1;

    public ArrayList<ContentSource> getContentSources(String url) {
        mode = GET_CS;
        boolean connected = false;
        for (int i = 0; i < 2; i++) {
            // Reset on every attempt, so isSuccess() and the list reflect only the last attempt.
            success = false;
            sources.clear();
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                conn = NetworkManager.openConnector(url);
                conn.getResponseCode();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(this);
                stream = conn.getInputStream();
                sp.parse(stream, this);
                // Means only that the parse finished without throwing; a status other than ok
                // still ends the loop, leaving success false and the list empty.
                connected = true;
            } catch (FileNotFoundException fe) {
                Zenveria.error(fe.toString());
                fe.printStackTrace();
            } catch (IOException ie) {
                Zenveria.error(ie.toString());
                ie.printStackTrace();
            } catch (SAXException se) {
                Zenveria.error(se.toString());
                se.printStackTrace();
            } catch (Exception ex) {
                Zenveria.error(ex.toString());
                ex.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();

                if (stream != null)
                    try {
                        stream.close();
                    } catch (java.io.IOException ignored) {
                    }
                if (connected)
                    break;
                // Reached only when the attempt failed, so isSuccess reports false even if an ok
                // response was parsed before the failure.
                success = false;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
        }

        // Runs whether or not an attempt succeeded; after two failures it filters whatever the
        // last attempt parsed before throwing.
        filterContentSourcesToKnownBindingTypes();

        return sources;
    }

    public void loadAndSaveDefaultDeviceSettings(ContentSource source, String url) {
        this.source = source;
        mode = LOAD_SETTINGS;
        boolean connected = false;
        for (int i = 0; i < 2; i++) {
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                conn = NetworkManager.openConnector(url);
                // Asks caches not to serve or keep a stored copy, so the settings come fresh from
                // the server.
                conn.addRequestProperty("Cache-Control", "no-cache, no-store");
                conn.getResponseCode();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(this);
                stream = conn.getInputStream();
                sp.parse(stream, this);
                // This mode checks no status; any parse that completes ends the loop through the
                // return below.
                connected = true;
            } catch (Exception ex) {
                Zenveria.error(ex.toString());
                ex.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();

                if (stream != null)
                    try {
                        stream.close();
                    } catch (java.io.IOException ignored) {
                    }
                // Returning rather than breaking skips the pause; after two failures the method
                // simply ends, and source keeps any settings applied before the failure.
                if (connected)
                    return;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void startElement(String _uri, String _name, String _qName, Attributes atts) throws SAXException {
        if (mode == GET_CS) {
            if (_name.equals("response")) {
                String status = atts.getValue("status");
                if (status.equals("ok"))
                    success = true;
            } else if (_name.equals("contentSource")) {
                if (success) {
                    source = ContentSource.ContentSources.parseFromAttributes(atts);
                    sources.add(source);
                }
            } else if (_name.equals("bindingMethod")) {
                if (success) {
                    String method = atts.getValue("type");
                    // A type of None is not recorded, so a source that lists only None ends up
                    // with no binding methods.
                    if (!"None".equals(method))
                        source.addBindingMethod(method);
                }
            }
        } else if (mode == LOAD_SETTINGS) {
            if (_name.equals("defaultDeviceSettings")) {
                // Settings are applied to the given source as soon as the element appears, with no
                // response status check.
                ContentSource.ContentSources.parseSettingsFromAttributes(source, atts);
            } else if(_name.equals("dynamicDeviceSettings")) {
                ContentSource.ContentSources.parseDynamicSettingsFromAttributes(source, atts);
            }
        }
    }

    private void filterContentSourcesToKnownBindingTypes() {
        int sourcesSize = sources.size();
        ArrayList<ContentSource> newSources = new ArrayList<ContentSource>();
        for (int i = 0; i < sourcesSize; i++) {
            ContentSource cs = sources.get(i);
            // Example: a source offering UsernamePasswordPin is kept, one offering only some other
            // type is dropped, and one with no recorded methods, such as only None, is kept.
            if (cs.supportBindingMethod("UsernamePassword") || cs.supportBindingMethod("UsernamePasswordPin") || !cs.supportBindingMethods()) {
                newSources.add(cs);
            }
        }

        // Replaces the list reference, so each call to getContentSources returns a newly built
        // list.
        sources = newSources;
    }
}
