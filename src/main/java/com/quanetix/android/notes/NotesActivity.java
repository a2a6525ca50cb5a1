/*
 * Shows notes either as a list for one record or as a single edit view, chosen from the launching
 * intent's extras, and always reports result code 7 when it finishes. It also provides a static
 * factory for a handler that asks for confirmation and then deletes a note and refreshes a
 * FavsAndHistoryView.
 */
package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity {

	/**
	 * Set only by whether the matching extras key is present, whatever its value.
	 */
	private boolean notesList = false;
	private boolean notesEdit = false;
	private NotesListView nlv;

  
	// Refreshes the notes list view.
	Handler refreshNotesListView = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Passed to NotesListAdapter so the adapter can make the list redraw its columns. nlv
			// is set only in list mode.
			nlv.setColumns();
			return true;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// If both keys are present, list mode wins below; if neither is present, no content
			// view is set.
			notesList = b.get(IntentExtraField.notes_list.name()) != null;
			notesEdit = b.get(IntentExtraField.notes_edit.name()) != null;
		}

		if (notesList) {
			// The record code arrives as a string, and a non-numeric value makes parseInt throw.
			String code = (String) b.get(IntentExtraField.notes_record.name());
			int realCode = Integer.parseInt(code);
			NotesDB ndb = new NotesDB(this);

			NotesListAdapter notesAdapter = new NotesListAdapter(
					this, 
					ndb.getNotesListByCode(this, realCode),
					refreshNotesListView);
			
			nlv = new NotesListView(this, this, notesAdapter);

			setContentView(nlv);
		}	else if (notesEdit)	{
			NotesView nv = new NotesView(this, new Handler(), new Note());
			setContentView(nv);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void finish() {
		// Every exit, including the Up button, returns result code 7 to the caller.
		setResult(7);
		super.finish();
	}

	private void setupActionBar() {
		getActionBar().setIcon(R.drawable.notes_category_icon);
		getActionBar().setTitle(R.string.notes_category_title);

		// Enable the up button for navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes the browse item from the menu; returning true still shows the menu.
		removeMenuItem(menu, MenuType.browse);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Handler that asks for confirmation and then removes a Note
	public static Handler getNotesPopupDialogHandler(final UBActivity activity, final FavsAndHistoryView fahfv, Handler postHandler) {

		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				final Note n = (Note) msg.obj;

				if (n != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The prompt places the note's title between the two resource strings.
					builder.setMessage(activity.getString(R.string.remove_note_msg_1) + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
					
					builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)	{								
							if (n!=null) {
								NotesDB ndb = new NotesDB(activity);
								// Deletes the note from the database first, then refreshes the
								// view's notes so the list matches.
								ndb.removeNote(n);
								fahfv.refreshNotes();
							}
						}
					});

					builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returning false lets the Handler's own handleMessage run as well. A message with
				// no note shows no dialog.
				return false;
			}
		});	
	}
}
