/*
 * Fetches a user's profile from the sync server over HTTP, classifies the reply into a Result, and
 * can store it in the app directory and turn it into category and journal records. The constructor
 * builds the request URL from device and app settings, reads the reply, and sets result,
 * redirectURL and profileString, which the getters then expose. saveProfileString and shouldWeSync
 * share one file: a profile saved there is later compared with a fresh fetch. setCatsAndJournals
 * is static and parses a profile string that was already fetched, writing each entry into a
 * CatsSyncDB and calling updateCheck once at the end.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Requests the user's profile from the server and parses the categories and
 * journals it lists.
 */
public class Profile {

    /**
     * These four settings and isTabletMode are only filled on the fetch path; when a redirect URL
     * is passed in they keep their defaults.
     */
    private String custKey = null;

    private String creatorId = null;

    private String partnerId = null;

    private int naoForStats = 1;

    private boolean isTabletMode = false;

    /**
     * Holds the full raw reply, and only when the final result is OK; every other outcome leaves
     * it null.
     */
    private String profileString = null;

    /**
     * Stays NULL when a non-empty reply has no "badkey" and starts with neither "redirect" nor
     * "OK"/"ok".
     */
    private Result result = Result.NULL;

    private String redirectURL = null;

    private String response;

    private static final String PROFILE_FILE_NAME = "profilefile";

    public enum Result {
        NULL, OK, ZERO_LENGTH_RESPONSE, BAD_KEY, REDIRECT, BAD_PROFILE_DATA, NO_PROFILE_DATA;
    }

