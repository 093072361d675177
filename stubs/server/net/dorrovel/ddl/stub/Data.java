package net.dorrovel.ddl.stub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement server for the app's backend: the in-memory data (users, teams, resources, comments,
 * shares, stars, events, tokens), loaded from seed.json, and the JSON shapes the app's parsers read.
 * Not thread-safe: StubServer serialises every access.
 */
public final class Data {

	public static final class User {
		public String account, password, name, pinyin, id, extId, email, certPassword, dn;
		JSONObject profile;
	}

	public static final class Team {
		public String id, code, displayName, description, creator, type;
		public List<String> members = new ArrayList<String>();
		long created;
		JSONArray tagGroups = new JSONArray();
		boolean pan;
	}

	/** A folder, page or file. Root folder rid is "0". */
	public static final class Res {
		public String rid, team, parent, type, title, creator, editor;
		public int version = 1;
		public long created, edited;
		public boolean deleted;
		public byte[] bytes;
		public String html;
		public Set<Integer> tags = new HashSet<Integer>();
	}

	public static final class Comment {
		public String id, rid, team, sender, receiver, content;
		public long time;
	}

	public static final class Share {
		public String id, rid, team, account, code, fetchCode;
		public long time;
	}

	/** recipient null = a team event; else a notice addressed to that account. */
	public static final class Event {
		public long seq;
		public String team, rid, actor, op, display, recipient, message;
		public int version;
		public long time;
	}

	static final class Token {
		final String account;
		boolean expired;

		Token(String account) {
			this.account = account;
		}
	}

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Team> teams = new LinkedHashMap<String, Team>();
	final Map<String, Res> res = new LinkedHashMap<String, Res>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Share> shares = new ArrayList<Share>();
	final List<Event> events = new ArrayList<Event>();
	final Set<String> stars = new LinkedHashSet<String>();
	final Set<String> read = new HashSet<String>();
	final Map<String, Long> lastPoll = new HashMap<String, Long>();
	final Map<String, Token> access = new HashMap<String, Token>();
	final Map<String, String> refresh = new HashMap<String, String>();
	final Map<String, List<String>> downloads = new HashMap<String, List<String>>();
	final Map<String, String> consumers = new HashMap<String, String>();
	JSONObject version;
	private int nextId = 1001;
	private long nextSeq = 1;
	private final long now = System.currentTimeMillis();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, JSONObject> panSeeds = new HashMap<String, JSONObject>();

