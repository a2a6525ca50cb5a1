package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.ProfXmlListModel;
import com.quanetix.android.sync.Authentication;

/**
 * Registration view: name, e-mail, profession and specialty, sent through Authentication.
 * Labels (element text) are sent; a profession's first attribute names its specialty list.
 */
public class SyncRegisterView extends RelativeLayout {

	public SyncRegisterView(final UBActivity activity, final String baseUrl, final Handler syncButtonHandler) {
		super(activity);
		activity.getLayoutInflater().inflate(R.layout.sync_register_ll, this);
		final Spinner profSp = (Spinner) findViewById(R.id.profession_sp);
		final Spinner specSp = (Spinner) findViewById(R.id.specialty_sp);
		profSp.setAdapter(new ProfXmlListModel(activity, R.xml.profession));
		profSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				String list = item(profSp, true);
				specSp.setAdapter(list.length() == 0 ? new ProfXmlListModel(activity, -1) : new ProfXmlListModel(activity, list));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final Button b = (Button) findViewById(R.id.register_b);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				b.setEnabled(false);
				new Thread(new Authentication(activity, baseUrl, text(R.id.first_name_et), text(R.id.last_name_et),
						text(R.id.email_et), item(profSp, false), item(specSp, false),
						SyncCustomerKeyView.authHandler(activity, b, syncButtonHandler))).start();
			}
		});
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private static String item(Spinner sp, boolean attr) {
		ProfXmlListModel.SingleXMLTag tag = (ProfXmlListModel.SingleXMLTag) sp.getSelectedItem();
		return tag == null ? "" : attr ? tag.getAttr(0) : tag.getText();
	}
}
