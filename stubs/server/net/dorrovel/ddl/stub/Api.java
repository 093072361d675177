package net.dorrovel.ddl.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.dorrovel.ddl.stub.Data.Event;
import net.dorrovel.ddl.stub.Data.Res;
import net.dorrovel.ddl.stub.Data.Team;
import net.dorrovel.ddl.stub.StubServer.Req;
import net.dorrovel.ddl.stub.StubServer.Resp;

/**
 * Replacement server for the app's backend: the api/* endpoints, the same for the
 * normal path and api/pan/* (the personal space "<account>_pan" is just another team). Every endpoint
 * needs a valid access_token (401 otherwise) and, where it names one, a team the user belongs to (403).
 */
final class Api {

	private static final List<String> PICTURE = Arrays.asList("bmp", "jpg", "jpeg", "png", "gif");
	private static final List<String> DOCUMENT = Arrays.asList("doc", "docx", "txt");
	private static final long DAY = 86400000L;

	private final StubServer server;
	private Data d;
	private String me;
	private Team team;

	Api(StubServer server) {
		this.server = server;
	}

	/** name = the path after "api/" or "api/pan/". Called with the server's lock held. */
	Resp handle(Req r, String name) throws JSONException {
		d = server.data;
		me = server.account(r);
		if (me == null) {
			return Resp.text(401, "unauthorized");
		}
		switch (name) {
		case "teams": return teams();
		case "mobileVersion": return version(r);
		case "androidMessgePull": return poll();
		case "userInfo": return userInfo(r);
		default:
		}
		team = d.team(r.p("teamCode"));
		if (team == null || !team.members.contains(me)) {
			return Resp.text(403, "no permission for team " + r.p("teamCode"));
		}
		switch (name) {
		case "tags": return tags();
		case "list": return list(r);
		case "upload": return upload(r);
		case "resourceOperate": return operate(r);
		case "pageInfo": return pageInfo(r);
		case "editStarmark": return star(r);
		case "pageDelete": return delete(r);
		case "pageComments": return comments(r);
		case "submitComment": return submitComment(r);
		case "pageRecommend/prepare": return members();
		case "pageRecommend/add": return recommend(r);
		case "pageCopy/teams": return copyTeams(r);
		case "pageCopy/copy": return copyToTeams(r);
		case "teamUpdates": return updates(r);
		case "myNoticeCount": return noticeCount();
		case "myMessages": return notices(r, "Person");
		case "myFeeds": return notices(r, "Monitor");
		case "search": return search(r);
		case "queryfileversion": return fileVersion(r);
		case "shareResource": return share(r);
		default: return Resp.text(404, "unknown api " + name);
		}
	}

	/* ---------------------------------------------------------------- teams, tags */

	/** E1: the user's teams (not the pan spaces, which the client adds itself). */
	private Resp teams() throws JSONException {
		JSONArray a = new JSONArray();
		for (Team t : d.teams.values()) {
			if (!t.pan && t.members.contains(me)) {
				a.put(d.team(t, me));
			}
		}
		return Resp.json(a);
	}

