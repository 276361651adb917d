/*
 * Phone version of the device-specific behaviour. It hands out the layout's own list views, binds
 * rows through MobileCSECursorBinder, builds a banner that starts hidden, and names the phone
 * splash image.
 */
package com.zenveria.android.device.mobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.device.ChannelListViewBinder;
import com.zenveria.android.device.DeviceSpecificBehavoir;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;

public class MobileSpecificBehavior extends DeviceSpecificBehavoir {
	 
	/**
	 * Hides the description view completely, rather than blanking its text as the tablet version
	 * does.
	 */
	@Override
	public void adjustDescriptionViewForPopularChannels(View descView) { // HAS TO BE CALLED ONLY FOR POPULAR CHANNELS!!!!!!!!!!!!!
		descView.setVisibility(View.GONE);
	}

	/**
	 * The column count is ignored; the list is whatever view has the home id, cast to AbsListView.
	 */
	@Override
	public AbsListView getHomeScreenView(Activity a, int numColumns) {
		return (AbsListView)a.findViewById(R.id.home);
	}

	@Override
	public AbsListView getChannelScreenView(Activity a, int numColumns) {
		return (AbsListView)a.findViewById(R.id.channel);
	}
	
	@Override
	protected ChannelListViewBinder getChannelListViewBinder() {
		return new MobileCSECursorBinder();
	}

	@Override
	public View initBanner(ZenveriaActivity a, String title1, String title2, DrawableManager.SetBannerCall setBannerCall) { 
		View result;
		LayoutInflater inflater= a.getLayoutInflater();
		// The banner is inflated without a parent and kept GONE at first.
		result= inflater.inflate(R.layout.banner, null); 
		result.setVisibility (View.GONE);
				
		ImageView banner_iv = (ImageView) result.findViewById(R.id.banner_image);			
		// With a null title1 the layout's own text for banner_text1 is left as is.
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
		
		// The callback is flagged with setVisibleAfter(true) before the drawable manager receives
		// it. The task that the manager returns is stored on the activity as its banner loading
		// task.
		setBannerCall.setVisibleAfter(true);
		a.setBannerLoadingTask(Zenveria.getDrawableManager().setBanner(result, banner_iv, setBannerCall));

		return result;
	}

	@Override
	public String getSplashName() {
		return "boot-480x854.png";
	}

}
