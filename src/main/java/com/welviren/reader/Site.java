/*
 * Hosts the website in a WebView and sorts each main-frame address: app links with the tvm scheme
 * open the Alarms or Reader screens, pages on HOST stay inside, and other addresses go to another
 * app. Sign-in with Google runs in a browser: googleSignIn stores a random secret and sends only
 * its hash, then finishSignIn, reached from onCreate or onNewIntent, posts the returned code with
 * that secret. Camera, microphone, location and file-chooser requests from the page wait in fields
 * until the Android callback with request code 1, 2 or 3 answers them. A main-page error raises an
 * offline screen, which stays until Try Again reloads and a page then finishes.
 */
package com.welviren.reader;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// The website in a web view, with an offline screen that leads to the
// Quran reader and the Adhan alarms.
public class Site extends Base {

	static final String HOST = "reader-site.example";

	/**
	 * Set to null after the renderer crashes or the activity is destroyed, so callers check it
	 * first.
	 */
	WebView web;
	FrameLayout frame;
	/**
	 * offline is the offline screen while it is shown, and fullView is the page's fullscreen view.
	 */
	View offline, fullView;
	WebChromeClient.CustomViewCallback fullBack;
	/**
	 * The page's pending file-chooser callback; it must get exactly one answer, even a null one
	 * for cancel.
	 */
	ValueCallback<Uri[]> picker;
	/**
	 * A page request for camera or microphone that waits for the Android permission dialog
	 * (request code 1).
	 */
	PermissionRequest asking;
	/**
	 * Location callback and its origin, kept until the request with code 2 returns.
	 */
	GeolocationPermissions.Callback geoBack;
	String geoOrigin;
	/**
	 * Set by a main-frame error; only Try Again clears it, so onPageFinished cannot hide the
	 * offline screen before that.
	 */
	boolean failed;

	static final boolean PLAY = false;

	boolean has( String p ) { return checkSelfPermission( p ) == PackageManager.PERMISSION_GRANTED; }

	// Only our own site is trusted with these permissions and sessions.
	boolean ours( Uri u )
	{
		String h = u == null ? null : u.getHost();
		return u != null && "https".equals( u.getScheme() ) && h != null &&
			( h.equals( HOST ) || h.equals( "www." + HOST ) );
	}

	// Anything that is not ours goes to another app.
	void outside( Uri u )
	{
		// startActivity throws when no app handles the intent, so that case becomes a message
		// instead of a crash.
		try { startActivity( new Intent( Intent.ACTION_VIEW, u ) ); }
		catch ( Exception e )
		{ Toast.makeText( Site.this, "No app can open that link.", Toast.LENGTH_LONG ).show(); }
	}

	// Decides which addresses stay in the web view; true means it was handled here.
	boolean route( Uri u )
	{
		// A null address is left for the WebView to handle.
		if ( u == null ) return false;
		if ( "tvm".equals( u.getScheme() ) )
		{
			// Any tvm address counts as handled, so unknown tvm hosts are ignored rather than
			// loaded.
			if ( "adhan".equals( u.getHost() ) ) startActivity( new Intent( Site.this, Alarms.class ) );
			else if ( "quran".equals( u.getHost() ) ) startActivity( new Intent( Site.this, Reader.class ) );
			else if ( "update".equals( u.getHost() ) ) checkForUpdate( true );
			return true;
		}
		if ( ours( u ) )
		{
			// Sign in with Google opens in the browser.
			String p = u.getPath();
			// Sign-in cannot finish inside the WebView, so it leaves for a browser via
			// googleSignIn.
			if ( "/auth/google".equals( p ) )
			{
				googleSignIn( u );
				return true;
			}
			// Downloads, apart from JSON, open outside the web view.
			if ( p != null && p.startsWith( "/downloads/" )
				&& !p.endsWith( ".json" ) )
			{
				outside( u );
				return true;
			}
			// Every other page on our site loads inside the WebView.
			return false;
		}
		// Addresses on other hosts, or on our host over plain http, are sent to another app.
		outside( u );
		return true;
	}

