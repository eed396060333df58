/*
 * A serializable record of one video: its address, title, source, id and view-count text. It is
 * passed to VideoPlayerActivity as an intent extra.
 */
package ch.solrirel.tugo;

import java.io.Serializable;

public class Video implements Serializable
{

	private String videoAddress;
	private String videoTitle;
	private String videoSource;
	private String videoId;
	/**
	 * In search results this holds the visit count followed by the view_count label text, not a
	 * bare number.
	 */
	private String videoViews;


	public Video( String videoAddress, String videoTitle, String videoSource, String videoId, String videoViews )
	{

		this.videoAddress = videoAddress;
		this.videoTitle = videoTitle;
		this.videoSource = videoSource;
		this.videoId = videoId;
		this.videoViews = videoViews;


	}

	String getVideoId()
	{
		return videoId;
	}

	String getVideoSource()
	{
		return videoSource;
	}

	String getVideoTitle()
	{
		return videoTitle;
	}

	String getVideoViews()
	{
		return videoViews;
	}

	String getVideoAddress()
	{
		return videoAddress;
	}
}
