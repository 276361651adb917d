/*
 * Holds one content source's descriptive fields, capability flags, saved credentials and bound
 * users, with its slug as the key for every database and network call. The nested ContentSources
 * helper maps a source to database column values and back from a Cursor, and builds sources from
 * SAX attributes. Reading from a cursor closes it before each source runs its own queries for
 * binding methods, bound users and credentials. The bound-user list and the cached active user are
 * shared by most instance methods, and each change of active user is written through the database
 * manager so it survives a reload.
 */
package com.zenveria.android.pieces;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.utils.Hasher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimerTask;

import org.xml.sax.Attributes;

/**
 * Two instances count as equal when their slugs match, whatever their other fields hold.
 */
public class ContentSource {

    /**
     * Stored only through saveLogin, written to the LOGIN column only when non-null, and reloaded
     * by loadCredentials only when usernameRequired is set.
     */
    private String login;

    /**
     * Holds the result of Hasher.getHashFromString, not the password itself, so checkPassword
     * hashes its argument and compares the two hashes.
     */
    private String passwordHash;

    /**
     * The binding method constants are the strings kept in bindingMethods and written one database
     * row each; supportBindingMethod matches them exactly, case included.
     */
    public static final String BINDINGMETHOD_NONE = "None";

    public static final String BINDINGMETHOD_ASSOCIATIONCODE = "AssociationCode";

    public static final String BINDINGMETHOD_SERIALNUMBER = "SerialNumber";

    public static final String BINDINGMETHOD_PIN = "Pin";

    public static final String BINDINGMETHOD_USERNAME = "Username";

    public static final String BINDINGMETHOD_USERNAMEPIN = "UsernamePin";

    public static final String BINDINGMETHOD_USERNAMEPASSWORDPIN = "UsernamePasswordPin";

    public static final String BINDINGMETHOD_USERNAMEPASSWORD = "UsernamePassword";

    public static final String BINDINGMETHOD_PASSWORD = "Password";

    /**
     * Compared case-sensitively by parseSettingsFromAttributes, so only "on" turns a preload
     * setting on.
     */
    public static final String ON = "on";

    public static final String TRUE = "true";

    /**
     * Compared case-sensitively by parseDynamicSettingsFromAttributes, so only "yes" turns either
     * dynamic setting on.
     */
    public static final String YES = "yes";

    public String title;

    public String description;

    public String slug;

    public String provider;

    public String imageUrl = null;

    public String mCode = null;

    /**
     * Private and read through requiresAuthentication(); only the parsers and
     * createDefaultContentSource set it.
     */
    private boolean requiresAuthentication = false;

    /**
     * Not included in toContentValues, so a source read back from the database starts with this
     * false.
     */
    public boolean authenticated = false;

    /**
     * When false and no users are bound, isRequireBinding reports true.
     */
    public boolean allowsUnboundUsers = true;

    public boolean supportsUserBindings = true;
    
    public boolean usernameRequired = false;

    public boolean passwordRequired = false;

    public boolean passwordEncryptionRequired = false;

    public String encryptionType = null;
    
    public String encryptionKey = null;
    
    public String encryptionKeyType = null;

    public boolean isUserRemovable = false;

    public boolean supportsRatings = false;

    public boolean supportsFavorites = false;

    public boolean supportsSubscriptions = false;

    public boolean supportsExperiences = false;
    
    public boolean contentCachingAllowed = false;

    /**
     * Stays -1 for sources built by parseFromAttributes, since that parser never sets it; the
     * database keeps it as a long.
     */
    public long lastUpdated = -1;
    
    public boolean isSearchable = false;
    
    public boolean postImpressionON = false;
    
    public boolean autoPreloadAudio = false;
    
    public boolean autoPreloadVideo = false;
    
    public boolean autoPreloadPDF = false;
    
    /**
     * These two are set only by parseDynamicSettingsFromAttributes or by reading a stored row, and
     * otherwise stay false.
     */
    public boolean promptForCustomSource;
    public boolean addContentSourceMethodAtRoot;

    /**
     * addBindingMethod appends without checking, so duplicates are possible; saveToDatabase
     * rewrites the stored rows from this list in order.
     */
    private LinkedList<String> bindingMethods = new LinkedList<String>();

    /**
     * Final, so its contents are swapped in place by updateUsers; order matters because the first
     * user is the fallback active user.
     */
    private final LinkedList<User> boundUsers = new LinkedList<User>();

    /**
     * Returned by getActiveUserName when no user is active, so callers always get a non-null name.
     */
    public static final String DEFAULT_USER = "app_context_system";

    /**
     * Cached choice, possibly null; getActiveUser fills it lazily from the stored active-user
     * name.
     */
    private User activeUser;

