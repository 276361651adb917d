/*
 * Tablet version of the device-specific behaviour. For the home and channel screens it replaces
 * the contents of a LinearLayout with a newly made GridView that has the requested number of
 * columns. Rows are bound through TabletCSECursorBinder, and the superclass's channel adapter is
 * wrapped in an AdapterAdapter with the same column count. The banner is built without being
 * hidden first, and the tablet splash image is named.
 */
package com.zenveria.android.device.tablet;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.device.AdapterAdapter;
import com.zenveria.android.device.ChannelListViewBinder;
import com.zenveria.android.device.DeviceSpecificBehavoir;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;

import java.util.List;

public class TabletSpecificBehavior extends DeviceSpecificBehavoir {

    /**
     * Keeps the description view in the layout but empties its text; descView must be a TextView.
     */
    @Override
    public void adjustDescriptionViewForPopularChannels(View descView) {
        TextView t = (TextView)descView;
        t.setText("");
    }
  	
	/**
	 * Each call clears the home container, makes it visible and adds a new full-size GridView.
	 * Calling it again therefore replaces the grid the previous call returned.
	 */
	@Override
	public AbsListView getHomeScreenView(Activity a, int numColumns) {
		LinearLayout ll = (LinearLayout)a.findViewById(R.id.home);				
		ll.removeAllViews();
		ll.setVisibility(View.VISIBLE);
		GridView gv = new GridView(a);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		gv.setNumColumns(numColumns);
		ll.addView(gv);		
		return gv;
	}	

	public void setBanner(AbsListView homeList, View banner) {
	}

	/**
	 * Same as getHomeScreenView, but for the container with the channel id.
	 */
	@Override
	public AbsListView getChannelScreenView(Activity a, int numColumns) {
		LinearLayout ll = (LinearLayout)a.findViewById(R.id.channel);
		ll.removeAllViews();
		ll.setVisibility(View.VISIBLE);
		GridView gv = new GridView(a);		
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		gv.setNumColumns(numColumns);  
		ll.addView(gv);
		
		return gv;
	}
	
	@Override
	protected ChannelListViewBinder getChannelListViewBinder() {
		return new TabletCSECursorBinder(); 
	}


	/**
	 * Unlike the phone version, the banner is not set to GONE and the callback is passed on
	 * unchanged. The drawable manager's returned task is still stored on the activity.
	 */
	@Override
	public View initBanner(ZenveriaActivity a, String title1, String title2, DrawableManager.SetBannerCall setBannerCall) {
		View result;
		LayoutInflater inflater= a.getLayoutInflater();
		result= inflater.inflate(R.layout.banner, null);
        
		ImageView banner_iv = (ImageView) result.findViewById(R.id.banner_image);			
		if (title1 != null) {
			TextView bannerTextView1 = (TextView) result.findViewById(R.id.banner_text1);
			bannerTextView1.setText(title1);
		}
			    
		TextView bannerTextView2 = (TextView) result.findViewById(R.id.banner_text2);
		if (title2 != null) {
			bannerTextView2.setText(title2);
		}else{
			bannerTextView2.setVisibility (View.GONE);			
		}
		
		a.setBannerLoadingTask(Zenveria.getDrawableManager().setBanner(result, banner_iv, setBannerCall));

		return result;
	}
	
	@Override
	public String getSplashName() {
		return "boot-1024x600.png";
	}
	
	/**
	 * The superclass adapter is built first with the same arguments. AdapterAdapter then receives
	 * it together with the column count.
	 */
	@Override
	public BaseAdapter getChannelAdapter(Activity a, String activeUserName, List<AbstractElement> objects, int columns, boolean showNewMCodeItem) {
		return new AdapterAdapter(a, super.getChannelAdapter(a, activeUserName, objects, columns, showNewMCodeItem), columns);
	}

}