    /**
     * Gets profile data from the server and sets the result. If a redirect URL
     * is given, no request is made and the result is REDIRECT.
     * 
     * @param parent
     * @param baseURL
     * @param key
     * @param firstLogin
     * @param redirectURL
     */
    public Profile(UBActivity parent, String baseURL, String key,
            boolean firstLogin, String redirectURL) {
        // A redirect handed in by the caller skips the request entirely, so response stays null on
        // this path.
        if (redirectURL != null) {
            this.redirectURL = redirectURL;
            this.result = Result.REDIRECT;
        } else {
            custKey = key;
            creatorId = PropsLoader.getCreatorId(parent);
            partnerId = UBActivity.getPartnerId(parent);
            naoForStats = UBActivity.getNAOForStats(parent);
            isTabletMode = parent.getTabMode();

            String devid = UBActivity.getDeviceID(parent);
            try {
                // URLEncoder turns a '|' in the device id into %7C and a space into '+', so the
                // replace calls below only touch the other values.
                devid = URLEncoder.encode(devid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            StringBuilder url = new StringBuilder(baseURL + "cogniq");
            url.append("/update/profile?su=");

            url.append(UBActivity.getUserName());
            url.append("|");
            url.append(devid);

            url.append("&id=");
            url.append(custKey);
            url.append("&d=t");

            url.append("&dt=");
            url.append(UBActivity.getDeviceType(parent));

            url.append("&p=");
            url.append(partnerId);
            url.append("&pl="+UBActivity.getPlatform(parent.getTabMode())+"&ver=6.4");
            url.append("&pv=");
            url.append("&pr=");
            url.append(creatorId);

            if (firstLogin) {
                url.append("&in=t");
            }

            // The '|' that separates user name and device id in su is escaped here, after the
            // whole URL is built.
            String urlString = url.toString().replace("|", "%7C")
                    .replace(" ", "%20");
            // the query carries the user name and customer key, so only the path is logged
            Log.i("sync", "profile url: " + urlString.substring(0, urlString.indexOf('?')));

            response = PalmHelper.readUrl(null, urlString);

            // The order matters: "badkey" anywhere in the reply wins over an OK or redirect
            // prefix.
            if (response.length() == 0) {
                result = Result.ZERO_LENGTH_RESPONSE;
            } else if (response.contains("badkey")) {
                result = Result.BAD_KEY;
            } else {
                // The URL is the second line of the reply, for example "redirect\n/a/b\n" gives
                // "/a/b"; the OK block below then does nothing, so REDIRECT stands.
                if (response.startsWith("redirect")) {
                    this.redirectURL = response.substring(response
                            .indexOf("\n") + 1);
                    this.redirectURL = this.redirectURL.substring(0,
                            this.redirectURL.indexOf("\n"));
                    this.result = Result.REDIRECT;
                }

                try {
                    // A bare "OK" with nothing after it makes charAt(2) throw, which ends as
                    // BAD_PROFILE_DATA.
                    if (response.startsWith("OK") || response.startsWith("ok")) {
                        // "OK:<url>" carries a redirect URL on the first line
                        if (response.charAt(2) == ':') {
                            this.redirectURL = response.substring(3);
                            this.redirectURL = this.redirectURL.substring(0,
                                    this.redirectURL.indexOf("\n"));
                        }
                        this.result = Result.OK;

                        // The tokenizer skips empty lines; the first token is the status line and
                        // the second must be the category count.
                        StringTokenizer st = new StringTokenizer(response, "\n");
                        st.nextToken();
                        String countStr = st.nextToken();
                        int count = Integer.parseInt(countStr);

                        // For example "OK:/x\n0\n" has no categories but a URL, so the result
                        // becomes REDIRECT and profileString stays null.
                        if (count == 0 && this.redirectURL != null) {
                            result = Result.REDIRECT;
                        }

                        if (result == Result.OK) {
                            profileString = response;
                        }
                    }
                } catch (NumberFormatException e) {
                    // A count that is not a number, a reply with only one line, or an out-of-range
                    // substring all land on BAD_PROFILE_DATA.
                    result = Result.BAD_PROFILE_DATA;
                } catch (NoSuchElementException e) {
                    result = Result.BAD_PROFILE_DATA;
                } catch (StringIndexOutOfBoundsException e) {
                    result = Result.BAD_PROFILE_DATA;
                } finally {
                    // Runs on every outcome of the block above, so a relative URL such as "/x"
                    // becomes the base URL plus "cogniq/x".
                    if (this.redirectURL != null) {
                        // if this is just relative, let's build the URL.
                        if (!this.redirectURL.startsWith("http")) {
                            PropsLoader ubProps = PropsLoader
                                    .getProperties(parent);
                            String baseUrl = ubProps.getBaseUrl(parent);
                            this.redirectURL = baseUrl + "cogniq"
                                    + this.redirectURL;
                        }
                    }
                    Log.i("sync", "redirecURL: " + redirectURL);
                }
            }
        }
    }

    public String getCustomerKey() {
        return custKey;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public int getNaoForStats() {
        return naoForStats;
    }

    public boolean getTabletMode() {
        return isTabletMode;
    }

    public Result getResult() {
        return result;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Every other result, OK, REDIRECT and NULL included, falls to the default case, which needs a
     * non-null response.
     */
    public static String getResultErrorMessage(Context context, Result result, String response) {
        String msg;
        switch (result) {
            case ZERO_LENGTH_RESPONSE:
                msg = context.getString(R.string.error_zero_length_msg);
                break;
            case BAD_KEY:
                msg = context.getString(R.string.error_bad_key_msg);
                break;
            case BAD_PROFILE_DATA:
                msg = context.getString(R.string.error_bad_profile_msg);
                break;
            case NO_PROFILE_DATA:
                msg = context.getString(R.string.error_no_profile_msg);
                break;
            default:
                // Appends at most the first 100 characters, so a 250-character reply shows
                // characters 0 to 99.
                msg = context.getString(R.string.error_profile_unknown_msg) + " " + response.substring(0, Math.min(response.length(), 100));
                break;
        }
        return msg;
    }

    public String getProfileString() {
        return profileString;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    /**
     * Always returns an empty list.
     * 
     * @return
     */
    public String[] getJournalNames() {
        String[] result = new String[0];
        return result;
    }

    public void saveProfileString(Context c) {
        // The path is the app directory string with the file name appended directly, so that
        // string must end with a separator.
        File profileFile = new File(UBActivity.getAppDir(c) + PROFILE_FILE_NAME);
        if (profileFile.exists())
            profileFile.delete();
        FileOutputStream fos;
        try {
            // The stream is opened before writing; if profileString is null the write throws, the
            // exception is swallowed and an empty file remains, which getStoredProfileString then
            // reads as no stored profile.
            fos = new FileOutputStream(profileFile);
            fos.write(this.getProfileString().getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Returns true only when a stored profile exists, a new fetch is due and the fetched profile
     * differs; a fetch is due when the last sync is over 30 days old or the build string has
     * changed since then.
     */
    public static boolean shouldWeSync(UBActivity activity) {
        String storedProfileString = getStoredProfileString(activity);
        if (storedProfileString != null) {
            PropsLoader ubProps = PropsLoader.getProperties(activity);
            String lastSyncMSString = ubProps.getProperty(PropsLoader.Property.lastsync, "");
            String baseUrl = ubProps.getBaseUrl(activity);
            String customerKey = ubProps.getCustomerKey();

            if (lastSyncMSString.length() > 0) {
                long lastSyncMS = 0L;
                try {
                    // An unparsable timestamp leaves lastSyncMS at 0, so the elapsed time is far
                    // above 30 days and a fetch follows.
                    lastSyncMS = Long.parseLong(lastSyncMSString);
                } catch (NumberFormatException e) {

                }

                // 30 days
                if (System.currentTimeMillis() - lastSyncMS > 2592000000L) {
                    // 2592000000 ms is 30 × 24 × 3600 × 1000.
                    return Profile.isProfileStringDifferent(storedProfileString, activity, baseUrl, customerKey);
                }
            }

            String lastSyncBuild = ubProps.getProperty(PropsLoader.Property.lastsyncbuild, "");
            if (!UBActivity.getBuildString(activity).equals(lastSyncBuild)) {
                return Profile.isProfileStringDifferent(storedProfileString, activity, baseUrl, customerKey);
            }

        }
        return false;
    }

    private static String getStoredProfileString(UBActivity activity) {
        File profileFile = new File(UBActivity.getAppDir(activity) + PROFILE_FILE_NAME);
        if (profileFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(profileFile);
                // The whole file is read in one call into a buffer sized to the file length and
                // decoded with the platform charset.
                byte[] buffer = new byte[(int) profileFile.length()];
                fis.read(buffer);
                fis.close();
                String s = new String(buffer);
                // Ten characters or fewer, including an empty file, count as no stored profile.
                if (s.length() > 10) {
                    return s;
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }
        }
        return null;
    }

    private static boolean isProfileStringDifferent(String storedProfileString, UBActivity activity, String baseUrl,
            String customerKey) {
        // Makes a network request; any non-OK result leaves getProfileString null, and equals then
        // returns false, so a failed fetch counts as different.
        Profile p = new Profile(activity, baseUrl, customerKey, false, null);
        return !storedProfileString.equals(p.getProfileString());
    }

    /**
     * Expects the OK reply layout: status line, a category count n, n lines "name|version|active"
     * with an optional "|catCode|metaid", one separator line, then journal lines
     * "name|id|abbr|message|issue|category|flags".
     */
    public static void setCatsAndJournals(String profileString, CatsSyncDB
            catsSyncDB, String baseDataDir, String creatorId) {
        StringTokenizer st = new StringTokenizer(profileString, "\n");
        st.nextToken(); // ok

        String countStr = st.nextToken();
        int catInfoCount = Integer.parseInt(countStr);
        // Each of the n category lines is consumed even when it fails to parse, so a bad line is
        // logged and skipped without pushing journal lines into the category loop.
        for (int catNum = 0; catNum < catInfoCount; catNum++) {
            try {
                String linein = st.nextToken();
                StringTokenizer line = new StringTokenizer(linein, "\n|");
                String catname = line.nextToken();
                String version = line.nextToken();
                String active = line.nextToken();
                int catCode = 0;
                int metaid = 0;

                // Without the optional fields catCode and metaid stay 0; a catCode with no metaid
                // throws and that category is skipped.
                if (line.hasMoreTokens()) {
                    String scatcode = line.nextToken();
                    String smetaid = line.nextToken();
                    catCode = Integer.parseInt(scatcode);
                    metaid = Integer.parseInt(smetaid);
                }
                int versionInt = Integer.parseInt(version);
                catsSyncDB.addCategoryFromProfile(catname, versionInt, catCode, metaid);

            } catch (NoSuchElementException nsee) {
                Log.e("sync", "Profile.setCatsAndJournals: " + nsee);
            } catch (NumberFormatException nfe) {
                Log.e("sync", "Profile.setCatsAndJournals: " + nfe);
            }
        }

        // skip the line between categories and journals
        st.nextToken();

        // A journal line with fewer than seven fields is logged and skipped; extra fields are
        // ignored.
        while (st.hasMoreTokens()) {
            try {
            String line = st.nextToken();
            StringTokenizer lt = new StringTokenizer(line, "\n|");
            String name = lt.nextToken();
            String journalID = lt.nextToken();
            String abbr = lt.nextToken();
            String message = lt.nextToken();
            String issue = lt.nextToken();
            String category = lt.nextToken();
            String flags = lt.nextToken();

            // The fields are read in line order and passed in the order JournalDB's constructor
            // takes, which puts abbr before journalID.
            catsSyncDB.addCategoryFromProfile(new JournalDB(baseDataDir, name, abbr, journalID, message,
                            issue, category, flags, creatorId));
            } catch (NoSuchElementException nsee) {
                Log.e("sync", "Profile.setCatsAndJournals: " + nsee);
            }
        }
        // Runs once, after all categories and journals have been added.
        catsSyncDB.updateCheck();
    }
}
