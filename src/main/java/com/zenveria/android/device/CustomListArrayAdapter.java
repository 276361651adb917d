/*
 * Serves a list of elements as cse_row rows and acts as its own ChannelListViewDataProvider.
 * getView points scope at the item being drawn and passes this adapter to the binder as both
 * adapter and provider. It then clears scope, so the provider getters answer only during bindView,
 * for the row being bound. With showAddMcode set, one extra last row shows the add_cs_item layout
 * instead of an element.
 */
package com.zenveria.android.device;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.pieces.Show;

import java.util.List;

public class CustomListArrayAdapter extends ArrayAdapter<AbstractElement> implements
ChannelListViewDataProvider {

	private Activity activity;
	private ChannelListViewBinder binder;
	private String activeUserName;
	private boolean isScrolling;
	/**
	 * Set only for the duration of a bindView call; outside it the provider getters see null.
	 */
	private AbstractElement scope;  ///ThreadWatch, it is only from the same thread
	private boolean showAddMcode;
	
	public CustomListArrayAdapter(Activity activity, String activeUserName, ChannelListViewBinder binder, List<AbstractElement> objects, boolean showAddMcode) {
		super(activity, 0, objects);
		this.activeUserName = activeUserName;
		this.binder = binder;
		this.activity = activity;
		this.showAddMcode  = showAddMcode;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/// if its last item and showAddMode - it is add mcode button
		if (showAddMcode && position == getCount()-1)
		{
			// Element rows carry a ViewHolder tag and the add row has none, so a recycled view of
			// the wrong kind is inflated anew.
			if (convertView == null || convertView.getTag() != null)
				convertView = activity.getLayoutInflater().inflate(R.layout.add_cs_item, null);
		}
		else
		{
			if (convertView == null || convertView.getTag() == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.cse_row, null);
				convertView.setTag(new ViewHolder(convertView));
			}
			setScope(position);
			binder.bindView(this, this, (ViewHolder)convertView.getTag());
			// Cleared after binding so that a later provider call cannot read the previous row's
			// element.
			setScope(-1);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		// For example, 4 elements with showAddMcode give 5 rows, and position 4 is the add row,
		// which getView handles before getItem could be asked for it.
		return super.getCount() + (showAddMcode ? 1 : 0);
	}
	
	public void setIsScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
		// When scrolling stops, the visible rows are bound again, now with isScrolling false.
		if (!this.isScrolling) this.notifyDataSetChanged(); 
	}
	
	
	private void setScope(int position)
	{
		if (position == -1)
			scope = null;
		else
			scope = getItem(position);
	}

	@Override
	public String getDescription() {
		return scope.description;
	}
	
	@Override
	public int getDownloadStatus() {
		// An element with no media entry counts as not downloaded.
		MediaEntry me = MediaManager.getEpisodeMediaEntry((AbstractConsumableElement)scope, false);
		return me != null ? me.getDownloadStatus() : DOWNLOADSTATE_NOTDOWNLOADED;
	}
	
	@Override
	public int getExpiriencedStatus() {
		MediaEntry me = MediaManager.getEpisodeMediaEntry((AbstractConsumableElement)scope, false);
		return me != null ? me.getExperiencedStatus() : EXPERIENCED_NONE;
	}
	
	@Override
	public String getPreloadStatus() {
		return scope instanceof AbstractDocumentEpisode  && Zenveria.dataModel.isIsPreloaded((AbstractDocumentEpisode)scope, activeUserName)? "Preloading" : null;
	}
	
	@Override
	public String getImageUrl() {
		return scope.imageUrl;
	}
	
	@Override
	public String getName() {
		return scope.title;
	}
	
	@Override
	public String getPPVModel() {
		// The casting getters assume the binder calls them only for the matching element type; any
		// other type throws ClassCastException.
		return ((AbstractDocumentEpisode)scope).ppvModel;
	}
	
	@Override
	public Long getPublished() {
		return ((AbstractDocumentEpisode)scope).getPublished();
	}
	
	@Override
	public String getShowName() {
		return ((AbstractDocumentEpisode)scope).getShowTitle();
	}
	@Override
	public int getTotalEpisodes() {
		return ((Channel)scope).count;
	}
	@Override
	public int getType() {
		// Types are checked in the order Channel, Show, Document, Episode; any other element gives
		// -1.
		return scope instanceof Channel ? AbstractElement.TYPE_CHANNEL : scope instanceof Show ? AbstractElement.TYPE_SHOW : scope instanceof Document ? AbstractElement.TYPE_DOCUMENT : scope instanceof Episode ? AbstractElement.TYPE_EPISODE : -1;
	}
	@Override
	public String getUrl() {
		return ((AbstractConsumableElement)scope).url;
	}
	
	@Override
	public int getUserRating() {
		return ((AbstractConsumableElement)scope).userRating;
	}
	
	@Override
	public boolean isAudio() {
		return scope instanceof Episode ? ((Episode)scope).isAudio : false;
	}
	@Override
	public boolean isVideo() {
		// Any Episode that is not audio counts as video.
		return scope instanceof Episode ? !((Episode)scope).isAudio : false;
	}
	
	@Override
	public boolean isPDF() {
		return scope instanceof Document ? "pdf".equalsIgnoreCase(((Document)scope).getDocType()) : false;
	}

	@Override
	public boolean isWWW() {
		// A document that is YouTube is never WWW, even when its docType is html.
		return scope instanceof Document ? !isYoutube() && "html".equalsIgnoreCase(((Document)scope).getDocType()) : false;
	}
	
	@Override
	public boolean isYoutube() {
		// A docType of youtube decides directly; otherwise the database is asked by slug.
		return scope instanceof Document ? "youtube".equalsIgnoreCase(((Document)scope).getDocType()) ? true : Zenveria.databaseManager.isYouTube(scope.slug) : false;
	}
	
	@Override
	public boolean isFavorite() {
		// Any favoriteType other than None, ignoring case, counts as favourite, a null value
		// included.
		return !"None".equalsIgnoreCase(((AbstractConsumableElement)scope).favoriteType);
	}
	
	@Override
	public boolean isPurchased() {
		return ((AbstractDocumentEpisode)scope).isPurchased;
	}
	
	@Override
	public boolean isScrolling() {
		return isScrolling;
	}
	
	@Override
	public Object getChannelViewHint() {
		// Non-channel elements get the fixed hint channel, and getChannelViewHintType gives
		// unknown for them.
		return scope instanceof Channel ? ((Channel)scope).getViewHint() : "channel";
	}

	@Override
	public String getChannelViewHintType() {
		return scope instanceof Channel ? ((Channel)scope).getViewHintType() : "unknown";
	}
}
