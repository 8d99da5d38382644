/*
 * Reads application descriptor (JAD) settings at startup and uses them to drive language choice,
 * the more-games entry, demo mode, screen size and a licence check over HTTP. init() must run
 * first: it fills the static flags that the menu callbacks below (evaluateCondition,
 * prepareMenuChange, performMenuAction, menuProcessActions) read each time the Menu framework asks
 * them. onLanguageChanged() re-reads the per-locale label and URL and rebuilds the texts that
 * depend on them. mrcHandleLicense() posts the query built by mrcReadJadParams() and moves the
 * menu to either the normal start or menu 27.
 */
package handson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * All state is static, so every caller shares one configuration for the lifetime of the
 * application.
 */
public final class Handson
{
	/** Localization */
	public final static String HANDSON_LANGUAGE_CODES[] =
	{
		"en-GB",	// en-GB - English
		"fr-FR",	// fr-FR - French
		"it-IT",	// it-IT - Italian
		"de-DE",	// de-DE - German
		"es-ES",	// es-ES - Spanish
		"cs-CZ"		// cs-CZ - Czech
	};

	/**
	 * Stays null unless exactly one language is forced; otherwise it holds an entry of
	 * HANDSON_LANGUAGE_CODES.
	 */
	private static String forcedLocale;

	/** Menu specific */
	private static int		sLanguagesAvailable				= 0;
	
	private static boolean	sMoreGamesBuySetupRead			= false;
	private static boolean	sMoreGamesMenu					= false;
	private static boolean	sMoreGamesExit					= false;
	private static String	sMoreGamesUrl					= null;
		/**
		 * Public and at most 16 characters once moreGamesReadLabel() has run.
		 */
		public static String 	sMoreGamesLabel					= null;
	/**
	 * Countdowns lowered by menuProcessActions() on each call while menu 24 or menu 22 is current.
	 */
	private static int		sOutroTimer						= 0;
	private static int		sSwitchToOutroTimer				= 0;
	private static boolean	sDemoModeEnabled				= false;
	private static boolean	sHelpMenuTextIsPrepared			= false;
	
	// MRC parameters
	private static String sMrcUrl;
	/**
	 * Stay -1 until mrcReadJadParams() sets them from the JAD or from the canvas size.
	 */
	private static int sCustomWidth             = -1;
	private static int sCustomHeight            = -1;
	/**
	 * Kept at -7 when the RSK parameter is absent or not a number.
	 */
	private static int sRSK                     = -7;
	private static boolean sUseMrcService       = false;
	// 1: license not checked yet, 2: license invalid, 3: license valid
	private static int sMrcState                = 1;
	private static boolean sIsValidLicense      = false;	

	/** Menu specific */
	public static void init()
	{
		// Language setup must come first so sLanguagesAvailable and forcedLocale are ready before
		// any menu is prepared.
		loadLanguageSetupFromJad();
		moreGamesReadBuySetup();
		demoInit();
		mrcReadJadParams();
	}
	
	private static boolean languageIsAvailable( int languageIndex )
	{
		return ( ( sLanguagesAvailable & ( 1 << languageIndex ) ) != 0 );
	}

	public static String getForcedLocale()
	{
		return forcedLocale;
	}

	/**
	* Reads language setup from JAD and saves the locale the application is
	* forced to, or null if one of several languages may be used.
	*/
	private static void loadLanguageSetupFromJad()
	{
		// Determine which language we're forced to (if at all)
		int fl = establishLanguageSetup();
		// An index of -1 means several languages remain possible, so no locale is forced.
		forcedLocale = ( fl != -1 ? HANDSON_LANGUAGE_CODES[ fl ] : null );
	}		
	