    /**
     * True once at least one method has been added or loaded from the database.
     */
    public boolean supportBindingMethods() {
        return bindingMethods.size() != 0;
    }

    public boolean supportBindingMethod(String bindingMethodConstant) {
        return bindingMethods.contains(bindingMethodConstant);
    }

    /**
     * Groups the database column names with the conversions between a ContentSource and a row, a
     * cursor or XML attributes; it holds only static members.
     */
    public abstract static class ContentSources {

        /**
         * These constants are database column keys; the XML parsers read camel-case attribute
         * names, which match the column names only for the two dynamic settings.
         */
        public static final String TITLE = "title";

        public static final String DESCRIPTION = "description";

        public static final String SLUG = "slug";

        public static final String PROVIDER = "provider";

        public static final String IMAGEURL = "imageurl";
        
        public static final String MCODE = "mcode";

        public static final String REQUIRES_AUTHENTICATION = "requiresauth";

        public static final String ALLOWS_UNBOUND_USERS = "allowsunboundusers";

        public static final String SUPPORTS_USER_BINDINGS = "supportsuserbindings";

        public static final String USER_NAME_REQUIRED = "usernamerequired";

        public static final String PASSWORD_REQUIRED = "passwordrequired";

        public static final String PASSWORD_ENCRYPTION_REQUIRED = "passwordencryptionrequired";

        public static final String ENCRYPTION_TYPE = "encryptiontype";
        
        public static final String ENCRYPTION_KEY = "encryptionkey";

        public static final String ENCRYPTION_KEY_TYPE = "encryptionkeytype";
        
        public static final String IS_USER_REMOVABLE = "isuserremovable";

        public static final String SUPPORTS_RATINGS = "supportsratings";

        public static final String SUPPORTS_FAVORITES = "supportsfavorites";

        public static final String SUPPORTS_SUBSCRIPTIONS = "supportssubscriptions";

        public static final String SUPPORTS_EXPERIENCES = "supportsexperiences";

        public static final String CONTENT_CACHING_ALLOWED = "contentcachingallowed";

        public static final String ACTIVE_USER = "active_user";

        public static final String LAST_UPDATED = "lastupdated";
        
        public static final String IS_SEARCHABLE = "issearchable";
        
        public static final String POST_IMPRESSIONS = "postimpressions";
        
        public static final String AUTO_PRELOAD_AUDIO = "autopreloadaudio";
        
        public static final String AUTO_PRELOAD_VIDEO = "autopreloadvideo";
        
        public static final String AUTO_PRELOAD_PDF = "autopreloadpdf";
        
        public static final String PROMPT_FOR_CUSTOM_SOURCE = "promptForCustomSource";
        
        public static final String ADD_CONTENT_SOURCE_METHOD_AT_ROOT = "addContentSourceMethodAtRoot";

        public static final String PASSWORD_HASH = "password_hash";

        public static final String LOGIN = "login";
        
        /**
         * The first six flags go in as 1 or 0 and the remaining flags as booleans; authenticated
         * and the active user are not part of the row, the active user being stored separately by
         * saveActiveUserForCS.
         */
        public static ContentValues toContentValues(ContentSource cs) {
            ContentValues values = new ContentValues();
            values.put(SLUG, cs.slug);
            values.put(MCODE, cs.mCode);
            values.put(TITLE, cs.title);
            values.put(DESCRIPTION, cs.description);
            values.put(PROVIDER, cs.provider);
            values.put(IMAGEURL, cs.imageUrl);
            // Uses the accessor rather than the field, the same value either way.
            values.put(REQUIRES_AUTHENTICATION, cs.requiresAuthentication() ? 1:0);
            values.put(ALLOWS_UNBOUND_USERS, cs.allowsUnboundUsers ? 1:0);
            values.put(SUPPORTS_USER_BINDINGS, cs.supportsUserBindings ? 1:0);
            values.put(USER_NAME_REQUIRED, cs.usernameRequired ? 1:0);
            values.put(PASSWORD_REQUIRED, cs.passwordRequired ? 1:0);
            values.put(PASSWORD_ENCRYPTION_REQUIRED, cs.passwordEncryptionRequired ? 1:0);
            values.put(ENCRYPTION_TYPE, cs.encryptionType);
            values.put(ENCRYPTION_KEY, cs.encryptionKey);
            values.put(ENCRYPTION_KEY_TYPE, cs.encryptionKeyType);
            values.put(IS_USER_REMOVABLE, cs.isUserRemovable);
            values.put(IS_SEARCHABLE, cs.isSearchable);
            values.put(SUPPORTS_RATINGS, cs.supportsRatings);
            values.put(SUPPORTS_FAVORITES, cs.supportsFavorites);
            values.put(SUPPORTS_SUBSCRIPTIONS, cs.supportsSubscriptions);
            values.put(SUPPORTS_EXPERIENCES, cs.supportsExperiences);
            values.put(CONTENT_CACHING_ALLOWED, cs.contentCachingAllowed);
            values.put(LAST_UPDATED, cs.lastUpdated);
            values.put(POST_IMPRESSIONS, cs.postImpressionON);
            values.put(AUTO_PRELOAD_AUDIO, cs.autoPreloadAudio);
            values.put(AUTO_PRELOAD_VIDEO, cs.autoPreloadVideo);
            values.put(AUTO_PRELOAD_PDF, cs.autoPreloadPDF);
            values.put(PROMPT_FOR_CUSTOM_SOURCE, cs.promptForCustomSource);
            values.put(ADD_CONTENT_SOURCE_METHOD_AT_ROOT, cs.addContentSourceMethodAtRoot);
            // Leaving a null hash or login out of the values means no key is written for it at
            // all, rather than a null.
            if (cs.passwordHash != null)
                values.put(PASSWORD_HASH, cs.passwordHash);
            if (cs.login != null)
                values.put(LOGIN, cs.login);
            return values;
        }
        
