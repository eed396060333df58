/*
 * Robolectric tests that run each job of the app through its activities against a local HTTP
 * server. startPortal launches stubs/VideoPortal.java in a separate JVM and points the tugo.portal
 * property at the address the server prints; Tugo.getPortal reads that property on every call.
 * stopPortal kills the server after the class. The helpers build activities from intents, fill
 * forms and click, and waitFor pumps the main looper until the asynchronous answer has arrived.
 * Comments posted in one test stay in the server process for the tests run after it.
 */
package ch.solrirel.tugo;

import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Each job of the app, run through its own activities against the portal's stand-in in stubs/.
@RunWith( RobolectricTestRunner.class )
public class TugoTest
{

	private static Process portal;

	@BeforeClass
	public static void startPortal() throws IOException
	{
		// Runs the single source file with the running JVM's java launcher, with port 0 so the
		// server picks a free one. The path resolves against the working directory, so the tests
		// must run from the project folder.
		portal = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/VideoPortal.java", "0" ).start();
		// readLine blocks until the server prints its base address, which it does only after it
		// has started listening.
		System.setProperty( "tugo.portal", new BufferedReader( new InputStreamReader( portal.getInputStream() ) ).readLine() );
	}

	@AfterClass
	public static void stopPortal()
	{
		portal.destroy();
	}

	// Ion's and the image loader's answers arrive on the main looper: run it until done holds.
	private static void waitFor( BooleanSupplier done ) throws InterruptedException
	{
		// Allows at most 400 rounds of 25 ms, about ten seconds. Each round runs the callbacks
		// queued on the main looper, then sleeps so that background network threads can progress.
		for( int i = 0; i < 400 && !done.getAsBoolean(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 25 );
		}
		assertTrue( done.getAsBoolean() );
	}

	private static Tugo tugo()
	{
		return (Tugo)RuntimeEnvironment.getApplication();
	}

	private static void logIn( String email, String image, String name )
	{
		// Stores the user and reloads it into the application object, so isLogin and the getters
		// see it without the login screen or the server.
		SaveSharedPreference.setData( tugo(), email, image, name );
		tugo().Login();
	}

