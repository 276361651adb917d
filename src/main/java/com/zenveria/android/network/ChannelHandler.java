/*
 * Downloads an XML listing from a URL and turns its channel, episode, document, format, media,
 * show, series and supportingItem elements into model objects through a SAX callback, then saves
 * them to the local database. getChannelsAndEpisodes resets the per-fetch lists and runs the parse
 * with this object as handler. startElement fills those lists as elements arrive, collecting only
 * after a response with status ok has been seen. The collected objects are then saved inside one
 * database transaction. cancel may be called while a parse runs and stops it at the next response,
 * channel, episode or document element.
 */
package com.zenveria.android.network;

import com.zenveria.android.Zenveria;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.DocumentFormat;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaMode;
import com.zenveria.android.pieces.Show;
import com.zenveria.android.pieces.SupportingItem;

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

public class ChannelHandler extends DefaultHandler {
    /**
     * Channels, episodes and documents in the order their elements appear; set to null when an
     * attempt throws, so getChannels reports a failed fetch as null.
     */
    private LinkedList<AbstractElement> channelsAndEpisodes;
    private boolean success = false;
    /**
     * Most recently opened episode or document; format, media and supportingItem elements attach
     * to its slug, and it stays set after that element closes, so such children link to whichever
     * came last.
     */
    private AbstractDocumentEpisode thisDocOrEpisode = null;
    private ArrayList<DocumentFormat> documentFormats;
    private ArrayList<MediaMode> mediaModes;
    private ArrayList<Show> shows;
    private ArrayList<SupportingItem> supportingItems;
    private String parent;
    private String user = "app_context_system";
    private String source = null;
    /**
     * Captured once when the handler is created, so every object parsed by this instance, across
     * all fetches, gets the same timestamp.
     */
    private long nowLong = System.currentTimeMillis();
    /**
     * Next sort position for a kept non-root channel; reset to 0 at the start of each attempt.
     */
    private int sortOrder = 0;
    /**
     * volatile so a cancel() made on another thread is seen by the parsing thread.
     */
    private volatile boolean canceled = false;

    /**
     * Fetches and parses url with up to two attempts and a 2 second pause after a failed one.
     * Returns the parsed items in document order, or null if both attempts fail or the parse is
     * canceled.
     */
    public LinkedList<AbstractElement> getChannelsAndEpisodes(String url, String parent, String user, String source) {
        this.parent = parent;
        this.channelsAndEpisodes = new LinkedList<AbstractElement>();
        this.documentFormats = new ArrayList<DocumentFormat>();
        this.mediaModes = new ArrayList<MediaMode>();
        this.shows = new ArrayList<Show>();
        this.supportingItems = new ArrayList<SupportingItem>();
        this.user = user;
        this.source = source;
        boolean connected = false;
        for (int i = 0; i < 2; i++) {
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                // A failed earlier attempt set the list to null, so it is recreated before the
                // retry uses it.
                if (channelsAndEpisodes == null)
                    channelsAndEpisodes = new LinkedList<AbstractElement>();

                // Clearing every list at the start of an attempt keeps items parsed by a failed
                // first attempt out of the second.
                channelsAndEpisodes.clear();
                documentFormats.clear();
                mediaModes.clear();
                shows.clear();
                supportingItems.clear();
                sortOrder = 0;
                conn = NetworkManager.openConnector(url);
                // Sends the request and reads the status; with HttpURLConnection an error status
                // makes getInputStream below throw an IOException such as FileNotFoundException,
                // handled by the catches.
                conn.getResponseCode();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(this);
                stream = conn.getInputStream();
                sp.parse(stream, this);
                // success comes from the response element's status; a response that is not ok
                // throws nothing and adds nothing, so the attempt is retried and the returned list
                // is empty rather than null.
                if (success) {
                    Zenveria.databaseManager.beginTransaction();
                    try {
                        // All five groups are written in one transaction, channels and episodes
                        // last, and connected is set only after every save has returned.
                        for(DocumentFormat df : documentFormats) {
                            df.saveToDatabase();
                        }

                        for(MediaMode mm : mediaModes) {
                            mm.saveToDatabase();
                        }

                        for(Show show : shows) {
                            show.saveToDatabase();
                        }

                        for(SupportingItem si : supportingItems) {
                            si.saveToDatabase();
                        }

                        for(AbstractElement ce : channelsAndEpisodes) {
                            ce.saveToDatabase();
                        }
                        connected = true;
                    } finally {
                        // A save that throws leaves connected false, so the transaction is
                        // rolled back and closed before the retry.
                        Zenveria.databaseManager.endTransaction(connected);
                    }
                }
            } catch (FileNotFoundException fe) {
                Zenveria.error(fe.toString());
                fe.printStackTrace();
                channelsAndEpisodes = null;
            } catch (IOException ie) {
                Zenveria.error(ie.toString());
                ie.printStackTrace();
                channelsAndEpisodes = null;

            } catch (SAXException se) {
                // Clearing before the cancel check means a canceled fetch also leaves getChannels
                // returning null.
                channelsAndEpisodes = null;
                // A canceled parse is not retried
                if (canceled)
                    return null;
                Zenveria.error(se.toString());
                se.printStackTrace();
            } catch (Exception ex) {
                Zenveria.error(ex.toString());
                ex.printStackTrace();
                channelsAndEpisodes = null;

            } finally {
                if (conn != null)
                    conn.disconnect();

                if (stream != null)
                    try {
                        stream.close();
                    } catch (java.io.IOException ignored) {
                    }
                // Breaking here skips the pause, so a good first attempt returns at once; each
                // failed attempt, the second included, is followed by a 2 second sleep.
                if (connected)
                    break;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
        }

        return channelsAndEpisodes;
    }

