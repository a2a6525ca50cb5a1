/*
 * Loads a journal record and exposes its articles as an expandable list. initialize lets Record
 * resolve the category and raw bytes, parses the abbreviation, issue and message strings, then
 * opens the per-journal database and builds one JournalArticle per database record. It also pulls
 * an online URL out of the category's title template. getArticle and the adapter share curArticle.
 * Only the row whose position equals curArticle is expanded: its HTML is built on first use and
 * shown in a WebView. The online button hands a WebRecord to the caller's Handler.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.Vector;

public class Journal extends Record {
    /**
     * Fallback templates, used when the category's "BRD" resource bundle has no matching key.
     */
    private static final String HAS_ABSTRACT = "<a class=\"inner-link\" href=\"ap:$JID$-$RECNUM$-0\">Link</a>";
    private static final String HAS_FT = "";
    private static final String HAS_NO_ABSTRACT = "<a class=\"inner-link\" href=\"ap:$JID$-$RECNUM$-0\">Link</a>";
    private static final String TOCTITLE = "<li class=\"even\">$TITLE$ $NOAB$$HASAB$</li>";

    public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
        @Override
        public Journal createFromParcel(Parcel source) {
            return new Journal(source);
        }

        @Override
        public Journal[] newArray(int size) {
            return new Journal[size];
        }
    };

    /**
     * Filled by initialize in database record order, so list position i is the article whose toc
     * is i.
     */
    private Vector<JournalArticle> articles = new Vector<JournalArticle>();
    /**
     * Zero-based index of the expanded row, or -1 when every row is collapsed; written by
     * getArticle and by header clicks.
     */
    private int curArticle = -1;

    protected String journalAbbr = null;
    protected String issue = null;
    protected String mess = null;
    /**
     * Null when the title template holds no extractable http link; this also hides the online
     * button on every row.
     */
    private String onlineUrlTemplate = null;

    /**
     * Cached result of processHTML for journals without an SQL-style record.
     */
    private String html = null;

    public Journal(int id, ContentCategory category, String journalTitle, long time) {
        super(id, category, journalTitle, time);
    }

    public Journal(Parcel source) {
        super(source);
    }

    @Override
    protected byte[] initialize(Context context) {
        // Super returns null both on failure and for SQL-style categories. In either case no
        // articles are loaded and onlineUrlTemplate stays null.
        byte[] recBytes = super.initialize(context);
        if(recBytes != null) {
            StringBuilder journalAbbrSB = new StringBuilder();
            StringBuilder issueSB  = new StringBuilder();
            StringBuilder messSB  = new StringBuilder();
            // The title slot is passed null because the superclass has already parsed it; the
            // strings are read in the fixed order title, abbreviation, issue, message.
            parseRecordData(recBytes, null, journalAbbrSB, issueSB, messSB, null);
            journalAbbr = journalAbbrSB.toString();
            issue = issueSB.toString();
            mess = messSB.toString();

            String crId = PropsLoader.getCreatorId(context);
            String pkg = context.getPackageName();
            String dataDir = UBActivity.getDataDir(context.getString(R.string.base_data_dir), crId);
            // For id 42 and creator id ABCD the database name is "J42_ABCD".
            String dbName = getDBName(id + "", crId);
            DatabaseFile dbf = new DatabaseFile(dbName, dataDir, crId, false, 0, pkg);
            int numRecs = dbf.getNumberOfRecords();
            // A database with zero records leaves the article list empty.
            for(int i = 0; i < numRecs; i++){
                DatabaseRec dbrec = dbf.get(i);
                articles.add(new JournalArticle(context, id, i, dbrec.getRecordBytes(), dbrec.getSize(), category));
            }
            onlineUrlTemplate = getTitleTemplate(context);
            // Single-quote endings are tried before double-quote ones. For a template containing
            // <a href='http...$UI$'> the result is the text from "http" up to, but not including,
            // the closing '>.
            int linkLoc = onlineUrlTemplate.indexOf("http");
            if(linkLoc > -1)
            {
                int linkEndLoc = onlineUrlTemplate.indexOf("'>", linkLoc);
                if(linkEndLoc == -1)
                {
                    linkEndLoc = onlineUrlTemplate.indexOf("\">", linkLoc);
                }
                if(linkEndLoc != -1)
                {
                    onlineUrlTemplate = onlineUrlTemplate.substring(linkLoc, linkEndLoc);
                }
                else
                {
                    onlineUrlTemplate = null;
                }
            }
            else
            {
                onlineUrlTemplate = null;
            }
        }
        return recBytes;
    }

    public String getUrl() {
        return getUrl(id);
    }

    public static String getUrl(int id) {
        return "ap:" + id;
    }

    /**
     * If not yet loaded, loads the record first, then returns a fixed marker string rather than
     * generated HTML. The article list itself is rendered through getArticleAdapter.
     */
    public String getTOC(Context context) {
        if(loadResult == LoadResult.not_loaded) {
            initialize(context);
        }
        return "using JournalTOCView";
    }

    /**
     * Takes a one-based article number, so 1 selects index 0; the number must lie between 1 and
     * the article count. Because curArticle is updated, the adapter expands that article on its
     * next bind.
     */
    public JournalArticle getArticle(int curArticleOneBased) {
        curArticle = curArticleOneBased - 1;
        return articles.get(curArticle);
    }

    /**
     * The adapter reads the live articles vector and curArticle, so it shows whatever initialize
     * has loaded so far.
     */
    public BaseAdapter getArticleAdapter(final LayoutInflater li, final Handler onlineLinkHandler) {
        class TOCAdapter extends BaseAdapter {
            public int getCount() {
                return articles.size();
            }
            public long getItemId(int position) {
               return (int)position;
            }
            public Object getItem(int position) {
                return articles.get(position);
            }
            public View getView(int position, View convertView, ViewGroup parent) {
                JournalArticle ja = (JournalArticle)getItem(position);

                RelativeLayout rl;
                // A recycled row may still carry the other expanded or collapsed state, so every
                // property below is reset for both states.
                if(convertView == null) {
                   rl = (RelativeLayout)li.inflate(R.layout.toc_entry_rl, null);
                } else {
                   rl = (RelativeLayout)convertView;
                }

                ImageView iv = (ImageView)rl.findViewById(R.id.toc_citation_iv);

                // The listener captures whether this row was expanded when bound; a click toggles
                // from that state.
                TocHeaderClickListener thcl = new TocHeaderClickListener(curArticle == position, position);

                RelativeLayout headerRL = (RelativeLayout)rl.findViewById(R.id.header_rl);
                headerRL.setOnClickListener(thcl);

                iv.setImageResource(curArticle == position ? R.drawable.btn_toc_data_showing : R.drawable.btn_toc_data_hiding);
                iv.setOnClickListener(thcl);

                RelativeLayout triangleRL = (RelativeLayout)rl.findViewById(R.id.toc_citation_triangle_rl);
                triangleRL.setVisibility(curArticle == position ? View.VISIBLE : View.GONE);

                TextView tv = (TextView)rl.findViewById(R.id.toc_entry_tv);
                tv.setText(ja.title);

                Button b = (Button)rl.findViewById(R.id.toc_online_b);
                boolean hasOnlineLink = onlineUrlTemplate != null;
                b.setVisibility(hasOnlineLink ? View.VISIBLE : View.GONE);
                if(hasOnlineLink)
                {
                    // The position is copied into a final local so the anonymous listener can read
                    // it.
                    final int pos = position;
                    b.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            String url = onlineUrlTemplate;
                            // $RECNUM$ gets the zero-based list position. $TITLE$ and $UI$ get the
                            // article's values, and every occurrence of each placeholder is
                            // replaced.
                            url = url.replace("$RECNUM$", "" + pos);
                            url = url.replace("$TITLE$", ja.title);
                            url = url.replace("$UI$", "" + ja.getUI() );
                            WebRecord wr = new WebRecord(url, ja.category, ja.title);
                            Message msg = new Message();
                            msg.obj = wr;
                            // The WebRecord is handed to the handler rather than opened here.
                            onlineLinkHandler.sendMessage(msg);
                        }
                    });
                }

                RelativeLayout bodyRL = (RelativeLayout)rl.findViewById(R.id.body_rl);
                bodyRL.setVisibility(curArticle == position ? View.VISIBLE : View.GONE);

                WebView wv = (WebView)rl.findViewById(R.id.toc_entry_wv);
                // Article HTML is processed lazily the first time a row expands, then reused from
                // the article.
                if(curArticle == position) {
                    String jaHTML = ja.getHTML();
                    if(jaHTML == null) {
                        ja.processHTML(bodyRL.getContext());
                        jaHTML = ja.getHTML();
                    }
                    wv.loadDataWithBaseURL(ja.getUrl(), jaHTML, "text/html", "utf-8", null);
                    // A transparent background lets the row's own background show through the
                    // page.
                    wv.setBackgroundColor(0x00000000);
                }
                else
                {
                    // Collapsed rows load an empty document so a recycled WebView does not keep
                    // showing an earlier article.
                    wv.loadDataWithBaseURL("ap:blank", "", "text/html", "utf-8", null);
                }

                return rl;
            }

            class TocHeaderClickListener implements View.OnClickListener
            {
                private boolean expanded;
                private int pos;

                public TocHeaderClickListener(boolean expanded, int pos)
                {
                    this.expanded = expanded;
                    this.pos = pos;
                }

                @Override
                public void onClick(View v) {
                    // Clicking the expanded row collapses it to -1. Clicking another row expands
                    // it and implicitly collapses the previous one, since only one index is
                    // stored. notifyDataSetChanged then rebinds the rows.
                    curArticle = expanded ? -1 : pos;
                    notifyDataSetChanged();
                }
            }
        };

        return new TOCAdapter();
    }

    /**
     * SQL-style journals take their TOC from the SQL record; others use getTOC, which may trigger
     * initialize. The result is always reported as success.
     */
    public LoadResult processHTML(Context context) {
        if(sqlStyleRec != null){
            html = sqlStyleRec.getTOC(context);
        }
        else {
            html = getTOC(context);
        }
        return LoadResult.load_success;
    }

    /**
     * Returns null until processHTML has run.
     */
    public String getHTML() {
        return sqlStyleRec != null ? sqlStyleRec.getHTML() : html;
    }

    public void writeHTML(Context context) {
        // not necessary
    }

    /**
     * A JournalArticle sharing this journal's id is never treated as the same record.
     */
    public boolean isSameAs(Record rec) {
        if(!(rec instanceof Journal))
            return false;
        Journal j = (Journal) rec;
        return super.isSameAs(j);
    }

    /**
     * Reads key "toct.html" from the category's "BRD" bundle; initialize extracts the online URL
     * from this template.
     */
    private String getTitleTemplate(Context context) {
        String template = ResourceBundle.getResourceBundle(context, category.getName(), "BRD").getString("toct.html");
        if(template == null) {
            template = TOCTITLE;
        }
        return template;
    }

    /**
     * Like the other template getters, this falls back to the built-in constant when the bundle
     * lacks the key.
     */
    public String getAbstractTemplate(Context context) {
        String template =  ResourceBundle.getResourceBundle(context, category.getName(), "BRD").getString("hasab.html");
        if(template == null) {
            template = HAS_ABSTRACT;
        }
        return template;
    }

    public String getNoAbstractTemplate(Context context) {
        String template =  ResourceBundle.getResourceBundle(context, category.getName(), "BRD").getString("noab.html");
        if(template == null) {
            template = HAS_NO_ABSTRACT;
        }
        return template;
    }

    public String getFulltextTemplate(Context context) {
        String template = ResourceBundle.getResourceBundle(context, category.getName(), "BRD").getString("ft.html");
        if(template == null) {
            template = HAS_FT;
        }
        return template;
    }

    /**
     * Loads on first use; SQL-style records supply their own abbreviation.
     */
    public String getJournalAbbr(Context context) {
        if(loadResult == LoadResult.not_loaded)
            initialize(context);
        return sqlStyleRec != null ? sqlStyleRec.getAbbr() : journalAbbr;
    }

    public static String getDBName(String journalID, String creatorId) {
        return "J" + journalID + "_" + creatorId;
    }

    /**
     * Record.getRecordType uses this to decide between journal records and index records.
     */
    public static boolean dbExists(Context context, int id) {
        String crId = PropsLoader.getCreatorId(context);
        String dbName = getDBName(id + "", crId);
        return DatabaseFile.checkDatabaseFile(UBActivity.getDataDir(context.getString(R.string.base_data_dir), crId), dbName);
    }
}
