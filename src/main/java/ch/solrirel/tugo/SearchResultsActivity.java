/*
 * Shows video search results. A search intent, received at creation or later through onNewIntent,
 * supplies the query, and GetData posts it to the portal's search service. The JSON array in the
 * reply refills videosList, which backs the VideoAdapter. Tapping a row opens VideoPlayerActivity
 * with that Video as an extra, but only when a network is connected. One text view serves as the
 * message area for no results, errors and no connection, and the spinner shows while the request
 * runs.
 */
package ch.solrirel.tugo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity
{

	/**
	 * Shared with the adapter and refilled in place, so a tapped position indexes straight into
	 * this list.
	 */
	ArrayList<Video> videosList = new ArrayList<>();
	TextView text;
	ProgressBar spinner;
	ListView listView;
	VideoAdapter adapter;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_search_results );
		text = (TextView)findViewById( R.id.searchVideoDisplayText );
		spinner = (ProgressBar)findViewById( R.id.searchVideoSpinner );
		listView = (ListView)findViewById( R.id.searchVideoListView );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				if( isNetworkAvailable() )
				{
					Intent intent = new Intent( SearchResultsActivity.this, VideoPlayerActivity.class );
					// Video implements Serializable, which is what allows it to be passed as an
					// intent extra.
					intent.putExtra( "Video", videosList.get( position ) );
					startActivity( intent );
				}
				else
				{
					Toast.makeText( SearchResultsActivity.this, getString( R.string.no_internet ), Toast.LENGTH_LONG ).show();
				}
			}
		} );
		adapter = new VideoAdapter( this, R.layout.video_item, videosList );

		listView.setAdapter( adapter );
		handleIntent( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		// A new search intent delivered to this instance runs the query again.
		handleIntent( intent );
	}

	private void handleIntent( Intent intent )
	{
		// Intents without ACTION_SEARCH are ignored.
		if( Intent.ACTION_SEARCH.equals( intent.getAction() ) )
		{
			String query = intent.getStringExtra( SearchManager.QUERY );
			GetData( query );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	void GetData( String query )
	{
		if( isNetworkAvailable() )
		{
			spinner.setVisibility( View.VISIBLE );
			text.setVisibility( View.GONE );
			Ion.with( this )
					.load( Tugo.getPortal() + "webservice/searchvideos.php" )
					.setBodyParameter( "search", query )
					.asString()
					.setCallback( new FutureCallback<String>()
					{
						@Override
						public void onCompleted( Exception e, String result )
						{
							// The list is cleared first, so results from an earlier search never
							// mix with new ones, even when this request fails.
							videosList.clear();
							try
							{
								if( result != null )
								{
									JSONArray ar = new JSONArray( result );
									if( ar != null )
									{
										if( ar.length() > 0 )
										{
											for( int i = 0; i < ar.length(); i++ )
											{
												JSONObject jsonobject = ar.getJSONObject( i );
												// Entries missing any of the five keys are skipped.
												// The views text is the visit count, a space and the
												// view_count string, e.g. 42 visits give "42 "
												// followed by that string.
												if( jsonobject.has( "video_id" ) && jsonobject.has( "target_id" ) && jsonobject.has( "video_from" ) && jsonobject.has( "video_title" ) && jsonobject.has( "video_visits" ) )
												{
													videosList.add( new Video( jsonobject.getString( "target_id" ), jsonobject.getString( "video_title" ), jsonobject.getString( "video_from" ), jsonobject.getString( "video_id" ), jsonobject.getString( "video_visits" ) + " " + getString( R.string.view_count ) ) );
												}
											}
										}
										else
										{
											text.setText( getString( R.string.no_video_found ) );
											text.setVisibility( View.VISIBLE );
										}
									}
								}
								else if( e != null )
								{
									text.setText( getString( R.string.network_error ) );
									text.setVisibility( View.VISIBLE );
								}
							}
							catch( JSONException ex )
							{
								text.setText( R.string.network_error );
								text.setVisibility( View.VISIBLE );
							}
							// Runs on every outcome, so the list and spinner match the cleared or
							// refilled data.
							adapter.notifyDataSetChanged();
							spinner.setVisibility( View.GONE );
						}
					} );
		}
		else
		{
			// With no connection no request is made, and the previous list stays on screen.
			text.setText( R.string.no_internet );
			text.setVisibility( View.VISIBLE );
		}
	}


	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager
				= (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts as online only if there is an active network and it reports itself as connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
