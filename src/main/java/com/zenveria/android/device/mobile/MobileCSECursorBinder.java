/*
 * Binds one row of the phone channel list, copying a data provider's values into the views that a
 * ViewHolder exposes. A channel with the "item" hint is drawn in the show/episode layout with only
 * its name and a type icon taken from the hint type. Any other channel uses the channel layout
 * with name, description and episode count. Shows, episodes and documents use the show/episode
 * layout with type, download, auto-download, premium, experienced and date indicators. Each path
 * picks an image view, and a last step loads the provider's image URL into it through the shared
 * drawable manager, with the default thumbnail as fallback.
 */
package com.zenveria.android.device.mobile;

import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.Tracer;
import com.zenveria.android.device.ChannelListViewBinder;
import com.zenveria.android.device.ChannelListViewDataProvider;
import com.zenveria.android.device.ViewHolder;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.utils.Utils;

/**
 * CSE mobile specific bind
 */
class MobileCSECursorBinder implements ChannelListViewBinder {

	private static final boolean TRACE = false;
	private static final boolean TRACE2 = false;
	private Tracer tracer;

	/**
	 * The provider and holder must be non-null. Views that are read without a null check must
	 * exist in the holder: the two layouts, the left icons, the large and normal views, the
	 * premium label and the SE texts. Each path sets the visibility of every view it uses, so
	 * those views lose whatever an earlier bind on the same holder left behind.
	 */
	@Override
	public void bindView(BaseAdapter adapter, ChannelListViewDataProvider provider, ViewHolder holder) {
		ImageView iv;
		int type = provider.getType();

		// channels or show/episode/document views
		View cseChannelLayout = holder.getCseChannelLayout();
		View cseShowEpDocLayout = holder.getCseShowEpisodeDocLayout();
		View showepLeftIcons = holder.getLeftIcons();

		//if channel
		if (type == AbstractElement.TYPE_CHANNEL) { 
			// A null hint fails the "item" test and falls through to the ordinary channel layout.
			String hint = (String) provider.getChannelViewHint();
			if ("item".equals(hint)) {

				// layout between tablet and mobile is a little different
				cseChannelLayout.setVisibility(View.GONE);
				cseShowEpDocLayout.setVisibility(View.VISIBLE);
				holder.getLargeChannelView().setVisibility(View.GONE);
				holder.getNormalView().setVisibility(View.VISIBLE);

				iv = holder.getImageView();
				showepLeftIcons.setVisibility(View.VISIBLE);
				ImageView typeIcon = holder.getTypeIcon();
				typeIcon.setVisibility(View.VISIBLE);
				String channelviewhinttype = provider.getChannelViewHintType();
				// Any other hint type, including null, hides the type icon.
				if ("audio".equals(channelviewhinttype)) {
					typeIcon.setImageResource(R.drawable.audiosmbw);
				} else if ("video".equals(channelviewhinttype)) {
					typeIcon.setImageResource(R.drawable.videosmbw);
				} else if ("pdf".equals(channelviewhinttype)) {
					typeIcon.setImageResource(R.drawable.icon_pdf);
				} else if ("html".equals(channelviewhinttype)) {
					typeIcon.setImageResource(R.drawable.icon_www);
				} else {
					typeIcon.setVisibility(View.INVISIBLE);
				}
				ImageView downloaded = holder.getDownloaded();
				downloaded.setVisibility(View.INVISIBLE);
				ImageView autodownload = holder.getAutoDownload();
				autodownload.setVisibility(View.INVISIBLE);
				TextView premiumModelTV = holder.getPremiumModel();
				premiumModelTV.setVisibility(View.GONE);

				ImageView experienced = holder.getExperienced(); 
				experienced.setVisibility(View.INVISIBLE);
				TextView date = holder.getDate();
				date.setVisibility(View.INVISIBLE);

				TextView mediumText = holder.getSEMediumText();
				mediumText.setText("");

				TextView bigText = holder.getSEBigText();
				String channelsMessage = provider.getName();
				bigText.setText(channelsMessage);

				// Both texts may wrap over several lines.
				mediumText.setSingleLine(false);
				bigText.setSingleLine(false);

			} else {
				// layout between tablet and mobile is a little different
				cseChannelLayout.setVisibility(View.VISIBLE);
				cseShowEpDocLayout.setVisibility(View.GONE);
				holder.getLargeChannelView().setVisibility(View.GONE);
				holder.getNormalView().setVisibility(View.VISIBLE);

				// On mobile the channel row keeps the shared normal image view; it does not use
				// the large channel view.
				iv = holder.getImageView(); 
				TextView bigText = holder.getBigText();
				String channelsMessage = provider.getName();
				bigText.setText(channelsMessage);
				TextView smallText = holder.getSmallText();				
				String description = provider.getDescription();
				// Only null collapses the description line; an empty string still leaves it
				// visible but blank.
				if (description != null) {
					smallText.setText(description);	
					smallText.setVisibility(View.VISIBLE);				
				}else{
					smallText.setVisibility(View.GONE);
				}			
				
				TextView countText = holder.getCountText();
				int totalEpisodes = provider.getTotalEpisodes(); 
				// Any negative total, such as -1, hides the count. A total of 0 shows "0", and 12
				// shows "12" with no brackets.
				if(totalEpisodes > -1){
					countText.setText(Integer.toString(totalEpisodes));
					countText.setVisibility(View.VISIBLE);
				}else{					
					countText.setVisibility(View.GONE);
				}
				showepLeftIcons.setVisibility(View.GONE);
			}
		} else {
			// These defaults stand for plain shows, which carry no download, premium or
			// experienced state.
			String showLabel = "";
			int experiencedStatus = ChannelListViewDataProvider.EXPERIENCED_NONE;
			boolean experiencedState = false;

			// layout between tablet and mobile is a little different
			cseChannelLayout.setVisibility(View.GONE);
			cseShowEpDocLayout.setVisibility(View.VISIBLE);
			holder.getLargeChannelView().setVisibility(View.GONE);
			holder.getNormalView().setVisibility(View.VISIBLE);
			iv = holder.getImageView();

			int downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_NOTDOWNLOADED; //0=no icon, 1=downloaded icon, 2= downloading icon
			boolean showSmall = false;

			String premiumModel = null;
			boolean autoDownloadingStatus = false;
			// episodes (2) and documents (3) carry media details, everything else is a show
			if (type != AbstractElement.TYPE_EPISODE && type != AbstractElement.TYPE_DOCUMENT) {
				showLabel = "SHOW";   
			} else {
				showLabel = provider.getShowName();
				String url2 = provider.getUrl();				
				int downloadingStatus = provider.getDownloadStatus();
				String preloadPath = provider.getPreloadStatus();
				// Download state is derived only when external storage is ready; otherwise it
				// stays NOTDOWNLOADED and the icon is hidden. SUCCEEDED gives the downloaded icon,
				// UNKNOWN and ERASED keep it hidden, and any other status shows the downloading
				// icon.
				if (Zenveria.isExternalStorageReady) {
					if (downloadingStatus == MediaEntry.STATUS_SUCCEEDED) {
						downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADED;
					} else if (downloadingStatus != MediaEntry.STATUS_UNKNOWN && downloadingStatus != MediaEntry.STATUS_ERASED) {
						downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADING;
					}
				} 
				experiencedStatus = provider.getExpiriencedStatus();
				// Only episodes get the experienced marker; documents set showSmall but keep
				// experiencedState false.
				experiencedState = (type == AbstractElement.TYPE_EPISODE);
				showSmall = true;
				// TextUtils.isEmpty treats null and "" alike, so either one hides the
				// auto-download icon.
				if (!TextUtils.isEmpty(preloadPath)) {
					autoDownloadingStatus = true;
				}

				String premiumModel0 = provider.getPPVModel();
				boolean purchased = provider.isPurchased();
				// The code returned from URL, pay-per-view model and purchase flag maps 3, 2 and 1
				// to label text. A return of 0, or any other value, leaves premiumModel null, and
				// that hides the label further down.
				switch (Episode.getPremiumModel(url2, premiumModel0, purchased)) {
				case 3: premiumModel="Purchase Required"; break;
				case 2: premiumModel="Premium Preview"; break;
				case 1: premiumModel="Premium Ready"; break;
				case 0: premiumModel=null; break;
				}
			}

			showepLeftIcons.setVisibility(View.VISIBLE); 
			ImageView typeIcon = holder.getTypeIcon();
			// The icon shows only when showSmall is set. The provider checks run in order and the
			// first true one wins, so an entry that is both audio and video gets the audio icon.
			if(typeIcon!=null) {
				if (showSmall) {
					typeIcon.setVisibility(View.VISIBLE); 
					if (provider.isAudio()) {
						typeIcon.setImageResource(R.drawable.audiosmbw);
					} else if (provider.isVideo()) {
						typeIcon.setImageResource(R.drawable.videosmbw);
					} else if (provider.isPDF()) {
						typeIcon.setImageResource(R.drawable.icon_pdf);
					} else if (provider.isWWW()) {
						typeIcon.setImageResource(R.drawable.icon_www);
					} else if (provider.isYoutube()) {
						typeIcon.setImageResource(R.drawable.icon_youtube);
					} else {
						typeIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					typeIcon.setVisibility(View.INVISIBLE);
				}
			}
			ImageView downloaded = holder.getDownloaded();
			if(downloaded!=null) {
				// A status outside the three constants leaves the icon's visibility and image
				// unchanged.
				switch (downloadedStatus) {
				case ChannelListViewDataProvider.DOWNLOADSTATE_NOTDOWNLOADED:
					downloaded.setVisibility(View.INVISIBLE);
					break;
				case ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADED:
					downloaded.setVisibility(View.VISIBLE);
					downloaded.setImageResource(R.drawable.downloaded);
					break;
				case ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADING:
					downloaded.setVisibility(View.VISIBLE);
					downloaded.setImageResource(R.drawable.downloading);
					break;
				}

			}
			
			ImageView autodownload = holder.getAutoDownload(); 
			if(autodownload!=null) {
				autodownload.setVisibility(autoDownloadingStatus ? View.VISIBLE : View.INVISIBLE);
			}

			TextView premiumModelTV = holder.getPremiumModel();
			if (premiumModel == null) {
				premiumModelTV.setVisibility(View.GONE);				
			}else{
				premiumModelTV.setVisibility(View.VISIBLE);
				premiumModelTV.setText(premiumModel);
			}

			ImageView experienced = holder.getExperienced(); 
			if(experienced!=null) {
				if(experiencedState) {
					experienced.setVisibility(View.VISIBLE);
					// An experienced status outside the three constants keeps whatever image the
					// view already had.
					switch (experiencedStatus) {
					case ChannelListViewDataProvider.EXPERIENCED_NONE:
						experienced.setImageResource(R.drawable.experienced_none);
						break;
					case ChannelListViewDataProvider.EXPERIENCED_PARTIAL:
						experienced.setImageResource(R.drawable.experienced_partial);
						break;
					case ChannelListViewDataProvider.EXPERIENCED_FULL:
						experienced.setImageResource(R.drawable.experienced_complete);
						break;
					}
				} else {
					experienced.setVisibility(View.INVISIBLE);
				}
			}

			TextView date = holder.getDate();
			if(date!=null) {
				// Only episodes show a date. A null publish time hides the field again right after
				// it was made visible.
				if (type == AbstractElement.TYPE_EPISODE) {
					date.setVisibility(View.VISIBLE);
					Long pubdate = provider.getPublished();
				 	if(pubdate!=null) {
				 		date.setText(Utils.getFormattedDate(pubdate));
				 		date.setVisibility(View.VISIBLE);
				 	} else {
				 		date.setVisibility(View.INVISIBLE);
				 	}
				} else {
					date.setVisibility(View.INVISIBLE);
				}
			}

			TextView mediumText = holder.getSEMediumText();
			// The medium text is "SHOW" for shows and the provider's show name for episodes and
			// documents.
			mediumText.setText(showLabel);

			TextView bigText = holder.getSEBigText();
			String name = provider.getName();
			bigText.setText(name);

			mediumText.setSingleLine(false);
			bigText.setSingleLine(false);	
		}

		String imgUrl = provider.getImageUrl();
		if (iv != null) {
			int size =  Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
			// While the list is not scrolling, the drawable manager is asked to fetch the image,
			// with the adapter passed along. While scrolling, only the cache is looked up. A false
			// return from either call puts the default thumbnail in place.
			if (!provider.isScrolling()) {
				if (!Zenveria.getDrawableManager().fetchDrawableOnThread(imgUrl, size,iv, adapter, false)) {
					iv.setImageDrawable(DrawableManager.getDefautThumb());				
				}
			} else {
				if (!Zenveria.getDrawableManager().getDrawableFromCache(imgUrl, size, iv)) { 
					iv.setImageDrawable(DrawableManager.getDefautThumb());
				}
			}
		}
	}

	/**
	 * Needs initTraser to have run first, because tracer is null until then.
	 */
	private void addPoint(String string) {
		tracer.addPoint(string);
	}

	private void initTraser() {
		tracer = Tracer.getTracer("MobileCSECursorBinder.initTraser()");
	}

	private void logTrace() {
		tracer.logTrace();
	}
}