	/* returns -1 if application is not forced to one language, or language index
	in HANDSON_LANGUAGE_CODES array otherwise
	set global variable sLanguagesAvailable with local requests from JAD */
	private static int establishLanguageSetup()
	{
		// Is application forced to one language?
		String lang = Menu.readJad( "Force-Locale" );
		// An exact Force-Locale match returns at once and leaves sLanguagesAvailable unchanged.
		if( lang != null )
		{
			// Find the language that was required
			for( int i = 0; i < HANDSON_LANGUAGE_CODES.length; ++i )
			{
				if( HANDSON_LANGUAGE_CODES[ i ].equals( lang ) )
				{
					// App is shipping with this language; return HANDSON_LANGUAGE_CODES index
					return i;
				}
			}
		}
		int forcedLanguage = -1;
		int possibleLanguages = 0;
		// application forced to locale or multilocale of the installer
		// find locale that is being forced
		int langsCount = HANDSON_LANGUAGE_CODES.length;
		// Codes are searched as substrings of HO-LangList, so separators do not matter; a list
		// containing only en-US still selects en-GB.
		lang = Menu.readJad( "HO-LangList" );
		if( lang != null )
		{
			int pos = -1;
			for( int i = 0; i < langsCount; ++i )
			{
				pos = lang.indexOf( HANDSON_LANGUAGE_CODES[ i ] );
				if( pos >= 0
					|| 0 == HANDSON_LANGUAGE_CODES[ i ].compareTo( "en-GB" ) && lang.indexOf( "en-US" ) >= 0
					|| 0 == HANDSON_LANGUAGE_CODES[ i ].compareTo( "en-US" ) && lang.indexOf( "en-GB" ) >= 0 )
				{
					forcedLanguage = i;
					possibleLanguages++;
					sLanguagesAvailable = sLanguagesAvailable | ( 1 << i );
				}
			}
		}
		
		// Exactly one match forces that language, e.g. "de-DE" alone returns 3; two or more
		// matches return -1 and keep only the matched bits.
		if( possibleLanguages == 1 )
		{
			return forcedLanguage;
		}
		else if( possibleLanguages == 0 )
		{
			// enable all languages
			for( int i = 0; i < langsCount; ++i )
			{
				sLanguagesAvailable = sLanguagesAvailable | ( 1 << i );
			}
		}
		
		return -1;
	}
	
	/** More games */	
	private static void moreGamesReadBuySetup()
	{
		// Reads HO-BuySetup only once; later calls keep the first result.
		if( sMoreGamesBuySetupRead != true )
		{
			String menuBuySetup = Menu.readJad( "HO-BuySetup" );
			if( menuBuySetup != null )
			{
				// Plain substring checks, so a value such as "menu,exit" turns on both flags.
				sMoreGamesMenu = ( menuBuySetup.indexOf( "menu" ) != -1 );
				sMoreGamesExit = ( menuBuySetup.indexOf( "exit" ) != -1 );
			}
			else
			{
				sMoreGamesMenu = sMoreGamesExit = false;
			}
			sMoreGamesBuySetupRead = true;
		}
	}
	
	/**
	 * Either flag counts only when a more-games URL exists for the current language.
	 */
	private static boolean moreGamesIsMenu()
	{
		return ( sMoreGamesMenu && sMoreGamesUrl != null );
	}
	
	private static boolean moreGamesIsExit()
	{
		return ( sMoreGamesExit && sMoreGamesUrl != null );
	}
	
	/**
	 * Appends the code for RM.languageIndex, e.g. "HO-Label-" becomes "HO-Label-fr-FR";
	 * RM.languageIndex must be a valid index into HANDSON_LANGUAGE_CODES.
	 */
	private static String handsonGetLocaleJadParameter( String paramName )
	{
		String localeSuffix = HANDSON_LANGUAGE_CODES[ RM.languageIndex ];
		String name = paramName + localeSuffix;
		return Menu.readJad( name );
	}
	
	private static void moreGamesReadLabel()
	{
		sMoreGamesLabel = handsonGetLocaleJadParameter( "HO-Label-" );
		sMoreGamesLabel = parseUnicode( sMoreGamesLabel );
		// An empty label becomes null, and a longer one is cut to its first 16 characters.
		if( sMoreGamesLabel != null && sMoreGamesLabel.length() == 0 )
		{
			sMoreGamesLabel = null;
		}
		if( sMoreGamesLabel != null && sMoreGamesLabel.length() > 16 )
		{
			sMoreGamesLabel = sMoreGamesLabel.substring( 0, 16 );
		}
	}
	
	private static String moreGamesReadUrl()
	{
		String languageSuffix = HANDSON_LANGUAGE_CODES[ RM.languageIndex ];
		String paramName = "HO-URL-" + languageSuffix;
		// Stores the URL as well as returning it, and moreGamesIsMenu() and moreGamesIsExit()
		// depend on that.
		sMoreGamesUrl = Menu.readJad( paramName );
		return sMoreGamesUrl;
	}
	
