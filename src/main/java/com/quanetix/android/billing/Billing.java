package com.quanetix.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements in-app billing communication with Google Play.
 */
public class Billing {
   /** The same tag identifies the routines involved in in-app purchases. */
   public static final String TAG = "UB_BILLING";
   /** The service returned ok. */
   public static final int BILLING_RESPONSE_RESULT_OK = 0;
   /** The user canceled the buy action. */
   public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
   /** The service is unavailable. */
   public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   /** The requested SKU was not available. */
   public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
   /** There is a problem with the Google configuration of the in-app product. */
   public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
   /** Some error occurred getting or initiating the in-app buy interface. */
   public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
   /** The requested product is already purchased by the Google user. */
   public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
   /** The requested product is not purchased by the Google user. */
   public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
   /**
    * The same endpoint both hands out the purchase nonce (with gn=true) and receives purchase data
    * for verification.
    */
   private static final String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";
   /**
    * Lowercase names are required because name() is passed to the billing service as the item type
    * string.
    */
   private enum ItemType {
      inapp, subs
   }


   /**
    * Shared by all calls. queryPricesFromGoogle switches it to subs when any entry is INAPPSUB,
    * and nothing in this class sets it back to inapp.
    */
   private static ItemType type = ItemType.inapp;


   /**
    * Query Google Play Store for the price of all purchase items.
    * @param activity The activity calling this in-app billing method
    * @param jsonArr The JSON product ids and inventory types
    */
   private static HashMap<String, String> queryPricesFromGoogle(UBActivity activity,
         JSONArray jsonArr) throws JSONException {
      Log.i(TAG, "queryPricesFromGoogle()");
      HashMap<String, String> idToPriceMap = new HashMap <String, String>();
      IInAppBillingService service = activity == null ? null : activity.getBillingService();
      if (service == null) {
         Log.e(TAG, "queryPricesFromGoogle, service is null");
      } else {
         try {
            int n = jsonArr.length();
            ArrayList<String> skuList = new ArrayList<String>();
            for (int i = 0; i < n; i++) {

               if (jsonArr.getJSONObject(i).getString("inv_type").equals(
                     InAppAction.InAppInventoryType.INAPPSUB.name())) {
                  // All SKUs go to Google in one request with a single item type, so one
                  // subscription entry makes the whole list a subs query.
                  type = ItemType.subs;
               }
               
               //Call Prices for catalog search
               if(jsonArr.getJSONObject(i).getString("type").equals("catalog")){
                  // Catalog entries carry product_id as a JSON array of ids. Other entries carry
                  // it as a single string.
                  JSONArray catalogArr = (JSONArray) jsonArr.getJSONObject(i).get("product_id");
                  int t = 0;
                  while (t < catalogArr.length()) {
                     skuList.add(catalogArr.getString(t));
                     t++;
                  }
               }
               else {
                  skuList.add(jsonArr.getJSONObject(i).getString("product_id"));
               }
            }
            
            Log.i(TAG, "queryPricesFromGoogle, skuList: " + skuList.size());

            // With no SKUs the remote call is skipped and an empty map is returned.
            if (skuList.size() > 0) {
               Bundle querySkus = new Bundle();
               querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
               Bundle skuDetails = service.getSkuDetails(3, activity.getPackageName(), 
               type.name(), querySkus);
               if (skuDetails != null) {
                  Set<String> keyset = skuDetails.keySet();
                  Log.i(TAG, "skuDetails keySet:");
                  for (String k : keyset) {
                     Log.i(TAG, " " + k);
                  }
                  ArrayList<String> dList = skuDetails.getStringArrayList("DETAILS_LIST");
                  Log.i(TAG, "details list size: " + dList.size());
                  for (String d : dList) {
                     Log.i(TAG, d);
                     JSONObject jo = new JSONObject(d);
                     // Prices are keyed by productId, and a duplicate id keeps the last price
                     // returned.
                     idToPriceMap.put(jo.getString("productId"), jo.getString("price"));
                  }
               } else {
                  Log.e(TAG, "skuDetails is null");
               }
            }
         } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
         } catch (NullPointerException npe) {
            npe.printStackTrace();
            if (idToPriceMap != null) idToPriceMap.clear();
         }
      }

