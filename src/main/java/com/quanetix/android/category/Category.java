/*
 * Abstract base for categories, holding a name, version, meta id and load state. createCategory
 * maps the stored type integer to a concrete subclass. writeToParcel and the Parcel constructor
 * share the order name, version, metaId; loadResult is not written, so an unparceled category
 * starts at not_loaded.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class Category implements Parcelable {
	public static enum LoadResult {not_loaded, load_failure, load_success};
	/**
	 * The ordinal is what CategoriesDB stores as cattype, so reordering constants remaps existing
	 * rows.
	 */
	public static enum CatType {unspecified, index, journals, favorites, history, interactions, medline, weblink, grasp, notes};
	
	protected LoadResult loadResult = LoadResult.not_loaded;
	protected String name = null;
	private int version = 0;
	private int metaId = 0;

	protected Category() {
	}

	public Category(Parcel in) {
		name = in.readString();
		version = in.readInt();
		metaId = in.readInt();
	}

	public Category(String name, int version, int metaId) {
		this.name = name;
		this.version = version;
		this.metaId = metaId;
	}

	/**
	 * An out-of-range integer such as -1 or 12 is caught and stays unspecified, giving a
	 * ContentCategory, as do index and unspecified. Only the interactions and default branches
	 * receive version, code and metaId; the others are built from the name alone, with medline
	 * also given null.
	 */
	public static Category createCategory(String catName, int version, int catCode, int metaId, int catTypeInt) {
		Category cat;
		CatType catType = CatType.unspecified;
		try {
			catType = CatType.values()[catTypeInt];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Log.i("ub","Categories.createCategory(), catName: " + catName + ", " + aioobe);
		}
		switch (catType) {
		case journals:
			cat = new JournalCategory(catName);
			break;
		case favorites:
			cat = new FavoritesCategory(catName);
			break;
		case history:
			cat = new HistoryCategory(catName);
			break;
		case interactions:
			cat = new DrugInteractionsCategory(catName, version, catCode, metaId);
			break;
		case medline:
			cat = new MedlineCategory(catName, null);
			break;
		case weblink:
			cat = new WebCategory(catName);
			break;
		case grasp:
			cat = new GraspCategory(catName);
			break;
        case notes:
            cat = new NotesCategory(catName);
            break;
		default:
			cat = new ContentCategory(catName, version, catCode, metaId);
		}
		return cat;
	}
	
	public String getName() {
		return name;
	}
	protected void setName(String name) {
		this.name = name;
	}
	public abstract boolean getIsClickable();
	public int getVersion() {
		return version;
	}
	public int getMetaId() {
		return metaId;
	}
	@Override
	public String toString() {
		return name;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(version);
		dest.writeInt(metaId);
	}
	
}
