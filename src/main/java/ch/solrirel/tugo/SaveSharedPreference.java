/*
 * Stores the logged-in user's email, display name and profile image name in the default
 * SharedPreferences. setData writes all three at once, and each getter returns an empty string
 * when nothing is stored. clearData removes every key in that default preference file.
 */
package ch.solrirel.tugo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveSharedPreference
{

	private static final String PREF_USER_IMAGE = "userimage";
	private static final String PREF_USER_NAME = "name";
	/**
	 * The key strings are used as they stand: the email is saved under "username" and the name
	 * under "name". Changing them makes values that are already saved unreadable.
	 */
	private static final String PREF_EMAIL = "username";

	private static SharedPreferences getSharedPreferences( Context ctx )
	{
		return PreferenceManager.getDefaultSharedPreferences( ctx );
	}

	static void setData( Context ctx, String email, String userImage, String name )
	{
		SharedPreferences.Editor editor = getSharedPreferences( ctx ).edit();
		editor.putString( PREF_EMAIL, email );
		editor.putString( PREF_USER_NAME, name );
		editor.putString( PREF_USER_IMAGE, userImage );
		// apply() writes to disk asynchronously, while later reads see the new values at once.
		editor.apply();
	}

	public static String getEmail( Context ctx )
	{
		return getSharedPreferences( ctx ).getString( PREF_EMAIL, "" );
	}

	public static String getName( Context ctx )
	{
		return getSharedPreferences( ctx ).getString( PREF_USER_NAME, "" );
	}

	public static String getImagePath( Context ctx )
	{
		return getSharedPreferences( ctx ).getString( PREF_USER_IMAGE, "" );
	}

	static void clearData( Context ctx )
	{
		SharedPreferences.Editor editor = getSharedPreferences( ctx ).edit();
		editor.clear();
		editor.apply();
	}
}