      // Empty when the service is null, no SKUs were listed, the remote call failed or the details
      // list was missing.
      return idToPriceMap;
   }


   /**
    * Query the server for a list of available Google Play in-app
    * actions. The information is parsed into InAppAction objects. Then the list
    * of products is sent to Google for the latest pricing information. That
    * information is used to populate the pricing fields for each action.
    * @param activity The activity to post the results to
    * @param postThreadHandler Handler to post results to.
    */
   public static void getInAppActions(final UBActivity activity, final Handler postThreadHandler) {
      final PropsLoader props = PropsLoader.getProperties(activity);

      // Post the results here
      final Handler pth = new Handler(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
            String json = (String) msg.obj;
            ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
            int resultCode = 0;
            StringBuffer errorSB = new StringBuffer();

            try {
               Log.i(TAG, "in-app-actions json: " + json);

               if (json != null) {
                  JSONArray jsonArr = new JSONArray(json);
                  HashMap<String, String> idToPriceMap = queryPricesFromGoogle(activity, jsonArr);
                  // An empty map means Google supplied no prices at all, which is reported as
                  // resultCode 2.
                  if (idToPriceMap.size() > 0) {
                     int n = jsonArr.length();
                     for (int i = 0; i < n; i++) {
                        JSONObject jo = jsonArr.getJSONObject(i);

                        //Call Prices for catalog search
                        if (jsonArr.getJSONObject(i).getString("type").equals("catalog")) {
                           String productId = "";
                           String price = "";
                     
                           String newURL = "";
                           JSONArray catalogArr = (JSONArray) jsonArr.getJSONObject(i)
                                    .get("product_id");
                           int t = 0;

                           while (t < catalogArr.length()) {
                              productId = catalogArr.getString(t);
                              price = idToPriceMap.get(productId);

                              Log.i(TAG, "productId: " + productId + ", price: " + price);

                              if (price != null) {
                                 // Builds one price pair per catalog item. For example, items "a"
                                 // at "$1.99" and "b" at "$2.99" give
                                 // "&price=a|$1.99&price=b|$2.99".
                                 newURL += "&price=" + productId + "|" + price;
                                 t++;
                              } else {
                                 Log.e(TAG, "catalog price from Google is null, productId: "
                                          + productId);
                                 resultCode = 2;
                                 // This break ends only the while loop. The action below is still
                                 // built, and the outer for loop goes on to the next entry.
                                 break;
                              }
                           }
                           // productId and price are those of the last catalog item reached. With
                           // an empty product_id array both stay "".
                           InAppAction iaa = new InAppAction(jo, productId, price);
                           iaa.appendToUrl(newURL);
                           iaa.setBuyButtonText(activity);
                           actions.add(iaa);
                        } else {
                           String productId = jo.getString("product_id");
                           String price = idToPriceMap.get(productId);
                           if (price == null) {
                              Log.e(TAG, "price from Google is null, productId: " + productId);
                              resultCode = 2;
                              // This break ends the outer for loop, so actions parsed before this
                              // entry are still posted and later ones are dropped.
                              break;
                           } else {
                              InAppAction iaa = new InAppAction(jo, productId, price);
                              iaa.setBuyButtonText(activity);
                              actions.add(iaa);
                           }
                        }
                     }
                  } else {
                     Log.e(TAG, "idToPriceMap from google is 0 sized");
                     resultCode = 2;
                  }
               } else {
                  resultCode = 1;
               }
            } catch (JSONException e) {
               e.printStackTrace();
               resultCode = 2;
            } finally {
               // Post the actions into an array list
               Log.i(TAG, "putting actions into parcelableArrayList");
               // The finally block always posts to postThreadHandler. arg1 is 0 on success, 1 when
               // no JSON arrived and 2 on a parse or price failure.
               for (InAppAction iaa : actions) {
                  Log.i(TAG, " " + iaa.toString());
               }
               Bundle bundle = new Bundle();
               Log.i(TAG, "resultCode: " + resultCode + ", num actions: " + actions.size());
               bundle.putParcelableArrayList("ACTION_LIST", actions);

               Message msg2 = new Message();
               msg2.arg1 = resultCode;
               if (resultCode != 0) {
                  msg2.obj = errorSB.toString();
               }
               msg2.setData(bundle);
               postThreadHandler.sendMessage(msg2);
            }

            return false;
         }
      });

      // Construct and call the in-app actions URL
      final String customerKey = props.getCustomerKey();
      // ck is added only for a non-empty customer key, and sb=true only in sandbox mode.
      String url = props.getBaseUrl(activity) + "apis" + "/in_app_action?" +
            "pid=" + UBActivity.getPartnerId(activity) +
            "&cid=" + PropsLoader.getCreatorId(activity) +
            "&pkg=" + activity.getPackageName() +
            "&dk=46" +
            (customerKey != null && customerKey.length() > 0 ? "&ck=" + customerKey : "") +
            (UBActivity.isSandbox(activity) ? "&sb=true" : "");
      Log.i(TAG, "get in app actions, url: " + url);
      // pth was created with the calling thread's Looper, so the price query and the post to
      // postThreadHandler run on that thread. This method therefore has to be called from a thread
      // that has a Looper.
      PalmHelper.getWebDataInThread(activity, url, pth);
   }


   /**
    * Query Google Play for all that it knows about this users purchases and transactions.
    * @param activity The activity calling this URL.
    * @param postHandler Handler to post results to.
    */
   public static void queryPurchasedItems(UBActivity activity, Handler postHandler) {
      Log.i(TAG, "queryPurchasedItems()");
      IInAppBillingService service = activity.getBillingService();

      if (service == null) {
         Log.e(TAG, "queryPurchasedItems, service is null");
         if (postHandler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = activity.getString(R.string.query_purchase_fail_reason_1);
            postHandler.sendMessage(msg);
         }
      } else {
         try {
            // Try the subscriptions item type.
            Bundle ownedSubsItems = service.getPurchases(3, activity.getPackageName(),
                  ItemType.subs.name(), null);
            
            // Get the Google Play items.
            Bundle ownedInappItems = service.getPurchases(3, activity.getPackageName(),
                  ItemType.inapp.name(), null);

            // Catch when they are both null
            Bundle ownedItems = ownedInappItems;
            if (ownedSubsItems == null && ownedInappItems == null) {
               Log.e(TAG, "subs & inapp - ownedItems is null");
               if (postHandler != null) {
                  Message msg = new Message();
                  msg.what = 2;
                  msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
                  postHandler.sendMessage(msg);
               }
            } else {
               // Set ownedItem to subscribed item if that item list is nonempty
               if (ownedSubsItems != null) {
                  if (ownedSubsItems.getInt("RESPONSE_CODE") == Billing.BILLING_RESPONSE_RESULT_OK) {
                     Log.i(TAG, "ownedSubsItem RESPONSE_CODE == 0");
                     ArrayList<String> purchaseList = ownedSubsItems
                           .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                     // The subscription bundle is used only when its response is OK and it holds
                     // at least one purchase. Otherwise the inapp bundle is used.
                     if (purchaseList.size() > 0) {
                        ownedItems = ownedSubsItems;
                        Log.i(TAG, "ownedSubsItem NOT NULL");
                     }
                  }
               }
               
               int response = ownedItems.getInt("RESPONSE_CODE");

               if (response == Billing.BILLING_RESPONSE_RESULT_OK) {
                  ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                  ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                  Log.i(TAG, "respone == 0");
                  if (purchaseDataList.size() > 0) {
                     // Only the first purchase in the list is sent for verification.
                     String purchaseData = purchaseDataList == null ? null : purchaseDataList.get(0);
                     String signature = signatureList == null ? null : signatureList.get(0);

                     Log.i(TAG, "purchaseData: " + purchaseData + ", signature: " + signature);

                     // RESULT_OK is passed so callPurchaseService takes the server verification
                     // path for an already owned item.
                     callPurchaseService(activity, Activity.RESULT_OK, 0, purchaseData, signature,
                           postHandler);
                  } else {
                     if (postHandler != null) {
                        // what 1 tells postHandler that no purchases are owned. what 2, sent
                        // elsewhere in this method, means failure, with a reason string in obj.
                        postHandler.sendEmptyMessage(1);
                     }
                  }
               } else {
                  Log.i(TAG, "response: " + response);
                  if (postHandler != null) {
                     Message msg = new Message();
                     msg.what = 2;
                     msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
                     postHandler.sendMessage(msg);
                  }
               }
            }
         } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "queryPurchasedItems re: " + e);
            if (postHandler != null) {
               Message msg = new Message();
               msg.what = 2;
               msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
               postHandler.sendMessage(msg);
            }
         }
      }
   }


   /**
    * Launch Google Play to buy the specified in-app billing item.
    * This happens by getting a purchase/buy Intent and sending that intent with
    * a call to startIntentSenderForResult. Control is passed to Google Play at this point.
    * @param activity The activity launching the purchase process.
    * @param action The action to do.
    * @param errorHandler Handler for any problems that occur.
    */
   public static void launchGooglePlay(final UBActivity activity, final InAppAction action,
         final Handler errorHandler) {
      // A connection type of -1 shows the no-connection dialog instead of contacting the server.
      if (UBActivity.getConnectionType(activity) == -1) {
         UBActivity.getNoConnectionDialog(activity, null, true).show();
      } else {
         final PropsLoader props = PropsLoader.getProperties(activity);

         // Handler which involves getting the buy intent and launching Google Play.
         final Handler postThreadHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
               int resultCode = 0;
               final String packageName = activity.getPackageName();

               // The nonce from the server
               String nonce = (String) msg.obj;
               String customerKey = props.getCustomerKey();

               // When no nonce arrives, errorHandler is not called at all.
               if (nonce != null) {
                  // Surrounding whitespace or a trailing newline from the response body is kept
                  // out of the payload.
                  nonce = nonce.trim();

                  // Payload form is nonce:customerKey:deviceId, e.g. "n1:ck7:dev3". A null
                  // customer key is concatenated as the text "null".
                  final String payload = nonce + ":" + customerKey + ":"
                        + UBActivity.getDeviceID(activity);
                  try {
                     IInAppBillingService service = activity.getBillingService();

                     // Stays non-zero unless the service reports support. A RemoteException sets
                     // it to -1, and any non-zero value ends with resultCode 2.
                     int isSupported = -100;
                     try {
                        isSupported = service.isBillingSupported(3, packageName,
                              action.getGoogleType());
                     } catch (RemoteException e) {
                        resultCode = 2;
                        e.printStackTrace();
                        isSupported = -1;
                     }

                     if (isSupported != BILLING_RESPONSE_RESULT_OK) {
                        resultCode = 2;
                     } else {
                        Bundle buyIntentBundle = null;
                        try {
                           buyIntentBundle = service.getBuyIntent(3, packageName,
                                 action.getProductId(), action.getGoogleType(), payload);
                        } catch (RemoteException e) {
                           resultCode = 1;
                           e.printStackTrace();
                           // Returning here still runs the finally block below, so errorHandler
                           // receives resultCode 1 before this false is returned.
                           return false;
                        }

                        Log.i(TAG, "getting buy intent:");
                        Log.i(TAG, " pkg: " + packageName);
                        Log.i(TAG, " prod id: " + action.getProductId());
                        Log.i(TAG, " google type: " + action.getGoogleType());
                        // Math.min lets payloads shorter than 30 characters be logged without
                        // substring throwing.
                        Log.i(TAG, " payload: " + payload.substring(0, Math.min(payload.length(), 30)));
                        Set<String> keyset = buyIntentBundle.keySet();
                        Log.i(TAG, "buyIntentBundle keySet:");
                        for (String k : keyset) {
                           Log.i(TAG, "k: " + k);
                           if (buyIntentBundle.get(k) != null) {
                              Log.i(TAG, "v: " + buyIntentBundle.get(k));
                           }
                        }

                        if (buyIntentBundle != null) {
                           PendingIntent pendingIntent =
                                 (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                           if (pendingIntent == null) {
                              Log.e(TAG, "pending intent is null");
                              resultCode = 1;
                           } else {
                              try {
                                 // Request code 1001 must match the check in doActivityResult, or
                                 // the purchase result is never forwarded for server verification.
                                 activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                       1001, new Intent(), Integer
                                             .valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                              } catch (IntentSender.SendIntentException e) {
                                 resultCode = 3;
                                 e.printStackTrace();
                              }
                           }
                        }
                     }
                  } finally {
                     // errorHandler gets arg1 0 when Google Play was launched, 1 when no buy
                     // intent was obtained, 2 when billing is unsupported or the check failed, and
                     // 3 when sending the intent failed.
                     Message msg2 = new Message();
                     msg2.arg1 = resultCode;
                     errorHandler.sendMessage(msg2);
                  }
               }

               return false;
            }
         });

         // Get the one-time nonce from the server
         String url = props.getBaseUrl(activity) + "apis/" + Billing.PURCHASE_SERVICE_API_NAME +
               "?gn=true";
         PalmHelper.getWebDataInThread(activity, url, postThreadHandler);
      }
   }


   /**
    * Event handler for billing-related onActivityResult().
    * @param activity The main activity object to send a message to the service
    * @param requestCode The request code.
    * @param resultCode The result of the billing action.
    * @param data Intent with data payload.
    * @param postHandler Handler which gets called, regardless of success or failure,
    * when the purchase has been verified with the server and updated
    * @return True on success; false on failure.
    */
   public static boolean doActivityResult(UBActivity activity, int requestCode, int resultCode,
         Intent data, Handler postHandler) {
      boolean success = false;

      Log.i(TAG, "doActivityResult()");

      if (requestCode == 1001 && data != null) {
         // RESPONSE_CODE defaults to 0 when the extra is absent. Whether verification starts
         // depends on resultCode.
         int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
         // The true returned here only means the verification request was started on a background
         // thread. The server's answer arrives later through postHandler.
         success = callPurchaseService(activity, resultCode, responseCode, purchaseData,
               dataSignature, postHandler);
      }

      return success;
   }


   /**
    * Verify a purchase which has been made with Google Play servers.
    * The library on the device that makes it look like a purchase has been made is not good
    * enough to accept the purchase as completed. The purchase needs to be verified on the
    * server given the signature and the purchaseData obtained locally from Google Play.
    * @param activity The activity object which will be connected to the purchase service
    * @param resultCode The resultCode from doActivityResult()
    * @param response The response from Google Play.
    * @param purchaseData Purchase data from Google Play.
    * @param signature The purchase data signature from Google Play.
    * @param postHandler The handler for reporting whether it worked or not.
    * @return True on success; false on failure.
    */
   private static boolean callPurchaseService(final UBActivity activity, int resultCode,
         int response, String purchaseData, String signature, Handler postHandler) {
      boolean success = true;

      // Continue the purchase process
      Log.i(TAG, "callPurchaseService()");

      if (resultCode == Activity.RESULT_OK) {
         final PropsLoader props = PropsLoader.getProperties(activity);
         final Handler postThreadHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
               String json = (String) msg.obj;
               int what = 2;

               // A null body ends here without any message to postHandler, because that post sits
               // in the finally block of the else branch.
               if (json == null) Log.i(TAG, "json null");
               else {
                  json = json.trim();
                  Log.i(TAG, "callPurchaseService json: " + json);

                  try {
                     JSONObject jsonObj = new JSONObject(json);
                     String customerKey = jsonObj
                           .getString("customer_key");

                     if (customerKey == null) {
                        Log.i(TAG, "customerKey null");
                     } else {
                        String keyStatus = jsonObj
                              .getString("key_status");
                        String activationUrl = jsonObj
                              .getString("activation_url");

                        props.setCustomerKey(activity, customerKey);
                        if (keyStatus
                              .equalsIgnoreCase("inactive")) {
                           // An "inactive" key sets preview status 2 and an "active" key sets 3.
                           // Any other key_status leaves the preview status unchanged.
                           props.setPreviewStatus(2);
                        } else if (keyStatus
                              .equalsIgnoreCase("active")) {
                           props.setPreviewStatus(3);
                        }
                        if (activationUrl != null && activationUrl.length() > 0) {
                           props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL,
                                 activationUrl);
                        } else {
                           // Without an activation_url from the server, a default activation
                           // address is built from the customer key.
                           props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL,
                                 "http://www.medpublisher.example/apis/activate-account?akey=" + customerKey);
                        }
                        props.save(activity);
                        // what becomes 0 only after the customer key and status have been saved.
                        // Every other path reports 2 with a reason.
                        what = 0;
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                     Log.i(TAG, "JSONException: " + e.getMessage());
                  } finally {
                     if (postHandler != null) {
                        Message msg2 = new Message();
                        msg2.what = what;
                        if (what == 2) {
                           msg2.obj = activity.getString(R.string.query_purchase_fail_reason_3)
                                 + "possibly no public key on record for this app, json: "
                                 + (json == null ? "is null" : json);
                        }
                        postHandler.sendMessage(msg2);
                     }
                  }
               }

               return false;
            }
         });

         // Construct and call the purchase URL
         final String url = props.getBaseUrl(activity) + "apis/" +
               Billing.PURCHASE_SERVICE_API_NAME + "?";
         final String pkg = activity.getPackageName();
         ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
         pairs.add(new BasicNameValuePair("appID", pkg));
         pairs.add(new BasicNameValuePair("IN_APP_PURCHASE_DATA",
               purchaseData));
         pairs.add(new BasicNameValuePair("IN_APP_DATA_SIGNATURE",
               signature));

         (new Thread(new Runnable() {
            public void run() {
               byte[] buf = null;

               try {
                  buf = new byte[1000];
                  Log.i(TAG, "url: " + url);
                  Log.i(TAG, "pairs: ");
                  for (BasicNameValuePair bnvp : pairs) {
                     String name = bnvp.getName();
                     String val = bnvp.getValue();
                     Log.i(TAG, " " + name + "=" + val);
                  }
                  HttpConnectivity.httpPost(buf, url, pairs);
                  // Hand the response to the handler, which parses it as JSON
                  Message msg = new Message();
                  // new String(buf) decodes all 1000 bytes, including unused zero bytes, which the
                  // handler trims off.
                  msg.obj = new String(buf);
                  postThreadHandler.sendMessage(msg);
               } catch (UnknownHostException e) {
                  e.printStackTrace();
               }
            }
         })).start();
      } else {
         success = false;
         Message msg2 = new Message();
         msg2.what = 2;
         // A cancel or RESULT_FIRST_USER sends what 2 with a null obj. Any other code adds a
         // reason that includes the code.
         if (resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_FIRST_USER) {
            msg2.obj = activity.getString(R.string.query_purchase_fail_reason_4) + " (result code: "
                  + resultCode + ")";
         }
         postHandler.sendMessage(msg2);
      }

      return success;
   }

   
   /**
    * Determine if a given url is a buy url. Actions for resources
    * use inApp purchase items in this way.
    * @param url The url to check.
    * @return True if the url is a buy url; false otherwise.
    */
   public static boolean isBuyUrl(String url) {
      return url.startsWith("iap://");
   }
}