        /**
         * Returns null for a null cursor and an empty list for a cursor with no rows; every
         * non-null cursor is closed before returning.
         */
        public static ArrayList<ContentSource> parseContentSourcesFromDbCursor(Cursor cursor) {
            if (cursor == null) {
                return null;
            }
            ArrayList<ContentSource> result = new ArrayList<ContentSource>();
            // The cursor is closed here too, so callers never close it themselves in either path.
            if (cursor.getCount() == 0) {
                cursor.close();
                return result;
            }
            // Column indexes are looked up once before the loop and reused for every row.
            int idxTitle = cursor.getColumnIndex(TITLE);
            int idxDescription = cursor.getColumnIndex(DESCRIPTION);
            int idxSlug = cursor.getColumnIndex(SLUG);
            int idxProvider = cursor.getColumnIndex(PROVIDER);
            int idxImageUrl = cursor.getColumnIndex(IMAGEURL);
            int idxMCode = cursor.getColumnIndex(MCODE);
            int idxRequiresAuthentication = cursor.getColumnIndex(REQUIRES_AUTHENTICATION);
            int idxAllowsUnboundUsers = cursor.getColumnIndex(ALLOWS_UNBOUND_USERS);
            int idxSupportsUserBindings = cursor.getColumnIndex(SUPPORTS_USER_BINDINGS);
            int idxUsernameRequired = cursor.getColumnIndex(USER_NAME_REQUIRED);
            int idxPasswordRequired = cursor.getColumnIndex(PASSWORD_REQUIRED);
            int idxPasswordEncryptionRequired = cursor.getColumnIndex(PASSWORD_ENCRYPTION_REQUIRED);
            int idxEncryptionType = cursor.getColumnIndex(ENCRYPTION_TYPE);
            int idxEncryptionKey = cursor.getColumnIndex(ENCRYPTION_KEY);
            int idxEncryptionKeyType = cursor.getColumnIndex(ENCRYPTION_KEY_TYPE);
            int idxIsUserRemovable = cursor.getColumnIndex(IS_USER_REMOVABLE);
            int idxSupportsRatings = cursor.getColumnIndex(SUPPORTS_RATINGS);
            int idxSupportsFavorites = cursor.getColumnIndex(SUPPORTS_FAVORITES);
            int idxSupportsSubscriptions = cursor.getColumnIndex(SUPPORTS_SUBSCRIPTIONS);
            int idxSupportsExperiences = cursor.getColumnIndex(SUPPORTS_EXPERIENCES);
            int idxContentCachingAllowed = cursor.getColumnIndex(CONTENT_CACHING_ALLOWED);
            int idxLastUpdated = cursor.getColumnIndex(LAST_UPDATED);
            int idxIsSearchable = cursor.getColumnIndex(IS_SEARCHABLE);
            int idxPostImpr = cursor.getColumnIndex(POST_IMPRESSIONS);
            int idxAutoPreloadAudio = cursor.getColumnIndex(AUTO_PRELOAD_AUDIO);
            int idxAutoPreloadVideo = cursor.getColumnIndex(AUTO_PRELOAD_VIDEO);
            int idxAutoPreloadPDF = cursor.getColumnIndex(AUTO_PRELOAD_PDF);
            int idxPromptForCustomSource = cursor.getColumnIndex(PROMPT_FOR_CUSTOM_SOURCE);
            int idxAddContentSourceMethodAtRoot = cursor.getColumnIndex(ADD_CONTENT_SOURCE_METHOD_AT_ROOT);
            int idxPasswordHash = cursor.getColumnIndex(PASSWORD_HASH);
            int idxLogin = cursor.getColumnIndex(LOGIN);
            // moveToNext starts from the position before the first row, so all rows are read; for
            // two rows the list gets two sources in cursor order.
            while (cursor.moveToNext()) {
                ContentSource cs = new ContentSource();
                cs.title = cursor.getString(idxTitle);
                cs.description = cursor.getString(idxDescription);
                cs.slug = cursor.getString(idxSlug);
                cs.provider = cursor.getString(idxProvider);
                cs.imageUrl = cursor.getString(idxImageUrl);
                cs.mCode = cursor.getString(idxMCode);
                // Only a stored value of exactly 1 reads as true; 0, 2 or any other integer gives
                // false.
                cs.requiresAuthentication = cursor.getInt(idxRequiresAuthentication) == 1;
                cs.allowsUnboundUsers = cursor.getInt(idxAllowsUnboundUsers) == 1;
                cs.supportsUserBindings = cursor.getInt(idxSupportsUserBindings) == 1;
                cs.usernameRequired = cursor.getInt(idxUsernameRequired) == 1;
                cs.passwordRequired = cursor.getInt(idxPasswordRequired) == 1;
                cs.passwordEncryptionRequired = cursor.getInt(idxPasswordEncryptionRequired) == 1;
                cs.encryptionType = cursor.getString(idxEncryptionType);
                cs.encryptionKey = cursor.getString(idxEncryptionKey);
                cs.encryptionKeyType = cursor.getString(idxEncryptionKeyType);
                cs.isUserRemovable = cursor.getInt(idxIsUserRemovable) == 1;
                cs.supportsRatings = cursor.getInt(idxSupportsRatings) == 1;
                cs.supportsFavorites = cursor.getInt(idxSupportsFavorites) == 1;
                cs.supportsSubscriptions = cursor.getInt(idxSupportsSubscriptions) == 1;
                cs.supportsExperiences = cursor.getInt(idxSupportsExperiences) == 1;
                cs.contentCachingAllowed = cursor.getInt(idxContentCachingAllowed) == 1;
                cs.lastUpdated = cursor.getLong(idxLastUpdated);
                cs.isSearchable = cursor.getInt(idxIsSearchable) == 1;
                cs.postImpressionON = cursor.getInt(idxPostImpr) == 1;
                cs.autoPreloadAudio = cursor.getInt(idxAutoPreloadAudio) == 1;
                cs.autoPreloadVideo = cursor.getInt(idxAutoPreloadVideo) == 1;
                cs.autoPreloadPDF = cursor.getInt(idxAutoPreloadPDF) == 1;
                cs.promptForCustomSource = cursor.getInt(idxPromptForCustomSource) == 1;
                cs.addContentSourceMethodAtRoot = cursor.getInt(idxAddContentSourceMethodAtRoot) == 1;
                cs.passwordHash = cursor.getString(idxPasswordHash);
                cs.login = cursor.getString(idxLogin);
                result.add(cs);
            }
            // Closed before the loop below because each per-source call opens its own database
            // queries.
            cursor.close();
            // Order matters: credentials depend on passwordRequired and usernameRequired read
            // above, and fillBoundUsersFromDatabase also restores the stored active user for each
            // source.
            for (ContentSource contentSource : result) {
                contentSource.fillBindingMethodsFromDatabase();
                contentSource.fillBoundUsersFromDatabase();
                contentSource.loadCredentials();
            }
            return result;
        }
        
