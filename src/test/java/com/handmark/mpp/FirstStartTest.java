package com.handmark.mpp;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstStartCreatesAccountAndShowsDefaultHeadlines() throws Exception {
		ContentListActivity list;
		try { list = AppHost.firstStart().get(); } finally { for (String r : server.requests()) System.out.println("REQ " + r); }
		AppHost.waitFor(() -> AppHost.texts(list.getWindow().getDecorView()).contains("Council approves riverside park"));
		List<String> shown = AppHost.texts(list.getWindow().getDecorView());
		System.out.println(shown);
		assertTrue(shown.contains("News"));
	}
}
