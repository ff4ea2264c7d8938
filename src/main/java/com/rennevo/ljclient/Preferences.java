/*
 * Static front over one shared SharedPreferences instance that holds the client's settings,
 * counters and cached strings. Callers first hand in the store through setPreferences; every read
 * and write afterwards goes through the static mPreferences field. Most getters return a
 * hard-coded default when the store is null, but several accessors use it without a check. Every
 * write ends with commit(), which saves to disk synchronously. loadLanguage chooses and stores a
 * UI language and then sets the process default locale; setContextLanguage pushes that language
 * into a Context's resources.
 */
package com.rennevo.ljclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;

import com.rennevo.ljclient.objects.FriendGroupsFilter;

import java.util.Locale;

/**
 * Every member is static, so all callers in the process share the single store held in
 * mPreferences.
 */
public final class Preferences
{
	public static final String NAME = "lj_preferences";

	public final static String KEY_USERAGENT = "ljclient.data.useragent";
	public final static String KEY_PROMOLINK = "ljclient.data.promolink";
	public final static String KEY_APPVERSION = "ljclient.data.appversion";
	public final static String KEY_CLEARDATA = "ljclient.cleardata";
	public final static String KEY_DATARENEW = "ljclient.data.renew";
	public final static String KEY_LOADUSERPICS = "ljclient.load.userpics";
	public final static String KEY_LOADPICTURES = "ljclient.load.pictures";
	public final static String KEY_SNAP = "ljclient.location.snap";
	public final static String KEY_DECODING = "ljclient.location.decoding";
	/**
	 * Each accuracy level is kept as its own boolean key; getAccuracy folds them into one int bit
	 * mask.
	 */
	public static final String KEY_LOCATION_ACCURACY_COUNTRY = "ljclient.location.accuracy.country";
	public static final String KEY_LOCATION_ACCURACY_REGION = "ljclient.location.accuracy.region";
	public static final String KEY_LOCATION_ACCURACY_CITY = "ljclient.location.accuracy.city";
	public static final String KEY_LOCATION_ACCURACY_STREET = "ljclient.location.accuracy.street";
	public static final String KEY_LOCATION_ACCURACY_BUILDING = "ljclient.location.accuracy.building";
	public final static String KEY_ACCURACY = "ljclient.location.accuracy";
	public final static String KEY_HOSTING = "ljclient.image.hosting";
	public final static String KEY_ALBUM = "ljclient.image.album";
	public final static String KEY_MAXIMAGESIZE = "ljclient.image.maxsize";
	public final static String KEY_IMAGEQUALITY = "ljclient.image.quality";
	public final static String KEY_DOWNLOAD_MODE = "ljclient.image.download";
	public final static String KEY_IMAGECOMPRESS = "ljclient.image.compress";
	public final static String KEY_IMAGEFIXEDWIDTH = "ljclient.image.fixedwidth";
	public final static String KEY_DEFAULTSTAGS = "ljclient.defaults.tags";
	public final static String KEY_DEFAULTSPLACE = "ljclient.defaults.place";
	public final static String KEY_DEFAULTSJOURNAL = "ljclient.defaults.journal";
	public final static String KEY_DEFAULTSACCESSLIST = "ljclient.defaults.accesslist";
	public final static String KEY_DEFAULTSACCESS = "ljclient.defaults.access";
	public final static String KEY_DEFAULTSCOMMENTS = "ljclient.defaults.comments";
	public final static String KEY_DEFAULTSPROMOS = "ljclient.defaults.promos";
	public final static String KEY_DEFAULTSNOTIFICATIONS = "ljclient.defaults.notifications";
	public final static String KEY_DEFAULTSAUTODETECTLOCATION = "ljclient.defaults.autodetectlocation";
	public final static String KEY_DEFAULTSUSERPIC = "ljclient.defaults.userpic";
	/**
	 * Counter for the location dialog; reads default to 0 and setLocationDialogCounter overwrites
	 * it with whatever value the caller passes.
	 */
	public final static String KEY_LOCATION_DIALOG_COUNTER = "ljclient.location.dialog.counter";
	public final static String KEY_TRAFFIC_SIZE_RESET = "ljclient.application.traffic.reset";
	public final static String KEY_TRAFFIC_SIZE_DOWN = "ljclient.application.traffic.down";
	public final static String KEY_TRAFFIC_SIZE_UP = "ljclient.application.traffic.up";
	public final static String KEY_APPLICATIONCACHE = "ljclient.application.cache";
	public final static String KEY_APPLICATIONCLEAR = "ljclient.application.clear";
	public final static String KEY_APPLICATIONLANGUAGE = "ljclient.application.language";
	public final static String KEY_IMAGEALBUMFREE = "ljclient.image.album.freespace";
	public final static String KEY_IMAGEALBUMUSED = "ljclient.image.album.usedspace";
	public final static String KEY_ACCOUNTNAME = "ljclient.account.name";
	public final static String KEY_ACCOUNTLEVEL = "ljclient.account.level";
	public final static String KEY_ACCOUNTCHANGE = "ljclient.account.change";
	public final static String KEY_FIRSTRUN = "ljclient.data.first_run_flag";
	public final static String KEY_DEFAULT_IMAGES_SAVE = "ljclient.data.default_images_save";
	