        /**
         * A missing attribute yields null, which never equals "true", so absent flags become
         * false, including allowsUnboundUsers and supportsUserBindings, which default to true on a
         * new instance.
         */
        public static ContentSource parseFromAttributes(Attributes atts) {
            ContentSource contentSource = new ContentSource();
            contentSource.title = atts.getValue("title");
            contentSource.description = atts.getValue("description");
            contentSource.slug = atts.getValue("slug");
            contentSource.provider = atts.getValue("provider");
            contentSource.imageUrl = atts.getValue("imageUrl");

            contentSource.mCode = atts.getValue("mcode");
            // Compared ignoring case, so "TRUE" counts here, while the flags below need exactly
            // "true".
            contentSource.requiresAuthentication = "true".equalsIgnoreCase(atts.getValue("requiresAuthentication"));
            contentSource.authenticated = "true".equals(atts.getValue("authenticated"));
            contentSource.allowsUnboundUsers = "true".equals(atts.getValue("allowsUnboundUsers"));
            contentSource.supportsUserBindings = "true".equals(atts.getValue("supportsUserBindings"));
            contentSource.usernameRequired = "true".equals(atts.getValue("usernameRequired"));
            contentSource.passwordRequired = "true".equals(atts.getValue("passwordRequired"));
            contentSource.passwordEncryptionRequired = "true".equals(atts.getValue("passwordEncryptionRequired"));
            contentSource.encryptionType = atts.getValue("encryptionType");
            contentSource.encryptionKey = atts.getValue("encryptionKey");
            contentSource.encryptionKeyType = atts.getValue("encryptionKeyType");
            contentSource.isUserRemovable = "true".equals(atts.getValue("isUserRemovable"));
            contentSource.supportsRatings = "true".equals(atts.getValue("supportsRatings"));
            contentSource.supportsFavorites = "true".equals(atts.getValue("supportsFavorites"));
            contentSource.supportsSubscriptions = "true".equals(atts.getValue("supportsSubscriptions"));
            contentSource.supportsExperiences = "true".equals(atts.getValue("supportsExperiences"));
            contentSource.contentCachingAllowed = "true".equals(atts.getValue("contentCachingAllowed"));
            contentSource.isSearchable = "true".equals(atts.getValue("isSearchable"));
            
            // The plural attribute wins when both are present; the singular is read only when the
            // plural is missing, so postImpression="true" alone still gives true.
            String postImprVal = atts.getValue("postImpressions");
            if (postImprVal == null) {
                postImprVal = atts.getValue("postImpression");
            }
            contentSource.postImpressionON = "true".equals(postImprVal);
            
            return contentSource;
        }
        
