package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

/**
 * Used to represent the User Favorites screen in the
 * Categories Browser list. It has the same properties
 * as a {@link Category}, except it is not required to
 * provide a version number to the constructor.
 */
public class FavoritesCategory extends ContentCategory
{
	/**
	 * Creates a FavoritesCateogory object
	 * 
	 * @param context used to look up the favorites name
	 */
	public FavoritesCategory(Context context)
	{
		// No version or catCode is given, so catCode stays 0.
		super();
		
		// A custom favorites name takes precedence. Otherwise the default string is chosen by
		// creator id, with "CQfd" getting its own.
		String customName = UBActivity.getFavoritesString(context);
		if (customName != null)
		{
			setName(customName);
		}
		else
		{
			String userFavoritesString = context.getString(PropsLoader.getCreatorId(context).equals("CQfd") ? R.string.favorites_cqfd : R.string.favorites_default);
			setName(userFavoritesString);
		}
	}
	
	public FavoritesCategory(String Name)
	{
		// The given name is used as is, with no context lookup.
		super();
		
		this.setName(Name);
	}

/*****************************************************************/

	public FavoritesCategory(Parcel in)
	{
		super(in);
	}
	
	/**
	 * Needed so unparceling yields a FavoritesCategory, not its parent type.
	 */
	public static final Parcelable.Creator<FavoritesCategory> CREATOR =
		new Parcelable.Creator<FavoritesCategory>()
	{
		public FavoritesCategory createFromParcel(Parcel in)
		{
			return new FavoritesCategory(in);
		}

		public FavoritesCategory[] newArray(int size)
		{
			return new FavoritesCategory[size];
		}
	};
}
