/*
 * Checks, under Robolectric, rules that the data caches keep for what they store and read back.
 * setUp calls AppHost.newProcessWithSettings() before each test. The tests cover separate setting
 * values, bookmark sort order, enclosures read through short reads, a replaced group tree serving
 * the items cache, folders trimmed to a maximum, commodity names and reports read back in place.
 * Each test builds its own inputs; the folder test changes a private static limit and restores it
 * in a finally block.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.handmark.mpp.AppHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the caches keep for what they store and read back. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.newProcessWithSettings();
	}

	/**
	 * Builds a minimal story whose Id and TitleId are both the given id, with the given timestamp;
	 * all other fields keep their defaults.
	 */
	private static Story story(String id, String date) {
		Story s = new Story();
		s.Id = id;
		s.TitleId = id;
		s.Timestamp = date;
		return s;
	}

	@Test
	public void userAuthorizationAndUpdateTimeAreKeptApart() {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// Both values are set before either is read, so if one setter overwrote the other's value,
		// one of the two asserts would fail.
		settings.setLastUpdated(1000L);
		settings.setUserAuthorized("1");
		assertEquals(Long.valueOf(1000L), settings.getLastUpdated());
		assertEquals("1", settings.getUserAuthorized());
	}

	@Test
	public void bookmarksWithoutDisplayIndexSortAfterTheOthers() {
		List<Bookmark> marks = new ArrayList<Bookmark>();
		// Display indexes 3, 0, 1 go in that order. The expected "G1 G3 G0" means the set indexes
		// sort ascending and index 0 sorts after them.
		for (int index : new int[] { 3, 0, 1 }) {
			Bookmark b = new Bookmark();
			b.Id = "G" + index;
			b.setDisplayIndex(index);
			marks.add(b);
		}
		Collections.sort(marks, new BookmarkComparator());
		assertEquals("G1 G3 G0", marks.get(0).Id + " " + marks.get(1).Id + " " + marks.get(2).Id);
	}

	@Test
	public void thumbnailReadsBackWholeFromAStreamThatGivesPartsOfIt() throws Exception {
		Enclosure thumb = new Enclosure("thumb", "http://127.0.0.1/t.png", "9001");
		// 50000 bytes from a seeded Random give the same data on every run.
		thumb.FullImage = new byte[50000];
		new Random(1).nextBytes(thumb.FullImage);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		thumb.Serialize(out);
		// A field written after the enclosure shows whether Deserialize reads exactly the bytes
		// that Serialize wrote, no more and no fewer.
		out.writeUTF("next field");
		// like a compressed or network stream, each read gives at most 1000 bytes
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Caps every bulk read at 1000 bytes. A reader that expects a single read to fill
				// a 50000-byte buffer would get only part of the image.
				return super.read(b, off, Math.min(len, 1000));
			}
		});
		Enclosure back = new Enclosure();
		back.Deserialize(in, "");
		assertArrayEquals(thumb.FullImage, back.FullImage);
		assertEquals("next field", in.readUTF());
	}

	@Test
	public void newAccountTreeBeforeFirstUseServesItsBookmarks() {
		GroupDataCache tree = AppHost.newsTree();
		// After the tree is replaced, getInstance must return that same object rather than a new
		// one.
		GroupDataCache.replaceInstance(tree);
		assertSame(tree, GroupDataCache.getInstance());

		// a bookmark of the tree that the items cache has not met yet
		BookmarkItem news = ItemsDataCache.getInstance().getBookmarkItemById("G5");
		assertNotNull(news);
		// assertSame requires the second lookup to return the object made by the first, not a
		// fresh BookmarkItem.
		assertSame(news, ItemsDataCache.getInstance().getBookmarkItemById("G5"));
	}

	@Test
	public void folderTrimsAndReloadsWithoutStrayStories() throws Exception {
		// max_items is private and static, so it is set through reflection. The old value is saved
		// here and put back in finally, so later tests see the usual limit.
		Field max = BookmarkItem.class.getDeclaredField("max_items");
		max.setAccessible(true);
		Object before = max.get(null);
		max.set(null, 2);
		try {
			BookmarkItem folder = new BookmarkItem("G5");
			folder.LoadBookmarkItem(false);
			folder.AddItem(story("s1", "2024-05-01T09:00:00+0000"));
			folder.AddItem(story("s2", "2024-05-02T09:00:00+0000"));
			folder.AddItem(story("s3", "2024-05-03T09:00:00+0000"));
			// With the limit at 2, sorting three stories leaves two. s1, dated May 1 and the
			// oldest, is the one dropped.
			folder.Sort();
			assertEquals(2, folder.Items.size());
			assertNull(folder.FindStory("s1"));

			folder.SaveBookmarkItem();
			// Reloading after the save must still give two items, so the saved folder holds no
			// trimmed or duplicate story.
			folder.LoadBookmarkItem(true);
			assertEquals(2, folder.Items.size());
		} finally {
			max.set(null, before);
		}
	}

	@Test
	public void commodityNameSkipsEmptyWords() {
		Story crude = story("c1", "");
		// The double space makes an empty word between "Crude" and "Oil". The expected "Crude Oil"
		// shows that empty words are skipped and that the name ends before "(CL)".
		crude.Title = "Crude  Oil (CL) 80.10 +0.40";
		assertEquals("Crude Oil", crude.getCommodityName());
	}

	@Test
	public void reportsWithACommaInTheirLabelReadBackInPlace() throws Exception {
		ItemsDataCache cache = ItemsDataCache.getInstance();
		// The first label holds a comma, which a comma-joined reports string could split in the
		// wrong place.
		cache.addT1("G1", "Business, Finance");
		cache.addT2("G2", "News");
		// The reports are captured before saving, to compare with what comes back after
		// Deserialize.
		String reports = cache.getReports();
		cache.saveReports();
		// the reports are read back with the items cache
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		out.writeUTF("");
		out.writeInt(0);
		// The stream holds only two empty strings and a zero int, so the reports are not in it.
		// The assertion needs Deserialize to restore what saveReports stored, with the comma label
		// in place.
		cache.Deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "");
		assertEquals(reports, cache.getReports());
	}
}
