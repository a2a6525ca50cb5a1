package com.quanetix.android.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A Palm database laid out as the vendor ships it: 78-byte header, 8-byte record list, records. */
	private static byte[] pdb(byte[]... records) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write("i_Book_Ubjh".getBytes(), 0, 11);
		out.write(new byte[76 - 11]);
		out.writeShort(records.length);
		int offset = 80 + 8 * records.length;
		for (byte[] r : records) {
			out.writeInt(offset);
			out.writeInt(0);
			offset += r.length;
		}
		out.writeShort(0);
		for (byte[] r : records)
			out.write(r);
		return bytes.toByteArray();
	}

	@Test
	public void readsEachRecordOfAPalmDatabase() throws Exception {
		byte[] first = "first record".getBytes(), second = "the second and last".getBytes();
		File dir = tmp.newFolder("data");
		Files.write(new File(dir, "i_Book_Ubjh.pdb").toPath(), pdb(first, second));
		String path = dir.getPath().substring(1) + "/";

		DatabaseFile whole = new DatabaseFile("i_Book_Ubjh", path, "Ubjh", false, 0, "com.quanetix.android");
		assertTrue(whole.isOK());
		assertEquals(2, whole.getNumberOfRecords());
		assertArrayEquals(first, whole.get(0).getRecordBytes());
		assertArrayEquals(second, whole.get(1).getRecordBytes());

		DatabaseFile lazy = new DatabaseFile(path, "Ubjh");
		lazy.open("i_Book_Ubjh", "Ubjh", false, true);
		assertArrayEquals(second, lazy.readNthItem(1).getRecordBytes());
		assertArrayEquals(first, lazy.readNthItem(0).getRecordBytes());
		assertNull(lazy.readNthItem(2));
	}
}
