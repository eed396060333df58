/*
 * A login screen. It checks the email and password fields locally, then posts them to the portal's
 * login service. A JSON reply carrying user_name, user_email and user_image is stored through
 * SaveSharedPreference, the application object is marked as logged in, and the screen closes. The
 * device language picks a numeric lan code that goes into the forgot-password and sign-up links.
 * showProgress swaps the form for a spinner while the request runs and swaps it back on every
 * failure path.
 */
package ch.solrirel.tugo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{



	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	private AutoCompleteTextView mEmailView;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Log.d( "ALEX MORGAN", getResources().getConfiguration().locale.getLanguage() );
		// The language code passed to the portal pages is "1" by default, "3" for German and "2"
		// for French, e.g. a French device links to forgot-passwordAPI.php?lan=2.
		String lan = "1";

		if( getResources().getConfiguration().locale.getLanguage().equals( "de" ) )
		{
			lan = "3";
		}
		else if( getResources().getConfiguration().locale.getLanguage().equals( "fr" ) )
		{
			lan = "2";
		}
		setContentView( R.layout.activity_login );
		// Set up the login form.
		setupActionBar();
		mEmailView = (AutoCompleteTextView)findViewById( R.id.email );
		mPasswordView = (EditText)findViewById( R.id.password );
		// Pressing the keyboard's login action or Enter (IME_NULL) submits the form, just like the
		// button.
		mPasswordView.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent )
			{
				if( id == R.id.login || id == EditorInfo.IME_NULL )
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		} );
		Button mEmailSignInButton = (Button)findViewById( R.id.email_sign_in_button );
		assert mEmailSignInButton != null;
		mEmailSignInButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				attemptLogin();
			}
		} );
		mLoginFormView = findViewById( R.id.login_form );
		mProgressView = findViewById( R.id.login_progress );
		TextView forgetPassword = (TextView)findViewById( R.id.forgetPassword );
		TextView sign_up = (TextView)findViewById( R.id.signup );

		assert forgetPassword != null;
		// Html.fromHtml turns the anchor into a link span, and the setMovementMethod calls below
		// make it tappable.
		forgetPassword.setText( Html.fromHtml( "<a href=" + Tugo.getPortal() + "forgot-passwordAPI.php?lan=" + lan + ">" + getString( R.string.forget_password ) ) );
		assert sign_up != null;
		sign_up.setText( Html.fromHtml( "<a href=" + Tugo.getPortal() + "signupAPI.php?lan=" + lan + ">" + getString( R.string.sign_up ) ) );

		forgetPassword.setMovementMethod( LinkMovementMethod.getInstance() );
		sign_up.setMovementMethod( LinkMovementMethod.getInstance() );
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// The up arrow enabled in setupActionBar acts like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}
 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar()
	{
		// Also skips the call when the activity has no action bar.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null )
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}
	}


	/**
	 * The password is checked first and the email second, so when both fail the email field gets
	 * focus, since it is assigned last.
	 */
	private void attemptLogin()
	{
		// Old errors are cleared first, so only the problems of the current attempt show.
		mEmailView.setError( null );
		mPasswordView.setError( null );
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		boolean cancel = false;
		View focusView = null;
		if( TextUtils.isEmpty( password ) )
		{
			mPasswordView.setError( getString( R.string.error_field_required ) );
			focusView = mPasswordView;
			cancel = true;
		}
		if( TextUtils.isEmpty( email ) )
		{
			mEmailView.setError( getString( R.string.error_field_required ) );
			focusView = mEmailView;
			cancel = true;
		}
		else if( !isEmailValid( email ) )
		{
			mEmailView.setError( getString( R.string.error_invalid_email ) );
			focusView = mEmailView;
			cancel = true;
		}
		if( cancel )
		{
			// When any check fails, no request is sent and only the focus moves.
			focusView.requestFocus();
		}
		else
		{
			// The form is hidden for as long as the request runs.
			showProgress( true );
			Ion.with( this )
					.load( Tugo.getPortal() + "webservice/login.php" )
			.setBodyParameter("email", email)
			.setBodyParameter("password", password)
			.asString()
					.setCallback( new FutureCallback<String>()
					{
						@Override
						public void onCompleted( Exception e, String result )
						{
							if( e == null )
							{
								if( result != null && result != "" )
								{
									try
									{
										// A parse error or a missing key is treated like a wrong
										// password, not as a network problem.
										JSONObject jsonobject = new JSONObject( result );
										if( jsonobject.has( "user_name" ) && jsonobject.has( "user_email" ) && jsonobject.has( "user_image" ) )
										{
											// The values are passed in the order setData expects:
											// email, image, then name.
											SaveSharedPreference.setData( LoginActivity.this,
													jsonobject.getString( "user_email" ), jsonobject.getString( "user_image" ), jsonobject.getString( "user_name" ) );
											((Tugo) getApplication()).Login();
											finish();
										}
										else
										{
											showProgress( false );
											mPasswordView.setError( getString( R.string.error_incorrect_password ) );
										}
									}
									catch( Exception ex )
									{
										showProgress( false );
										mPasswordView.setError( getString( R.string.error_incorrect_password ) );
									}
								}
								else
								{
									showProgress( false );
									mPasswordView.setError( getString( R.string.error_incorrect_password ) );
								}
							}
							else
							{
								// Only a transport exception reports a network error. Every other
								// failure marks the password field instead.
								showProgress( false );
								Toast.makeText( LoginActivity.this, getString( R.string.network_error ), Toast.LENGTH_LONG ).show();
							}
						}
					} );
		}
	}

	private boolean isEmailValid( String email )
	{
		// Only checks for an "@" character, e.g. "a@b" passes and "ab" fails.
		return email.contains( "@" );
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress( final boolean show )
	{
		// From API 13 the form and spinner cross-fade over the system's short animation time. On
		// older versions their visibility simply flips.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
		{
			int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );
			// Visibility is set both before the fade and in onAnimationEnd, so each view ends in
			// the requested state.
			mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );
			mLoginFormView.animate().setDuration( shortAnimTime ).alpha(
					show ? 0 : 1 ).setListener( new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd( Animator animation )
				{
					mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );
				}
			} );
			mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
			mProgressView.animate().setDuration( shortAnimTime ).alpha(
					show ? 1 : 0 ).setListener( new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd( Animator animation )
				{
					mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
				}
			} );
		}
		else
		{
			mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
			mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );
		}
	}
}
