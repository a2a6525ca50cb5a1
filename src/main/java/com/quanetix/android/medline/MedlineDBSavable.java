package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcelable;

import com.quanetix.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Container class for any object that can be saved in the medline.db database.
 * 
 * Subclasses implement the abstract functions here to describe how they are stored.
 */
public abstract class MedlineDBSavable implements Parcelable
{
	/** The save date in msec, defaults to the creation time. */
	protected long date=System.currentTimeMillis();

	/** @return the save date as a Java long (msec) */ 
	public long getSaveDate() {
		return date;
	}

	/** Sets the save date as a java long, for this object only.
	 * @param d
	 */
	public void setSaveDate(long d)
	{
		date=d;
	}

	/** @return the save date as a pretty easy-to-read string */ 
	public String getFormattedDate(Context con) {
		String date_str="";
		try{
			long milli_save_date = date;
			Date saveDate = new Date(milli_save_date);
            Date currentDate = new Date(System.currentTimeMillis()); // Now
			long msSiceSaved = currentDate.getTime()-saveDate.getTime();
			// Five minutes is 300000 ms. A save date in the future gives a negative difference and
			// also shows as just now.
			if (msSiceSaved <= (5 * 60 * 1000))
			{
				date_str = con.getString(R.string.just_now);
			}
			else // more than five minutes ago
			{
				Calendar dCal = Calendar.getInstance();
				dCal.setTime(saveDate); // Set the calendar to our save day
				Calendar cCal = Calendar.getInstance(); // Now
				cCal.setTime(currentDate); // Set the Now date
				// "Today" needs both less than 24 hours elapsed and the same day of the month.
				// Example: 23:00 to 01:00 is 2 hours but shows "yesterday".
				if ((msSiceSaved < 24 * 60 * 60 * 1000) && (dCal.get(Calendar.DAY_OF_MONTH) == cCal.get(Calendar.DAY_OF_MONTH))) {
					date_str = con.getString(R.string.today);
				}
				else if (msSiceSaved <= 24 * 60 * 60 * 1000) {
					date_str = con.getString(R.string.yesterday);
				}
				else if (msSiceSaved <= 7 * 24 * 60 * 60 * 1000) { //within a week 
					// Whole days are rounded down and then one is added. Example: 30 hours is 1
					// full day, shown as "2 days ago". The week limit, 604800000 ms, fits in an
					// int.
					long days = (msSiceSaved/(24 * 60 * 60 * 1000));
					date_str = (days+1)+" "+con.getString(R.string.days_ago);
				}
				else {
					// Anything older than seven days shows as a month/day/year date in the
					// device's default locale and time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				    date_str = sdf.format(saveDate);
				}
			}
		}
		catch(NumberFormatException nfe)
		{
			date_str="";
		}
		return date_str;
	}

	/** @return the type of this savable */
	public abstract MedlineDB.SavableType getSavableType();

	/** @return the string to be stored as the primary key in the database. */
	public abstract String getKeyString();

	/** @return a string representation for any parameters to your Savable, i.e. in the case 
	 * of a Citation, this must include the title, description, etc.
	 */
	public abstract String getParamsString();

	/** @return the view key of this savable */
	public abstract String getViewKey();

	/** @return the form page stored with this savable */
	public abstract int getFormPage();

	/** Creates a short description of what the object is, like a sub label for your saved item 
	 * @return the display string to be shown for this Savable
	 */
	public abstract String getDisplayString();
}
