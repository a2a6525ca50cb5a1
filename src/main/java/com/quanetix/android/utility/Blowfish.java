package com.quanetix.android.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Blowfish in CBC mode over javax.crypto; mode is Cipher.ENCRYPT_MODE (1) or DECRYPT_MODE (2). */
public class Blowfish {
	private int mode;
	private byte[] key;
	private Cipher cipher;

	public void setup(int mode, byte[] key) {
		this.mode = mode;
		this.key = key;
		cipher = null;
	}

	public void setIV(byte[] iv) throws Exception {
		cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
	}

	public void decryptCBC(byte[] in, int inOff, byte[] out, int outOff, int blocks) throws Exception {
		cipher.update(in, inOff, blocks * 8, out, outOff);
	}
}
