package com.zenveria.android.device;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adds one pending row after the wrapped items while keepOnAppending is true. When that row is
 * first shown, the next page is fetched in the background.
 */
abstract public class EndlessAdapter extends AdapterWrapper
{

	private View pendingView = null;
	/**
	 * Atomic because the background task reads it; it changes on the UI thread only.
	 */
	public final AtomicBoolean keepOnAppending= new AtomicBoolean(true);

	public EndlessAdapter(ListAdapter wrapped)
	{
		super(wrapped);
	}

	/**
	 * override this to inflate your dummy row view (e.g. "Loading...")
	 */
	abstract protected View getPendingView(ViewGroup parent);

	/**
	 * called in background thread to get any needed data.
	 * 
	 * return true if append should continue (more data to get)
	 */
	abstract protected boolean cacheInBackground();

	/**
	 * merges cached data to your adapter.
	 * return true if the adapter data has changed and should be notified
	 */
	abstract protected boolean appendCachedData();

	@Override
	public int getCount()
	{
		return (keepOnAppending.get() ? super.getCount() + 1 : super.getCount());
	}

	@Override
	public int getItemViewType(int position)
	{
		// The pending row uses IGNORE_ITEM_VIEW_TYPE so it is never recycled as a data row;
		// getViewTypeCount adds one type for it.
		return (position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position));
	}

	@Override
	public int getViewTypeCount()
	{
		return (1 + super.getViewTypeCount());
	}

	/*
	 * called when cacheInBackground() fails; appending stops afterwards.
	 */
	protected boolean onException(View pendingView, Exception e)
	{
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View res = null;
		if (position == super.getCount() && keepOnAppending.get())
		{
			// A non-null pendingView means a fetch is already running, so only one AppendTask
			// exists at a time.
			if (pendingView == null)
			{
				pendingView = getPendingView(parent);
				new AppendTask().execute();
			}
			res = pendingView;
		} else
		{
			res = super.getView(position, convertView, parent);
			
		}
		return (res);
	}

	class AppendTask extends AsyncTask<Void, Void, Exception>
	{
		private boolean more;

		@Override
		protected Exception doInBackground(Void... params)
		{
			Exception exception = null;

			try
			{
				// Kept for onPostExecute, which changes the count on the UI thread.
				more = cacheInBackground();
			} catch (Exception e)
			{
				exception = e;
			}
			return exception;
		}

		@Override
		protected void onPostExecute(Exception e)
		{
			// Runs on the UI thread, so appendCachedData may touch adapter data safely.
			if (e == null)
			{
				// false removes the pending row; the list is told whenever the count changes.
				boolean countChanged = keepOnAppending.getAndSet(more) != more;
				if (appendCachedData() || countChanged)
				{
					notifyDataSetChanged();
				}
			} else
			{
				// The result of onException is ignored; appending always stops after a failure.
				onException(pendingView, e);
				keepOnAppending.set(false);
				notifyDataSetChanged();
			}
			// Clearing this allows the pending row, when shown again, to start the next fetch.
			pendingView = null;
		}
	}
}
