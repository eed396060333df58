/*
 * Feeds a ListView with a compose row followed by the comments in items, so adapter position p
 * shows items.get(p - 1). The compose row works only when the application object reports a
 * logged-in user. Its TextWatcher copies the typed text into commentString, and its button sends
 * that text through PostComment. On an "ok" reply the new comment is inserted at the front of
 * items and the list is redrawn. Profile pictures in both row types load asynchronously through
 * Universal Image Loader from the portal's user image path.
 */
package ch.solrirel.tugo;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment>
{

	private Context mContext;
	private DisplayImageOptions options;
	/**
	 * A single listener is shared by every row of this adapter, and its record of shown URIs is
	 * static.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * The list behind the comment rows. getCount and getView read it directly, and PostComment
	 * inserts into it.
	 */
	private ArrayList<Comment> items;
	private LayoutInflater inflater;
	private String videoId;
	/**
	 * Latest text of the compose field, kept current by the watcher. It is null until the user
	 * types.
	 */
	private String commentString;

	public CommentAdapter( Context context, int textViewResourceID,
						   ArrayList<Comment> items, String videoId )
	{
		super( context, textViewResourceID, items );
		this.items = items;
		this.videoId = videoId;

		mContext = context;
		inflater = (LayoutInflater)this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );


		// Loading, an empty URI and a failure all show the default profile drawable. Images are
		// cached on disk only, not in memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading( R.drawable.userprofile )
				.showImageForEmptyUri( R.drawable.userprofile )
				.showImageOnFail( R.drawable.userprofile )
				.cacheInMemory( false )
				.cacheOnDisk( true )
				.considerExifParams( false )
				.displayer( new SimpleBitmapDisplayer() )
				.build();

	}

	// The first row is the "add comment" row, all others are comments.
	@Override
	public int getItemViewType( int position )
	{
		if( position == 0 )
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public int getCount()
	{
		// Adds one slot for the compose row: an empty list still gives a count of 1, and 3
		// comments give 4 rows.
		return items.size() + 1;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must match the two values from getItemViewType, so the ListView hands each recycled view
		// only to rows of the same type.
		return 2;
	}

	@Override
	@NonNull
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		AddCommentViewHolder addHolder = null;
		CommentViewHolder holder = null;
		// A null convertView gets a freshly inflated layout with its views cached in a tag holder.
		// A recycled view reuses its tag, which fits the row type because the view types are kept
		// apart.
		if( convertView == null )
		{
			if( getItemViewType( position ) == 0 )
			{
				addHolder = new AddCommentViewHolder();
				convertView = inflater.inflate( R.layout.add_comment_item, null );
				addHolder.button = (Button)convertView.findViewById( R.id.addCommentButton );
				addHolder.comment = (EditText)convertView.findViewById( R.id.addCommentEditText );
				addHolder.thumbnail = (ImageView)convertView.findViewById( R.id.addCommentImageView );
				convertView.setTag( addHolder );
			}
			else
			{
				holder = new CommentViewHolder();
				convertView = inflater.inflate( R.layout.comment_item, null );
				holder.username = (TextView)convertView.findViewById( R.id.commentUserTextView );
				holder.comment = (TextView)convertView.findViewById( R.id.commentTextView );
				holder.thumbnail = (ImageView)convertView.findViewById( R.id.commentImageView );
				holder.time = (TextView)convertView.findViewById( R.id.commentTimeTextView );
				convertView.setTag( holder );
			}
		}
		else
		{
			if( getItemViewType( position ) == 0 )
			{
				addHolder = (AddCommentViewHolder)convertView.getTag();
			}
			else
			{
				holder = (CommentViewHolder)convertView.getTag();
			}
		}
		if( getItemViewType( position ) == 0 )
		{
			// A logged-out user gets a disabled field and button with a hint instead of a working
			// compose row.
			if( ((Tugo)mContext.getApplicationContext()).isLogin() )
			{
				// With an empty stored image name nothing is loaded, and the layout's own image
				// stays.
				if( !((Tugo)mContext.getApplicationContext()).getImage().equals( "" ) )
				{
					try
					{
						// The image name is URL-encoded before it is appended, e.g. "my pic.jpg"
						// becomes "my+pic.jpg".
						String imageUrl = Tugo.getPortal() + "user/includes/user_image/" + java.net.URLEncoder.encode( ((Tugo)mContext.getApplicationContext()).getImage(), "UTF-8" );
						ImageLoader.getInstance()
								.displayImage( imageUrl, addHolder.thumbnail, options, animateFirstListener );
					}
					catch( UnsupportedEncodingException e )
					{
						e.printStackTrace();
					}
				}
				// A click hides the soft keyboard first and then posts only if the watcher has
				// captured non-empty text.
				addHolder.button.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						((InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE ))
								.hideSoftInputFromWindow( v.getWindowToken(), 0 );
						if( commentString != null && !commentString.isEmpty() )
						{
							PostComment();
						}
					}
				} );
				// Removing the previous watcher before attaching a new one stops watchers from
				// stacking up when the same view is bound again.
				addHolder.comment.removeTextChangedListener( addHolder.watcher );
				addHolder.comment.addTextChangedListener( addHolder.watcher = new TextWatcher()
				{
					@Override
					public void beforeTextChanged( CharSequence s, int start, int count, int after )
					{
					}

					@Override
					public void onTextChanged( CharSequence s, int start, int before, int count )
					{

					}

					@Override
					public void afterTextChanged( Editable s )
					{
						commentString = s.toString();
					}
				} );
			}
			else
			{
				addHolder.comment.setHint( getContext().getString( R.string.comment_login_message ) );
				addHolder.comment.setEnabled( false );
				addHolder.button.setEnabled( false );
			}
		}
		else
		{
			// Comment rows are offset by one: position 1 shows items[0], which is where a freshly
			// posted comment lands.
			Comment comment = items.get( position - 1 );
			if( holder != null )
			{
				holder.username.setText( comment.getUsername() );
				holder.comment.setText( comment.getComment() );
				holder.time.setText( comment.getTime() );
				if( holder.thumbnail != null )
				{
					// A thumbnail load starts only for a non-empty image name.
					if( !comment.getProfileImageName().equals( "" ) )
					{
						try
						{
							String imageUrl = Tugo.getPortal() + "user/includes/user_image/" + java.net.URLEncoder.encode( comment.getProfileImageName(), "UTF-8" );
							ImageLoader.getInstance().displayImage( imageUrl, holder.thumbnail, options, animateFirstListener );
						}
						catch( UnsupportedEncodingException e )
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * Views cached for the compose row. watcher keeps the listener that is currently attached so
	 * it can be removed on the next bind.
	 */
	private static class AddCommentViewHolder
	{

		EditText comment;
		Button button;
        ImageView thumbnail;
		TextWatcher watcher;

	}

	/**
	 * Views cached for one comment row, stored as that row's tag.
	 */
	private static class CommentViewHolder
	{

		TextView username;
		TextView comment;
        TextView time;
		ImageView thumbnail;

	}

	// Fades in each image only the first time it is shown.
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{

		/**
		 * The list is static and synchronized, so all listener instances share it. Entries are
		 * never removed, so each URI fades in only once while the class stays loaded.
		 */
		static final List<String> displayedImages = Collections.synchronizedList( new LinkedList<String>() );

		@Override
		public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
		{
			if( loadedImage != null )
			{
				boolean firstDisplay = !displayedImages.contains( imageUri );
				if( firstDisplay )
				{
					// Runs a 500 ms fade, only on the first successful load of this URI.
					FadeInBitmapDisplayer.animate( view, 500 );
					displayedImages.add( imageUri );
				}
			}
		}
	}

	/**
	 * Sends commentString, the video id and the stored user email as form fields. The reply is
	 * read as plain text, and only the exact string "ok" counts as success.
	 */
	private void PostComment()
	{
		Ion.with( getContext() )
				.load( Tugo.getPortal() + "webservice/addcomment.php" )
				.setBodyParameter( "comment", commentString )
				.setBodyParameter( "videoid", videoId )
				.setBodyParameter( "user", ((Tugo)mContext.getApplicationContext()).getEmail() )
				.asString()
				.setCallback( new FutureCallback<String>()
				{
					@Override
					public void onCompleted( Exception e, String result )
					{
						if( e == null )
						{
							if( result.equals( "ok" ) )
							{
								// The local copy gets the current time in short date and time form
								// for the device locale, plus the logged-in user's name and image.
								// It goes in at index 0, so it appears right under the compose
								// row.
								items.add( 0, new Comment( DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, mContext.getResources().getConfiguration().locale ).format( new Date() ),
										((Tugo)mContext.getApplicationContext()).getUserName(),
										((Tugo)mContext.getApplicationContext()).getImage(),
										commentString ) );
								notifyDataSetChanged();
								Toast.makeText( mContext, mContext.getString( R.string.comment_posted ), Toast.LENGTH_LONG ).show();
							}
							else
							{
								// Any other reply and a transport failure both show the same error
								// toast.
								Toast.makeText( mContext, mContext.getString( R.string.comment_error ), Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( mContext, mContext.getString( R.string.comment_error ), Toast.LENGTH_LONG ).show();
						}
					}
				} );
	}
}