        /**
         * Overwrites all three preload flags on dest: each is true only for the exact value "on",
         * so a missing attribute clears a flag set earlier.
         */
        public static void parseSettingsFromAttributes(ContentSource dest, Attributes atts) {
            dest.autoPreloadAudio = ON.equals(atts.getValue("autoPreloadAudio"));
            dest.autoPreloadVideo = ON.equals(atts.getValue("autoPreloadVideo"));
            dest.autoPreloadPDF = ON.equals(atts.getValue("autoPreloadPDF"));
        }
        
        /**
         * Both flags are overwritten on dest and are true only for the exact value "yes".
         */
        public static void parseDynamicSettingsFromAttributes(ContentSource dest, Attributes atts) {
            final String promptForCustomSource = atts.getValue("promptForCustomSource");
            dest.promptForCustomSource = YES.equals(promptForCustomSource);
            final String addContentSourceMethodAtRoot = atts.getValue("addContentSourceMethodAtRoot");
            dest.addContentSourceMethodAtRoot = YES.equals(addContentSourceMethodAtRoot);
        }
    }

    /**
     * Builds the built-in source, with authentication not required and already marked
     * authenticated so canLoginSource and canLogoutSource both return false; it has no binding
     * methods or bound users and keeps lastUpdated at -1.
     */
    public static ContentSource createDefaultContentSource() {
        ContentSource cs = new ContentSource();
        cs.title = "Zenveria";
        cs.description = "Zenveria Channels";
        cs.slug = "__zenveria__";
        cs.provider = "Zenveria";
        
        cs.imageUrl = "http://static.provider.example/rokuImages/ProviderIcon.png";
        
        cs.mCode = null;
        cs.requiresAuthentication = false;
        cs.authenticated = true;
        cs.allowsUnboundUsers = true;
        cs.supportsUserBindings = true;
        cs.usernameRequired = false;
        cs.passwordRequired = false;
        cs.passwordEncryptionRequired = false;
        cs.encryptionType = null;
        cs.encryptionKey = null;
        cs.encryptionKeyType = null;
        cs.isUserRemovable = false;
        cs.supportsRatings = true;
        cs.supportsFavorites = true;
        cs.supportsSubscriptions = true;
        cs.supportsExperiences = true;
        cs.contentCachingAllowed = true;
        cs.isSearchable = true;
        cs.postImpressionON = true;
        cs.autoPreloadAudio = false;
        cs.autoPreloadVideo = false;
        cs.autoPreloadPDF = false;
        return cs;
    }

    /**
     * Reads the activeUser field directly, not getActiveUser, so a stored active user not yet
     * resolved does not block a login.
     */
    public boolean canLoginUser() {
        return supportsUserBindings && activeUser == null;
    }

    public boolean canLogoutUser() {
        return activeUser != null;
    }

    /**
     * Source-level login applies only when authentication is required and not yet done.
     */
    public boolean canLoginSource() {
        return requiresAuthentication() && !authenticated;
    }

    public boolean canLogoutSource() {
        return requiresAuthentication() && authenticated;
    }

