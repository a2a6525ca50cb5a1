package com.quanetix.android.medline;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrapherenceToolbarWrapper  {
	private RelativeLayout rl;
	/**
	 * Path segment placed after the category base URL, ahead of the pmid.
	 */
	private String apiName = "gjson";
	private String jsonFromWeb = null;
	private UBActivity activity;
	private WebView wv;
	private String pmid;
	private MedlineCategory mc;
	private String type;
	private Handler titleClickHandler;
	
	public GrapherenceToolbarWrapper(final UBActivity activity, WebView wv, MedlineCategory mc, String pmid, String type, Handler titleClickHandler) {
		this.activity = activity;
		this.wv = wv;
		this.pmid = pmid;
		this.mc = mc;
		this.type = type;
		this.titleClickHandler = titleClickHandler;
	}	
	
	public ViewGroup processView() {
		rl = (RelativeLayout)activity.getLayoutInflater().inflate(
				(activity.getTabMode() || UBActivity.isLandscape(activity)) ? R.layout.grapherence_toolbar_rl_tab : R.layout.grapherence_toolbar_rl, null);		

		// Created on the thread calling processView, so the fetched text is handled there and the
		// views can be changed directly.
		Handler postThreadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				jsonFromWeb = (String)msg.obj;
				if (jsonFromWeb != null && jsonFromWeb.length() > 0) {					
					try {
						// Any missing key or type mismatch throws JSONException, which is only
						// printed and leaves the rest of the toolbar unset.
						JSONObject medlineArticle = new JSONObject(jsonFromWeb);
						String title = medlineArticle.getString("title");
						final String pmid = medlineArticle.getString("pmid");
						final String source = medlineArticle.getString("source");
						String authors = medlineArticle.getString("authors");
						String helpURL = medlineArticle.getString("help-url");

						JSONArray graphlink = medlineArticle.getJSONArray("graph-link");
						// Old buttons are removed because processView can run again and fill a
						// freshly inflated layout.
						final RadioGroup buttonsRG = (RadioGroup)rl.findViewById(R.id.rg);
						buttonsRG.removeAllViews();
						
						// one url per graph link, plus the help url in the last slot
						final String[] urls = new String[graphlink.length() + 1];						
						int i;
						for (i = 0; i < graphlink.length(); i++) {
							JSONObject link = graphlink.getJSONObject(i);
							urls[i] = link.getString("url");
							
							RadioButton rb = new RadioButton(activity);
							// The button id equals its index, so the checkedId received in
							// onCheckedChanged indexes straight into urls.
							rb.setId(i);
							rb.setTextColor(Color.WHITE);
							rb.setText(link.getString("title"));
							buttonsRG.addView(rb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							
							// setChecked runs before the change listener is attached below, so the
							// selected link's URL is loaded here directly.
							if (link.getBoolean("selected")) {
								rb.setChecked(true);
								wv.loadUrl(link.getString("url"));
							}							
						}
						urls[i] = helpURL;

						Button helpB = (Button)rl.findViewById(R.id.help_b);
						helpB.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clearing the check fires onCheckedChanged with -1, which the
								// guard there ignores, and the help URL in the last slot is then
								// loaded.
								buttonsRG.clearCheck();
								wv.loadUrl(urls[urls.length - 1]);
							}
						});						
						
						TextView authorsTV = (TextView)rl.findViewById(R.id.authors_tv);
						authorsTV.setText(authors);
						
						TextView titleTV = (TextView)rl.findViewById(R.id.title_tv);
						titleTV.setText(title);
						titleTV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Message msg = new Message();
								msg.obj = "viewcit://?id=" + pmid + "&title=" + title;
								titleClickHandler.sendMessage(msg);
							}
						});						
						
						TextView sourceTV = (TextView)rl.findViewById(R.id.source_tv);
						SpannableString ss = new SpannableString(source);
						ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, source.length(), 0);
						sourceTV.setText(ss);
						
						buttonsRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								// -1 arrives when the group is cleared, and the bound keeps ids
								// inside the array.
								if (checkedId != -1 && checkedId < urls.length) {
									wv.loadUrl(urls[checkedId]);
									group.setSelected(true);
								}
							}		
						});				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}		
		});
				
		// With no pmid nothing is fetched and the empty layout is returned as is.
		if (pmid != null) {			
			PropsLoader props = PropsLoader.getProperties(activity);
			String custKey = props.getCustomerKey();			
			String language = activity.getString(R.string.country_code);
			String pl = UBActivity.getPlatform(activity.getTabMode());
			String url = mc.getBaseUrl() + apiName + "/" + pmid + 
					"?ck=" + custKey + "&ln=" + language + "&pl=" + pl + "&t=" + type;
			PalmHelper.getWebDataInThread(activity, url, postThreadHandler);
		}		
		
		return rl;
	}

	/**
	 * Only a later processView call uses the new pmid.
	 */
	public void setPMID(String pmid) {
		this.pmid = pmid;
	}
}