	/**
	 * These keys are passed as the flag argument of getDownloadFlag and setDownloadFlag rather
	 * than read by dedicated accessors.
	 */
	public final static String KEY_DOWNLOAD_FLAG_FRIENDS = "ljclient.download.flag.friends";
	public final static String KEY_DOWNLOAD_FLAG_FRIENDGROUPS = "ljclient.download.flag.friendgroups";
	public final static String KEY_DOWNLOAD_FLAG_USERPICS = "ljclient.download.flag.userpics";
	public final static String KEY_DOWNLOAD_FLAG_USERTAGS = "ljclient.download.flag.usertags";
	public final static String KEY_DOWNLOAD_FLAG_USE_JOURNALS = "ljclient.download.flag.usejournals";
	
	/**
	 * Written together by saveFriendsFilter and read back by getFriendsFilter.
	 */
	public final static String KEY_FRIEND_GROUPS_ALL = "ljclient.friendgroups.all";
	public final static String KEY_FRIEND_GROUPS_JOURNALS = "ljclient.friendgroups.journals";
	public final static String KEY_FRIEND_GROUPS_COMMUNITIES = "ljclient.friendgroups.communities";
	public final static String KEY_FRIEND_GROUPS_TRANSLATIONS = "ljclient.friendgroups.translations";
	
	public final static String KEY_FRIEND_GROUPS_CUSTOM_COUNT = "ljclient.friendgroups.custom_count";
	/**
	 * Prefix to which a zero-based index is appended, giving one key per custom group, e.g.
	 * ljclient.friendgroups.custom_0, ljclient.friendgroups.custom_1.
	 */
	public final static String KEY_FRIEND_GROUPS_CUSTOM = "ljclient.friendgroups.custom_";
	
	/**
	 * Distinct powers of two, so each level occupies its own bit; city, street and building
	 * together give 4 + 8 + 16 = 28.
	 */
	public static final int LOCATION_ACCURACY_COUNTRY = 1;
	public static final int LOCATION_ACCURACY_REGION = 2;
	public static final int LOCATION_ACCURACY_CITY = 4;
	public static final int LOCATION_ACCURACY_STREET = 8;
	public static final int LOCATION_ACCURACY_BUILDING = 16;
	
	/**
	 * Matched exactly and case-sensitively against the code given to loadLanguage, so a value such
	 * as "ru_RU" or "RU" would not match.
	 */
	private static final String[] RUSSIAN_LOCALE_CODES = {"ru", "hy", "az", "be", "ky", "kk", "mo", "tg", "tk", "uk", "uz"};
	
	/**
	 * Null until setPreferences is called; accessors without a null check throw if they are used
	 * before that.
	 */
	private static SharedPreferences mPreferences = null;
	
	public static SharedPreferences getPreferences()
	{
		return mPreferences;
	}
	
	/**
	 * Has to run before getPromoLinkResourceName, getUserAgentString, isFirstRun,
	 * isDownloadModeSet and the other accessors that do not check for null.
	 */
	public static void setPreferences( SharedPreferences preference )
	{
		mPreferences = preference;
	}
	
