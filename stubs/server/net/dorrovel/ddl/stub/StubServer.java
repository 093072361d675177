package net.dorrovel.ddl.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement server for the app's backend, answering what AppClient, HttpRequest and the other callers send.
 * Plain com.sun.net.httpserver on 127.0.0.1 with a thread pool; all data in memory (Data), loaded from
 * stubs/server/seed.json. This class holds the lifecycle, the hooks the tests use, the HTTP plumbing and
 * the non-API routes (sign-in, tokens, xAuth, certificate, downloads, share links, update package, agent
 * list); the api/* endpoints are in Api. A leading "/dct" (the wiki server) is stripped from every path.
 */
public final class StubServer {

	private final HttpServer http;
	private final ExecutorService pool;
	private final JSONObject seed;
	private final Api api = new Api(this);
	Data data;

	private StubServer(HttpServer http, ExecutorService pool, JSONObject seed) throws JSONException {
		this.http = http;
		this.pool = pool;
		this.seed = seed;
		this.data = new Data(seed);
	}

	/* ---------------------------------------------------------------- lifecycle and hooks */

	/** Starts the server on 127.0.0.1:port (0 = any free port) with the seed data. */
	public static StubServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 100);
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			final StubServer s = new StubServer(http, pool, new JSONObject(readSeed()));
			http.createContext("/", ex -> s.exchange(ex));
			http.setExecutor(pool);
			http.start();
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** e.g. "http://127.0.0.1:8765" */
	public String base() {
		return "http://127.0.0.1:" + port();
	}

	/** Reloads everything from the seed: every change and every issued token is gone. */
	public synchronized void reset() {
		try {
			data = new Data(seed);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Every access token issued to the account so far gets 401 from now on (the client then refreshes). */
	public synchronized void expireAccessTokens(String account) {
		for (Data.Token t : data.access.values()) {
			if (t.account.equals(account)) {
				t.expired = true;
			}
		}
	}

	/** Every refresh token of the account stops working (system/clientcode answers 401). */
	public synchronized void revokeRefreshTokens(String account) {
		data.refresh.values().removeIf(a -> a.equals(account));
	}

	/** The account leaves the team: api calls naming that team (an upload into it too) get 403 from now on. */
	public synchronized void leaveTeam(String account, String teamCode) {
		data.team(teamCode).members.remove(account);
	}

	/** The reply of api/mobileVersion; downloadUrl null = this server's own update package. */
	public synchronized void setVersion(String version, String downloadUrl, String updateMessage, boolean isForce) {
		try {
			data.version = new JSONObject().put("version", version).put("updateMessage", updateMessage).put("isForce", isForce);
			if (downloadUrl != null) {
				data.version.put("downloadUrl", downloadUrl);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first live resource with that title in the team (teamCode, e.g. "physics" or "alice_pan"), or null. */
	public synchronized Data.Res findByTitle(String teamCode, String title) {
		for (Data.Res r : data.res.values()) {
			if (!r.deleted && r.team.equals(teamCode) && r.title.equals(title)) {
				return r;
			}
		}
		return null;
	}

	/** Any resource by rid, deleted ones included. */
	public synchronized Data.Res resource(String rid) {
		return data.res.get(rid);
	}

	public synchronized List<Data.Share> shares(String account) {
		List<Data.Share> out = new ArrayList<Data.Share>();
		for (Data.Share s : data.shares) {
			if (s.account.equals(account)) {
				out.add(s);
			}
		}
		return out;
	}

	/** Comments written by the account, oldest first. */
	public synchronized List<Data.Comment> comments(String account) {
		List<Data.Comment> out = new ArrayList<Data.Comment>();
		for (Data.Comment c : data.comments) {
			if (c.sender.equals(account)) {
				out.add(c);
			}
		}
		return out;
	}

	/** rids the account has starred. */
	public synchronized Set<String> stars(String account) {
		Set<String> out = new TreeSet<String>();
		for (String s : data.stars) {
			if (s.startsWith(account + " ")) {
				out.add(s.substring(account.length() + 1));
			}
		}
		return out;
	}

	/** Notices ("Person" or "Monitor") addressed to the account in all teams, oldest first. */
	public synchronized List<Data.Event> notices(String account, String type) {
		return data.notices(account, null, type);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("stub server on " + s.base() + " (seed users: alice/alice123, bob/bob123)");
		Thread.currentThread().join();
	}

	private static String readSeed() throws IOException {
		String prop = System.getProperty("ddl.seed");
		if (prop != null) {
			return new String(Files.readAllBytes(new File(prop).toPath()), StandardCharsets.UTF_8);
		}
		InputStream in = StubServer.class.getResourceAsStream("/seed.json");
		if (in != null) {
			try (InputStream i = in) {
				return new String(i.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		File f = new File("stubs/server/seed.json");
		if (f.isFile()) {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		throw new IOException("seed.json not found: run from the project root or set -Dddl.seed=<path>");
	}

	/* ---------------------------------------------------------------- HTTP plumbing */

	/** One request: path without "/dct", all query/form/multipart text fields, uploaded files. */
	static final class Req {
		String method, path, rawPath, prefix, root, contentType;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final List<Multipart.Part> files = new ArrayList<Multipart.Part>();
		com.sun.net.httpserver.Headers headers;

		/** First non-empty value, or null (empty fields count as absent). */
		String p(String k) {
			for (String v : all(k)) {
				if (v != null && !v.isEmpty()) {
					return v;
				}
			}
			return null;
		}

		String p(String k, String def) {
			String v = p(k);
			return v == null ? def : v;
		}

		List<String> all(String k) {
			List<String> v = params.get(k);
			return v == null ? Collections.<String> emptyList() : v;
		}

		/** scheme://host:port/ plus "dct/" when the request came under /dct */
		String base() {
			return root + prefix;
		}

		void add(String k, String v) {
			List<String> l = params.get(k);
			if (l == null) {
				l = new ArrayList<String>();
				params.put(k, l);
			}
			l.add(v);
		}
	}

	static final class Resp {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		static Resp of(int code, String type, byte[] body) {
			Resp r = new Resp();
			r.code = code;
			r.type = type;
			r.body = body;
			return r;
		}

		static Resp json(Object o) {
			return of(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Resp text(int code, String s) {
			return of(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Resp html(String s) {
			return of(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req req = read(ex);
			synchronized (this) {
				resp = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.text(500, "server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		for (Map.Entry<String, String> h : resp.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		if (resp.body.length == 0) {
			ex.getResponseHeaders().set("Content-Length", "0");
		}
		ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(resp.body);
		} catch (IOException e) {
			// the client went away (aborted download)
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.headers = ex.getRequestHeaders();
		r.rawPath = ex.getRequestURI().getRawPath();
		String path = URLDecoder.decode(r.rawPath.replace("+", "%2B"), "UTF-8");
		r.prefix = "";
		if (path.equals("/dct") || path.startsWith("/dct/")) {
			path = path.substring(4);
			r.prefix = "dct/";
		}
		r.path = path.isEmpty() ? "/" : path;
		String host = r.headers.getFirst("Host");
		r.root = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
		parseForm(r, ex.getRequestURI().getRawQuery());
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		r.contentType = r.headers.getFirst("Content-Type");
		String ct = r.contentType == null ? "" : r.contentType.toLowerCase();
		if (ct.startsWith("multipart/form-data")) {
			for (Multipart.Part p : Multipart.parse(body, r.contentType)) {
				if (p.filename != null) {
					r.files.add(p);
				} else {
					r.add(p.name, new String(p.data, StandardCharsets.UTF_8));
				}
			}
		} else if (body.length > 0) {
			parseForm(r, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void parseForm(Req r, String s) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			r.add(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static final Pattern CERT = Pattern.compile("/api/certificate/([^/]+)/full");
	private static final Pattern TEAM_LINK = Pattern.compile("/([^/]+)/(file|page)/([^/]+)");

	private Resp route(Req r) throws Exception {
		String p = r.path;
		Matcher m;
		if (p.equals("/oauth/umt/access_token")) {
			return login(r);
		} else if (p.equals("/system/clientcode")) {
			return refresh(r);
		} else if (p.equals("/system/login/embed")) {
			return signIn(r, false);
		} else if (p.equals("/system/regist")) {
			return signIn(r, true);
		} else if (p.equals("/system/login/token")) {
			return Resp.html(page("登录成功", "<p>登录成功，正在返回应用……</p>"));
		} else if (p.equals("/oauth/access_token")) {
			return xAuth(r);
		} else if ((m = CERT.matcher(p)).matches()) {
			return certificate(r, m.group(1));
		} else if (p.equals("/mobile/page") || p.equals("/mobile/pan/page")) {
			return download(r);
		} else if (p.startsWith("/api/")) {
			return api.handle(r, p.startsWith("/api/pan/") ? p.substring(9) : p.substring(5));
		} else if (p.equals("/download_state")) {
			return agentList(r);
		} else if (p.startsWith("/download/")) {
			return updatePackage(p.substring(10));
		} else if (p.startsWith("/s/")) {
			return shareLink(r, p.substring(3));
		} else if ((m = TEAM_LINK.matcher(p)).matches()) {
			return teamLink(r, m.group(1), m.group(2), m.group(3));
		}
		return Resp.text(404, "not found: " + p);
	}

	/* ---------------------------------------------------------------- tokens and sign-in */

	/** The account of the request's access_token, or null for a missing, unknown or expired token. */
	String account(Req r) {
		Data.Token t = data.access.get(r.p("access_token"));
		return t == null || t.expired ? null : t.account;
	}

	private String issueAccess(String account) {
		String t = "at-" + UUID.randomUUID().toString().replace("-", "");
		data.access.put(t, new Data.Token(account));
		return t;
	}

	private String issueRefresh(String account) {
		String t = "rt-" + UUID.randomUUID().toString().replace("-", "");
		data.refresh.put(t, account);
		return t;
	}

	private Data.User check(String userName, String password) {
		Data.User u = data.user(userName);
		return u != null && u.password != null && u.password.equals(password) ? u : null;
	}

	private Resp login(Req r) throws JSONException {
		Data.User u = check(r.p("userName"), r.p("password"));
		if (u == null) {
			return Resp.json(new JSONObject().put("message", "用户名或密码错误"));
		}
		return Resp.json(new JSONObject().put("accessToken", issueAccess(u.account))
				.put("refreshToken", issueRefresh(u.account)).put("DisplayName", u.name).put("uid", u.account));
	}

	/**
	 * New access token for a valid refresh token. The refresh token itself stays valid (the client may
	 * refresh from several threads at once with the same one) until revoked.
	 */
	private Resp refresh(Req r) throws JSONException {
		String rt = r.p("refreshtoken");
		String account = rt == null ? null : data.refresh.get(rt);
		if (account == null || !"refreshToken".equals(r.p("func"))) {
			return Resp.text(401, "invalid refresh token");
		}
		return Resp.json(new JSONObject().put("AccessToken", issueAccess(account)).put("RefreshToken", rt)
				.put("DisplayName", data.name(account)));
	}

	/** The web sign-in / register pages; a good POST is handed back by a redirect to system/login/token, which OAuthActivity reads. */
	private Resp signIn(Req r, boolean register) throws JSONException {
		String error = null;
		if ("POST".equals(r.method)) {
			String name = r.p("userName");
			String password = r.p("password");
			Data.User u = null;
			if (!register) {
				u = check(name, password);
				error = u == null ? "用户名或密码错误" : null;
			} else if (name == null || password == null) {
				error = "请填写用户名和密码";
			} else if (!name.matches("[A-Za-z0-9_.@-]+") || name.endsWith("_pan")) {
				error = "用户名只能包含字母、数字和 _ . @ -";
			} else if (data.users.containsKey(name)) {
				error = "用户名已存在";
			} else {
				u = register(name, password, r.p("DisplayName", name));
			}
			if (u != null) {
				Resp resp = Resp.html(page("登录成功", "<p>登录成功</p>"));
				resp.code = 302;
				resp.headers.put("Location", r.root + "system/login/token?accessToken=" + enc(issueAccess(u.account))
						+ "&refreshToken=" + enc(issueRefresh(u.account)) + "&uid=" + enc(u.account) + "&DisplayName="
						+ enc(u.name));
				return resp;
			}
		}
		String action = r.rawPath + (register ? "" : "?theme=embed_mobile");
		StringBuilder f = new StringBuilder();
		if (error != null) {
			f.append("<p class=\"error\" style=\"color:#c00\">").append(esc(error)).append("</p>");
		}
		f.append("<form method=\"post\" action=\"").append(esc(action)).append("\">");
		f.append("<p><label>用户名 <input type=\"text\" name=\"userName\" value=\"").append(esc(r.p("userName", "")))
				.append("\"></label></p>");
		f.append("<p><label>密码 <input type=\"password\" name=\"password\"></label></p>");
		if (register) {
			f.append("<p><label>姓名 <input type=\"text\" name=\"DisplayName\" value=\"")
					.append(esc(r.p("DisplayName", ""))).append("\"></label></p>");
		}
		f.append("<p><input type=\"submit\" value=\"").append(register ? "注册" : "登录").append("\"></p></form>");
		return Resp.html(page(register ? "注册" : "登录", f.toString()));
	}

	/** A new user with a team of their own (type personal), so the client has a team to open. */
	private Data.User register(String account, String password, String name) {
		Data.User u = new Data.User();
		u.account = account;
		u.password = password;
		u.name = name;
		u.pinyin = account;
		u.id = data.newId();
		u.extId = data.newId();
		u.email = account.contains("@") ? account : account + "@example.org";
		u.profile = new JSONObject();
		data.users.put(account, u);
		Data.Team t = new Data.Team();
		t.id = data.newId();
		t.code = account + "-team";
		t.displayName = name + "的团队";
		t.description = "";
		t.creator = account;
		t.type = "personal";
		t.created = data.now();
		t.members.add(account);
		data.teams.put(t.code, t);
		return u;
	}

	/**
	 * xAuth (OAuth 1.0, HMAC-SHA1 or PLAINTEXT): the oauth_* fields may come in the Authorization header,
	 * the form body or the query. Answers oauth_token (a normal access token), oauth_token_secret and
	 * screen_name form-encoded; 401 for a bad consumer, signature or password.
	 */
	private Resp xAuth(Req r) {
		Map<String, List<String>> ps = new LinkedHashMap<String, List<String>>(r.params);
		String auth = r.headers.getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(auth.substring(6));
			while (m.find()) {
				if (!m.group(1).equals("realm")) {
					ps.computeIfAbsent(m.group(1), k -> new ArrayList<String>()).add(URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
				}
			}
		}
		String key = first(ps, "oauth_consumer_key");
		String secret = key == null ? null : data.consumers.get(key);
		if (secret == null) {
			return Resp.text(401, "oauth_problem=consumer_key_unknown");
		}
		String method = first(ps, "oauth_signature_method");
		String sig = first(ps, "oauth_signature");
		String signingKey = oauthEnc(secret) + "&";
		String expected;
		if ("PLAINTEXT".equals(method)) {
			expected = signingKey;
		} else if ("HMAC-SHA1".equals(method)) {
			List<String> pairs = new ArrayList<String>();
			for (Map.Entry<String, List<String>> e : ps.entrySet()) {
				if (!e.getKey().equals("oauth_signature")) {
					for (String v : e.getValue()) {
						pairs.add(oauthEnc(e.getKey()) + "=" + oauthEnc(v));
					}
				}
			}
			Collections.sort(pairs);
			String baseUrl = r.root.toLowerCase().replaceFirst(":80/$", "/") + r.rawPath.substring(1);
			String baseString = r.method.toUpperCase() + "&" + oauthEnc(baseUrl) + "&" + oauthEnc(String.join("&", pairs));
			expected = Base64.getEncoder().encodeToString(Crypto.hmacSha1(signingKey, baseString));
		} else {
			return Resp.text(401, "oauth_problem=signature_method_rejected");
		}
		if (!expected.equals(sig)) {
			return Resp.text(401, "oauth_problem=signature_invalid");
		}
		Data.User u = check(first(ps, "x_auth_username"), first(ps, "x_auth_password"));
		if (u == null || !"client_auth".equals(first(ps, "x_auth_mode"))) {
			return Resp.text(401, "oauth_problem=permission_denied");
		}
		String body = "oauth_token=" + oauthEnc(issueAccess(u.account)) + "&oauth_token_secret="
				+ oauthEnc(UUID.randomUUID().toString().replace("-", "")) + "&screen_name=" + oauthEnc(u.name);
		return Resp.of(200, "application/x-www-form-urlencoded; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String first(Map<String, List<String>> ps, String k) {
		List<String> v = ps.get(k);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** RFC 3986 percent-encoding as OAuth 1.0 signs it. */
	static String oauthEnc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/* ---------------------------------------------------------------- certificate and downloads */

	/** {"code":200,"result":{"fullCert","dn"}} for the token's own account, encrypted as AESHelper.decrypt reads it; code 404 without one. */
	private Resp certificate(Req r, String account) throws JSONException {
		String me = account(r);
		if (me == null) {
			return Resp.text(401, "unauthorized");
		}
		if (!me.equals(account)) {
			return Resp.text(403, "forbidden");
		}
		Data.User u = data.user(me);
		if (u.certPassword == null) {
			return Resp.json(new JSONObject().put("code", 404).put("message", "no certificate"));
		}
		String full = Crypto.fullCert(u.certPassword, Crypto.keyXml(Crypto.keyPair(u.account)), u.account);
		return Resp.json(new JSONObject().put("code", 200).put("result", new JSONObject().put("fullCert", full).put("dn", u.dn)));
	}

	/** mobile/page: DPage → HTML, anything else → its bytes (a .dsf is stored as its container), by pid. */
	private Resp download(Req r) {
		String me = account(r);
		if (me == null) {
			return Resp.text(401, "unauthorized");
		}
		Data.Res res = r.p("pid") == null ? null : data.res.get(r.p("pid"));
		if (res == null || res.deleted) {
			return Resp.text(404, "not found");
		}
		if (!data.team(res.team).members.contains(me)) {
			return Resp.text(403, "forbidden");
		}
		if ("DFile".equals(res.type)) {
			List<String> d = data.downloads.computeIfAbsent(me, k -> new ArrayList<String>());
			d.remove(res.rid);
			d.add(0, res.rid);
		}
		return content(r, res);
	}

	private Resp content(Req r, Data.Res res) {
		if ("DPage".equals(res.type)) {
			return ranged(r, Resp.html(page(res.title, "<h1>" + esc(res.title) + "</h1>\n" + res.html.replace("{{ROOT}}", r.base()))));
		}
		if ("Folder".equals(res.type)) {
			StringBuilder b = new StringBuilder("<ul>");
			for (Data.Res c : data.children(res.team, res.rid)) {
				b.append("<li>").append(esc(c.title)).append("</li>");
			}
			return Resp.html(page(res.title, b.append("</ul>").toString()));
		}
		Resp resp = Resp.of(200, mime(res.title), res.bytes);
		resp.headers.put("Content-Disposition", "inline; filename*=UTF-8''" + oauthEnc(res.title));
		return ranged(r, resp);
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** 206 + Content-Range for a good Range, 416 past the end, the whole body for a malformed one. */
	private static Resp ranged(Req r, Resp full) {
		full.headers.put("Accept-Ranges", "bytes");
		String h = r.headers.getFirst("Range");
		Matcher m = h == null ? null : RANGE.matcher(h.trim());
		if (m == null || !m.matches()) {
			return full;
		}
		long size = full.body.length;
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? size - 1 : Long.parseLong(m.group(2));
		if (from >= size) {
			Resp bad = Resp.text(416, "");
			bad.headers.put("Content-Range", "bytes */" + size);
			return bad;
		}
		if (to < from) {
			return full;
		}
		to = Math.min(to, size - 1);
		Resp part = Resp.of(206, full.type, Arrays.copyOfRange(full.body, (int) from, (int) to + 1));
		part.headers.putAll(full.headers);
		part.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
		return part;
	}

	/** A share link: the shared item for anyone holding the link (and its fetch code, if it has one). */
	private Resp shareLink(Req r, String code) {
		for (Data.Share s : data.shares) {
			if (s.code.equals(code)) {
				Data.Res res = data.res.get(s.rid);
				if (res.deleted) {
					return Resp.text(404, "分享的内容已被删除");
				}
				if (s.fetchCode != null && !s.fetchCode.equals(r.p("fetchCode"))) {
					return Resp.text(403, "需要提取码");
				}
				return content(r, res);
			}
		}
		return Resp.text(404, "not found");
	}

	/** The web view of a team file: its title is "<file title>: <team>", which PageContentFragment reads. */
	private Resp teamLink(Req r, String team, String kind, String rid) {
		Data.Res res = data.live(team, rid);
		if (res == null) {
			return Resp.text(404, "not found");
		}
		String head = res.title + ": " + data.team(team).displayName;
		if ("page".equals(kind)) {
			return Resp.html(page(head, res.html == null ? "" : res.html.replace("{{ROOT}}", r.base())));
		}
		return Resp.html(page(head, "<p>" + esc(res.title) + " (" + data.size(res) + " 字节)</p>"));
	}

	/** The update package named by api/mobileVersion. */
	private Resp updatePackage(String name) {
		Matcher m = Pattern.compile("ddl-([\\w.]+)\\.apk").matcher(name);
		if (!m.matches()) {
			return Resp.text(404, "not found");
		}
		// past 100 KB, as a real package is: the app reports progress only every 100 reads of 1 KB
		byte[] b = new byte[256 * 1024];
		byte[] h = Crypto.sha256("apk:" + m.group(1));
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (h[i % h.length] ^ i);
		}
		return Resp.of(200, "application/vnd.android.package-archive", b);
	}

	/** Agent /download_state?uid=: the user's files most recently downloaded from this server. */
	private Resp agentList(Req r) throws JSONException {
		JSONArray list = new JSONArray();
		List<String> d = data.downloads.get(r.p("uid", ""));
		for (int i = 0; d != null && i < d.size(); i++) {
			Data.Res res = data.res.get(d.get(i));
			list.put(new JSONObject().put("file_name", res.title).put("rid", res.rid).put("status", res.deleted ? 15 : 2));
		}
		return Resp.json(new JSONObject().put("list", list));
	}

	/* ---------------------------------------------------------------- small helpers */

	static String mime(String title) {
		switch (Data.ext(title)) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "bmp": return "image/bmp";
		case "pdf": return "application/pdf";
		case "txt": return "text/plain; charset=utf-8";
		case "doc": return "application/msword";
		default: return "application/octet-stream";
		}
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
