/*
 * Plays the Video received in the intent extra "Video" and lists its comments under it. onCreate
 * starts playback, builds a CommentAdapter over the comments list and then calls GetData.
 * GetData's callback refills that same list from the portal's getcomments service and tells the
 * adapter to redraw.
 */
package ch.solrirel.tugo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayerActivity extends AppCompatActivity
{

	ArrayList<Comment> comments = new ArrayList<>();
	CommentAdapter adapter;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_video_player );
		if( getSupportActionBar() != null )
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}
		// A missing "Video" extra gives null here, and onCreate then fails on getVideoTitle.
		Video video = (Video)getIntent().getSerializableExtra( "Video" );
		setTitle( video.getVideoTitle() );
		VideoView videoView = (VideoView)findViewById( R.id.videoView );
		videoView.setVideoPath( video.getVideoAddress() );
		videoView.start();
		adapter = new CommentAdapter( this, R.layout.comment_item, comments, video.getVideoId() );
		((ListView)findViewById( R.id.commentListView )).setAdapter( adapter );
		// Called after the adapter exists, since the callback uses it.
		GetData( video.getVideoId() );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if( item.getItemId() == android.R.id.home )
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	// Loads the video's comments, newest first.
	void GetData( String videoId )
	{
		Ion.with( this )
				.load( Tugo.getPortal() + "webservice/getcomments.php" )
				.setBodyParameter( "videoid", videoId )
				.asString()
				.setCallback( new FutureCallback<String>()
				{
					@Override
					public void onCompleted( Exception e, String result )
					{
						// The list is cleared first, so an unreadable answer leaves only the
						// entries parsed before the error, and none if the text is not a JSON
						// array. A null result from a failed request also ends in the toast.
						comments.clear();
						try
						{
							JSONArray ar = new JSONArray( result );
							for( int i = 0; i < ar.length(); i++ )
							{
								JSONObject jsonobject = ar.getJSONObject( i );
								comments.add( new Comment( jsonobject.getString( "comment_time" ), jsonobject.getString( "user_name" ), jsonobject.getString( "user_image" ), jsonobject.getString( "comment" ) ) );
							}
						}
						catch( Exception ex )
						{
							Toast.makeText( VideoPlayerActivity.this, getString( R.string.network_error ), Toast.LENGTH_LONG ).show();
						}
						// Runs on success and failure alike, so the view matches the list even
						// when it was emptied.
						adapter.notifyDataSetChanged();
					}
				} );
	}
}