	/**
	 * Wipes every stored key but keeps the current language, the promo link and the user agent,
	 * and marks the first run as done; it does nothing when no store is set.
	 */
	public static void clearToDefault()
	{
		if ( mPreferences != null )
		{
			// The language comes from the process default locale, which loadLanguage and
			// setContextLanguage set from the stored value, so the active language outlives the
			// reset.
			final String lang = Locale.getDefault().getLanguage();
			// Read before e.clear() runs, because the commit would remove them along with
			// everything else.
			final String promo_link_res = getPromoLinkResourceName();
			final String useragent = getUserAgentString();
			final Editor e = mPreferences.edit();
	
			// Clear everything
			e.clear();
	
			// Save some data
			e.putString( KEY_APPLICATIONLANGUAGE, lang );
			// isFirstRun returns true when the key is missing, so it is written as false here to
			// keep a reset from looking like a fresh install.
			e.putBoolean( KEY_FIRSTRUN, false );
			
			// Restored only if a value was stored before; getString returns null when the key was
			// absent.
			if( promo_link_res != null )
			{
				e.putString( KEY_PROMOLINK, promo_link_res );
			}
			if( useragent != null )
			{
				e.putString( KEY_USERAGENT, useragent );
			}
	
			// Actually write data
			e.commit();
		}
	}
	
	// ----- Work with common data
	public final static String getPromoLinkResourceName()
	{
		// No null check: calling this before setPreferences throws.
		return mPreferences.getString( KEY_PROMOLINK, null );
	}
	
	public final static void setPromoLinkResourceName( String name )
	{
		mPreferences.edit().putString( KEY_PROMOLINK, name ).commit();
	}
	
	public final static String getUserAgentString()
	{
		return mPreferences.getString( KEY_USERAGENT, null );
	}
	
	public final static void setUserAgentString( String useragent )
	{
		mPreferences.edit().putString( KEY_USERAGENT, useragent ).commit();
	}

	/**
	 * When no language is stored yet, def decides it. For example "uk" is in RUSSIAN_LOCALE_CODES
	 * and stores "ru", while "de" stores "en". The stored value is then applied as the process
	 * default locale.
	 */
	public static void loadLanguage( String def )
	{
		String lang = "";
		
		if( mPreferences != null )
			lang = mPreferences.getString( KEY_APPLICATIONLANGUAGE, "" );
		
		if( lang.equals( "" ) )
		{
			if( isRussianLocale( def ) )
			{
				mPreferences.edit().putString( KEY_APPLICATIONLANGUAGE, "ru" ).commit();
			} else
			{
				mPreferences.edit().putString( KEY_APPLICATIONLANGUAGE, "en" ).commit();
			}
		}
		
		// Reads back the value that was just committed, so a language stored earlier always wins
		// over def.
		setLanguageConfiguration( getLanguage() );
	}
	
	/**
	 * Linear scan over the code list; a null def returns false because code.equals(null) is false.
	 */
	private static boolean isRussianLocale( String def )
	{
		boolean found = false;
		
		for( String code : RUSSIAN_LOCALE_CODES )
		{
			if( code.equals( def ) )
			{
				found = true;
				break;
			}
		}
		
		return found;
	}

	public static void setLanguageConfiguration( String language )
	{
		// Builds a language-only locale. Locale.setDefault changes only the Java default, not the
		// Android resource configuration.
		final Locale locale = new Locale( language );
		Locale.setDefault( locale );
	}
	
	public static void setContextLanguage( Context context )
	{
		final String language = getLanguage();
		setLanguageConfiguration( language );
		
		final Locale locale = Locale.getDefault();
		// The Configuration object returned by the resources is changed in place, and then
		// updateConfiguration reloads the resources with the new locale.
		final Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration( config,
						context.getResources().getDisplayMetrics() );
	}
	
	// ----- first run flag
	
	public final static boolean isFirstRun()
	{
		// A missing key counts as a first run; the flag turns false through setRunned or
		// clearToDefault.
		return mPreferences.getBoolean( KEY_FIRSTRUN, true );
	}
	
