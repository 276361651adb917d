/*
 * Base for per-device UI behaviour: subclasses supply the splash name, banner, home and channel
 * list views and the row binder. The shared code builds the channel adapter around that binder and
 * caches icon sizes from resources. It installs the banner as a ListView header, or into an
 * AdapterAdapter for grids. It then maps clicked positions back to item indices by removing that
 * header offset.
 */
package com.zenveria.android.device;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;

import java.util.List;

public abstract class DeviceSpecificBehavoir {
	
	/**
	 * Both stay -1 until setScreenParams has run, and the icon size getters return them as they
	 * are.
	 */
	private int iconSizeCS = -1, iconSizeEpisode = -1;
	
	/**
	 * Name of the splash image for the device
	 */
	public abstract String getSplashName();

	//---------------------------------------------------------------------------------------
	/**
	 * Creates the banner view for the Home screen
	 */
	public abstract View initBanner(ZenveriaActivity activity, String title1, String title2,
			DrawableManager.SetBannerCall callObject);
	

	
	protected abstract ChannelListViewBinder getChannelListViewBinder();
	
	public BaseAdapter getChannelAdapter(Activity activity, String activeUserName, List<AbstractElement> objects, int columnsInRow, boolean showAddMcode) {
			// Each call builds a new adapter whose rows are bound by the subclass's binder.
			return new CustomListArrayAdapter(activity, activeUserName, getChannelListViewBinder(), objects, showAddMcode);
		
	}
	
	public abstract AbsListView getHomeScreenView(Activity activity, int columnsInRow);
	
	public abstract AbsListView getChannelScreenView(Activity activity, int columnsInRow);

	public final void setScreenParams(Resources res) {
		// getDimension gives pixels as a float, and the cast truncates it.
		iconSizeCS = (int)res.getDimension(R.dimen.ContentSourcesIconSize);
		iconSizeEpisode = (int)res.getDimension(R.dimen.IconSize);
	}
	
	public final int getContentSourceIconSize() {
		return iconSizeCS;
	}

	public final int getChannelEpisodeIconSize() {
		return iconSizeEpisode;
	}

	public final void setBannerAndAdapter(AdapterView<?> grid, View banner, BaseAdapter adapter) {
		// A ListView gets the banner as a header that cannot be selected; other views show it only
		// when the adapter is an AdapterAdapter. The header is added before setAdapter, which
		// older Android versions require.
		if (grid instanceof ListView) {
			((ListView)grid).addHeaderView(banner, null, false);
		} else {
			if (adapter instanceof AdapterAdapter) {
				((AdapterAdapter)adapter).setBanner(banner);
			}
		}
		((AdapterView)grid).setAdapter(adapter);
	}
	
	/**
	 * With a ListView the single header takes position 0, so position 3 is item 2. In a grid
	 * wrapped by an AdapterAdapter with 3 columns, position 5 is item 2, and taps on the header
	 * row clamp to item 0.
	 */
	public final int getRealHomeScreenItemPosition(AdapterView<?> listorgrid, int position) {
		if (listorgrid instanceof ListView)
			position--;
		else {
			if (listorgrid instanceof GridView) {
				ListAdapter adapter = ((GridView)listorgrid).getAdapter();
				if (adapter instanceof AdapterAdapter) {
					position -= ((AdapterAdapter)adapter).getNumberOfCols();
					if (position < 0) position = 0;
				}
			}
		}
		return position;
	}
	
	/**
	 * Same mapping as getRealHomeScreenItemPosition, applied to the channel screen.
	 */
	public final int getRealChannelScreenItemPosition(AdapterView<?> listorgrid, int position) {
		if (listorgrid instanceof ListView)
			position--;
		else {
			if (listorgrid instanceof GridView) {
				ListAdapter adapter = ((GridView)listorgrid).getAdapter();
				if (adapter instanceof AdapterAdapter) {
					position -= ((AdapterAdapter)adapter).getNumberOfCols();
					if (position < 0) position = 0;
				}
			}
		}
		return position;
	}

	public abstract void adjustDescriptionViewForPopularChannels(View descrView);
	
	public void reloadBannerImage(ZenveriaActivity activity, View banner, DrawableManager.SetBannerCall callObject) {
		// Does nothing unless the activity, banner and callback are all given; the task the
		// drawable manager returns is handed to the activity.
		if (activity != null && banner != null && callObject != null) {
			ImageView bannerImage = (ImageView)banner.findViewById(R.id.banner_image);
			activity.setBannerLoadingTask( Zenveria.getDrawableManager().setBanner(banner, bannerImage, callObject));
		}
	}
	
}
