package com.zenveria.android.network;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.Show;
import com.zenveria.android.pieces.User;
import com.zenveria.android.utils.CustomThread;
import com.zenveria.android.utils.Hasher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkManager {

    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAIL = "fail";

    static final boolean LOG = false;

    static final String PREFIX = System.getProperty("zenveria.api", "http://api.zenveria.com/api/rest/3.0/");
    private static final String PREFIX_SECURE = System.getProperty("zenveria.api.secure", "https://api.zenveria.com/api/rest/3.0/");

    // Exception Codes
    public static final int ERR_IOEXCEPTION = 4000;
    public static final int ERR_SAXEXCEPTION = 4001;
    public static final int ERR_FILENOTFOUNDEXCEPTION = 4002;
    public static final int ERR_PARSERCONFIGEXCEPTION = 4003;
    public static final int ERR_GENERALEXCEPTION = 4004;

    private Thread postActionsWhenOnlineThread = null;
    private Thread postImpressionsWhenOnlineThread = null;
    private OnDemandChannelEpSyncThread onDemandChannelEpSyncThread = null;
    private final BackgroundUpdateHelper backgroundUpdateHelper = new BackgroundUpdateHelper();

    private static String token = "";
    private static String tokenID = "";

    private static final String HOST = "http://api.zenveria.com";
    private static final String HOST_SECURE = "https://api.zenveria.com";

    public String getUpdateUrl(String upgradeVersion) {
        return UPDATE_DOWNLOAD_URL_PREFIX + upgradeVersion + UPDATE_DOWNLOAD_URL_POSTFIX;
    }

    public void doDeviceSync(Context context) {
        backgroundUpdateHelper.doDeviceSync(context, this);
    }

    public void stopDeviceSync() {
        backgroundUpdateHelper.stopDeviceSync();
    }
    
    public void doChannelSync(String user, String source, long nowLong, boolean force, String title, 
    		int numChannels, int channel) {
    	backgroundUpdateHelper.doChannelSync(this, user, source, nowLong, force, title, numChannels, channel);
    }
    
    public void getChannelsAndEpisodes(final String slug, final String activeUserString, final String source) {
    	if (onDemandChannelEpSyncThread != null) {
    		// if already running 
        	if (!onDemandChannelEpSyncThread.isAlive())
        		onDemandChannelEpSyncThread.interrupt();
    		else if (!onDemandChannelEpSyncThread.isInterrupted()) {
	    		// for the same slug? then let it keep running
    			String stSlug = onDemandChannelEpSyncThread.slug;
    			String stUser = onDemandChannelEpSyncThread.activeUserString;
    			String stSource = onDemandChannelEpSyncThread.source;
   		
    			if(stSlug.equals(slug) && stUser.equals(activeUserString) && stSource.equals(source))
    				return;
		
    			onDemandChannelEpSyncThread.interrupt();
    		}
    	}
		onDemandChannelEpSyncThread = new OnDemandChannelEpSyncThread(slug, activeUserString, source);
		onDemandChannelEpSyncThread.start();
    }
    
    public void stopOnDemandChannelEpisodeSyncThreadIfRunning() {
    	if (onDemandChannelEpSyncThread != null) {
    		onDemandChannelEpSyncThread.interrupt();
    		onDemandChannelEpSyncThread = null;
    	}
    }
    
    public AbstractDocumentEpisode getDocumentEpisodeInformation(String episodeSlug, String contentSource, String userContext) {
        // Ensure that we have a valid token
        if (!this.isTokenValid()) {
            this.refreshToken();
        }

        // Construct the GetEpisodeInfo url
        UrlCreator uc = new UrlCreator(ACTION_GET_EPISODE_INFO);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_EPISODE_SLUG, episodeSlug);
        uc.addParam(KEY_CONTENT_SOURCE, contentSource);
        uc.addParam(KEY_NEWLINE_FORMAT, VALUE_NEWLINE_FORMAT);
        uc.addParam(KEY_INCLUDE_SHOW, VALUE_YES);

        return new PreviousNextEpisodeHandler().getDocumentEpisode(uc.getUrl(),
                null, userContext, contentSource);
    }

    public Show getShowInformation(String showSlug, String contentSource, String userContext, int recentEpisodes) {
        if (!isNetworkConnected()) {
            return null;
        }

        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the GetShowInfo url
        UrlCreator uc = new UrlCreator(ACTION_GET_SHOW_INFO);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_SHOW_SLUG, showSlug);
        uc.addParam(KEY_NEWLINE_FORMAT, VALUE_NEWLINE_FORMAT);
        uc.addParam(KEY_RECENT_EPISODES, recentEpisodes);
        uc.addParam(KEY_CONTENT_SOURCE, contentSource);
        uc.addParam(KEY_USER_CONTEXT, userContext);

        Show thisShow = new ShowInfoHandler().getShowInformation(uc.getUrl(), userContext,
                contentSource);

        Intent updateIntent = new Intent("com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast");
        updateIntent.putExtra("slug", showSlug);
        updateIntent.putExtra("contentsource", contentSource);
        updateIntent.putExtra("user", userContext);
        Zenveria.getInstance().sendBroadcast(updateIntent);

        return thisShow;
    }

    public ArrayList<ContentSource> getContentSources() {
        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the BrowseContentSources url
        UrlCreator uc = new UrlCreator(ACTION_BROWSE_CONTENT_SOURCES);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);

        return new ContentSourcesHandler().getContentSources(uc.getUrl());
    }

    public ArrayList<ContentSource> getBoundContentSources() {
        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the GetContentSources Url
        UrlCreator uc = new UrlCreator(ACTION_GET_CONTENT_SOURCES);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);

        ContentSourcesHandler csh = new ContentSourcesHandler();
        ArrayList<ContentSource> csList = csh.getContentSources(uc.getUrl());

        if (csh.isSuccess()) {
            return csList;
        } else {
            return null;
        }
    }

    public LinkedList<AbstractConsumableElement> search(String searchTerm, String searchType, String mediaTypeFilter, String userContext, String contentSourceSlug, int offset) throws UnsupportedEncodingException {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the Search.Query url
        UrlCreator uc = new UrlCreator(ACTION_SEARCH);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_NEWLINE_FORMAT, VALUE_NEWLINE_FORMAT);
        uc.addParam(KEY_SEARCH_TYPE, searchType);
        uc.addParam(KEY_MEDIA_TYPE, mediaTypeFilter);
        uc.addParam(KEY_LIMIT, 30);
        uc.addParam(KEY_TERM, URLEncoder.encode(searchTerm, "UTF-8"));
        uc.addParam(KEY_USER_CONTEXT, userContext);
        uc.addParam(KEY_CONTENT_SOURCE, contentSourceSlug);
        uc.addParam(KEY_OFFSET, offset);

        return new SearchHandler().getShowsAndEpisodes(uc.getUrl(), contentSourceSlug, userContext);
    }

    public String subscribe(String contentSourceSlug, String userContext, String slug,
            String channelSlug, boolean isEpisode) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the Subscription.Subscribe url
        UrlCreator uc = new UrlCreator(ACTION_SUBSCRIBE);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, userContext);
        uc.addParam(KEY_CONTENT_SOURCE, contentSourceSlug);
        uc.addParam(KEY_SUBSCRIPTION_TYPE, isEpisode ? VALUE_EPISODE : VALUE_SHOW);
        uc.addParam(KEY_SLUG, slug);

        if (channelSlug != null) {
            uc.addParam(KEY_CHANNEL_SLUG, channelSlug);
        }
        return postUrl(uc.getUrl());
    }

    public String unsubscribe(String contentSourceSlug, String userContext, String slug, boolean isEpisode) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the Unsubscribe Url
        UrlCreator uc = new UrlCreator(ACTION_UNSUBSCRIBE);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, userContext);
        uc.addParam(KEY_CONTENT_SOURCE, contentSourceSlug);
        uc.addParam(KEY_SUBSCRIPTION_TYPE, isEpisode ? VALUE_EPISODE : VALUE_SHOW);
        uc.addParam(KEY_SLUG, slug);

        return postUrl(uc.getUrl());
    }

    public void addFavoriteToUser(Episode epThatWasFaved, String boundUserString) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the url
        UrlCreator uc = new UrlCreator(ACTION_ADD_FAVORITE_EPISODE);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, epThatWasFaved.contentSourceSlug);
        uc.addParam(KEY_EPISODE_SLUG, epThatWasFaved.slug);
        postUrl(uc.getUrl());
    }

    public void addFavoriteToUser(Show showThatWasFaved, String boundUserString) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the url
        UrlCreator uc = new UrlCreator(ACTION_ADD_FAVORITE_SHOW);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, showThatWasFaved.contentSourceSlug);
        uc.addParam(KEY_SHOW_SLUG, showThatWasFaved.slug);

        postUrl(uc.getUrl());
    }

    public void setEpisodeRating(Episode epThatWasRated, String boundUserString, int newRating) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Select the url based on whether or not the rating is being removed
        String url = (newRating == 0) ? ACTION_REMOVE_EPISODE_RATING : ACTION_ADD_EPISODE_RATING;

        // Construct the url
        UrlCreator uc = new UrlCreator(url);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, epThatWasRated.contentSourceSlug);
        uc.addParam(KEY_EPISODE_SLUG, epThatWasRated.slug);

        // Add the rating to the url if there was one
        if (newRating > 0)
            uc.addParam(KEY_RATING, newRating);

        postUrl(uc.getUrl());
    }

    public void setShowRating(Show showThatWasRated, String boundUserString, int newRating) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Select the url based on whether or not the rating is being removed
        String url = (newRating == 0) ? ACTION_REMOVE_SHOW_RATING : ACTION_ADD_SHOW_RATING;

        // Construct the url
        UrlCreator uc = new UrlCreator(url);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, showThatWasRated.contentSourceSlug);
        uc.addParam(KEY_SHOW_SLUG, showThatWasRated.slug);

        // Add the rating to the url if there was one
        if (newRating > 0)
            uc.addParam(KEY_RATING, newRating);

        postUrl(uc.getUrl());
    }

    public void removeFavoriteFromUser(Episode epThatWasRemovedFromFavorites, String boundUserString) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the url
        UrlCreator uc = new UrlCreator(ACTION_REMOVE_FAVORITE_EPISODE);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, epThatWasRemovedFromFavorites.contentSourceSlug);
        uc.addParam(KEY_EPISODE_SLUG, epThatWasRemovedFromFavorites.slug);

        postUrl(uc.getUrl());
    }

    public void removeFavoriteFromUser(Show showthatWasRemovedFromFavorites, String boundUserString) {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the url
        UrlCreator uc = new UrlCreator(ACTION_REMOVE_FAVORITE_SHOW);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_USER_CONTEXT, boundUserString);
        uc.addParam(KEY_CONTENT_SOURCE, showthatWasRemovedFromFavorites.contentSourceSlug);
        uc.addParam(KEY_SHOW_SLUG, showthatWasRemovedFromFavorites.slug);

        postUrl(uc.getUrl());
    }

    /**
     * Retrieves a user association code from the server.
     * @return the code as returned by the server
     */
    public String getUserAssociationCode() {
        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // Construct the url
        UrlCreator uc = new UrlCreator(ACTION_GET_ASSOCIATION_CODE);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);

        return new UserAssociationCodeHandler().getCode(uc.getUrl());
    }

    public Bitmap getImageFromUrl(String url_str,
            BitmapFactory.Options bitmapOptions) throws OutOfMemoryError {
        InputStream in = null;
        HttpURLConnection con = null;
        Bitmap result = null;
        try {
            con = openConnector(url_str);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(con.getInputStream(), 8196);
                result = BitmapFactory.decodeStream(new FlushedInputStream(in),
                        null, bitmapOptions);
            }

        } catch (IOException e) {
            Zenveria.error("NetworkManager.getImageFromUrl: IOException: " + e.toString());
        } catch (IllegalArgumentException e) {
            Zenveria.error("NetworkManager.getImageFromUrl: IllegalArgumentException: "
                    + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Zenveria.log("NetworkManager.getImageFromUrl()1 " + e);
                }
            }
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    Zenveria.log("NetworkManager.getImageFromUrl()2 " + e);
                }
            }
        }
        return result;
    }

    // Some streams skip fewer bytes than requested (possibly zero) before EOF;
    // this keeps skipping, reading a single byte when nothing was skipped,
    // until n bytes are skipped or the end of the stream is reached.
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /***
     * postAction Method for saving the user's position
     * 
     * @param slug
     *            The unique slug for an Episode
     * @param userContext
     *            The user to save the action for
     * @param source
     *            The source to save the action for
     * @param type
     *            The type of action to be sent to server
     * @param action
     *            The action to be sent to server
     * @param url
     *            The media file url
     * @param ms
     *            The position in milliseconds
     * @param videoLengthInMillis
     *            The length in milliseconds
     * @param when
     *            The time the action occurred
     * @return status as returned by the server
     * @see NetworkManager STATUS_OK STATUS_FAIL
     */
    public String postAction(String slug, String userContext, String source, String type,
            String action, String url, long ms, long videoLengthInMillis, String when) {
        return postAction(slug, userContext, source, type, action, url, ms, videoLengthInMillis, when, true);
    }

    /***
     * postAction Method for saving the user's position; if the post is not successful
     * and saveActionInDatabase is set, the action is stored locally for a later retry.
     * 
     * @param slug
     *            The unique slug for an Episode
     * @param userContext
     *            The user to save the action for
     * @param source
     *            The source to save the action for
     * @param type
     *            The type of action to be sent to server
     * @param action
     *            The action to be sent to server
     * @param mediaFileUrl
     *            The media file url
     * @param posInMillis
     *            The position in milliseconds
     * @param videoLengthInMillis
     *            The length in milliseconds
     * @param time
     *            The time the action occurred
     * @param saveActionInDatabase
     *            Whether to store the action locally if posting fails
     * @return status as returned by the server
     * @see NetworkManager STATUS_OK STATUS_FAIL
     */
    public String postAction(String slug, String userContext, String source, String type,
            String action, String mediaFileUrl, long posInMillis, long videoLengthInMillis,
            String time, boolean saveActionInDatabase) {
        // @return status String as it is returned from the REST API
        // STATUS_OK or STATUS_FAIL

        if (Zenveria.isForceOffline()) {
            // Do nothing when forced offline, even if a network connection exists
            return NetworkManager.STATUS_FAIL;
        }

        String status = null;

        // Ensure that we have a valid token and slug
        if (this.isTokenValid() && slug != null) {
            // Construct the PostAction url
            UrlCreator uc = new UrlCreator(ACTION_POST_EXPERIENCE);
            uc.addParam(KEY_APP_ID, getAppId());
            uc.addParam(KEY_TOKEN, token);
            uc.addParam(KEY_USER_CONTEXT, userContext);
            uc.addParam(KEY_CONTENT_SOURCE,
                    (source == null) ? "__zenveria__" : source);
            uc.addParam(KEY_SLUG, slug);
            if (!TextUtils.isEmpty(type)) {
                uc.addParam(KEY_TYPE, type);
            }
            if (!TextUtils.isEmpty(action)) {
                uc.addParam(KEY_ACTION, action);
            }
            if (!TextUtils.isEmpty(mediaFileUrl)) {
                uc.addParam(KEY_URL, URLEncoder.encode(mediaFileUrl));
            }
            if (posInMillis > 0) {
                uc.addParam(KEY_POSITION, ((int) posInMillis) / ONE_SEC);
            }
            if (videoLengthInMillis > 0) {
                uc.addParam(KEY_LENGTH, ((int) videoLengthInMillis) / ONE_SEC);
            }
            if (!TextUtils.isEmpty(time)) {
                uc.addParam(KEY_TIME, time);
            }

            status = postUrl(uc.getUrl(), 1);

        }

        // If we didn't get a successful resonse to this post, then either
        // update or insert the action record into the local database
        if (saveActionInDatabase && !NetworkManager.STATUS_OK.equals(status)) {
            long rowsUpdated = Zenveria.databaseManager.updateAction(slug, source, userContext,
                    type, action, mediaFileUrl, posInMillis, videoLengthInMillis, time);

            if (rowsUpdated == 0) {
                Zenveria.databaseManager.createAction(slug, source, userContext, type, action,
                        mediaFileUrl, posInMillis, videoLengthInMillis, time);
            }
        }

        // Return the status
        return status;
    }

    public void startPostActionsWhenOnlineThread() {
        if (postActionsWhenOnlineThread != null) {
            return;
        }
        postActionsWhenOnlineThread = new Thread(new Runnable() {
            public void run() {
                Cursor cursor = Zenveria.databaseManager.getActions();

                int aid = cursor.getColumnIndex("_id");
                int aslug = cursor.getColumnIndex("slug");
                int asource = cursor.getColumnIndex("contentsource");
                int auser = cursor.getColumnIndex("user");
                int apos = cursor.getColumnIndex("time");
                int alength = cursor.getColumnIndex("length");
                int atype = cursor.getColumnIndex("type");
                int aaction = cursor.getColumnIndex("action");
                int aurl = cursor.getColumnIndex("url");
                int awhentime = cursor.getColumnIndex("whentime");

                if (cursor != null && !cursor.isClosed()) {
                    while (cursor.moveToNext()) {
                        // make local variables
                        long id = cursor.getLong(aid);
                        String actionSlug = cursor.getString(aslug);
                        String actionContentSource = cursor.getString(asource);
                        String actionUser = cursor.getString(auser);
                        long pos = cursor.getLong(apos);
                        long length = cursor.getLong(alength);
                        String type = cursor.getString(atype);
                        String action = cursor.getString(aaction);
                        String url = cursor.getString(aurl);
                        String whenTime = cursor.getString(awhentime);

                        // try to post the action
                        String response = postAction(actionSlug, actionUser, actionContentSource,
                                type, action, url, pos, length, whenTime, false);
                        // If it was successful, delete the action record
                        if (STATUS_OK.equals(response)) {
                            Zenveria.databaseManager.deleteAction(id);
                        }
                    }
                    cursor.close();
                }

                // set the global variable back to null
                postActionsWhenOnlineThread = null;
            }
        }, "PostExpWhenOnline");
        postActionsWhenOnlineThread.start();
    }

    /**
     * @param code
     *            The content source short code
     * @return The ContentSource requested
     */
    public ContentSource addContentSource(String code) {
        ContentSource csThatWasAdded = null;

        // Ensure that we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // If we have a code, then create the add content source url
        if (code != null) {
            UrlCreator uc = new UrlCreator(ACTION_ADD_CONTENT_SOURCE);
            uc.addParam(KEY_APP_ID, getAppId());
            uc.addParam(KEY_TOKEN, token);
            uc.addParam(KEY_CODE, code);

            // Process the url, thereby adding the content source to the user's list
            // and returning any content sources that we might have been added
            ArrayList<ContentSource> csList = new ContentSourcesHandler().getContentSources(uc
                    .getUrl());

            // If we got a response that a content source was added, then collect the
            // first one
            if (csList.size() > 0) {
                csThatWasAdded = csList.get(0);

                // Add the new content source to the database
                {
                    // Create the getDefaultDeviceSettings url
                    StringBuilder ddsPath = new StringBuilder(500);
                    ddsPath.append(CSASSETS_HEADER)
                            .append(csThatWasAdded.slug)
                            .append(DEFAULT_DEVICE_SETTINGS);

                    // Process the url and save the content source
                    new ContentSourcesHandler().loadAndSaveDefaultDeviceSettings(
                            csThatWasAdded, ddsPath.toString());
                    csThatWasAdded.saveToDatabase();
                }
            }
        }

        return csThatWasAdded;
    }

    /**
     * @param cs
     *            The ContentSource to be removed
     * @return "can not remove" for the default content source, otherwise the server's status
     */
    public String removeContentSource(ContentSource cs) {
        String status = null;

        if (cs == null) {

        } else if (!cs.equals(Zenveria.contentSourceManager.getDefaultContentSource())) {
            // Ensure we have a valid token
            if (!this.isTokenValid())
                this.refreshToken();

            UrlCreator uc = new UrlCreator(ACTION_REMOVE_CONTENT_SOURCE);
            uc.addParam(KEY_APP_ID, getAppId());
            uc.addParam(KEY_TOKEN, token);
            uc.addParam(KEY_CONTENT_SOURCE, cs.slug);
            status = postUrl(uc.getUrl());
        } else {
            status = "can not remove";
        }

        return status;
    }

    public String unbindContentSourceUser(String contentSourceSlug, String boundUserString) {
        // Ensure we have a valid token
        if (!this.isTokenValid()) {
            this.refreshToken();
        }

        // UnbindUser url
        UrlCreator uc = new UrlCreator(ACTION_UNBIND_USER);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_CONTENT_SOURCE, contentSourceSlug);
        uc.addParam(KEY_ACCOUNT_NAME, boundUserString);
        return postUrl(uc.getUrl());
    }

    /**
     * @param contentSourceSlug
     *            The slug for the content source to use
     * @param accountName
     *            The account name for the user
     * @param password
     *            The password for the user
     * @param pin
     *            An optional pin
     * @return whether the user was bound
     */

    public boolean bindContentSourceUser(String contentSourceSlug, String accountName,
            String password, String pin) {
        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        // BindUser url
        UrlCreator uc = new UrlCreator(ACTION_BIND_USER, true);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_CONTENT_SOURCE, contentSourceSlug);

        try {
            uc.addParam(KEY_ACCOUNT_NAME, URLEncoder.encode(accountName, "UTF-8"));
            uc.addParam(KEY_PASSWORD, URLEncoder.encode(password, "UTF-8"));
            if (!TextUtils.isEmpty(pin))
                uc.addParam(KEY_PIN, pin);
        } catch (UnsupportedEncodingException uee) {
            Zenveria.error("NetworkManager.bindContentSourceUser Exception: " + uee);
            return false;
        }
        return new BoundUsersHandler().bindUser(uc.getUrl());
    }

    public ArrayList<User> getContentSourceBoundUsers(String contentSourceSlug) {
        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        UrlCreator uc = new UrlCreator(ACTION_GET_BOUND_USERS);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_CONTENT_SOURCES, contentSourceSlug);

        return new BoundUsersHandler().getBoundUsers(uc.getUrl());
    }

    public String authenticateContentSource(ContentSource thisContentSource, String userName,
            String password) {
        String status = null;

        if (thisContentSource == null) {
            // Do nothing
        } else if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) {
            // Do nothing
        } else {
            // Ensure we have a valid token
            if (!this.isTokenValid())
                this.refreshToken();

            UrlCreator uc = new UrlCreator(ACTION_AUTHENTICATE_DEVICE_FOR_SOURCE, true);
            uc.addParam(KEY_APP_ID, getAppId());
            uc.addParam(KEY_TOKEN, token);
            uc.addParam(KEY_CONTENT_SOURCE, thisContentSource.slug);

            try {
                if (!TextUtils.isEmpty(userName))
                    uc.addParam(KEY_USERNAME, URLEncoder.encode(userName, "UTF-8"));
                if (!TextUtils.isEmpty(password))
                    uc.addParam(KEY_PASSWORD, URLEncoder.encode(password, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                Zenveria.error("NetworkManager.authenticateContentSource Exception: " + uee);
            }

            status = postUrl(uc.getUrl());
        }

        return status;
    }

    public String authenticateUserForSourceWithPin(ContentSource cs, String account, String pin) {
        if (cs == null || pin == null) {
            return null;
        }

        // Ensure we have a valid token
        if (!this.isTokenValid())
            this.refreshToken();

        UrlCreator urlCreator = new UrlCreator(ACTION_AUTHENTICATE_USER_FOR_SOURCE, true);
        urlCreator.addParam(KEY_APP_ID, getAppId());
        urlCreator.addParam(KEY_TOKEN, token);
        urlCreator.addParam(KEY_CONTENT_SOURCE, cs.slug);
        urlCreator.addParam(KEY_ACCOUNT_NAME, account);
        urlCreator.addParam(KEY_PIN, pin);
        urlCreator.addParam(KEY_USER_CONTEXT, account);

        return postUrl(urlCreator.getUrl());
    }

    public String getStartupSlugAndType() {
        String retval = null;

        if (!TextUtils.isEmpty(Zenveria.contentSourceManager.getDefaultContentSourceSlug())) {
            StringBuilder uri = new StringBuilder(200);
            uri.append(STATIC_URL_STARTUP_1)
                    .append(Zenveria.contentSourceManager.getDefaultContentSourceSlug())
                    .append(STATIC_URL_STARTUP_2);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri.toString());
            BufferedReader reader = null;

            try {
                HttpResponse response = httpClient.execute(httpGet);
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                retval = reader.readLine();
            } catch (IOException ioe) {
                Zenveria.error("NetworkManager.getStartupSlugAndType: error: " + ioe);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
        }

        return retval;
    }

    public String followUrlRedirects(String url) throws IOException {
        // Only logged; the redirects are followed anyway
        if (Zenveria.isForceOffline()) {
            Zenveria.error("OPEN CONNECTION IN OFFLINE MODE followUrlRedirects");
        }

        HttpURLConnection con = null;
        int responseCode = 300;
        int retry = 0;
        while (responseCode / 100 == 3 && retry++ < 10) {
            if (con != null) {
                url = con.getHeaderField("Location");
                if (url != null) {
                    // A relative location is resolved against the URL that was redirected.
                    url = new URL(con.getURL(), url.replace(" ", "%20")).toString();
                }
            }
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("User-Agent", Zenveria.userAgent);
            con.setRequestMethod("GET");
            con.connect();
            responseCode = con.getResponseCode();
            con.disconnect();
        }
        int prefix = responseCode / 100;
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("404 Media file not found.");
        }
        if (prefix == 4 || prefix == 5) {
            throw new IOException(responseCode + " Error");
        }
        if (prefix != 2) {
            throw new IOException(responseCode + " Unknown error.");
        }
        return url;
    }

    public synchronized boolean refreshToken(boolean force) {
        if (!force && this.isTokenValid()) {
            return true;
        }

        try {
            // If there's no internet connection, clear the token so that
            // isTokenValid() reports it as invalid.
            if (!isNetworkConnected()) {
                token = "";
                tokenID = "";
                return false;
            }

            // Create the GetToken url
            UrlCreator uc = new UrlCreator(ACTION_GET_TOKEN);
            uc.addParam(KEY_APP_ID, getAppId());
            uc.addParam(KEY_THIRD_PARTY_USER_ID, Zenveria.deviceId);

            // Process the url and request a token
            TokenHandler tokenHandler = new TokenHandler();
            tokenHandler.parse(uc.getUrl());

            // If the token request was successful, then record the token and return true
            if (tokenHandler.isSuccess()) {
                token = tokenHandler.getToken();
                tokenID = tokenHandler.getTokenId();
                Zenveria.lastTokenRefreshTime = System.currentTimeMillis();
                Zenveria.contentSourceManager.fillContentSources(true);
                return true;
            }
            // Otherwise, getting no token is handled in the same way as being
            // offline/having no network connection
            else {
                token = "";
                tokenID = "";
                return false;
            }
        } catch (IOException e) {
            token = "";

            // Handle the error
            Zenveria.error("NetworkManager.refreshToken: IOException: " + e);
            Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_OFFLINE);
        }

        return false;
    }

    public synchronized boolean refreshToken() {
        return refreshToken(false);
    }

    boolean isTokenValid() {
        return System.currentTimeMillis() - Zenveria.lastTokenRefreshTime <= VALID_TOKEN_TIMEOUT && token != null
                && !token.equals("");
    }

    /**
     * Post to a URL with 2 attempts.
     * 
     * @param url The url of the post
     * @return status as returned by the server
     * @see NetworkManager STATUS_OK STATUS_FAIL
     */
    private String postUrl(String url) {
        return new PostHandler().post(url, 2);
    }

    /**
     * Post to a URL with the number of attempts specified by requestAttempts.
     * 
     * @param url The url of the post
     * @return status as returned by the server
     * @see NetworkManager STATUS_OK STATUS_FAIL
     */
    private String postUrl(String url, int requestAttempts) {
        return new PostHandler().post(url, requestAttempts);
    }

    /**
     * @param url
     *            The URL to use to construct the HTTP connection
     * @return A new HttpURLConnection with a read timeout of 45 seconds
     */
    public synchronized static HttpURLConnection openConnector(String url) throws IOException {
        return openConnectorWithMaxTries(url, true, 1);
    }

    private synchronized static HttpURLConnection openConnectorWithMaxTries(String url,
            boolean check, int maxTries) throws IOException {
        // If this is in forced offline mode, then there will be no network connection.
        if (Zenveria.isForceOffline()) {
            throw new IOException("No network connection");
        }
        
        URL target = new URL(url);
        HttpURLConnection connection = null;
        String message = "";

        for (int i = 0; i < maxTries; ++i) {
            try {
                connection = (HttpURLConnection) target.openConnection();

                // Read timeout 45 seconds
                connection.setReadTimeout(45000);
                break;
            } catch (IOException e) {
                Zenveria.error("NetworkManager.openConnector: IOException (" + e.toString()
                        + ") on opening connector, try #" + i);
                message = e.getMessage();

                // Wait an increasingly long amount of time before the next try
                long waitTime = i * 250;
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ie) {
                }
            }
        }

        // If the connection is still null by this point, then we never successfully connected.
        if (connection == null) {
            throw new IOException(message);
        }

        return connection;
    }

    public synchronized static HttpsURLConnection openSecureConnector(String url)
            throws IOException {
        // If this is in forced offline mode, then there will be no network connection.
        if (Zenveria.isForceOffline()) {
            throw new IOException("No network connection");
        }
        
        URL target = new URL(url);
        HttpsURLConnection connection = null;
        String message = "";

        final int MAX_TRIES = 5;
        for (int i = 0; i < MAX_TRIES; ++i) {
            try {
                connection = (HttpsURLConnection) target.openConnection();
                break;
            } catch (IOException e) {
                Zenveria.error("NetworkManager.openSecureConnector: IOException ("
                        + e.toString() + ") on opening connector, try #" + i);
                message = e.getMessage();

                // Wait an increasingly long amount of time before the next try
                long waitTime = i * 250;
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ie) {
                }
            }
        }

        // If the connection is still null by this point, then we never successfully connected.
        if (connection == null) {
            throw new IOException(message);
        }

        return connection;
    }

    public static boolean isNetworkConnected() {
        // Get the current active network info
        NetworkInfo ni = Zenveria.connectivityManager.getActiveNetworkInfo();

        // If there is network info and it is connected, then we have a network
        // connection
        return (ni != null && ni.isConnected() && !Zenveria.isForceOffline());
    }

    /*
     * Used to determine the connection type.
     * 
     * @return 0 for WiFi, 2 for mobile telephony network, and -1 for anything else.
     */
    public static int getNetworkConnectionType() {
        NetworkInfo ni = Zenveria.connectivityManager.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Zenveria.CONNECTION_EDGE;
            }
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return Zenveria.CONNECTION_WIFI;
            }
        }
        return -1;
    }

    public void checkAutodownloadsAsync(String csSlug, String accountName) {
    	(new PreloadThread(accountName, csSlug)).start();
    }

    public void checkAutodownloadsSync(String csSlug, String accountName) {
    	(new PreloadThread(accountName, csSlug)).run();
    }
    
    public void loadChannelsSync(final String source, final String slug, final String activeUserString) {
		(new OnDemandChannelEpSyncThread(slug, activeUserString, source)).run();
    }
    
    public String getChannelContentUrl(final String source, final String slug, final String userContext) {
        UrlCreator uc = new UrlCreator(ACTION_GET_CHANNEL);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_TOKEN, token);
        uc.addParam(KEY_CHANNEL_SLUG, slug);
        uc.addParam(KEY_NEWLINE_FORMAT, VALUE_NEWLINE_FORMAT);
        uc.addParam(KEY_USER_CONTEXT, userContext);
        uc.addParam(KEY_CONTENT_SOURCE, (source == null) ? "__zenveria__" : source);
        uc.addParam(KEY_MEDIA_TYPE, VALUE_MEDIA_TYPES);

        uc.addParam(KEY_INCLUDE_SHOW, VALUE_YES);

        uc.addParam(KEY_INCLUDE_ATTRIBUTES, VALUE_ATTRIBUTES);

        return uc.getUrl();
    }

	public String postImpression(String slug, String userContext,
       	 String when, String fromSource,
       	 String toSource, String mediaFileUrl) {
		
		return postImpression(slug, userContext, when, fromSource, toSource, mediaFileUrl, true);
	}
	
    /**
     * The impression url is built without the token, so that impressions saved
     * offline can be posted later with the then current token appended and its id signed.
     */
    public String postImpression(String slug, String userContext, 
    		String time, String sourceAtStart, 
    		String sourceAtImpression, String url, boolean saveActionInDatabase) {
        String retval = null;
        
        // Create the PostImpression url
        UrlCreator uc = new UrlCreator(ACTION_POST_IMPRESSION);
        uc.addParam(KEY_APP_ID, getAppId());
        uc.addParam(KEY_USER_CONTEXT, userContext);
        uc.addParam(KEY_SOURCE_AT_START, (sourceAtStart == null) ? "__zenveria__" : sourceAtStart);
        uc.addParam(KEY_SOURCE_AT_IMPRESSION, (sourceAtImpression == null) ? "__zenveria__" : sourceAtImpression);
        if (!TextUtils.isEmpty(slug)) {
            uc.addParam(KEY_SLUG, slug);
        }
        if (!TextUtils.isEmpty(url)) {
            uc.addParam(KEY_URL, URLEncoder.encode(url));
        }
        if (!TextUtils.isEmpty(time)) {
            uc.addParam(KEY_TIME, time);
        }

        // If the token is valid, use it as part of the url to post
        if (this.isTokenValid()) {
            retval = postImpression(uc.getUrl());
        }

        // If we didn't get a successful response to this post, then either
        // update or insert the impression record into the local database
        if (saveActionInDatabase && !NetworkManager.STATUS_OK.equals(retval)) {
            long rowsUpdated = Zenveria.databaseManager.updateImpression(uc.getUrl());
            if (rowsUpdated==0) {
            	Zenveria.databaseManager.createImpression(uc.getUrl());
            }
        }
        
        return retval;
    }

	private String postImpression(String impressionUrlAndEncodedParameters) {
        String retval = null;

        if (Zenveria.isForceOffline()) {
            retval = STATUS_FAIL;
        }

        // Ensure that the token is valid
        if (retval==null && this.isTokenValid()) {
        	// Signed again with the current token's id: a stored url keeps the call_sig of the
        	// token id that was current when it was built.
        	UrlCreator uc = new UrlCreator(ACTION_POST_IMPRESSION);
        	for (String param : impressionUrlAndEncodedParameters.substring(impressionUrlAndEncodedParameters.indexOf('?') + 1).split("&")) {
        		String[] keyVal = param.split("=", 2);
        		if (!keyVal[0].equals(KEY_CALL_SIG))
        			uc.addParam(keyVal[0], keyVal[1]);
        	}
        	retval = postUrl(uc.getUrl() + "&token=" + token, 1);
        }
 
        return retval;
	}
	
    public void startPostImpressionsWhenOnlineThread() {
      if (postImpressionsWhenOnlineThread != null) {
          return;
      }
      postImpressionsWhenOnlineThread = new Thread(new Runnable() {
          public void run() {
              Cursor cursor = Zenveria.databaseManager.getImpressions();

              int aid = cursor.getColumnIndex("_id");
              int aimpression = cursor.getColumnIndex("impression");

              if (cursor != null && !cursor.isClosed()) {
                  while (cursor.moveToNext()) {
                      // make variables from cursor selection
                      long id = cursor.getLong(aid);
                      String impressionUrlAndEncodedParameters = cursor.getString(aimpression);
                      if (impressionUrlAndEncodedParameters.indexOf("token")!=-1) {
                    	  // discard stored impressions that already
                    	  // contain a token
                    	  Zenveria.databaseManager.deleteImpression(id);
                    	  continue;
                      }

                      // post impression
                      String response = postImpression(impressionUrlAndEncodedParameters);

                      // if it was successful...
                      if (STATUS_OK.equals(response)) {
                          // delete the impression from the database
                          Zenveria.databaseManager.deleteImpression(id);
                      }
                  }
                  cursor.close();
              }

              // set the global variable back to null
              postImpressionsWhenOnlineThread = null;
          }
      }, "PostImpWhenOnline");

      postImpressionsWhenOnlineThread.start();
    }

    static class UrlCreator {
        private String url;
        private String action;
        private boolean secure;
        private TreeMap<String, String> map = new TreeMap<String, String>();

        public UrlCreator(String action, boolean secure) {
            this.action = action;
            this.secure = secure;
        }

        public UrlCreator(String action) {
            this(action, false);
        }

        public void addParam(String key, int val) {
            addParam(key, "" + val);
        }

        public void addParam(String key, String val) {
            url = null;
            map.put(key, val);
        }

        public String getUrl() {
            String retval = null;

            if (this.url != null) {
                retval = this.url;
            } else {
                StringBuilder sb = new StringBuilder(secure ? PREFIX_SECURE : PREFIX);
                sb.append(action);

                boolean firstParam = true;
                StringBuilder callSigString = new StringBuilder(Zenveria.getSharedSecret());
                callSigString.append(tokenID);

                Iterator<String> iter = map.keySet().iterator();
                while (iter.hasNext()) {
                    if (firstParam) {
                        sb.append('?');
                        firstParam = false;
                    } else
                        sb.append('&');

                    String key = iter.next();
                    String val = map.get(key);

                    sb.append(key).append('=').append(val);

                    // Build call sig from the params
                    if (!key.equals(KEY_APP_ID) && !key.equals(KEY_TOKEN)) {
                        callSigString.append(val);
                    }
                }

                String callSig = Hasher.getHashFromString(callSigString.toString());

                sb.append('&').append(KEY_CALL_SIG).append('=').append(callSig);

                retval = sb.toString();

                this.url = retval;
            }

            return retval;
        }

        public String toString() {
            return getUrl();
        }
    }

    private static String getAppId() {
        return Zenveria.getAppId();
    }

    private static final String BANNER_TEXT_COLOR_URL = System.getProperty("zenveria.banners", "http://csassets.zenveria.com.s3.amazonaws.com/");
    private static final String BANNER_TEXT_COLOR_DOCNAME = "defaultDeviceSettings.xml";

    public static final String CSASSETS_HEADER = System.getProperty("zenveria.csassets", "http://csassets.zenveria.com/");
    private static final String DEFAULT_DEVICE_SETTINGS = "/defaultDeviceSettings.xml";

    private static final String STATIC_URL_STARTUP_1 = System.getProperty("zenveria.static", "http://static.zenveria.com/android/configs/");
    private static final String STATIC_URL_STARTUP_2 = "/startup.txt";

    private static final String VERSION = "/rest/3.0";

    // Final URL action names
    private static final String ACTION_GET_TOKEN = "Zenveria.Authentication.GetToken";
    private static final String ACTION_GET_ASSOCIATION_CODE = "Zenveria.Authentication.GetUserAssociationCode";
    private static final String ACTION_GET_CONTENT_SOURCES = "Zenveria.ContentSources.GetContentSources";
    private static final String ACTION_AUTHENTICATE_DEVICE_FOR_SOURCE = "Zenveria.ContentSources.AuthenticateDeviceForSource";
    private static final String ACTION_AUTHENTICATE_USER_FOR_SOURCE = "Zenveria.ContentSources.AuthenticateUserForSource";
    private static final String ACTION_GET_BOUND_USERS = "Zenveria.ContentSources.GetBoundUsers";
    private static final String ACTION_ADD_CONTENT_SOURCE = "Zenveria.ContentSources.AddContentSource";
    private static final String ACTION_REMOVE_CONTENT_SOURCE = "Zenveria.ContentSources.RemoveContentSource";
    private static final String ACTION_BROWSE_CONTENT_SOURCES = "Zenveria.ContentSources.Browse";
    private static final String ACTION_GET_SHOW_INFO = "Zenveria.Shows.GetShowInfo";
    private static final String ACTION_GET_EPISODE_INFO = "Zenveria.Episodes.GetEpisodeInfo";
    private static final String ACTION_POST_EXPERIENCE = "Zenveria.Experience.PostAction";
    private static final String ACTION_POST_IMPRESSION = "Zenveria.Experience.PostImpression";
    private static final String ACTION_ADD_FAVORITE_SHOW = "Zenveria.Shows.AddFavoriteShow";
    private static final String ACTION_ADD_FAVORITE_EPISODE = "Zenveria.Episodes.AddFavoriteEpisode";
    private static final String ACTION_ADD_EPISODE_RATING = "Zenveria.Episodes.AddEpisodeRating";
    private static final String ACTION_ADD_SHOW_RATING = "Zenveria.Shows.AddShowRating";
    private static final String ACTION_REMOVE_FAVORITE_SHOW = "Zenveria.Shows.RemoveFavoriteShow";
    private static final String ACTION_REMOVE_FAVORITE_EPISODE = "Zenveria.Episodes.RemoveFavoriteEpisode";
    private static final String ACTION_REMOVE_EPISODE_RATING = "Zenveria.Episodes.RemoveEpisodeRating";
    private static final String ACTION_REMOVE_SHOW_RATING = "Zenveria.Shows.RemoveShowRating";
    private static final String ACTION_BIND_USER = "Zenveria.ContentSources.BindUser";
    private static final String ACTION_UNBIND_USER = "Zenveria.ContentSources.UnbindUser";
    private static final String ACTION_SEARCH = "Zenveria.Search.Query";
    private static final String ACTION_SUBSCRIBE = "Zenveria.Subscriptions.Subscribe";
    private static final String ACTION_UNSUBSCRIBE = "Zenveria.Subscriptions.Unsubscribe";
    private static final String ACTION_GET_CHANNEL = "Zenveria.Channels.GetChannel";
    
    // Final URL keys
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_USER_CONTEXT = "user_context";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SLUG = "slug";
    private static final String KEY_SHOW_SLUG = "showSlug";
    private static final String KEY_EPISODE_SLUG = "episodeSlug";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ACTION = "action";
    private static final String KEY_URL = "url";
    private static final String KEY_POSITION = "position";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_TIME = "time";
    private static final String KEY_CONTENT_SOURCE = "source";
    private static final String KEY_SOURCE_AT_START = "sourceAtStart";
    private static final String KEY_SOURCE_AT_IMPRESSION = "sourceAtImpression";
    private static final String KEY_RATING = "rating";
    private static final String KEY_CODE = "code";
    private static final String KEY_INCLUDE_SHOW = "includeShow";
    private static final String KEY_RECENT_EPISODES = "recentEpisodes";
    private static final String KEY_NEWLINE_FORMAT = "newlineFormat";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PIN = "pin";
    private static final String KEY_CALL_SIG = "call_sig";
    private static final String KEY_ACCOUNT_NAME = "accountName";
    private static final String KEY_CONTENT_SOURCES = "contentSources";
    private static final String KEY_SUBSCRIPTION_TYPE = "subscriptionType";
    private static final String KEY_SEARCH_TYPE = "searchType";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_TERM = "term";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_THIRD_PARTY_USER_ID = "thirdPartyUserId";
    private static final String KEY_INCLUDE_ATTRIBUTES = "includeAttributes";

    private static final String KEY_CHANNEL_SLUG = "channelSlug";
    
    private static final String VALUE_MEDIA_TYPES = "audio,video,document";
    
    // Final URL values
    private static final String VALUE_NEWLINE_FORMAT = "CRLF";
    private static final String VALUE_EPISODE = "episode";
    private static final String VALUE_SHOW = "show";
    private static final String VALUE_YES = "yes";
    
    private static final String VALUE_ATTRIBUTES = "title,description,showTitle,showSlug," +
    		 "published,imageUrl,url,favoriteType,userRating," +
    		 "mediaType,bookmark,ppvModel,isPurchased,versionHash";
    
    // Download Urls
    private static final String UPDATE_DOWNLOAD_URL_PREFIX = "https://updates.example/files/zenveria/android/av/";
    private static final String UPDATE_DOWNLOAD_URL_POSTFIX = "/zenveria-av.apk";

    /**
     * The amount of time a token is considered valid in milliseconds.
     */
    private static final int VALID_TOKEN_TIMEOUT = 3000000;

    public static String getBannerTextColorUrl(String slug) {
        StringBuilder uri = new StringBuilder(300);
        uri.append(BANNER_TEXT_COLOR_URL)
                .append(slug)
                .append("/defaultDeviceSettings.xml");

        return uri.toString();
    }

    public int getBannerTextColor(String slug) throws Exception {
        return new BannerTextColorHandler().getColor(getBannerTextColorUrl(slug));
    }

    // ============================================================================
    // Timing constants
    // ============================================================================
    private static final int ONE_SEC = 1000;
    private static final int ONE_MIN = 60 * ONE_SEC;

    abstract class ChannelLoaderThread extends CustomThread {
    	protected ChannelHandler channelHandler;
    	
        public ChannelLoaderThread(String name) {
            super(name);
        }

        @Override
        public void stopThread() {
        	super.stopThread();
        	if(channelHandler != null)
        		channelHandler.cancel();
        }
        
        @Override
        public void interrupt() {
        	super.interrupt();
        	if(channelHandler != null)
        		channelHandler.cancel();
        }
        
        protected void loadChannels(final String source, String slug, final String activeUserString) throws InterruptedException {
            checkInterrupted();
		
			if (!isTokenValid()) {
				if (!refreshToken()) {
					Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_OFFLINE);
				    return;
				}
			}
		
		    checkInterrupted();
            String url = getChannelContentUrl(source, slug, activeUserString);
	
			channelHandler = new ChannelHandler();
			LinkedList<AbstractElement> result = channelHandler.getChannelsAndEpisodes(url, slug, activeUserString, source);

		    checkInterrupted();
            
			postprocess(result);
        }
        
        protected abstract void postprocess(LinkedList<AbstractElement> result) throws InterruptedException;
    }
        
    private class OnDemandChannelEpSyncThread extends ChannelLoaderThread {

        protected String slug, source;
        protected String activeUserString;
        protected long timestamp;

        public OnDemandChannelEpSyncThread(String slug, String activeUserString, String source) {
            super("OnDemand=[" + source + "," + slug + "," + activeUserString + "]");
            this.slug = slug;
            this.activeUserString = activeUserString;
            this.source = source;
        }
        
        @Override
        protected void postprocess(LinkedList<AbstractElement> result) throws InterruptedException {
			if (result == null){
		        doChannelUpdateNotification();
				Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_OFFLINE);
			    return;
			}
            
        	// if the update failed, tell who failed, then return
            checkInterrupted();
            if(!channelHandler.isSuccess()){
			    Zenveria.INTENT_UPDATE_FAILED.putExtra("slug", slug);
			    Zenveria.INTENT_UPDATE_FAILED.putExtra("contentsource", source);
			    Zenveria.INTENT_UPDATE_FAILED.putExtra("user", activeUserString);

			    Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_UPDATE_FAILED);
		    	return;
            }
            
            // success: purge old channels, shows and episodes
            checkInterrupted();
            checkInterrupted();
            
            Episode playbackEp = Zenveria.isPlayerManagerInitialized() ? Zenveria.getPlayerManager().getLoadedEpisode() : null;

            // updated episode that is currently playing so that it doesn't get purged and force a restart
            if(playbackEp != null)
                Zenveria.databaseManager.updateCSEUpdateTime(playbackEp.slug, playbackEp.contentSourceSlug, activeUserString, timestamp, true);

            checkInterrupted();
            Zenveria.databaseManager.deleteOldChannelsShowsEpisodes(activeUserString, source, slug, timestamp, 
            									(playbackEp == null) ? null : playbackEp.slug);

            //broadcast updateNotification
            checkInterrupted();
            doChannelUpdateNotification();

            //gather episodes not in cache, fire download
            (new PreloadThread(activeUserString, source)).start();
        }
        
        @Override
        protected void perform() throws InterruptedException {
            timestamp = System.currentTimeMillis();
            
            loadChannels(source, slug, activeUserString);
        }
        
        private void doChannelUpdateNotification(){
			Intent updateIntent = new Intent("com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast");
			updateIntent.putExtra("slug", slug);
			updateIntent.putExtra("contentsource", source);
			updateIntent.putExtra("user", activeUserString);
			Zenveria.getInstance().sendBroadcast(updateIntent);
        }
    }
}
