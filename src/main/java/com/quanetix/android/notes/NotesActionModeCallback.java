/*
 * Drives the text-selection action bar over a record WebView and turns messages posted by page
 * scripts into app actions. The constructor installs its own WebChromeClient, so every JavaScript
 * alert from the page reaches onJsAlert. Algorithm messages open a dialog, section-index messages
 * go to the scroll handler, and anything else is read as a selection. For a non-empty selection it
 * opens a NotesView, and once the user saves, it forwards the note, with the selection's start and
 * length, to the notes handler.
 */
package com.quanetix.android.notes;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesActionModeCallback implements ActionMode.Callback {

	private UBActivity activity;
	private WebView wv;
	private ActionMode.Callback callback;
	private String startLocation;
	private int selectedLength;
	private NotesView nv;
	/**
	 * Static, so it is shared by every instance. It is set when Copy is chosen and cleared in
	 * onDestroyActionMode.
	 */
	public static boolean toCopy = false;
	private RecordViewClient rvc;
    private Handler updateSectionsIndexHandler;

	private Handler notesHandler;

	public NotesActionModeCallback(UBActivity mActivity,
			Handler handler, 
			WebView webview,
			ActionMode.Callback c,
			RecordViewClient recordViewClient,
            Handler scrollHandler) {
		activity = mActivity;
		notesHandler = handler;
		// Replaces any chrome client already on the WebView, because page alerts are the channel
		// for every reply handled in MyWebChromeClient.
		webview.setWebChromeClient(new MyWebChromeClient());
		wv = webview;
		callback = c;
		rvc = recordViewClient;
        updateSectionsIndexHandler = scrollHandler;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
		// Hands the selection over to the other callback's action mode, then ends this one.
		case R.id.action_copy:
			setToCopy(true);
			wv.startActionMode(callback);
			mode.finish();
			return true;

		case R.id.action_note:
			// The page answers through alert(), and onJsAlert reads that reply as JSON with text
			// and length fields.
			wv.loadUrl("javascript: alert(JSON.stringify(getHTMLOfSelection(50)))");
			return true;

		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.notes, menu);
		return true;
	}

	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the saved selection, so a note saved after this runs receives "" and length 0.
		startLocation = "";
		selectedLength = 0;
		setToCopy(false);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}
	
	
	final class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            try {
                // The markers are checked in this order, so a message containing both goes to the
                // algorithm dialog. That branch then falls through to the confirm at the end.
                if(message.contains("ubjs:")){
                    RecPopupViews.displayAlgorithmDialog(message, rvc, view);
                } else if(message.contains("sectionindex")) {
                    // The message must be a JSON object with a sectionindex string, and only that
                    // string is sent to the scroll handler.
                    String section = (new JSONObject(message)).getString("sectionindex");
                    Message m = new Message();
                    m.obj = section;
                    m.setTarget(updateSectionsIndexHandler);
                    m.sendToTarget();
                    result.confirm();
                    return true;
                } else {
                    JSONObject jsonObj = new JSONObject(message);
                    startLocation = jsonObj.getString("text");
                    selectedLength = jsonObj.getInt("length");

                    // A length of 0 means nothing is selected, so no dialog opens.
                    if (selectedLength != 0) {
                        nv = new NotesView(activity,
                                new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        // what 0 cancels, 1 saves, and 2 is consumed with no
                                        // action; any other value returns false.
                                        switch (msg.what) {
                                            case 0:
                                                // cancel current note
                                                nv.closeNotesDialog();
                                                return true;

                                            case 1:
                                                //create a new note
                                                nv.closeNotesDialog();
                                                Message m = new Message();
                                                m.what = 1;
                                                Note n = (Note) msg.obj;
                                                // The selection fields are read when the save
                                                // arrives, not when the dialog opened.
                                                n.setStartLocation(startLocation);
                                                n.setLength(selectedLength);
                                                m.obj = n;
                                                m.setTarget(notesHandler);
                                                m.sendToTarget();
                                                return true;

                                            case 2:
                                                return true;
                                        }
                                        return false;
                                    }
                                }),
                                new Note());

                        nv.showNotesDialog(nv);
                    }
                }

			} catch (JSONException e) {				
				Log.e(Note.TAG, e.getMessage());
				e.printStackTrace();
			}
			
			// Confirming unblocks the page script, and returning true suppresses the default alert
			// box, even when the message failed to parse.
			result.confirm();
			return true;
		}
	}

	public void setToCopy(boolean toCopy) {
		NotesActionModeCallback.toCopy = toCopy;
	}
	
	public boolean getToCopy() {
		return toCopy;
	}
}
