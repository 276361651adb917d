/*
 * Shows the content sources a user can bind an account to and, on a tap, opens LinkActivity for
 * the chosen one and then closes itself. The slug list is fetched from
 * Zenveria.contentSourceManager on every resume and drives the list adapter. Each row then looks
 * up the full ContentSource by its slug to show its image, title and description.
 */
package com.zenveria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.ui.DrawableManager;

import java.util.List;

public class ChooseContentSource extends Activity implements AdapterView.OnItemClickListener
{

    private ListView listView;
    private ContentSourcesAdapter adapter;
    private List<String> sourceSlugs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contentsources);
        setTitle("Choose content source");
        View loading = findViewById(R.id.loadingtext);
        listView = (ListView)findViewById(R.id.list);

        // The list is built synchronously in onResume, so the loading text is hidden at once and
        // is never shown on this screen.
        loading.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        adapter = new ContentSourcesAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    protected void onResume()
    {
        super.onResume();
        // Re-read on every resume, and the list told. Until the first read, getCount treats the
        // null list as empty.
        sourceSlugs = Zenveria.contentSourceManager.getBindableContentSourcesSlugs();
        adapter.notifyDataSetChanged();

        // Marks this screen as the drawable manager's current one; onPause sets it back to null.
        Zenveria.getDrawableManager().setCurrentlyVisible("ChooseContentSource");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Zenveria.getDrawableManager().setCurrentlyVisible(null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes sourceSlugs, the same list the adapter counts, so it matches the tapped
        // row.
        String activeSource = sourceSlugs.get(position);
        Intent intent = new Intent(this, LinkActivity.class);
        intent.putExtra("contentsource", activeSource);
        startActivity(intent);
        // finish() takes the chooser off the back stack, so going back from LinkActivity skips it.
        finish();
    }

    private class ContentSourcesAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return sourceSlugs == null ? 0 : sourceSlugs.size();
        }

        public Object getItem(int position)
        {
            // Out-of-range positions and a null list give null rather than throwing.
            return (sourceSlugs == null) ? null : ( position < sourceSlugs.size() && position >= 0 ? sourceSlugs.get(position) : null );
        }

        public long getItemId(int position)
        {
            // All rows share id 0; the click handler goes by position, not by id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused, and a new one is inflated only when the list offers none.
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.contentsources_row, null);
            }

            ContentSource source = Zenveria.contentSourceManager.getContentSourceBySlug(sourceSlugs.get(position));

            ImageView imageView = (ImageView)row.findViewById(R.id.image);
            if (imageView != null)
            {
                int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
                // When fetchDrawableOnThread returns false, the default thumbnail is set right
                // away; otherwise the image is left to that fetch.
                if (!Zenveria.getDrawableManager().fetchDrawableOnThread(source.imageUrl,  maxWidthHeight, imageView, this, false))
                {
                    imageView.setImageDrawable(DrawableManager.getDefautThumb());
                }
            }
            TextView title = (TextView)row.findViewById(R.id.title);
            title.setText(source.title);

            TextView description = (TextView)row.findViewById(R.id.description);
            description.setText(source.description);

            ImageView checkmark = (ImageView)row.findViewById(R.id.checkmark);
            // No row is marked on this screen, so the checkmark is always hidden here, unlike on
            // the add/remove screen.
            checkmark.setVisibility(View.GONE);

            return row;
        }
    }
}