	public final static void setRunned()
	{
		mPreferences.edit().putBoolean( KEY_FIRSTRUN, false ).commit();
	}

	public final static boolean isDefaultImagesSaved()
	{
		// False until setDefaultImagesSaved is called, and false again after clearToDefault,
		// because the key is not restored there.
		return mPreferences.getBoolean( KEY_DEFAULT_IMAGES_SAVE, false );
	}
	
	public final static void setDefaultImagesSaved()
	{
		mPreferences.edit().putBoolean( KEY_DEFAULT_IMAGES_SAVE, true ).commit();
	}
	
	// ----- Setting entries
	public final static String getDataRenew()
	{
		// Stored as a string; "Manual" is returned when the key is absent or no store is set.
		return mPreferences != null ? mPreferences.getString( KEY_DATARENEW, "Manual" ) : "Manual";
	}

	public final static boolean getLoadUserpics()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_LOADUSERPICS, true ) : true;
	}
	
	public final static boolean getLoadPictures()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_LOADPICTURES, true ) : true;
	}
	
	public final static boolean getSnapToAddress()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_SNAP, false ) : false;
	}
	
	public final static boolean getDecoding()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_DECODING, true ) : true;
	}
	
	/**
	 * Builds a bit mask from the five accuracy booleans. XOR on distinct bits starting from 0 acts
	 * like OR. With nothing stored, country and region default to off and city, street and
	 * building to on: 4 ^ 8 ^ 16 = 28. With no store at all the result is 0.
	 */
	public final static int getAccuracy()
	{
		int accuracy = 0;
		
		if ( mPreferences != null )
		{
			if( mPreferences.getBoolean( KEY_LOCATION_ACCURACY_COUNTRY, false ) )
			{
				accuracy = accuracy ^ LOCATION_ACCURACY_COUNTRY;
			}
			
			if( mPreferences.getBoolean( KEY_LOCATION_ACCURACY_REGION, false ) )
			{
				accuracy = accuracy ^ LOCATION_ACCURACY_REGION;
			}
			
			if( mPreferences.getBoolean( KEY_LOCATION_ACCURACY_CITY, true ) )
			{
				accuracy = accuracy ^ LOCATION_ACCURACY_CITY;
			}
			
			if( mPreferences.getBoolean( KEY_LOCATION_ACCURACY_STREET, true ) )
			{
				accuracy = accuracy ^ LOCATION_ACCURACY_STREET;
			}
			
			if( mPreferences.getBoolean( KEY_LOCATION_ACCURACY_BUILDING, true ) )
			{
				accuracy = accuracy ^ LOCATION_ACCURACY_BUILDING;
			}
		}
		
		return accuracy;
	}
	
	public final static String getHosting()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_HOSTING, "Scrapbook" ) : "Scrapbook";
	}
	
	public final static String getAlbum()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_ALBUM, "LiveJournal.app" ) : "LiveJournal.app";
	}
	
	public final static int getMaxImageSize()
	{
		// The size limit is stored as an int and defaults to 640.
		return mPreferences != null ? mPreferences.getInt( Preferences.KEY_MAXIMAGESIZE, 640 ) : 640;
	}
	
	public final static int getImageQuality()
	{
		// Quality is an int setting that defaults to 7.
		return mPreferences != null ? mPreferences.getInt( Preferences.KEY_IMAGEQUALITY, 7 ) : 7;
	}
	
	public final static boolean getImageCompress()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_IMAGECOMPRESS, false ) : false;
	}
	
	public final static boolean getImageFixedWidth()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_IMAGEFIXEDWIDTH, true ) : true;
	}
	
	public final static String getDefaultsTags()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSTAGS, "via ljapp" ) : "via ljapp";
	}
	
	public final static String getDefaultsPlace()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSPLACE, "" ) : "";
	}
	
	public final static String getDefaultsJournal()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSJOURNAL, "" ) : "";
	}
	
	public final static String getDefaultsAccessList()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSACCESSLIST, "" ) : "";
	}
	
	public final static String getDefaultsAccess()
	{
		// The access level is stored as a string, not an int, and defaults to "0".
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSACCESS, "0" ) : "0";
	}
	
	public final static boolean getDefaultsComments()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_DEFAULTSCOMMENTS, true ) : true;
	}
	
	public final static boolean getDefaultsNotifications()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_DEFAULTSNOTIFICATIONS, true ) : true;
	}
	
	public final static boolean getDefaultsPromos()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_DEFAULTSPROMOS, true ) : true;
	}
	
	public final static boolean getDefaultsAutodetectLocations()
	{
		return mPreferences != null ? mPreferences.getBoolean( Preferences.KEY_DEFAULTSAUTODETECTLOCATION, true ) : true;
	}
	
	public final static String getDefaultsUserpic()
	{
		return mPreferences != null ? mPreferences.getString( Preferences.KEY_DEFAULTSUSERPIC, "" ) : "";
	}
	
	/**
	 * Silently does nothing when no store is set.
	 */
	public final static void setDefaultsUserpic(String userpic)
	{
		if ( mPreferences != null )
		{
			mPreferences.edit().putString( KEY_DEFAULTSUSERPIC, userpic ).commit();
		}
	}
	
	public final static String getLanguage()
	{
		// Returns "ru" when nothing is stored; loadLanguage normally writes a value first.
		return mPreferences != null ? mPreferences.getString( KEY_APPLICATIONLANGUAGE, "ru" ) : "ru";
	}
	
	// ----- Counters
	public final static int getLocationDialogCounter()
	{
		return mPreferences != null ? mPreferences.getInt( KEY_LOCATION_DIALOG_COUNTER, 0 ) : 0;
	}
	
	// ----- Setters
	public final static void setAutodetectLocation( boolean value )
	{
		if ( mPreferences != null )
		{
			Editor e = mPreferences.edit();
			e.putBoolean( KEY_DEFAULTSAUTODETECTLOCATION, value );
			e.commit();
		}
	}
	
	/**
	 * Stores the value as given; any increment has to be done by the caller.
	 */
	public final static void setLocationDialogCounter( int value )
	{
		if ( mPreferences != null )
		{
			Editor e = mPreferences.edit();
			e.putInt( KEY_LOCATION_DIALOG_COUNTER, value );
			e.commit();
		}
	}

	/**
	 * flag is a full preference key, normally one of the KEY_DOWNLOAD_FLAG_* constants; an absent
	 * key reads as false.
	 */
	public static boolean getDownloadFlag(String flag)
	{
		return mPreferences != null ? mPreferences.getBoolean( flag, false ) : false;
	}
	
	public static void setDownloadFlag(String flag, boolean value)
	{
		if ( mPreferences != null )
		{
			Editor e = mPreferences.edit();
			e.putBoolean( flag, value );
			e.commit();
		}
	}

	public static int getTrafficSizeDown()
	{
		return mPreferences != null ? mPreferences.getInt( KEY_TRAFFIC_SIZE_DOWN, 0 ) : 0;
	}

	public static int getTrafficSizeUp()
	{
		return mPreferences != null ? mPreferences.getInt( KEY_TRAFFIC_SIZE_UP, 0 ) : 0;
	}
	
	/**
	 * Both counters are ints, so the sum wraps to a negative number once it passes
	 * Integer.MAX_VALUE.
	 */
	public static int getTrafficSize()
	{
		return getTrafficSizeDown() + getTrafficSizeUp();
	}
	
	/**
	 * Adds the deltas to the stored totals and writes both in one commit. For example, stored
	 * 100/20 plus a call with (50, 5) gives 150/25.
	 */
	public static void updateTrafficSize(int down, int up)
	{
		if ( mPreferences != null )
		{
			down += getTrafficSizeDown();
			up += getTrafficSizeUp();
			
			Editor e = mPreferences.edit();
			e.putInt( KEY_TRAFFIC_SIZE_DOWN, down );
			e.putInt( KEY_TRAFFIC_SIZE_UP, up );
			e.commit();
		}
	}
	
	/**
	 * Sets both counters to 0 instead of removing them; the getters read missing keys as 0 too.
	 */
	public static void clearTrafficCounters()
	{
		if ( mPreferences != null )
		{
			Editor e = mPreferences.edit();
			e.putInt( KEY_TRAFFIC_SIZE_DOWN, 0 );
			e.putInt( KEY_TRAFFIC_SIZE_UP, 0 );
			e.commit();
		}
	}
	
	/**
	 * Returns 0 when no version has been stored yet or no store is set.
	 */
	public static int getAppVersion()
	{
		return mPreferences != null ? mPreferences.getInt( KEY_APPVERSION, 0 ) : 0;
	}
	
	public static void setAppVersion(int version)
	{
		if ( mPreferences != null )
		{
			mPreferences.edit().putInt( KEY_APPVERSION, version ).commit();
		}
	}

	/**
	 * Writes the four flags, the number of custom groups and one int per group at consecutive
	 * indexes. For example, groups {3, 7} give count 2, custom_0 = 3 and custom_1 = 7. A null
	 * array stores count 0. Entries beyond a shorter new count stay in the store, but the count
	 * keeps them from being read back.
	 */
	public static void saveFriendsFilter(FriendGroupsFilter filter)
	{
		if ( mPreferences != null )
		{
			Editor e = mPreferences.edit();
			e.putBoolean( KEY_FRIEND_GROUPS_ALL, filter.All );
			e.putBoolean( KEY_FRIEND_GROUPS_JOURNALS, filter.Journals );
			e.putBoolean( KEY_FRIEND_GROUPS_COMMUNITIES, filter.Communities );
			e.putBoolean( KEY_FRIEND_GROUPS_TRANSLATIONS, filter.Translations );
						
			if ( filter.CustomGroups != null )
			{
				e.putInt( KEY_FRIEND_GROUPS_CUSTOM_COUNT, filter.CustomGroups.length );
								
				for ( int i = 0; i < filter.CustomGroups.length; i++ )
				{
					// The index is appended to the prefix to form this group's key.
					e.putInt( KEY_FRIEND_GROUPS_CUSTOM + i, filter.CustomGroups[i] );
				}
			} else
			{
				e.putInt( KEY_FRIEND_GROUPS_CUSTOM_COUNT, 0 );
			}
			
			e.commit();
		}
	}
	
	/**
	 * All defaults to true. In that case the other fields keep whatever the new FriendGroupsFilter
	 * object sets, and the custom groups are not read at all.
	 */
	public static FriendGroupsFilter getFriendsFilter()
	{
		final FriendGroupsFilter filter = new FriendGroupsFilter();
		
		if ( mPreferences != null )
		{
			filter.All = mPreferences.getBoolean( KEY_FRIEND_GROUPS_ALL, true );
			
			if ( !filter.All )
			{
				filter.Communities = mPreferences.getBoolean( KEY_FRIEND_GROUPS_COMMUNITIES, false );
				filter.Journals = mPreferences.getBoolean( KEY_FRIEND_GROUPS_JOURNALS, false );
				filter.Translations = mPreferences.getBoolean( KEY_FRIEND_GROUPS_TRANSLATIONS, false );
				
				final int custom_count = mPreferences.getInt( KEY_FRIEND_GROUPS_CUSTOM_COUNT, 0 );
				
				// With a count of 0, CustomGroups is never assigned here.
				if ( custom_count != 0 )
				{
					filter.CustomGroups = new int[custom_count];
					
					for ( int i = 0; i < custom_count; i++ )
					{
						// A missing index key reads as 0.
						filter.CustomGroups[i] = mPreferences.getInt( KEY_FRIEND_GROUPS_CUSTOM + i, 0 ); 
					}
				}
			}
		}
		
		return filter;
	}
	
	/**
	 * Tells "never chosen" apart from a stored choice, which getDownloadMode cannot do because it
	 * defaults to true. No null check here.
	 */
	public static boolean isDownloadModeSet()
	{
		return mPreferences.contains( KEY_DOWNLOAD_MODE );
	}
	
	public static boolean getDownloadMode()
	{
		return mPreferences != null ? mPreferences.getBoolean( KEY_DOWNLOAD_MODE, true ) : true;
	}
	
	public static void setDownloadMode(boolean mode)
	{
		// No null check: calling this before setPreferences throws.
		mPreferences.edit().putBoolean( KEY_DOWNLOAD_MODE, mode ).commit();
	}
}
