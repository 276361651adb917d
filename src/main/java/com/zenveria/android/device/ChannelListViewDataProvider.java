/*
 * Per-row data that a ChannelListViewBinder reads while binding, covering text, image, type, media
 * kind, purchase, favourite and scroll state.
 */
package com.zenveria.android.device;

public interface ChannelListViewDataProvider {

	/**
	 * Codes for getDownloadStatus; CustomListArrayAdapter returns NOTDOWNLOADED when an element
	 * has no media entry.
	 */
	public static final int DOWNLOADSTATE_NOTDOWNLOADED = 0;
	public static final int DOWNLOADSTATE_DOWNLOADED = 1;
	public static final int DOWNLOADSTATE_DOWNLOADING = 2;

	/**
	 * Codes for getExpiriencedStatus; CustomListArrayAdapter returns NONE when there is no media
	 * entry.
	 */
	public static final int EXPERIENCED_NONE = 0;
	public static final int EXPERIENCED_PARTIAL = 1;
	public static final int EXPERIENCED_FULL = 2;
	
	
	public String getDescription();
	
	public int getDownloadStatus();
	
	public int getExpiriencedStatus();
	
	public String getPreloadStatus();
	
	public String getImageUrl();
	
	public String getName();
	
	public String getPPVModel();
	
	public String getShowName();
	
	public Long getPublished();
	
	public boolean isPurchased();	
	
	public int getTotalEpisodes();
	
	public int getType();
	
	public String getUrl();
	
	public int getUserRating();
	
	public boolean isAudio();
	
	public boolean isVideo();
	
	public boolean isPDF();

	public boolean isWWW();
	
	public boolean isYoutube();

	public boolean isFavorite();
	
	public boolean isScrolling();
	
	public Object getChannelViewHint();
	
	public String getChannelViewHintType();
	
	
	
}
