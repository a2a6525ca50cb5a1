package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Authentication;

/**
 * Sign-in view that takes a user name and password and checks them with Authentication.
 */
public class SyncUserPassView extends RelativeLayout {

	public SyncUserPassView(final UBActivity activity, final String baseUrl, final Handler syncButtonHandler,
			final Handler learnMoreHandler, final boolean isIAP, String buttonText) {
		super(activity);
		activity.getLayoutInflater().inflate(R.layout.sync_user_pass_ll, this);
		final EditText userET = (EditText) findViewById(R.id.username_et);
		final EditText passET = (EditText) findViewById(R.id.password_et);
		final Button b = (Button) findViewById(R.id.sign_in_b);
		b.setText(buttonText);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				b.setEnabled(false);
				new Thread(new Authentication(activity, baseUrl, userET.getText().toString().trim(),
						passET.getText().toString(), isIAP,
						SyncCustomerKeyView.authHandler(activity, b, syncButtonHandler))).start();
			}
		});
		findViewById(R.id.learn_more_b).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				learnMoreHandler.obtainMessage(0, baseUrl + "apis/about_unbound").sendToTarget();
			}
		});
	}
}
