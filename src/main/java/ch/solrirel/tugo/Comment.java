/*
 * Holds one comment as display-ready text: its time, author name, profile image file name and
 * body. The constructor sets all four fields, and CommentAdapter reads them through the getters.
 */
package ch.solrirel.tugo;

class Comment
{

	/**
	 * The time is shown as it stands, so it must already be formatted for display.
	 */
	private String time;
	private String username;
	private String profileImageName;
    private String comment;

	Comment( String time, String username, String profileImageName, String comment )
	{
        this.time = time;
        this.username = username;
        this.profileImageName = profileImageName;
        this.comment = comment;
	}

	String getUsername()
	{
		return username;
	}

    String getTime()
	{
        return time;
	}

	String getProfileImageName()
	{
		return profileImageName;
	}

    String getComment()
	{
        return comment;
	}
}