	/** E2: [{"<group>": [Tag…], "groupTag": {…}}] with live item counts. */
	private Resp tags() throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < team.tagGroups.length(); i++) {
			JSONObject g = team.tagGroups.getJSONObject(i);
			JSONArray tags = new JSONArray();
			JSONArray seedTags = g.getJSONArray("tags");
			for (int j = 0; j < seedTags.length(); j++) {
				JSONObject s = seedTags.getJSONObject(j);
				int id = s.getInt("id");
				int count = 0;
				for (Res r : d.res.values()) {
					if (!r.deleted && r.team.equals(team.code) && r.tags.contains(id)) {
						count++;
					}
				}
				tags.put(new JSONObject().put("id", id).put("title", s.getString("title")).put("pinyin", s.getString("pinyin"))
						.put("count", String.valueOf(count)).put("createTime", Data.fmt(team.created)).put("creator", team.creator)
						.put("groupId", g.getString("id")).put("sequence", String.valueOf(j + 1)).put("tid", team.id));
			}
			out.put(new JSONObject().put(g.getString("group"), tags)
					.put("groupTag", new JSONObject().put("id", g.getString("id")).put("title", g.getString("group"))));
		}
		return Resp.json(out);
	}

	/* ---------------------------------------------------------------- E3 api/list */

	private Resp list(Req r) throws JSONException {
		String rid = r.p("rid");
		if ("getChildrenFolder".equals(r.p("func"))) {
			JSONArray a = new JSONArray();
			for (Res c : sorted(d.children(team.code, r.p("rid", "0")), "titleAsc")) {
				if ("Folder".equals(c.type)) {
					a.put(d.doc(c, me));
				}
			}
			return Resp.json(new JSONObject().put("total", a.length()).put("childrenFolder", a));
		}
		List<Res> found;
		if (rid != null && r.p("tag") == null && r.p("queryType") == null) {
			if (!d.isFolder(team.code, rid)) {
				return Resp.json(new JSONObject().put("total", 0).put("children", new JSONArray()));
			}
			found = new ArrayList<Res>();
			for (Res c : d.children(team.code, rid)) {
				if (matchesType(c, r.p("fileType"))) {
					found.add(c);
				}
			}
			found = sorted(found, "titleAsc");
			found.sort(Comparator.comparing((Res c) -> !"Folder".equals(c.type)));
		} else {
			found = tagQuery(r);
		}
		if ("lite".equals(r.p("recordFormat"))) {
			JSONArray a = new JSONArray();
			for (Res c : found) {
				a.put(new JSONObject().put("rid", c.rid).put("title", c.title));
			}
			return Resp.json(new JSONObject().put("total", found.size()).put("children", a));
		}
		int begin = Math.max(0, num(r.p("begin"), 0));
		int size = "all".equals(r.p("maxPageSize")) ? Integer.MAX_VALUE : num(r.p("maxPageSize"), 20);
		JSONArray a = new JSONArray();
		for (int i = begin; i < found.size() && i - begin < size; i++) {
			a.put(d.doc(found.get(i), me));
		}
		return Resp.json(new JSONObject().put("total", found.size()).put("children", a));
	}

	/** (a) tag <id> / all (tagFilter all or "") / starred (queryType myStarFiles), then date, fileType, sortType. */
	private List<Res> tagQuery(Req r) {
		String tag = r.p("tag");
		boolean starred = "myStarFiles".equals(r.p("queryType"));
		long since = 0;
		String date = r.p("date", "");
		if (date.equals("today")) {
			since = d.now() - DAY;
		} else if (date.equals("week")) {
			since = d.now() - 7 * DAY;
		} else if (date.equals("month")) {
			since = d.now() - 30 * DAY;
		}
		List<Res> out = new ArrayList<Res>();
		for (Res c : d.res.values()) {
			if (c.deleted || !c.team.equals(team.code) || c.edited < since || !matchesType(c, r.p("fileType"))) {
				continue;
			}
			if (starred ? d.starred(me, c.rid) : tag == null || c.tags.contains(num(tag, -1))) {
				out.add(c);
			}
		}
		return sorted(out, r.p("sortType", "timeDesc"));
	}

	/** The fileType tokens of R.array.page_type: Picture = bmp/jpg/jpeg/png/gif; Document = doc/docx/txt and pages; PDF = pdf; else all. */
	private static boolean matchesType(Res c, String fileType) {
		String ext = Data.ext(c.title);
		if ("Picture".equals(fileType)) {
			return "DFile".equals(c.type) && PICTURE.contains(ext);
		} else if ("Document".equals(fileType)) {
			return "DPage".equals(c.type) || "DFile".equals(c.type) && DOCUMENT.contains(ext);
		} else if ("PDF".equals(fileType)) {
			return "DFile".equals(c.type) && "pdf".equals(ext);
		}
		return true;
	}

	/** Tag.getOrderValue's sortType: timeAsc, timeDesc (default), titleAsc, titleDesc. */
	private static List<Res> sorted(List<Res> in, String sort) {
		Comparator<Res> c;
		if (sort.startsWith("title")) {
			c = Comparator.comparing((Res x) -> x.title.toLowerCase());
		} else {
			c = Comparator.comparingLong((Res x) -> x.edited);
		}
		c = c.thenComparing((Res x) -> Long.parseLong(x.rid));
		if (sort.endsWith("Desc")) {
			c = c.reversed();
		}
		List<Res> out = new ArrayList<Res>(in);
		out.sort(c);
		return out;
	}

	/* ---------------------------------------------------------------- E5 upload */

	/**
	 * Multipart file into parentRid of the query's teamCode; same title in that folder = a new version.
	 * The stored title keeps the file name's extension. Answers {"success":true,"rid"}.
	 */
	private Resp upload(Req r) throws JSONException {
		Multipart.Part file = r.files.isEmpty() ? null : r.files.get(0);
		for (Multipart.Part p : r.files) {
			if ("file".equals(p.name)) {
				file = p;
			}
		}
		if (file == null) {
			return Resp.json(new JSONObject().put("message", "没有上传文件"));
		}
		String parent = r.p("parentRid", "0");
		if (!d.isFolder(team.code, parent)) {
			return Resp.json(new JSONObject().put("message", "目标文件夹不存在"));
		}
		String fname = file.filename.replace('\\', '/');
		fname = fname.substring(fname.lastIndexOf('/') + 1);
		String ext = Data.ext(fname);
		String title = r.p("title", fname).trim();
		if (!ext.isEmpty() && !title.toLowerCase().endsWith("." + ext)) {
			title = title + "." + ext;
		}
		Res res = null;
		for (Res c : d.children(team.code, parent)) {
			if ("DFile".equals(c.type) && c.title.equals(title)) {
				res = c;
			}
		}
		if (res == null) {
			res = new Res();
			res.rid = d.newId();
			res.team = team.code;
			res.parent = parent;
			res.type = "DFile";
			res.title = title;
			res.creator = me;
			res.created = d.now();
			res.version = 0;
			d.res.put(res.rid, res);
		}
		res.version++;
		res.bytes = file.data;
		res.editor = me;
		res.edited = d.now();
		d.happen(res, me, "upload", "上传", null, null);
		return Resp.json(new JSONObject().put("success", true).put("rid", res.rid).put("message", "上传成功"));
	}

	/* ---------------------------------------------------------------- E6 resourceOperate */

	private Resp operate(Req r) throws JSONException {
		String func = r.p("func", "");
		if (func.equals("createFolder")) {
			String parent = r.p("parentRid", "0");
			String name = r.p("fileName");
			if (name == null || name.trim().isEmpty()) {
				return fail("文件夹名不能为空");
			}
			if (!d.isFolder(team.code, parent)) {
				return fail("父文件夹不存在");
			}
			for (Res c : d.children(team.code, parent)) {
				if ("Folder".equals(c.type) && c.title.equals(name.trim())) {
					if ("return".equals(r.p("existed"))) {
						return Resp.json(new JSONObject().put("result", true).put("resource", d.doc(c, me)));
					}
					return fail("同名文件夹已存在");
				}
			}
			Res f = newRes(parent, "Folder", name.trim());
			d.happen(f, me, "create", "创建", null, null);
			return Resp.json(new JSONObject().put("result", true).put("resource", d.doc(f, me)).put("message", "创建成功"));
		}
		if (func.equals("move") || func.equals("copy")) {
			Res src = d.live(team.code, r.p("originalRid"));
			String target = r.p("targetRid", "0");
			if (src == null) {
				return fail("文件不存在");
			}
			if (!d.isFolder(team.code, target)) {
				return fail("目标文件夹不存在");
			}
			if ("Folder".equals(src.type) && d.inside(target, src.rid)) {
				return fail("不能移动或复制到自身或子文件夹中");
			}
			if (func.equals("move")) {
				src.parent = target;
				d.happen(src, me, "move", "移动", null, null);
				return Resp.json(new JSONObject().put("result", true).put("message", "移动成功"));
			}
			Res copy = copyTree(src, team.code, target);
			d.happen(copy, me, "copy", "复制", null, null);
			return Resp.json(new JSONObject().put("result", true).put("message", "复制成功"));
		}
		if (func.equals("rename")) {
			Res res = d.live(team.code, r.p("rid"));
			String name = r.p("fileName");
			if (res == null) {
				return fail("文件不存在");
			}
			if (name == null || name.trim().isEmpty()) {
				return fail("名称不能为空");
			}
			// An encrypted file keeps its .dsf: the app sends only the name inside it.
			boolean dsf = res.title.endsWith(".dsf") && !name.trim().endsWith(".dsf");
			res.title = name.trim() + (dsf ? ".dsf" : "");
			res.editor = me;
			res.edited = d.now();
			d.happen(res, me, "rename", "重命名", null, null);
			return Resp.json(new JSONObject().put("result", true).put("resource", d.doc(res, me)));
		}
		return fail("不支持的操作 " + func);
	}

	private static Resp fail(String message) throws JSONException {
		return Resp.json(new JSONObject().put("result", false).put("message", message));
	}

	private Res newRes(String parent, String type, String title) {
		Res f = new Res();
		f.rid = d.newId();
		f.team = team.code;
		f.parent = parent;
		f.type = type;
		f.title = title;
		f.creator = f.editor = me;
		f.created = f.edited = d.now();
		d.res.put(f.rid, f);
		return f;
	}

	/** A copy of src (and its live children) under parent in team, new rids, made by the user now. */
	private Res copyTree(Res src, String toTeam, String parent) {
		Res c = new Res();
		c.rid = d.newId();
		c.team = toTeam;
		c.parent = parent;
		c.type = src.type;
		c.title = src.title;
		c.bytes = src.bytes;
		c.html = src.html;
		c.creator = c.editor = me;
		c.created = c.edited = d.now();
		if (toTeam.equals(src.team)) {
			c.tags.addAll(src.tags);
		}
		d.res.put(c.rid, c);
		for (Res child : d.children(src.team, src.rid)) {
			if (!child.rid.equals(c.rid)) {
				copyTree(child, toTeam, c.rid);
			}
		}
		return c;
	}

	/* ---------------------------------------------------------------- E7-E13 item actions */

	private Res item(Req r) {
		return d.live(team.code, r.p("itemId", r.p("rid")));
	}

	private Resp pageInfo(Req r) throws JSONException {
		Res res = item(r);
		if (res == null) {
			return Resp.json(new JSONObject().put("marked", false).put("size", 0).put("message", "文件不存在"));
		}
		return Resp.json(new JSONObject().put("marked", d.starred(me, res.rid)).put("size", d.size(res)));
	}

	private Resp star(Req r) throws JSONException {
		Res res = item(r);
		String op = r.p("operate", "");
		if (res == null || !(op.equals("add") || op.equals("remove"))) {
			return Resp.json(new JSONObject().put("status", "error"));
		}
		if (op.equals("add")) {
			d.stars.add(me + " " + res.rid);
		} else {
			d.stars.remove(me + " " + res.rid);
		}
		return Resp.json(new JSONObject().put("status", "success"));
	}

	/** E9: 1 deleted, -2 unknown, -3 already deleted. */
	private Resp delete(Req r) throws JSONException {
		String rid = r.p("itemId", r.p("rid"));
		Res res = rid == null ? null : d.res.get(rid);
		if (res == null || !res.team.equals(team.code)) {
			return Resp.json(new JSONObject().put("succ", -2));
		}
		if (res.deleted) {
			return Resp.json(new JSONObject().put("succ", -3));
		}
		d.delete(res);
		d.happen(res, me, "delete", "删除", null, null);
		return Resp.json(new JSONObject().put("succ", 1));
	}

	private Resp comments(Req r) throws JSONException {
		Res res = item(r);
		JSONArray a = new JSONArray();
		for (Data.Comment c : d.comments) {
			if (res != null && c.rid.equals(res.rid)) {
				a.put(d.comment(c));
			}
		}
		return Resp.json(new JSONObject().put("commentList", a));
	}

	/** New comment (sender = token user; receiver = replied account; mentionUserId[] = userExtIds) or func=removeComment. */
	private Resp submitComment(Req r) throws JSONException {
		if ("removeComment".equals(r.p("func"))) {
			for (Data.Comment c : d.comments) {
				if (c.id.equals(r.p("commentId")) && c.team.equals(team.code)) {
					if (!c.sender.equals(me)) {
						return Resp.json(new JSONObject().put("status", "error").put("message", "只能删除自己的评论"));
					}
					d.comments.remove(c);
					return Resp.json(new JSONObject().put("status", "success"));
				}
			}
			return Resp.json(new JSONObject().put("status", "error").put("message", "评论不存在"));
		}
		Res res = item(r);
		String content = r.p("content");
		if (res == null || content == null) {
			return Resp.json(new JSONObject().put("status", "error").put("message", res == null ? "文件不存在" : "内容为空"));
		}
		Data.Comment c = d.addComment(res, me, content, r.p("receiver"), r.all("mentionUserId[]"), d.now(), null);
		return Resp.json(d.comment(c));
	}

	/** E12: the team's members; in a pan space everybody (whom one can recommend to). */
	private Resp members() throws JSONException {
		JSONArray a = new JSONArray();
		for (Data.User u : d.users.values()) {
			if (team.pan || team.members.contains(u.account)) {
				a.put(new JSONObject().put("name", u.name).put("userExtId", u.extId).put("id", u.id));
			}
		}
		return Resp.json(a);
	}

	/** E13: users = member ids; each gets a "推荐" notice with the remark. */
	private Resp recommend(Req r) throws JSONException {
		Res res = item(r);
		int sent = 0;
		for (String id : r.p("users", "").split(",")) {
			for (Data.User u : d.users.values()) {
				if (res != null && u.id.equals(id.trim()) && !u.account.equals(me)) {
					d.happen(res, me, "recommend", "推荐", u.account, r.p("remark", ""));
					sent++;
				}
			}
		}
		return Resp.json(new JSONObject().put("status", sent > 0 ? "success" : "error"));
	}

	/* ---------------------------------------------------------------- E14/E15 copy to other teams */

	private Resp copyTeams(Req r) throws JSONException {
		Res res = item(r);
		JSONArray a = new JSONArray();
		for (Team t : d.teams.values()) {
			if (!t.pan && t.members.contains(me) && !t.code.equals(team.code)) {
				boolean exists = false;
				for (Res c : d.children(t.code, "0")) {
					exists |= res != null && c.title.equals(res.title);
				}
				a.put(new JSONObject().put("team", d.team(t, me)).put("needCover", String.valueOf(exists)));
			}
		}
		return Resp.json(new JSONObject().put("records", a));
	}

	/** toTids = Team.ids, cover = "true" replaces an item of the same title in that team's root. */
	private Resp copyToTeams(Req r) throws JSONException {
		Res res = item(r);
		String[] tids = r.p("toTids", "").split(",");
		String[] cover = r.p("cover", "").split(",");
		boolean ok = res != null;
		for (int i = 0; ok && i < tids.length; i++) {
			Team t = d.teamById(tids[i].trim());
			if (t == null || !t.members.contains(me)) {
				ok = false;
				break;
			}
			if (i < cover.length && "true".equals(cover[i].trim())) {
				for (Res c : d.children(t.code, "0")) {
					if (c.title.equals(res.title)) {
						d.delete(c);
					}
				}
			}
			Res copy = copyTree(res, t.code, "0");
			d.happen(copy, me, "copy", "复制", null, null);
		}
		return Resp.json(new JSONObject().put("succ", ok));
	}

	/* ---------------------------------------------------------------- E16-E18, E24 updates and notices */

	/** Whole days, newest first, until size events; date = only days strictly older than that day. */
	private Resp updates(Req r) throws JSONException {
		int size = Math.max(1, num(r.p("size"), 100));
		long before = r.p("date") == null ? Long.MAX_VALUE : Data.dayStart(r.p("date"));
		List<Event> picked = new ArrayList<Event>();
		String lastDay = null;
		for (Event e : newestFirst(d.events)) {
			if (e.recipient != null || !e.team.equals(team.code) || e.time >= before) {
				continue;
			}
			if (picked.size() >= size && !Data.day(e.time).equals(lastDay)) {
				break;
			}
			picked.add(e);
			lastDay = Data.day(e.time);
		}
		return Resp.json(new JSONObject().put("records", d.byDay(picked, me, "teamNotice")));
	}

	private Resp noticeCount() throws JSONException {
		return Resp.json(new JSONObject().put("totalCount", d.unread(me, team.code, "Person") + d.unread(me, team.code, "Monitor")));
	}

	/** The newest size notices of the type; totalCount = unread ones, which are read from now on. */
	private Resp notices(Req r, String type) throws JSONException {
		int size = Math.max(1, num(r.p("size"), 30));
		List<Event> all = newestFirst(d.notices(me, team.code, type));
		List<Event> picked = all.subList(0, Math.min(size, all.size()));
		int unread = d.unread(me, team.code, type);
		JSONArray records = d.byDay(picked, me, type);
		for (Event e : all) {
			d.read.add(me + " " + e.seq);
		}
		return Resp.json(new JSONObject().put("totalCount", unread).put("records", records));
	}

	/** E24: notices of all teams new since this user's previous poll, else "no_message". */
	private Resp poll() throws JSONException {
		long last = d.lastPoll.containsKey(me) ? d.lastPoll.get(me) : 0;
		List<Event> unread = new ArrayList<Event>();
		for (String type : new String[] { "Person", "Monitor" }) {
			for (Event e : d.notices(me, null, type)) {
				if (!d.read.contains(me + " " + e.seq)) {
					unread.add(e);
				}
			}
		}
		unread = newestFirst(unread);
		int fresh = 0;
		long maxSeq = last;
		for (Event e : unread) {
			fresh += e.seq > last ? 1 : 0;
			maxSeq = Math.max(maxSeq, e.seq);
		}
		d.lastPoll.put(me, Math.max(maxSeq, last));
		if (fresh == 0) {
			return Resp.json(new JSONObject().put("status", "no_message"));
		}
		Event e = unread.get(0);
		Res res = d.res.get(e.rid);
		Team t = d.team(e.team);
		String text = d.name(e.actor) + ("@了我".equals(e.display) ? " @了我" : " " + e.display + "了" + Data.typeDisplay(res.type))
				+ "《" + res.title + "》";
		JSONObject o = new JSONObject().put("message", text).put("allMessage", unread.size()).put("latestMessage", fresh)
				.put("messageType", "refresh_message");
		if (!t.pan) {
			o.put("latestMesageTeamCode", t.code).put("latestMesageTeamName", t.displayName);
		}
		return Resp.json(o);
	}

	private static List<Event> newestFirst(List<Event> in) {
		List<Event> out = new ArrayList<Event>(in);
		out.sort(Comparator.comparingLong((Event e) -> e.time).thenComparingLong(e -> e.seq).reversed());
		return out;
	}

	/* ---------------------------------------------------------------- E19-E23 */

	/** Title contains keyword (case-insensitive), window [offset, offset+size), split by kind. */
	private Resp search(Req r) throws JSONException {
		String kw = r.p("keyword", "").toLowerCase();
		int offset = Math.max(0, num(r.p("offset"), 0));
		int size = Math.max(1, num(r.p("size"), 100));
		List<Res> hits = new ArrayList<Res>();
		for (Res c : sorted(new ArrayList<Res>(d.res.values()), "timeDesc")) {
			if (!c.deleted && c.team.equals(team.code) && c.title.toLowerCase().contains(kw)) {
				hits.add(c);
			}
		}
		JSONObject out = new JSONObject().put("pages", new JSONArray()).put("files", new JSONArray()).put("folders", new JSONArray());
		for (int i = offset; i < hits.size() && i < offset + size; i++) {
			Res c = hits.get(i);
			out.getJSONArray("DPage".equals(c.type) ? "pages" : "DFile".equals(c.type) ? "files" : "folders").put(d.doc(c, me));
		}
		return Resp.json(out);
	}

	private Resp fileVersion(Req r) throws JSONException {
		Res res = d.live(team.code, r.p("fid"));
		return Resp.json(res == null ? new JSONObject().put("message", "文件不存在")
				: new JSONObject().put("latestVesion", String.valueOf(res.version)));
	}

	/** E21: by member id, userExtId or account. */
	private Resp userInfo(Req r) throws JSONException {
		String id = r.p("id", me);
		for (Data.User u : d.users.values()) {
			if (id.equals(u.id) || id.equals(u.extId) || id.equals(u.account)) {
				JSONObject o = new JSONObject().put("name", u.name).put("email", u.email).put("uid", u.account);
				for (String k : new String[] { "address", "department", "mobile", "telephone", "qq", "orgnization", "weibo" }) {
					o.put(k, u.profile.optString(k, ""));
				}
				return Resp.json(o);
			}
		}
		return Resp.json(new JSONObject().put("message", "用户不存在"));
	}

	/** E23: the configured version; downloadUrl defaults to this server's package. */
	private Resp version(Req r) throws JSONException {
		JSONObject v = new JSONObject(d.version.toString());
		if (!v.has("downloadUrl")) {
			v.put("downloadUrl", r.root + "download/ddl-" + v.getString("version") + ".apk");
		}
		return Resp.json(v);
	}

	/** E22: func=share (create/reuse a link), list (the user's shares in the team), delete (rids[] or ids[]). */
	private Resp share(Req r) throws JSONException {
		String func = r.p("func", "");
		if (func.equals("share")) {
			Res res = d.live(team.code, r.p("rid"));
			if (res == null) {
				return Resp.json(new JSONObject().put("message", "文件不存在"));
			}
			boolean isNew = true;
			for (Data.Share s : d.shares) {
				isNew &= !(s.rid.equals(res.rid) && s.account.equals(me));
			}
			Data.Share s = d.addShare(res, me, "true".equals(r.p("isCreateFetchCode")), d.now());
			if (isNew) {
				d.happen(res, me, "share", "分享", null, null);
			}
			return Resp.json(new JSONObject().put("url", r.base() + "s/" + s.code)
					.put("fetchCode", s.fetchCode == null ? JSONObject.NULL : s.fetchCode));
		}
		if (func.equals("list")) {
			JSONArray a = new JSONArray();
			for (Data.Share s : d.shares) {
				if (s.account.equals(me) && s.team.equals(team.code)) {
					Res res = d.res.get(s.rid);
					a.put(new JSONObject().put("id", s.id).put("rid", res.rid).put("folder", "Folder".equals(res.type))
							.put("title", res.title).put("fileType", "DFile".equals(res.type) ? Data.ext(res.title) : "")
							.put("valid", !res.deleted).put("createTime", Data.fmt(res.created)).put("lastEditTime", Data.fmt(res.edited))
							.put("lastEditor", res.editor).put("size", d.size(res)).put("shareUserName", d.name(me))
							.put("shareUrl", r.base() + "s/" + s.code).put("shareUid", me)
							.put("password", s.fetchCode == null ? "" : s.fetchCode).put("lastVersion", String.valueOf(res.version))
							.put("itemType", res.type).put("shareTime", Data.fmt(s.time)));
				}
			}
			return Resp.json(new JSONObject().put("list", a));
		}
		if (func.equals("delete")) {
			List<String> rids = r.all("rids[]");
			List<String> ids = r.all("ids[]");
			int removed = 0;
			for (Data.Share s : new ArrayList<Data.Share>(d.shares)) {
				if (s.account.equals(me) && s.team.equals(team.code) && (rids.contains(s.rid) || ids.contains(s.id))) {
					d.shares.remove(s);
					removed++;
				}
			}
			return Resp.json(new JSONObject().put("success", removed > 0));
		}
		return Resp.json(new JSONObject().put("message", "unknown func " + func));
	}

	private static int num(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