    public void addBindingMethod(String bindingMethod) {
        bindingMethods.add(bindingMethod);
    }

    /**
     * For example, allowsUnboundUsers false with no bound users gives true; one bound user makes
     * it false.
     */
    public boolean isRequireBinding() {
        return !allowsUnboundUsers && boundUsers.isEmpty();
    }

    /**
     * Replaces the bound users with the network list and saves each; the active user is kept only
     * if it appears in that list, and no active-user name is written here.
     */
    public void loadBoundUsers() {
        updateUsers(Zenveria.getNetworkManager().getContentSourceBoundUsers(slug));
        for (User user : boundUsers) {
            user.saveToDatabase();
        }
    }

    /**
     * Persists the whole source through saveToDatabase, not just the login.
     */
    public void saveLogin(String login) {
        this.login = login;
        saveToDatabase();
    }
    
    /**
     * A source with no stored login never matches, not even a null argument.
     */
    public boolean checkLogin(String login) {
        return this.login != null && this.login.equals(login);
    }
    
    /**
     * Only the hash is kept; the whole source is then saved so the PASSWORD_HASH column is
     * written.
     */
    public void savePassword(String password) {
        passwordHash = Hasher.getHashFromString(password);
        saveToDatabase();
    }
    
    public boolean checkPassword(String password) {
        return passwordHash != null && passwordHash.equals(Hasher.getHashFromString(password));
    }
    
    /**
     * Tries an update first and inserts only when no row was updated, so one call handles both new
     * and existing sources.
     */
    public void saveToDatabase() {
        if (Zenveria.databaseManager.updateContentSource(this) == 0) {
            Zenveria.databaseManager.createContentSource(this);
        }
        // Deleting before writing makes the stored binding methods mirror the in-memory list,
        // including removals.
        Zenveria.databaseManager.deleteBindingMethods(slug);
        // getActiveUser may resolve a fallback user and store it itself before this write.
        Zenveria.databaseManager.saveActiveUserForCS(slug, getActiveUser());
        Iterator<String> iter = bindingMethods.iterator();
        while (iter.hasNext()) {
            String bindingMethod = iter.next();
            Zenveria.databaseManager.createBindingMethod(slug, bindingMethod);
        }
    }

    /**
     * Deletes by slug only; this object's fields and lists are left as they are.
     */
    public void removeFromDatabase() {
        Zenveria.databaseManager.deleteContentSource(slug);
    }

    /**
     * Clearing first means a null cursor leaves the list empty rather than stale; rows with a null
     * method are skipped.
     */
    public void fillBindingMethodsFromDatabase() {
        bindingMethods.clear();
        Cursor cursor = Zenveria.databaseManager.getBindingMethods(slug);
        if (cursor == null) {
            return;
        }
        int idxBindingMethod = cursor.getColumnIndex("method");
        while (cursor.moveToNext()) {
            String method = cursor.getString(idxBindingMethod);
            if (method != null) {
                bindingMethods.add(method);
            }
        }
        cursor.close();
    }

    /**
     * With users bound, resolving the active user here may pick and store the first user as
     * active.
     */
    public boolean needsToAuthBoundUser() {
        if (boundUsers.isEmpty()) {
            return false;
        }
        User user = getActiveUser();
        if (user != null)
            return (user.requiresAuthentication() && !user.isAuthenticated());
        return false;
    }

    /**
     * Compares slugs only; an argument whose slug is null is never equal, even to a source whose
     * slug is also null.
     */
    public boolean equals(Object o) {
        final ContentSource cs = (ContentSource) o;
        return (cs != null && cs.slug != null) ? cs.slug.equals(slug)
                : false;
    }

    /**
     * Only title and slug are printed.
     */
    public String toString() {
        StringBuffer str = new StringBuffer(50);
        str.append("ContentSource[title=").append(title).append(",slug=")
                .append(slug).append(']');
        return str.toString();
    }

    /**
     * Returns the cached user if set; otherwise looks up the stored name among bound users. With
     * users a and b and stored name "b", b is returned without a write; with stored name "c" or
     * none, a becomes active and is stored. With no bound users the result is null.
     */
    public User getActiveUser() {
        if (activeUser != null) {
            return activeUser;
        }
        if (!boundUsers.isEmpty()) {
            String activeUserName = Zenveria.databaseManager.getActiveUserNameForCS(slug);
            User newActive = null;
            if (activeUserName != null) {
                Iterator<User> iter = boundUsers.iterator();
                while (iter.hasNext()) {
                    User user = iter.next();
                    if (activeUserName.equals(user.accountName)) {
                        newActive = user;
                        break;
                    }
                }
            }
            if (newActive != null) {
                activeUser = newActive;
            } else {
                setActiveUser(boundUsers.getFirst());
            }
        }
        return activeUser;
    }

