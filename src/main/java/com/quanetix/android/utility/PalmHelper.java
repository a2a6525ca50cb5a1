/*
 * Network and byte-buffer helpers for sync code. The download methods open an HttpURLConnection,
 * retry once at once on a non-200 status, and several retry on exceptions up to NUM_TRIES tries in
 * all. The file variants record the file position at the first try and use rewind to drop what a
 * failed try wrote. readUrl, getWebDataInThread and readHttpPostUnthreaded return page text, the
 * second on a new thread through a Handler. The other methods pack and unpack big-endian integers
 * and byte-per-char strings.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SyncStatus;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class PalmHelper {
    private static final String TAG = "PalmHelper";
    final static public int NUM_TRIES = 3;
    final static public int MAX_WEBPAGE_SIZE = 10000;
    public static final String DEFAULT_BASE_URL = "http://www.medref.example/";
    
    /**
     * Joins four bytes, most significant first; masking with 0xff stops a negative byte from
     * spreading sign bits. For example 0x00, 0x00, 0x01, 0xFF give 511, and 0xFF, 0, 0, 0 give a
     * negative int.
     */
    public final static int getInt(byte b1, byte b2, byte b3, byte b4) {
        int b;

        b = (b1 & 0xff);
        b = (b << 8) | (b2 & 0xff);
        b = (b << 8) | (b3 & 0xff);
        b = (b << 8) | (b4 & 0xff);
        return (int) b;
    }

    /**
     * Reads a zero-terminated string from start, one char per byte; with no zero byte it reads to
     * the end of the buffer.
     */
    public static String getString(byte[] buffer, int start) {
        int pos;
        StringBuffer sb = new StringBuffer( buffer.length - start);

        for (pos = start; pos < buffer.length && buffer[pos] != 0; pos++) {
            sb.append((char) buffer[pos]);
        }
        return sb.toString();

    }
    
    /**
     * Reads count bytes unless the buffer ends first; zero bytes are copied, not treated as an
     * end.
     */
    public static String getString(byte[] buffer, int start, int count) {
        int pos;
        StringBuffer sb = new StringBuffer( count);

        for (pos = start; pos < buffer.length && (pos - start) < count; pos++) {
            sb.append((char) buffer[pos]);
        }
        return sb.toString();

    }
    
    static int putString(String str, byte[] buffer, int start) {
        return putString(str, buffer, start, (byte) 0);
    }
    
    /**
     * Writes the low byte of each char from start, then term if room is left, and returns the
     * index just past the last byte written. For example "ab" at 3 in a 10-byte buffer fills 3 and
     * 4, puts term at 5 and returns 6. The chars are not bounds-checked, so the buffer must hold
     * the whole string.
     */
    public static int putString(String str, byte[] buffer, int start,
                byte term) {
        int pos, pos2;

        pos = start;
        for (pos2 = 0; pos2 < str.length(); pos2++) {
            buffer[pos++] = (byte) str.charAt(pos2);
        }
        if (pos < buffer.length) {
            buffer[pos++] = term;
        }

        return pos;
    }
    
    public static boolean readBinaryUrlToFile(FileOutputStream fos, String urlstring, 
    		SyncStatus syncStatus, String message, boolean suspendBar) {
    	return readBinaryUrlToFile(fos, urlstring, syncStatus, message, suspendBar, true); 
    }
    
    public static boolean readBinaryUrlToFile(FileOutputStream fos, String urlstring, 
    		SyncStatus syncStatus, String message, boolean suspendBar, boolean useHeader) {
        int amount_left;
        byte[] buffer;
        InputStream is;
        String temp;
        HttpURLConnection hconn;
        URL url;
        int dwRet;
        long readlen = 1, totalRead = 0, t;
        boolean found;
        long prevt = -1;
        int i;
        int tryCtr = 0;
        int numBytes;
        int max_header = 20;
        long startPos = -1;
        
        while (true) {
        	try {
	        	buffer = new byte[MAX_WEBPAGE_SIZE];

	        	url = new URL(urlstring);
	        	hconn = (HttpURLConnection) url.openConnection();

				dwRet = hconn.getResponseCode();
				if (dwRet != 200) {
	        		hconn = (HttpURLConnection) url.openConnection();

	        		dwRet = hconn.getResponseCode();
	        		if (dwRet != 200) {
	        			Log.i("ub", "dwret:" + dwRet);
	        			return false;
	        		}
				}
    			is = hconn.getInputStream();
    			if (startPos < 0) {
    				// This is kept from the first try only, so every retry's rewind goes back to
    				// the same point.
    				startPos = fos.getChannel().position();
    			}
	        	
	        	if (useHeader) {
    	        	temp = "";
    	        	found = false;
    	        	
    	        	// header is the length followed by a pipe
    	        	int hdrRead = 0, r;
    	        	// Fills up to max_header bytes, or fewer if the stream ends; they hold the
    	        	// decimal length, a '|' and the start of the body. Example: "1234|" then 15
    	        	// body bytes stops the scan at i = 4, readlen becomes 1234, i moves past the
    	        	// pipe to 5, and amount_left = 15 bytes go to the file.
    	        	while (hdrRead < max_header && (r = is.read(buffer, hdrRead, max_header - hdrRead)) != -1) {
    	        		hdrRead += r;
    	        	}
    	        	for (i = 0; i < hdrRead; i++) {
    	        		if (buffer[i] == '|') {
    	        			found = true;
    	        			break;
    	        		}
    	        		temp += (char) buffer[i];
    	        	}

    	        	if (!found) {
    	        		Log.i("sync", "readBinaryUrlToFile, no pipe");
    	        		Log.i("ub", "readBinaryUrlToFile, no pipe");
    	        		return false;
    	        	}
    	        	// A non-numeric prefix throws NumberFormatException, which the general catch
    	        	// reports and turns into false.
    	        	readlen = Integer.parseInt(temp);

    	        	i++;
    	        	amount_left = hdrRead - i;
    	        	totalRead += amount_left;
    	        	fos.write(buffer, i, amount_left);
	        	}
    	        else {
    	        	// Without a header the Content-Length is used; it is -1 when the server sends
    	        	// none, and that turns off the progress updates below.
    	        	readlen = hconn.getContentLength();
    	        }
        	    if (syncStatus != null) {
        	    	syncStatus.setText(message);
            	}
        	    prevt = -1;
	        	while ((numBytes = is.read(buffer, 0, MAX_WEBPAGE_SIZE)) != -1) {
	        		totalRead += numBytes;
	        		fos.write(buffer, 0, numBytes);
	        		
	        		if (syncStatus != null && readlen > 0) {
	        			// A cancel stops the copy, and the completeness test at the end then
	        			// judges the cut-short file.
	        			if (syncStatus.getCancelRequested()) {
	        				// in case we started downloading a cancelled sub
	        				break;
	        			}
    	        		// The text and bar change only when the whole-number percent changes; for
    	        		// example 4500 of 10000 bytes gives 45.
    	        		t = (totalRead * 100) / readlen;
    	        		if (t != prevt) {
    	        			prevt = t;
    	        			syncStatus.setText(message + " (" + t + "%" + ")");
              	    		if (!suspendBar) {
              	    			syncStatus.setProg((int) t, 100);
              	    		}
    	        		}
    	        	}
	        	}
			}
	        catch (SocketException se) {
	        	Log.e("ub", "socket exception: " + se);
	        	if (tryCtr < NUM_TRIES) {
	        		tryCtr++;
    				// Resetting the counts and rewinding makes the next try write the file again
    				// from startPos, never resuming mid-file.
    				totalRead = 0;
    				readlen = 1;
    				if (!rewind(fos, startPos, "readBinaryUrlToFile")) {
    					return false;
    				}
	    			// With NUM_TRIES at 3, the third socket failure raises tryCtr to 3 and returns
	    			// false.
	    			if (tryCtr < NUM_TRIES) {
	    				continue;
	    			}
	    			return false;
	        	}
	    		else {
	    			syncStatus.reportError("readBinaryUrlToFile: " + se, true);
	    		}
			} 
	        catch (Exception ex) {
	        	if (syncStatus != null) {
	        		syncStatus.reportError("readBinaryUrlToFile: " + ex, true);
	        	}
	        	Log.e("ub", "readBinaryUrlToFile, urlstring: " + urlstring + ", e: " + ex);
	    		return false;
			}
			// The download counts as complete when within 10 bytes or within a tenth of the
			// expected length. Example: readlen 1000 and totalRead 905 pass, since 905 + 100 >
			// 1000; with readlen -1 any amount passes.
			return ((totalRead + 10) >= readlen) || ((totalRead + (readlen / 10)) > readlen);
        }
	}
    
    /**
     * Reads the body into buffer from start until the stream ends or the buffer is full, and
     * returns the byte count. It returns 0 after a non-200 status twice, or after NUM_TRIES
     * exceptions, the last of which is reported to syncStatus.
     */
    public static int readBinaryUrl(String urlstring, byte[] buffer, int start,
                int nsize, SyncStatus syncStatus) {
        InputStream is = null;
        int retval = 0, dwRet;
        HttpURLConnection hconn;
        URL url;
        int tryCtr = 0;
        
    	do {	// while tryCtr != 0
    		try {
	        	url = new URL(urlstring);
	        	hconn = (HttpURLConnection) url.openConnection();
	        	is = null;
	        	// Cleared on each try so a retry does not count bytes from a failed one.
	        	retval = 0;
	        	try {
					if (hconn.getResponseCode() != 200) {
		        		hconn = (HttpURLConnection) url.openConnection();

		        		dwRet = hconn.getResponseCode();
		        		if (dwRet != 200) {
		        			Log.i("ub", "dwRet: " + dwRet + " " + urlstring);
		        			return 0;
		        		}
					}
					is = hconn.getInputStream();
			        // The requested length shrinks as bytes arrive; once the buffer is full it
			        // asks for 0 bytes, gets 0, and the loop ends even if more data remains.
			        dwRet = is.read(buffer, start + retval, buffer.length - retval - start);
			        while (dwRet > 0) {
			        	retval += dwRet;
			        	dwRet = is.read(buffer, start + retval, buffer.length - retval - start);
			        }
			    	is.close();
			    	hconn.disconnect();
			        return retval;
	        	}
        		catch (MalformedURLException e) {
        			Log.i("ub", "PalmHelper.readBinaryUrl() 1: " + e.getMessage());
		    		if (is != null) {
		        		is.close();
		        	}
        			syncStatus.reportError(TAG + ".readBinaryUrl(), " + urlstring + ", me: " + e, true);
			        return 0;
				}
			} 
    		catch (Exception e) {
    			if ( ++tryCtr >= NUM_TRIES) {
	            	Log.e("ub", e.toString());
        			Log.i("ub", "PalmHelper.readBinaryUrl() 2: " + e.getMessage());
    		    	e.printStackTrace();
    				syncStatus.reportError(TAG + ".readBinaryUrl(), " + urlstring + ", e: " + e, true);
        			return 0;
    			}
	        	Log.i("ub", "readBinaryUrl try: " + tryCtr);
    		}
    	} while (tryCtr < NUM_TRIES);
        return retval;
	}
    
    // drops what a failed try wrote after startPos (when it is known), so the next try writes from there
    private static boolean rewind(FileOutputStream fos, long startPos, String caller) {
    	// A negative startPos means no position was recorded before the failure, so there is
    	// nothing to drop and the retry goes ahead.
    	if (startPos >= 0) {
    		try {
    			fos.getChannel().truncate(startPos);
    			fos.getChannel().position(startPos);
    		}
    		catch (IOException ioe) {
    			Log.e("ub", caller + ", truncate: " + ioe);
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Copies the whole body to fos, retrying from the recorded start position up to NUM_TRIES
     * tries in all. It returns false without retrying if the status is non-200 twice.
     */
    public static boolean downloadFile(FileOutputStream fos, String urlstring) {
        int dwRet;
        byte[] buffer;
        InputStream is;
        HttpURLConnection hconn;
        URL url;
        int readlen = 1, totalRead = 0;
        long startPos = -1;
        int tryCtr = 0;
        int numBytes;
        
        while (true) {
        	try {
	        	buffer = new byte[MAX_WEBPAGE_SIZE];
        		url = new URL(urlstring);
        		hconn = (HttpURLConnection) url.openConnection();
				dwRet = hconn.getResponseCode();
				if (dwRet != 200) {
	        		hconn = (HttpURLConnection) url.openConnection();

        			dwRet = hconn.getResponseCode();
	        		if (dwRet != 200) {
    	        		return false;
    	        	}
				}
    	        is = hconn.getInputStream();
    	        readlen = hconn.getContentLength();
    	        if (startPos < 0) {
    	        	startPos = fos.getChannel().position();
    	        }
	        	
        		while ((numBytes = is.read(buffer, 0, MAX_WEBPAGE_SIZE)) != -1) {
        			totalRead += numBytes;
    	        	fos.write(buffer, 0, numBytes);
    	        }
			}
	        catch (Exception ex) {
	        	if ( ++tryCtr >= NUM_TRIES) {
	            	Log.e("ub", "exception: " + ex);
	            	return false;
	        	}
	    		Log.i("ub", "downloadFile try: " + tryCtr);
	    		totalRead = 0;
	    		if (!rewind(fos, startPos, "downloadFile")) {
	    			return false;
	    		}
	        	if (tryCtr < NUM_TRIES) {
	        		continue;
	        	}
			}
	        // With readlen -1 (no Content-Length) any finished copy counts as success; otherwise a
	        // single missing byte gives false.
	        return readlen < 0 || totalRead == readlen;
        }
	}
    
    /**
     * Returns the body with each line ending in '\n' whatever the server used, so "a\r\nb" comes
     * back as "a\nb\n". It returns "" after a non-200 status twice or after NUM_TRIES failed
     * tries.
     */
    public static String readUrl(SyncStatus syncStatus, String urlstring) {
        StringBuffer buffer = new StringBuffer();
        URL u;
        HttpURLConnection hconn;
        int dwRet;
        int tryCtr = 0;

        do {
        	try {
        		u = new URL(urlstring);
        		try {
        			hconn = (HttpURLConnection) u.openConnection();
        			hconn.setUseCaches(false);

	        		dwRet = hconn.getResponseCode();
					if (dwRet != 200) {
	    	        	hconn = (HttpURLConnection) u.openConnection();

	    				dwRet = hconn.getResponseCode();
						if (dwRet != 200) {
		        			return "";
		        		}
					}
					LineNumberReader reader = new LineNumberReader(
	                        new InputStreamReader(hconn.getInputStream()));
					for (String line = reader.readLine(); line != null; line = reader
                            .readLine()) {
						buffer.append(line);
						buffer.append('\n');
					}

					reader.close();
					break;
        		} 
        		catch (MalformedURLException me) {
        			if (syncStatus != null) {
        				syncStatus.reportError(me.toString(),  true);
        			}
        			return "";
        		}	//	try
        	} 
        	catch (Exception ex) {
        		if ( ++tryCtr >= NUM_TRIES) {
        			if (syncStatus != null) {
	        			syncStatus.reportError(ex.toString(),  true);
        			}
        			return "";
        		}
	        	// Dropping the partial text keeps a retry from appending to lines of the failed
	        	// try.
	        	buffer.setLength(0);
	        	Log.i("ub", "readUrl try: " + tryCtr);
        		continue;
        	}	// try
        } while (tryCtr < NUM_TRIES);

        return buffer.toString();
    }
    
    /**
     * Fetches url on a new thread with the app's user agent and cookie store. It then sends one
     * Message whose obj is the body text, or null after a protocol or I/O error. The Handler
     * receives it on its own thread, not this one.
     */
    public static void getWebDataInThread(final UBActivity activity, final String url,
    		final Handler postThreadHandler) {
    	new Thread(new Runnable() {
    		public void run() {
    	    	HttpClient httpclient = new DefaultHttpClient();
    	    	try {
    	    	    HttpGet httpget = new HttpGet(url);
    	    	    String dataFromWeb = null;
    	    	    try {
    		      	    	httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
    		      	    			UBActivity.getHttpClientUserAgent(activity));
    	    	    	HttpResponse response = httpclient.execute(httpget, UBActivity.getCookieStoreContext());
    	    	    	HttpEntity entity = response.getEntity();
    	    	    	StringBuilder sb = new StringBuilder();
    	    	    	byte[] b = new byte[2048];
    	    	    	InputStream is = entity.getContent();
    	    	    	
    	    	    	int numRead;
    	    	    	do {
    	    	    		numRead = is.read(b, 0, 2048);
    	    	    		if (numRead > 0) {
    	    	    			sb.append(new String(b, 0, numRead));
    	    	    		}
    	    	    	} while (numRead > 0);
    	    	    	entity.consumeContent();
    	    	    	dataFromWeb = sb.toString();
    	    	    }
    	    	    catch (ClientProtocolException e) {}
    	    	    catch (IOException e) {}
    	    	    Message msg = new Message();
    	    	    msg.obj = dataFromWeb;
    	    	    postThreadHandler.sendMessage(msg);
    	    	}
    	    	finally {
    	    	    // Shutting down in finally releases the client's connections whether or not
    	    	    // the request worked.
    	    	    httpclient.getConnectionManager().shutdown();
    	    	}
        	}
    	}).start();
    }
    
	/**
	 * Posts the pairs as a UTF-8 form and returns the response body, blocking the calling thread;
	 * on a protocol or I/O error it logs and returns "".
	 */
	public static String readHttpPostUnthreaded(String url, List<NameValuePair> nameValuePairs) {
		boolean closeInputStream = false;
		BufferedReader in = null;
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

	    try {
	      UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	      httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	      httppost.setEntity(uefe);
	      HttpResponse response = httpclient.execute(httppost);
	      result = EntityUtils.toString(response.getEntity());
	    } 
	    catch (ClientProtocolException e) {
	      Log.e(TAG, e.getMessage());
	    } 
	    catch (IOException e) {
			Log.e(TAG, e.getMessage());
	    }
	    finally {
	    	if (closeInputStream) {
	    		try {
	    			in.close();
	    		} 
	    		catch (IOException e) {
	    			Log.e(TAG, e.getMessage());
	    		}
	    	}
	    }
	    return result;

	}
	
	/**
	 * Reads a four-byte big-endian value at pos; syncHostToHHDWord writes the same layout, so the
	 * two invert each other. For example bytes 01 02 03 04 give 0x01020304.
	 */
	public final static int syncHHToHostDWord(byte[] buffer, int pos) {
		return getInt(buffer[pos], buffer[pos+1], buffer[pos+2], buffer[pos+3]); 
    }

	public final static void syncHostToHHDWord(byte[] buffer, int pos, int value) {
        buffer[pos + 3] = (byte) (value & 0xFF);
        buffer[pos + 2] = (byte) ((value >> 8) & 0xFF);
        buffer[pos + 1] = (byte) ((value >> 16) & 0xFF);
        buffer[pos + 0] = (byte) ((value >> 24) & 0xFF);
    }

	/**
	 * Reverses the four characters and converts to an int
	 */
	public final static int getInt(String str) {
		// Longer strings give -1, and shorter ones throw StringIndexOutOfBoundsException from
		// charAt. For "abcd", 'd' becomes the most significant byte and 'a' the least.
		if (str.length() > 4)
			return -1;
		return getInt((byte) str.charAt(3), (byte) str.charAt(2), (byte) str.charAt(1), (byte) str.charAt(0));
	}

	/**
	 * Joins two bytes, high first, into an unsigned value from 0 to 65535; for example 0x01 and
	 * 0xFF give 511.
	 */
	public final static int getShort(byte b1, byte b2) {
        int b;

        b = (b1 & 0xff);
        b = (b << 8) | (b2 & 0xff);;
        return (int) b;
    }

}