    /**
     * Only sets the flag; the parse stops at its next response, channel, episode or document
     * element, and getChannelsAndEpisodes then returns null.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void startElement(String _uri, String _name, String _qName, Attributes atts) throws SAXException {
        if (_name.equals("response")) {
            if (canceled) {
                // Throwing aborts sp.parse, and the exception lands in the SAXException catch of
                // getChannelsAndEpisodes.
                throw new SAXException("Parsing was canceled");
            }

            String status = atts.getValue("status");
            // Every later element is ignored until a response whose status is ok has set this.
            success = status.equals("ok");
        } else if ("channel".equals(_name)) {
            if (canceled) {
                throw new SAXException("Parsing was canceled");
            }
            if (success) {
                String channelSlug = atts.getValue("slug");
                if ("__all__".equals(channelSlug)) {
                    // Do Nothing
                } else if ("__root__".equals(channelSlug)) {
                    // The root channel is saved right away under the reserved root parent name
                    Channel root = Channel.parseFromAttributes(atts,
                            DatabaseManager.ROOT_CHANNEL_PARENT_NAME,
                            source, user, nowLong);
                    // The root always gets position 0 and, unlike other channels, is written
                    // outside the fetch transaction and never added to the returned list.
                    root.sortOrder = 0;
                    root.saveToDatabase();
                } else {
                    // A channel whose slug equals the requested parent is skipped; the rest get
                    // consecutive positions, so channels a, parent, b become 0 and 1.
                    if (!channelSlug.equals(parent)) {
                        Channel channel = Channel.parseFromAttributes(atts, parent, source, user, nowLong);
                        channel.sortOrder = sortOrder++;
                        channelsAndEpisodes.add(channel);
                    }
                }
            }
        } else if (_name.equals("episode")) {
            if (canceled) {
                throw new SAXException("Parsing was canceled");
            }
            if (success) {
                // Episodes and documents receive no sort position here; their order is only their
                // place in the list.
                thisDocOrEpisode = Episode.parseFromAttributes(atts, parent, source, user, nowLong);
                channelsAndEpisodes.add(thisDocOrEpisode);
            }
        } else if (_name.equals("document")) {
            if (canceled) {
                throw new SAXException("Parsing was canceled");
            }
            if (success) {
                thisDocOrEpisode = Document.parseFromAttributes(atts, parent, source, user, nowLong);
                channelsAndEpisodes.add(thisDocOrEpisode);
            }
        } else if (_name.equals("format")) {
            if (success) {
                if(thisDocOrEpisode != null) {
                    DocumentFormat df = DocumentFormat.parseFromAttributes(atts);
                    // Links the format to the latest episode or document by slug; formats seen
                    // before any such element are dropped.
                    df.documentSlug = thisDocOrEpisode.slug;
                    documentFormats.add(df);
                }
            }
        } else if (_name.equals("media")) {
            if (success) {
                if(thisDocOrEpisode != null) {
                    MediaMode mm = MediaMode.parseFromAttributes(atts);
                    mm.episodeSlug = thisDocOrEpisode.slug;
                    mediaModes.add(mm);
                }
            }
        } else if (_name.equals("show") || _name.equals("series")) {
            if (success) {
                // show and series elements both become Show objects, not tied to the current
                // episode or document.
                Show show = Show.parseFromAttributes(atts, source, user, nowLong);
                shows.add(show);
            }
        } else if("supportingItem".equals(_name)) {
            if (success) {
                if(thisDocOrEpisode != null) {
                    SupportingItem si = SupportingItem.parseFromAttributes(atts, thisDocOrEpisode.slug);
                    supportingItems.add(si);
                }
            }
        }
    }

    /**
     * Returns null after a failed or canceled fetch, otherwise only the Channel entries in
     * document order, leaving episodes and documents out.
     */
    public ArrayList<Channel> getChannels() {
        ArrayList<Channel> channels = null;
        if(channelsAndEpisodes != null) {
            channels = new ArrayList<Channel>();
            for(AbstractElement e : channelsAndEpisodes) {
                if(e instanceof Channel)
                    channels.add((Channel)e);
            }
        }

        return channels;
    }
}
