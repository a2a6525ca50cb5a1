/*
 * Adds no behaviour of its own to ContentCategory. Its CREATOR rebuilds parceled instances as
 * DrugInteractionsCategory, reading the same fields as the ContentCategory Parcel constructor, so
 * the subtype survives being passed through a Parcel.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugInteractionsCategory extends ContentCategory
{
	public DrugInteractionsCategory(String name, int version, int catCode, int resId)
	{
		super(name, version, catCode, resId);
	}
	
	/*****************************************************/
	
	public DrugInteractionsCategory(Parcel in)
	{
		super(in);
	}
	
	public static final Parcelable.Creator<ContentCategory> CREATOR =
		new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new DrugInteractionsCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new DrugInteractionsCategory[size];
		}
	};
}
