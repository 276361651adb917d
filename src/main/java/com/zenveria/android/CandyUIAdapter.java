/*
 * Renders content elements as square tiles for a Gallery or a grid, sizing each tile from its
 * parent and the screen orientation. getView sizes the tile, requests its thumbnail with the
 * default image as a fallback, then shows either a type icon or a channel count badge. When
 * showAddMcode is set, getCount reports one extra position, and that last position draws an add
 * tile instead of an element. The string tag "TAG" marks element tiles, so a recycled view of the
 * wrong kind is inflated again.
 */
package com.zenveria.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;

import java.util.List;

public class CandyUIAdapter extends ArrayAdapter<AbstractElement> {

	public final static int VIEW_GALLERY = 0;
	public final static int VIEW_GRID = 1;
	
	private Activity activity;
	private Drawable defaultThumb;
	/**
	 * When true, a trailing position past the element list holds the add tile.
	 */
	private boolean showAddMcode;
	
	public CandyUIAdapter(Activity activity, List<AbstractElement> objects,
			boolean showAddMcode) {
		super(activity, 0, objects);
		this.activity = activity;
		this.showAddMcode = showAddMcode;

		// Loaded once and shown by any tile whose image fetch reports false.
		defaultThumb = activity.getResources().getDrawable(
				R.drawable.defaultthumb_large);
	}

	/**
	 * In a Gallery the tile side is a share of the parent's smaller dimension, truncated by
	 * integer division; for example, 800x480 in landscape gives 480*95/100 = 456, and 480x800 in
	 * portrait gives 288. Other parents get a fixed 300 or 250. The LayoutParams class must match
	 * the parent type.
	 */
	public static int calculateAndSetViewSize(ViewGroup parent, View convertView, boolean isLandscape) {
		// calculate icon size
		int MIN_THUMBNAIL_SIZE = 300;
		int iconSize;
		
		if (parent instanceof Gallery) {
			int w = parent.getWidth();
			int h = parent.getHeight();
			int size = Math.min(w, h);
			if (isLandscape) {
				iconSize = size * 95 / 100;
			} else {
				iconSize = size * 60 / 100;
			}
		} else {
			if (isLandscape) {
				iconSize = MIN_THUMBNAIL_SIZE;
			} else {
				iconSize = 250;
			}
		}

		if (parent instanceof Gallery) {
			convertView.setLayoutParams(new Gallery.LayoutParams(iconSize , iconSize));
		} else {
			 convertView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
		}
		return iconSize;
	}

