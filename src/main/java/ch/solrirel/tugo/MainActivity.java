/*
 * Start screen: the search button sends the typed text to SearchResultsActivity as an
 * ACTION_SEARCH intent with the query under SearchManager.QUERY. A second button logs out through
 * the Tugo application object when a user is logged in, and otherwise opens LoginActivity. That
 * button's label follows Tugo's login state and is refreshed on every resume, so it is current
 * after returning from LoginActivity.
 */
package ch.solrirel.tugo;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity
{

	private EditText searchText;
	private Button loginButton;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		searchText = (EditText)findViewById( R.id.searchEditText );
		findViewById( R.id.searchButton ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( MainActivity.this, SearchResultsActivity.class );
				intent.setAction( Intent.ACTION_SEARCH );
				intent.putExtra( SearchManager.QUERY, searchText.getText().toString() );
				startActivity( intent );
			}
		} );
		loginButton = (Button)findViewById( R.id.loginButton );
		loginButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Tugo tugo = (Tugo)getApplication();
				if( tugo.isLogin() )
				{
					tugo.Logout();
					// Logging out keeps this activity in front, so no onResume follows and the
					// label is refreshed here.
					showLogin();
				}
				else
				{
					startActivity( new Intent( MainActivity.this, LoginActivity.class ) );
				}
			}
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showLogin();
	}

	private void showLogin()
	{
		loginButton.setText( ((Tugo)getApplication()).isLogin() ? R.string.logout : R.string.login );
	}
}
