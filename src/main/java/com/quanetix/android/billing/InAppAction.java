/*
 * Represents one in-app action: a store purchase, a catalog entry or a message with a link. It can
 * be built directly, from a JSON object plus a product id and price, or from a Parcel. The JSON
 * constructor picks the kind from the "type" key: "iap" gives purchase, "catalog" in any letter
 * case gives catalog, and any other value gives message. writeToParcel and the Parcel constructor
 * share one fixed field order, and the type travels as its enum ordinal.
 */
package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppAction implements Parcelable {

	/**
	 * none is the starting value, and toString falls back to Object's form for it.
	 */
	public enum InAppActionType {none, purchase, message, catalog}
	public enum InAppInventoryType {INAPP,INAPPSUB,INAPPEDITION,INAPPGROUPABLE,INAPPBUNDLE}
	/**
	 * Only the JSON constructor changes this from INAPP.
	 */
	private InAppInventoryType inAppInvType = InAppInventoryType.INAPP;
	private InAppActionType type = InAppActionType.none;
	private String title = null;
	private String productId = null;
	private String price = null;
	private String buyButtonText = null;
	private String messageStr = null;
	private String url = null;
	/**
	 * Google Play billing product type string: "inapp" by default, and "subs" when the JSON
	 * inventory type is INAPPSUB.
	 */
	private String googleType = "inapp";
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so reordering either side
	 * shifts every field. The type comes back by ordinal, so reordering InAppActionType constants
	 * changes what a parcel decodes to.
	 */
	public InAppAction(Parcel in) {
		type = InAppActionType.values()[in.readInt()];
		title = in.readString();
		productId = in.readString();
		price = in.readString();
		buyButtonText = in.readString();
		messageStr = in.readString();
		url = in.readString();
		googleType = in.readString();
	}
	
	public InAppAction(String msgStr,String urlStr) {
		type = InAppActionType.message;
		messageStr = msgStr;
		url = urlStr;
	}
	
	public InAppAction(String titleStr, String productIdStr, String priceStr, String btnStr) {
		type = InAppActionType.purchase;
		title = titleStr;
		productId = productIdStr;
		price = priceStr;
		buyButtonText = btnStr;
	}
	
	/**
	 * Both "type" and "inv_type" are read with getString before branching, so a message object
	 * without "inv_type" still throws JSONException. Example:
	 * {"type":"iap","inv_type":"INAPPSUB","title":"Buy all"} gives purchase, INAPPSUB, googleType
	 * "subs" and display text "Buy all".
	 */
	public InAppAction(JSONObject jo, String productIdStr, String priceStr) throws JSONException {
		String typeStr = jo.getString("type");
		String invType = jo.getString("inv_type");
		// "iap" must match exactly, while "catalog" is compared ignoring case.
		if (typeStr.equals("iap")) {
			type = InAppActionType.purchase;
			try {
				// valueOf is case-sensitive, so "inappsub" or an unknown name falls back to INAPP
				// here.
				inAppInvType = InAppInventoryType.valueOf(invType);
			} catch (Exception e) {
				inAppInvType = InAppInventoryType.INAPP;
			}
			title = jo.getString("title");
			if (inAppInvType == InAppInventoryType.INAPPSUB)
				googleType = "subs";
			productId = productIdStr;
			price = priceStr;
			buyButtonText = title;
		} else if (typeStr.equalsIgnoreCase("catalog")) {
			type = InAppActionType.catalog;
			try {
				inAppInvType = InAppInventoryType.valueOf(invType);
			} catch (Exception e) {
				inAppInvType = InAppInventoryType.INAPP;
			}
			if (inAppInvType == InAppInventoryType.INAPPSUB)
				googleType = "subs";
			title = jo.getString("title");
			productId = productIdStr;
			url = jo.getString("url");
			buyButtonText = title;
			price = priceStr;
		} else {
			type = InAppActionType.message;
			messageStr = jo.getString("message");
			url = jo.getString("url");
		}
	}
	
	/**
	 * Example: title "Buy now" with price "$4.99" gives the buy_for string, a space and "$4.99".
	 * Catalog actions always show the title, even if it contains "buy".
	 */
	public void setBuyButtonText(UBActivity ubActivity) {
		if (type == InAppActionType.catalog) 
			buyButtonText = title;
		else if (title != null && title.toLowerCase().contains("buy")) {
			buyButtonText = ubActivity.getString(R.string.buy_for) + " " + price;
		} else {
			buyButtonText = title;
		}
	}
	public InAppActionType getType() {
		return type;
	}
	
	public InAppInventoryType getInAppInvType() {
		return inAppInvType;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getPrice() {
		return price;
	}
	
	/**
	 * Concatenates onto the current url in place, so each call appends again.
	 */
	public void appendToUrl(String urlAppendage) {
		url += urlAppendage;
	}
	
	public String getDisplayText() {
		return buyButtonText;
	}
	
	public String getMessage() {
		return messageStr;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setType(InAppActionType t) {
		type = t;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getGoogleType() {
		return googleType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(title);
		dest.writeString(productId);
		dest.writeString(price);
		dest.writeString(buyButtonText);
		dest.writeString(messageStr);
		dest.writeString(url);
		dest.writeString(googleType);
	}

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {

		@Override
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(in);
		}

		@Override
		public InAppAction[] newArray(int len) {
			return new InAppAction[len];
		}
	}; 
	
	/**
	 * purchase and catalog share the form type|title|productId|price|buttonText. message uses
	 * type|message|url.
	 */
	public String toString() {
		String s = null;
		switch (type) {
			case purchase:
			case catalog:
				s = type.name() + "|" + title + "|" + productId + "|" + price + "|" + buyButtonText;
				break;
			case message:
				s = type.name() + "|" + messageStr + "|" + url;
				break;
			default: {
				s = super.toString();
				break;
			}
		}
		return s;
	}

}
