/*
 * Caches view lookups for one cse_row row, which CustomListArrayAdapter stores as the row's tag.
 * The constructor finds the section containers and the main image at once. Every other child is
 * looked up on the first getter call and reused afterwards. Text getters search inside their own
 * section rather than the whole row, so the same bigtext id gives different views for the channel
 * and show/episode/document sections.
 */
package com.zenveria.android.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.R;

public class ViewHolder {

		
	
		private View row, normalView, cseChannelLayout, cseShowEpDocLayout, leftIcons;
		
		private TextView bigText, smallText, countText, premiumModel, date, seMediumText, seBigText;
		private ImageView imageView, audioOrVideo, downloaded, experienced, autoDownload;
		private View largeChannelView;
		private ImageView largeChannelImageView;
		private TextView largeChannelBigText;
		private TextView largeChannelSmallText;
		private TextView largeChannelCountText;

		
		/**
		 * Package-private, so rows get their holder from code in this package.
		 */
		ViewHolder(View row) {
			this.row = row;
			
			largeChannelBigText = largeChannelSmallText = largeChannelCountText = null;
			largeChannelImageView = null;
			
			normalView = row.findViewById(R.id.normal);
			
			cseChannelLayout = row.findViewById(R.id.cse_channel);
			cseShowEpDocLayout = row.findViewById(R.id.cse_showepisode);
			leftIcons = row.findViewById(R.id.showep_lefticons);
			
			largeChannelView = row.findViewById(R.id.large_channel);
			
			
			getImageView();
		}

		public View getNormalView() {
			return normalView;
		}
		
		public View getCseChannelLayout() {
			return cseChannelLayout;
		}
		
		public View getCseShowEpisodeDocLayout() {
			return cseShowEpDocLayout;
		}

		public View getLeftIcons() {
			return leftIcons;
		}
		
		public ImageView getImageView() {
			// A lookup that finds nothing leaves the field null, so the lookup is repeated on each
			// call.
			if (imageView == null) {
				imageView = (ImageView) row.findViewById(R.id.image);
			}
			return imageView;
		}
		public TextView getBigText() {
			if (bigText == null) {
				// Searched under cse_channel, which must be present in the row for this call to
				// work.
				bigText = (TextView) cseChannelLayout.findViewById(R.id.bigtext);
			}
			return bigText;
		}
		public TextView getSmallText() {
			if (smallText == null) {
				smallText = (TextView) cseChannelLayout.findViewById(R.id.smalltext);
			}
			return smallText;
		}
		public TextView getCountText() {
			if (countText == null) {
				countText = (TextView) cseChannelLayout.findViewById(R.id.counttext);
			}
			return countText;
		}
		
		public ImageView getTypeIcon() {
			if (audioOrVideo == null) {
				// The status icons and the ppv text are searched across the whole row.
				audioOrVideo = (ImageView) row.findViewById(R.id.status_audiovideo);
			}
			return audioOrVideo; 
		}
		public ImageView getDownloaded() {
			if (downloaded == null) {
				downloaded = (ImageView) row.findViewById(R.id.status_downloaded);
			}
			return downloaded; 
		}
		public ImageView getAutoDownload() {
			if (autoDownload == null) {
				autoDownload = (ImageView) row.findViewById(R.id.status_autodownload);
			}
			return autoDownload; 
		}
		public ImageView getExperienced() {
			if (experienced == null) {
				experienced = (ImageView) row.findViewById(R.id.status_experienced);
			}
			return experienced; 
		}
		public TextView getPremiumModel() {
			if (premiumModel == null) {
				premiumModel = (TextView) row.findViewById(R.id.ppv);
			}
			return premiumModel; 
		}
		

		
		
		public TextView getDate() {
			if (date == null) {
				// Searched under cse_showepisode, which must be present in the row.
				date = (TextView) cseShowEpDocLayout.findViewById(R.id.date);
			}
			return date;
		}
		public TextView getSEMediumText() {
			if (seMediumText == null) {
				seMediumText = (TextView) cseShowEpDocLayout.findViewById(R.id.mediumtext);
			}
			return seMediumText;
		}
		public TextView getSEBigText() {
			if (seBigText == null) {
				// Same bigtext id as getBigText, but inside the show/episode/document section, so
				// it is a different view.
				seBigText = (TextView) cseShowEpDocLayout.findViewById(R.id.bigtext);
			}
			return seBigText;
		}
		
		public View getLargeChannelView() {
			return largeChannelView;
		}

		public ImageView getLargeChannelImageView() {
			if (largeChannelImageView == null) {
				// The large channel children are searched under large_channel, which must exist in
				// the row.
				largeChannelImageView = (ImageView) largeChannelView.findViewById(R.id.large_channel_image);
			}
			return largeChannelImageView;
		}

		public TextView getLargeChannelBigText() {
			if (largeChannelBigText == null) {
				largeChannelBigText = (TextView) largeChannelView.findViewById(R.id.large_channel_bigtext);
			}
			return largeChannelBigText;
		}

		public TextView getLargeChannelSmallText() {
			if (largeChannelSmallText == null) {
				largeChannelSmallText = (TextView) largeChannelView.findViewById(R.id.large_channel_smalltext);
			}
			return largeChannelSmallText;
		}

		public TextView getLargeChannelCountText() {
			if (largeChannelCountText == null) {
				largeChannelCountText = (TextView) largeChannelView.findViewById(R.id.large_channel_counttext);
			}
			return largeChannelCountText;
		}

		
		
		@Override
		public String toString() {
			// Shows [no big text] until getBigText has run once, because that field is filled
			// lazily.
			if (bigText == null)
				return "[no big text]";
			return bigText.toString(); 
		}
		
		
	
		

	}
