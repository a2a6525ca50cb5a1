/*
 * Runs the same server round trip for notes. syncUnthreaded collects deleted-note keys and notes
 * changed since the last note sync as unnote and note parameters. syncNotes posts them with the
 * command fields and reads the JSON status; on status 1 it runs unnotes before notes to update
 * NotesDB. forceInitial can request an initial sync even when a sync time is stored, and the sync
 * time and deletion log only advance on status 1. resetInstance drops the shared instance so the
 * next getSyncNotes call builds a new one.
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
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncNotes {
	private final static String TAG = "SyncNotes";

	private static SyncNotes instance;

	private static final String DEFAULT_BASE_URL_APPEND = "apis";

	private static final String API_NOTES = "notesapi";
	private static final String CMD_NOTE = "note";
	private static final String CMD_UNNOTE = "unnote";

	private Context context;
	private NotesDB notesDB;
	private NotesDeletedDB notesDeletedDB;
	private LastNotesSyncTime lastNotesSyncTime;
	private SimpleDateFormat dateFormat;
	private String clientID;

	private String baseUrl;

	/**
	 * Because the constructor is public, an instance built directly is independent of the shared
	 * one and does not share its lock.
	 */
	public SyncNotes(Context context) {
		this.context = context;
		notesDB = new NotesDB(context);
		notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(context);
		lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(context);
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		clientID = "";

		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On encoding failure the error is logged and clientID stays empty.
			Log.i(TAG, e.getMessage());
		}
	}

	public static SyncNotes getSyncNotes(Context context) {
		if (instance == null)
			instance = new SyncNotes(context);
		return instance;
	}

	/**
	 * forceInitial is passed through so the request carries initial=true even when a last sync
	 * time is stored.
	 */
	public void sync(final Handler postThreadHandler, final boolean forceInitial) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				syncUnthreaded(new SyncStatus(), forceInitial, PropsLoader.getProperties(context).getCustomerKey(), baseUrl);
				if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		});
		t.start();
	}

	public synchronized void syncUnthreaded(SyncStatus status,
			boolean forceInitial, String customerKey, String baseURL) {
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		status.setText(context.getString(R.string.notes_sync_msg_1));
		long time = lastNotesSyncTime.getLastSync();
		boolean initial = false;
		// Either no sync has succeeded yet (time 0) or the caller forced an initial sync.
		if (time == 0 || forceInitial)
			initial = true;
		long currenttime = System.currentTimeMillis();
		ArrayList<String> deleted = notesDeletedDB.getRecordsAfterDate(time);
		for (int i = 0; i < deleted.size(); i++) {
			postParameters.add(new BasicNameValuePair(CMD_UNNOTE, deleted.get(i)));
		}
		new Vector<Note>();
		// Each note changed after the last sync is sent by its ID alone, as a note parameter.
		for (Note n : notesDB.getNotesByDate(context, time)) {
			postParameters.add(new BasicNameValuePair(CMD_NOTE, n.getID()));
		}

		int syncResult = syncNotes(postParameters, initial, customerKey, baseURL);
		// On any other status the deletion log and the sync time stay as they were, so the same
		// notes are sent again next time.
		if (syncResult == 1) {
			notesDeletedDB.removeAll();
			lastNotesSyncTime.setLastSync(currenttime);
			Log.i(TAG, "Synced Notes Success");
			status.setText(context.getString(R.string.notes_sync_msg_2));
		} else {
			Log.i(TAG, "Synced Notes FAILURE!!!");
		}
	}

	/**
	 * Builds the same request shape as the favorites sync, with cmd set to notesapi. A
	 * JSONException raised after the status has been read as 1 still returns 1, even if only some
	 * notes were applied.
	 */
	public int syncNotes(List<NameValuePair> postParameters,
			boolean initial, String customerKey, String baseURL) {
		postParameters.add(new BasicNameValuePair("cmd", API_NOTES));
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
				if(result == 1 && o.has("notes_sync") && !o.isNull("notes_sync")) {
					JSONObject sync = o.getJSONObject("notes_sync");
					unnotes(sync);
					notes(sync);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Normalizes the note field to an array. FTD entries are parsed into Note objects and removed
	 * through removeServerNote. An entry that fails to parse is logged and skipped; only FTD
	 * entries remove local notes.
	 */
	private void unnotes(JSONObject sync) throws JSONException {
		if(sync.has("unnotes")) {
			JSONObject unNote = sync.getJSONObject("unnotes");
			JSONArray unNotes = new JSONArray();
			Object noteObj = unNote.get("note");
			if(noteObj instanceof JSONObject) {
				unNotes.put((JSONObject) noteObj);
			} else if (noteObj instanceof JSONArray) {
				unNotes = (JSONArray) noteObj;
			}
			JSONTokener t = new JSONTokener(unNote.toString());
			for(int i = 0; i < unNotes.length(); i++) {
				JSONObject obj = unNotes.getJSONObject(i);
				String type = obj.getString("type");
				if(type.equals("FTD")) {
					Note serverNote = null;
					try {
						serverNote = Note.toNote(obj);
					} catch (ParseException e) {
						Log.i(TAG, "Notes: " + e.getMessage());
					}
					if(serverNote != null) { 
						notesDB.removeServerNote(serverNote);
					}
				} else if(type.equals("MLU")) {
					String pmid = "" + obj.getInt("code");
				} else if (type.equals("MLS")) {

				} else if (type.equals("MLC")) {

				}
			}
		}
	}

	/**
	 * FTD and MLU entries are both parsed as Note objects. A note not yet in NotesDB is added with
	 * true as the second argument; otherwise updateServerNote refreshes the stored copy. An entry
	 * that fails to parse is logged and skipped.
	 */
	private void notes(JSONObject sync) throws JSONException {
		if(sync.has("notes")) {

			JSONObject note = sync.getJSONObject("notes");
			JSONArray notes = new JSONArray();
			Object noteObj = note.get("note");
			if(noteObj instanceof JSONObject) {
				notes.put((JSONObject) noteObj);
			} else if (noteObj instanceof JSONArray) {
				notes = (JSONArray) noteObj;
			}
			for(int i = 0; i < notes.length(); i++) {
				JSONObject obj = notes.getJSONObject(i);
				String type = obj.getString("type");
				if(type.equals("FTD") 
						|| type.equals("MLU")) {
					Note serverNote = null;
					try {
						serverNote = Note.toNote(obj);
					} catch (ParseException e) {
						Log.i(TAG, "Error with server note: " + e.getMessage());
					}
					if(serverNote != null) {
						if(!notesDB.containsNote(serverNote)) {
							notesDB.addNote(serverNote, true);
						} else {
							notesDB.updateServerNote(serverNote);
						}
					}
				} else if (type.equals("MLS")) {

				} else if (type.equals("MLC")) {

				}
			}
		}
	}

	/**
	 * Uses the same format as the favorites record tumbler, then URL-encodes it.
	 * FTD-12-5-0-all|1970-01-01 00:00:00|Foo becomes
	 * FTD-12-5-0-all%7C1970-01-01+00%3A00%3A00%7CFoo.
	 */
	public String createTumbler(Record rec) {
		String id = "";
		Category cat = rec.getCategory(context);
		if(cat instanceof ContentCategory) {
			ContentCategory cc = (ContentCategory) cat;
			Date date = new Date(rec.getTime());
			id =  "FTD-" + cc.getCatCode() + "-" + rec.id + "-" + "0-" + "all|" + dateFormat.format(date) + "|" + rec.getTitle(context);
		}
		return URLEncoder.encode(id);
	}

	/**
	 * Uses the same MLU, MLS and MLC rules as the favorites version, but the result is
	 * URL-encoded, so | becomes %7C and spaces become +.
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
		return URLEncoder.encode(type + "-" + cat + "-" + params + "|" + dateFormat.format(date));
	}

	/**
	 * The next getSyncNotes call rebuilds the databases, sync time and base URL from the Context
	 * it is given.
	 */
	public static void resetInstance() {
		instance = null;
	}
}
