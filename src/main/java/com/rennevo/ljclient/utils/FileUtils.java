/*
 * File helpers on external storage: an existence test, a device brand check, creating a uniquely
 * named JPEG file in the camera folder for a capture to write into, a fixed temp-folder Uri, and
 * appending timestamped traces to a log file.
 */
package com.rennevo.ljclient.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FileUtils {
	public static boolean isFileExists(String path){
        File f = new File(path);
        if ( f.exists() )  {
        	return true;
        } else {
        	return false;
        } 
	}
	
	public static boolean hasNoImageBug(){
        // The brand match ignores case; every brand that doesn't contain the substring returns
        // true.
        return !Build.BRAND.toLowerCase().contains("htc");
	}
	
	public static Uri getNextCameraImageFile(){
	     // make sure the directory we plan to store the image in exists
        File app_dir = new File( Environment.getExternalStorageDirectory() + "/DCIM/Camera/" );
        if( !app_dir.isDirectory()) 
        	app_dir.delete();
        
        if( !app_dir.exists() )
        	app_dir.mkdirs();
        
        // create temp image file name
        File file;
        try {
           // createTempFile picks a unique name with this prefix and suffix and creates the empty
           // file; null is returned if that fails.
           file = File.createTempFile("IMG_", ".jpg", app_dir);
        } catch( IOException e ) {
           e.printStackTrace();
           return null;
        }
        return Uri.fromFile( file );
	}
	
	public static Uri getDeviceImagePath(){
		return Uri.parse( Environment.getExternalStorageDirectory() + "/tmp/");
	}
	
	public static void writeToLog(String trace){
		
		 try{
	            String localPath = Environment.getExternalStorageDirectory().toString();
	            String filename  = "ljclient.stacktrace";
	            
	            String timestamp = Calendar.getInstance().getTime().toString();
	            String s = "\n\n"+timestamp+"\n"+trace;
	            
	            // Append mode keeps earlier traces; each entry starts after two newlines and a
	            // timestamp line.
	            BufferedWriter bos = new BufferedWriter(new FileWriter(localPath+"/"+filename,true));
	            try {
	                bos.append(s);
	                bos.flush();
	            } finally {
	                bos.close();
	            }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    catch(OutOfMemoryError e){
	    	e.printStackTrace();
	    }		
	}
}
