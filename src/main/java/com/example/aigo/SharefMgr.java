/*
 * Static helpers over the private SharedPreferences file "settings". Every call fetches the
 * preferences again. Writes use apply, so they show in memory at once and reach disk later.
 */
package com.example.aigo;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's saved settings: the address of the last wheel that connected, and the addresses of
 * the root users, whose wheels passed the advanced-settings authorisation.
 */
public class SharefMgr {

	private static final String PREFS_NAME = "settings";

	private static final String KEY_LAST_ADDR = "last_addr";

	private static final String KEY_ROOT_USER = "root_user";

	/**
	 * @return the last connected address, empty when none was saved.
	 */
	public static String getLastAddr(Context context){
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_LAST_ADDR, "");
	}

	public static void setLastAddr(Context context, String addr){
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_LAST_ADDR, addr).apply();
	}

	public static Set<String> getRootUser(Context context){
		// When no root user was saved, a new empty HashSet is returned.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getStringSet(KEY_ROOT_USER, new HashSet<String>());
	}

	public static void saveRootUser(Context context, String addr){
		// The returned set must not be changed in place, so a copy is saved.
		Set<String> rootUsers = new HashSet<String>(getRootUser(context));
		// Because this is a set, saving an address that is already present leaves the saved set
		// unchanged.
		rootUsers.add(addr);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putStringSet(KEY_ROOT_USER, rootUsers).apply();
	}
}
