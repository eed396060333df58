package ch.solrirel.tugo;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Tugo extends Application
{

	private String email;
	private String userName;
	private String image;

	// The portal's web service; the system property tugo.portal points the app at another address.
	static String getPortal()
	{
		return System.getProperty( "tugo.portal", "https://videoportal.example/" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ImageLoader.getInstance().init( ImageLoaderConfiguration.createDefault( this ) );
		Login();
	}

	// Takes the user that SaveSharedPreference holds, if any.
	public void Login()
	{
		email = SaveSharedPreference.getEmail( this );
		userName = SaveSharedPreference.getName( this );
		image = SaveSharedPreference.getImagePath( this );
	}

	public void Logout()
	{
		SaveSharedPreference.clearData( this );
		Login();
	}

	public boolean isLogin()
	{
		return !email.isEmpty();
	}

	public String getEmail()
	{
		return email;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getImage()
	{
		return image;
	}
}
