// Stand-in for Google Play's in-app billing service (IInAppBillingService, API 3), which is not served outside
// Google Play. It answers as a store where nothing is bought: billing is supported, no purchases are owned, and
// no buy intent is given. Only a test's own call to Stub.addPurchase may add a purchase (and Stub.addProduct a product and price).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub implements IInAppBillingService {
		private static final ArrayList<String[]> purchases = new ArrayList<String[]>();
		private static final java.util.HashMap<String, String> products = new java.util.HashMap<String, String>();

		/** For tests only: the store forgets what a test added. */
		public static void clear() {
			purchases.clear();
			products.clear();
		}

		/** For tests only: the store sells sku at price. */
		public static void addProduct(String sku, String price) {
			products.put(sku, price);
		}

		/** For tests only: records a purchase {type, purchase data JSON, signature}. */
		public static void addPurchase(String type, String purchaseData, String signature) {
			purchases.add(new String[] {type, purchaseData, signature});
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub() {};
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (products.containsKey(sku))
					details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + products.get(sku) + "\"}");
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 3);
			return b;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>(), sigs = new ArrayList<String>();
			for (String[] p : purchases) {
				if (p[0].equals(type)) {
					data.add(p[1]);
					sigs.add(p[2]);
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
			return b;
		}
	}
}