	void googleSignIn( Uri u )
	{
		try
		{
			// 32 random bytes become a 64-character hex secret.
			byte[] b = new byte[32];
			new SecureRandom().nextBytes( b );
			String d = hex( b );
			String next = u.getQueryParameter( "next" );

			// A random secret stays here and only its SHA-256 goes to the site.
			// The secret is checked when the sign-in comes back.
			getSharedPreferences( "tvm-signin", Context.MODE_PRIVATE )
				.edit().putString( "secret", d ).putLong( "at", System.currentTimeMillis() ).commit();

			// The SHA-256 digest is 32 bytes, so mark is also 64 hex characters; only this hash
			// leaves the device.
			String mark = hex( MessageDigest.getInstance( "SHA-256" )
				.digest( d.getBytes( "UTF-8" ) ) );

			Uri.Builder go = Uri.parse( "https://" + HOST + "/auth/google" ).buildUpon()
				.appendQueryParameter( "app", mark );
			// next is passed through so the site can return to the page the user started from.
			if ( next != null ) go.appendQueryParameter( "next", next );

			Intent i = new Intent( Intent.ACTION_VIEW, go.build() );
			Bundle empty = new Bundle();
			// A null session binder under this extra asks a browser that supports Custom Tabs to
			// open the page as a tab.
			empty.putBinder( "android.support.customtabs.extra.SESSION", null );
			i.putExtras( empty );
			startActivity( i );
		}
		catch ( Exception e )
		{
			Toast.makeText( Site.this,
				"No browser can open Google Sign-In.", Toast.LENGTH_LONG ).show();
		}
	}

	static String hex( byte[] b )
	{
		StringBuilder s = new StringBuilder();
		// %02x prints each byte as two lowercase hex digits, so byte -1 gives "ff" and the output
		// is twice the input length.
		for ( byte x : b ) s.append( String.format( "%02x", x ) );
		return s.toString();
	}

	// The sign-in came back with a one-time code. It is posted with the secret
	// to get a session in the web view.
	boolean finishSignIn( Intent x )
	{
		Uri u = x == null ? null : x.getData();
		if ( u == null || !"tvm".equals( u.getScheme() ) || !"signed-in".equals( u.getHost() ) )
			return false;

		String code = u.getQueryParameter( "code" );
		SharedPreferences p = getSharedPreferences( "tvm-signin", Context.MODE_PRIVATE );
		String d = p.getString( "secret", "" );
		// Stored times older than 30 × 60 × 1000 = 1,800,000 ms are stale; a missing "at" reads as
		// 0, which is never fresh.
		boolean fresh = System.currentTimeMillis() - p.getLong( "at", 0 ) < 30 * 60 * 1000;
		// The activity's intent is cleared so a recreate cannot run the same sign-in a second
		// time.
		setIntent( new Intent() );

		// The code must be exactly 64 lowercase hex characters, so both form values are hex and
		// need no URL encoding.
		if ( d.isEmpty() || !fresh || code == null || !code.matches( "[0-9a-f]{64}" ) )
			return false;

		// The secret is used only once.
		p.edit().clear().apply();
		// postUrl loads the response in the WebView, so the session cookie lands in its
		// CookieManager.
		web.postUrl( "https://" + HOST + "/auth/app/session",
			( "code=" + code + "&verifier=" + d ).getBytes() );
		return true;
	}

	// Tells the page that the alarms changed, if the web view is there.
	void alarmsChanged()
	{
		// The WebView is null after a renderer crash, until recreate builds a new one.
		if ( web != null )
			web.evaluateJavascript( "window.dispatchEvent(new Event('tvm-alarms'))", null );
	}

	// Opens a path on the site passed in the "open" extra.
	boolean openPage( Intent x )
	{
		String o = x == null ? null : x.getStringExtra( "open" );
		if ( o == null || !o.startsWith( "/" ) || o.startsWith( "//" ) ) return false;
		// The extra is removed so the same page is not opened again from this intent.
		x.removeExtra( "open" );
		web.loadUrl( "https://" + HOST + o );
		return true;
	}

	@Override
	protected void onNewIntent( Intent x )
	{
		super.onNewIntent( x );
		setIntent( x );
		// A sign-in return takes priority; otherwise the intent may name a page to open.
		if ( web != null && !finishSignIn( x ) ) openPage( x );
	}

	Button plain( String s, View.OnClickListener c )
	{
		Button b = new Button( this );
		b.setText( s );
		b.setTextSize( 16 );
		b.setAllCaps( false );
		b.setTextColor( Color.WHITE );
		b.setBackgroundColor( 0xff104b3b );
		b.setOnClickListener( c );
		return b;
	}