	Data(JSONObject seed) throws JSONException {
		version = new JSONObject(seed.getJSONObject("version").toString());
		JSONObject cons = seed.getJSONObject("consumers");
		for (String k : keysOf(cons)) {
			consumers.put(k, cons.getString(k));
		}
		JSONArray us = seed.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject o = us.getJSONObject(i);
			User u = new User();
			u.account = o.getString("account");
			u.password = o.optString("password", null);
			u.name = o.getString("name");
			u.pinyin = o.getString("pinyin");
			u.id = o.getString("id");
			u.extId = o.getString("userExtId");
			u.email = o.getString("email");
			u.certPassword = o.optString("certPassword", null);
			u.dn = o.optString("dn", null);
			u.profile = o;
			users.put(u.account, u);
			if (o.has("pan")) {
				panSeeds.put(u.account, o);
			}
		}
		JSONArray ts = seed.getJSONArray("teams");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject o = ts.getJSONObject(i);
			Team t = new Team();
			t.id = o.getString("id");
			t.code = o.getString("name");
			t.displayName = o.getString("displayName");
			t.description = o.getString("description");
			t.creator = o.getString("creator");
			t.type = "common";
			t.created = ago(o.getDouble("ago"));
			JSONArray ms = o.getJSONArray("members");
			for (int j = 0; j < ms.length(); j++) {
				t.members.add(ms.getString(j));
			}
			t.tagGroups = o.getJSONArray("tagGroups");
			teams.put(t.code, t);
			loadContent(t, o);
		}
	}

	/** Resources, edits, comments, recommendations, stars and shares of one team (or pan space). */
	private void loadContent(Team t, JSONObject o) throws JSONException {
		List<Event> made = new ArrayList<Event>();
		loadTree(t, "0", o.optJSONArray("resources"), made);
		JSONArray edits = o.optJSONArray("edits");
		for (int i = 0; edits != null && i < edits.length(); i++) {
			JSONObject e = edits.getJSONObject(i);
			Res r = res.get(keys.get(e.getString("on")));
			r.version++;
			r.editor = e.getString("by");
			r.edited = Math.max(r.edited, ago(e.getDouble("ago")));
			made.add(event(t.code, r, e.getString("by"), "edit", "编辑", null, null, ago(e.getDouble("ago"))));
		}
		Map<String, Comment> byKey = new HashMap<String, Comment>();
		JSONArray cs = o.optJSONArray("comments");
		for (int i = 0; cs != null && i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			Res r = res.get(keys.get(c.getString("on")));
			String receiver = c.has("replyTo") ? byKey.get(c.getString("replyTo")).sender : null;
			List<String> mentions = new ArrayList<String>();
			JSONArray m = c.optJSONArray("mentions");
			for (int j = 0; m != null && j < m.length(); j++) {
				mentions.add(m.getString(j));
			}
			Comment cm = addComment(r, c.getString("by"), c.getString("text"), receiver, mentions, ago(c.getDouble("ago")), made);
			if (c.has("key")) {
				byKey.put(c.getString("key"), cm);
			}
		}
		JSONArray rs = o.optJSONArray("recommends");
		for (int i = 0; rs != null && i < rs.length(); i++) {
			JSONObject c = rs.getJSONObject(i);
			Res r = res.get(keys.get(c.getString("on")));
			JSONArray to = c.getJSONArray("to");
			for (int j = 0; j < to.length(); j++) {
				made.add(event(t.code, r, c.getString("by"), "recommend", "推荐", to.getString(j), c.getString("remark"),
						ago(c.getDouble("ago"))));
			}
		}
		JSONArray ss = o.optJSONArray("stars");
		for (int i = 0; ss != null && i < ss.length(); i++) {
			JSONObject s = ss.getJSONObject(i);
			stars.add(s.getString("user") + " " + keys.get(s.getString("on")));
		}
		JSONArray sh = o.optJSONArray("shares");
		for (int i = 0; sh != null && i < sh.length(); i++) {
			JSONObject s = sh.getJSONObject(i);
			Res r = res.get(keys.get(s.getString("on")));
			addShare(r, s.getString("user"), false, ago(s.getDouble("ago")));
			made.add(event(t.code, r, s.getString("user"), "share", "分享", null, null, ago(s.getDouble("ago"))));
		}
		// seed events get their sequence in time order, like events that really happened
		Collections.sort(made, (a, b) -> Long.compare(a.time, b.time));
		for (Event e : made) {
			e.seq = nextSeq++;
			events.add(e);
		}
	}

	private void loadTree(Team t, String parent, JSONArray items, List<Event> made) throws JSONException {
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			Res r = new Res();
			r.rid = String.valueOf(nextId++);
			r.team = t.code;
			r.parent = parent;
			r.type = o.getString("type");
			r.title = o.getString("title");
			r.creator = r.editor = o.getString("by");
			r.created = r.edited = ago(o.getDouble("ago"));
			JSONArray tags = o.optJSONArray("tags");
			for (int j = 0; tags != null && j < tags.length(); j++) {
				r.tags.add(tags.getInt(j));
			}
			if (o.has("html")) {
				r.html = o.getString("html");
			}
			if (o.has("text")) {
				r.bytes = o.getString("text").getBytes(StandardCharsets.UTF_8);
			}
			if (o.has("png")) {
				JSONObject p = o.getJSONObject("png");
				r.bytes = Crypto.png(p.getInt("w"), p.getInt("h"), Integer.parseInt(p.getString("rgb"), 16));
			}
			if (o.has("encryptFor")) {
				JSONArray f = o.getJSONArray("encryptFor");
				List<Object[]> readers = new ArrayList<Object[]>();
				for (int j = 0; j < f.length(); j++) {
					User u = users.get(f.getString(j));
					readers.add(new Object[] { u.email, u.dn, Crypto.keyPair(u.account).getPublic() });
				}
				String plainTitle = r.title.substring(0, r.title.length() - ".dsf".length());
				r.bytes = Crypto.dsf(ext(plainTitle).isEmpty() ? "." : "." + ext(plainTitle), r.bytes, readers, t.code + "/" + r.title);
			}
			if (o.has("key")) {
				keys.put(o.getString("key"), r.rid);
			}
			res.put(r.rid, r);
			made.add(event(t.code, r, r.creator, "DFile".equals(r.type) ? "upload" : "create",
					"DFile".equals(r.type) ? "上传" : "创建", null, null, r.created));
			loadTree(t, r.rid, o.optJSONArray("children"), made);
		}
		// page links name other seed items by key; the server root is filled in per request
		for (Res r : res.values()) {
			if (r.html != null && r.html.contains("{{") && r.team.equals(t.code)) {
				for (Map.Entry<String, String> k : keys.entrySet()) {
					r.html = r.html.replace("{{page:" + k.getKey() + "}}", "{{ROOT}}" + t.code + "/page/" + k.getValue())
							.replace("{{file:" + k.getKey() + "}}", "{{ROOT}}" + t.code + "/file/" + k.getValue());
				}
			}
		}
	}

	/* ---------------------------------------------------------------- queries */

	User user(String account) {
		return account == null ? null : users.get(account);
	}

	/** The team of that code, creating the personal space "<account>_pan" on first use. */
	Team team(String code) {
		if (code == null) {
			return null;
		}
		Team t = teams.get(code);
		if (t == null && code.endsWith("_pan") && users.containsKey(code.substring(0, code.length() - 4))) {
			User u = users.get(code.substring(0, code.length() - 4));
			t = new Team();
			t.id = "p" + u.id;
			t.code = code;
			t.displayName = u.name + "的个人空间";
			t.description = "";
			t.creator = u.account;
			t.type = "personal";
			t.pan = true;
			t.created = now;
			t.members.add(u.account);
			teams.put(code, t);
			JSONObject seed = panSeeds.get(u.account);
			if (seed != null) {
				try {
					JSONObject content = new JSONObject();
					content.put("resources", seed.getJSONArray("pan"));
					loadContent(t, content);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return t;
	}

	Team teamById(String id) {
		for (Team t : teams.values()) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** A live resource of that team, or null. */
	Res live(String team, String rid) {
		Res r = rid == null ? null : res.get(rid);
		return r != null && !r.deleted && r.team.equals(team) ? r : null;
	}

	List<Res> children(String team, String parent) {
		List<Res> out = new ArrayList<Res>();
		for (Res r : res.values()) {
			if (!r.deleted && r.team.equals(team) && r.parent.equals(parent)) {
				out.add(r);
			}
		}
		return out;
	}

	/** "0" or a live folder of the team. */
	boolean isFolder(String team, String rid) {
		if ("0".equals(rid)) {
			return true;
		}
		Res r = live(team, rid);
		return r != null && "Folder".equals(r.type);
	}

	boolean inside(String rid, String ancestor) {
		for (String p = rid; p != null && !"0".equals(p); p = res.get(p).parent) {
			if (p.equals(ancestor)) {
				return true;
			}
		}
		return false;
	}

	boolean starred(String account, String rid) {
		return stars.contains(account + " " + rid);
	}

	/* ---------------------------------------------------------------- changes */

	String newId() {
		return String.valueOf(nextId++);
	}

	long now() {
		return System.currentTimeMillis();
	}

	Event event(String team, Res r, String actor, String op, String display, String recipient, String message, long time) {
		Event e = new Event();
		e.team = team;
		e.rid = r.rid;
		e.actor = actor;
		e.op = op;
		e.display = display;
		e.recipient = recipient;
		e.message = message;
		e.version = r.version;
		e.time = time;
		return e;
	}

	/** Records an event that happens now. */
	Event happen(Res r, String actor, String op, String display, String recipient, String message) {
		Event e = event(r.team, r, actor, op, display, recipient, message, now());
		e.seq = nextSeq++;
		events.add(e);
		return e;
	}

	/**
	 * A comment plus its events: a team "评论" event, a "回复" notice to the receiver and "@了我" notices to the
	 * mentioned users (by userExtId), never to the sender. When made is null the events happen now.
	 */
	Comment addComment(Res r, String sender, String content, String receiver, List<String> mentions, long time, List<Event> made) {
		Comment c = new Comment();
		c.id = "c" + nextId++;
		c.rid = r.rid;
		c.team = r.team;
		c.sender = sender;
		c.receiver = users.containsKey(receiver) ? receiver : null;
		c.content = content;
		c.time = time;
		comments.add(c);
		String text = content.replaceAll("<[^>]*>", "").replace("&nbsp", " ").trim();
		List<Event> es = new ArrayList<Event>();
		es.add(event(r.team, r, sender, "comment", "评论", null, text, time));
		if (c.receiver != null && !c.receiver.equals(sender)) {
			es.add(event(r.team, r, sender, "reply", "回复", c.receiver, text, time));
		}
		for (String ext : mentions) {
			for (User u : users.values()) {
				if (u.extId.equals(ext) && !u.account.equals(sender)) {
					es.add(event(r.team, r, sender, "mention", "@了我", u.account, text, time));
				}
			}
		}
		for (Event e : es) {
			if (made != null) {
				made.add(e);
			} else {
				e.seq = nextSeq++;
				events.add(e);
			}
		}
		return c;
	}

	/** The user's link for that resource, made on first request. */
	Share addShare(Res r, String account, boolean fetchCode, long time) {
		for (Share s : shares) {
			if (s.rid.equals(r.rid) && s.account.equals(account)) {
				if (fetchCode && s.fetchCode == null) {
					s.fetchCode = code(s.id, 4);
				}
				return s;
			}
		}
		Share s = new Share();
		s.id = String.valueOf(nextId++);
		s.rid = r.rid;
		s.team = r.team;
		s.account = account;
		s.code = Long.toString(Long.parseLong(s.id) * 7919L + 104729L, 36);
		s.fetchCode = fetchCode ? code(s.id, 4) : null;
		s.time = time;
		shares.add(s);
		return s;
	}

	private static String code(String seed, int digits) {
		return String.format("%0" + digits + "d", Math.abs(seed.hashCode() * 31 + 7) % 10000);
	}

	/** Tombstones r and everything under it. */
	void delete(Res r) {
		r.deleted = true;
		for (Res c : new ArrayList<Res>(res.values())) {
			if (!c.deleted && c.parent.equals(r.rid)) {
				delete(c);
			}
		}
	}

	/* ---------------------------------------------------------------- notices */

	/**
	 * Person: addressed to the user. Monitor: others' team events on items the user starred or created.
	 * Once an item is deleted, its notices give way to its delete event (a Monitor one when others deleted it).
	 */
	List<Event> notices(String account, String team, String type) {
		List<Event> out = new ArrayList<Event>();
		for (Event e : events) {
			if (team != null && !e.team.equals(team)) {
				continue;
			}
			if (res.get(e.rid).deleted && !"delete".equals(e.op)) {
				continue;
			}
			if ("Person".equals(type) ? account.equals(e.recipient) : isMonitor(account, e)) {
				out.add(e);
			}
		}
		return out;
	}

	private boolean isMonitor(String account, Event e) {
		if (e.recipient != null || e.actor.equals(account)) {
			return false;
		}
		Res r = res.get(e.rid);
		return starred(account, e.rid) || (r != null && account.equals(r.creator));
	}

	int unread(String account, String team, String type) {
		int n = 0;
		for (Event e : notices(account, team, type)) {
			if (!read.contains(account + " " + e.seq)) {
				n++;
			}
		}
		return n;
	}

	/* ---------------------------------------------------------------- JSON shapes the app's parsers read */

	static String fmt(long t) {
		return TIME.format(Instant.ofEpochMilli(t));
	}

	static String day(long t) {
		return DAY.format(Instant.ofEpochMilli(t));
	}

	/** Start of that day (yyyy-MM-dd, or a longer time text starting with it); MAX_VALUE if unreadable. */
	static long dayStart(String day) {
		try {
			return LocalDate.parse(day.length() > 10 ? day.substring(0, 10) : day, DAY).atStartOfDay(ZoneId.systemDefault())
					.toInstant().toEpochMilli();
		} catch (java.time.format.DateTimeParseException e) {
			return Long.MAX_VALUE;
		}
	}

	static String ext(String title) {
		int i = title.lastIndexOf('.');
		return i < 0 ? "" : title.substring(i + 1).toLowerCase();
	}

	String name(String account) {
		User u = users.get(account);
		return u == null ? account : u.name;
	}

	long size(Res r) {
		if (r.bytes != null) {
			return r.bytes.length;
		}
		return r.html == null ? 0 : r.html.getBytes(StandardCharsets.UTF_8).length;
	}

	static String typeDisplay(String type) {
		return "DPage".equals(type) ? "页面" : "DFile".equals(type) ? "文件" : "文件夹";
	}

	JSONObject doc(Res r, String viewer) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("bid", r.parent);
		o.put("rid", r.rid);
		o.put("tid", team(r.team).id);
		o.put("itemType", r.type);
		o.put("title", r.title);
		o.put("folder", "Folder".equals(r.type));
		o.put("file", "DFile".equals(r.type));
		o.put("page", "DPage".equals(r.type));
		o.put("fileType", "DFile".equals(r.type) ? ext(r.title) : "");
		o.put("createTime", fmt(r.created));
		o.put("creatorName", name(r.creator));
		o.put("lastEditor", r.editor);
		o.put("lastEditorName", name(r.editor));
		o.put("lastEditTime", fmt(r.edited));
		o.put("lastVersion", String.valueOf(r.version));
		o.put("size", size(r));
		if (starred(viewer, r.rid)) {
			o.put("status", "starred");
		}
		return o;
	}

	JSONObject team(Team t, String viewer) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", t.id);
		o.put("name", t.code);
		o.put("displayName", t.displayName);
		o.put("description", t.description);
		o.put("accessType", "private");
		o.put("createTime", fmt(t.created));
		o.put("creator", t.creator);
		o.put("defaultMemberAuth", "edit");
		o.put("hangup", false);
		o.put("personalTeam", "personal".equals(t.type));
		o.put("prefix", t.code);
		o.put("publicTeam", false);
		o.put("state", new JSONObject().put("value", "normal"));
		o.put("type", t.type);
		o.put("working", true);
		int recent = 0;
		for (Event e : events) {
			if (e.team.equals(t.code) && e.recipient == null && !e.actor.equals(viewer) && e.time > now() - 86400000L) {
				recent++;
			}
		}
		o.put("teamNoticeCount", recent);
		o.put("monitorNoticeCount", unread(viewer, t.code, "Monitor"));
		o.put("personNoticeCount", unread(viewer, t.code, "Person"));
		return o;
	}

	JSONObject person(String account) throws JSONException {
		User u = users.get(account);
		JSONObject o = new JSONObject();
		o.put("email", u == null ? "" : u.email);
		o.put("id", u == null ? "" : u.id);
		o.put("name", u == null ? "" : u.name);
		o.put("picture", "");
		o.put("pinyin", u == null ? "" : u.pinyin);
		o.put("uid", u == null ? "" : u.account);
		return o;
	}

	JSONObject comment(Comment c) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", c.id);
		o.put("content", c.content);
		o.put("createTime", fmt(c.time));
		o.put("sender", person(c.sender));
		o.put("receiver", person(c.receiver));
		return o;
	}

	JSONObject event(Event e, String viewer, String noticeType) throws JSONException {
		Res r = res.get(e.rid);
		User actor = users.get(e.actor);
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(e.seq));
		o.put("eventId", String.valueOf(e.seq));
		o.put("tid", team(e.team).id);
		o.put("target", new JSONObject().put("id", r.rid).put("name", r.title).put("type", r.type)
				.put("typeDisplay", typeDisplay(r.type)));
		o.put("targetVersion", e.version);
		o.put("reason", e.op);
		o.put("noticeStatus", viewer != null && read.contains(viewer + " " + e.seq) ? "read" : "unread");
		o.put("recipient", e.recipient == null ? "" : e.recipient);
		o.put("occurTimeStr", fmt(e.time));
		o.put("noticeType", noticeType);
		o.put("operation", new JSONObject().put("name", e.op).put("displayName", e.display));
		o.put("message", e.message == null ? JSONObject.NULL : e.message);
		o.put("actor", new JSONObject().put("id", actor == null ? e.actor : actor.id).put("typeDisplay", "用户")
				.put("name", name(e.actor)).put("type", "user"));
		return o;
	}

	/**
	 * {"date", "compositeArray": [{"records": [...]}]} groups, newest day first, one composite per target
	 * within a day. Events are given newest first.
	 */
	JSONArray byDay(List<Event> newestFirst, String viewer, String noticeType) throws JSONException {
		Map<String, Map<String, JSONArray>> days = new LinkedHashMap<String, Map<String, JSONArray>>();
		for (Event e : newestFirst) {
			Map<String, JSONArray> day = days.get(day(e.time));
			if (day == null) {
				day = new LinkedHashMap<String, JSONArray>();
				days.put(day(e.time), day);
			}
			JSONArray recs = day.get(e.rid);
			if (recs == null) {
				recs = new JSONArray();
				day.put(e.rid, recs);
			}
			recs.put(event(e, viewer, noticeType));
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, Map<String, JSONArray>> d : days.entrySet()) {
			JSONArray comps = new JSONArray();
			for (JSONArray recs : d.getValue().values()) {
				comps.put(new JSONObject().put("records", recs));
			}
			out.put(new JSONObject().put("date", d.getKey()).put("compositeArray", comps));
		}
		return out;
	}

	private long ago(double hours) {
		return now - (long) (hours * 3600000L);
	}

	static List<String> keysOf(JSONObject o) {
		List<String> out = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			out.add(it.next());
		}
		return out;
	}
}
