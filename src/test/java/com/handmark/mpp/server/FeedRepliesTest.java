/*
 * Feeds hand-built server replies to MppBrowser and MppRSS through their data field and
 * ProcessResponse, then checks the caches and flags that result. Before each test, setUp calls
 * AppHost.newProcessWithSettings() and installs AppHost.newsTree() as the group cache. Replies are
 * gzip-compressed by the helper, except the unreadable one, which is sent as plain bytes.
 */
package com.handmark.mpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.handmark.mpp.AppHost;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server replies that are out of the usual order or not readable at all. */
@RunWith(RobolectricTestRunner.class)
public class FeedRepliesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.newProcessWithSettings();
		GroupDataCache.replaceInstance(AppHost.newsTree());
	}

	private static byte[] gzip(String xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(xml.getBytes(StandardCharsets.UTF_8));
		// close() writes the gzip trailer; reading the bytes before it would give an incomplete
		// stream.
		gz.close();
		return bytes.toByteArray();
	}

	@Test
	public void catalogWithAFeedBeforeAnyBookmarkIsRead() throws Exception {
		MppBrowser browse = new MppBrowser(null);
		// A feed sits directly under the catalog before the first bookmark. The "1. " numbering in
		// the bookmark title must not end up in its label.
		browse.data = gzip("<catalog><feed id=\"9\"><title>Loose_</title><link>http://127.0.0.1/f</link></feed>"
				+ "<bookmark id=\"1\"><title>1. News</title><feed id=\"8\"><title>Top</title><link>http://127.0.0.1/t</link></feed></bookmark></catalog>");
		browse.ProcessResponse();
		assertEquals("News", browse.getCatalogCache().getBookmarkById("G1").Label);
	}

	@Test
	public void channelOfAnUnknownFeedChangesNothing() throws Exception {
		MppRSS rss = new MppRSS(null, "", false);
		// Channel 7 carries ttl 300 and is expected to update G5. Channel 99 matches no feed in
		// the tree, so its item x1 must be ignored without raising an error.
		rss.data = gzip("<rss><channel id=\"7\" token=\"1\" ttl=\"300\"></channel><channel id=\"99\" token=\"1\" ttl=\"60\">"
				+ "<item id=\"x1\"><title>Ghost</title><enclosure t=\"image\" u=\"http://127.0.0.1/g.png\"/></item></channel></rss>");
		rss.ProcessResponse();
		assertFalse(rss.isResponeError());
		assertEquals(300, ItemsDataCache.getInstance().getBookmarkItemById("G5").getTTL());
		assertNull(ItemsDataCache.getInstance().FindStory("x1"));
	}

	@Test
	public void unreadableReplyIsAnErrorAndEndsLoading() throws Exception {
		MppRSS rss = new MppRSS(null, "", false);
		// Plain HTML, not gzip, so ProcessResponse cannot read it. It must flag an error and clear
		// IsLoading.
		rss.data = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
		rss.ProcessResponse();
		assertTrue(rss.isResponeError());
		assertFalse(MppRSS.IsLoading);
	}
}