	/** More games API */	
	public final static String moreGamesGetUrl()
	{
		return sMoreGamesUrl;
	}	
	
	/** Demo specific */
	private static void demoInit()
	{
		// Demo mode is off only when HO-Demo equals the fixed value below exactly.
		String demo = Menu.readJad( "HO-Demo" ) + "";
		sDemoModeEnabled = ( demo == null || demo.length() <= 0 || demo.compareTo( "P3TG0TJ0H" ) != 0 );
	}
	
	public static boolean demoIsActive()
	{
		return sDemoModeEnabled;
	}	
	
	/**
	 * Replaces each backslash-u escape with four hex digits by the character it encodes, in place
	 * in the buffer.
	 */
	private static String parseUnicode( String string )
	{
		if( string != null && string.indexOf( "\\u" ) >= 0 )
		{
			StringBuffer buf = new StringBuffer( string );
			String num;
			char str[] = new char[ 4 ];
			
			int i = 0;
			do
			{
				char c = buf.charAt( i++ );
				if( c == '\\' && buf.charAt( i ) == 'u' )
				{
					buf.getChars( i + 1, i + 5, str, 0 );
					num = new String( str );
					c = (char)Integer.parseInt( num, 16 );
					buf.setCharAt( i - 1, c );
					buf.delete( i, i + 5 );
				}
			}
			while( i < buf.length() );
			
			string = buf.toString();
		}
		
		return string;
	}	
	
	/** Menu specific */
	private static void prepareHelpMenuText( boolean force )
	{
		// Runs once unless forced; onLanguageChanged() forces it because the texts below embed the
		// language-specific label.
		if( sHelpMenuTextIsPrepared == false || force == true )
		{
			sHelpMenuTextIsPrepared = true;
			
			if( demoIsActive() )
			{
				// Var text 21, prepared by prepareMoreGamesLabel(), is wrapped in text 22 for demo
				// builds or text 23 otherwise, and then inserted into help text 24.
				if( moreGamesIsMenu() )
				{
					RM.prepareVarText( 22, RM.t( 21 ) );
					RM.prepareVarText( 24, RM.t( 65 ), RM.t( 22 ) );
				}
				else
				{
					RM.prepareVarText( 24, RM.t( 65 ), "" );					
				}
			}
			else
			{
				if( moreGamesIsMenu() )
				{
					RM.prepareVarText( 23, RM.t( 21 ) );
					RM.prepareVarText( 24, RM.t( 65 ), RM.t( 23 ) );
				}
				else
				{
					RM.setString( 24, RM.t( 65 ) );
				}
			}
		}
	}
	
	private static void prepareMenuExpiredScreen()
	{
		int txtId = 340;
		// Without a more-games URL the middle softkey is removed (-1) and text 341 is shown
		// instead of 340.
		if( moreGamesGetUrl() == null )	// no more games URL for this language
		{
			Menu.setSoftkeys( 22, -1, 29 );
			txtId = 341; // another localized text
		}
		else
		{
			Menu.setSoftkeys( 22, 28, 29 );
		}
		RM.prepareVarText( 19, Menu.getMidletInfo( 0 ), RM.t( txtId ) );
	}
	
	public static void onLanguageChanged()
	{
		prepareMoreGamesLabel();
		// The URL must be read before the help text is rebuilt, because moreGamesIsMenu() checks
		// it.
		moreGamesReadUrl();
		prepareHelpMenuText( true );	// should be called AFTER prepareMoreGamesLabel()
	}
	
	private static void prepareMoreGamesLabel()
	{
		moreGamesReadLabel();
		if( sMoreGamesLabel == null || sMoreGamesLabel.length() == 0 )
		{
			// fall back to the default localized label
			sMoreGamesLabel = demoIsActive() ? new String( RM.t( 343 ) ) : new String( RM.t( 20 ) );
		}
		RM.prepareVarText( 21, sMoreGamesLabel );
	}
	
