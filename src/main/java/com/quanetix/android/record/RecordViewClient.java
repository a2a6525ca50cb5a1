/*
 * Intercepts link clicks in a record WebView and turns each one into a Message for a
 * caller-supplied Handler chosen by CallbackType, so the hosting screen performs the actual
 * navigation. shouldOverrideUrlLoading first strips the "batman:" marker and then tests the url in
 * a fixed order: Medline citation, buy link, note link, "ubjs:" script call, and finally hitTest.
 * hitTest classifies web, mail and phone links; anything else is treated as an image, section or
 * record link and is resolved against the record given to setCurrentRecord. Handlers live in the
 * map passed to the constructor and addHandler, and a missing handler silently drops that event.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.MedlineResultsFlipper;
import com.quanetix.android.medline.MedlineWebView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordViewClient extends WebViewClient {
	
	private UBActivity activity = null;
	private MedlineCategory mc = null;
	/**
	 * Null until setCurrentRecord is called; its type decides how local links resolve: IndexRecord
	 * gives sections or catdb records, Journal gives articles, and null builds a record from the
	 * url.
	 */
	private Record curRec = null;
	/**
	 * A url starting with this names a JavaScript function; the function's return value is
	 * reported back through alert(), prefixed with the same marker.
	 */
	public static final String UBJS_PREFIX = "ubjs:";
	public static final String SECTIONS_INDEX_PREFIX = "sectionindex";
	
	/**
	 * Message payloads per key: note_edit gets the note id, new_rec a Record in obj, new_section a
	 * section string in obj, navigation a Bundle of RecordView.BundleKey entries, and
	 * loading_finished and close_dialog empty messages.
	 */
	public enum CallbackType {
		note_edit, new_rec, new_section, navigation, loading_finished, close_dialog
	};
	
	private HashMap<CallbackType, Handler> handlers = 
			new HashMap<CallbackType, Handler>();
	
	/**
	 * The caller's map is kept by reference rather than the empty field initializer, so later
	 * addHandler calls write into the caller's map.
	 */
	public RecordViewClient(UBActivity activity, 
			HashMap<CallbackType, Handler> handlers){
		this.activity = activity;
		this.handlers = handlers;		
		mc = new MedlineCategory(activity);
	}
	
	public void setCurrentRecord(Record rec){
		curRec = rec;
	}
	
	/**
	 * Returns true on every path, so the WebView never loads a clicked url itself; all results are
	 * delivered through the handlers.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView wv, String url){		
		url = url.replace("batman:", "");
		// Final because the asynchronous Medline and billing callbacks fill this same Bundle after
		// this method has returned.
		final Bundle b = new Bundle();
		boolean callNavHandler = false;
        Log.i("ub", "url: " + url);
        
		// When no PMID can be extracted, this branch still wins the else-if chain, so nothing is
		// sent and the method just returns true.
		if (mc.getResId() != -1 && MedlineCategory.isMedlineUrl(url)){						
			final String pmid = MedlineCategory.getPMIDFromUrl(url);					
			if (pmid != null) {
				MedlineWebView.getCitationTitleFromJSONGivenPMID(activity, mc, pmid, new Handler(new Handler.Callback() {					
					public boolean handleMessage(Message msg) {
						String title = (String) msg.obj;
						b.putString(RecordView.BundleKey.MEDLINE_LINK.name(), "viewcit://?id=" + pmid + "&title=" + title);
						Handler navigationHandler = handlers.get(CallbackType.navigation);
						if (navigationHandler != null) {
							Message msg2 = new Message();
							msg2.setData(b);
							navigationHandler.sendMessage(msg2);
						}
						return false;
					}
				}));

				return true;	
			}
        }else if (mc.getResId() == -1 && MedlineCategory.isMedlineUrl(url)) {
        	Handler navigationHandler = handlers.get(CallbackType.navigation);
        	mc.setHideNav(true); // hide the navigation on this record
			MedlineResultsFlipper.showWebDialog(url, activity, mc, navigationHandler); // opens a dialog for this url
			return true;
		}else if (Billing.isBuyUrl(url)) {			
			// Result codes in arg1: 1 and 2 show a message dialog; any other value reads
			// ACTION_LIST, and only the first purchase or catalog action is forwarded under
			// BUY_ACTION. If no action matches, nothing happens.
			Billing.getInAppActions(activity, new Handler(new Handler.Callback(){

				public boolean handleMessage(Message msg) {
					Bundle data = msg.getData();
					int errorCode = msg.arg1;
					if (errorCode == 1) {
						UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound), null);
					}
					else if (errorCode == 2) {
						UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_google), null);
					}
					else {
						ArrayList<InAppAction> inappActions = data.getParcelableArrayList("ACTION_LIST");
						if (inappActions != null && inappActions.size() > 0) {
							for (InAppAction iaa : inappActions){
								Log.i("jjj"," RecordViewClient iaa: " + iaa.toString());
								
								if (iaa.getType() == InAppAction.InAppActionType.purchase || iaa.getType() == InAppAction.InAppActionType.catalog){
									b.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), iaa);
									Handler navigationHandler = handlers.get(CallbackType.navigation);
									if (navigationHandler != null) {
										Message msg2 = new Message();
										msg2.setData(b);
										navigationHandler.sendMessage(msg2);
									}
									
									return false;
								}
							}
						}
					}
					return false;
				}		
			}));

		}else if (Note.isNoteUrl(url)) {
			Uri uri = Uri.parse(url);
			// The note id goes both in obj and in the Bundle under NOTE_ID; it is null when the
			// url has no noteid parameter.
			String noteid = uri.getQueryParameter("noteid");
			b.putString(RecordView.BundleKey.NOTE_ID.name(), noteid);
			Handler notesHandler = handlers.get(CallbackType.note_edit);
			if (notesHandler != null) {
				Message msg2 = new Message();
				msg2.obj = noteid;
				msg2.setData(b);
				notesHandler.sendMessage(msg2);
			}
			return true;
		}else if (isUBJSUrl(url)) {
			// Text after the last "ubjs:" is the function name, e.g. "ubjs:getState" loads
			// "javascript: alert('ubjs:' + getState());".
			String jsFunctionToCall = url.substring(url.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length());
			wv.loadUrl("javascript: alert('ubjs:' + " + jsFunctionToCall + "());");
		}else {			
			int hitTestResult = hitTest(activity, wv, url, b, true, true);
			// close any open dialog
			Handler dialogHandler = handlers.get(CallbackType.close_dialog);
			if (dialogHandler != null) {
				dialogHandler.sendMessage(new Message()); 
			}
			// 1 means the Bundle now holds a web, media, mail or phone entry. -1 means a
			// no-connection dialog was already shown, so nothing more is done.
			if (hitTestResult == 1) {
				callNavHandler = true;
			}
			else if (hitTestResult == 0) {
				// Navigation fires even when processImageUrl returns no three-part array, in which
				// case the Bundle carries no image info.
				if (url.startsWith("img:") || url.startsWith("cat:") || BundleImage.isProperImageUrl(url)) {				
					String[] imageLinkInfo = BundleImage.processImageUrl(url);
					if (imageLinkInfo != null && imageLinkInfo.length == 3) {
						b.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), imageLinkInfo);
						
					}					
					
					callNavHandler = true;
				} 
				else {			
					// With no current record the link is parsed as a new record; a null result is
					// ignored.
					if (curRec == null) {
						Record r = Record.createRecord(activity, url, null, null);
						if (r != null) {
							linkToRecord(r);
						}
					} else {
						if (curRec instanceof IndexRecord) {							
							// Same-page anchors go to new_section with the "#" kept in the string.
							if (url.startsWith("#")) { // browser section link
								linkToSection(url);
							} else {
								IndexRecord ir = (IndexRecord) curRec;
								IndexRecord linkRec = new IndexRecord(new RecordUrl(url), null);
								// A different record goes to new_rec; the same record only scrolls
								// to the linked section. Current records of types other than
								// IndexRecord and Journal get no message.
								if (!ir.isSameAs(linkRec)) { // it's a new catdb rec
									linkToRecord(linkRec);
								}
								else { // it's a section index link								
									linkToSection(linkRec.section);
								}
							}
						}
						else if (curRec instanceof Journal) {
							Journal j = (Journal)curRec;
							JournalArticle ja = j.getArticle(new RecordUrl(url).getToc());
							linkToRecord(ja);
						}
					}					
				}
			}
		}		
		if (callNavHandler) {
			Handler navigationHandler = handlers.get(CallbackType.navigation);
			if (navigationHandler != null) {
				Message msg = new Message();
				msg.setData(b);
				navigationHandler.sendMessage(msg);				
			}
		}
		return true;		
	}
	
	@Override
	public void onScaleChanged(WebView wv, float oldScale, float newScale){
	}
	
	@Override
	public void onPageFinished(WebView view, String url){
		// Fires for every finished page load, including ones started by loadUrl such as the ubjs
		// javascript call.
		Handler loadingFinishedHandler = handlers.get(CallbackType.loading_finished);
		if (loadingFinishedHandler != null) {
			loadingFinishedHandler.sendMessage(new Message());		
		}
		super.onPageFinished(view, url);
	}
	
	private void linkToRecord(Record linkRec) {
		Handler newRecHandler = handlers.get(CallbackType.new_rec);
		if (newRecHandler != null) {
			Message msg = new Message();
			msg.obj = linkRec;
			newRecHandler.sendMessage(msg);
		}
	}
	
	private void linkToSection(String section) {
		Handler newSectionHandler = handlers.get(CallbackType.new_section);
		if (newSectionHandler != null) {
			Message msg = new Message();
			msg.obj = section;
			newSectionHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Only the last eight characters are lowercased and checked, which is enough for these
	 * extensions, e.g. "song.MP3" matches ".mp3".
	 */
	public static boolean isAudioFile(String urlString){
		int len = urlString.length();
		String last8 = urlString.substring((len <= 8 ? 0 : len - 8));
		last8 = last8.toLowerCase();
		return (last8.endsWith(".mp3") || last8.endsWith(".ogg") || last8.endsWith(".wav"));
	}
	public static boolean isVideoFile(String urlString){
		int len = urlString.length();
		String last8 = urlString.substring((len <= 8 ? 0 : len - 8));
		last8 = last8.toLowerCase();
		return (last8.endsWith(".avi") || last8.endsWith(".flv") || 
				last8.endsWith(".mov") || last8.endsWith(".mpeg") || 
				last8.endsWith(".mpg") || last8.endsWith(".mpe") || 
				last8.endsWith(".mp4"));		
	}

	/**
	 * Returns the text from the last dot onward, e.g. "a/b.mp3" gives ".mp3". With no dot,
	 * substring(-1) throws and the result is "".
	 */
	public static String getExtension(String urlString){
		String s = "";
		try {
			s = urlString.substring(urlString.lastIndexOf("."));		
		}catch(Exception e){}
		return s;
		
	}
	
	// for cmd=audio / cmd=video links the page is read and its single href= link
	// is taken as the media file; otherwise the url itself must end in a media extension
	private static final String FLAG_IS_AUDIO = "a";
	private static final String FLAG_IS_VIDEO = "v";
	
	/**
	 * Appends "a" or "v" to returnFlags. In the cmd= branch the flag is appended before the page
	 * is read, so it can be set even when null is returned. The page is fetched synchronously.
	 * Pages of 400 or more characters are rejected, and the link is the text between href=" and
	 * the next "&gt;, e.g. &lt;a href="x.mp3"&gt; gives x.mp3.
	 */
	private static String extractMediaLink(String urlstring, StringBuilder returnFlags){		
		if (urlstring.contains("cmd=audio") || urlstring.contains("cmd=video")) {
			if (returnFlags != null) returnFlags.append(
					urlstring.contains("cmd=audio") ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);

			String html = PalmHelper.readUrl(null, urlstring);
			if (html.length() >= 400){
				urlstring = null;
			}else{
				int linkLoc = html.indexOf("href=\"");
				if (linkLoc == -1){
					urlstring = null;
				}else{
					int lastLinkLoc = html.lastIndexOf("href=\"");
					if (linkLoc < lastLinkLoc){
						// there are multiple links
						urlstring = null;
					}else{
						urlstring = html.substring(linkLoc+6, html.indexOf("\">", linkLoc+6));  
					}
				}
			}
		}else if (isAudioFile(urlstring) || isVideoFile(urlstring)){
			if (returnFlags != null) returnFlags.append((isAudioFile(urlstring) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO));
		}else{
			urlstring = null;
		}
			
		return urlstring;
	}

	/**
	 * Returns 1 when an http, mail or phone link can be handled (filling b if non-null), -1 when
	 * such a link has no connectivity after showing the no_connection dialog, and 0 for everything
	 * else. The email test also uses the WebView's last hit-test type, not just the url prefix.
	 */
	public static int hitTest(UBActivity activity, WebView wv, String url, Bundle b, boolean wantToPlayMedia, boolean convertViewDB){
		int i = -1;
		WebView.HitTestResult htr = wv.getHitTestResult();
		boolean hasConnectivity = connectivityCheck(activity);
        if (convertViewDB && url.startsWith("viewdb://")){
        	url = MedlineCategory.convertViewDBUrlToHttp(PropsLoader.getProperties(activity).getBaseUrl(activity), url);
        }		
		if (url.startsWith("http")) {
			if (!hasConnectivity){
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			}else {
				StringBuilder returnFlags = new StringBuilder();
				// Runs even when wantToPlayMedia is false, so cmd=audio or cmd=video pages are
				// still fetched.
				String mediaLink = extractMediaLink(url, returnFlags);
				if (b != null && wantToPlayMedia && mediaLink != null){
					// Only a flag of exactly "v" selects the video key; "a" selects audio.
					b.putString(returnFlags.toString().equals(FLAG_IS_VIDEO) ? 
						RecordView.BundleKey.VIDEO_MEDIA_URL.name() : RecordView.BundleKey.AUDIO_MEDIA_URL.name(),
						mediaLink);
				}else if (b != null) {
					// Non-media links go to the internal or external browser key, depending on
					// UBUrl.useInternalBrowser.
					b.putString(UBUrl.useInternalBrowser(activity, url) ? RecordView.BundleKey.INTERNAL_WEB_LINK.name() : RecordView.BundleKey.WEB_LINK.name(), url);
				}
				i = 1;				
			}

		}else if (htr.getType() == WebView.HitTestResult.EMAIL_TYPE || url.startsWith("mailto:")) {
			if (!hasConnectivity) {
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			} else {
				if (b != null) {
					b.putString(RecordView.BundleKey.MAILTO.name(), url);
				}
				i = 1;
			}
		} else if (htr.getType() == WebView.HitTestResult.PHONE_TYPE) {
			if (!hasConnectivity) {
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			} else {
				if (b != null) {
					b.putString(RecordView.BundleKey.PHONE.name(), url);
				}
				i = 1;
			}
		} else {
			i = 0;
		}
		
		return i;
	}
	
	private boolean isUBJSUrl(String url){
		return url.startsWith(UBJS_PREFIX);
	}
	
	private static boolean connectivityCheck(Activity activity){
	  // A connection type of -1 is treated as no connection.
	  return (UBActivity.getConnectionType(activity) != -1);
	}
	
	/**
	 * Replaces any handler already registered for this type.
	 */
	public void addHandler(CallbackType callbackType, Handler handler) {
		handlers.put(callbackType, handler);
	}
}
