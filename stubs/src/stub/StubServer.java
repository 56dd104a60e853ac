/*
 * Stand-in for the app's back-end server (and the services it reaches for the app), which cannot be
 * had here: a small working replacement on this machine, serving its own data from stubs/data.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the app's back-end server, which cannot be had here. It serves the client's calls
 * on this machine from its own data (stubs/data): new users, the catalog, each account's bookmark
 * tree and feeds, stories with their full text, images scaled to the asked size, videos and stock
 * quotes. Subscription sign-in is always refused. The sharing services that the back end reaches
 * for the client (Twitter, Delicious, Facebook) are plain stand-ins that check the credentials
 * they are given and record what is posted; so is the URL shortener, which the client reaches at
 * its own address through this server as its HTTP proxy.
 */
public class StubServer {
	private final int port;
	private final File dataDir;
	private HttpServer server;
	private final String base;

	private final Folder catalog = new Folder(0, "", "");
	private String catalogName = "";
	private final Map<String, List<Story>> sources = new HashMap<String, List<Story>>();
	private final Map<String, Story> storiesByLink = new HashMap<String, Story>();
	private final Map<String, Element> quotes = new LinkedHashMap<String, Element>();
	private String quoteDate = "";
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> accountsByDevice = new HashMap<String, Account>();
	private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> shareAccounts = new HashMap<String, String>();
	private final List<String> posts = new ArrayList<String>();
	private final Map<String, String> fbSessions = new HashMap<String, String>();
	private final List<String> shortened = new ArrayList<String>();
	private final List<Element> ads = new ArrayList<Element>();
	private final List<String> adReports = new ArrayList<String>();
	private int adsServed;
	private final SecureRandom random = new SecureRandom();
	private int nextStoryId = 9100;

	/** A catalog folder: sub-folders and feeds, each feed reading one source. */
	static class Folder {
		final int id;
		final String label;
		final String attrs;
		final List<Folder> folders = new ArrayList<Folder>();
		final List<CatalogFeed> feeds = new ArrayList<CatalogFeed>();
		Folder parent;

		Folder(int id, String label, String attrs) {
			this.id = id;
			this.label = label;
			this.attrs = attrs;
		}
	}

	static class CatalogFeed {
		int id;
		String label;
		String source;
		boolean isDefault;
	}

	static class Story {
		int id;
		String source, title, summary, text, author, date, image, caption, video, shots, link;
		boolean paid;
	}

	/** A bookmark of an account; catalogId is the catalog folder it was copied from, or 0. */
	static class Bookmark {
		final int id;
		String label;
		String attrs;
		int catalogId;
		final List<Bookmark> children = new ArrayList<Bookmark>();
		final List<Feed> feeds = new ArrayList<Feed>();

		Bookmark(int id, String label, String attrs) {
			this.id = id;
			this.label = label;
			this.attrs = attrs;
		}
	}

	static class Feed {
		int id;
		String title;
		String link;
		/** The symbols of a stock list. */
		final List<String> symbols = new ArrayList<String>();
	}

	static class Account {
		String user, pw;
		int version = 1;
		int nextBookmark = 1000, nextFeed = 5000;
		final Bookmark root = new Bookmark(0, "", "");
	}

	public StubServer(int port, File dataDir) {
		this.port = port;
		this.dataDir = dataDir;
		this.base = "http://127.0.0.1:" + port;
	}

	public String base() {
		return base;
	}

	/** Each request as "path?merged parameters", in the order they came. */
	public List<String> requests() {
		synchronized (requestLog) {
			return new ArrayList<String>(requestLog);
		}
	}

