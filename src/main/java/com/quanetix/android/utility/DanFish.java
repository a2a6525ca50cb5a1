/*
 * Decrypts a byte buffer with Blowfish in CBC mode, using a fixed eight-byte IV and a 56-character
 * key. The key is the device ID followed by the customer key, cut or padded with the padding
 * constant. isOK decrypts a buffer and checks that its first 56 characters equal that same key.
 */
package com.quanetix.android.utility;

import android.util.Log;

public class DanFish {
	public DanFish()
	{
	}

	public void decit(int code, byte[] input, byte[] output, String deviceID, String customer_key)
	{
		byte[] iv;
		iv = new String(		
			"catinhat").getBytes();		
		String key = deviceID + customer_key;
		int len = key.length();
		// Example: a 20-character combined key gives len 36, so the first 36 padding characters
		// are appended. Keys of 56 or more characters are cut to 56.
		len = 56 - len;
		if (len <= 0)
			key = key.substring(0, 56);
		else if (len > 0)
			key = key + padding.substring(0, len);
		try{	
			byte[] k = key.getBytes();
			Blowfish dcCipher = new Blowfish();
			// 2 = decrypt mode
			dcCipher.setup(2, k);
			dcCipher.setIV(iv);
	
			//number of bytes must be multiple of 8
			int numrecords = (int)output.length / 8;
			dcCipher.decryptCBC(input, 0, output, 0,numrecords);
		}
		catch(Exception e){
			Log.e("ub",
					"problem in decryption: "+e);
		}
	}

	public boolean isOK(byte[] input, byte[] output, String deviceID, String customer_key)
	{
		byte[] iv;
		iv = new String(		
			"catinhat").getBytes();		
		String key = deviceID + customer_key;
		int len = key.length();
		len = 56 - len;
		if (len <= 0)
			key = key.substring(0, 56);
		else if (len > 0)
			key = key + padding.substring(0, len);
		try{	
			byte[] k = key.getBytes();
			Blowfish dcCipher = new Blowfish();
			// 2 = decrypt mode
			dcCipher.setup(2, k);
			dcCipher.setIV(iv);
			//number of bytes must be multiple of 8
			int numrecords = (int)output.length / 8;
			dcCipher.decryptCBC(input, 0, output, 0,numrecords);
			String ko = new String(output);
			// Output shorter than 56 characters throws here; the exception is caught and isOK
			// returns false.
			ko = ko.substring(0, 56);
			
			int comp = ko.compareTo(key);
			return comp == 0;
		}
		catch(Exception e){
			Log.e("jjj",
					"problem in isOK decryption: "+e);
		}
		return false;
	}


	// fills the key up to 56 characters
	public final static String padding = "KEY_PADDING_PLACEHOLDER_" +
	"KEY_PADDING_PLACEHOLDER_" +
	"KEY_PADDING_PLACEHOLDER";

}
