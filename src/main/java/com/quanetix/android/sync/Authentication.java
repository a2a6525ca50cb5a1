/*
 * Obtains an account key on a worker thread, then loads the account profile and reports the
 * outcome to a Handler. The constructor used picks the path. A key passed in is used as is.
 * Registration details are posted to a register service, and its encrypted reply is decrypted into
 * the key. A username and password are posted to a login service, which replies with the key or a
 * redirect url. run() calls the matching key method, builds a Profile from the shared customerKey
 * and redirectUrl fields, and sends the result as one Message.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Blowfish;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Authentication implements Runnable
{
    /**
     * Exclusive upper bound on a decrypted registration key's length, so keys of 1 to 12
     * characters are accepted and a 13-character one is rejected.
     */
    private static final int MAX_KEY_LENGTH = 13;
    private UBActivity activity;
    private String baseUrl;
    // for registration
    private String firstName = null;
    private String lastName;
    private String email;
    private String profession;
    private String specialty;
    // end for registration
    // for userpass
    private String username = null;
    private String password;
    /**
     * Set only by the username/password constructor; when true the login post carries iap=true,
     * and a failed reply that is not about the username maps to the invalid_userpass message.
     */
    private boolean isIAP = false;
    // end for userpass
    private String customerKey = null;
    /**
     * Filled only when the login reply starts with "r: ", and passed to Profile together with
     * customerKey, which holds the constructor's key or the one set by either key method.
     */
    private String redirectUrl = null;
    /**
     * Receives the single result Message from run(); when null the work is still done but nothing
     * is reported.
     */
    private Handler postThreadHandler = null;

    /**
     * Key-known path: firstName and username stay null, so run() skips both key methods and loads
     * the Profile with this key directly.
     */
    public Authentication(UBActivity activity, String baseUrl, String customerKey, Handler postThreadHandler)
    {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.customerKey = customerKey;
        this.postThreadHandler = postThreadHandler;
    }

    /**
     * Registration path: customerKey starts null and is set by setKeyWithRegistration from the
     * server's encrypted reply.
     */
    public Authentication(UBActivity activity, String baseUrl, String firstName, String lastName, String email,
            String profession, String specialty, Handler postThreadHandler)
    {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.profession = profession;
        this.specialty = specialty;
        this.postThreadHandler = postThreadHandler;
    }

    /**
     * Login path: the key or a redirect url comes from the first lines of the login service's
     * reply.
     */
    public Authentication(UBActivity activity, String baseUrl, String username, String password, boolean isIAP, Handler postThreadHandler)
    {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.isIAP = isIAP;
        this.postThreadHandler = postThreadHandler;
    }

    /**
     * Both key methods block on network calls, so this belongs off the UI thread; the Message
     * carries arg1 0 with the Profile in obj on success, or arg1 1 with an error String in obj.
     */
    @Override
    public void run()
    {
        String error = null;
        if (firstName != null)
        {
            error = setKeyWithRegistration();
        }
        else if (username != null)
        {
            error = setKeyWithUserpass();
        }
        if (postThreadHandler != null)
        {
            Message msg = new Message();
            if (error != null)
            {
                msg.arg1 = 1;
                msg.obj = new String(error);
            }
            else
            {
                // Built only when no key error occurred; it reads customerKey and redirectUrl as
                // the key method left them, so it must come after that method.
                Profile p = new Profile(activity, baseUrl, customerKey, true, redirectUrl);
                Profile.Result result = p.getResult();
                // A REDIRECT result counts as success just like OK; any other result becomes a
                // readable message built from the Profile's response.
                if ((result == Profile.Result.OK) || (result == Profile.Result.REDIRECT))
                {
                    msg.arg1 = 0;
                    msg.obj = p;
                }
                else
                {
                    msg.arg1 = 1;
                    msg.obj = new String(Profile.getResultErrorMessage(activity, result, p.getResponse()));
                }
            }
            postThreadHandler.sendMessage(msg);
        }
    }

    /**
     * setKeyWithRegistration Posts the device id, inventory id and registration details to the register service and decrypts the
     * returned account key. Returns an error message, or null on success.
     */
    private String setKeyWithRegistration()
    {
        String error = null;
        // The device and inventory ids sent here are the same two values later joined into the
        // decryption key for the reply.
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        String inventoryId = UBActivity.getInventoryId(activity);
        String deviceId = UBActivity.getDeviceID(activity);
        pairs.add(new BasicNameValuePair("iuid", deviceId));
        pairs.add(new BasicNameValuePair("ivid", inventoryId));
        pairs.add(new BasicNameValuePair("firstname", firstName));
        pairs.add(new BasicNameValuePair("lastname", lastName));
        pairs.add(new BasicNameValuePair("email", email));
        pairs.add(new BasicNameValuePair("profession", profession));
        pairs.add(new BasicNameValuePair("specialty", specialty));
        Log.i("ub", "sending inv id url");
        byte[] buf;

        // Cleared so a key survives only if some try below yields an acceptable one; null after
        // the loop means no try did.
        customerKey = null;
        // Up to three tries; a try whose key has an out-of-range length moves on to the next.
        for (int tryCtr = 0; tryCtr < 3; ++tryCtr)
        {
            buf = new byte[200];
            try
            {
                HttpConnectivity.httpPost(buf, "https://www.acmevendor.example/register/gks?", pairs);
                // The two spare bytes past the 200 reply bytes start as zero, and 202 / 8 = 25 is
                // the count handed to decryptCBC.
                byte[] decryptedResponse = new byte[buf.length + 2];
                decrypt(buf, decryptedResponse, deviceId, inventoryId);
                String key = new String(decryptedResponse);
                // The decrypted text is cut at its first zero character, which ends the key.
                key = key.substring(0, key.indexOf(0));
                // The first reply's key is sent back as itid in a second post, and only the key
                // decrypted from that second reply is checked and kept.
                pairs.add(new BasicNameValuePair("itid", key));
                HttpConnectivity.httpPost(buf, "https://www.acmevendor.example/register/gks?", pairs);
                decrypt(buf, decryptedResponse, deviceId, inventoryId);
                key = new String(decryptedResponse);
                key = key.substring(0, key.indexOf(0));
                // For example a decrypted "AB12CD" has length 6, inside 1..12, so it is stored as
                // "ab12cd" and the loop ends.
                if (key.length() > 0 && key.length() < MAX_KEY_LENGTH)
                {
                    customerKey = key.toLowerCase();
                    break;
                }
            }
            catch (UnknownHostException e)
            {
                // A missing host on the third try ends the method at once with the no-connection
                // message; on earlier tries the loop just retries.
                if (tryCtr == 2)
                {
                    return activity.getString(R.string.no_connection_short_msg);
                }
            }
        }
        if (customerKey == null)
        {
            return activity.getString(R.string.no_key_msg);
        }
        return error;
    }

    /**
     * setKeyWithUserpass Posts the username and password with other info to the login service and reads the account key or the
     * redirect url from the response. Returns an error message, or null on success.
     */
    private String setKeyWithUserpass()
    {
        String error = null;
        // Building an http post
        HttpParams my_httpParams = new BasicHttpParams();
        // 15-second limits for connecting and for waiting on data, applied to each attempt.
        HttpConnectionParams.setConnectionTimeout(my_httpParams, 15000);
        HttpConnectionParams.setSoTimeout(my_httpParams, 15000);

        DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);

        String url = baseUrl.replace("http://", "https://") + "login/ub?";
        HttpPost httppost = new HttpPost(url);
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        String partner = UBActivity.getPartnerId(activity);
        pairs.add(new BasicNameValuePair("u", username));
        pairs.add(new BasicNameValuePair("p", password));
        pairs.add(new BasicNameValuePair("pt", partner));
        if (isIAP)
            pairs.add(new BasicNameValuePair("iap", "true"));
        // cid is added for every partner id except exactly "aap", since compareTo returns 0 only
        // for an equal string.
        if (0 != partner.compareTo("aap"))
            pairs.add(new BasicNameValuePair("cid", PropsLoader.getCreatorId(activity)));
        try
        {
            // Making a post and geting the input stream
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs);
            httppost.setEntity(p_entity);
            HttpResponse httpResponse = null;
            int tryCtr = 0;
            int numTries = 3;
            // Up to three executes: each IOException raises tryCtr to 1, 2, then 3, and the third
            // failure breaks out with httpResponse still null.
            while (true)
            {
                try
                {
                    httpResponse = httpclient.execute(httppost);
                    break;
                }
                catch (IOException e)
                {
                    if (++tryCtr < numTries)
                    {
                        // retry
                        continue;
                    }
                }
                break;
            }

            if (httpResponse == null)
            {
                return "Error: zero response";
            }
            HttpEntity entity = httpResponse.getEntity();
            LineNumberReader input = new LineNumberReader(new InputStreamReader(entity.getContent()));
            // Only the first line decides the outcome; for an OK reply the key is read from the
            // second line.
            String response = input.readLine();
            Log.i("jjj", "login response: " + response);
            if (response == null)
            {
                input.close();
                return "Error: zero response";
            }
            
            //Need to check the first couple of characters to determine whether we get
            //an OK message or an R (redirect) message.
            
            if (response.startsWith("r: "))
                redirectUrl = response.substring(3);
            else if(response.toLowerCase().startsWith("ok"))
            {
                // customerKey becomes null if the reply has no second line.
                customerKey = input.readLine();
            }
            else
            {
                // there was some kind of failure, see if it's username/password-related:
                String lcResp = response.toLowerCase();
                // Both words must appear, compared in lower case, to get the
                // incorrect-username/password message; otherwise only IAP logins get an error, and
                // any other non-IAP reply leaves error null, so run() goes on to the Profile.
                if (lcResp.contains("invalid") && lcResp.contains("username"))
                {
                    error = activity.getString(R.string.incorrect_userpass);
                }
                else if (isIAP)
                {
                    error = activity.getString(R.string.invalid_userpass);
                }
            }
            input.close();
            response.trim();
        }
        catch (UnsupportedEncodingException e)
        {
            // This catch must precede the IOException one because UnsupportedEncodingException is
            // its subclass; it comes from building the form entity.
            error = new String("Error: 2");
        }
        catch (IOException e)
        {
            error = new String("Error: 3");
        }
        return error;
    }

    /**
     * decrypt Decrypts the server response with Blowfish in CBC mode. The key is the device id followed by the customer key, cut
     * or padded to 56 characters.
     */
    public void decrypt(byte[] src, byte[] dest, String deviceID, String customer_key)
    {
        byte[] iv;
        String key;
        // Fixed IV, the same for every decryption.
        iv = new String("catinhat").getBytes();
        key = deviceID + customer_key;
        // The key must be exactly 56 characters: deviceID plus customer_key, truncated if longer,
        // or topped up from the start of a fixed text if shorter; with 15 + 10 = 25 characters,
        // pad is 31, so the text's first 31 characters are appended.
        int pad = 56 - key.length();
        if (pad <= 0)
        {
            key = key.substring(0, 56);
        }
        else if (pad > 0)
        {
            key = key
                    + ("Acme Vendor develops next-generation knowledge management systems for healthcare."
                    + " The company's handheld and Web-based technology platform and information architecture services provide "
                    + "the infrastructure and tools to deploy advanced systems for acquiring" + ", managing, and sharing knowledge.")
                    .substring(0, pad);
        }
        // A cipher failure is only logged and dest keeps whatever bytes it held, so callers go on
        // with that content.
        try
        {
            byte[] keyBytes = key.getBytes();
            Blowfish dcCipher = new Blowfish();
            dcCipher.setup(2, keyBytes);
            dcCipher.setIV(iv);
            dcCipher.decryptCBC(src, 0, dest, 0, dest.length / 8);
            String str = new String(dest);
            str = str.substring(0, 56);

        }
        catch (Exception e)
        {
            Log.e("ub", "problem in isOK decryption: " + e);
        }
    }

}
