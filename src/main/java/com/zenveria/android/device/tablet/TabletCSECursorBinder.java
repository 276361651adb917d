/*
 * Binds one row of the tablet channel list from a data provider into a ViewHolder's views, in the
 * same three ways as the phone binder. The difference is that ordinary channels use the large
 * channel view with its own image, name, description and bracketed count. "Item" channels and
 * shows, episodes and documents share the normal show/episode layout with type, download,
 * auto-download, premium, experienced and date indicators. The image view chosen on each path then
 * gets the provider's image URL through the shared drawable manager, or the default thumbnail as
 * fallback. TabletSpecificBehavior creates the class.
 */
package com.zenveria.android.device.tablet;

import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.device.ChannelListViewBinder;
import com.zenveria.android.device.ChannelListViewDataProvider;
import com.zenveria.android.device.ViewHolder;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.utils.Utils;

/**
 * CSE tablet spesific bind
 */
class TabletCSECursorBinder implements ChannelListViewBinder {

	private static final int[] stars = {R.id.star5, R.id.star4, R.id.star3, R.id.star2, R.id.star1};

	/**
	 * The provider and holder must be non-null, and each view read without a null check must exist
	 * in the holder. Every path sets the visibility of each view it uses, which overwrites what an
	 * earlier bind on the same holder left.
	 */
	@Override
	public void bindView(BaseAdapter adapter,  ChannelListViewDataProvider provider, ViewHolder holder) {
		ImageView iv;
		int type = provider.getType();

		// channels or show/episode/document views
		View cseChannelLayout = holder.getCseChannelLayout();
		View cseShowEpDocLayout = holder.getCseShowEpisodeDocLayout();
		View showepLeftIcons = holder.getLeftIcons();
		//if channel
		if (type == AbstractElement.TYPE_CHANNEL) {
			// Only the exact hint "item" selects the compact row; null or any other hint gets the
			// large channel view.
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
				// Hint types other than audio, video, pdf and html, including null, hide the type
				// icon.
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

				mediumText.setSingleLine(false);
				bigText.setSingleLine(false);
			} else {
				// layout between tablet and mobile is a little different
				cseChannelLayout.setVisibility(View.VISIBLE);
				cseShowEpDocLayout.setVisibility(View.GONE);
				holder.getLargeChannelView().setVisibility(View.VISIBLE);
				holder.getNormalView().setVisibility(View.GONE);

				iv = holder.getLargeChannelImageView(); 
				TextView bigText = holder.getLargeChannelBigText(); 
				String channelsMessage = provider.getName();
				bigText.setText(channelsMessage);
				TextView smallText = holder.getLargeChannelSmallText(); 
				String description = provider.getDescription();
				// Only null hides the description; an empty string leaves a blank but visible
				// line.
				if (description != null) { 
					smallText.setText(description);
					smallText.setVisibility(View.VISIBLE);
				}else{
					smallText.setVisibility(View.GONE);
				}			
				
				TextView countText = holder.getLargeChannelCountText(); 
				int totalEpisodes = provider.getTotalEpisodes(); 
				// Negative totals hide the count. Otherwise it is wrapped in brackets, so 12
				// becomes "(12)" and 0 becomes "(0)".
				if(totalEpisodes > -1){
					countText.setText("("+Integer.toString(totalEpisodes)+")");
					countText.setVisibility(View.VISIBLE);
				}else{					
					countText.setVisibility(View.GONE);
				}
				showepLeftIcons.setVisibility(View.GONE);
			}
		} else {

			// layout between tablet and mobile is a little different
			cseChannelLayout.setVisibility(View.GONE);
			cseShowEpDocLayout.setVisibility(View.VISIBLE);
			holder.getLargeChannelView().setVisibility(View.GONE);
			holder.getNormalView().setVisibility(View.VISIBLE);

			iv = holder.getImageView();
			// These defaults stand for plain shows, which get no download, premium or experienced
			// indicators.
			int downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_NOTDOWNLOADED; 
			boolean showSmall = false;
			boolean autoDownloadingStatus = false;
			String premiumModel = null;
			String showLabel = "";
			int experiencedStatus = ChannelListViewDataProvider.EXPERIENCED_NONE;
			boolean experiencedState = false;
			
			// episodes (2) and documents (3) carry media details, everything else is a show
			if (type != AbstractElement.TYPE_EPISODE && type != AbstractElement.TYPE_DOCUMENT) {
				showLabel = "SHOW"; 
			} else {
				showLabel = provider.getShowName();
				String url2 = provider.getUrl();
				String premiumModel0 = provider.getPPVModel();
				boolean purchased = provider.isPurchased();

				int downloadingStatus = provider.getDownloadStatus();
				String preloadPath = provider.getPreloadStatus();
				// Download state is set only when external storage is ready. SUCCEEDED gives the
				// downloaded icon, UNKNOWN keeps it hidden, and every other status, ERASED
				// included, shows downloading.
				if (Zenveria.isExternalStorageReady) {
					if (downloadingStatus == MediaEntry.STATUS_SUCCEEDED) {
						downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADED;
					} else if (downloadingStatus != MediaEntry.STATUS_UNKNOWN) {
						downloadedStatus = ChannelListViewDataProvider.DOWNLOADSTATE_DOWNLOADING;
					}
				} 
				experiencedStatus = provider.getExpiriencedStatus();
				// Episodes get the experienced marker, but documents do not, even though both set
				// showSmall.
				experiencedState = (type == AbstractElement.TYPE_EPISODE);
				showSmall = true;
				// A null or empty preload path both count as empty, so either one hides the
				// auto-download icon.
				if (!TextUtils.isEmpty(preloadPath)) {
					autoDownloadingStatus = true;
				}
				
				// Codes 3, 2 and 1 become label text; 0 or any other code leaves premiumModel
				// null, and that hides the label.
				switch (Episode.getPremiumModel(url2, premiumModel0, purchased)) { 
					case 3: premiumModel="Purchase Required"; break;
					case 2: premiumModel="Premium Preview"; break;
					case 1: premiumModel="Premium Ready"; break;
					case 0: premiumModel=null; break;
				}
			}

			showepLeftIcons.setVisibility(View.VISIBLE); 
			ImageView typeIcon = holder.getTypeIcon(); 
			if(typeIcon!=null) {
				if (showSmall) {
					typeIcon.setVisibility(View.VISIBLE); 
					// The first provider check that is true picks the icon, so audio takes
					// precedence over video, pdf, www and youtube. No match hides it.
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
				// Statuses outside the three constants leave the icon untouched.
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
				 autodownload.setVisibility(autoDownloadingStatus?View.VISIBLE:View.INVISIBLE);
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
					// An unknown experienced status keeps the image the view already had.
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
				// Only episodes carry a date; a null publish time hides it again.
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
			// The medium text holds "SHOW" for shows and the show name for episodes and documents.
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
			// When not scrolling the manager fetches the image, with the adapter passed along;
			// when scrolling only the cache is read. A false result from either call shows the
			// default thumbnail.
			if (!provider.isScrolling()) {
				if (!Zenveria.getDrawableManager().fetchDrawableOnThread(imgUrl, size, iv, adapter, false)) {
					iv.setImageDrawable(DrawableManager.getDefautThumb());				
				}
			} else {
				if (!Zenveria.getDrawableManager().getDrawableFromCache(imgUrl, size, iv)) { 
					iv.setImageDrawable(DrawableManager.getDefautThumb());
				}
			}
		}
	}

	

}