	/**
	 * Returns true only for actions 40, 42 and 43, which are handled here.
	 */
	public static boolean performMenuAction( int menuAction )
	{
		switch( menuAction )
		{
			case 42:
			{
				if( demoIsActive() )
				{
					Menu.changeMenu( 22, false );
				}
				else
				{
					Menu.performMenuAction( 12 );
				}
				return true;
			}
			case 43:
			{
				Menu.changeMenu( demoIsActive() ? 22 : 24, false );
				return true;
			}
			case 40:
			{
				Menu.changeMenu( 24, false );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Results are -1, 0 or +1; any value not listed returns 0.
	 */
	public static int evaluateCondition( int value )
	{
		switch( value )
		{
			case 8:
				// Returns -1 when a locale is forced, otherwise 0.
				return ( getForcedLocale() != null ? -1 : 0 );
			case 9:
			{
				// Returns +1 only outside demo mode when the more-games menu is enabled.
				if( demoIsActive() )
				{
					return -1;
				}
				if( moreGamesIsMenu() )
				{
					return +1;
				}
				return -1;
			}
			case 10:
			{
				// The mirror of case 9: returns +1 only in demo mode with the more-games menu
				// enabled.
				if( demoIsActive() )
				{
					if( moreGamesIsMenu() )
					{
						return +1;
					}
					else
					{
						return -1;
					}
				}
				return -1;
			}
			case 11:
				return ( demoIsActive() ? +1 : -1 );
			case 12:
				return ( demoIsActive() ? -1 : +1 );
		}
		return 0;
	}
	
	public static void prepareMenuChange( int newMenu )
	{
		// Up and down arrows show only on menu 24.
		Menu.showUpDownArrows( newMenu == 24 );
		
		if( newMenu == 22 )
		{
			// Menu 22 arms the countdown that menuProcessActions() turns into action 40.
			sSwitchToOutroTimer = 5000;
			prepareMenuExpiredScreen();
		}
		else if( newMenu == 23 )
		{
			prepareMenuExpiredScreen();
		}
		else if( newMenu == 24 )
		{
			Menu.stopMusic();
			sOutroTimer = 5000;
			
			if( demoIsActive() )
			{
				// In demo mode options 3 and 4 are set to -1 and the outro countdown is shortened
				// to 2000.
				Menu.setMenuOption( 24, 3, (byte)-1 );
				Menu.setMenuOption( 24, 4, (byte)-1 );
				sOutroTimer = 2000;
			}
			else
			{
				if( moreGamesIsExit() )
				{
					// Outside demo mode, option 3 is set to 30 only when the buy setup enables
					// exit and a URL exists.
					Menu.setMenuOption( 24, 3, (byte)30 );
				}
			}
			Menu.setMenuCaptionImage( -1 );
		}
		else if( newMenu == 28 )
		{
			prepareLanguageSelectionMenu();
		}
	}
	
	private static void prepareLanguageSelectionMenu()
	{
		// The list is built once; a non-empty menu 28 means an earlier call already filled it.
		if( Menu.getMenuItemCount( 28 ) != 0 )
		{
			return;
		}
	
		// Only indices 0 to 4 are checked here, each adding its own text id with action 39 and the
		// index as its value.
		if( languageIsAvailable( 0 ) )
		{
			Menu.addMenuItem( 28, 99, 39, 0, -1 );
		}
		
		if( languageIsAvailable( 1 ) )
		{
			Menu.addMenuItem( 28, 100, 39, 1, -1 );
		}
		
		if( languageIsAvailable( 2 ) )
		{
			Menu.addMenuItem( 28, 102, 39, 2, -1 );
		}
		
		if( languageIsAvailable( 3 ) )
		{
			Menu.addMenuItem( 28, 101, 39, 3, -1 );
		}
		
		if( languageIsAvailable( 4 ) )
		{
			Menu.addMenuItem( 28, 103, 39, 4, -1 );
		}		
	}
	
	public final static boolean menuProcessActions()
	{
		// Each call subtracts 42 from the active timer, so 5000 falls below zero on the 120th call
		// (5000 - 120*42 = -40) and 2000 on the 48th.
		final int MENU_TIME_INCREMENT = 42;
		
		switch( Menu.getCurrentMenu() )
		{
			case 22:
			{
				sSwitchToOutroTimer -= MENU_TIME_INCREMENT;
				if( sSwitchToOutroTimer < 0 )
				{
					Menu.performMenuAction( 40 );
					return true;
				}
				break;
			}
			case 24:
			{
				sOutroTimer -= MENU_TIME_INCREMENT;
				if( sOutroTimer < 0 )
				{
					Menu.performMenuAction( 12 );
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	public static boolean menuDrawOutroScreen( Graphics g, int menu )
	{
		if( menu != 24 )
		{
			return false;
		}
		
		// Preload the splash image if needed
		int image = Menu.getSplashID( 0 );
		// Preloads the splash only when it is not yet loaded and its resource type is not 17.
		if( !RM.isLoaded( image ) && RM.getType( image ) != 17 )
		{
			RM.preload( image );
		}
		
		Menu.drawSplashImage( g, 0 );
		
		// More games screen
		int font = 1;
		
		GCanvas.drawString( g, font, RM.t( 347 ), GCanvas.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP );
		
		// The second line starts one pixel below the first line's font height.
		int line2 = GCanvas.getFontHeight( font ) + 1;
		
		GCanvas.drawString( g, font, RM.t( 348 ), GCanvas.getWidth() >> 1, line2, Graphics.HCENTER | Graphics.TOP );
		
		return true;
	}
	
	// MRC
	public static boolean mrcUse()
	{
		return sUseMrcService;
	}
	
	public static int keycodeRSK()
	{
		return sRSK;
	}
	
	private static void mrcReadJadParams()
	{
		String baseUrl = Menu.readJad( "Subscription-URL" ); //$NON-NLS-1$
		// MRC is used only when Subscription-URL is present and non-empty.
		sUseMrcService = ( baseUrl != null && !baseUrl.equals( "" ) ); //$NON-NLS-1$
		
		boolean customSize = false;
		
		if( sUseMrcService )
		{
			// Builds base?p=...&c=...[&source=...][&uuid=prefix+device id]&msisdn=...&subid=...;
			// login() later splits this string at the '?'.
			StringBuffer url = new StringBuffer();
			url.append( baseUrl );
			url.append( "?" ); //$NON-NLS-1$
			
			//add sku id param to url
			String param;
			//PRODUCT ID
			String productId = Menu.readJad( "Mserver-SKU-Id" );
			param = "p=" + productId;
			url.append( param );
			
			//CARRIER ID
			String carrierId = Menu.readJad( "Mserver-Carrier-Id" );
			param = "&c=" + carrierId;
			url.append( param );
			
			String ar = Menu.readJad( "HOM_arSource" ); //$NON-NLS-1$
			if( ar != null )
			{
				param = "&source=" + ar;
				url.append( param );
			}
			ar = Menu.readJad( "HOM_arPrefix" ); //$NON-NLS-1$
			if( ar != null )
			{
				param = "&uuid=" + ar;
				url.append( param );
				// The device id is appended directly after the prefix, so the uuid value is both
				// strings joined together.
				url.append( Menu.readJad( "CarrierDeviceId" ) ); //$NON-NLS-1$
			}
			
			String userId = Menu.readJad( "Mserver-User-Id" );
			param = "&msisdn=" + userId;
			url.append( param );
			
			String deviceId = Menu.readJad( "CarrierDeviceId" );
			param = "&subid=" + deviceId;
			url.append( param );
			
			sMrcUrl = url.toString();
		}
		
		// set custom width/height if neccesary
		String value;
		// If either WIDTH or HEIGHT is given, a forced size is set, and a missing dimension takes
		// the current canvas value; a non-numeric value here is not caught.
		if( ( value = Menu.readJad( "WIDTH" ) ) != null )
		{
			sCustomWidth = Integer.parseInt( value );
			customSize = true;
		}
		else
		{
			sCustomWidth = GCanvas.getWidth();
		}
		
		if( ( value = Menu.readJad( "HEIGHT" ) ) != null )
		{
			sCustomHeight = Integer.parseInt( value );
			customSize = true;
		}
		else
		{
			sCustomHeight = GCanvas.getHeight();
		}
		
		if( customSize )
 		{
			GCanvas.setForcedSize( sCustomWidth, sCustomHeight );
		}
		
		try
		{
			// Only the RSK parse is guarded, so a bad value keeps the default -7.
			if( ( value = Menu.readJad( "RSK" ) ) != null )
			{
				sRSK = Integer.parseInt( value );
			}
		}
		catch( NumberFormatException e )
		{}
	}
	
	/**
	 * POSTs params as a form-encoded body and returns the body text, or null on a non-200 status
	 * or on an IOException.
	 */
	private static StringBuffer readHttpConnection( String url, String params )
	{
		HttpConnection httpConnection = null;
		DataInputStream dis = null;
		StringBuffer response = null;
		
		try
		{
			httpConnection = (HttpConnection)Connector.open( url );
			httpConnection.setRequestMethod( "POST" ); //$NON-NLS-1$
			httpConnection.setRequestProperty( "Content-Type", //$NON-NLS-1$
					"application/x-www-form-urlencoded" ); //$NON-NLS-1$
			httpConnection.setRequestProperty( "Connection", "close" ); //$NON-NLS-1$ //$NON-NLS-2$
			
			DataOutputStream dos = new DataOutputStream( httpConnection.openOutputStream() );
			dos.write( params.getBytes() );
			
			if( httpConnection.getResponseCode() == HttpConnection.HTTP_OK )
			{
				response = new StringBuffer();
				
				dis = new DataInputStream( httpConnection
						.openInputStream() );
				long len = httpConnection.getLength();
				// The body is read only when Content-Length is known; with length -1 an empty
				// buffer is returned.
				if( len > -1 )
				{
					for( int i = 0; i < len; i++ )
					{
						int ch = dis.read();
						if( ch != -1 )
						{
							// Each byte becomes one char, so multi-byte encodings are not decoded.
							response.append( (char)ch );
						}
						else
						{
							// On early end of stream this drains whatever remains; later loop
							// passes read -1 and append nothing.
							while( ( ch = dis.read() ) != -1 )
							{
								response.append( (char)ch );
							}
						}
					}
				}
			}
			else
			{
				response = null;
			}
		}
		catch( IOException e )
		{
			response = null;
		}
		finally
		{
			try
			{
				if( httpConnection != null )
				{
					// The connection is closed before the input stream, and failures from either
					// close are ignored.
					httpConnection.close();
				}
			}
			catch( IOException ex )
			{}
			
			try
			{
				if( dis != null )
				{
					dis.close();
				}
			}
			catch( IOException ex )
			{}
		}
		return response;
	}
	
	private static boolean login() throws IOException
	{
		int i;
		StringBuffer params = new StringBuffer();
		String url = sMrcUrl;
		// The query after the first '?' becomes the POST body and the URL is cut to the part
		// before it.
		if( ( i = url.indexOf( '?' ) ) > -1 )
		{
			params.append( url.substring( i + 1 ) );
			url = url.substring( 0, i );
		}
		StringBuffer response = readHttpConnection( url, params.toString() );
		if( response != null )
		{
			// The licence is valid only when the body exactly equals the fixed token below; "X",
			// any other body or null means invalid.
			if( "X".equals( response.toString() ) ) //$NON-NLS-1$
			{
				return false;
			}
			else if( "S20500101".equals( response.toString() ) ) //$NON-NLS-1$
			{
				return true;
			}
		}
		return false;
	}
	
	public static void mrcHandleLicense()
	{
		// Runs only while the state is 1, so the check happens at most once, and later calls
		// return at once.
		if( sMrcState != 1 )
			return;
		
		try
		{
			// Any exception, from login() or from a null URL, leaves sIsValidLicense at its last
			// value, false by default.
			sIsValidLicense = login();
		}
		catch( Exception e )
		{}
		
		if( sIsValidLicense )
		{
			sMrcState = 3;
			// A valid licence finishes the splash and enters mode 0; an invalid one switches to
			// menu 27.
			Menu.changeMode( 0, -1 );
			Menu.splashFinished();
		}
		else
		{
			sMrcState = 2;
			Menu.changeMenu( 27, false );
		}
	}
	
	public static int drawCustomMenu( int menuId )
	{
		return 0;
	}
	
	public static boolean resumeMusic( ) {
		int stateId = Menu.getCurrentMenu();

		// Music should not resume on menus 22, 23 or 24, which are the screens prepareMenuChange()
		// sets up for expiry and outro.
		if (stateId == 24 ||
			stateId == 23 ||
			stateId == 22 ) {
			return false;
		}

		return true; 
	}
	
}
