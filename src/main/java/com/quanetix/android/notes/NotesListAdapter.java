/*
 * Binds an in-memory list of notes to a list view in one of two layouts: a large one with the note
 * text plus edit and delete buttons, and a small one with category icon, title and an excerpt.
 * Edits open a NotesView dialog that reports back through notesHandler, which changes the list and
 * NotesDB together. The delete button does the same itself and then sends a message to the
 * caller's refresh handler. refresh reloads the list from NotesDB, and sort orders it by time.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {
	private UBActivity activity;
	private ArrayList<Note> noteItems;
	/**
	 * Chooses the layout getView builds; it starts as large and changes only through setListType.
	 */
	private ListType listType;
	/**
	 * Optional handler sent message 0 after the delete button removes a note; it may be null.
	 */
	private Handler refreshNotesListView;
	
	public enum ListType {
		NOTES_LIST_LARGE, NOTES_LIST_SMALL
	}

	public NotesListAdapter(UBActivity activity, ArrayList<Note> noteItems, Handler refreshHandler) {
		this.activity = activity;
		this.noteItems = noteItems;
		this.listType = ListType.NOTES_LIST_LARGE;
		this.refreshNotesListView = refreshHandler;
	}

	@Override
	public int getCount() {
		return noteItems.size();
	}

	@Override
	public Object getItem(int position) {
		return noteItems.get(position);
	}

	/**
	 * The position is used as the id, so an item's id changes when an earlier item is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		
		switch (listType) {
		case NOTES_LIST_LARGE:
			view = getViewLarge(position, convertView, parent);
			break;
		case NOTES_LIST_SMALL:
			view = getViewSmall(position, convertView, parent);
			break;
		default:
			view = getViewLarge(position, convertView, parent);
			break;
		}
		
		return view;
	}

	/**
	 * Inflates a new large item view on each call. The listeners capture the position at bind time
	 * and read the note at that index when clicked, so they depend on the views being rebuilt
	 * after the list changes.
	 */
	public View getViewLarge(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.note_item_large_rl, null);
		TextView tvEdit = (TextView) view.findViewById(R.id.note_tv);
		ImageButton btEdit = (ImageButton) view.findViewById(R.id.bt_notes_edit);
		ImageButton btDelete = (ImageButton) view.findViewById(R.id.bt_notes_delete);
		
		tvEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
				nv.showNotesDialog(nv);				
			}
		});

		btEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
				nv.showNotesDialog(nv);
				
			}
		});
		
		// Removes the row from the database first, then from this list, then redraws;
		// NotesDB.removeNote also records the deletion and starts a sync.
		btDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotesDB ndb = new NotesDB(activity);
				Note noteToDelete = noteItems.get(position);
				ndb.removeNote(noteToDelete);
				removeNote(position);
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				
				if (refreshNotesListView != null)
					refreshNotesListView.sendEmptyMessage(0);
			}
		});
		
		TextView noteTV = (TextView) view.findViewById(R.id.note_tv);
		noteTV.setBackgroundColor(getColor(noteItems.get(position).getColor()));
		noteTV.setText(noteItems.get(position).getNote());

		return view;
	}

	public View getViewSmall(int position, View convertView, ViewGroup parent) {
		Note note = noteItems.get(position);
		Category category = CategoriesDB.getCategoriesDB(activity).getCategory(note.getCatcode());
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.note_item_small_fl, null);
		ImageView iconIV = (ImageView) view.findViewById(R.id.icon_iv);
		iconIV.setVisibility(View.VISIBLE);

		TextView titleTV = (TextView) view.findViewById(R.id.title_tv);
		titleTV.setText(note.getTitle());
		
		TextView contentTV = (TextView) view.findViewById(R.id.content_tv);
		// A note shorter than 50 shows only the first length characters of startLocation; for
		// example, length 12 shows characters 0 to 11. A note of length 50 or more shows
		// startLocation in full.
		contentTV.setText(note.getLength() < 50 ? note.getStartLocation().substring(0, note.getLength()) : note.getStartLocation());

		TextView noteTV = (TextView) view.findViewById(R.id.note_tv);
		noteTV.setText(note.getNote());
		
		// Get icon image
		CatImageCache.getCatImageCache().getCatIcon(activity, category, iconIV, false);
		
		contentTV.setBackgroundColor(getColor(note.getColor()));
		

		return view;
	}
	
	public void removeNote(int position)
	{
		noteItems.remove(position);
	}
	
	public void addNote(Note note)
	{
		noteItems.add(note);
	}
	
	/**
	 * Maps a note colour to a colour resource; any value other than pink, green or yellow is drawn
	 * pink.
	 */
	private int getColor(Note.Color color)
	{
		int tempColor;
		
		switch (color) {
		case pink:
			tempColor = activity.getResources().getColor(R.color.notes_pink);
			break;
		
		case green:
			tempColor = activity.getResources().getColor(R.color.notes_green);
			break;
		
		case yellow:
			tempColor = activity.getResources().getColor(R.color.notes_yellow);
			break;
			
		default:
			tempColor = activity.getResources().getColor(R.color.notes_pink);
		}
		
		return tempColor;
	}
	
	public void setListType(ListType listType)
	{
		this.listType = listType;
	}
	
	/**
	 * The note arrives in msg.obj. Code 1 sets the type to FTD and saves the note, and code 2
	 * removes it from this list and from the database. Any code other than 0, 1 or 2 returns
	 * false, so it counts as unhandled.
	 */
	private Handler notesHandler = new Handler(new Handler.Callback() {  //handle the messages sent back from NotesView
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			NotesDB ndb = NotesDB.getInstance(activity);
			Note note = (Note) msg.obj;
			
			switch (msg.what) {
		    	case 0:     // From NotesView for edit or delete function
		    		result = true;
		    		break;
		    	case 1:		// For FT Delete
		    		note.setType(Note.Type.FTD);
		    		ndb.updateNote(note);
		    		notifyDataSetChanged();
		    		result = true;
		    		break;
		    	case 2:   // for full delete
		    	    noteItems.remove(note);
		    	    notifyDataSetChanged();
		    	    notifyDataSetInvalidated();
					ndb.removeNote(note);
		    		result = true;
		    		break;
			}
		    		
			return result;
		}});
	
	public void refresh()
	{
		// Replaces the list with a new load, so only notes with a known category remain, in
		// newest-first order.
		noteItems = NotesDB.getInstance(activity).getAllNotes(activity);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	public void sort()
	{
		// Sorts in place, oldest first; comparing instead of subtracting keeps a large gap between
		// times from overflowing an int result.
		Collections.sort(noteItems, new Comparator<Note>() 
				{
            		@Override
            		public int compare(Note n1, Note n2) {
            			int result = ((n1.getTime() > n2.getTime()) ? 1 : ((n1.getTime() < n2.getTime()) ? -1 : 0));
                		return result;
            		}
				});
	}
}
