/*
 * Shows a show's recent episodes by reusing ChannelActivity and overriding how data is fetched,
 * checked in the cache and read.
 */
package com.zenveria.android;

import com.zenveria.android.pieces.AbstractElement;

import java.util.List;

public class RecentEpisodesActivity extends ChannelActivity {

    @Override
    protected void loadFromNetwork(String sourceSlug, String slug,
            String activeUser) {
        // The cached entry is dropped before the network request, so loadData later returns fresh
        // data.
        Zenveria.dataModel.removeFromCache(sourceSlug, slug, activeUser);
        Zenveria.getNetworkManager().getShowInformation(slug, sourceSlug, activeUser, 10);
    }

    @Override
    protected boolean isInCache(String sourceSlug, String slug,
            String activeUser) {
        return Zenveria.dataModel.isInDocumentsEpisodesForShowCache(sourceSlug, slug, activeUser);
    }

    @Override
    protected List<AbstractElement> loadData(String sourceSlug, String slug,
            String activeUser) {
        return Zenveria.dataModel.getDocumentsEpisodesForShow(sourceSlug, slug, activeUser);
    }
}
