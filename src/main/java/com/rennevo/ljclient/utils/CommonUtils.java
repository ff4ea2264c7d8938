/*
 * Static helpers for a camera check, MD5 hex digests, turning a location into address text or
 * rounded coordinate strings through the platform geocoder, locking and restoring screen
 * orientation, choosing a plural form for a comment count, and checking network state. The address
 * helper reads the geo accuracy preference to decide which address parts to include.
 */
package com.rennevo.ljclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.rennevo.ljclient.Preferences;
import com.galrirex.client.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class CommonUtils {	

	private CommonUtils() {
		       
	}
	
	/**
	 * Returns true on systems lacking the feature query, because the helper assumes a camera
	 * there.
	 */
	public static boolean deviceHasCamera(Context context) {
		GetSystemFeaturesCompatible sysFeatures = new GetSystemFeaturesCompatible();   
        return sysFeatures.isCameraExists(context);
	}
	
	/**
	 * Returns 32 lowercase hex characters, or null if the MD5 algorithm is unavailable.
	 */
	public static String getMD5Hash(byte[] buf) {
		MessageDigest digest;
		String md5Hash = null;
		try {
			digest = java.security.MessageDigest
					.getInstance("MD5");
			byte[] md5ArrByte = digest.digest(buf);
			
            md5Hash = byteArrayToHexString(md5ArrByte);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return md5Hash;
	}
	
	/**
	 * Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair: byte 0x0A
	 * gives 10 + 256 = 266, "10a", then "0a"; negative bytes are masked first, so -1 gives 255 +
	 * 256, "1ff", then "ff". An empty array yields "".
	 */
	public static String byteArrayToHexString(byte[] b){
		  String result = "";
		  for (int i=0; i < b.length; i++) {
		    result +=
		          Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		  }
		  return result;
	}
	
	/**
	 * The accuracy preference is a bit mask: 0 returns "" without geocoding; otherwise bits 0x01,
	 * 0x02, 0x04, 0x08 and 0x10 add country, admin area, locality, thoroughfare and feature name
	 * in that order. Returns null when the geocoder finds no address. The geocoder lookup blocks,
	 * and its IOException passes to the caller.
	 */
	public static String getCurrentLocationAddress(Context ctx, Location l) throws IOException{				
		String loc_string;
		int accuracy = Preferences.getAccuracy();
		
		// geo = 0
		if(accuracy == 0)
			return ""; // no geo
		else{
			Geocoder gc = new Geocoder(ctx, Locale.getDefault());
			List<Address> addresses = gc.getFromLocation(
					l.getLatitude(), l.getLongitude(), 1);
			// country, admin_area, locality, thoroughfare, feature name
			if ((addresses != null) && (addresses.size() > 0)) {
				Address a = addresses.get(0);
				loc_string = "";
				if( (accuracy & 0x01) != 0)
					loc_string+=a.getCountryName()+", ";
				if( (accuracy & 0x02) != 0)
				    loc_string+=a.getAdminArea()+", ";				    
				if( (accuracy & 0x04) != 0)
					loc_string+=a.getLocality()+", ";				    
				if( (accuracy & 0x08) != 0)	
					loc_string+=a.getThoroughfare()+", ";				    
				if( (accuracy & 0x10) != 0) 
					loc_string+=a.getFeatureName()+", ";				    
				// Strips the trailing separator: accuracy 0x05 builds "Country, Locality, " and
				// returns "Country, Locality"; a mask with none of the five bits leaves "" and
				// returns it unchanged.
				if(	loc_string.length() > 1 && loc_string.substring(loc_string.length() - 2, loc_string.length()).equals(", ")){
					loc_string = loc_string.substring(0, loc_string.length() - 2);
				}
				return loc_string;
			}
		}
		return null;
	}
	
	/**
	 * Forward-geocodes free text to the first match's "lat,long" string, rounded to four decimals;
	 * returns null when nothing matches or the lookup throws IOException.
	 */
	public static String getFilteredCoords(Context ctx, String loc_str){
		Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
		try {
			List<Address> address_list = geocoder.getFromLocationName(loc_str, 1);
			if (address_list.size() != 0) {
				Address a = address_list.get(0);
	
				Log.d("LJClient", "Filtered latatude = " + a.getLatitude());
				Log.d("LJClient", "Filtered longtitude = " + a.getLongitude());
	
				// Rounding to four places: 55.75583 times 10000 is 557558.3, which rounds to
				// 557558 and divides back to 55.7558.
				double lat = Math.round (a.getLatitude()*10000)/10000.0;
				double longt = Math.round (a.getLongitude()*10000)/10000.0;
	
				return String.valueOf(lat) + "," + String.valueOf(longt);
			}
	
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Same four-decimal rounding as getFilteredCoords, with no geocoder call, so no network is
	 * needed.
	 */
	public static String getCurrentCoords(Location l){
		double latatude = Math.round(l.getLatitude()*10000)/10000.0;
        double longtitude = Math.round (l.getLongitude()*10000)/10000.0;
        String curr_loc = String.valueOf(latatude) + "," + String.valueOf(longtitude);
    
        Log.d("LJClient", "Current latatude = " + latatude);
        Log.d("LJClient", "Current longtitude = " + longtitude);
    
        return curr_loc;	
	}
	
	public static int getScreenRotation(Context context) {
	    final WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    final Display mDisplay = mWindowManager.getDefaultDisplay();
	
	    int rotation;
	    
	    try{
	    	// A NoSuchMethodError means the platform's Display lacks getRotation, so the older
	    	// getOrientation call supplies the value instead.
	    	rotation = mDisplay.getRotation();
	    }
	    catch (NoSuchMethodError e) {
	    	rotation = mDisplay.getOrientation();
	    }
	
	    return rotation;
	}
	
	/**
	 * Locks the activity to the orientation matching the current display rotation until
	 * unfreezeOrientation returns it to sensor-driven rotation.
	 */
	public static void freezeOrientation(Activity activity) {
	    final int rotation = getScreenRotation(activity);
	
	    int orientation;
	    switch(rotation) {

	    case Surface.ROTATION_0:
	        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        break;
	    case Surface.ROTATION_90:
	        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        break;
	    case Surface.ROTATION_180:
	        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        break;
	    case Surface.ROTATION_270:
	        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        break;
	    // Any unexpected rotation value falls back to portrait.
	    default:
	        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    }
	    activity.setRequestedOrientation(orientation);
	}
	
	public static void unfreezeOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	// 0 - "комментарий"
	// 1 - "комментария"
	// 2 - "комментариев"
	public static String getCommentsString(Context c, int comments_count){       
        String comment_form;
        // Picks one of three array entries from the last decimal digit, with 11–14 taken as the
        // many form. 1 gives entry 0, 2–4 gives entry 1, and 0, 5–9 or 11–14 gives entry 2.
        String[] comments_form_array = c.getResources().getStringArray(R.array.comments_string);
        
        // A count ending in 12, such as 112, gives 112 % 100 = 12 and takes entry 2. A negative
        // count with a nonzero last digit, such as -5, gives a negative remainder, matches none of
        // the checks and falls to entry 0.
        int last_digit = comments_count % 10;
        if(last_digit==0 || last_digit>4 || (comments_count % 100 > 10 && comments_count % 100 < 15))
            comment_form = comments_form_array[2];
        else if(last_digit==1)
            comment_form = comments_form_array[0];
        else if(last_digit>1 && last_digit<5)
        	comment_form=comments_form_array[1];
        else
            comment_form = comments_form_array[0];
        
        return comment_form;
	}
	
	/**
	 * True only when there is an active network in the CONNECTED state; a missing connectivity
	 * service counts as offline.
	 */
	public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            	// Same test as isConnected, with the added requirement that the active network is
            	// Wi-Fi.
            	if(info.getType() == ConnectivityManager.TYPE_WIFI) {
	                return true;
	            }
            }
        }
        return false;
    }
}
