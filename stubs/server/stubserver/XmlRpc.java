/*
 * Turns an XML-RPC methodCall body into nested maps, lists, Longs, Booleans and Strings, runs the
 * named method against the shared Store, and writes the result back as a methodResponse. When a
 * Fault or any RuntimeException escapes, it writes a fault struct instead. Only the first param is
 * decoded, and anything other than a struct there becomes an empty argument map.
 */
package stubserver;

import static stubserver.Store.fmt;
import static stubserver.Store.list;
import static stubserver.Store.m;
import static stubserver.Store.map;
import static stubserver.Store.now;
import static stubserver.Store.num;
import static stubserver.Store.page;
import static stubserver.Store.parseTime;
import static stubserver.Store.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StandInServer.Req;
import stubserver.StandInServer.Resp;
import stubserver.Store.Comment;
import stubserver.Store.Entry;
import stubserver.Store.Group;
import stubserver.Store.Inbox;
import stubserver.Store.User;

/** POST /interface/xmlrpc: the XML-RPC codec and the LJ.XMLRPC.* methods. */
final class XmlRpc {
	static final class Fault extends Exception {
		final int code;

		Fault(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Minimal XML element tree. */
	static final class Node {
		String name;
		final List<Node> kids = new ArrayList<>();
		final StringBuilder text = new StringBuilder();

		Node kid(String n) {
			for (Node k : kids) if (k.name.equals(n)) return k;
			return null;
		}
	}

	private final Store s;

	XmlRpc(Store s) {
		this.s = s;
	}

	// ---- codec ----

	static Node parseXml(String x) {
		Node root = new Node();
		root.name = "#root";
		List<Node> stack = new ArrayList<>();
		stack.add(root);
		int i = 0;
		while (i < x.length()) {
			Node cur = stack.get(stack.size() - 1);
			int lt = x.indexOf('<', i);
			if (lt < 0) lt = x.length();
			cur.text.append(unescape(x.substring(i, lt)));
			if (lt >= x.length()) break;
			if (x.startsWith("<?", lt)) i = x.indexOf('>', lt) + 1;
			else {
				int gt = x.indexOf('>', lt);
				String tag = x.substring(lt + 1, gt).trim();
				i = gt + 1;
				if (tag.startsWith("/")) {
					if (stack.size() > 1) stack.remove(stack.size() - 1);
				} else {
					boolean empty = tag.endsWith("/");
					Node n = new Node();
					n.name = tag.replaceAll("/$", "").trim().split("\\s+")[0];
					cur.kids.add(n);
					if (!empty) stack.add(n);
				}
			}
		}
		return root;
	}

	/**
	 * Only the five predefined entities are decoded. A numeric reference such as "&#65;" is left
	 * as written, whereas XML would turn it into the character.
	 */
	static String unescape(String t) {
		if (t.indexOf('&') < 0) return t;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			int semi = c == '&' ? t.indexOf(';', i) : -1;
			if (semi < 0) { b.append(c); continue; }
			String e = t.substring(i + 1, semi);
			if (e.equals("lt")) b.append('<');
			else if (e.equals("gt")) b.append('>');
			else if (e.equals("amp")) b.append('&');
			else if (e.equals("quot")) b.append('"');
			else if (e.equals("apos")) b.append('\'');
			else { b.append(c); continue; }
			i = semi;
		}
		return b.toString();
	}

	/** Decodes the typed contents of one value: struct, array, scalar, or untyped text. */
	static Object value(Node v) {
		if (v.kids.isEmpty()) return v.text.toString();
		return typed(v.kids.get(0));
	}

	/**
	 * XML-RPC also defines double, base64 and dateTime.iso8601, but here they reach the default
	 * branch and come back as raw text, so base64 is not decoded and a double stays a String. An
	 * int wider than the spec's 32 bits is accepted as a Long. A boolean also takes "true", where
	 * the spec allows only 0 and 1.
	 */
	static Object typed(Node t) {
		String x = t.text.toString().trim();
		switch (t.name) {
		case "i4": case "int":
			return Long.valueOf(x);
		case "boolean":
			return x.equals("1") || x.equalsIgnoreCase("true");
		case "struct":
			Map<String, Object> m = new LinkedHashMap<>();
			for (Node mem : t.kids) {
				Node n = mem.kid("name"), v = mem.kid("value");
				if (n != null) m.put(n.text.toString().trim(), v == null ? "" : value(v));
			}
			return m;
		case "array":
			List<Object> l = new ArrayList<>();
			Node data = t.kid("data");
			if (data != null) for (Node v : data.kids) l.add(value(v));
			return l;
		default:
			return t.text.toString();
		}
	}

