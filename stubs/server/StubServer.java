/*
 * Stand-in for the app's server, written for local runs and tests. It serves the REST/XML actions
 * the app's network code uses, plus its csassets, banner, static and media URLs, from
 * catalogue.xml, over HTTP and HTTPS (JDK com.sun.net.httpserver, self-signed key made by keytool).
 *
 * Start from Java: StubServer.start(httpPort, httpsPort) (0 = any free port), stop() at the end.
 * Start from a shell: bash stubs/server/run.sh [httpPort] [httpsPort].
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import server.Catalogue.Node;

public final class StubServer {
	public static final String API_PATH = "/api/rest/3.0/";
	static final String SYSTEM_USER = "app_context_system";
	static final String ZENVERIA = Catalogue.ZENVERIA;
	private static final String PASS = "changeit";
	private static final Set<String> SECURE_ACTIONS = new HashSet<String>(Arrays.asList(
			"Zenveria.ContentSources.BindUser", "Zenveria.ContentSources.AuthenticateDeviceForSource",
			"Zenveria.ContentSources.AuthenticateUserForSource"));
	/** Catalogue attributes that are the server's own and never sent. */
	private static final Set<String> INTERNAL = new HashSet<String>(Arrays.asList(
			"default", "bindings", "virtual", "ref"));
	/** Item attributes sent whatever includeAttributes asks for. */
	private static final Set<String> ALWAYS = new HashSet<String>(Arrays.asList(
			"slug", "docType", "channelSlug", "downloadModel", "price", "currency", "purchaseUrl", "role"));

	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool;
	private final String base, secureBase;
	private final File trustStore, certPem;
	private final Catalogue cat;
	private final MediaFiles media;
	private final String appId = System.getProperty("zenveria.stub.appId", "zenveria-android");
	private final String secret = System.getProperty("zenveria.stub.sharedSecret", "zenveria-secret");
	private final boolean checkSig = !"false".equalsIgnoreCase(System.getProperty("zenveria.stub.checkSig"));
	private final SecureRandom random = new SecureRandom();

	// State, guarded by this.
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Device> tokens = new HashMap<String, Device>();
	/** Token ids issued by every server in this JVM: an app that outlives a server signs with them. */
	private static final Set<String> issuedIds = new HashSet<String>();
	private static int nextTokenId = 100;
	/** Account name to subscribed slug to "show" or "episode": the account's "My channels". */
	private final Map<String, Map<String, String>> subscriptions = new HashMap<String, Map<String, String>>();
	private final Map<String, String> favorites = new HashMap<String, String>();
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();
	private final Map<String, Integer> bookmarks = new HashMap<String, Integer>();
	private final Set<String> purchased = new HashSet<String>();
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> impressions = new ArrayList<Map<String, String>>();

	/** What the server keeps per device id (thirdPartyUserId). */
	static final class Device {
		final String id;
		final Set<String> sources = new LinkedHashSet<String>();
		/** Source slug to bound account to whether it is authenticated (PIN given this session). */
		final Map<String, Map<String, Boolean>> bound = new HashMap<String, Map<String, Boolean>>();
		final Set<String> authenticatedSources = new HashSet<String>();
		final Set<String> tokenIds = new HashSet<String>();
		String assocCode;

		Device(String id) {
			this.id = id;
		}

		Map<String, Boolean> bound(String source) {
			Map<String, Boolean> m = bound.get(source);
			if (m == null)
				bound.put(source, m = new LinkedHashMap<String, Boolean>());
			return m;
		}
	}

	/** A refusal, sent as {@code <response status="fail"><err code message/></response>}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One API request: raw query values (as signed) and their decoded forms. */
	final class Call {
		final String action;
		final Map<String, String> raw;
		final boolean secure;
		Device device;

		Call(String action, Map<String, String> raw, boolean secure) {
			this.action = action;
			this.raw = raw;
			this.secure = secure;
		}

		String p(String key) {
			String v = raw.get(key);
			return v == null ? null : decode(v);
		}

		String p(String key, String def) {
			String v = p(key);
			return v == null || v.length() == 0 ? def : v;
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(p(key, "" + def).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** user_context, with null, "null" and "" meaning the system user. */
		String user() {
			String u = p("user_context");
			return u == null || u.length() == 0 || u.equals("null") ? SYSTEM_USER : u;
		}

		/** source, with a missing one or the app's literal "null" meaning __zenveria__. */
		String source() {
			String s = p("source", ZENVERIA);
			return s.equals("null") ? ZENVERIA : s;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Start and stop

	/** Starts on 127.0.0.1; 0 picks a free port. */
	public static StubServer start(int httpPort, int httpsPort) throws IOException {
		return start(httpPort, httpsPort, null);
	}

	public static StubServer start(int httpPort, int httpsPort, File catalogue) throws IOException {
		File root = findProjectRoot();
		if (catalogue == null) {
			String p = System.getProperty("zenveria.stub.catalogue");
			catalogue = p != null ? new File(p) : new File(root != null ? root : new File("."), "stubs/server/catalogue.xml");
		}
		String d = System.getProperty("zenveria.stub.dir");
		File dir = d != null ? new File(d) : new File(root != null ? root : new File("."), "target/stub-server");
		return new StubServer(httpPort, httpsPort, catalogue.getAbsoluteFile(), dir.getAbsoluteFile());
	}

	private static StubServer shared;

	/**
	 * One server per JVM on free ports, started on first use, with the app's system properties
	 * (URLs and trust store) set; for tests that run before NetworkManager is loaded.
	 */
	public static synchronized StubServer shared() throws IOException {
		if (shared == null) {
			shared = start(0, 0);
			shared.applyAppSystemProperties();
			shared.trustInThisJvm();
			Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
		}
		return shared;
	}

	private StubServer(int httpPort, int httpsPort, File catalogueFile, File dir) throws IOException {
		ensureKeys(dir);
		this.trustStore = new File(dir, "truststore.jks");
		this.certPem = new File(dir, "cert.pem");
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		try {
			https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext(new File(dir, "keystore.p12"))));
			base = "http://127.0.0.1:" + http.getAddress().getPort();
			secureBase = "https://127.0.0.1:" + https.getAddress().getPort();
			cat = Catalogue.load(catalogueFile, base);
		} catch (IOException | RuntimeException e) {
			http.stop(0);
			pool.shutdownNow();
			throw e;
		}
		media = new MediaFiles(cat.files);
		media.generateAll();
		http.createContext("/", ex -> handle(ex, false));
		https.createContext("/", ex -> handle(ex, true));
		http.setExecutor(pool);
		https.setExecutor(pool);
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	// ------------------------------------------------------------------------------------------
	// Addresses and settings for the app

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT (no trailing slash); media and image URLs start with it. */
	public String getBaseUrl() {
		return base;
	}

	public String getSecureBaseUrl() {
		return secureBase;
	}

	/** Value for NetworkManager.PREFIX (system property zenveria.api). */
	public String getApiUrl() {
		return base + API_PATH;
	}

	/** Value for NetworkManager.PREFIX_SECURE (zenveria.api.secure). */
	public String getSecureApiUrl() {
		return secureBase + API_PATH;
	}

	/** Value for NetworkManager.CSASSETS_HEADER (zenveria.csassets). */
	public String getCsassetsUrl() {
		return base + "/csassets/";
	}

	/** Value for NetworkManager.BANNER_TEXT_COLOR_URL (zenveria.banners). */
	public String getBannersUrl() {
		return base + "/banners/";
	}

	/** Value for NetworkManager.STATIC_URL_STARTUP_1 (zenveria.static). */
	public String getStaticUrl() {
		return base + "/static/android/configs/";
	}

	public File getTrustStore() {
		return trustStore;
	}

	public File getCertificatePem() {
		return certPem;
	}

	/** The system properties the app's JVM needs to use this server. */
	public Map<String, String> getAppSystemProperties() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("zenveria.api", getApiUrl());
		m.put("zenveria.api.secure", getSecureApiUrl());
		m.put("zenveria.csassets", getCsassetsUrl());
		m.put("zenveria.banners", getBannersUrl());
		m.put("zenveria.static", getStaticUrl());
		m.put("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		m.put("javax.net.ssl.trustStorePassword", PASS);
		m.put("javax.net.ssl.trustStoreType", "JKS");
		return m;
	}

	public void applyAppSystemProperties() {
		for (Map.Entry<String, String> e : getAppSystemProperties().entrySet())
			System.setProperty(e.getKey(), e.getValue());
	}

	/** Makes HttpsURLConnection in this JVM trust the server's key (even after SSL was first used). */
	public void trustInThisJvm() throws IOException {
		try {
			KeyStore ts = KeyStore.getInstance("JKS");
			try (InputStream in = Files.newInputStream(trustStore.toPath())) {
				ts.load(in, PASS.toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(ctx);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Writes the app's system properties and the ports as key=value lines. */
	public void writeUrls(File file) throws IOException {
		StringBuilder sb = new StringBuilder("# stand-in server addresses, written at start\n");
		for (Map.Entry<String, String> e : getAppSystemProperties().entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		sb.append("stub.base=").append(base).append('\n');
		sb.append("stub.secureBase=").append(secureBase).append('\n');
		sb.append("stub.httpPort=").append(getHttpPort()).append('\n');
		sb.append("stub.httpsPort=").append(getHttpsPort()).append('\n');
		sb.append("stub.certPem=").append(certPem.getAbsolutePath()).append('\n');
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	// ------------------------------------------------------------------------------------------
	// For tests: what was recorded, and the steps done outside the app

	/** Every API request, decoded, with "_action" and (once known) "_device" added. */
	public synchronized List<Map<String, String>> getRequests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	/** Every request for a media, image, PDF or page file: "path", and "Range" when it asked for one. */
	public List<Map<String, String>> getFileRequests() {
		return media.requests();
	}

	/** Accepted PostAction requests, decoded, with "_device". */
	public synchronized List<Map<String, String>> getActions() {
		return new ArrayList<Map<String, String>>(actions);
	}

	/** Accepted PostImpression requests, decoded, with "_device". */
	public synchronized List<Map<String, String>> getImpressions() {
		return new ArrayList<Map<String, String>>(impressions);
	}

	/** Marks premium content (ppvModel) as bought; it then reports isPurchased="true" and its full url. */
	public synchronized void setPurchased(String slug, boolean bought) {
		if (bought)
			purchased.add(slug);
		else
			purchased.remove(slug);
	}

	/**
	 * Does what a user does on the web site with a code from GetUserAssociationCode: binds the
	 * account to that device for __zenveria__. False if no device holds the code.
	 */
	public synchronized boolean associate(String code, String accountName) {
		if (!cat.accounts.containsKey(accountName))
			return false;
		for (Device d : devices.values()) {
			if (code != null && code.equalsIgnoreCase(d.assocCode)) {
				d.bound(ZENVERIA).put(accountName, true);
				d.assocCode = null;
				return true;
			}
		}
		return false;
	}

	/** Slugs the account has subscribed to (its "My channels"), with "show" or "episode". */
	public synchronized Map<String, String> getSubscriptions(String accountName) {
		return new LinkedHashMap<String, String>(subs(accountName));
	}

	/** Accounts bound to a device for a source. */
	public synchronized Set<String> getBoundUsers(String deviceId, String source) {
		Device d = devices.get(deviceId);
		return d == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(d.bound(source).keySet());
	}

	/** Sources attached to a device (null if the device never asked for a token). */
	public synchronized Set<String> getDeviceSources(String deviceId) {
		Device d = devices.get(deviceId);
		return d == null ? null : new LinkedHashSet<String>(d.sources);
	}

	// ------------------------------------------------------------------------------------------
	// HTTP

	private volatile boolean reachable = true;
	private volatile boolean filesMoved;

	/** While false, every request is dropped unanswered, as by a server that can't be reached. */
	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	/** While true, a media file answers 302 with a relative Location, /moved/media/..., that serves it. */
	public void setFilesMoved(boolean moved) {
		filesMoved = moved;
	}

	/** While true, files are served whole (200) whatever Range a request asks for. */
	public void setRangesIgnored(boolean ignored) {
		media.rangesIgnored = ignored;
	}

	/** While true, files are sent in chunked encoding, without Content-Length. */
	public void setChunked(boolean chunked) {
		media.chunked = chunked;
	}

	private void handle(HttpExchange ex, boolean secure) throws IOException {
		if (!reachable) {
			ex.close();
			return;
		}
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith(API_PATH)) {
				String action = path.substring(API_PATH.length());
				send(ex, 200, "text/xml; charset=utf-8", api(action, query, secure));
			} else if (path.startsWith("/csassets/") || path.startsWith("/banners/")) {
				String[] parts = path.split("/");
				if (parts.length == 4 && parts[3].equals("defaultDeviceSettings.xml")) {
					String xml = deviceSettings(decode(parts[2]));
					send(ex, xml == null ? 404 : 200, "text/xml; charset=utf-8", xml == null ? "" : xml);
				} else if (!media.serve(ex, path)) {
					send(ex, 404, "text/plain", "not found\n");
				}
			} else if (path.startsWith("/static/android/configs/") && path.endsWith("/startup.txt")) {
				String slug = decode(path.substring("/static/android/configs/".length(), path.length() - "/startup.txt".length()));
				Node s = cat.sources.get(slug);
				Node st = s == null ? null : s.child("startup");
				send(ex, s == null ? 404 : 200, "text/plain; charset=utf-8", st == null ? "" : st.text + "\n");
			} else if (path.startsWith("/redirect/")) {
				ex.getResponseHeaders().set("Location", base + path.substring("/redirect".length())
						+ (query == null ? "" : "?" + query));
				ex.sendResponseHeaders(302, -1);
			} else if (path.equals("/stub/associate")) {
				Map<String, String> q = parseQuery(query);
				boolean ok = associate(decode(q.get("code")), decode(q.get("accountName")));
				send(ex, ok ? 200 : 404, "text/plain", ok ? "ok\n" : "unknown code or account\n");
			} else if (filesMoved && path.startsWith("/media/")) {
				ex.getResponseHeaders().set("Location", "/moved" + path);
				ex.sendResponseHeaders(302, -1);
			} else if (!media.serve(ex, path.startsWith("/moved/") ? path.substring("/moved".length()) : path)) {
				send(ex, 404, "text/plain", "not found\n");
			}
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "server error: " + e + "\n");
			} catch (IOException | RuntimeException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 || "HEAD".equals(ex.getRequestMethod()) ? -1 : b.length);
		if (b.length > 0 && !"HEAD".equals(ex.getRequestMethod())) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
	}

	/** Splits a raw query into raw values, keeping them undecoded as the signature needs. */
	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (rawQuery == null)
			return m;
		for (String part : rawQuery.split("&")) {
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			m.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
		}
		return m;
	}

	static String decode(String v) {
		if (v == null)
			return null;
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v; // values the app leaves unencoded may hold a stray '%'
		}
	}

	/** defaultDeviceSettings.xml of a source, or null for an unknown source. */
	private String deviceSettings(String slug) {
		Node s = cat.sources.get(slug);
		if (s == null)
			return null;
		Node set = s.child("settings");
		Map<String, String> def = new LinkedHashMap<String, String>(), dyn = new LinkedHashMap<String, String>();
		if (set != null)
			for (Map.Entry<String, String> e : set.a.entrySet())
				(e.getKey().startsWith("autoPreload") ? def : dyn).put(e.getKey(), e.getValue());
		Xml x = new Xml(false).open("deviceSettings", null);
		x.empty("defaultDeviceSettings", def).empty("dynamicDeviceSettings", dyn);
		return x.close("deviceSettings").toString();
	}

	// ------------------------------------------------------------------------------------------
	// API

	synchronized String api(String action, String rawQuery, boolean secure) {
		Call c = new Call(action, parseQuery(rawQuery), secure);
		Map<String, String> rec = new LinkedHashMap<String, String>();
		rec.put("_action", action);
		for (Map.Entry<String, String> e : c.raw.entrySet())
			if (!e.getKey().equals("call_sig"))
				rec.put(e.getKey(), decode(e.getValue()));
		requests.add(rec);
		try {
			if (!appId.equals(c.p("app_id")))
				throw new Fail(401, "unknown app_id");
			if (SECURE_ACTIONS.contains(action) && !secure)
				throw new Fail(403, "this action needs https");
			if (action.equals("Zenveria.Authentication.GetToken"))
				return getToken(c);
			c.device = tokens.get(c.p("token", ""));
			if (c.device == null)
				throw new Fail(401, "invalid token");
			rec.put("_device", c.device.id);
			boolean impression = action.equals("Zenveria.Experience.PostImpression");
			if (!impression)
				checkSignature(c, c.device.tokenIds);
			else if (!signatureMatches(c, withEmpty(issuedIds)))
				// an impression whose signature matches no token id this server issued is
				// taken, but marked
				rec.put("_sig", "unverified");
			String xml = dispatch(c);
			if (xml == null)
				throw new Fail(404, "unknown action " + action);
			if (action.equals("Zenveria.Experience.PostAction"))
				actions.add(rec);
			if (impression)
				impressions.add(rec);
			return xml;
		} catch (Fail f) {
			return new Xml(false).open("response", attrs("status", "fail"))
					.empty("err", attrs("code", "" + f.code, "message", f.getMessage())).close("response").toString();
		}
	}

	private String dispatch(Call c) {
		switch (c.action) {
			case "Zenveria.Authentication.GetUserAssociationCode":
				return getAssociationCode(c);
			case "Zenveria.ContentSources.GetContentSources":
				return listSources(c, c.device.sources);
			case "Zenveria.ContentSources.Browse":
				return listSources(c, browsable());
			case "Zenveria.ContentSources.AddContentSource":
				return addSource(c);
			case "Zenveria.ContentSources.RemoveContentSource":
				return removeSource(c);
			case "Zenveria.ContentSources.AuthenticateDeviceForSource":
				return authenticateDevice(c);
			case "Zenveria.ContentSources.AuthenticateUserForSource":
				return authenticateUser(c);
			case "Zenveria.ContentSources.GetBoundUsers":
				return boundUsers(c);
			case "Zenveria.ContentSources.BindUser":
				return bindUser(c);
			case "Zenveria.ContentSources.UnbindUser":
				return unbindUser(c);
			case "Zenveria.Shows.GetShowInfo":
				return showInfo(c);
			case "Zenveria.Episodes.GetEpisodeInfo":
				return episodeInfo(c);
			case "Zenveria.Experience.PostAction":
				return postAction(c);
			case "Zenveria.Experience.PostImpression":
				return ok().end();
			case "Zenveria.Shows.AddFavoriteShow":
			case "Zenveria.Episodes.AddFavoriteEpisode":
			case "Zenveria.Shows.RemoveFavoriteShow":
			case "Zenveria.Episodes.RemoveFavoriteEpisode":
			case "Zenveria.Shows.AddShowRating":
			case "Zenveria.Shows.RemoveShowRating":
			case "Zenveria.Episodes.AddEpisodeRating":
			case "Zenveria.Episodes.RemoveEpisodeRating":
				return favoriteOrRating(c);
			case "Zenveria.Search.Query":
				return search(c);
			case "Zenveria.Subscriptions.Subscribe":
			case "Zenveria.Subscriptions.Unsubscribe":
				return subscription(c);
			case "Zenveria.Channels.GetChannel":
				return channel(c);
			default:
				return null;
		}
	}

	// --- tokens and signatures

	private String getToken(Call c) {
		String deviceId = c.p("thirdPartyUserId", "");
		if (deviceId.length() == 0)
			throw new Fail(400, "thirdPartyUserId missing");
		// signed with the app's previous token id, or "" on its first request
		checkSignature(c, withEmpty(issuedIds));
		Device d = devices.get(deviceId);
		if (d == null) {
			devices.put(deviceId, d = new Device(deviceId));
			for (Node s : cat.sources.values())
				if (s.is("default") && !s.is("virtual"))
					d.sources.add(s.slug());
		}
		// a new session: PIN log-ins have to be given again
		for (Map.Entry<String, Map<String, Boolean>> e : d.bound.entrySet())
			for (Map.Entry<String, Boolean> u : e.getValue().entrySet())
				if (cat.needsPin(e.getKey(), u.getKey()))
					u.setValue(false);
		String id;
		synchronized (issuedIds) {
			id = "" + nextTokenId++;
			issuedIds.add(id);
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		String token = hex(b);
		tokens.put(token, d);
		d.tokenIds.add(id);
		requests.get(requests.size() - 1).put("_device", d.id);
		// the app takes the text of the token element as the token
		return ok().open("token", attrs("id", id)).text(token).close("token").end();
	}

	private static Set<String> withEmpty(Collection<String> ids) {
		Set<String> s;
		synchronized (issuedIds) {
			s = new HashSet<String>(ids);
		}
		s.add("");
		return s;
	}

	/**
	 * call_sig = lower-case hex MD5 of (shared secret + token id + the raw values of all other
	 * parameters in key order, without app_id, token and call_sig).
	 */
	private void checkSignature(Call c, Collection<String> tokenIds) {
		if (checkSig && c.raw.get("call_sig") == null)
			throw new Fail(401, "call_sig missing");
		if (!signatureMatches(c, tokenIds))
			throw new Fail(401, "bad call_sig");
	}

	private boolean signatureMatches(Call c, Collection<String> tokenIds) {
		String sig = c.raw.get("call_sig");
		if (!checkSig)
			return true;
		if (sig == null)
			return false;
		StringBuilder values = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(c.raw).entrySet()) {
			String k = e.getKey();
			if (!k.equals("app_id") && !k.equals("token") && !k.equals("call_sig"))
				values.append(e.getValue());
		}
		for (String id : tokenIds)
			if (md5(secret + id + values).equalsIgnoreCase(sig))
				return true;
		return false;
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private String getAssociationCode(Call c) {
		Device d = c.device;
		if (d.assocCode == null) {
			String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++)
				sb.append(letters.charAt(random.nextInt(letters.length())));
			d.assocCode = sb.toString();
		}
		return ok().open("code", attrs("value", d.assocCode)).text(d.assocCode).close("code").end();
	}

	// --- content sources

	private List<String> browsable() {
		List<String> list = new ArrayList<String>();
		for (Node s : cat.sources.values())
			if (!s.is("virtual"))
				list.add(s.slug());
		return list;
	}

	private String listSources(Call c, Collection<String> slugs) {
		Xml x = ok();
		for (String slug : slugs)
			writeSource(x, cat.sources.get(slug), c.device);
		return x.end();
	}

	private void writeSource(Xml x, Node s, Device d) {
		Map<String, String> m = copy(s.a);
		m.put("authenticated", "" + (!s.is("requiresAuthentication") || d.authenticatedSources.contains(s.slug())));
		x.open("contentSource", m);
		for (String b : cat.bindings(s))
			x.empty("bindingMethod", attrs("type", b));
		x.close("contentSource");
	}

	private String addSource(Call c) {
		String code = c.p("code", "");
		for (Node s : cat.sources.values()) {
			if (!s.is("virtual") && code.equalsIgnoreCase(s.get("mcode"))) {
				c.device.sources.add(s.slug());
				Xml x = ok();
				writeSource(x, s, c.device);
				return x.end();
			}
		}
		throw new Fail(404, "unknown code");
	}

	private String removeSource(Call c) {
		String src = c.source();
		if (!c.device.sources.remove(src))
			throw new Fail(404, "content source not added");
		c.device.bound.remove(src);
		c.device.authenticatedSources.remove(src);
		return ok().end();
	}

	/** The catalogue source, which must be __zenveria__ or attached to the device. */
	private Node attached(Device d, String src) {
		Node s = cat.sources.get(src);
		if (s == null)
			throw new Fail(404, "unknown content source " + src);
		if (!s.is("virtual") && !d.sources.contains(src))
			throw new Fail(403, "content source not added to this device");
		return s;
	}

	/** The account, if the password is right and it may be used with the source. */
	private Node account(String name, String password, String src) {
		Node a = name == null ? null : cat.accounts.get(name);
		if (a == null || password == null || !password.equals(a.get("password")))
			throw new Fail(401, "invalid account name or password");
		if (!cat.accountAllowed(a, src))
			throw new Fail(403, "account has no access to " + src);
		return a;
	}

	private String authenticateDevice(Call c) {
		String src = c.source();
		attached(c.device, src);
		account(c.p("username"), c.p("password"), src);
		c.device.authenticatedSources.add(src);
		return ok().end();
	}

	private String bindUser(Call c) {
		String src = c.source();
		Node s = attached(c.device, src);
		if (!s.is("virtual") && !s.is("supportsUserBindings"))
			throw new Fail(403, "source does not bind users");
		Node a = account(c.p("accountName"), c.p("password"), src);
		if (cat.needsPin(src, a.get("name"))) {
			String pin = c.p("pin");
			if (pin == null || pin.length() == 0)
				throw new Fail(401, "PIN required");
			if (!pin.equals(a.get("pin")))
				throw new Fail(401, "wrong PIN");
		}
		c.device.bound(src).put(a.get("name"), true);
		return ok().end();
	}

	private String unbindUser(Call c) {
		if (c.device.bound(c.source()).remove(c.p("accountName", "")) == null)
			throw new Fail(404, "user not bound");
		return ok().end();
	}

	private String authenticateUser(Call c) {
		String src = c.source(), name = c.p("accountName", "");
		Map<String, Boolean> bound = c.device.bound(src);
		if (!bound.containsKey(name))
			throw new Fail(403, "user not bound");
		Node a = cat.accounts.get(name);
		if (a == null || a.get("pin") == null || !a.get("pin").equals(c.p("pin")))
			throw new Fail(403, "bad pin");
		bound.put(name, true);
		return ok().end();
	}

	private String boundUsers(Call c) {
		String src = c.p("contentSources", "");
		if (!cat.sources.containsKey(src))
			throw new Fail(404, "unknown content source " + src);
		Xml x = ok().open("contentSource", attrs("slug", src));
		boolean first = true;
		for (Map.Entry<String, Boolean> u : c.device.bound(src).entrySet()) {
			boolean pin = cat.needsPin(src, u.getKey());
			x.empty("user", attrs("accountName", u.getKey(), "isDefault", "" + first, "requiresAuthentication", "" + pin,
					"authenticated", "" + u.getValue(), "authenticationModel", pin ? "Pin" : "None"));
			first = false;
		}
		return x.close("contentSource").end();
	}

	// --- access

	private static boolean system(String user) {
		return SYSTEM_USER.equals(user);
	}

	private void requireUser(Device d, String src, String user) {
		Boolean auth = d.bound(src).get(user);
		if (auth == null)
			throw new Fail(403, "user " + user + " is not bound to " + src + " on this device");
		if (!auth)
			throw new Fail(401, "PIN required");
	}

	/** Checks that the device and user may read the source; returns the source. */
	private Node access(Device d, String src, String user) {
		Node s = attached(d, src);
		if (s.is("requiresAuthentication") && !d.authenticatedSources.contains(src))
			throw new Fail(401, "device not authenticated for " + src);
		if (!system(user))
			requireUser(d, src, user);
		else if (!s.is("virtual") && !s.is("allowsUnboundUsers"))
			throw new Fail(401, "log in to use " + src);
		return s;
	}

	/** Whether a show or item may be shown under a source (__zenveria__ shows all open sources). */
	private boolean visible(Node n, String src, Device d) {
		if (n.source.equals(src))
			return true;
		if (!ZENVERIA.equals(src))
			return false;
		Node s = cat.sources.get(n.source);
		return s.is("allowsUnboundUsers") && (!s.is("requiresAuthentication") || d.authenticatedSources.contains(s.slug()));
	}

	// --- element attributes

	private Map<String, String> showAttrs(Node show, String user) {
		Map<String, String> m = copy(show.a);
		personal(m, show.slug(), user);
		return m;
	}

	private void personal(Map<String, String> m, String slug, String user) {
		String fav = favorites.get(user + "|" + slug);
		if (fav != null)
			m.put("favoriteType", fav);
		Integer r = ratings.get(user + "|" + slug);
		if (r != null)
			m.put("userRating", "" + r);
	}

	/** Whose bookmark: an account's follows it to every device, the system context's stays on its device. */
	private static String bookmarkKey(Device d, String user, String slug) {
		return (SYSTEM_USER.equals(user) ? d.id + "/" : "") + user + "|" + slug;
	}

	private void writeItem(Xml x, Node it, Device d, String user, Set<String> only, boolean withChannel, boolean withKids) {
		Map<String, String> m = copy(it.a);
		Node show = cat.showOf(it);
		if (it.tag.equals("episode")) {
			m.put("mediaType", cat.kind(it).equals("video") ? "Video" : "Audio");
			if (show != null) {
				m.put("showSlug", show.slug());
				m.put("showTitle", show.get("title", ""));
				if (!m.containsKey("downloadModel") && show.get("downloadModel") != null)
					m.put("downloadModel", show.get("downloadModel"));
			}
		}
		if (withChannel)
			m.put("channelSlug", cat.channelOf(it));
		boolean withheld = false;
		if (m.containsKey("ppvModel")) {
			boolean bought = purchased.contains(it.slug());
			m.put("isPurchased", "" + bought);
			// until bought, the media is the preview (previewUrl), or none: purchase required;
			// its media modes are withheld either way
			String preview = m.remove("previewUrl");
			if (!bought && preview != null)
				m.put("url", preview);
			else if (!bought)
				m.remove("url");
			withheld = !bought;
		}
		Integer bm = bookmarks.get(bookmarkKey(d, user, it.slug()));
		if (bm != null)
			m.put("bookmark", "" + bm);
		personal(m, it.slug(), user);
		if (only != null)
			m.keySet().removeIf(k -> !only.contains(k) && !ALWAYS.contains(k));
		List<Node> kids = new ArrayList<Node>();
		if (withKids)
			for (Node k : it.kids)
				if ((k.tag.equals("media") && !withheld) || k.tag.equals("format") || k.tag.equals("supportingItem"))
					kids.add(k);
		if (kids.isEmpty()) {
			x.empty(it.tag, m);
			return;
		}
		x.open(it.tag, m);
		for (Node k : kids)
			x.empty(k.tag, copy(k.a));
		x.close(it.tag);
	}

	private static boolean kindOk(Set<String> filter, String kind) {
		return filter == null || filter.contains(kind);
	}

	private static Set<String> csv(String v) {
		if (v == null || v.length() == 0 || v.equals("null"))
			return null;
		Set<String> s = new HashSet<String>();
		for (String p : v.split(","))
			s.add(p.trim());
		return s;
	}

	// --- channels

	private String channel(Call c) {
		String src = c.source(), slug = c.p("channelSlug", ""), user = c.user();
		if (slug.length() == 0)
			throw new Fail(400, "channelSlug missing");
		Set<String> filter = csv(c.p("mediaType"));
		if (filter != null) {
			Set<String> lower = new HashSet<String>();
			for (String f : filter)
				lower.add(f.toLowerCase());
			filter = lower;
		}
		Set<String> only = csv(c.p("includeAttributes"));
		boolean root = slug.equals("__root__");
		Xml x = ok(c);
		List<Node> subs = new ArrayList<Node>(), items = new ArrayList<Node>();
		if (ZENVERIA.equals(src) && !system(user)) {
			// the account's "My channels": subscribed shows as channels, subscribed episodes
			requireUser(c.device, src, user);
			Map<String, String> mine = subs(user);
			if (root) {
				x.empty("channel", attrs("slug", "__root__", "name", "My channels", "listViewHint", "list"));
				for (Map.Entry<String, String> e : mine.entrySet()) {
					if (e.getValue().equals("show") && cat.shows.containsKey(e.getKey())) {
						Node show = cat.shows.get(e.getKey());
						int n = 0;
						for (Node ep : cat.episodesOf(show))
							if (kindOk(filter, cat.kind(ep)))
								n++;
						x.empty("channel", attrs("slug", show.slug(), "name", show.get("title"),
								"imageUrl", show.get("imageUrl"), "count", "" + n));
					} else if (cat.items.containsKey(e.getKey())) {
						items.add(cat.items.get(e.getKey()));
					}
				}
			} else if ("show".equals(mine.get(slug)) && cat.shows.containsKey(slug)) {
				items.addAll(cat.episodesOf(cat.shows.get(slug)));
			} else {
				throw new Fail(404, "no channel " + slug + " in My channels");
			}
		} else {
			Node s = access(c.device, src, user);
			Node container = root ? s : cat.channels.get(src + "/" + slug);
			if (container == null)
				throw new Fail(404, "unknown channel " + slug);
			if (root) {
				Map<String, String> m = attrs("slug", "__root__", "name", s.get("title"));
				Node r = s.child("root");
				if (r != null)
					m.putAll(r.a);
				x.empty("channel", m);
			}
			for (Node ch : cat.subChannels(container)) {
				int n = cat.subChannels(ch).size();
				for (Node it : cat.includes(ch))
					if (kindOk(filter, cat.kind(it)))
						n++;
				Map<String, String> m = copy(ch.a);
				m.put("count", "" + n);
				x.empty("channel", m);
			}
			items.addAll(cat.includes(container));
		}
		List<Node> kept = new ArrayList<Node>();
		Set<Node> shows = new LinkedHashSet<Node>();
		for (Node it : items) {
			if (kindOk(filter, cat.kind(it))) {
				kept.add(it);
				if (cat.showOf(it) != null)
					shows.add(cat.showOf(it));
			}
		}
		if ("yes".equalsIgnoreCase(c.p("includeShow")))
			for (Node show : shows)
				x.empty("show", showAttrs(show, user));
		for (Node it : kept)
			writeItem(x, it, c.device, user, only, false, true);
		return x.end();
	}

	// --- shows, episodes, search

	private String showInfo(Call c) {
		String src = c.source(), user = c.user();
		Node show = cat.shows.get(c.p("showSlug", ""));
		access(c.device, src, user);
		if (show == null || !visible(show, src, c.device))
			throw new Fail(404, "unknown show");
		int n = c.i("recentEpisodes", -1);
		Xml x = ok(c).empty("show", showAttrs(show, user));
		List<Node> eps = cat.episodesOf(show);
		for (int i = 0; i < eps.size() && (n < 0 || i < n); i++)
			writeItem(x, eps.get(i), c.device, user, null, false, false);
		return x.end();
	}

	private String episodeInfo(Call c) {
		String src = c.source();
		String user = c.user();
		Node s = cat.sources.get(src);
		if (!c.raw.containsKey("user_context") && s != null && !s.is("allowsUnboundUsers"))
			for (Map.Entry<String, Boolean> u : c.device.bound(src).entrySet())
				if (u.getValue()) {
					user = u.getKey(); // the app sends no user here: a logged-in user of the device will do
					break;
				}
		Node it = cat.items.get(c.p("episodeSlug", ""));
		Node startup = s == null ? null : s.child("startup");
		// startup.txt names its item to any device, which gets the item's information before it logs in
		if (it != null && startup != null && startup.text.trim().endsWith("," + it.slug()))
			attached(c.device, src);
		else
			access(c.device, src, user);
		if (it == null || !visible(it, src, c.device))
			throw new Fail(404, "unknown episode");
		Xml x = ok(c);
		writeItem(x, it, c.device, user, null, true, true);
		if ("yes".equalsIgnoreCase(c.p("includeShow")) && cat.showOf(it) != null)
			x.empty("show", showAttrs(cat.showOf(it), user));
		return x.end();
	}

	/** searchType: shows (1, "S", "show(s)"), episodes (3, "E", "episode(s)"), else both. */
	static int searchKind(String v) {
		String s = v == null ? "" : v.trim().toLowerCase();
		if (s.equals("1") || s.equals("s") || (s.startsWith("show") && !s.contains("episode")))
			return 1;
		if (s.equals("3") || s.equals("e") || (s.startsWith("episode") && !s.contains("show")))
			return 3;
		return 2;
	}

	/** mediaType: audio (1), video (3), audio+video (2), or words; null means no filter. */
	static Set<String> searchMedia(String v) {
		String s = v == null ? "" : v.trim().toLowerCase();
		if (s.equals("1"))
			return new HashSet<String>(Arrays.asList("audio"));
		if (s.equals("3"))
			return new HashSet<String>(Arrays.asList("video"));
		if (s.equals("2") || s.equals("both") || s.equals("av"))
			return new HashSet<String>(Arrays.asList("audio", "video"));
		Set<String> set = new HashSet<String>();
		for (String p : s.split("[,+ |]")) {
			if (p.startsWith("audio"))
				set.add("audio");
			else if (p.startsWith("video"))
				set.add("video");
			else if (p.startsWith("document"))
				set.add("document");
		}
		return set.isEmpty() ? null : set;
	}

	private static boolean matches(String[] words, String... texts) {
		StringBuilder all = new StringBuilder();
		for (String t : texts)
			if (t != null)
				all.append(t.toLowerCase()).append(' ');
		for (String w : words)
			if (!all.toString().contains(w))
				return false;
		return true;
	}

	private String search(Call c) {
		String src = c.source(), user = c.user();
		access(c.device, src, user);
		String term = c.p("term", "").trim().toLowerCase();
		String[] words = term.length() == 0 ? new String[0] : term.split("\\s+");
		int kind = searchKind(c.p("searchType"));
		Set<String> media = searchMedia(c.p("mediaType"));
		int offset = Math.max(0, c.i("offset", 0)), limit = Math.max(1, Math.min(100, c.i("limit", 30)));
		List<Node> hits = new ArrayList<Node>();
		if (kind != 3) {
			List<Node> shows = new ArrayList<Node>();
			for (Node show : cat.shows.values()) {
				String k = "Video".equalsIgnoreCase(show.get("mediaType")) ? "video" : "audio";
				if (visible(show, src, c.device) && kindOk(media, k)
						&& matches(words, show.get("title"), show.get("description")))
					shows.add(show);
			}
			shows.sort((a, b) -> a.get("title", "").compareToIgnoreCase(b.get("title", "")));
			hits.addAll(shows);
		}
		if (kind != 1) {
			List<Node> items = new ArrayList<Node>();
			for (Node it : cat.items.values()) {
				Node show = cat.showOf(it);
				if (visible(it, src, c.device) && kindOk(media, cat.kind(it)) && matches(words, it.get("title"),
						it.get("description"), show == null ? null : show.get("title")))
					items.add(it);
			}
			items.sort(Catalogue.NEWEST_FIRST);
			hits.addAll(items);
		}
		Xml x = ok(c);
		for (int i = offset; i < hits.size() && i < offset + limit; i++) {
			Node n = hits.get(i);
			if (n.tag.equals("show"))
				x.empty("show", showAttrs(n, user));
			else
				writeItem(x, n, c.device, user, null, true, true);
		}
		return x.end();
	}

	// --- per-user changes

	private Map<String, String> subs(String account) {
		Map<String, String> m = subscriptions.get(account);
		if (m == null)
			subscriptions.put(account, m = new LinkedHashMap<String, String>());
		return m;
	}

	private String subscription(Call c) {
		String src = c.source(), user = c.user(), slug = c.p("slug", ""), type = c.p("subscriptionType", "");
		if (system(user))
			throw new Fail(403, "subscriptions need a bound user");
		attached(c.device, src);
		requireUser(c.device, src, user);
		if (type.equals("show") ? !cat.shows.containsKey(slug) : type.equals("episode") ? !cat.items.containsKey(slug) : true)
			throw new Fail(404, "unknown " + type + " " + slug);
		if (c.action.endsWith(".Subscribe"))
			subs(user).put(slug, type);
		else
			subs(user).remove(slug);
		return ok().end();
	}

	private String favoriteOrRating(Call c) {
		String user = c.user();
		String slug = c.action.startsWith("Zenveria.Shows.") ? c.p("showSlug", "") : c.p("episodeSlug", "");
		if (!cat.shows.containsKey(slug) && !cat.items.containsKey(slug))
			throw new Fail(404, "unknown slug " + slug);
		String key = user + "|" + slug;
		if (c.action.contains("AddFavorite"))
			favorites.put(key, "Favorite");
		else if (c.action.contains("RemoveFavorite"))
			favorites.put(key, "None");
		else if (c.action.contains("AddShowRating") || c.action.contains("AddEpisodeRating")) {
			int r = c.i("rating", 0);
			if (r < 1 || r > 5)
				throw new Fail(400, "rating must be 1 to 5");
			ratings.put(key, r);
		} else
			ratings.remove(key);
		return ok().end();
	}

	private String postAction(Call c) {
		String slug = c.p("slug"), act = c.p("action", "");
		if (slug == null)
			throw new Fail(400, "slug missing");
		String key = bookmarkKey(c.device, c.user(), slug);
		if (act.equals("end"))
			bookmarks.remove(key);
		else if (c.raw.containsKey("position"))
			bookmarks.put(key, c.i("position", 0));
		return ok().end();
	}

	// ------------------------------------------------------------------------------------------
	// XML

	private static Map<String, String> copy(Map<String, String> a) {
		Map<String, String> m = new LinkedHashMap<String, String>(a);
		m.keySet().removeAll(INTERNAL);
		return m;
	}

	static Map<String, String> attrs(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Xml ok() {
		return new Xml(false).open("response", attrs("status", "ok"));
	}

	private static Xml ok(Call c) {
		return new Xml("CRLF".equalsIgnoreCase(c.p("newlineFormat"))).open("response", attrs("status", "ok"));
	}

	/** Writes compact XML (no whitespace between elements); line breaks in values become character references. */
	static final class Xml {
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		private final boolean crlf;

		Xml(boolean crlf) {
			this.crlf = crlf;
		}

		Xml open(String tag, Map<String, String> a) {
			tag(tag, a);
			b.append('>');
			return this;
		}

		Xml empty(String tag, Map<String, String> a) {
			tag(tag, a);
			b.append("/>");
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		Xml text(String t) {
			esc(t);
			return this;
		}

		String end() {
			return close("response").toString();
		}

		private void tag(String tag, Map<String, String> a) {
			b.append('<').append(tag);
			if (a != null)
				for (Map.Entry<String, String> e : a.entrySet())
					if (e.getValue() != null) {
						b.append(' ').append(e.getKey()).append("=\"");
						esc(e.getValue());
						b.append('"');
					}
		}

		private void esc(String s) {
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				switch (ch) {
					case '&': b.append("&amp;"); break;
					case '<': b.append("&lt;"); break;
					case '>': b.append("&gt;"); break;
					case '"': b.append("&quot;"); break;
					case '\r': break;
					case '\n': b.append(crlf ? "&#13;&#10;" : "&#10;"); break;
					case '\t': b.append("&#9;"); break;
					default: b.append(ch);
				}
			}
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Keys

	private static File findProjectRoot() {
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile())
			if (new File(d, "stubs/server/catalogue.xml").isFile())
				return d;
		return null;
	}

	/**
	 * Makes, once, a self-signed key for CN=localhost (SAN ip:127.0.0.1, dns:localhost) in
	 * keystore.p12, its certificate in cert.pem and a JKS trust store holding it, with keytool.
	 */
	@SuppressWarnings("try")
	static synchronized void ensureKeys(File dir) throws IOException {
		File ks = new File(dir, "keystore.p12"), ts = new File(dir, "truststore.jks"), pem = new File(dir, "cert.pem");
		if (ks.isFile() && ts.isFile() && pem.isFile())
			return;
		dir.mkdirs();
		try (FileChannel ch = FileChannel.open(new File(dir, "keys.lock").toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE); FileLock lock = ch.lock()) {
			if (ks.isFile() && ts.isFile() && pem.isFile())
				return;
			File tmp = Files.createTempDirectory(dir.toPath(), "keys").toFile();
			File tks = new File(tmp, ks.getName()), tts = new File(tmp, ts.getName()), tpem = new File(tmp, pem.getName());
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", tks.getPath(),
					"-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", tks.getPath(), "-storetype", "PKCS12",
					"-storepass", PASS, "-file", tpem.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", tpem.getPath(), "-keystore", tts.getPath(),
					"-storetype", "JKS", "-storepass", PASS);
			for (File f : new File[] { tpem, tts, tks })
				Files.move(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			tmp.delete();
		}
	}

	private static void keytool(String... args) throws IOException {
		File kt = new File(System.getProperty("java.home"), "bin/keytool");
		List<String> cmd = new ArrayList<String>();
		cmd.add(kt.isFile() ? kt.getPath() : "keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0)
				throw new IOException("keytool " + args[0] + " failed: " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static SSLContext serverSslContext(File keystore) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keystore.toPath())) {
				ks.load(in, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Command line

	/** Arguments: [httpPort] [httpsPort] (default 8089 8443, 0 = any free port). */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		File root = findProjectRoot();
		String d = System.getProperty("zenveria.stub.dir");
		File dir = d != null ? new File(d) : new File(root != null ? root : new File("."), "target/stub-server");
		File urls = new File(dir, "urls.properties");
		dir.mkdirs();
		urls.delete();
		StubServer s = start(httpPort, httpsPort);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			s.stop();
			urls.delete();
		}));
		s.writeUrls(urls);
		System.out.println("stub server http  port " + s.getHttpPort() + "  " + s.getBaseUrl());
		System.out.println("stub server https port " + s.getHttpsPort() + "  " + s.getSecureBaseUrl());
		StringBuilder flags = new StringBuilder();
		for (Map.Entry<String, String> e : s.getAppSystemProperties().entrySet())
			flags.append(" -D").append(e.getKey()).append('=').append(e.getValue());
		System.out.println("app flags:" + flags);
		System.out.println("urls: " + urls.getAbsolutePath());
		System.out.println("READY " + s.getBaseUrl() + " " + s.getSecureBaseUrl());
		System.out.flush();
		Thread.currentThread().join();
	}
}
