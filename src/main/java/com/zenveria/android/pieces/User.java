package com.zenveria.android.pieces;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenveria.android.Zenveria;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.utils.Hasher;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * An account bound to a content source on this device. Two users are equal when they have the same
 * account name and content source, so a user reloaded from the server or the database matches the
 * instance it replaces.
 */
public class User {

	public String accountName;

	public String contentSourceSlug;

	private boolean isDefault;

	private boolean requiresAuthentication;

	/**
	 * Kept for this session only: it is not stored, so a user read from the database starts
	 * unauthenticated.
	 */
	private boolean authenticated;

	private String authenticationModel;

	private String passwordHash;

	private String pinHash;

	private long lastUpdated = -1L;

	private User(String accountName, String contentSourceSlug) {
		this.accountName = accountName;
		this.contentSourceSlug = contentSourceSlug;
	}

	/**
	 * Reads a user element of a bound-users response, for example
	 * &lt;user accountName="alice" isDefault="true" requiresAuthentication="true"
	 * authenticated="false" authenticationModel="Pin"/&gt;. Flags are true for "true", "yes" or "1" in
	 * any letter case and false otherwise or when absent. The update time is the parse time.
	 */
	public static User parseFromAttributes(String contentSourceSlug, Attributes attributes) {
		User user = new User(attributes.getValue("accountName"), contentSourceSlug);
		user.isDefault = parseFlag(attributes.getValue("isDefault"));
		user.requiresAuthentication = parseFlag(attributes.getValue("requiresAuthentication"));
		user.authenticated = parseFlag(attributes.getValue("authenticated"));
		user.authenticationModel = attributes.getValue("authenticationModel");
		user.lastUpdated = System.currentTimeMillis();
		return user;
	}

	private static boolean parseFlag(String value) {
		if (value == null) {
			return false;
		}
		String s = value.trim();
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
	}

	/**
	 * Reads every row after the cursor's current position. The list is never null, and the cursor
	 * is left open for the caller to close.
	 */
	public static ArrayList<User> parseUsersFromDbCursor(Cursor cursor) {
		ArrayList<User> result = new ArrayList<User>();
		if (cursor == null) {
			return result;
		}
		int idxUser = cursor.getColumnIndex(DatabaseManager.KEY_USER);
		int idxSlug = cursor.getColumnIndex(DatabaseManager.KEY_SLUG);
		int idxIsDefault = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_ISDEFAULT);
		int idxRequiresAuthentication = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_REQUIRES_AUTHENTICATION);
		int idxAuthenticationModel = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_AUTHENTICATION_MODEL);
		int idxPasswordHash = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_PASSWORD_HASH);
		int idxPinHash = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_PIN_HASH);
		int idxLastUpdated = cursor.getColumnIndex(DatabaseManager.KEY_BOUNDUSERS_LASTUPDATED);
		while (cursor.moveToNext()) {
			User user = new User(cursor.getString(idxUser), cursor.getString(idxSlug));
			if (idxIsDefault >= 0) {
				user.isDefault = cursor.getInt(idxIsDefault) == 1;
			}
			if (idxRequiresAuthentication >= 0) {
				user.requiresAuthentication = cursor.getInt(idxRequiresAuthentication) == 1;
			}
			if (idxAuthenticationModel >= 0) {
				user.authenticationModel = cursor.getString(idxAuthenticationModel);
			}
			if (idxPasswordHash >= 0) {
				user.passwordHash = cursor.getString(idxPasswordHash);
			}
			if (idxPinHash >= 0) {
				user.pinHash = cursor.getString(idxPinHash);
			}
			if (idxLastUpdated >= 0) {
				user.lastUpdated = cursor.getLong(idxLastUpdated);
			}
			result.add(user);
		}
		return result;
	}

	/**
	 * The row of the bound-users table. The password and PIN hashes are only written when known,
	 * so saving a user freshly read from the server keeps the hashes already stored for it.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(DatabaseManager.KEY_USER, accountName);
		values.put(DatabaseManager.KEY_SLUG, contentSourceSlug);
		values.put(DatabaseManager.KEY_BOUNDUSERS_ISDEFAULT, isDefault ? 1 : 0);
		values.put(DatabaseManager.KEY_BOUNDUSERS_REQUIRES_AUTHENTICATION, requiresAuthentication ? 1 : 0);
		values.put(DatabaseManager.KEY_BOUNDUSERS_AUTHENTICATION_MODEL, authenticationModel);
		if (passwordHash != null) {
			values.put(DatabaseManager.KEY_BOUNDUSERS_PASSWORD_HASH, passwordHash);
		}
		if (pinHash != null) {
			values.put(DatabaseManager.KEY_BOUNDUSERS_PIN_HASH, pinHash);
		}
		values.put(DatabaseManager.KEY_BOUNDUSERS_LASTUPDATED, lastUpdated);
		return values;
	}

	/**
	 * Updates the stored row, or creates it when there is none.
	 */
	public void saveToDatabase() {
		if (Zenveria.databaseManager.updateBoundUser(this) == 0) {
			Zenveria.databaseManager.createBoundUser(this);
		}
	}

	public void removeFromDatabase() {
		Zenveria.databaseManager.deleteBoundUser(accountName, contentSourceSlug);
	}

	/**
	 * -1 marks the user as out of date.
	 */
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean requiresAuthentication() {
		return requiresAuthentication;
	}

	/**
	 * "Pin" asks for a PIN; other values or null need no local credential.
	 */
	public String getAuthenticationModel() {
		return authenticationModel;
	}

	/**
	 * Keeps only the hash of pin, for checking it later without the network, and saves the user.
	 */
	public void savePin(String pin) {
		pinHash = Hasher.getHashFromString(pin);
		saveToDatabase();
	}

	/**
	 * Checks pin against the saved PIN hash; a match authenticates the user for this session. A
	 * user with no saved PIN rejects every PIN.
	 */
	public boolean authWithPin(String pin) {
		if ((pinHash == null) || (pin == null)) {
			return false;
		}
		boolean ok = pinHash.equals(Hasher.getHashFromString(pin));
		if (ok) {
			setAuthenticated(true);
		}
		return ok;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof User)) {
			return false;
		}
		User other = (User) o;
		return TextUtils.equals(accountName, other.accountName) && TextUtils.equals(contentSourceSlug, other.contentSourceSlug);
	}

	@Override
	public int hashCode() {
		int h = (accountName == null) ? 0 : accountName.hashCode();
		return 31 * h + ((contentSourceSlug == null) ? 0 : contentSourceSlug.hashCode());
	}
}