	// Shown over the page when the website cannot be reached.
	void showOffline()
	{
		// Guard so repeated errors do not stack several offline screens.
		if ( offline != null ) return;

		LinearLayout p = row( true );
		p.setGravity( Gravity.CENTER );
		p.setBackgroundColor( Color.WHITE );
		p.setPadding( dp( 28 ), dp( 28 ), dp( 28 ), dp( 28 ) );
		// Clickable so touches stop at this screen and do not reach the page below.
		p.setClickable( true );

		TextView t = label( "You Are Offline", 24, 0xff0f1b2d );
		t.setTypeface( Typeface.DEFAULT_BOLD );
		t.setGravity( Gravity.CENTER );
		p.addView( t, MATCH_PARENT, WRAP_CONTENT );

		TextView b = label( "Qalam Online needs a connection for most pages. " +
			"The Quran and your Adhan Alarms work without one.", 16, 0xff334155 );
		b.setGravity( Gravity.CENTER );
		p.addView( b, MATCH_PARENT, WRAP_CONTENT );

		LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams( MATCH_PARENT, WRAP_CONTENT );
		gap.topMargin = dp( 12 );

		p.addView( plain( "Try Again", new View.OnClickListener() {
			@Override public void onClick( View v )
			{ failed = false; web.reload(); }
		}), gap );
		p.addView( plain( "Open Offline Quran", new View.OnClickListener() {
			@Override public void onClick( View v )
			{ startActivity( new Intent( Site.this, Reader.class ) ); }
		}), gap );
		p.addView( plain( "Adhan Alarms", new View.OnClickListener() {
			@Override public void onClick( View v )
			{ startActivity( new Intent( Site.this, Alarms.class ) ); }
		}), gap );

		offline = p;
		// Added after the WebView in the FrameLayout, so it draws on top of it.
		frame.addView( p, MATCH_PARENT, MATCH_PARENT );
	}

	void hideOffline()
	{
		if ( offline != null ) { frame.removeView( offline ); offline = null; }
	}

	@Override
	public void onCreate( Bundle s )
	{
		super.onCreate( s );
		getWindow().setStatusBarColor( Color.WHITE );
		getWindow().setNavigationBarColor( Color.WHITE );
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR );

		frame = new FrameLayout( this );
		frame.setBackgroundColor( Color.WHITE );
		frame.setOnApplyWindowInsetsListener( new View.OnApplyWindowInsetsListener() {
			@Override public WindowInsets onApplyWindowInsets( View root, WindowInsets ins )
			{
				// From API 30 the typed insets also cover the display cutout and the keyboard;
				// older versions use the system window insets.
				if ( Build.VERSION.SDK_INT >= 30 )
				{
					Insets b = ins.getInsets( WindowInsets.Type.systemBars() |
						WindowInsets.Type.displayCutout() | WindowInsets.Type.ime() );
					root.setPadding( b.left, b.top, b.right, b.bottom );
				}
				else
					root.setPadding( ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
						ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom() );
				// The insets are returned as they are, so child views still receive them.
				return ins;
			}
		});

		web = new WebView( this );
		frame.addView( web, MATCH_PARENT, MATCH_PARENT );
		setContentView( frame );

		String version = "";
		try { version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName; }
		catch ( Exception e ) {}

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		settings.setDatabaseEnabled( true );
		settings.setMediaPlaybackRequiresUserGesture( false );
		settings.setGeolocationEnabled( true );
		// The page gets no access to local files or content providers, and no pop-up windows.
		settings.setAllowFileAccess( false );
		settings.setAllowContentAccess( false );
		settings.setSupportMultipleWindows( false );
		// Lets the site recognise the app and its version.
		settings.setUserAgentString( settings.getUserAgentString() + " TVMApp/" + version );
		CookieManager.getInstance().setAcceptCookie( true );