	public void start() throws Exception {
		loadData();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
			server = null;
		}
	}

	/** The ad reports received, as "type report tab" ("view ad1-r7 News"), and "audit 1" for audits. */
	public synchronized List<String> adReports() {
		return new ArrayList<String>(adReports);
	}

	/** What was posted to the sharing stand-ins, as "service user: text". */
	public synchronized List<String> posts() {
		return new ArrayList<String>(posts);
	}

	/** Adds a new story to a source, as a publisher would; the next refresh delivers it. */
	public synchronized int publish(String source, String title, String summary, String text) {
		Story s = new Story();
		s.id = nextStoryId++;
		s.source = source;
		s.title = title;
		s.summary = summary;
		s.text = text;
		s.author = "Staff";
		s.date = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date());
		s.image = sources.get(source).get(0).image;
		s.caption = "";
		s.video = "";
		s.shots = "";
		s.link = "";
		addStory(s);
		return s.id;
	}

	// ---------------------------------------------------------------- data

	private void loadData() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Element cat = f.newDocumentBuilder().parse(new File(dataDir, "catalog.xml")).getDocumentElement();
		catalogName = cat.getAttribute("name");
		readFolder(cat, catalog);
		Element q = f.newDocumentBuilder().parse(new File(dataDir, "quotes.xml")).getDocumentElement();
		quoteDate = q.getAttribute("date");
		NodeList ql = q.getElementsByTagName("quote");
		for (int i = 0; i < ql.getLength(); i++)
			quotes.put(((Element) ql.item(i)).getAttribute("symbol"), (Element) ql.item(i));
		NodeList al = f.newDocumentBuilder().parse(new File(dataDir, "ads.xml")).getDocumentElement().getElementsByTagName("ad");
		for (int i = 0; i < al.getLength(); i++)
			ads.add((Element) al.item(i));
		NodeList sa = f.newDocumentBuilder().parse(new File(dataDir, "share-accounts.xml")).getDocumentElement().getElementsByTagName("account");
		for (int i = 0; i < sa.getLength(); i++) {
			Element e = (Element) sa.item(i);
			shareAccounts.put(e.getAttribute("service") + ":" + e.getAttribute("user"), e.getAttribute("password"));
		}
		Element st = f.newDocumentBuilder().parse(new File(dataDir, "stories.xml")).getDocumentElement();
		NodeList list = st.getElementsByTagName("story");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Story s = new Story();
			s.id = Integer.parseInt(e.getAttribute("id"));
			s.source = e.getAttribute("source");
			s.date = e.getAttribute("date");
			s.author = e.getAttribute("author");
			s.image = e.getAttribute("image");
			s.caption = e.getAttribute("caption");
			s.video = e.getAttribute("video");
			s.shots = e.getAttribute("shots");
			s.link = e.getAttribute("link");
			s.paid = "1".equals(e.getAttribute("paid"));
			s.title = text(e, "title");
			s.summary = text(e, "summary");
			s.text = text(e, "text");
			addStory(s);
		}
	}

	private void addStory(Story s) {
		List<Story> list = sources.get(s.source);
		if (list == null) {
			list = new ArrayList<Story>();
			sources.put(s.source, list);
		}
		list.add(s);
		// newest first
		list.sort((a, b) -> b.date.compareTo(a.date));
		storiesByLink.put(base + "/story/" + s.id, s);
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent() : "";
	}

	private void readFolder(Element e, Folder into) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			if (c.getTagName().equals("folder")) {
				Folder sub = new Folder(Integer.parseInt(c.getAttribute("id")), c.getAttribute("label"), c.getAttribute("attrs"));
				sub.parent = into;
				into.folders.add(sub);
				readFolder(c, sub);
			} else if (c.getTagName().equals("feed")) {
				CatalogFeed cf = new CatalogFeed();
				cf.id = Integer.parseInt(c.getAttribute("id"));
				cf.label = c.getAttribute("label");
				cf.source = c.getAttribute("source");
				cf.isDefault = "true".equals(c.getAttribute("default"));
				into.feeds.add(cf);
			}
		}
	}

	private Folder findFolder(Folder f, int id) {
		if (f.id == id)
			return f;
		for (Folder c : f.folders) {
			Folder r = findFolder(c, id);
			if (r != null)
				return r;
		}
		return null;
	}

	private String sourceLink(String source) {
		return base + "/src/" + source;
	}

	private List<Story> storiesOfLink(String link) {
		String prefix = base + "/src/";
		List<Story> l = sources.get(link != null && link.startsWith(prefix) ? link.substring(prefix.length()) : link);
		return l != null ? l : Collections.<Story>emptyList();
	}

	// ---------------------------------------------------------------- HTTP

	static class Request {
		String path;
		String body;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		String get(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		List<String> all(String k) {
			List<String> v = params.get(k);
			return v == null ? Collections.<String>emptyList() : v;
		}
	}

	static class Reply {
		int code = 200;
		byte[] body;
		String type = "text/xml; charset=UTF-8";
		String location;

		static Reply xml(String s) {
			Reply r = new Reply();
			r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply status(int code) {
			Reply r = new Reply();
			r.code = code;
			r.body = new byte[0];
			return r;
		}
	}

	private static void parseInto(Map<String, List<String>> into, String s) {
		if (s == null)
			return;
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// kept raw
			}
			List<String> list = into.get(k);
			if (list == null) {
				list = new ArrayList<String>();
				into.put(k, list);
			}
			list.add(v);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Request req = new Request();
			req.path = ex.getRequestURI().getPath();
			req.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			parseInto(req.params, ex.getRequestURI().getRawQuery());
			parseInto(req.params, req.body);
			requestLog.add(req.path + "?" + req.params);
			// files need no state; a feed read while adding a feed comes from this server itself
			if (req.path.startsWith("/img/") || req.path.startsWith("/feeds/") || req.path.startsWith("/media/")
					|| req.path.endsWith(".html"))
				reply = route(req);
			else
				synchronized (this) {
					reply = route(req);
				}
			if (reply.code == 200 && "gzip".equals(req.get("fmt"))) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(bo);
				gz.write(reply.body);
				gz.close();
				reply.body = bo.toByteArray();
				reply.type = "application/octet-stream";
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reply = Reply.status(500);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null)
			ex.getResponseHeaders().set("Location", reply.location);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply.body);
		os.close();
	}

	/** Routes the client's calls by their parameters, then the other requests by their paths. */
	private Reply route(Request req) throws Exception {
		String p = req.path;
		// the client's own calls, by their parameters first
		if (req.get("unique") != null)
			return newUser(req);
		if (req.get("duser") != null)
			return share(req, req.params.containsKey("message") ? "twitter" : "delicious");
		if (req.get("perms") != null || req.get("key") != null || req.get("sess") != null)
			return facebook(req);
		if (req.get("favfeed") != null || req.get("remain") != null || req.get("noitems") != null)
			return rss(req);
		if (req.get("url") != null && req.get("if") != null)
			return image(req);
		if (req.get("url") != null)
			return content(req);
		if (req.body.contains("cat="))
			return browser(req);
		// then by path
		if (p.endsWith("/auth"))
			return Reply.xml("<auth><error>Invalid user name or password</error></auth>");
		if (p.endsWith("/adserver/ads"))
			return ad(req);
		if (p.startsWith("/adaudit/")) {
			adReports.add("audit " + p.substring(9));
			return Reply.status(200);
		}
		if (p.equals("/shorten"))
			return shorten(req);
		if (p.startsWith("/s/"))
			return redirect(p);
		if (new File(dataDir, "pages" + p + (p.endsWith(".html") ? "" : ".html")).isFile())
			return file("pages" + p + (p.endsWith(".html") ? "" : ".html"), "text/html; charset=UTF-8");
		if (p.startsWith("/facebook/"))
			return facebookPage(req);
		if (p.startsWith("/img/"))
			return file("img/" + p.substring(5), "image/png");
		if (p.startsWith("/feeds/"))
			return file("feeds/" + p.substring(7), "application/rss+xml");
		if (p.startsWith("/media/"))
			return file("media/" + p.substring(7), "video/mp4");
		if (p.startsWith("/video/"))
			return video(p.substring(7));
		if (p.endsWith("/newUser"))
			return newUser(req);
		if (p.endsWith("/browser"))
			return browser(req);
		if (p.endsWith("facebook"))
			return facebook(req);
		if (p.endsWith("/rss"))
			return rss(req);
		return Reply.status(404);
	}

	private Reply file(String name, String type) throws IOException {
		File f = new File(dataDir, name);
		if (!f.isFile() || name.contains(".."))
			return Reply.status(404);
		Reply r = new Reply();
		r.body = java.nio.file.Files.readAllBytes(f.toPath());
		r.type = type;
		return r;
	}

	private Account authenticate(Request req) {
		Account a = accounts.get(req.get("user"));
		return a != null && a.pw.equals(req.get("pw")) ? a : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- 305 new user

	private Reply newUser(Request req) {
		String unique = req.get("unique");
		Account a = accountsByDevice.get(unique);
		boolean dup = a != null && !"1".equals(req.get("recreate"));
		if (!dup) {
			a = new Account();
			a.user = "u" + (1001 + accounts.size());
			a.pw = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 6);
			accounts.put(a.user, a);
			accountsByDevice.put(unique, a);
		}
		return Reply.xml("<newuser><username dup=\"" + (dup ? 1 : 0) + "\">" + a.user + "</username><password>" + a.pw + "</password></newuser>");
	}

	// ---------------------------------------------------------------- 304 catalog

	private Reply browser(Request req) {
		if (authenticate(req) == null)
			return Reply.status(403);
		String cat = req.get("cat");
		if (cat == null) {
			Matcher m = Pattern.compile("cat=([^&]*)").matcher(req.body);
			cat = m.find() ? m.group(1) : catalogName;
		}
		if (!cat.equals(catalogName))
			return Reply.status(404);
		StringBuilder sb = new StringBuilder("<catalog>");
		for (int i = 0; i < catalog.folders.size(); i++)
			catalogFolder(sb, catalog.folders.get(i), i + 1);
		return Reply.xml(sb.append("</catalog>").toString());
	}

	private void catalogFolder(StringBuilder sb, Folder f, int order) {
		sb.append("<bookmark id=\"").append(f.id).append("\"><title>").append(order).append(". ")
				.append(esc(f.label)).append(esc(f.attrs)).append("</title>");
		for (CatalogFeed cf : f.feeds)
			sb.append("<feed id=\"").append(cf.id).append("\"><title>").append(esc(cf.label)).append(cf.isDefault ? "_" : "")
					.append("</title><link>").append(esc(sourceLink(cf.source))).append("</link></feed>");
		for (int i = 0; i < f.folders.size(); i++)
			catalogFolder(sb, f.folders.get(i), i + 1);
		sb.append("</bookmark>");
	}

	// ---------------------------------------------------------------- 300 feeds and stories

	private Reply rss(Request req) {
		Account a = authenticate(req);
		if (a == null)
			return Reply.status(403);
		boolean changed = false;
		for (String v : new LinkedHashSet<String>(req.all("folderadd"))) {
			String[] parts = v.split("\r", -1);
			Folder f = findFolder(catalog, Integer.parseInt(parts[0]));
			if (f != null && copyFolder(a, f, parts.length > 2 && parts[2].equals("_")) != null)
				changed = true;
		}
		String error = null;
		if (req.get("catadd") != null) {
			String[] parts = req.get("catadd").split("\r", 2);
			Bookmark parent = parts[0].equals("0") ? a.root : findBookmark(a.root, Integer.parseInt(parts[0]));
			if (parent != null) {
				// a folder of the catalog with that name, under the parent's catalog folder, lends its attributes
				Folder like = null;
				Folder catParent = parent == a.root ? catalog : findFolder(catalog, parent.catalogId);
				for (Folder c : catParent == null ? Collections.<Folder>emptyList() : catParent.folders)
					if (c.label.equals(parts[1]))
						like = c;
				Bookmark b = new Bookmark(a.nextBookmark++, parts[1], like == null ? "" : like.attrs);
				b.catalogId = like == null ? 0 : like.id;
				parent.children.add(b);
				changed = true;
			}
		}
		if (req.get("feedadd") != null) {
			String[] parts = req.get("feedadd").split("\r", 3);
			Bookmark parent = findBookmark(a.root, Integer.parseInt(parts[0]));
			String url = parts[2];
			if (parent != null && !url.startsWith(base + "/src/"))
				error = readFeed(url);
			if (parent != null && error == null) {
				Feed feed = new Feed();
				feed.id = a.nextFeed++;
				feed.title = parts[1].isEmpty() ? url : parts[1];
				feed.link = url;
				parent.feeds.add(feed);
				changed = true;
			}
		}
		if (req.get("feeddelete") != null) {
			int id = Integer.parseInt(req.get("feeddelete"));
			changed |= removeFeed(a.root, id);
		}
		if (req.get("catdelete") != null) {
			int id = Integer.parseInt(req.get("catdelete"));
			changed |= removeBookmark(a.root, id);
		}
		if (changed)
			a.version++;
		List<String> unknown = new ArrayList<String>();
		if (req.get("feedtypeupdate") != null) {
			String[] parts = req.get("feedtypeupdate").split("\r", -1);
			Feed stockFeed = findFeed(a.root, Integer.parseInt(parts[0]));
			if (stockFeed != null && parts.length > 3 && parts[2].equals("stock")) {
				stockFeed.symbols.clear();
				for (String sym : parts[3].split(",")) {
					if (sym.isEmpty() || stockFeed.symbols.contains(sym))
						continue;
					if (quotes.containsKey(sym))
						stockFeed.symbols.add(sym);
					else
						unknown.add(sym);
				}
			}
		}

		String tokens = req.get("tokens");
		Map<String, String> feedTokens = new HashMap<String, String>();
		String rootToken = null;
		if (tokens != null) {
			for (String t : tokens.split(";")) {
				int c = t.indexOf(',');
				if (c < 0)
					continue;
				if (rootToken == null)
					rootToken = t.substring(c + 1);
				else
					feedTokens.put(t.substring(0, c), t.substring(c + 1));
			}
		}
		boolean sendTree = changed || !req.all("folderadd").isEmpty()
				|| ("1".equals(req.get("favfeed")) && req.get("remain") == null && tokens != null
						&& !("r" + a.version).equals(rootToken));

		List<Feed> feeds = new ArrayList<Feed>();
		if (!"1".equals(req.get("noitems"))) {
			String remain = req.get("remain");
			List<Feed> all = new ArrayList<Feed>();
			allFeeds(a.root, all);
			for (Feed f : all) {
				if (remain == null ? "1".equals(req.get("favfeed")) : (("," + remain + ",").contains("," + f.id + ",")))
					feeds.add(f);
			}
		}
		int max = 0;
		try {
			max = Integer.parseInt(req.get("maxitems"));
		} catch (Exception e) {
			// no limit
		}

		StringBuilder sb = new StringBuilder("<freenews token=\"r" + a.version + "\">");
		if (error != null)
			sb.append("<error>").append(esc(error)).append("</error>");
		if (sendTree) {
			for (int i = 0; i < a.root.children.size(); i++)
				accountBookmark(sb, a.root.children.get(i), i + 1);
		}
		// a refresh of the whole account gets what is new since the client's tokens; feeds asked for
		// by name get their current stories
		for (Feed f : feeds) {
			if (f.link.equals(sourceLink(STOCKS)))
				stockChannel(sb, f, unknown);
			else
				channel(sb, f, storiesOfLink(f.link), max, req.get("remain") == null ? feedTokens.get("" + f.id) : null);
		}
		return Reply.xml(sb.append("</freenews>").toString());
	}

	/** Copies a catalog folder, and the ancestors it lacks, into the account. */
	private Bookmark copyFolder(Account a, Folder f, boolean defaultsOnly) {
		if (f == catalog)
			return a.root;
		Bookmark existing = findByCatalog(a.root, f.id);
		if (existing != null)
			return null;
		Bookmark parent = findByCatalog(a.root, f.parent.id);
		if (parent == null && f.parent != catalog) {
			copyFolder(a, f.parent, true);
			parent = findByCatalog(a.root, f.parent.id);
		}
		if (f.parent == catalog)
			parent = a.root;
		Bookmark b = new Bookmark(a.nextBookmark++, f.label, f.attrs);
		b.catalogId = f.id;
		for (CatalogFeed cf : f.feeds) {
			if (defaultsOnly && !cf.isDefault)
				continue;
			Feed feed = new Feed();
			feed.id = a.nextFeed++;
			feed.title = cf.label;
			feed.link = sourceLink(cf.source);
			if (cf.source.equals(STOCKS))
				for (Element quote : quotes.values())
					if ("true".equals(quote.getAttribute("default")))
						feed.symbols.add(quote.getAttribute("symbol"));
			b.feeds.add(feed);
		}
		parent.children.add(b);
		return b;
	}

	/** The bookmark and every bookmark below it. */
	private List<Bookmark> allBookmarks(Bookmark b) {
		List<Bookmark> all = new ArrayList<Bookmark>();
		all.add(b);
		for (Bookmark c : b.children)
			all.addAll(allBookmarks(c));
		return all;
	}

	private Bookmark findByCatalog(Bookmark b, int catalogId) {
		for (Bookmark c : allBookmarks(b))
			if (c.catalogId == catalogId && catalogId != 0)
				return c;
		return null;
	}

	private Bookmark findBookmark(Bookmark b, int id) {
		for (Bookmark c : allBookmarks(b))
			if (c.id == id)
				return c;
		return null;
	}

	private boolean removeFeed(Bookmark b, int id) {
		return allBookmarks(b).stream().anyMatch(c -> c.feeds.removeIf(f -> f.id == id));
	}

	private boolean removeBookmark(Bookmark b, int id) {
		return allBookmarks(b).stream().anyMatch(c -> c.children.removeIf(d -> d.id == id));
	}

	/**
	 * Fetches an RSS feed by its address and keeps its items as the stories of that address.
	 * @return null, or the error to answer when it cannot be fetched or read
	 */
	private String readFeed(String url) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream())
					.getDocumentElement().getElementsByTagName("channel").item(0);
			NodeList items = channel.getElementsByTagName("item");
			java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
			java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			sources.put(url, new ArrayList<Story>());
			for (int i = 0; i < items.getLength(); i++) {
				Element e = (Element) items.item(i);
				Story s = new Story();
				s.id = nextStoryId++;
				s.source = url;
				s.title = text(e, "title");
				s.summary = text(e, "description");
				s.text = "<p>" + esc(s.summary) + "</p>";
				s.author = "";
				s.date = out.format(in.parse(text(e, "pubDate")));
				s.image = "";
				s.caption = "";
				s.video = "";
				s.shots = "";
				s.link = "";
				addStory(s);
			}
			return null;
		} catch (Exception e) {
			return "The feed at " + url + " could not be read";
		}
	}

	private Feed findFeed(Bookmark b, int id) {
		List<Feed> all = new ArrayList<Feed>();
		allFeeds(b, all);
		for (Feed f : all)
			if (f.id == id)
				return f;
		return null;
	}

	private void allFeeds(Bookmark b, List<Feed> into) {
		for (Bookmark c : allBookmarks(b))
			into.addAll(c.feeds);
	}

	private void accountBookmark(StringBuilder sb, Bookmark b, int order) {
		sb.append("<bookmark id=\"").append(b.id).append("\"><title>").append(order).append(". ")
				.append(esc(b.label)).append(esc(b.attrs)).append("</title>");
		for (Feed f : b.feeds)
			sb.append("<feed id=\"").append(f.id).append("\"><title>").append(esc(f.title)).append("</title><link>")
					.append(esc(f.link)).append("</link></feed>");
		for (int i = 0; i < b.children.size(); i++)
			accountBookmark(sb, b.children.get(i), i + 1);
		sb.append("</bookmark>");
	}

	/**
	 * The feed's newest stories. With the client's token (the highest story id it has) only newer
	 * stories are sent; without one, the channel is exact: its articles list every story it holds.
	 */
	private void channel(StringBuilder sb, Feed f, List<Story> stories, int max, String token) {
		int known = -1;
		try {
			known = Integer.parseInt(token);
		} catch (Exception e) {
			// no token: send the whole channel
		}
		int top = known;
		List<Story> send = new ArrayList<Story>();
		for (Story s : stories) {
			if (max > 0 && send.size() >= max)
				break;
			if (s.id > known)
				send.add(s);
			top = Math.max(top, s.id);
		}
		// every channel carries a token: the client stores it with the feed
		sb.append("<channel id=\"").append(f.id).append("\" token=\"").append(Math.max(top, 0)).append("\"")
				.append(known < 0 ? " exact=\"1\">" : ">");
		StringBuilder ids = new StringBuilder();
		for (Story s : send) {
			sb.append("<item id=\"").append(s.id).append("\" paid=\"").append(s.paid ? 1 : 0).append("\"><title h=\"t").append(s.id).append("\">")
					.append(esc(s.title)).append("</title><link>").append(esc(s.link.isEmpty() ? base + "/story/" + s.id : s.link))
					.append("</link><author>").append(esc(s.author)).append("</author><date>").append(s.date)
					.append("</date><description>").append(esc(s.summary)).append("</description>");
			if (s.image.length() > 0)
				sb.append("<enclosure t=\"image/jpeg\" u=\"").append(base).append("/img/").append(s.image).append("\">")
						.append(esc(s.caption)).append("</enclosure>");
			for (String shot : s.shots.isEmpty() ? new String[0] : s.shots.split(","))
				sb.append("<enclosure t=\"image/jpeg\" u=\"").append(base).append("/img/").append(shot).append("\"></enclosure>");
			if (s.video.length() > 0)
				sb.append("<enclosure t=\"video/mp4\" u=\"").append(base).append("/video/").append(s.id).append("\"></enclosure>");
			sb.append("</item>");
			ids.append(ids.length() > 0 ? "," : "").append(s.id);
		}
		if (known < 0)
			sb.append("<articles>").append(ids).append("</articles>");
		sb.append("</channel>");
	}

	// ---------------------------------------------------------------- 307, 309 Twitter and Delicious

	private Reply share(Request req, String service) {
		String user = req.get("duser");
		String password = shareAccounts.get(service + ":" + user);
		if (password == null || !password.equals(req.get("dpw")))
			return Reply.xml("<response><error>Invalid " + (service.equals("twitter") ? "Twitter" : "Delicious")
					+ " user name or password</error></response>");
		if ("1".equals(req.get("test")))
			return Reply.xml("<response><message>Credentials verified</message></response>");
		String text = service.equals("twitter") ? req.get("message")
				: req.get("title") + " " + req.get("url") + " [" + req.get("tag") + "] " + req.get("notes");
		// Nothing reaches Twitter or Delicious here: the text is only appended to posts, where a
		// test can read it back, unlike the real services, which publish the tweet or save the
		// bookmark to the user's account.
		posts.add(service + " " + user + ": " + text);
		return Reply.xml("<response><message>Posted</message></response>");
	}

	// ---------------------------------------------------------------- 320, 321, 308 Facebook

	/** The session starts when the user allows the app on the sign-in page. */
	private Reply facebook(Request req) {
		String user = req.get("user");
		if (req.get("perms") != null)
			return Reply.xml("<fb><facebookauth url=\"" + base + "/facebook/login?user=" + user + "\"/></fb>");
		if (req.get("key") != null) {
			String session = fbSessions.get(user);
			return Reply.xml(session == null ? "<fb><error>The app was not allowed</error></fb>" : "<fb><message>" + session + "</message></fb>");
		}
		if (req.get("sess") == null || !req.get("sess").equals(fbSessions.get(user)))
			return Reply.xml("<fb><error>Session expired</error></fb>");
		// Nothing goes to Facebook either: the wall post is only recorded in posts, while Facebook
		// would publish it on the user's wall.
		posts.add("facebook " + user + ": " + req.get("title") + " " + req.get("url"));
		return Reply.xml("<fb><message>Posted to your wall</message></fb>");
	}

	private Reply facebookPage(Request req) {
		String user = req.get("user");
		String html;
		if (req.path.equals("/facebook/login"))
			html = "<p>Allow the app to post to your wall?</p><a href=\"/facebook/perms?user=" + esc(user)
					+ "\">Allow</a> <a href=\"/facebook/cancel\">Cancel</a>";
		else if (req.path.equals("/facebook/perms")) {
			// Opening the Allow link alone grants a session here, with no Facebook sign-in, while
			// Facebook lets only a signed-in user allow an app.
			fbSessions.put(user, "session_key=sk-" + user + "-" + (fbSessions.size() + 1) + ";uid=" + user + ";expires=0");
			html = "<p>Allowed.</p>";
		} else
			html = "<p>Not allowed.</p>";
		Reply r = new Reply();
		r.type = "text/html; charset=UTF-8";
		r.body = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	// ---------------------------------------------------------------- 312 ads

	/** Serves the next ad of ads.xml, one a request, or records a view or click report. */
	private Reply ad(Request req) {
		if ("1".equals(req.get("noad"))) {
			String type = req.get("type");
			adReports.add(type.substring(0, type.indexOf(',')) + " " + req.get("report") + " " + req.get("tab"));
			return Reply.xml("<ads/>");
		}
		StringBuilder sb = new StringBuilder("<ads>");
		Element a = ads.get(adsServed++ % ads.size());
		sb.append("<ad end=\"").append(a.getAttribute("end")).append("\"><img src=\"").append(base).append("/img/")
				.append(a.getAttribute("image")).append("\"/><link>").append(base).append("/adclick/").append(a.getAttribute("id"))
				.append("</link><text>").append(esc(a.getAttribute("text"))).append("</text><alttext>")
				.append(esc(a.getAttribute("alttext"))).append("</alttext><audit>").append(base).append("/adaudit/")
				.append(a.getAttribute("id")).append("</audit><report>").append(esc(a.getAttribute("report"))).append("</report></ad>");
		return Reply.xml(sb.append("</ads>").toString());
	}

	// ---------------------------------------------------------------- URL shortener

	/** Gives each long address a short one on this server, and remembers it. */
	private Reply shorten(Request req) {
		String longUrl = req.get("longUrl");
		if (!shortened.contains(longUrl))
			shortened.add(longUrl);
		String json = "{\"results\":{" + "\"" + longUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + ":{\"shortUrl\":\"" + base + "/s/"
				+ (shortened.indexOf(longUrl) + 1) + "\"}}}";
		Reply r = new Reply();
		r.type = "application/json";
		r.body = json.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private Reply redirect(String path) {
		int n = Integer.parseInt(path.substring(3)) - 1;
		if (n < 0 || n >= shortened.size())
			return Reply.status(404);
		Reply r = Reply.status(302);
		r.location = shortened.get(n);
		return r;
	}

	// ---------------------------------------------------------------- 318 video

	/** The stream location of a story's video. */
	private Reply video(String storyId) {
		Story s = storiesByLink.get(base + "/story/" + storyId);
		if (s == null || s.video.length() == 0)
			return Reply.xml("<video><error>video not found</error></video>");
		return Reply.xml("<video><media location=\"" + base + "/media/" + s.video + "\"/></video>");
	}

	// ---------------------------------------------------------------- 311 stock quotes

	private static final String STOCKS = "stocks";

	/** A quote per symbol of the list, and an Unknown item for each symbol asked for that has none. */
	private void stockChannel(StringBuilder sb, Feed f, List<String> unknown) {
		sb.append("<channel id=\"").append(f.id).append("\" token=\"q").append(f.symbols.size()).append("\" exact=\"1\">");
		StringBuilder ids = new StringBuilder();
		for (String sym : f.symbols) {
			Element q = quotes.get(sym);
			String d = "Last: <b>" + q.getAttribute("price") + "</b><br/>Open: <b>" + q.getAttribute("open")
					+ "</b><br/>Change: <b>" + q.getAttribute("change") + "</b><br/>Percent: <b>" + q.getAttribute("percent")
					+ "</b><br/>High: <b>" + q.getAttribute("high") + "</b><br/>Low: <b>" + q.getAttribute("low")
					+ "</b><br/>52-week range: <b>" + q.getAttribute("range") + "</b><br/>Volume: <b>" + q.getAttribute("volume")
					+ "</b><br/>Avg. Volume: <b>" + q.getAttribute("avgvolume") + "</b><br/>Dividend Per Share: <b>"
					+ q.getAttribute("dividend") + "</b>";
			sb.append("<item id=\"").append(sym).append("\"><title>").append(esc(q.getAttribute("company"))).append(" (").append(sym)
					.append(") ").append(q.getAttribute("price")).append(" ").append(q.getAttribute("change")).append("</title><link>")
					.append(base).append("/quote/").append(sym).append("</link><date>").append(quoteDate).append("</date><description>")
					.append(esc(d)).append("</description>");
			Story related = storiesByLink.get(base + "/story/" + q.getAttribute("related"));
			if (related != null)
				sb.append("<enclosure t=\"text/html\" u=\"").append(base).append("/story/").append(related.id).append("\">")
						.append(esc(related.title)).append("</enclosure>");
			sb.append("</item>");
			ids.append(ids.length() > 0 ? "," : "").append(sym);
		}
		for (String sym : unknown) {
			sb.append("<item id=\"").append(esc(sym)).append("\"><title>Unknown (").append(esc(sym)).append(") N/A N/A</title><date>")
					.append(quoteDate).append("</date><description></description></item>");
			ids.append(ids.length() > 0 ? "," : "").append(esc(sym));
		}
		sb.append("<articles>").append(ids).append("</articles></channel>");
	}

	// ---------------------------------------------------------------- 316 full text

	private Reply content(Request req) {
		if (authenticate(req) == null)
			return Reply.status(403);
		Story s = storiesByLink.get(req.get("url"));
		Reply r = new Reply();
		r.type = "text/html; charset=UTF-8";
		if (s == null)
			r.body = "FULL_STORY_ERROR".getBytes(StandardCharsets.UTF_8);
		else if (req.get("title") != null)
			r.body = ("<b>" + esc(s.title) + "</b><br/>" + s.date + " DT<br/><br/>" + s.text).getBytes(StandardCharsets.UTF_8);
		else
			r.body = ("<html><body><h1>" + esc(s.title) + "</h1>" + s.text + "</body></html>").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	// ---------------------------------------------------------------- 306 images

	private Reply image(Request req) throws IOException {
		if (authenticate(req) == null)
			return Reply.status(403);
		String url = req.get("url");
		String prefix = base + "/img/";
		File f = url.startsWith(prefix) ? new File(dataDir, "img/" + url.substring(prefix.length())) : null;
		BufferedImage src = f != null && f.isFile() ? ImageIO.read(f) : null;
		if (src == null)
			return Reply.xml("<response><error>image not found</error></response>");
		int w = Integer.parseInt(req.get("w"));
		int h = Integer.parseInt(req.get("h"));
		double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
		int tw = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int th = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(src, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(out, "jpeg", bo);
		return Reply.xml("<response><image>" + Base64.getEncoder().encodeToString(bo.toByteArray()) + "</image></response>");
	}
}