	private static SearchResultsActivity search( String query ) throws InterruptedException
	{
		Intent intent = new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, query );
		// setup takes the activity to resumed; the spinner being hidden is taken as the end of the
		// search request.
		final SearchResultsActivity results = Robolectric.buildActivity( SearchResultsActivity.class, intent ).setup().get();
		waitFor( () -> results.spinner.getVisibility() == View.GONE );
		return results;
	}

	private static VideoPlayerActivity openVideo( String id, int comments ) throws InterruptedException
	{
		Intent intent = new Intent().putExtra( "Video", new Video( id + ".mp4", "Video " + id, "YouTube", id, "1 views" ) );
		final VideoPlayerActivity player = Robolectric.buildActivity( VideoPlayerActivity.class, intent ).setup().get();
		// The adapter has one row more than the comments: the add-comment row at position 0. Video
		// 2, with two comments, is therefore ready at a count of 3.
		waitFor( () -> player.adapter.getCount() == comments + 1 );
		return player;
	}

	private static View row( VideoPlayerActivity player, int position )
	{
		return player.adapter.getView( position, null, (ListView)player.findViewById( R.id.commentListView ) );
	}

	private static LoginActivity submitLogin( String email, String password )
	{
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup().get();
		((EditText)login.findViewById( R.id.email )).setText( email );
		((EditText)login.findViewById( R.id.password )).setText( password );
		login.findViewById( R.id.email_sign_in_button ).performClick();
		return login;
	}

	@Test
	public void startOpensSearchAndLogin()
	{
		Intent start = tugo().getPackageManager().getLaunchIntentForPackage( tugo().getPackageName() );
		assertEquals( MainActivity.class.getName(), start.getComponent().getClassName() );
		MainActivity main = Robolectric.buildActivity( MainActivity.class, start ).setup().get();
		((EditText)main.findViewById( R.id.searchEditText )).setText( "alps" );
		main.findViewById( R.id.searchButton ).performClick();
		Intent search = shadowOf( main ).getNextStartedActivity();
		assertEquals( SearchResultsActivity.class.getName(), search.getComponent().getClassName() );
		assertEquals( Intent.ACTION_SEARCH, search.getAction() );
		assertEquals( "alps", search.getStringExtra( SearchManager.QUERY ) );
		Button login = main.findViewById( R.id.loginButton );
		// No user is logged in here, so the button reads Log in and its click starts
		// LoginActivity.
		assertEquals( "Log in", login.getText().toString() );
		login.performClick();
		assertEquals( LoginActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
	}

	@Test
	public void logInSavesTheUser() throws InterruptedException
	{
		final LoginActivity login = submitLogin( "anna@example.com", "secret" );
		// The activity finishing signals that the server accepted the email and password.
		waitFor( login::isFinishing );
		assertEquals( "anna@example.com", SaveSharedPreference.getEmail( login ) );
		assertTrue( tugo().isLogin() );
		assertEquals( "Anna Keller", tugo().getUserName() );
		assertEquals( "anna.png", tugo().getImage() );
	}

	@Test
	public void logInErrors() throws InterruptedException
	{
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup().get();
		EditText email = login.findViewById( R.id.email );
		EditText password = login.findViewById( R.id.password );
		// Submitting through the editor action with both fields empty marks each one as required.
		password.onEditorAction( R.id.login );
		assertEquals( "This field is required", email.getError().toString() );
		assertEquals( "This field is required", password.getError().toString() );
		email.setText( "anna.example.com" );
		password.setText( "secret" );
		password.onEditorAction( R.id.login );
		assertEquals( "This email address is invalid", email.getError().toString() );
		// The earlier password error is cleared on this attempt; only the malformed email is
		// reported.
		assertNull( password.getError() );
		// The server knows the address but the password differs, so it answers with an empty
		// object and the error lands on the password field.
		final EditText wrong = submitLogin( "anna@example.com", "wrong" ).findViewById( R.id.password );
		waitFor( () -> wrong.getError() != null );
		assertEquals( "This password is incorrect", wrong.getError().toString() );
		assertFalse( tugo().isLogin() );
		// No portal answers: the form comes back with a message.
		String portal = Tugo.getPortal();
		// Nothing normally listens on port 1 of the loopback address, so the request fails. The
		// previous address is restored right after the click so that later steps reach the server.
		System.setProperty( "tugo.portal", "http://127.0.0.1:1/" );
		final LoginActivity offline = submitLogin( "anna@example.com", "secret" );
		System.setProperty( "tugo.portal", portal );
		waitFor( () -> offline.findViewById( R.id.login_form ).getVisibility() == View.VISIBLE );
		assertEquals( "Network error", ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void linksOpenTheBrowserInTheUsersLanguage()
	{
		// Pairs each locale qualifier with the lan value its links must carry: en gives 1, fr 2
		// and de 3.
		String[][] languages = { { "en", "1" }, { "fr", "2" }, { "de", "3" } };
		for( String[] language : languages )
		{
			RuntimeEnvironment.setQualifiers( language[ 0 ] );
			LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup().get();
			int[] links = { R.id.forgetPassword, R.id.signup };
			String[] pages = { "forgot-passwordAPI.php", "signupAPI.php" };
			for( int i = 0; i < 2; i++ )
			{
				TextView link = login.findViewById( links[ i ] );
				((Spanned)link.getText()).getSpans( 0, link.length(), URLSpan.class )[ 0 ].onClick( link );
				Intent browser = shadowOf( login ).getNextStartedActivity();
				assertEquals( Intent.ACTION_VIEW, browser.getAction() );
				assertEquals( Tugo.getPortal() + pages[ i ] + "?lan=" + language[ 1 ], browser.getDataString() );
			}
		}
	}

	@Test
	public void loginStaysAfterARestartUntilLogOut()
	{
		// The email alone decides isLogin, so an empty picture name is enough here.
		SaveSharedPreference.setData( tugo(), "ben@example.com", "", "Ben Roth" );
		// A second Tugo attached to the same base context shares its preferences, so its onCreate
		// reads the user back as after a restart of the app. attachBaseContext is protected and is
		// reached by reflection.
		Tugo restarted = new Tugo();
		ReflectionHelpers.callInstanceMethod( ContextWrapper.class, restarted, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from( Context.class, tugo().getBaseContext() ) );
		restarted.onCreate();
		assertTrue( restarted.isLogin() );
		assertEquals( "Ben Roth", restarted.getUserName() );
		// The running application object loaded its state before setData, so it is reloaded before
		// MainActivity reads it.
		tugo().Login();
		MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Button logout = main.findViewById( R.id.loginButton );
		assertEquals( "Log out", logout.getText().toString() );
		logout.performClick();
		// Logging out clears the stored email and relabels the same button without leaving
		// MainActivity.
		assertFalse( tugo().isLogin() );
		assertEquals( "", SaveSharedPreference.getEmail( main ) );
		assertEquals( "Log in", logout.getText().toString() );
	}

	@Test
	public void searchListsTheVideosFound() throws InterruptedException
	{
		SearchResultsActivity results = search( "in" );
		// The server matches the query anywhere in a title, ignoring case, and three titles
		// contain it.
		assertEquals( 3, results.adapter.getCount() );
		View row = results.adapter.getView( 0, null, results.listView );
		assertEquals( "The Alps by train", ((TextView)row.findViewById( R.id.videoTitleTextView )).getText().toString() );
		assertEquals( "YouTube", ((TextView)row.findViewById( R.id.videoSourceTextView )).getText().toString() );
		assertEquals( "1204 views", ((TextView)row.findViewById( R.id.videoViewsTextView )).getText().toString() );
	}

	@Test
	public void searchErrors() throws InterruptedException
	{
		assertEquals( "No video found", search( "zermatt" ).text.getText().toString() );
		SearchResultsActivity results = search( "bern" );
		// Removing the active network makes the next tap show a toast and start no activity.
		shadowOf( (ConnectivityManager)tugo().getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		results.listView.performItemClick( null, 0, 0 );
		assertEquals( "No internet connection", ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( results ).getNextStartedActivity() );
		assertEquals( "No internet connection", search( "bern" ).text.getText().toString() );
	}

	@Test
	public void openVideoPlaysIt() throws InterruptedException
	{
		SearchResultsActivity results = search( "alps" );
		results.listView.performItemClick( null, 0, 0 );
		Intent intent = shadowOf( results ).getNextStartedActivity();
		VideoPlayerActivity player = Robolectric.buildActivity( VideoPlayerActivity.class, intent ).setup().get();
		assertEquals( "The Alps by train", player.getTitle().toString() );
		assertEquals( "http://videoportal.example/videos/alps.mp4", shadowOf( (VideoView)player.findViewById( R.id.videoView ) ).getVideoPath() );
	}

	@Test
	public void videoShowsItsCommentsNewestFirst() throws InterruptedException
	{
		VideoPlayerActivity player = openVideo( "2", 2 );
		// Row 0 is the add-comment row, so the newest comment is at row 1 and the older one at row
		// 2.
		View newest = row( player, 1 );
		assertEquals( "Anna Keller", ((TextView)newest.findViewById( R.id.commentUserTextView )).getText().toString() );
		assertEquals( "Lake Thun, I think.", ((TextView)newest.findViewById( R.id.commentTextView )).getText().toString() );
		assertEquals( "2026-12-01 09:15:40", ((TextView)newest.findViewById( R.id.commentTimeTextView )).getText().toString() );
		assertEquals( "Ben Roth", ((TextView)row( player, 2 ).findViewById( R.id.commentUserTextView )).getText().toString() );
		final ImageView picture = newest.findViewById( R.id.commentImageView );
		// The picture loads asynchronously; the wait ends once the image from the server, 16
		// pixels wide, is shown.
		waitFor( () -> ((BitmapDrawable)picture.getDrawable()).getBitmap().getWidth() == 16 );
	}

	@Test
	public void postedCommentAppearsOnTop() throws InterruptedException
	{
		logIn( "anna@example.com", "anna.png", "Anna Keller" );
		final VideoPlayerActivity player = openVideo( "3", 0 );
		View add = row( player, 0 );
		final ImageView picture = add.findViewById( R.id.addCommentImageView );
		waitFor( () -> ((BitmapDrawable)picture.getDrawable()).getBitmap().getWidth() == 16 );
		((EditText)add.findViewById( R.id.addCommentEditText )).setText( "Lovely old town" );
		add.findViewById( R.id.addCommentButton ).performClick();
		// A count of 2 means the add row plus the posted comment.
		waitFor( () -> player.adapter.getCount() == 2 );
		assertEquals( "Comment posted", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Anna Keller", player.comments.get( 0 ).getUsername() );
		assertEquals( "anna.png", player.comments.get( 0 ).getProfileImageName() );
		// Reopening the video shows that the server stored the comment, not only this activity's
		// list.
		assertEquals( "Lovely old town", openVideo( "3", 1 ).comments.get( 0 ).getComment() );
	}

	@Test
	public void commentErrors() throws InterruptedException
	{
		View add = row( openVideo( "1", 0 ), 0 );
		EditText text = add.findViewById( R.id.addCommentEditText );
		// With no user logged in, the add row is disabled and its hint asks for a login.
		assertFalse( text.isEnabled() );
		assertFalse( add.findViewById( R.id.addCommentButton ).isEnabled() );
		assertEquals( "Log in to comment", text.getHint().toString() );
		// A user the portal does not know: the portal refuses the comment.
		logIn( "carla@example.com", "", "Carla" );
		VideoPlayerActivity player = openVideo( "1", 0 );
		add = row( player, 0 );
		text = add.findViewById( R.id.addCommentEditText );
		text.setText( "Hello" );
		text.setText( "" );
		// Clicking with empty text must show no toast, as the single toast counted below proves.
		add.findViewById( R.id.addCommentButton ).performClick();
		text.setText( "Hello" );
		add.findViewById( R.id.addCommentButton ).performClick();
		waitFor( () -> ShadowToast.shownToastCount() > 0 );
		// Waits and pumps the looper once more so that a second toast, had one been shown, would
		// be counted.
		Thread.sleep( 300 );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( 1, ShadowToast.shownToastCount() );
		assertEquals( "The comment could not be posted", ShadowToast.getTextOfLatestToast() );
		assertEquals( 1, player.adapter.getCount() );
	}
}
