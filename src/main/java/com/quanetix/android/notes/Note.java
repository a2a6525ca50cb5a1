/*
 * Holds one user note tied to a span of text in a record: where the span starts, how long it is,
 * the highlight color, the text, a timestamp, and the database id once the note is stored. The
 * note can be turned into a caret-separated id string, a small JSON object, or a Parcel, and it
 * can be built back from a Parcel or from a fuller JSON object in toNote. The class also carries
 * the script tags a WebView needs for note operations and the prefix that marks note links.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Parcelable {
    public static final String TAG = "NOTES";
    /**
     * Links that begin with this scheme are note links; see isNoteUrl.
     */
    public static final String URL_PREFIX = "note://";

    /* WebView Javascript Files for note operations */
    public static final String JQUERY_INCLUDE = "<script src='file:///android_asset/jquery-1.11.0.min.js' type='text/javascript'></script>";
    /**
     * Script tags that point at bundled assets, meant to be placed in the HTML a WebView loads.
     */
    public static final String NOTES_JS_INCLUDES =
            "<script src='file:///android_asset/notes.js' type='text/javascript'></script>" +
            "<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";

    public enum Type {FTD, MLC, MLS, MLU};

    public enum Color { pink, green, yellow };

    /**
     * -1 marks a note with no database id yet. The constructor without an id leaves it at -1, and
     * setDBId replaces it.
     */
    private int id = -1;

    private Type type = Type.FTD;

    /**
     * Category ID from the database.
     */
    private int catcode;

    private int code;

    private int length;

    private String startLocation;

    private Color color = Color.yellow;

    /**
     * Milliseconds since the epoch; getDate formats this value in UTC.
     */
    private long time;

    private String note = "";

    private String title = "";

    public Note() {

    }

    public Note(int id, Type type, int catcode, int code, int length, String startLocation,
            Color color, long time, String note, String title) {
        this.id = id;
        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.color = color;
        this.time = time;
        this.note = note;
        this.title = title;
    }

    public Note(Type type, int catcode, int code, int length, String startLocation, Color color,
            long time, String note, String title) {

        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.color = color;
        this.time = time;
        this.note = note;
        this.title = title;
    }

    /**
     * Builds type^catcode^code^startLocation^length^color^note|date. For example, FTD, 3, 12,
     * "p4", 5, yellow and "hi" with time 0 give FTD^3^12^p4^5^yellow^hi|1970-01-01 00:00:00. When
     * fromDelete is true the date is the current time instead of the stored one, so two calls a
     * second apart give different strings.
     */
    public String getID(boolean fromDelete) {
        String s = fromDelete ? getCurrentDate() : getDate();
        return (type + "^" + catcode + "^" + code + "^" + startLocation + "^" + length + "^"
                + color.name() + "^" + note + "|" + s);
    }

    public String getID() {
        return getID(false);
    }

    public int getDBID() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public int getCatcode() {
        return catcode;
    }

    public int getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Formats to whole seconds in UTC, whatever the device's time zone, using the same pattern
     * that toNote parses.
     */
    public String getDate() {

        Date date = new Date(time);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    public String getCurrentDate() {

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    public Color getColor() {
        return color;
    }

    public String getNote() {
        return note;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setCatcode(int catcode) {
        this.catcode = catcode;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public void setDBId(int DBId) {
        this.id = DBId;
    }

    /**
     * Carries only the id, start, length, text and color; type, codes, time and title are left
     * out. A JSONException is logged, and whatever was put before it is still returned.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("startLocation", startLocation);
            obj.put("length", length);
            obj.put("note", note);
            obj.put("color", color);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return obj;
    }

    public static boolean isNoteUrl(String s) {
        return s.startsWith(URL_PREFIX);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the argument order read back in CREATOR; changing one
     * without the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(type.name());
        out.writeInt(catcode);
        out.writeInt(code);
        out.writeInt(length);
        out.writeString(startLocation);
        out.writeString(color.name());
        out.writeLong(time);
        out.writeString(note);
        out.writeString(title);
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read lines up with the write order
            // in writeToParcel. valueOf throws if a stored name is not a constant of its enum.
            return new Note(in.readInt(), Type.valueOf(in.readString()), in.readInt(),
                    in.readInt(), in.readInt(), in.readString(), Color.valueOf(in.readString()),
                    in.readLong(), in.readString(), in.readString());
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * Builds the record from the note's code with toc 0 and time 0, in the category that catcode
     * names.
     */
    public Record toRecord(Context context) {
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
    	int time = 0;
		int toc = 0;		
		RecordUrl rurl = new RecordUrl(code, toc);
		return Record.createRecord(Record.getRecordType(context, code, toc), rurl, cdb.getCategory(catcode), null, time);
    }
    
    /**
     * Same as getID(), so the stored timestamp is used rather than the current time.
     */
    @Override
    public String toString() {
        return getID();
    }

    /**
     * convert JSONObject to Note
     */
    public static Note toNote(JSONObject obj) throws JSONException, ParseException {

        // Expects the keys type, code, catcode, startLocation, length, highlightColor, date and
        // note. A missing key throws JSONException, and a type name outside the enum throws from
        // valueOf. The id stays -1 and the title stays empty.
        Note serverNote;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        String type = obj.getString("type");
        int code = obj.getInt("code");
        int catCode = obj.getInt("catcode");
        String startLocation = obj.getString("startLocation");
        int length = obj.getInt("length");
        String highlightColor = obj.getString("highlightColor");
        String d = obj.getString("date");
        String n = obj.getString("note");

        long time = 0;

        // An unparsable date is only printed; time stays 0, which is the epoch.
        try {
            time = f.parse(d).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Color color;
        // Any color name other than pink, green or yellow falls back to yellow.
        try {
            color = Color.valueOf(highlightColor);
        } catch (Exception e) {
            color = Color.yellow;
            Log.i(TAG, e.getMessage());
        }

        serverNote = new Note(Type.valueOf(type), catCode, code, length, startLocation,
                color, time, n, "");

        return serverNote;

    }

    /**
     * utility function for getting time in millis from a date string
     */
    private static long dateToTime(String dateString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        Date date = format.parse(dateString);
        return date.getTime();
    }
}
