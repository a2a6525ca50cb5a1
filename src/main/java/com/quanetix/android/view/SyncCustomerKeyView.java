package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Authentication;

/**
 * Sign-in view that asks for the customer key and checks it with Authentication.
 */
public class SyncCustomerKeyView extends RelativeLayout {

	public SyncCustomerKeyView(final UBActivity activity, final String baseUrl, final Handler syncButtonHandler) {
		super(activity);
		activity.getLayoutInflater().inflate(R.layout.sync_customer_key_ll, this);
		final EditText keyET = (EditText) findViewById(R.id.customer_key_et);
		final Button b = (Button) findViewById(R.id.sign_in_b);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				b.setEnabled(false);
				new Thread(new Authentication(activity, baseUrl, keyET.getText().toString().trim(),
						authHandler(activity, b, syncButtonHandler))).start();
			}
		});
	}

	/**
	 * Handler for Authentication's answer: the Profile goes on to syncButtonHandler, an error is shown.
	 */
	static Handler authHandler(final UBActivity activity, final View b, final Handler syncButtonHandler) {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				b.setEnabled(true);
				if (msg.arg1 == 0)
					syncButtonHandler.obtainMessage(0, msg.obj).sendToTarget();
				else
					UBActivity.showMessageDialog(activity, (String) msg.obj, null);
				return false;
			}
		});
	}
}