	/**
	 * Title size is a fraction of the tile side; for example, a 288 tile in a high-density Gallery
	 * gets 288/22 = 13, while the same tile at medium density gets 288/15 = 19.
	 */
	public static int calculateTitleSize(ViewGroup parent, int iconSize, int densityDpi) {
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW) {
			return iconSize / 15;
		} else {
			return iconSize / ((parent instanceof Gallery) ? 22 : 15);
		}
	}

	/**
	 * Same pattern as the title, with divisors 19 and 28, so descriptions come out smaller.
	 */
	public static int calculateDescriptionSize(ViewGroup parent, int iconSize, int densityDpi) {
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW) {
			return iconSize / 19;
		} else {
			return iconSize / ((parent instanceof Gallery) ? 28 : 19);
		}
	}

	/**
	 * Same pattern for the channel count text, with divisors 16 and 25.
	 */
	private int calculateConutTextSize(ViewGroup parent, int iconSize, int densityDpi) {

		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW) {
			return iconSize / 16;
		} else {
			return iconSize / ((parent instanceof Gallery) ? 25 : 16);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = this.activity.getResources();
		Configuration configuration = resources.getConfiguration();
		boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int densityDpi = metrics.densityDpi;

		// The extra position lies past the element list, so getItem is never called for it.
		if (this.showAddMcode && position == getCount() - 1) {
			// A tagged view is an element tile and gets replaced; an untagged one is already an
			// add tile and is reused without resizing.
			if (convertView == null
					|| (convertView != null && convertView.getTag() != null)) {
				convertView = this.activity.getLayoutInflater().inflate(
						R.layout.candy_add_cs_item, null);

				calculateAndSetViewSize(parent, convertView, isLandscape);
			}
		} else {
			// Only views tagged here are reused, so an add tile is never bound as an element.
			if (convertView == null || convertView.getTag() == null) {
				convertView = this.activity.getLayoutInflater().inflate(
						R.layout.candy_channel_item, null);
				convertView.setTag("TAG");
			}
			ImageView itemIcon = (ImageView) convertView
					.findViewById(R.id.image);
			TextView itemText = (TextView) convertView
					.findViewById(R.id.text);
			ImageView itemTypeIcon = (ImageView) convertView
					.findViewById(R.id.icon);
			TextView itemChannelCount = (TextView) convertView
					.findViewById(R.id.channel_count);
			View itemTypeIconHolder = convertView
					.findViewById(R.id.icon_holder);
			View itemTypeIconHolderInner = convertView
					.findViewById(R.id.icon_holder_inner);

			AbstractElement element = this.getItem(position);
			// Sized on every bind, because the parent's size and the orientation can differ
			// between binds.
			int iconSize = calculateAndSetViewSize(parent, convertView, isLandscape);
			// The image is requested at no more than 300 px; if the fetch returns false, the
			// default thumbnail is shown.
			if (!Zenveria.getDrawableManager().fetchDrawableOnThread(
					element.imageUrl, Math.min(300, iconSize),
					itemIcon, this, false)) {
				itemIcon.setImageDrawable(defaultThumb);
			}
			itemText.setText(element.title);

			// The badge side is a sixth of the tile plus 5; for example, a 288 tile gives 48+5 =
			// 53.
			int infoContainerSize = iconSize / 6 + 5;
			if (element.isEpisode() || element.isDocument()) {
				itemTypeIcon.setVisibility(View.VISIBLE);
				itemChannelCount.setVisibility(View.GONE);
				if (element.isEpisode()) {
					if (((Episode) element).isAudio) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_audio);
					} else {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_video);
					}
				} else {
					String type = ((Document) element).getDocType();
					
					if ("pdf".equalsIgnoreCase(type)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_pdf);						
					} else if ("youtube".equalsIgnoreCase(type)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_youtube);
					} else if ("html".equalsIgnoreCase(type)) {
						// HTML documents that the database marks as YouTube get the YouTube icon.
						if (Zenveria.databaseManager.isYouTube(element.slug)) {
							itemTypeIcon.setImageResource(R.drawable.candy_icon_youtube);	
						} else {
							itemTypeIcon.setImageResource(R.drawable.candy_icon_www);
						}
					} else {
						// No icon for other types, not the one a recycled cell last showed.
						itemTypeIcon.setImageDrawable(null);
					}
				}
				
				// Clears any count ring left by a recycled channel tile.
				itemTypeIconHolderInner.setBackgroundDrawable(null);
			} else if (element.isChannel()) {
				Channel channel = (Channel) element;
				// Channels with view hint "item" show a type icon like a single item; other
				// channels show their count.
				if ("item".equals(channel.getViewHint())) {
					itemTypeIcon.setVisibility(View.VISIBLE);
					itemChannelCount.setVisibility(View.GONE);
					String hintType = channel.getViewHintType();
					if ("audio".equals(hintType)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_audio);
					} else if ("video".equals(hintType)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_video);
					} else if ("pdf".equals(hintType)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_pdf);
					} else if ("html".equals(hintType)) {
						itemTypeIcon.setImageResource(R.drawable.candy_icon_www);
					}
					itemTypeIconHolderInner.setBackgroundDrawable(null);
				} else {
					itemTypeIcon.setVisibility(View.GONE);
					itemChannelCount.setVisibility(View.VISIBLE);

					itemChannelCount.setText(channel.count + "");
					itemChannelCount.setTextSize(calculateConutTextSize(parent, iconSize, densityDpi));
					// With a 53 badge the padding is 53/10 = 5, and 53-10 = 43 > 30 draws the
					// ring; a ring needs a badge of at least 33, so a tile of at least 168.
					int countPadding = 1;
					if (infoContainerSize > 50) {
						countPadding = infoContainerSize / 10;
					}

					if (infoContainerSize - 2 * countPadding > 30) {
						itemTypeIconHolderInner
								.setBackgroundResource(R.drawable.candy_channel_count_ring);
						itemChannelCount.setPadding(countPadding, countPadding,
								countPadding, countPadding);
					} else {
						itemChannelCount.setPadding(0, 0, 0, 0);
					}
				}
			} else {
				itemTypeIcon.setVisibility(View.GONE);
				itemChannelCount.setVisibility(View.GONE);
				itemTypeIconHolderInner.setBackgroundDrawable(null);
			}

			// The info strip height and the square icon holder both use the badge size.
			setHeight(convertView.findViewById(R.id.info_container),
					infoContainerSize);
			setWidthHeight(itemTypeIconHolder, infoContainerSize,
					infoContainerSize);

			int textSize = calculateTitleSize(parent, iconSize, densityDpi);
			itemText.setTextSize(textSize);
		}

		return convertView;
	}

	/**
	 * Changes the view's existing LayoutParams, so the view must already have them from its
	 * inflated layout.
	 */
	private void setHeight(View v, int height) {
		android.view.ViewGroup.LayoutParams params = v.getLayoutParams();
		params.height = height;
		v.setLayoutParams(params);
	}

	private void setWidthHeight(View v, int width, int height) {
		android.view.ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
	}

	@Override
	public int getCount() {

		// One extra slot for the add tile, past the elements held by the superclass.
		return super.getCount() + (this.showAddMcode ? 1 : 0);
	}
}