    /**
     * Keeps the cached field and the stored active-user name in step; a null user is stored as
     * well.
     */
    private void setActiveUser(User user) {
        activeUser = user;
        Zenveria.databaseManager.saveActiveUserForCS(slug, activeUser);
    }

    /**
     * Never returns null, so callers can compare names directly.
     */
    public String getActiveUserName() {
        User u = getActiveUser();
        return u != null ? u.accountName : DEFAULT_USER;
    }

    /**
     * Linear scan by accountName; a null name or no match returns null.
     */
    public User getUserByName(String userName) {
        if (userName != null) {
            for (int i = 0; i < boundUsers.size(); i++) {
                User user = boundUsers.get(i);
                if (userName.equals(user.accountName)) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing for a null episode slug or an unknown user; the final true marks an episode,
     * where the show variant passes false.
     */
    public void subscribeUserForEpisode(String episodeSlug, String userName) {
        if (episodeSlug == null) {
            return;
        }
        final User user = getUserByName(userName);
        if (user == null) {
            return;
        }
        Zenveria.getNetworkManager().subscribe(slug, user.accountName,
                episodeSlug, null, true);
        // The user's lastUpdated is reset to -1 and saved after the subscribe request is sent.
        user.setLastUpdated(-1L);
        user.saveToDatabase();
    }

    public void subscribeUserForShow(String showSlug, String userName) {
        if (showSlug == null) {
            return;
        }
        final User user = getUserByName(userName);
        if (user == null) {
            return;
        }
        Zenveria.getNetworkManager().subscribe(slug, user.accountName,
                showSlug, null, false);
        user.setLastUpdated(-1L);
        user.saveToDatabase();
    }

    /**
     * Reads the stored active-user name, reloads the users, then applies that name; an unmatched
     * name keeps whatever updateUsers left, and an empty list clears and stores a null active
     * user.
     */
    public void fillBoundUsersFromDatabase() {
        final String activeUserName = Zenveria.databaseManager.getActiveUserNameForCS(slug);
        updateUsers(Zenveria.databaseManager.getBoundUsersForContentSource(slug));
        setActiveUserByName(activeUserName);
    }
    
    /**
     * Synchronized so the active-user lookup and the list swap happen together; updatedInfo must
     * not be null.
     */
    private synchronized void updateUsers(ArrayList<User> updatedInfo) {
        if (activeUser != null) {
            // indexOf relies on User equality, so the matching fresh instance from the new list
            // replaces the cached one and carries its updated data; a user missing from the list
            // is dropped as active.
            final int index = updatedInfo.indexOf(activeUser);
            if (index >= 0) {
                activeUser = updatedInfo.get(index);
            } else {
                activeUser = null;
            }
        }
        boundUsers.clear();
        boundUsers.addAll(updatedInfo);
    }

    /**
     * With forceNetwork the stored list is not read first; the network list is also fetched when
     * the stored list is empty. Stored users missing from the fetched list are deleted and the
     * fetched ones saved over theirs, keeping their stored PIN and password hashes, so the database
     * ends up holding exactly the fetched users.
     */
    public void fillBoundUsers(boolean forceNetwork) {
        if (!forceNetwork) {
            fillBoundUsersFromDatabase();
        }
        // When the stored list was read and was not empty, this whole network step is skipped.
        if (boundUsers.isEmpty() || forceNetwork) {
            updateUsers(Zenveria.getNetworkManager().getContentSourceBoundUsers(slug));
            for (User stored : Zenveria.databaseManager.getBoundUsersForContentSource(slug)) {
                // contains uses User equality, so a stored user matching a fetched one is kept and
                // then overwritten below.
                if (!boundUsers.contains(stored)) {
                    stored.removeFromDatabase();
                }
            }
            Iterator<User> iter = boundUsers.iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                user.saveToDatabase();
            }
        }
        // Re-applies the stored active-user name after any refresh, which also clears
        // authentication on the other users.
        String activeUserName = Zenveria.databaseManager
                .getActiveUserNameForCS(slug);
        setActiveUserByName(activeUserName);
    }

    public int getUserCount() {
        return boundUsers.size();
    }

    /**
     * The user leaves the list and the database right away, and the first remaining user becomes
     * active whichever user was removed, or none if the list is empty. The network unbind runs
     * later on networkTimer after 1 ms, so the caller does not wait on it.
     */
    public void unlinkBoundUser(final User user) {
        boundUsers.remove(user);

        Zenveria.databaseManager.deleteBoundUser(user.accountName,
                user.contentSourceSlug);

        if (boundUsers.size() > 0) {
            setActiveUser(boundUsers.getFirst());
        } else {
            setActiveUser(null);
        }
        
        Zenveria.networkTimer.schedule(new TimerTask() {
            public void run() {
                Zenveria.getNetworkManager().unbindContentSourceUser(
                        user.contentSourceSlug, user.accountName);
                
            }
        }, 1L);
    }

    /**
     * An empty list clears and stores the active user. Otherwise a matching name becomes active; a
     * null or unmatched name leaves the current choice. With users a and b, "b" makes b active,
     * sets a unauthenticated and saves both.
     */
    public User setActiveUserByName(String username) {
        if (boundUsers.isEmpty()) {
            setActiveUser(null);
        } else {
            if (username != null) {
                for (int i = 0; i < boundUsers.size(); i++) {
                    final User usr = boundUsers.get(i);
                    if (username.equals(usr.accountName)) {
                        setActiveUser(usr);
                        break;
                    }
                }
            }
            // Skipped when no user is active, so no authentication is cleared and nothing is
            // saved.
            if (activeUser != null) {
                final Iterator<User> iter = boundUsers.iterator();
                while (iter.hasNext()) {
                    final User u = iter.next();
                    if (activeUser != u) {
                        u.setAuthenticated(false);
                    }
                    u.saveToDatabase();
                }
            }
        }
        return activeUser;
    }

    public void setActiveUserNone() {
        setActiveUser(null);
    }

    /**
     * LinkedList.get throws IndexOutOfBoundsException for a position outside 0 to getUserCount() -
     * 1.
     */
    public User getBoundUserAt(int position) {
        return boundUsers.get(position);
    }

    /**
     * Local cleanup runs only when the server replies "ok": the episode row, its media file and
     * descriptor when a media entry exists, and the cached parent entry. Any other reply returns
     * false and changes nothing locally.
     */
    public static boolean unsubscribeUserFromEpisode(Episode episode) {
        final String postResponse = Zenveria
                .getNetworkManager()
                .unsubscribe(episode.contentSourceSlug, episode.getUser(),
                        episode.slug, true);

        if ("ok".equals(postResponse)) {
            // Remove from system database
            Zenveria.databaseManager
                    .deleteChannelDocEpisode(episode.slug,
                            episode.contentSourceSlug, episode.getUser());

            // Remove media from file system as needed
            final MediaEntry entry = MediaManager.getEpisodeMediaEntry(episode,
                    false);
            if (entry != null) {
                entry.deleteFile();
                MediaManager.eraseEpisodeMediaDescriptor( episode.contentSourceSlug,
                        episode.slug,
                        episode.getUser(),
                        AbstractElement.TYPE_EPISODE);
            }

            Zenveria.dataModel.removeFromCache(episode.contentSourceSlug,
                    episode.parentSlug, episode.getUser());

            return true;
        }

        return false;
    }

    /**
     * A null subscription slug returns true without any request; on an "ok" reply the show's
     * stored episodes and its cache entry are removed.
     */
    public boolean unsubscribeUserFromShow(final String userContext,
            final String subscriptionSlug) {

        // base case
        if (subscriptionSlug == null) {
            return true;
        }

        final String postResponse = Zenveria.getNetworkManager().unsubscribe(
                slug, userContext, subscriptionSlug, false);

        if ("ok".equals(postResponse)) {
            Zenveria.databaseManager.deleteShowEpisodes(
                    subscriptionSlug, slug, userContext);
            Zenveria.dataModel.removeFromCache(slug, subscriptionSlug,
                    userContext);
            return true;
        }

        return false;
    }

    public static boolean isDefaultUser(String userName) {
        return DEFAULT_USER.equals(userName);
    }

    /**
     * getActiveUserName may itself resolve and store a fallback active user before the comparison.
     * The active user is cleared only when the name matches it, and the database row is removed
     * only when the name matched a bound user.
     */
    public void removeUser(String userName) {
        String activeUserName = getActiveUserName();
        User user = getUserByName(userName);
        if (activeUserName.equals(userName)) {
            setActiveUser(null);
        }
        boundUsers.remove(user);
        if (user != null) {
            user.removeFromDatabase();
        }
    }

    public boolean requiresAuthentication() {
        return requiresAuthentication;
    }
    
    /**
     * Each field is read only when its requirement flag is set; otherwise it keeps its current
     * value.
     */
    public void loadCredentials() {
        if (passwordRequired)
            passwordHash = Zenveria.databaseManager.getFieldForCS(slug, ContentSources.PASSWORD_HASH);
        if (usernameRequired)
            login = Zenveria.databaseManager.getFieldForCS(slug, ContentSources.LOGIN);
    }
}
