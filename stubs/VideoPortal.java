// Stand-in for the video portal's web service, which cannot be reached from here: it answers the
// requests that Tugo sends. Users, videos and the first comments come from stubs/portal.txt;
// posted comments are kept in memory. Start it from the project's folder with: java stubs/VideoPortal.java PORT
// (port 0 takes a free one); it prints its address and serves on the loopback address only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoPortal
{

	private static final List<String[]> users = new ArrayList<>();
	private static final List<String[]> videos = new ArrayList<>();
	// video id, time, user name, picture, text; newest first
	private static final List<String[]> comments = new ArrayList<>();

	public static void main( String[] args ) throws IOException
	{
		for( String line : Files.readAllLines( Paths.get( "stubs", "portal.txt" ) ) )
		{
			String[] fields = line.split( "\t", -1 );
			if( fields[ 0 ].equals( "user" ) )
			{
				users.add( fields );
			}
			else if( fields[ 0 ].equals( "video" ) )
			{
				videos.add( fields );
			}
			else if( fields[ 0 ].equals( "comment" ) )
			{
				addComment( fields[ 1 ], fields[ 2 ], find( users, 1, fields[ 3 ] ), fields[ 4 ] );
			}
		}
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[ 0 ] ) ), 0 );
		server.createContext( "/", VideoPortal::answer );
		server.start();
		System.out.println( "http://127.0.0.1:" + server.getAddress().getPort() + "/" );
	}

	private static synchronized void answer( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for( String pair : new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).split( "&" ) )
		{
			String[] keyValue = pair.split( "=", 2 );
			if( keyValue.length == 2 )
			{
				form.put( URLDecoder.decode( keyValue[ 0 ], "UTF-8" ), URLDecoder.decode( keyValue[ 1 ], "UTF-8" ) );
			}
		}
		String text = null;
		byte[] picture = null;
		if( path.equals( "/webservice/login.php" ) )
		{
			String[] user = find( users, 1, form.get( "email" ) );
			text = user != null && user[ 2 ].equals( form.get( "password" ) )
					? "{" + json( "user_name", user[ 3 ] ) + "," + json( "user_email", user[ 1 ] ) + "," + json( "user_image", user[ 4 ] ) + "}" : "{}";
		}
		else if( path.equals( "/webservice/searchvideos.php" ) )
		{
			List<String> found = new ArrayList<>();
			String search = form.getOrDefault( "search", "" ).toLowerCase( Locale.ROOT );
			for( String[] video : videos )
			{
				if( video[ 4 ].toLowerCase( Locale.ROOT ).contains( search ) )
				{
					found.add( "{" + json( "video_id", video[ 1 ] ) + "," + json( "target_id", video[ 2 ] ) + "," + json( "video_from", video[ 3 ] )
							+ "," + json( "video_title", video[ 4 ] ) + "," + json( "video_visits", video[ 5 ] ) + "}" );
				}
			}
			text = "[" + String.join( ",", found ) + "]";
		}
		else if( path.equals( "/webservice/getcomments.php" ) )
		{
			List<String> found = new ArrayList<>();
			for( String[] comment : comments )
			{
				if( comment[ 0 ].equals( form.get( "videoid" ) ) )
				{
					found.add( "{" + json( "comment_time", comment[ 1 ] ) + "," + json( "user_name", comment[ 2 ] ) + "," + json( "user_image", comment[ 3 ] )
							+ "," + json( "comment", comment[ 4 ] ) + "}" );
				}
			}
			text = "[" + String.join( ",", found ) + "]";
		}
		else if( path.equals( "/webservice/addcomment.php" ) )
		{
			String[] author = find( users, 1, form.get( "user" ) );
			String comment = form.getOrDefault( "comment", "" );
			text = "error";
			if( author != null && find( videos, 1, form.get( "videoid" ) ) != null && !comment.trim().isEmpty() )
			{
				addComment( form.get( "videoid" ), new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() ), author, comment );
				text = "ok";
			}
		}
		else if( path.startsWith( "/user/includes/user_image/" ) && find( users, 4, path.substring( 26 ) ) != null )
		{
			picture = Files.readAllBytes( Paths.get( "stubs", "user.png" ) );
		}
		byte[] body = text != null ? text.getBytes( StandardCharsets.UTF_8 ) : picture;
		exchange.getResponseHeaders().set( "Content-Type", text != null ? "text/plain; charset=utf-8" : "image/png" );
		exchange.sendResponseHeaders( body == null ? 404 : 200, body == null ? -1 : body.length );
		if( body != null )
		{
			exchange.getResponseBody().write( body );
		}
		exchange.close();
	}

	private static void addComment( String videoId, String time, String[] author, String comment )
	{
		comments.add( 0, new String[]{ videoId, time, author[ 3 ], author[ 4 ], comment } );
	}

	// The row of the table whose field at index has this value, if one has and the value is not empty.
	private static String[] find( List<String[]> table, int index, String value )
	{
		for( String[] row : table )
		{
			if( value != null && !value.isEmpty() && row[ index ].equals( value ) )
			{
				return row;
			}
		}
		return null;
	}

	private static String json( String name, String value )
	{
		StringBuilder quoted = new StringBuilder( "\"" + name + "\":\"" );
		for( char c : value.toCharArray() )
		{
			if( c == '"' || c == '\\' )
			{
				quoted.append( '\\' ).append( c );
			}
			else if( c < ' ' )
			{
				quoted.append( String.format( "\\u%04x", (int)c ) );
			}
			else
			{
				quoted.append( c );
			}
		}
		return quoted.append( '"' ).toString();
	}
}
