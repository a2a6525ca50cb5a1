/*
 * Holds a header bar (back, forward and done buttons, a title text and a banner image) above a
 * ViewFlipper that serves as a stack of browsable pages. pushWebView builds a MedlineWebView or a
 * GrapherenceWebView for a URL and drops any pages ahead of the current one before adding it and
 * sliding forward. curPage is the index of the visible child and also the key for cached titles,
 * which pages report through addTopPanelTitle. Links tapped inside pages come back through a local
 * handler and are routed in one of three ways: sent to the outer handler, pushed as a new page, or
 * opened in the external browser.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.UBUrl;

public class MedlineWebViewContainer extends LinearLayout {
	
	/**
	 * Sentinel title; setHeaderTitle shows the banner image instead of text when it receives this
	 * value.
	 */
	protected static final String GRAPH_TITLE = "GRAPH_TITLE";
 	private ViewFlipper vf = null;
 	/**
 	 * -1 while no page has been pushed; the first push sets it to 0.
 	 */
 	private int curPage = -1;
	/**
	 * Titles keyed by page index, so the header can be restored when the user moves back or
	 * forward.
	 */
	private SparseArray<String> titleArray = new SparseArray<String>();
	private Handler overrideUrlHandler;
	private MedlineCategory mc;
	private Button back, forward, doneB;
	private TextView webTitleTV;
	private GrapherenceWebView currentGWV = null;
	private ImageView grapherenceBannerIV;
	
	/**
	 * Leaves the header, flipper and handler unset; only the three-argument constructor builds the
	 * view tree.
	 */
	public MedlineWebViewContainer(Context context) {
		super(context);
	}

	/**
	 * Creates an instance of the class
	 * @param activity Activity that contains this instance
	 * @param mc Medline category of the pages shown
	 * @param overrideUrlHandler Handler that is called to handle click for the URLs that should not be federated
	 */
	public MedlineWebViewContainer(final UBActivity activity, MedlineCategory mc, Handler overrideUrlHandler) {
		super(activity);
		this.setOrientation(VERTICAL);

		this.mc = mc;
		
		this.overrideUrlHandler = overrideUrlHandler;
		RelativeLayout headerRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_nav_header_rl, null);
		this.addView(headerRL);
				
	    // With vertical orientation, adding the header first places the flipper below it.
	    vf = new ViewFlipper(getContext());
		this.addView(vf);
		
		back = (Button)headerRL.findViewById(R.id.back_b);
		forward = (Button)headerRL.findViewById(R.id.forward_b);
		webTitleTV = (TextView)headerRL.findViewById(R.id.web_title_tv);
		grapherenceBannerIV = (ImageView) headerRL.findViewById(R.id.grapherence_header_iv);
		
		doneB = (Button)headerRL.findViewById(R.id.done_b);
		
		
		back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				goBack();
			}
		});
		forward.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				goForward();
			}
		});
		
		// Hiding the buttons does not block goBack, which is public and can still be called
		// directly.
		if (mc.getHideNav()) {
			back.setVisibility(View.GONE);
			forward.setVisibility(View.GONE);
		}
		
		// With curPage at -1, both buttons start disabled and no title is shown.
		updateTopBar();
	}
	
	public boolean canGoBack() {
    	return curPage > 0;
	}
	
	/**
	 * The slide-right animations are set before showPrevious so that this transition uses them.
	 * The page that becomes visible is reloaded, which requires each page layout to hold its
	 * WebView under R.id.wv.
	 */
	public void goBack() {
		if (curPage > 0) {
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.sliderightin));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.sliderightout));
			curPage--;
			vf.showPrevious();
			RelativeLayout pageRL = (RelativeLayout) vf.getCurrentView();
			WebView wv = (WebView) pageRL.findViewById(R.id.wv);
			wv.reload();
			updateTopBar();
		}
	}
	
	private void goForward() {
		// Moves only if a later child exists; pushWebView uses this method to reveal a page it has
		// just added.
		if (curPage < (vf.getChildCount() - 1)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideleftin));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideleftout));
			curPage++;
			vf.showNext();
			updateTopBar();
		}
	}
	
	public boolean getIsGrapherenceUrl(String url) {
		// The ".svg" test matches anywhere in the URL, including the query string.
		return url.contains(".svg") || url.startsWith("viewdb://grapherence");
	}
	
	private void updateTopBar() {
		back.setEnabled(curPage > 0);
		// Forward stays disabled before the first push, and whenever the last child is showing.
		forward.setEnabled((curPage >= 0) && (curPage < (vf.getChildCount() - 1)));
		String title = titleArray.get(curPage);
		// A page with no cached title leaves the header showing whatever it showed last.
		if (title != null) setHeaderTitle(title);
	}
	
	private void setHeaderTitle(String title) {
		if (title.equals(GRAPH_TITLE)) {
			webTitleTV.setVisibility(View.GONE);		
			grapherenceBannerIV.setVisibility(View.VISIBLE);
		} else {
			webTitleTV.setVisibility(View.VISIBLE);		
			grapherenceBannerIV.setVisibility(View.GONE);
			webTitleTV.setText(title);
		}		
	}
	
	public void pushWebView(final UBActivity activity, final String urlStr) {
		// Each page gets this handler as its override handler, so every link that page does not
		// launch as mail or phone arrives here.
		Handler localHandler = new Handler(new Handler.Callback() {
		    public boolean handleMessage(Message m) {
				String urlStr = (String)m.obj;
			    // Medline search and viewcit URLs leave the container through overrideUrlHandler.
			    if (urlStr.matches("searchdb://medline.*") || urlStr.startsWith("viewcit://")) {
		        	Message msg = new Message();
		        	msg.obj = urlStr;
		            overrideUrlHandler.sendMessage(msg);
			    } else if ( !urlStr.startsWith("http://") || urlStr.contains("/capi/") || urlStr.contains("/pmidgv") || urlStr.contains("/medline/citation/")) {
			    	pushWebView(activity, urlStr);
			    } else {
			    	UBUrl.webLaunch(urlStr, activity);
			    } 
		        return false;
		     }
		});		

		RelativeLayout rl;		
		
		boolean isGrapherence = getIsGrapherenceUrl(urlStr); 
		if (isGrapherence) {
			currentGWV = new GrapherenceWebView(activity, mc, urlStr, localHandler, activity.getTabMode() ? R.layout.grapherence_rl_tab : R.layout.grapherence_rl, this);
			rl = currentGWV.getView();
		} else {
			MedlineWebView mwv = new MedlineWebView(activity, mc, urlStr, localHandler, R.layout.web_rl, this);
			rl = mwv.getView();
		}
		
		// Drops pages ahead of the current one. For example, with curPage 1 and four children,
		// children 3 and 2 are removed, the new page lands at index 2, and goForward moves to it.
		while (vf.getChildCount() > curPage + 1)
			vf.removeViewAt(vf.getChildCount() - 1);
		
		vf.addView(rl);
		// The first push sets curPage to 0 without animation, since the flipper already shows its
		// only child.
		if (curPage >= 0)
			goForward();
		else
			curPage = 0;
	}
	
	/**
	 * Records the title under the current value of curPage, so it is cached for whichever page is
	 * current when the callback runs.
	 */
	public void addTopPanelTitle(String title) {
		if (title != null) {
			setHeaderTitle(title);
			titleArray.put(curPage, title);
		}
	}
	
	public void setDoneButtonListener(OnClickListener ocl) {
		doneB.setOnClickListener(ocl);
	}
	
	/**
	 * Refreshes the Grapherence toolbar only while the banner is showing, which is when the header
	 * holds GRAPH_TITLE.
	 */
	public void configChange() {
		if ((currentGWV != null) && (grapherenceBannerIV.getVisibility() == View.VISIBLE))
			currentGWV.updateToolbar();
	}
}
