/*
 * Keeps the title-sorted, in-memory list of content sources the user has added, plus a virtual
 * default source that is built on demand outside that list. fillContentSources fills the list from
 * the local database, the network or both, and a network result prunes and rewrites the database
 * rows. A default slug picks the active source. getDefaultContentSource resolves it once, loads
 * its bound users and restores the active user named in the "defaultuser" preference, caching the
 * result until the slug changes. A lookup that misses the default slug in memory rereads the
 * database once.
 */
package com.zenveria.android;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ContentSourceManager
{
    public static final String DEFAULT_SOURCE = "__zenveria__";

    private ContentSource zenveriaCS; // virtual Zenveria content source, created lazily

    private ContentSource defaultCS; // currently default (active) source
    /**
     * Set while getContentSourceBySlug rereads the database for the default slug, so the nested
     * lookup returns instead of reloading again.
     */
    private boolean alreadyInGetContentSourceBySlug = false;
    private String defaultContentSourceSlug = null; // default slug

    private ArrayList<ContentSource> contentSources = new ArrayList<ContentSource>();

    /**
     * Orders sources by title in String's natural, case-sensitive order, so "Zeta" sorts before
     * "alpha".
     */
    private Comparator<ContentSource> comparator = new Comparator<ContentSource>() {
        public int compare(ContentSource object1, ContentSource object2) {
            return object1.title.compareTo(object2.title);
        }
    };

    public ContentSourceManager()
    {
    }

    public synchronized void setDefaultContentSourceSlug(String slug)
    {
        defaultContentSourceSlug = slug;
        // Dropping the cached source makes the next getDefaultContentSource resolve the new slug
        // and reload its users.
        defaultCS = null;
    }

    public boolean isDefaultContentSourceSlug(String slug)
    {
        // TextUtils.equals treats two nulls as equal, so a null slug matches when no default is
        // set.
        return TextUtils.equals(defaultContentSourceSlug, slug);
    }

    public String getDefaultContentSourceSlug()
    {
        return defaultContentSourceSlug;
    }

    public ContentSource getContentSourceBySlug(String slug)
    {
        ContentSource retval = null;

        // DEFAULT_SOURCE is answered by the virtual source, which is built on the first request
        // and then reused; it is never looked up in contentSources.
        if (ContentSourceManager.DEFAULT_SOURCE.equals(slug))
        {
            if (zenveriaCS == null)
            {
                zenveriaCS = ContentSource.createDefaultContentSource();
            }

            retval = zenveriaCS;
        }
        else if (slug != null)
        {
            Iterator<ContentSource> iter = contentSources.iterator();
            while (iter.hasNext())
            {
                ContentSource source = iter.next();
                if (slug.equals(source.slug))
                {
                    retval = source;
                    break;
                }
            }

            // for default source try to find it deep in database
            if (retval == null && slug.equals(defaultContentSourceSlug) && !alreadyInGetContentSourceBySlug)
            {
                // Example: with default "abc" missing from memory, the flag is set, the database
                // is reread and the nested call searches again. If "abc" is still missing, the
                // nested call sees the flag, skips the reload and returns null. Slugs other than
                // the default are never reloaded.
                alreadyInGetContentSourceBySlug = true;
                fillContentSourcesFromDatabase();
                retval = getContentSourceBySlug(slug);
                alreadyInGetContentSourceBySlug = false;
            }
        }

        return retval;
    }

    /*
        * returns the default (active) content source; on first access its bound users
        * and the active user from preferences are loaded
        */
    public synchronized ContentSource getDefaultContentSource()
    {
        ContentSource retval = null;
        if (defaultCS != null)
        {
            retval = defaultCS;
        }
        else
        {
            // With no default slug set, the virtual default source is used.
            if (defaultContentSourceSlug != null)
            {
                defaultCS = getContentSourceBySlug(defaultContentSourceSlug);
            }
            else
            {
                defaultCS = getContentSourceBySlug(DEFAULT_SOURCE);
            }

            if (defaultCS != null)
            {
                // defaultCS is assigned before the active user is loaded. The
                // getDefaultContentSource call inside loadActiveUserForDefaultCSFromPreferences
                // therefore returns it at once instead of recursing, and the reentrant lock lets
                // the same thread enter again.
                defaultCS.fillBoundUsersFromDatabase();
                loadActiveUserForDefaultCSFromPreferences();
                retval = defaultCS;
            }
        }

        return retval;
    }

    public void loadActiveUserForDefaultCSFromPreferences()
    {
        // Does nothing when no "defaultuser" name was ever saved.
        String boundUser = Zenveria.getSettings().getString("defaultuser", null);
        if(boundUser != null)
        {
            // When called from getDefaultContentSource, this returns the source already cached
            // there.
            ContentSource defaultCS = getDefaultContentSource();

            Zenveria.log("[" + defaultCS.title + "] setDefaultUserForDefaultCSFromPreferences: " + defaultCS.getUserCount() + " users.");

            // Set the active user only when users exist
            if(defaultCS.getUserCount() > 0)
            {
                // setActiveUserByName may return null when no user matches; the preference is then
                // left unchanged.
                User user = defaultCS.setActiveUserByName(boundUser);
                Zenveria.log("[" + defaultCS.title + "] setDefaultUserForDefaultCSFromPreferences: Active User: in prefs=" + boundUser + " was set " + ((user != null) ? user.accountName : "null"));

                // update prefs just in case active user was not found by prefs name
                if(Zenveria.getSettings() != null && user != null)
                {
                    SharedPreferences.Editor editor = Zenveria.getSettings().edit();
                    editor.putString("defaultuser", user.accountName);
                    editor.commit();
                }
            }
        }
    }

    public void saveActiveUserForDefaultCSFromPreferences()
    {
        // Stores the active user's name under "defaultuser", the key that
        // loadActiveUserForDefaultCSFromPreferences reads back; resolving the default source may
        // first load it and its users.
        ContentSource defaultCS = getDefaultContentSource();
        if(Zenveria.getSettings() != null && defaultCS != null)
        {
            SharedPreferences.Editor editor = Zenveria.getSettings().edit();
            editor.putString("defaultuser", defaultCS.getActiveUserName());
            editor.commit();
        }
    }

    public void fillContentSourcesFromDatabase()
    {
        Cursor cursor = Zenveria.databaseManager.getContentSources();
        // Replaces the whole list with the database rows, then sorts it by title again.
        contentSources = ContentSource.ContentSources.parseContentSourcesFromDbCursor(cursor);
        addZenveriaCSIfNeeded();
        Collections.sort(contentSources, comparator);
    }

    private void addZenveriaCSIfNeeded()
    {
        // the Zenveria content source is not added to the list
    }

    public boolean isEmptyOrContainsZenveriaCSOnly()
    {
        // either it is empty or contains only the Zenveria content source
        return contentSources.isEmpty() || contentSources.size() == 1 && ContentSourceManager.DEFAULT_SOURCE.equals(contentSources.get(0).slug);
    }

    public boolean isContentSourceAdded(ContentSource source)
    {
        // Membership follows ContentSource.equals, which also decides the duplicate check in
        // addContentSource.
        return contentSources.contains(source);
    }

    public void addContentSource(ContentSource source)
    {
        // Null and duplicate sources are ignored, so adding the same source again neither doubles
        // the list nor writes it twice.
        if (source != null && !contentSources.contains(source))
        {
            contentSources.add(source);
            Collections.sort(contentSources, comparator);
            source.saveToDatabase();
        }
    }

    public void removeContentSource(ContentSource source)
    {
        if (source != null)
        {
            contentSources.remove(source);
            // The database row is removed even when the source was not in the list.
            source.removeFromDatabase();
        }
    }

    /*
      * Get list of active content sources.
      *
      * This goes to network if:
      *   - the database contained no sources or @forceNetwork is set to true
      *   - and network access is not blocked ( Zenveria.isForceOffline() )
      *
      * Returns false only in Medialite when no content source is available.
      */
    public boolean fillContentSources(boolean forceNetwork)
    {
        // With forceNetwork false, the database is read, and the network is asked only if that
        // left the list empty. With forceNetwork true, the database is skipped and the network is
        // asked. When forced offline, the database is read and the network branch below is
        // skipped, whatever forceNetwork is.
        if (!forceNetwork || Zenveria.isForceOffline())
        {
            fillContentSourcesFromDatabase();
        }

        if (!Zenveria.isForceOffline())
        {
            if (contentSources.isEmpty() || forceNetwork)
            {
                ArrayList<ContentSource> sources = Zenveria.getNetworkManager().getBoundContentSources();
                boolean loadedFromNetwork = (sources != null);
                // A null network result keeps the previous list; loadedFromNetwork then stays
                // false, so the database is neither pruned nor rewritten.
                if (sources != null)
                {
                    contentSources = sources;
                }

                // In Medialite with no sources, this returns false before any sorting, user
                // loading or database writes.
                if (contentSources.isEmpty() && Zenveria.isMedialite())
                {
                    return false;
                }

                addZenveriaCSIfNeeded();
                Collections.sort(contentSources, comparator);
                // Each source reloads its credentials; only sources with user bindings also reload
                // their bound users.
                for (ContentSource source : contentSources)
                {
                    if (source.supportsUserBindings)
                    {
                        source.loadBoundUsers();
                    }
                    source.loadCredentials();
                }

                if (loadedFromNetwork)
                {
					/* Clear the database of deleted content sources. */
                    String[] dbContentSourceSlugs = Zenveria.databaseManager.getContentSourceSlugs();
                    if (dbContentSourceSlugs != null)
                    {
                        // Example: database slugs {a, b} with a network list of {b, c} delete a,
                        // and the save loop below then writes b and c.
                        for (String dbContentSourceSlug : dbContentSourceSlugs)
                        {
                            boolean found = false;
                            for (ContentSource source : contentSources)
                            {
                                if (dbContentSourceSlug.equals(source.slug))
                                {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                            {
                                Zenveria.databaseManager.deleteContentSource(dbContentSourceSlug);
                            }
                        }
                    }

                    // save to database all those that came from network
                    for (ContentSource source : contentSources)
                    {
                        source.saveToDatabase();
                    }
                }
            } // end of 'contentSources.isEmpty() || forceNetwork'
            // Runs on every online call outside Medialite, whether or not the network branch above
            // ran.
            if (!Zenveria.isMedialite())
            {
                // refresh bound users of the Zenveria content source
                getContentSourceBySlug(ContentSourceManager.DEFAULT_SOURCE).loadBoundUsers();
            }
        }

        return true;
    }

    public int getContentSourceCount()
    {
        return contentSources.size();
    }

    public ContentSource getContentSource(int index)
    {
        // The index follows title order; an out-of-range index throws from ArrayList.get.
        return contentSources.get(index);
    }

    public List<String> getBindableContentSourcesSlugs()
    {
        ArrayList<String> result = new ArrayList<String>();

        if (Zenveria.isMedialite())
        {
            // Medialite offers only the default source, and only if it is found and supports
            // bindings.
            final ContentSource contentSource = getContentSourceBySlug(getDefaultContentSourceSlug());
            if (contentSource != null && contentSource.supportsUserBindings)
            {
                result.add(contentSource.slug);
            }
        }
        else
        {
            // Outside Medialite, the result is the bindable sources in title order with
            // DEFAULT_SOURCE appended last unless already listed, so it is never empty here.
            for (ContentSource contentSource : contentSources)
            {
                if (contentSource.supportsUserBindings)
                {
                    result.add(contentSource.slug);
                }
            }

            if (!result.contains(ContentSourceManager.DEFAULT_SOURCE))
            {
                result.add(ContentSourceManager.DEFAULT_SOURCE);
            }
        }

        return result;
    }

    public String getContentSourceNameBySlug(String contentSourceSlug)
    {
        ContentSource source = getContentSourceBySlug(contentSourceSlug);
        // Returns null when the slug resolves to no source, including a null slug.
        return (source != null) ? source.title : null;
    }
}
