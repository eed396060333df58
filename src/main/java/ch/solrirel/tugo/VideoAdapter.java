/*
 * Binds each Video to a row of R.layout.video_item that shows its title, source and view count. A
 * new row is inflated only when the list offers none to recycle. Its three text views are found
 * once and kept in a VideoViewHolder stored as the row's tag, so recycled rows skip the lookups.
 */
package ch.solrirel.tugo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoAdapter extends ArrayAdapter<Video>
{

	private LayoutInflater inflater;

	public VideoAdapter( Context context, int textViewResourceID, ArrayList<Video> items )
	{
		super( context, textViewResourceID, items );
		inflater = (LayoutInflater)this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	@NonNull
	public View getView( int position, View convertView, ViewGroup parent )
	{
		VideoViewHolder holder;
		if( convertView == null )
		{
			holder = new VideoViewHolder();
			convertView = inflater.inflate( R.layout.video_item, null );
			holder.title = (TextView)convertView.findViewById( R.id.videoTitleTextView );
			holder.source = (TextView)convertView.findViewById( R.id.videoSourceTextView );
			holder.views = (TextView)convertView.findViewById( R.id.videoViewsTextView );
			convertView.setTag( holder );
		}
		else
		{
			holder = (VideoViewHolder)convertView.getTag();
		}
		// getItem reads the list given to the constructor, so the caller's changes to it show
		// after notifyDataSetChanged.
		Video video = getItem( position );
		holder.title.setText( video.getVideoTitle() );
		holder.source.setText( video.getVideoSource() );
		holder.views.setText( video.getVideoViews() );
		return convertView;
	}

	private static class VideoViewHolder
	{

		TextView title;
		TextView source;
		TextView views;

	}
}
