package com.quanetix.android.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import server.Content;

/** Rows of res.db as a sync leaves them, and IND blobs in decoder-0 text. */
public class SyncedRes {
	public static void put(Context ctx, int id, String type, String extra, byte[] blob) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ResourceDB.getResourceDB(ctx).getDBFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("type", type);
		v.put("version", 1);
		v.put("extra", extra);
		v.put("blob", blob);
		db.insert(ResourceDB.DB_TABLE_NAME, null, v);
		db.close();
	}

	/** One alphabetical tab "Topics" over the sorted names, three to a bucket; name i has record id 100+i. */
	public static void putIndex(Context ctx, String cat, String... names) throws Exception {
		int n = (names.length + 2) / 3;
		byte[] tab = "\0\0\1\0\0\0\016Topics\0".getBytes("ISO-8859-1");
		byte[] head = new byte[3 + 5 * n];
		head[0] = (byte) n;
		head[1] = 3;
		head[2] = (byte) (names.length - 3 * (n - 1));
		ByteArrayOutputStream all = new ByteArrayOutputStream(), buckets = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buckets);
		for (int b = 0; b < n; b++) {
			int off = head.length + buckets.size();
			head[3 + 5 * b] = (byte) names[3 * b].charAt(0);
			head[4 + 5 * b] = (byte) names[3 * b].charAt(1);
			head[6 + 5 * b] = (byte) (off >> 8);
			head[7 + 5 * b] = (byte) off;
			String text = "";
			for (int i = 3 * b; i < Math.min(3 * b + 3, names.length); i++) {
				d.writeInt(100 + i);
				text += (text.isEmpty() ? "" : "|") + names[i];
			}
			d.write(Content.encode(text));
		}
		all.write(tab);
		all.write(head);
		all.write(buckets.toByteArray());
		put(ctx, 1000, "IND", cat, all.toByteArray());
	}
}
