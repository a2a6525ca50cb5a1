package com.quanetix.android.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Content;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEachRecordOfAPalmDatabase() throws Exception {
		byte[] first = "first record".getBytes(), second = "the second and last".getBytes();
		File dir = tmp.newFolder("data");
		Files.write(new File(dir, "i_Book_Ubjh.pdb").toPath(), Content.pdb("i_Book_Ubjh", List.of(first, second)));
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

	@Test
	public void aMissingDatabaseIsNotOKAndARewriteKeepsARecordMarkedDeleted() throws Exception {
		File dir = tmp.newFolder("data");
		String path = dir.getPath().substring(1) + "/";
		DatabaseFile missing = new DatabaseFile(path, "Ubjh");
		missing.open("z_Gone_Ubjh", "Ubjh", false, true);
		assertFalse(missing.isOK());

		byte[] pdb = Content.pdb("i_Book_Ubjh", List.of("kept".getBytes(), "deleted".getBytes()));
		pdb[78 + 8 + 4] = 1; // the second record's attributes
		Files.write(new File(dir, "i_Book_Ubjh.pdb").toPath(), pdb);
		assertTrue(new DatabaseFile("i_Book_Ubjh", path, "Ubjh", false, 0, "com.quanetix.android").writeToFile());
		assertTrue(new DatabaseFile("i_Book_Ubjh", path, "Ubjh", false, 0, "com.quanetix.android").get(1).isDeleted());
	}
}