	/**
	 * XML-RPC has no null, so a null struct member is left out and a null list element is written
	 * as an empty string. Longs go out as <int> with no check against the spec's 32-bit range, and
	 * a Float or any other Number is sent as a string.
	 */
	static void write(StringBuilder b, Object o) {
		b.append("<value>");
		if (o instanceof Map) {
			b.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() == null) continue;
				b.append("<member><name>").append(StandInServer.esc(String.valueOf(e.getKey()))).append("</name>");
				write(b, e.getValue());
				b.append("</member>");
			}
			b.append("</struct>");
		} else if (o instanceof List) {
			b.append("<array><data>");
			for (Object x : (List<?>) o) write(b, x);
			b.append("</data></array>");
		} else if (o instanceof Integer || o instanceof Long) b.append("<int>").append(o).append("</int>");
		else if (o instanceof Boolean) b.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
		else if (o instanceof Double) b.append("<double>").append(o).append("</double>");
		else b.append("<string>").append(StandInServer.esc(str(o))).append("</string>");
		b.append("</value>");
	}

	static Resp xml(String inner) {
		return Resp.of(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + inner
				+ "</methodResponse>");
	}

	Resp handle(Req r) {
		String method = "";
		try {
			Node call = parseXml(r.text()).kid("methodCall");
			if (call == null || call.kid("methodName") == null) throw new Fault(1, "Client error: Malformed request");
			method = call.kid("methodName").text.toString().trim();
			Node params = call.kid("params");
			Node param = params == null ? null : params.kid("param");
			Map<String, Object> p = param == null || param.kid("value") == null ? new LinkedHashMap<>()
					: map(value(param.kid("value")));
			StringBuilder b = new StringBuilder("<params><param>");
			write(b, call(method.replaceFirst("^LJ\\.XMLRPC\\.", ""), p, r));
			return xml(b.append("</param></params>").toString());
		} catch (Fault f) {
			StringBuilder b = new StringBuilder("<fault>");
			write(b, m("faultCode", f.code, "faultString", f.getMessage()));
			return xml(b.append("</fault>").toString());
		} catch (RuntimeException e) {
			e.printStackTrace();
			StringBuilder b = new StringBuilder("<fault>");
			write(b, m("faultCode", 500, "faultString", "Server error: " + e));
			return xml(b.append("</fault>").toString());
		}
	}

	// ---- helpers ----

	private User auth(Map<String, Object> p, Req r, boolean required) throws Fault {
		String how = str(p.get("auth_method"));
		if (how.equals("oauth")) {
			User u = StandInServer.api.oauthUser(r);
			if (u == null) throw new Fault(101, "Invalid password");
			return u;
		}
		String name = str(p.get("username"));
		if (name.isEmpty()) {
			if (required) throw new Fault(101, "Invalid password");
			return null;
		}
		User u = s.user(name);
		if (u == null || u.community()) throw new Fault(100, "Invalid username");
		boolean ok = how.equals("challenge")
				? s.checkChallenge(u, str(p.get("auth_challenge")), str(p.get("auth_response")))
				: u.password.equals(str(p.get("password")));
		if (!ok) throw new Fault(101, "Invalid password");
		return u;
	}

	private User journal(Map<String, Object> p, User self) throws Fault {
		for (String k : new String[] {"usejournal", "journal"}) {
			if (str(p.get(k)).isEmpty()) continue;
			User j = s.user(str(p.get(k)));
			if (j == null) throw new Fault(206, "Invalid journal: " + str(p.get(k)));
			return j;
		}
		if (num(p.get("journalid"), 0) > 0) {
			User j = s.userById(num(p.get("journalid"), 0));
			if (j == null) throw new Fault(206, "Invalid journal");
			return j;
		}
		if (self == null) throw new Fault(101, "Invalid password");
		return self;
	}

	private static boolean flag(Object o) {
		return num(o, 0) != 0;
	}

	private Map<String, Object> props(Entry e) {
		Map<String, Object> p = new LinkedHashMap<>(e.props);
		p.putIfAbsent("taglist", "");
		p.putIfAbsent("opt_nocomments", 0);
		return p;
	}

	private Map<String, Object> event(Entry e) {
		long ts = parseTime(e.eventtime);
		Map<String, Object> m = m("itemid", e.itemid, "anum", e.anum, "ditemid", e.ditemid(), "subject", e.subject,
				"event", e.event, "eventtime", e.eventtime, "event_timestamp", ts < 0 ? e.logtime : ts, "logtime",
				fmt(e.logtime), "url", s.entryUrl(e), "security", e.security, "allowmask",
				"usemask".equals(e.security) ? e.allowmask : null, "poster", e.poster.name, "poster_id", e.poster.id,
				"poster_userpic_url", s.userpic(e.poster), "journalname", e.journal.name, "journalid", e.journal.id,
				"journaltype", e.journal.type, "reply_count", s.replyCount(e), "can_comment", s.noComments(e) ? 0 : 1);
		m.put("props", props(e));
		return m;
	}

	private Map<String, Object> friendEntry(Entry e) {
		return m("ditemid", e.ditemid(), "journalname", e.journal.name, "journalid", e.journal.id, "journaltype",
				e.journal.type, "journalurl", s.journalUrl(e.journal), "postername", e.poster.name, "posterid",
				e.poster.id, "postertype", e.poster.type, "posterurl", s.journalUrl(e.poster), "poster_userpic_url",
				s.userpic(e.poster), "userpic", m("userid", e.poster.id, "picid", e.poster.defaultPic), "subject_raw",
				e.subject, "event_raw", e.event, "security", e.security, "allowmask",
				"usemask".equals(e.security) ? e.allowmask : null, "logtime", e.logtime, "reply_count",
				s.replyCount(e), "do_captcha", 0, "props", props(e));
	}

	private List<Object> groupList(User u) {
		List<Object> l = new ArrayList<>();
		for (Group g : s.groups.get(u).values())
			l.add(m("id", g.id, "name", g.name, "public", g.pub, "sortorder", g.sortorder));
		return l;
	}

	private Map<String, Object> friend(User f, int mask, boolean bday) {
		Map<String, Object> m = m("id", f.id, "username", f.name, "fullname", f.fullname, "defaultpicurl", s.userpic(f),
				"journaltype", f.type);
		if (f.community()) m.put("type", "community");
		if (bday && !f.birthday.isEmpty()) m.put("birthday", f.birthday);
		if (mask != 0) m.put("groupmask", mask);
		return m;
	}

	private Map<String, Object> comment(Comment c, int level, boolean nest) {
		Map<String, Object> m = m("dtalkid", c.dtalkid(), "parentdtalkid", c.parent == null ? 0 : c.parent.dtalkid(),
				"ditemid", c.entry.ditemid(), "level", level, "subject", c.subject, "body",
				"D".equals(c.state) ? "" : c.body, "datepostunix", c.time, "datepost", fmt(c.time), "state", c.state,
				"postername", c.poster == null ? "" : c.poster.name, "posterid", c.poster == null ? 0 : c.poster.id,
				"userpic", s.userpic(c.poster), "thread_count", s.threadCount(c), "is_show", 1, "is_loaded", 1);
		List<Object> kids = new ArrayList<>();
		if (nest) for (Comment k : c.children) if (shown(k)) kids.add(comment(k, level + 1, true));
		if (!kids.isEmpty()) m.put("children", kids);
		return m;
	}

	/** A deleted comment is still listed while it has replies. */
	private boolean shown(Comment c) {
		return !"D".equals(c.state) || c.children.stream().anyMatch(this::shown);
	}

	private void flatten(Comment c, int level, long depth, List<Object> out) {
		if (!shown(c) || level > depth) return;
		out.add(comment(c, level, false));
		for (Comment k : c.children) flatten(k, level + 1, depth, out);
	}

	private String eventtime(Map<String, Object> p) {
		if (!p.containsKey("year")) return fmt(now());
		return String.format("%04d-%02d-%02d %02d:%02d:00", num(p.get("year"), 1970), num(p.get("mon"), 1),
				num(p.get("day"), 1), num(p.get("hour"), 0), num(p.get("min"), 0));
	}

	private void markDeleted(User journal, int ditemid, long dtalkid) {
		for (Inbox i : s.inbox)
			if (journal.name.equals(i.f.get("journal")) && Integer.valueOf(ditemid).equals(i.f.get("ditemid"))
					&& (dtalkid < 0 || Integer.valueOf((int) dtalkid).equals(i.f.get("dtalkid"))))
				i.f.put("action", "deleted");
	}

	// ---- methods ----

	private Object call(String method, Map<String, Object> p, Req r) throws Fault {
		switch (method) {
		case "getchallenge": {
			long now = now();
			return m("auth_scheme", "c0", "challenge", s.challenge(), "server_time", now, "expire_time", now + 120);
		}
		case "login": {
			User u = auth(p, r, true);
			Map<String, Object> m = m("userid", u.id, "username", u.name, "fullname", u.fullname, "caps", 1,
					"is_validated", u.validated ? 1 : 0, "defaultpicurl", s.userpic(u), "fastserver", 0);
			List<Object> uj = new ArrayList<>();
			for (User c : s.users) if (c.community() && s.mask(c, u) != 0) uj.add(c.name);
			m.put("usejournals", uj);
			if (flag(p.get("getpickws"))) m.put("pickws", new ArrayList<Object>(u.picKws));
			if (flag(p.get("getpickwurls"))) {
				List<Object> urls = new ArrayList<>();
				for (int pic : u.pics) urls.add(s.userpicUrl(u, pic));
				m.put("pickwurls", urls);
			}
			if (flag(p.get("getmoods"))) {
				List<Object> moods = new ArrayList<>();
				for (Object o : list(s.data.get("moods"))) {
					Map<String, Object> mo = map(o);
					moods.add(m("id", (int) num(mo.get("id"), 0), "name", str(mo.get("name")), "parent",
							(int) num(mo.get("parent"), 0)));
				}
				m.put("moods", moods);
			}
			m.put("friendgroups", groupList(u));
			return m;
		}
		case "getfriendgroups":
			return m("friendgroups", groupList(auth(p, r, true)));
		case "getfriends": {
			User u = auth(p, r, true);
			boolean bday = flag(p.get("includebdays"));
			List<Object> friends = new ArrayList<>();
			for (Map.Entry<User, Integer> f : s.friends.get(u).entrySet()) friends.add(friend(f.getKey(), f.getValue(), bday));
			long friendLimit = num(p.get("friendlimit"), 0), friendOfLimit = num(p.get("friendoflimit"), 0);
			Map<String, Object> m = m("friends", page(friends, 0, friendLimit > 0 ? friendLimit : friends.size()));
			if (flag(p.get("includefriendof"))) {
				List<Object> friendOfs = new ArrayList<>();
				for (User o : s.friendOfs(u)) friendOfs.add(friend(o, 0, bday));
				m.put("friendofs", page(friendOfs, 0, friendOfLimit > 0 ? friendOfLimit : friendOfs.size()));
			}
			if (flag(p.get("includegroups"))) m.put("friendgroups", groupList(u));
			return m;
		}
		case "editfriends": {
			User u = auth(p, r, true);
			for (Object o : list(p.get("add"))) {
				String name = str(o instanceof Map ? map(o).get("username") : o);
				if (s.user(name) == null) throw new Fault(100, "Invalid username: " + name);
			}
			for (Object o : list(p.get("delete"))) {
				User f = s.user(o instanceof Map ? str(map(o).get("username")) : str(o));
				if (f != null) s.friends.get(u).remove(f);
			}
			List<Object> added = new ArrayList<>();
			for (Object o : list(p.get("add"))) {
				Map<String, Object> a = o instanceof Map ? map(o) : m("username", o);
				User f = s.user(str(a.get("username")));
				int old = s.mask(u, f);
				int mask = a.containsKey("groupmask") ? (int) num(a.get("groupmask"), 1) | 1 : old == 0 ? 1 : old;
				s.friends.get(u).put(f, mask);
				if (old == 0) added.add(m("username", f.name, "fullname", f.fullname));
			}
			return m("added", added);
		}
		case "editfriendgroups": {
			User u = auth(p, r, true);
			if (!u.validated) throw new Fault(336, "Account not validated");
			for (Map.Entry<String, Object> e : map(p.get("set")).entrySet()) {
				int id = (int) num(e.getKey(), 0);
				if (id < 1 || id > 30) throw new Fault(203, "Invalid friend group id: " + e.getKey());
				Map<String, Object> g = map(e.getValue());
				Group old = s.groups.get(u).get(id);
				s.setGroup(u, id, g.containsKey("name") ? str(g.get("name")) : old == null ? "" : old.name,
						(int) num(g.get("sortorder"), old == null ? 50 : old.sortorder),
						(int) num(g.get("public"), old == null ? 0 : old.pub));
			}
			for (Object id : list(p.get("delete"))) s.deleteGroup(u, (int) num(id, 0));
			return new LinkedHashMap<String, Object>();
		}
		case "getevents": {
			User u = auth(p, r, false);
			User j = journal(p, u);
			String sel = str(p.get("selecttype"));
			long n = num(p.containsKey("itemshow") ? p.get("itemshow") : p.get("howmany"), 20);
			List<Entry> es = new ArrayList<>();
			for (Entry e : s.entries) if ((e.journal == j || e.repostedBy.contains(j)) && s.canSee(u, e)) es.add(e);
			boolean byLog = sel.equals("before") || j.community();
			es.sort(Comparator.comparing((Entry e) -> byLog ? fmt(e.logtime) : e.eventtime)
					.thenComparingLong(e -> e.logtime).reversed());
			String beforedate = str(p.get("beforedate"));
			if (!beforedate.isEmpty()) es.removeIf(e -> (byLog ? fmt(e.logtime) : e.eventtime).compareTo(beforedate) >= 0);
			switch (sel) {
			case "one": {
				long ditemid = num(p.get("ditemid"), 0), itemid = num(p.get("itemid"), -1);
				es.removeIf(e -> ditemid > 0 ? e.ditemid() != ditemid : itemid > 0 && e.itemid != itemid);
				es = page(es, 0, 1);
				break;
			}
			case "lastn":
				es = page(es, num(p.get("skip"), 0), n);
				break;
			case "before": {
				long before = parseTime(p.get("before"));
				if (before >= 0) es.removeIf(e -> e.logtime >= before);
				es = page(es, num(p.get("skip"), 0), n);
				break;
			}
			case "tag": {
				List<String> want = Arrays.asList(str(p.get("tags")).toLowerCase().split("\\s*,\\s*"));
				es.removeIf(e -> s.tags(e).stream().noneMatch(t -> want.contains(t.toLowerCase())));
				es = page(es, num(p.get("skip"), 0), n);
				break;
			}
			default:
				throw new Fault(203, "Invalid selecttype: " + sel);
			}
			List<Object> ev = new ArrayList<>();
			for (Entry e : es) {
				Map<String, Object> m = event(e);
				// a repost: the original's fields, and who reposted it
				if (e.journal != j) m.putAll(m("repostername", j.name, "repost_ditemid", e.ditemid(), "ownerid", e.journal.id,
						"postername", e.poster.name));
				ev.add(m);
			}
			return m("events", ev);
		}
		case "getfriendspage": {
			User u = auth(p, r, true);
			long gm = num(p.get("groupmask"), 0);
			String types = str(p.get("journaltype"));
			List<Entry> es = new ArrayList<>();
			for (Entry e : s.entries) {
				int mask = s.mask(u, e.journal);
				boolean inFeed = gm > 0 ? (mask & gm) != 0 : mask != 0 || e.journal == u;
				if (inFeed && s.canSee(u, e) && (types.isEmpty() || types.contains(e.journal.type))) es.add(e);
			}
			es.sort(Comparator.comparingLong((Entry e) -> e.logtime).thenComparingInt(e -> e.gid).reversed());
			if (flag(p.get("only_count"))) {
				long since = parseTime(p.get("lastsync"));
				return m("count", (int) es.stream().filter(e -> e.logtime > since).count());
			}
			long before = parseTime(p.get("before"));
			if (before > 0) es.removeIf(e -> e.logtime > before);
			List<Object> out = new ArrayList<>();
			for (Entry e : page(es, num(p.get("skip"), 0), Math.min(num(p.get("itemshow"), 20), 100))) out.add(friendEntry(e));
			return m("entries", out);
		}
		case "postevent": {
			User u = auth(p, r, true);
			User j = journal(p, u);
			if (!s.canPost(u, j)) throw new Fault(300, "Don't have access to requested journal");
			if (str(p.get("event")).trim().isEmpty()) throw new Fault(200, "Missing required argument(s): event");
			Entry e = s.post(j, u, str(p.get("subject")), str(p.get("event")), str(p.get("security")),
					(int) num(p.get("allowmask"), 0), eventtime(p), map(p.get("props")), now());
			return m("itemid", e.itemid, "anum", e.anum, "ditemid", e.ditemid(), "url", s.entryUrl(e));
		}
		case "editevent": {
			User u = auth(p, r, true);
			User j = journal(p, u);
			Entry e = s.entry(j, num(p.get("itemid"), 0), num(p.get("ditemid"), 0));
			if (e == null) throw new Fault(203, "Invalid argument(s): no such entry");
			if (e.poster != u && e.journal != u) throw new Fault(302, "Can't edit another user's entry");
			Map<String, Object> res = m("itemid", e.itemid, "anum", e.anum, "ditemid", e.ditemid(), "url", s.entryUrl(e));
			if (str(p.get("event")).isEmpty()) {
				s.entries.remove(e);
				markDeleted(j, e.ditemid(), -1);
				res.remove("url");
				return res;
			}
			s.edit(e, p.containsKey("subject") ? str(p.get("subject")) : e.subject, str(p.get("event")),
					p.containsKey("security") ? str(p.get("security")) : e.security,
					(int) num(p.get("allowmask"), e.allowmask), p.containsKey("year") ? eventtime(p) : e.eventtime,
					map(p.get("props")));
			return res;
		}
		case "getusertags": {
			User u = auth(p, r, false);
			User j = journal(p, u);
			TreeMap<String, Integer> uses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Entry e : s.entries)
				if (e.journal == j && s.canSee(u, e)) for (String t : s.tags(e)) uses.merge(t, 1, Integer::sum);
			List<Object> tags = new ArrayList<>();
			for (Map.Entry<String, Integer> t : uses.entrySet())
				tags.add(m("name", t.getKey(), "uses", t.getValue(), "security", "public", "display", 1));
			return m("tags", tags);
		}
		case "getuserpics": {
			User j = s.user(str(p.containsKey("journal") ? p.get("journal") : p.get("username")));
			if (j == null) throw new Fault(100, "Invalid username");
			List<Object> urls = new ArrayList<>();
			for (int pic : j.pics) urls.add(s.userpicUrl(j, pic));
			return m("pickws", new ArrayList<Object>(j.picKws), "pickwurls", urls, "defaultpicurl", s.userpic(j));
		}
		case "getcomments": {
			User u = auth(p, r, false);
			User j = journal(p, u);
			Entry e = s.entry(j, 0, num(p.get("ditemid"), 0));
			if (e == null || !s.canSee(u, e)) throw new Fault(203, "Invalid argument(s): no such entry");
			boolean flat = "list".equals(str(p.get("format")));
			long dtalkid = num(p.get("dtalkid"), 0);
			List<Comment> roots = new ArrayList<>();
			Comment one = dtalkid > 0 ? s.commentByDtalkid(e, dtalkid) : null;
			if (one != null) roots.add(one);
			else for (Comment c : e.comments) if (c.parent == null) roots.add(c);
			List<Object> out = new ArrayList<>();
			// expand_strategy "mobile" lists replies down to expand_level; deeper ones are read in the
			// thread view ("mobile_thread" with dtalkid).
			long depth = "mobile".equals(str(p.get("expand_strategy"))) ? num(p.get("expand_level"), 1) : Long.MAX_VALUE;
			for (Comment c : roots) {
				if (flat) flatten(c, 0, depth, out);
				else if (shown(c)) out.add(comment(c, 0, true));
			}
			long skip = num(p.get("skip"), 0), show = num(p.get("itemshow"), 0);
			int total = out.size();
			out = page(out, skip, show > 0 ? show : total);
			int size = (int) (show > 0 ? show : Math.max(total, 1));
			return m("page", 1 + (int) (skip / size), "pages", Math.max(1, (total + size - 1) / size), "page_size", size,
					"topitems", roots.size(), "topitem_first", roots.isEmpty() ? 0 : 1, "topitem_last", roots.size(),
					"skip", (int) skip, "items", total, "itemshow", out.size(), "comments", out);
		}
		case "addcomment": {
			User u = auth(p, r, false);
			User j = journal(p, u);
			Entry e = s.entry(j, 0, num(p.get("ditemid"), 0));
			if (e == null || !s.canSee(u, e)) throw new Fault(203, "Invalid argument(s): no such entry");
			if (s.noComments(e)) throw new Fault(305, "Comments are disabled for this entry");
			if (str(p.get("body")).trim().isEmpty()) throw new Fault(200, "Missing required argument(s): body");
			long parent = num(p.get("parent"), 0);
			Comment pc = parent > 0 ? s.commentByDtalkid(e, parent) : null;
			if (parent > 0 && pc == null) throw new Fault(203, "Invalid argument(s): no such parent comment");
			Comment c = s.comment(e, pc, u, str(p.get("subject")), str(p.get("body")), now());
			return m("status", "OK", "commentlink", s.entryUrl(e) + "?thread=" + c.dtalkid() + "#t" + c.dtalkid(),
					"dtalkid", c.dtalkid());
		}
		case "editcomment": {
			User u = auth(p, r, true);
			User j = journal(p, u);
			long dtalkid = num(p.get("dtalkid"), 0);
			for (Entry e : s.entries) {
				Comment c = e.journal == j ? s.commentByDtalkid(e, dtalkid) : null;
				if (c == null) continue;
				if (c.poster != u) throw new Fault(302, "You can't edit this comment");
				if (p.containsKey("subject")) c.subject = str(p.get("subject"));
				c.body = str(p.get("body"));
				return m("status", "OK", "commentlink", s.entryUrl(e) + "?thread=" + dtalkid + "#t" + dtalkid, "dtalkid", (int) dtalkid);
			}
			throw new Fault(203, "Invalid argument(s): no such comment");
		}
		case "deletecomments": {
			User u = auth(p, r, true);
			User j = journal(p, u);
			for (Object id : list(p.get("dtalkid")))
				for (Entry e : s.entries) {
					Comment c = e.journal == j ? s.commentByDtalkid(e, num(id, 0)) : null;
					if (c == null) continue;
					if (c.poster != u && e.journal != u && e.poster != u) throw new Fault(302, "You can't delete this comment");
					c.state = "D";
					markDeleted(j, e.ditemid(), c.dtalkid());
				}
			return m("status", "OK");
		}
		case "getinbox": {
			User u = auth(p, r, true);
			List<Long> types = new ArrayList<>();
			for (Object t : list(p.get("gettype"))) types.add(num(t, 0));
			if (types.contains(18L)) types.add(19L);
			long before = num(p.get("before"), 0);
			List<Inbox> l = new ArrayList<>();
			for (Inbox i : s.inbox)
				if (i.owner == u && (types.isEmpty() || types.contains((long) i.type)) && (before == 0 || i.when < before)) l.add(i);
			l.sort(Comparator.comparingLong((Inbox i) -> i.when).thenComparingInt(i -> i.qid).reversed());
			List<Object> items = new ArrayList<>();
			for (Inbox i : page(l, num(p.get("skip"), 0), num(p.get("itemshow"), 100))) {
				Map<String, Object> it = m("qid", i.qid, "type", i.type, "when", i.when, "state", i.state);
				it.putAll(i.f);
				items.add(it);
			}
			return m("skip", (int) num(p.get("skip"), 0), "items", items);
		}
		case "sendmessage": {
			User u = auth(p, r, true);
			List<User> to = new ArrayList<>();
			for (Object o : list(p.get("to"))) {
				User t = s.user(str(o));
				if (t == null) throw new Fault(100, "Invalid username: " + str(o));
				if (t == u) throw new Fault(203, "Client error: Invalid argument(s): Stop trying to message yourself");
				to.add(t);
			}
			if (to.isEmpty()) throw new Fault(200, "Missing required argument(s): to");
			int msgid = 0;
			for (User t : to) {
				int id = s.send(u, t, str(p.get("subject")), str(p.get("body")), now()).id;
				if (msgid == 0) msgid = id;
			}
			return m("msgid", msgid, "sent_count", to.size());
		}
		case "setmessageread": {
			User u = auth(p, r, true);
			List<Object> res = new ArrayList<>();
			for (Object q : list(p.get("qid")))
				for (Inbox i : s.inbox)
					if (i.owner == u && i.qid == num(q, 0)) {
						i.state = "R";
						res.add(m("qid", i.qid, "result", "set_read"));
					}
			return m("result", res);
		}
		default:
			throw new Fault(201, "Client error: Unknown method: " + method);
		}
	}
}
