/*
 * Pushes local favorite changes to a server and applies the server's reply to the local stores.
 * sync starts a background thread that calls syncUnthreaded, which gathers deletions, saved
 * citations and records changed since the last sync time into POST parameters. syncFavorites adds
 * the command fields, posts them and reads the JSON status; when the status is 1 it runs
 * unfavorites before favorites against the local databases. Only on status 1 are the deletion log
 * cleared and the sync time moved to the moment the sync began. One shared instance holds the
 * databases, the UTC date format and the encoded device id.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncFavorites {
	private final static String TAG = "SyncFavs";

	/**
	 * Created on the first getSyncFavorites call and kept for all later calls, together with the
	 * Context it was built from.
	 */
	private static SyncFavorites instance;

	public static final String DEFAULT_BASE_URL_APPEND = "apis";

	private static final String API_FAV = "favapi";
	private static final String CMD_FAV = "fav";
	private static final String CMD_UNFAV = "unfav";

	private Context context;
	private MedlineDB mdb;
	private FavoritesDB fdb;
	private FavoritesDeletedDB ddb;
	private LastFavoritesSyncTime lfst;
	private SimpleDateFormat dateFormat;
	private String clientID;

	private String baseUrl;
	private String key;

	private SyncFavorites(Context context) {
		this.context = context;
		mdb = MedlineDB.getDB(context);
		fdb = new FavoritesDB(context);
		ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(context);
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		key = PropsLoader.getProperties(context).getCustomerKey();
		// A fixed pattern in UTC makes the dates sent in tumblers and the dates parsed from the
		// server agree whatever the device time zone is.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// If encoding fails, clientID keeps this empty value and the clid parameter is posted
		// empty.
		clientID = "";

		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {}
	}

	/**
	 * Builds the instance with the given Context on the first call only; Contexts passed on later
	 * calls are ignored.
	 */
	public static SyncFavorites getSyncFavorites(Context context) {
		if (instance == null)
			instance = new SyncFavorites(context);
		return instance;
	}

	/**
	 * Runs syncUnthreaded on a new thread with a fresh SyncStatus and the customer key read again
	 * from properties. It then sends empty message 0 to the handler, if one is given, whether the
	 * sync succeeded or not.
	 */
	public void sync(final Handler postThreadHandler) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				syncUnthreaded(new SyncStatus(), PropsLoader.getProperties(context).getCustomerKey(), baseUrl);
				if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		});
		t.start();
	}

	/**
	 * Synchronized on the instance, so overlapping sync threads run one after another rather than
	 * interleaving their reads of the sync time.
	 */
	public synchronized void syncUnthreaded(SyncStatus status,
			String customerKey, String baseURL) {
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		status.setText(context.getString(R.string.favorites_sync_msg_1));
		long time = lfst.getLastSync();
		boolean initial = false;
		// A stored time of 0 means no sync has succeeded yet, so the request asks the server for
		// an initial sync.
		if (time == 0)
			initial = true;
		// Taken before the changes are collected, so an edit made while the request is in flight
		// is newer than the stored sync time and is sent on the next run.
		long currenttime = System.currentTimeMillis();
		String favparams = "";
		// Each deletion key logged after the last sync becomes its own unfav parameter.
		ArrayList<String> deleted = ddb.getRecordsAfterDate(time);
		for (int i = 0; i < deleted.size(); i++) {
			postParameters.add(new BasicNameValuePair(CMD_UNFAV, deleted.get(i)));
		}
		Vector<MedlineDBSavable> v = new Vector<MedlineDBSavable>();
		mdb.getSavablesByDate(v, true, time);
		Iterator<MedlineDBSavable> itM = v.iterator();
		while (itM.hasNext()) {
			MedlineDBSavable mdbs = itM.next();
			// Only citations are posted; saved searches returned by the query are skipped.
			if (mdbs.getSavableType() == MedlineDB.SavableType.citation) {
				postParameters.add(new BasicNameValuePair(CMD_FAV, createTumbler(mdbs)));
			}
		}

		Vector<Record> recs = fdb.getRecordsByDate(context, time);
		Iterator<Record> itR = recs.iterator();
		while (itR.hasNext()) {
			Record rec = itR.next();
			postParameters.add(new BasicNameValuePair(CMD_FAV, createTumbler(rec)));
		}

		int syncResult = syncFavorites(postParameters, favparams, initial, customerKey, baseURL);
		// Any status other than 1, including the 0 returned for an empty or unparsable reply,
		// leaves the deletion log and the sync time unchanged, so the same changes are sent again
		// next time.
		if (syncResult == 1) {
			ddb.removeAll();
			lfst.setLastSync(currenttime);
			Log.i(TAG, "Synced Favorites Success");
			status.setText(context.getString(R.string.favorites_sync_msg_2));
		} else {
			Log.i(TAG, "Synced Favorites FAILURE!!!");
		}
	}

	/**
	 * Appends the command fields to the caller's list, which is changed in place, then posts it to
	 * baseURL. It returns the server's integer status, or 0 when the reply is empty, has no status
	 * or fails to parse.
	 */
	public int syncFavorites(List<NameValuePair> postParameters,
			String params, boolean initial, String customerKey, String baseURL) {
		postParameters.add(new BasicNameValuePair("cmd", API_FAV));
		postParameters.add(new BasicNameValuePair("clid", clientID));
		postParameters.add(new BasicNameValuePair("ck", customerKey));
		postParameters.add(new BasicNameValuePair("subcmd", "sync"));

		if(initial) {
			postParameters.add(new BasicNameValuePair("initial", "true"));
		}

		int result = 0;

		String medlineJSON;
		try {
			medlineJSON = PalmHelper.readHttpPostUnthreaded(baseURL, postParameters);

			if(!medlineJSON.equals("")) {
				JSONObject o = new JSONObject(medlineJSON);
				if (o.has("status")) {
					result = o.getInt("status");
				}
				// Deletions are applied before additions, so an item that is both unfavorited and
				// favorited in one reply ends up present. A JSONException raised while applying
				// the changes is caught after result is already 1, so the method still returns 1.
				if(result == 1 && o.has("favorites_sync") && !o.isNull("favorites_sync")) {
					JSONObject sync = o.getJSONObject("favorites_sync");
					unfavorites(sync);
					favorites(sync);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The favorite field may hold a single object or an array; both become an array. FTD entries
	 * remove the record whose code matches. MLU entries delete the citation whose PMID is the
	 * code.
	 */
	private void unfavorites(JSONObject sync) throws JSONException {
		if(sync.has("unfavorites")) {
			JSONObject unfav = sync.getJSONObject("unfavorites");
			JSONArray unfavs = new JSONArray();
			Object favObj = unfav.get("favorite");
			if(favObj instanceof JSONObject) {
				unfavs.put((JSONObject) favObj);
			} else if (favObj instanceof JSONArray) {
				unfavs = (JSONArray) favObj;
			}
			JSONTokener t = new JSONTokener(unfav.toString());
			for(int i = 0; i < unfavs.length(); i++) {
				JSONObject obj = unfavs.getJSONObject(i);
				String type = obj.getString("type");
				if(type.equals("FTD")) {
					int code = obj.getInt("code");
					fdb.removeRecord(code);
				} else if(type.equals("MLU")) {
					String pmid = "" + obj.getInt("code");
					mdb.deleteSavable(MedlineDB.SavableType.citation, pmid, true, false);
				} else if (type.equals("MLS")) {

				} else if (type.equals("MLC")) {

				}
			}
		}
	}

	/**
	 * FTD entries build a record whose URL is the code and add it with its title and category name
	 * unless it is already stored. MLU entries save a citation, passing the date in milliseconds
	 * as a string. If a date fails to parse, time stays 0 and the item is still stored.
	 */
	private void favorites(JSONObject sync) throws JSONException {
		if(sync.has("favorites")) {
			JSONObject fav = sync.getJSONObject("favorites");
			JSONArray favs = new JSONArray();
			Object favObj = fav.get("favorite");
			if(favObj instanceof JSONObject) {
				favs.put((JSONObject) favObj);
			} else if (favObj instanceof JSONArray) {
				favs = (JSONArray) favObj;
			}
			for(int i = 0; i < favs.length(); i++) {
				JSONObject obj = favs.getJSONObject(i);
				String type = obj.getString("type");
				if(type.equals("FTD")) {
					int code = obj.getInt("code");
					String title = obj.getString("title");
					String catname = obj.getString("catname");
					String d = obj.getString("date");
					long time = 0;

					try {
						time = dateFormat.parse(d).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					String url = "" + code;
					Record rec = Record.createRecord(context, url, null, title, time);
					if (!fdb.containsRecord(context, rec)) {
						fdb.addRecord(rec, title, catname);
					}
				} else if(type.equals("MLU")) {
					int pmid = obj.getInt("code");
					String title = obj.getString("title");
					String d = obj.getString("date");
					long time = 0;

					try {
						time = dateFormat.parse(d).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					mdb.saveSavable(new Citation(pmid, title), true, time + "", false);
				} else if (type.equals("MLS")) {
					
				} else if (type.equals("MLC")) {
					
				}
			}
		}
	}

	/**
	 * Category code 12, id 5, time 0 and title Foo give FTD-12-5-0-all|1970-01-01 00:00:00|Foo. A
	 * record whose category is not a ContentCategory gives an empty string, which is still posted
	 * as a fav value.
	 */
	public String createTumbler(Record rec) {
		String id = "";
		Category cat = rec.getCategory(context);
		if(cat instanceof ContentCategory) {
			ContentCategory cc = (ContentCategory) cat;
			Date date = new Date(rec.getTime());
			id =  "FTD-" + cc.getCatCode() + "-" + rec.id + "-" + "0-" + "all|" + dateFormat.format(date) + "|" + rec.getTitle(context);
		}
		return id;
	}

	/**
	 * A citation gives MLU-364-<PMID>|<date>. A search keeps its parameter string and is typed MLS
	 * if it contains st=M, otherwise MLC if it contains st=C. A search matching neither gets an
	 * empty type, and any other savable type also loses its parameters, giving -364-|<date>.
	 */
	public String createTumbler(MedlineDBSavable savable) {
		String params = "";
		String type = "";
		if(savable.getSavableType() == MedlineDB.SavableType.citation) {
			type = "MLU";
			params = ((Citation) savable).getPMID();
		} else if (savable.getSavableType() == MedlineDB.SavableType.search) {
			params = savable.getParamsString();
			if(params.contains("st=M"))
				type = "MLS";
			else if (params.contains("st=C"))
				type = "MLC";
		}
		String cat = "364";
		Date date = new Date(savable.getSaveDate());
		return (type + "-" + cat + "-" + params + "|" + dateFormat.format(date)); 
	}
}
