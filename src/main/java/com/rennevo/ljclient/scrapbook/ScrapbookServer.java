/*
 * Uploads images to, and reads account data from, a picture-hosting service's simple HTTP
 * interface. Each public operation first requests a challenge, then sends a request with an
 * X-FB-Mode header and an auth header built from an MD5 of the challenge plus the password hash,
 * and parses the XML reply with a SAX handler. Failures do not throw, apart from a rethrown
 * OutOfMemoryError: methods return null and record a code, and sometimes a message, in static
 * fields read through getErrorCode and getErrorMessage. Neither field is cleared on success, so
 * they should be read straight after a call that returned null. Uploads are deduplicated through a
 * local database table keyed by the MD5 of the bytes sent.
 */
package com.rennevo.ljclient.scrapbook;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.Log;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJCachedImage;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.utils.HttpManager;
import com.rennevo.ljclient.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScrapbookServer {
	/**
	 * Codes stored in mErrorCode; a later failure overwrites the code left by an earlier one.
	 */
	public static final int ERROR_IMAGE_NOT_FOUND = 1;
	public static final int ERROR_FAILED_TO_UPLOAD_IMAGE = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_SERVER_ERROR = 4;
	public static final int ERROR_OUT_OF_MEMORY = 5;
	
	private static final String SERVICE_URL = "http://pics.galrirex.com/interface/simple";
	private static final String LOG_TAG = "ScrapbookServer";
	
	/**
	 * Static, so all calls share this state; mErrorMessage is set only for HTTP status failures
	 * and upload replies that carry no URL.
	 */
	private static int mErrorCode;
	private static String mErrorMessage;
	
	private ScrapbookServer() {}
	
	public static int getErrorCode() {
		return mErrorCode;
	}
	
	public static String getErrorMessage() {
		return mErrorMessage;
	}	
	
	/**
	 * Replaces every hyphen with an underscore, so "my-name" becomes "my_name"; a null username
	 * throws NullPointerException here.
	 */
	private static String prepareScrapbookUsername(String username) {
		return username.replaceAll("-","_");
	}
	
	/**
	 * Returns null when the challenge, the HTTP request or the XML parse fails; the cause is left
	 * in mErrorCode.
	 */
	public static ScrapbookQuota getQuota(String username, String password_hash) {
		username = prepareScrapbookUsername(username);
		
		ScrapbookQuota quota = null;
		
		String challenge = getChallenge(username);
		if(challenge != null) {
			// For challenge "abc" the header is "crp:abc:" followed by the hex MD5 of "abc"
			// concatenated with the password hash.
			String auth = "crp:"+challenge+":"+getMD5digest(challenge,password_hash);
		
			HttpGet get = new HttpGet(SERVICE_URL);
			get.addHeader("X-FB-User", username);
			get.addHeader("X-FB-Mode", "Login");
			get.addHeader("X-FB-Auth",auth);
		
			String responseStr;
			try {
				responseStr = sendRequest(get);
				if(responseStr != null) {
					quota = parseLoginResponse(responseStr);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mErrorCode = ERROR_INTERNAL_ERROR;
			}
		}
		return quota;
	}
	
	/**
	 * Same challenge-then-request sequence as getQuota, with mode GetGals; returns null on any
	 * failure.
	 */
	public static List<ScrapbookAlbum> getAlbums(String username, String password_hash) {
		username = prepareScrapbookUsername(username);
		
		ArrayList<ScrapbookAlbum> albums = null;
		
		String challenge = getChallenge(username);
		if(challenge != null) {
			String auth = "crp:"+challenge+":"+getMD5digest(challenge,password_hash);
		
			HttpGet get = new HttpGet(SERVICE_URL);
			get.addHeader("X-FB-User", username);
			get.addHeader("X-FB-Mode", "GetGals");
			get.addHeader("X-FB-Auth",auth);
		
			String responseStr;
			try {
				responseStr = sendRequest(get);
				if(responseStr != null) {
					albums = parseGetGalsResponse(responseStr);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mErrorCode = ERROR_INTERNAL_ERROR;
			}
		}
		return albums;
	}
	
	/**
	 * Unlike the other operations, the password argument is used directly as the hashed secret in
	 * the digest.
	 */
	public static String uploadImage(Context context, String album, String image_path, String username, String password) {
		username = prepareScrapbookUsername(username);
		
		Bitmap bitmap = null;
		
		String resultUrl = null;
		
		String challenge = getChallenge(username);
		if(challenge != null) {
			String auth = "crp:"+challenge+":"+getMD5digest(challenge,password);
		
			HttpPut put = new HttpPut(SERVICE_URL);
			put.addHeader("X-FB-User", username);
			put.addHeader("X-FB-Mode", "UploadPic");
			put.addHeader("X-FB-Auth",auth);
			
			try {
				// The bitmap is decoded even when the raw file ends up being sent, because later
				// branches recycle it; OutOfMemoryError is recorded and then rethrown to the
				// caller.
				bitmap = ImageUtils.loadAndProcessImage(image_path, Preferences.getMaxImageSize());
			} catch (FileNotFoundException e) {
				mErrorCode =  ERROR_IMAGE_NOT_FOUND;
				return null;
			} catch (OutOfMemoryError e) {
				mErrorCode = ERROR_OUT_OF_MEMORY;
				throw e;
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// A quality preference of 8 gives JPEG quality 80; when compression is off, quality
			// stays 100.
			int quality = 100;
			if(Preferences.getImageCompress()) {
				quality = Preferences.getImageQuality()*10;
			}

			// Send the original file unchanged when no recompression or rescaling is needed
			if(quality == 100 && 
					(!Preferences.getImageFixedWidth() || 
					ImageUtils.getScale(image_path, Preferences.getMaxImageSize()) == 1)) {

				// Copies the file byte for byte in 1024-byte chunks; read returns -1 at end of
				// file, which ends the loop.
				try {
					FileInputStream fs = new FileInputStream(image_path);
					try {
						byte[] buffer = new byte[1024];
						int len;
				        while ((len = fs.read(buffer)) > 0) {
				            bos.write(buffer, 0, len);
				        }
					} finally {
						fs.close();
					}
				} catch (FileNotFoundException e) {
					mErrorCode =  ERROR_IMAGE_NOT_FOUND;
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				// Re-encodes the processed bitmap as JPEG whenever a lower quality is set or fixed
				// width needs a rescale.
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			}

			// The hash covers exactly the bytes that would be uploaded, so a cache hit needs
			// identical output, not just the same source path.
			String md5hash = CommonUtils.getMD5Hash(bos.toByteArray());
			
			String cached_image_url = getCahedImageURL(context, md5hash);
			
			// On a hit the stored URL is returned with no upload, although a challenge request has
			// already been made.
			if (cached_image_url != null) {
				Log.v(LOG_TAG, "Cached image URL: " + cached_image_url);
				resultUrl = cached_image_url;
				if(bitmap != null) {
					bitmap.recycle();
				}
			} else {
				// Declares the payload's length and MD5 and asks for the picture to be added to
				// one gallery named by album.
				put.addHeader("X-FB-UploadPic.ImageLength", String.valueOf(bos.size()));
				put.addHeader("X-FB-UploadPic.MD5", md5hash);
				put.addHeader("X-FB-UploadPic.Gallery._size", "1");
				put.addHeader("X-FB-UploadPic.Gallery.0.GalName", album);
			
				put.setEntity(new ByteArrayEntity(bos.toByteArray()));
			
				try {
					String responseStr = sendRequest(put);
					if(responseStr != null) {
						resultUrl = parseUploadImageResponse(responseStr);
						if(resultUrl != null) {
							// Only uploads that returned a URL are cached, keyed by hash, together
							// with the local path.
							saveImageToCache(context, resultUrl, image_path, md5hash);
						}
						bitmap.recycle();
					} else {
						bitmap.recycle();
						resultUrl = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					mErrorCode = ERROR_FAILED_TO_UPLOAD_IMAGE;
					bitmap.recycle();
					resultUrl = null;
				}
			}
		} else {
			// Overwrites any code set by getChallenge, so a server status failure during the
			// challenge is reported here as ERROR_INTERNAL_ERROR.
			mErrorCode = ERROR_INTERNAL_ERROR;
			resultUrl = null;
		}
		return resultUrl;
	}
	
	/**
	 * Returns the challenge string parsed from the reply, or null if the request or the parse
	 * fails.
	 */
	private static String getChallenge(String username) {
		StringBuilder builder = new StringBuilder(SERVICE_URL);
		HttpGet get = new HttpGet(builder.toString());	
		get.addHeader("X-FB-User", username);
		get.addHeader("X-FB-Mode", "GetChallenge");

		String responseStr;
		try {
			responseStr = sendRequest(get);
			if(responseStr != null) {
				return parseGetChallengeResponse(responseStr);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mErrorCode = ERROR_INTERNAL_ERROR;
		}
		return null;
	}
	
	/**
	 * Only status 200 yields a body. Any other status sets ERROR_SERVER_ERROR and stores the
	 * reason phrase, and IllegalStateException is mapped to the same code. IOException is passed
	 * up to the caller, which records its own code.
	 */
	private static String sendRequest(HttpUriRequest request) throws IOException {
		String result;
		try {						
			HttpResponse response = HttpManager.execute(request);
		
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				Log.v("HTTP RESPONSE", result);
				// Consumes the entity after reading so the connection's content is released.
				entity.consumeContent();
			} else {
				mErrorCode = ERROR_SERVER_ERROR;
				mErrorMessage = response.getStatusLine().getReasonPhrase();
				Log.d("HTTP RESPONSE ERROR", mErrorMessage);
				result = null;
			}
		} catch (IllegalStateException e) {
			mErrorCode = ERROR_SERVER_ERROR;
			result = null;
		}
		return result;
	}
	
	/**
	 * The four parse helpers share this pattern: parse with a handler, return its result, or set
	 * ERROR_INTERNAL_ERROR and return null on any parser exception.
	 */
	private static String parseGetChallengeResponse(String responseStr) {
		GetChallengeXmlHandler handler = new GetChallengeXmlHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
		    SAXParser sp = spf.newSAXParser();
		    sp.parse(new InputSource(new StringReader(responseStr)),handler);
		    return handler.getChallengeString();
		    
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		mErrorCode = ERROR_INTERNAL_ERROR;	
		return null;
	}

	private static ScrapbookQuota parseLoginResponse(String responseStr) {
		LoginXmlHandler handler = new LoginXmlHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
		    SAXParser sp = spf.newSAXParser();
		    sp.parse(new InputSource(new StringReader(responseStr)),handler);
		    return handler.getQuota();
		    
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		mErrorCode = ERROR_INTERNAL_ERROR;	
		return null;
	}
	
	private static ArrayList<ScrapbookAlbum> parseGetGalsResponse(String responseStr) {
		GetGalsXmlHandler handler = new GetGalsXmlHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
		    SAXParser sp = spf.newSAXParser();
		    sp.parse(new InputSource(new StringReader(responseStr)),handler);
		    return handler.getAlbums();
		    
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		mErrorCode = ERROR_INTERNAL_ERROR;	
		return null;
	}
	
	private static String parseUploadImageResponse(String responseStr) {
		UploadImageXmlHandler handler = new UploadImageXmlHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
		    SAXParser sp = spf.newSAXParser();
		    sp.parse(new InputSource(new StringReader(responseStr)),handler);
		    String urlStr = handler.getUrlString();
			// A well-formed reply without a URL counts as a server error, and the handler's error
			// text becomes mErrorMessage.
			if(urlStr == null) {
				mErrorCode = ERROR_SERVER_ERROR;
				mErrorMessage = handler.getErrorString();
				return null;
			} else {
				return urlStr;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		mErrorCode = ERROR_INTERNAL_ERROR;	
		return null;
	}	
	
	/**
	 * Hex MD5 of the UTF-8 bytes of challenge followed by the password hash; on failure it returns
	 * null, which string concatenation in the callers turns into "null".
	 */
	private static String getMD5digest(String challenge, String password_hash) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((challenge + password_hash).getBytes("UTF-8"));
			byte result_digest[] = md.digest();
			return CommonUtils.byteArrayToHexString(result_digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mErrorCode = ERROR_INTERNAL_ERROR;	
		return null;
	}	
	
	/**
	 * Looks up cached uploads by the md5hash column and returns the first row's URL, or null when
	 * there is no row or the query fails.
	 */
	private static String getCahedImageURL(Context context, String md5hash) {
		String imageURL = null;
		DatabaseHelper helper = (DatabaseHelper)OpenHelperManager.getHelper(context);
		try {
    		Dao<LJCachedImage, Object> imageCacheDAO = helper.getDataDao(LJCachedImage.class);
    	    QueryBuilder<LJCachedImage, Object> qb = imageCacheDAO.queryBuilder();
    	    qb.where().eq("md5hash", md5hash);
    	    PreparedQuery<LJCachedImage> preparedQuery = qb.prepare();
    	    List<LJCachedImage> list = imageCacheDAO.query(preparedQuery);
    	    if(list.size() != 0) {
    	    	imageURL = list.get(0).getImageURL();
    	    } else {
    	    	imageURL = null;
    	    }
		} catch (SQLException e) {
			e.printStackTrace();
			imageURL = null;
		} finally {
			// Each getHelper is paired with a release in finally, so the helper's reference count
			// stays balanced on every path.
			OpenHelperManager.release();
		}
		return imageURL;
	}
	   
    /**
     * Inserts one row mapping hash to remote URL and local path; SQL errors are logged and
     * otherwise ignored, so a failed save only loses deduplication.
     */
    private static void saveImageToCache(Context context, String imageUrl, String localPath, String md5hash) {
		LJCachedImage cached_img = new LJCachedImage(md5hash);
		cached_img.setImageURL(imageUrl);
		cached_img.setImageLocalPath(localPath);	
		DatabaseHelper helper = (DatabaseHelper)OpenHelperManager.getHelper(context);
		try {
			Dao<LJCachedImage, Object> imageCacheDAO = helper.getDataDao(LJCachedImage.class);
			imageCacheDAO.create(cached_img);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch(SQLiteConstraintException e) {
			// The image is already cached
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.release();
		}
    }	
}
