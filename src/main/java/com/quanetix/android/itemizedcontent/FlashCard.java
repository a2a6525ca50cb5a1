/*
 * FlashCard models one row of the "flashcards" table, which holds a title plus the ids of question
 * and answer rows in "flashcards_data". The bulk loaders build cards with only those ids, while
 * getFullFlashCard also resolves question and answer through loadData and attaches the first note.
 * loadData turns each datum into displayable text by its type: links are rewritten, plain text is
 * decoded, JPEG becomes an inline base64 img tag, and HTML has its fcdid image references replaced
 * by further loadData calls. Loading a link also stores it in answerLink, which getCatcode later
 * reads. A private constructor builds a marker card that flags the end of a set.
 */
package com.quanetix.android.itemizedcontent;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class FlashCard {
	public static final String DATA_TYPE_APP_LINK = "application/ub-link";
	public static final String DATA_TYPE_NOTE = "application/ub-note";
	public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
	public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
	public static final String DATA_TYPE_TEXT_HTML = "text/html";
	public static final String flashcardsTableName = "flashcards";
	private int id;
	private int deckId;
	private String title;
	private int questionId;
	private int answerId;
	private String question;
	private String questionType = "";
	private String answer;
	private String answerType = "";
	private String note = null;
	private String catName = "";
	private String answerLink = null;
	private boolean isLastCard = false;

	private FlashCard() {	// used for creating the placeholder that marks the end of a set of cards
		isLastCard = true;
	}
	
	/**
	 * Only ids and title are read; question, answer, their types and note stay null or empty until
	 * getFullFlashCard fills them.
	 */
	public FlashCard(Cursor c) throws SQLException {
		id = c.getInt(c.getColumnIndexOrThrow("id"));
		deckId = c.getInt(c.getColumnIndexOrThrow("deck_id"));
		title = c.getString(c.getColumnIndexOrThrow("title"));
		questionId = c.getInt(c.getColumnIndexOrThrow("question"));
		answerId = c.getInt(c.getColumnIndexOrThrow("answer"));
	}
	
	public int getId() {
		return id;
	}
	
	public int getDeckId() {
		return deckId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getQuestionId() {
		return questionId;
	}
	
	public int getAnswerId() {
		return answerId;
	}
	
	public String getQuestion() {
		return question;
	}

	public String getQuestionType() {
		return questionType;
	}

	public String getAnswer() {
		return answer;
	}

	public String getAnswerType() {
		return answerType;
	}

	public String getNotes() {
		return note;
	}

	/**
	 * Takes the text between "l:" and the next colon, e.g. "l:abc:dir/page" gives "abc"; without a
	 * stored "l:" link the result is empty.
	 */
	public String getCatcode() {
		String catcode = "";
		if (answerLink != null && answerLink.startsWith("l:")) {
			catcode = answerLink.substring(2, answerLink.indexOf(":", 2));
		}
		return catcode;
	}
	
	public String getCatName() {
		return catName;
	}
	
	public void setQuestion(String question) {
		this.question = question;
	}

	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	/**
	 * Appends the datum's type to the buffer when one is given and returns content converted by
	 * that type; a missing row or an unlisted type returns null, and with no row the buffer is
	 * left untouched.
	 */
	private String loadData(SQLiteDatabase db, int dataId, StringBuffer type) {
		String data = null;

		try {
			Cursor c = db.query("flashcards_data", new String[] {"id", "flashcard_id","type","data"}, "id=\""+dataId+"\"" , null, null, null, null);

			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();

				String tempType = c.getString(c.getColumnIndexOrThrow("type"));

				if (type != null) {
					type.append(tempType);
				}

				if (tempType.equals(DATA_TYPE_APP_LINK)) {
					byte[] content = c.getBlob(c.getColumnIndexOrThrow("data"));

					// loadLink also stores the raw link in answerLink as a side effect.
					data = loadLink(new String(content));
					
				} else if (tempType.equals(DATA_TYPE_TEXT_PLAIN)) {
					byte[] bytes = c.getBlob(c.getColumnIndexOrThrow("data"));
					// Bytes are decoded with the platform default charset.
					data = new String(bytes);					
					
				} else if(tempType.equals(DATA_TYPE_IMAGE_JPEG)){
					byte[] imgBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
					try {
						// Embeds the image as a base64 data URI so the HTML shows it without a
						// separate file.
						data = "<img src=\"data:image/jpeg;base64," + new String(new Base64().encode(imgBytes), "ASCII") + "\" />";					
					} catch (UnsupportedEncodingException e) {
						Log.e("ub","FlashCard.loadData " + e.toString());
					}
				} else if (tempType.equals(DATA_TYPE_TEXT_HTML)) {
					byte [] HTML_Bytes = c.getBlob(c.getColumnIndexOrThrow("data"));
					// HTML can pull in further data rows, so loadData and loadFlashCardHTML may
					// nest.
					data = loadFlashCardHTML(new String(HTML_Bytes), db);
				}
			}

		} catch (SQLException e){
			Log.e("ub","FlashCard.loadData exception on query" + e.toString());
		}

		return data;
	}

	private String loadLink(String answerPath) {
		StringBuffer answerXml = new StringBuffer();
		// turns "l:<catcode>:<path>" into "ap:<path>"; anything else is kept as is
		answerLink = answerPath;
		// For "l:abc:dir/page", dropping "l:" leaves "abc:dir/page", cutting through the first
		// colon leaves "dir/page", and the result is "ap:dir/page".
		if (answerPath.startsWith("l:")) {
			answerPath = answerPath.substring(2);
			int ind = answerPath.indexOf(":");
			answerPath = answerPath.substring(ind+1);
			answerPath = "ap:" + answerPath;
		}
		
		if (answerPath != null) {
			answerXml.append(answerPath);
		}
		return answerXml.toString();
	}

	private String loadFlashCardHTML(String HTML, SQLiteDatabase db) {
		// replaces fcdid:xxx with the data for that datum
		int loc = 0;
		int searchFrom = 0;
		String resultHTML = HTML;
		while (loc != -1) {
			String tempString;
			String leftString;
			String rightString;
			String middleString;
			// searchFrom moves only past references that are skipped; after a replacement the
			// search restarts from the same point, and an inserted data-URI tag holds no "fcdid:"
			// to match again.
			loc = resultHTML.indexOf("fcdid:", searchFrom);
			if (loc != -1) {
				leftString = resultHTML.substring(0, loc);
				int leftMarker = leftString.lastIndexOf('<');		// searching for the type of tag that begins with this character
				// The nearest '<' before the match must be followed by "img" somewhere before the
				// match for it to count as an image tag.
				if (leftMarker != -1 && leftString.indexOf("img",leftMarker) != -1) {
					// The id runs from just after the six-character prefix to the next quote, e.g.
					// <img src="fcdid:12" /> gives 12, and the whole tag from '<' through '>' is
					// replaced by the loaded datum; with no quote the tag is simply removed, and
					// with no '>' everything after the '<' is dropped.
					int rbIndex = resultHTML.indexOf("\"", loc+6);
					int rbIndex2 = resultHTML.indexOf(">", loc+6);
					middleString = "";
					if (rbIndex != -1) {
						int dataId = Integer.parseInt(resultHTML.substring(loc+6, rbIndex));
						// assuming that fcdid: just positions html tags that require an image file...
						tempString = loadData(db, dataId, null);
						middleString = tempString;
					}
					rightString = "";
					if (rbIndex2 != -1) rightString = resultHTML.substring(rbIndex2+1);
					resultHTML = resultHTML.substring(0, leftMarker);
					resultHTML += middleString;
					resultHTML += rightString;
				} else {
					// not inside an img tag; skip it
					searchFrom = loc + 6;
				}
			} 
		}
		return resultHTML;
	}

	/**
	 * Returns null when the card has no note row or the query fails.
	 */
	private String loadNote(SQLiteDatabase db) {
		String notes = null;

		try {
			Cursor c = db.query("flashcards_data", new String[] {"data"}, "flashcard_id=\""+this.getId()+"\" AND type=\""+DATA_TYPE_NOTE+"\"", null, null, null, null);

			// only the first note is used
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				byte[] bytes = c.getBlob(c.getColumnIndexOrThrow("data"));
				notes = new String(bytes);
			}
		} catch (SQLException e) {
			Log.e("ub","FlashCard.loadNote exception on query" + e.toString());
		}

		return notes;
	}
	
	/**
	 * The returned cursor belongs to the caller.
	 */
	public static Cursor queryFlashCards(SQLiteDatabase db, int deckID) {
		return db.query("flashcards", new String[] {"*"}, "deck_id=\""+deckID+"\"", null, null, null, null);
	}
	
	/**
	 * Cards are keyed by their id and hold only ids and title; a failed query gives an empty map.
	 */
	public static HashMap<Integer, FlashCard> getAllFlashCardsFromDB(SQLiteDatabase db, int deckID) {
		HashMap<Integer, FlashCard> flashCards = new HashMap<Integer, FlashCard>();

		try {
			Cursor c = queryFlashCards(db, deckID);
			if (c != null) {
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					FlashCard fc = new FlashCard(c);        
					flashCards.put(fc.getId(), fc);
					c.moveToNext();
				}
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		}
		return flashCards;
	}
	/**
	 * Ids come back in the order the query returns them.
	 */
	public static Vector<Integer> getAllFlashCardIDsFromDB(SQLiteDatabase db, int deckID) {
		Vector<Integer> ids = new Vector<Integer>();
		try {
			Cursor c = db.query("flashcards", new String[] {"id"}, "deck_id=\""+deckID+"\"", null, null, null, null);
			if (c != null) {
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					int id = c.getInt(c.getColumnIndexOrThrow("id"));
					ids.add(id);
					c.moveToNext();
				}
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		}
		return ids;
	}

	/**
	 * Returns null when no card has the id or a query fails.
	 */
	public static FlashCard getFullFlashCard(SQLiteDatabase db, int flashcardID) {
		try {
			Cursor c = db.query("flashcards", new String[] {"*"}, 
					"id=\""+flashcardID+"\"", null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				FlashCard fc = new FlashCard(c);

				StringBuffer question_type = new StringBuffer();
				fc.setQuestion(fc.loadData(db, fc.getQuestionId(), question_type));
				fc.setQuestionType(question_type.toString());

				StringBuffer answer_type = new StringBuffer();
				// Clearing answerLink here means a link stored while loading the question is
				// discarded, so getCatcode reflects only the answer.
				fc.answerLink = null;
				fc.setAnswer(fc.loadData(db, fc.getAnswerId(), answer_type));
				fc.setAnswerType(answer_type.toString());

				String notes = fc.loadNote(db);
				fc.setNote(notes);
				
				return fc;
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		}

		return null;
	}

	/**
	 * Each call makes a new marker whose fields other than isLastCard keep their defaults; cards
	 * built from a cursor always report false.
	 */
	public static FlashCard getLastCard() {
		FlashCard fc = new FlashCard();
		return fc;
	}
	public boolean isLastCard() {
		return isLastCard;
	}

}
