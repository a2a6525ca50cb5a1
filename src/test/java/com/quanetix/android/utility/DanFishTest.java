package com.quanetix.android.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.SyncedRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DanFishTest {
	private static byte[] encrypt(String key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "Blowfish"), new IvParameterSpec("catinhat".getBytes()));
		return c.doFinal(plain);
	}

	@Test
	public void decryptsWithDeviceIdAndCustomerKeyOnly() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new File(UBActivity.getAppDir(ctx)).mkdirs();
		String id = "358240051111110";
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setDeviceId(id);
		PropsLoader props = PropsLoader.getProperties(ctx);
		props.setProperty(PropsLoader.Property.customer_key, "JH7q2k");
		String key = (id + "jh7q2k" + DanFish.padding).substring(0, 56);
		byte[] text = "<p>Vancomycin: 15 mg/kg q12h</p>".getBytes();
		SyncedRes.put(ctx, 2, "TST", "", encrypt(key, key.getBytes()));
		SyncedRes.put(ctx, 20001, "BND", "", encrypt(key, text));
		ResourceDB res = ResourceDB.getResourceDB(ctx);

		assertArrayEquals(text, res.getResourceByID(ctx, 20001).getBlob());
		assertTrue(UBActivity.testDRM(ctx, UBActivity.getDeviceID(ctx), props.getCustomerKey()));

		props.setProperty(PropsLoader.Property.customer_key, "other1");
		assertFalse(new String(res.getResourceByID(ctx, 20001).getBlob()).contains("Vancomycin"));
		assertFalse(UBActivity.testDRM(ctx, UBActivity.getDeviceID(ctx), props.getCustomerKey()));
		assertNull(res.getResourceByID(ctx, 20001));
	}
}
