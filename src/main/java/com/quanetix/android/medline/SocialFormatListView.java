package com.quanetix.android.medline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the overall look of the format ListView that appears after clicking on a social program
 *
 */

public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener {
	private static final String DEFAULT_BASE_URL_APPEND = "ecittext";
	/**
	 * File name prefix: pmid "123" with extension "txt" gives "Unbound Medline PMID 123.txt".
	 */
	private static final String FILENAME = "Unbound Medline PMID ";

	private Context context;
	private Dialog dialog;
	private String pmid;
	private String customer_key;
	private Intent share;
	private MedlineCategory mc;
	ArrayList<MedlineFormat> mfs;


	/**
	 * Constructor
	 * 
	 * @param context
	 * @param pmid pmid of article
	 * @param in intent used for sharing
	 * @param mc medline category
	 */
	public SocialFormatListView(Context context, String pmid, Intent in, MedlineCategory mc) {
		super(context);
		this.context = context;
		// customer_key must be set before getPDFAvailable, which builds its URL with it.
		customer_key = PropsLoader.getProperties(context).getCustomerKey();
		mfs = new ArrayList<MedlineFormat>();

		// Network request made during construction; the PDF row is listed first, and only when the
		// server reports it available.
		boolean pdf = getPDFAvailable(pmid);
		if (pdf)
			mfs.add(new MedlineFormat("Fulltext (PDF)", "PDF", "pdf"));
		mfs.add(new MedlineFormat("ASN.1", "ASN1", "asn1"));
		mfs.add(new MedlineFormat("ABSTRACT (text)", "Abstract", "txt"));
		mfs.add(new MedlineFormat("XML", "XML", "xml"));
		mfs.add(new MedlineFormat("MEDLINE (for EndNote, etc)", "MEDLINE", "txt"));

		setOnItemClickListener(this);

		// Adapter positions match mfs order, which onItemClick relies on when indexing mfs.
		ListAdapter la = new MedlineFormatAdapter(context, this, mfs);
		this.setAdapter(la);
		share = in;
		this.pmid = pmid;
		this.setBackgroundColor(0xFFFFFFFF);
		this.setCacheColorHint(0xFFFFFFFF);
		this.mc = mc;

	}
	
	/*
	 * Queries server to see if the PDF file is available
	 * 
	 * @return true if file available, false otherwise
	 */
	private boolean getPDFAvailable(String pmid) {
		PropsLoader p = PropsLoader.getProperties(context);
		String baseUrl = p.getBaseUrl(context);
		String url = baseUrl + "apis/" + DEFAULT_BASE_URL_APPEND + "?ck=" + customer_key + "&mode=json&format=pdfinfo&pmid=" + pmid;
		String pmcidsJSON = PalmHelper.readUrl(null, url);
		// Any JSON failure, including a missing "pmcids" or "status", leaves this false and hides
		// the PDF option.
		boolean result = false;
		try {
			JSONObject job = new JSONObject(pmcidsJSON);
			JSONObject status = job.getJSONObject("pmcids");
			result = status.getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Sets reference dialog so it can be dismissed appropriately.
	 * 
	 * @param dialog The dialog
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Downloads the chosen format into a temporary file, attaches it to the intent that was passed in,
	 * dismisses the dialog and opens the intent.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
		MedlineFormat mf = mfs.get(which);
		File dir = new File(UBActivity.getDataDir(context.getString(R.string.base_data_dir), PropsLoader.getCreatorId(context)) + "/tmp/");
		dir.mkdirs();

		String key = PropsLoader.getProperties(context).getCustomerKey();
		String url = mc.getBaseUrl() + "/" + DEFAULT_BASE_URL_APPEND + "?ck=" + key + "&pmid=" + pmid + "&format=" + mf.getFormat();
		Log.i("ub", "pdf: pmid=" + pmid + "&format=" + mf.getFormat());
		String ext = mf.getExtension();

		try {
			FileOutputStream fos;
			// ABSTRACT and MEDLINE both use "txt", so for one pmid they write the same file, and
			// the later download replaces the earlier one.
			File newFile = new File(dir, FILENAME + pmid + "." +ext);
			Uri fileUri = Uri.parse("file://" + newFile.getAbsolutePath());
			newFile.createNewFile();
	    	fos = new FileOutputStream(newFile);
	    	PalmHelper.downloadFile(fos, url);
			fos.close();
			
			// Only PDF changes the MIME type; other formats keep the type the caller set on the
			// intent.
			if (ext.equalsIgnoreCase("pdf")){
				share.setType("application/pdf");
			}
	  
			share.putExtra(Intent.EXTRA_STREAM, fileUri);
		} catch (IOException e) {
			e.printStackTrace();
		} 

		// If the download throws, the dialog is still dismissed and the intent is still started.
		if (dialog != null) {
			dialog.dismiss();
		}
		getContext().startActivity(share);

	}
}
