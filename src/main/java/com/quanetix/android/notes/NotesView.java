/*
 * Builds an editor for a single Note and lets a caller wrap it in a dialog. Construction loads the
 * note's text and color into an EditText, and the color buttons change the note's color on the
 * spot. Save copies the text into the note and posts ACTION_SAVE with the note to navHandler.
 * Delete posts ACTION_DELETE. Cancel restores the color captured at construction. Each of these
 * three buttons then closes the dialog that showNotesDialog stored on this instance.
 */
package com.quanetix.android.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class NotesView extends RelativeLayout {
	private Note note;

	private UBActivity activity;
	private Context context;
	private RelativeLayout rl;
	/**
	 * Overwritten with the note's own color during construction; that snapshot is what a cancel
	 * restores.
	 */
	private Note.Color curColor = Note.Color.pink;
	private Dialog notesDialog;
	private Handler navHandler;

	public final static int ACTION_CANCEL = 0;
	public final static int ACTION_SAVE = 1;
	public final static int ACTION_DELETE = 2;

	private final int NOTES_DIALOG_DIMENSIONS = 450;
	private final int NOTES_TABLET_DIABLOG_MARGIN = 1;
	private EditText etNote;

	public NotesView(UBActivity activity, Handler navHandler, Note note) {
		super(activity);

		this.navHandler = navHandler;
		this.activity = activity;
		this.note = note;
		this.context = activity.getApplicationContext();

		// A single Message is created here and filled in only when Delete or Save is clicked, with
		// the action in what and the note in obj.
		final Message msg = new Message();

		rl = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.notes_edit_rl, null);

		etNote = (EditText) rl.findViewById(R.id.et_notes);
		etNote.setText(note.getNote());

		// Needs etNote to be assigned first, since it paints that view's background.
		colorClick(this.note.getColor());
		curColor = this.note.getColor();

		ImageButton btPink = (ImageButton) rl.findViewById(R.id.bt_notes_pink);
		ImageButton btGreen = (ImageButton) rl
				.findViewById(R.id.bt_notes_green);
		ImageButton btYellow = (ImageButton) rl
				.findViewById(R.id.bt_notes_yellow);

		btPink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etNote.setBackgroundColor(getResources().getColor(
						R.color.notes_pink));
				// The note object changes as soon as a color is tapped, before any save, which is
				// why cancel has to restore curColor.
				note.setColor(Note.Color.pink);
			}
		});

		btGreen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etNote.setBackgroundColor(getResources().getColor(
						R.color.notes_green));
				note.setColor(Note.Color.green);
			}
		});

		btYellow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etNote.setBackgroundColor(getResources().getColor(
						R.color.notes_yellow));
				note.setColor(Note.Color.yellow);
			}
		});

		ImageButton btDelete = (ImageButton) rl
				.findViewById(R.id.bt_notes_delete);

		ImageButton btCancel = (ImageButton) rl
				.findViewById(R.id.bt_notes_cancel);
		ImageButton btSave = (ImageButton) rl.findViewById(R.id.bt_notes_save);

		btDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				msg.what = NotesView.ACTION_DELETE;
				msg.obj = note;
				msg.setTarget(navHandler);
				msg.sendToTarget();
				// The delete message goes out before the dialog closes, so the handler receives
				// the note even if closing fails.
				closeNotesDialog();
			}
		});

		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the color needs restoring, because typed text reaches the note only in the
				// Save handler.
				revertColor();
				closeNotesDialog();
			}
		});

		btSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This is the only place edited text is written back to the note.
				note.setNote(etNote.getText().toString());
				msg.what = NotesView.ACTION_SAVE;
				msg.obj = note;
				msg.setTarget(navHandler);
				msg.sendToTarget();
				closeNotesDialog();

			}
		});

		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rllp.addRule(CENTER_IN_PARENT);
		addView(rl, rllp);
	}

	// Sets the editor background to the given note color
	private void colorClick(Note.Color color) {
		switch (color) {
		case pink:
			etNote.setBackgroundColor(getResources()
					.getColor(R.color.notes_pink));

			break;
		case green:
			etNote.setBackgroundColor(getResources().getColor(
					R.color.notes_green));

			break;
		case yellow:
			etNote.setBackgroundColor(getResources().getColor(
					R.color.notes_yellow));

			break;
		// Any color other than pink or green falls back to the yellow background.
		default:
			etNote.setBackgroundColor(getResources().getColor(
					R.color.notes_yellow));
			break;
		}

	}

	/**
	 * Maps a note color to the resource id of its color button rather than to a color value: for
	 * example, green gives R.id.bt_notes_green, and anything except pink or green gives the yellow
	 * button's id.
	 */
	public static int getColor(Note.Color color) {
		int noteColor = R.id.bt_notes_yellow;
		switch (color) {
		case pink:
			noteColor = R.id.bt_notes_pink;
			break;
		case green:
			noteColor = R.id.bt_notes_green;
			break;

		default:
			break;
		}

		return noteColor;
	}

	/**
	 * The dialog shows the given view but is stored in this instance's field, and closeNotesDialog
	 * reads that field.
	 */
	public void showNotesDialog(NotesView nv) {
		notesDialog = new Dialog(activity, R.style.no_heading_dialog_style);
		notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notesDialog.setContentView(nv);

		// Make it so when user touch outside the dialog, the dialog close
		notesDialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams lp = notesDialog.getWindow().getAttributes();

		float density = getContext().getResources().getDisplayMetrics().density;

		// Both branches fill the screen and dim what lies behind; only tablet mode also centers
		// the window and sets the dim to half.
		if (activity.getTabMode()) {
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.gravity = Gravity.CENTER;

			lp.dimAmount = 0.50f;

			// Assigning the flags outright replaces any flags the window already had, rather than
			// adding to them.
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		} else {
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;

			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		}

		notesDialog.getWindow().setAttributes(lp);
		notesDialog.show();
	}

	// revert Note's color property back to its originally
	private void revertColor() {
		// set color back to original color and don't update the db
		note.setColor(curColor);
	}

	/**
	 * The null check makes this a no-op if showNotesDialog has not run yet.
	 */
	public void closeNotesDialog() {
		if (notesDialog != null)
			notesDialog.dismiss();
	}

}