		web.setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView w, WebResourceRequest r )
			{
				// Only top-level navigations are routed; frames inside a page load where they are.
				return r.isForMainFrame() && route( r.getUrl() );
			}

			@Override
			public void onReceivedError( WebView w, WebResourceRequest r, WebResourceError e )
			{
				// Only a failure of the main page shows the offline screen.
				if ( r.isForMainFrame() ) { failed = true; showOffline(); }
			}

			// When the web view's renderer is gone, drop it and recreate the activity.
			@Override
			public boolean onRenderProcessGone( WebView w, RenderProcessGoneDetail d )
			{
				// Only the current WebView is torn down; returning true tells WebView the crash
				// was handled so the app is not ended.
				if ( w == web )
				{
					frame.removeView( w );
					w.destroy();
					web = null;
					recreate();
				}
				return true;
			}

			@Override
			public void onPageFinished( WebView w, String u )
			{
				// Cookies are flushed after each load so a session survives even if the process is
				// killed.
				if ( !failed ) hideOffline();
				// Save the cookies.
				CookieManager.getInstance().flush();
			}
		});

		web.setWebChromeClient( new WebChromeClient() {

			// The page manages the Adhan alarms on this phone through prompts.
			@Override
			public boolean onJsPrompt( WebView w, String url, String msg, String deflt, JsPromptResult r )
			{
				// The prompt's default text carries the request to PhoneAlarms.handle, and its
				// result is returned as the prompt answer.
				if ( "tvm-alarms".equals( msg ) && ours( Uri.parse( url ) ) )
				{
					r.confirm( PhoneAlarms.handle( Site.this, deflt == null ? "" : deflt ) );
					return true;
				}
				// Other prompts get the normal prompt dialog.
				return false;
			}

			@Override
			public void onPermissionRequest( PermissionRequest r )
			{
				if ( !ours( r.getOrigin() ) ) { r.deny(); return; }

				List<String> missing = new ArrayList<String>();
				for ( String res : r.getResources() )
				{
					if ( PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals( res ) && !has( Manifest.permission.CAMERA ) )
						missing.add( Manifest.permission.CAMERA );
					if ( PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals( res ) && !has( Manifest.permission.RECORD_AUDIO ) )
						missing.add( Manifest.permission.RECORD_AUDIO );
				}
				// When all needed Android permissions are held, the request is answered at once.
				if ( missing.isEmpty() ) { answer( r ); return; }

				// Only one request can wait; an earlier one is denied so that it does not hang.
				if ( asking != null ) asking.deny();
				asking = r;
				requestPermissions( missing.toArray( new String[0] ), 1 );
			}

			@Override
			public void onPermissionRequestCanceled( PermissionRequest r )
			{
				if ( asking == r ) asking = null;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback cb )
			{
				// The third argument, false, means the WebView does not remember this answer.
				if ( !ours( Uri.parse( origin ) ) ) { cb.invoke( origin, false, false ); return; }
				if ( has( Manifest.permission.ACCESS_COARSE_LOCATION ) )
				{ cb.invoke( origin, true, false ); return; }
				geoOrigin = origin;
				geoBack = cb;
				requestPermissions( new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 2 );
			}

			// The file upload button on the website: hand it the reader's
			// usual file chooser.
			@Override
			public boolean onShowFileChooser( WebView w, ValueCallback<Uri[]> cb, FileChooserParams p )
			{
				// A previous chooser is answered with null before a new one takes its place.
				if ( picker != null ) picker.onReceiveValue( null );
				picker = cb;
				try
				{
					Intent i = p.createIntent();
					// Multiple selection has to be requested in the intent explicitly.
					if ( p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE )
						i.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true );
					startActivityForResult( i, 3 );
					return true;
				}
				catch ( Exception e )
				{
					// The callback is dropped, and returning false makes the WebView cancel the
					// chooser itself.
					picker = null;
					Toast.makeText( Site.this, "No app can choose a file.", Toast.LENGTH_LONG ).show();
					return false;
				}
			}

			@Override
			public void onShowCustomView( View v, CustomViewCallback cb )
			{
				// Only one fullscreen view at a time; a second one is dismissed at once.
				if ( fullView != null ) { cb.onCustomViewHidden(); return; }
				fullView = v;
				fullBack = cb;
				v.setBackgroundColor( Color.BLACK );
				frame.addView( v, MATCH_PARENT, MATCH_PARENT );
				// The page is hidden while fullscreen so only the fullscreen view is seen.
				web.setVisibility( View.GONE );
			}

			@Override
			public void onHideCustomView()
			{
				if ( fullView == null ) return;
				frame.removeView( fullView );
				fullView = null;
				web.setVisibility( View.VISIBLE );
				// Telling the callback lets the page leave fullscreen too.
				if ( fullBack != null ) fullBack.onCustomViewHidden();
				fullBack = null;
			}
		});

		// Downloads are handed to whatever app can open the link.
		web.setDownloadListener( new DownloadListener() {
			@Override
			public void onDownloadStart( String url, String agent, String disp, String mime, long len )
			{ outside( Uri.parse( url ) ); }
		});

		listenForInstall();

		// Order: a sign-in return first, then a requested page, then saved WebView state, and only
		// then the home page.
		if ( finishSignIn( getIntent() ) ) { checkForUpdate(); return; }
		else if ( openPage( getIntent() ) ) { checkForUpdate(); return; }
		else if ( s == null || web.restoreState( s ) == null )
		{
			// Nothing to restore: show the opening and load the home page.
			opening();
			checkForUpdate();
			web.loadUrl( "https://" + HOST + "/" );
		}
		else checkForUpdate();
	}

	// Grants only the resources whose Android permission is held.
	void answer( PermissionRequest r )
	{
		List<String> allow = new ArrayList<String>();
		for ( String res : r.getResources() )
		{
			if ( PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals( res ) && has( Manifest.permission.CAMERA ) )
				allow.add( res );
			if ( PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals( res ) && has( Manifest.permission.RECORD_AUDIO ) )
				allow.add( res );
		}
		// For example, if video and audio are asked but only CAMERA is held, only video is
		// granted; if neither is held, the request is denied.
		if ( allow.isEmpty() ) r.deny();
		else r.grant( allow.toArray( new String[0] ) );
	}

	@Override
	public void onRequestPermissionsResult( int code, String[] names, int[] results )
	{
		super.onRequestPermissionsResult( code, names, results );
		// Request code 4 only refreshes the page's alarms through alarmsChanged.
		if ( code == 4 ) alarmsChanged();
		// The field is cleared before answer, so a new request that arrives during it is not lost.
		if ( code == 1 && asking != null ) { PermissionRequest r = asking; asking = null; answer( r ); }
		if ( code == 2 && geoBack != null )
		{
			// The page gets whatever the user chose, read again from the permission state.
			geoBack.invoke( geoOrigin, has( Manifest.permission.ACCESS_COARSE_LOCATION ), false );
			geoBack = null;
		}
	}

	@Override
	protected void onActivityResult( int code, int result, Intent data )
	{
		super.onActivityResult( code, result, data );
		if ( code != 3 || picker == null ) return;

		Uri[] sent = null;
		if ( result == RESULT_OK && data != null )
		{
			// Several files arrive as ClipData, one per item; a single file may come only in
			// getData.
			if ( data.getClipData() != null )
			{
				sent = new Uri[ data.getClipData().getItemCount() ];
				for ( int i = 0; i < sent.length; i++ )
					sent[i] = data.getClipData().getItemAt( i ).getUri();
			}
			else if ( data.getData() != null )
				sent = new Uri[]{ data.getData() };
		}
		// sent stays null when the user cancels or nothing came back, which tells the page that no
		// file was chosen.
		picker.onReceiveValue( sent );
		picker = null;
	}

	@Override
	protected void onSaveInstanceState( Bundle s )
	{
		super.onSaveInstanceState( s );
		// The WebView's history is saved so that onCreate can restore it.
		if ( web != null ) web.saveState( s );
	}

	@Override
	public void onBackPressed()
	{
		// Back closes layers in order: fullscreen, then the opening, then page history, then the
		// activity.
		if ( fullView != null )
		{
			web.getWebChromeClient().onHideCustomView();
			return;
		}
		if ( intro != null )
		{
			closeOpening( 0 );
			return;
		}
		// While the offline screen is up, Back does not go through page history.
		if ( offline == null && web.canGoBack() )
		{
			web.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		// Cookies are written to storage before the app may be put in the background or killed.
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// checkedAt of 0 means no check has been recorded, so no repeat check runs.
		super.onResume();
		// The alarms may have changed while this was away.
		alarmsChanged();
		// Check for an update again after half an hour.
		if ( checkedAt > 0 && System.currentTimeMillis() - checkedAt > 30 * 60 * 1000 )
			checkForUpdate();
	}

	@Override
	protected void onStop()
	{
		// Close the opening unless it is held.
		if ( intro != null && !introHeld ) closeOpening( 0 );
		// Placed before super.onStop so the opening is closed while the activity is still being
		// stopped.
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if ( web != null )
		{
			// Removed from the layout before destroy, and set to null so later callbacks skip it.
			frame.removeView( web );
			web.destroy();
			web = null;
		}
		super.onDestroy();
	}
}
