package stubserver;

import static stubserver.Store.list;
import static stubserver.Store.m;
import static stubserver.Store.map;
import static stubserver.Store.num;
import static stubserver.Store.page;
import static stubserver.Store.str;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StandInServer.Req;
import stubserver.StandInServer.Resp;
import stubserver.Store.Album;
import stubserver.Store.Entry;
import stubserver.Store.Msg;
import stubserver.Store.User;

/** OAuth 1.0 checking and the xAuth token exchange, JSON-RPC (/__api/) and REST (/os/1.0/rest/). */
final class Api {
	private final Store s;

	Api(Store s) {
		this.s = s;
	}

	// ---- OAuth ----

	static String enc(String v) {
		try {
			return URLEncoder.encode(v, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> oauthHeader(Req r) {
		String h = r.header("authorization");
		if (h == null || !h.regionMatches(true, 0, "OAuth ", 0, 6)) return null;
		Map<String, String> o = new LinkedHashMap<>();
		Matcher m = Pattern.compile("([\\w.-]+)\\s*=\\s*\"([^\"]*)\"").matcher(h.substring(6));
		while (m.find()) o.put(m.group(1), StandInServer.decode(m.group(2)));
		return o;
	}

	/** True when the header carries this service's consumer key, a fresh timestamp and a good signature. */
	private boolean signed(Req r, Map<String, String> o, String tokenSecret) {
		// The oauth_signature_method parameter is never read, so every request is checked as
		// HMAC-SHA1 and one signed with PLAINTEXT or RSA-SHA1 fails, while OAuth 1.0 defines all
		// three methods. The oauth_nonce is signed but never checked for reuse, and the 600-second
		// timestamp window is this stub's own choice.
		if (o == null || !s.consumerKey.equals(o.get("oauth_consumer_key"))) return false;
		if (Math.abs(num(o.get("oauth_timestamp"), 0) - Store.now()) > 600) return false;
		List<String> ps = new ArrayList<>();
		for (Map.Entry<String, String> e : o.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) ps.add(enc(e.getKey()) + "=" + enc(e.getValue()));
		String ct = str(r.header("content-type")).toLowerCase();
		for (String q : new String[] {r.query, ct.startsWith("application/x-www-form-urlencoded") ? r.text() : ""})
			for (String kv : q.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				ps.add(enc(StandInServer.decode(i < 0 ? kv : kv.substring(0, i))) + "="
						+ enc(i < 0 ? "" : StandInServer.decode(kv.substring(i + 1))));
			}
		ps.sort(Comparator.comparing((String kv) -> kv.substring(0, kv.indexOf('='))).thenComparing(kv -> kv.substring(kv.indexOf('=') + 1)));
		boolean defPort = r.port == (r.https ? 443 : 80);
		String url = r.scheme() + "://" + r.host + (defPort ? "" : ":" + r.port) + r.path;
		String base = r.method.toUpperCase() + "&" + enc(url) + "&" + enc(String.join("&", ps));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(s.consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String sig = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return sig.equals(o.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	/** The user of a valid token that this server issued, or null. */
	User oauthUser(Req r) {
		Map<String, String> o = oauthHeader(r);
		String[] t = o == null ? null : s.tokens.get(o.get("oauth_token"));
		return t != null && signed(r, o, t[1]) ? s.user(t[0]) : null;
	}

	Resp accessToken(Req r) {
		if (!signed(r, oauthHeader(r), "")) return Resp.of(401, "text/plain", "Invalid signature");
		Map<String, String> f = StandInServer.form(r.text());
		User u = s.user(f.get("x_auth_username"));
		if (u == null || u.community() || !u.password.equals(f.get("x_auth_password")))
			return Resp.of(401, "text/plain", "Invalid username or password");
		String token = s.randomHex(16), secret = s.randomHex(16);
		s.tokens.put(token, new String[] {u.name, secret});
		return Resp.of(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret);
	}

	// ---- JSON-RPC ----

	Resp jsonrpc(Req r) {
		User viewer = oauthUser(r);
		Object req;
		try {
			req = Json.parse(r.params().getOrDefault("request", ""));
		} catch (RuntimeException e) {
			return json(400, m("jsonrpc", "2.0", "error", m("code", -32700, "message", "Parse error"), "id", null));
		}
		// The "jsonrpc" member is not checked for "2.0", and a call with no id is not treated as a
		// notification: it still gets a response object. JSON-RPC 2.0 answers a wrong version with
		// an Invalid Request error and sends no reply to notifications.
		if (!(req instanceof List)) return json(200, rpc(map(req), viewer));
		List<Object> out = new ArrayList<>();
		for (Object one : list(req)) out.add(rpc(map(one), viewer));
		return json(200, out);
	}

	private Map<String, Object> rpc(Map<String, Object> call, User viewer) {
		Map<String, Object> p = map(call.get("params"));
		Object result;
		String method = str(call.get("method"));
		String cat = str(p.get("category_id"));
		switch (method) {
		case "discovery.get_categories":
			result = m("categories", map(s.data.get("categories")).get("discovery"));
			break;
		case "homepage.get_categories":
			result = m("categories", map(s.data.get("categories")).get("homepage"));
			break;
		case "browse.get_categories":
			result = m("categories", map(s.data.get("categories")).get("browse"));
			break;
		case "homepage.get_rating": {
			boolean comm = str(p.get("type")).startsWith("commun");
			String country = str(p.get("country"));
			List<Entry> es = new ArrayList<>();
			for (Entry e : s.entries)
				if ("public".equals(e.security) && e.journal.community() == comm && inCategory(e.journal, cat)
						&& (country.isEmpty() || country.equals(e.journal.country))) es.add(e);
			es.sort(Comparator.comparingInt((Entry e) -> s.replyCount(e)).thenComparingLong(e -> e.logtime).reversed());
			long size = num(p.get("pagesize"), 20);
			List<Object> items = new ArrayList<>();
			for (Entry e : page(es, num(p.get("page"), 0) * size, size)) {
				Map<String, Object> it = m("journal_id", e.journal.id, "post_id", e.ditemid(), "is_community", comm ? 1 : 0,
						"poster_id", e.poster.id, "ljuser", List.of(m("username", e.journal.name)), "userpic",
						s.userpic(e.poster), "subject", e.subject, "body", e.event, "timestamp", e.logtime,
						"image_size", 0, "image_url", "", "media", "", "comments_allowed", s.noComments(e) ? 0 : 1,
						"reply_count", s.replyCount(e), "post_url", s.entryUrl(e));
				if (comm) it.put("poster", List.of(m("username", e.poster.name)));
				items.add(it);
			}
			result = m("rating", items);
			break;
		}
		case "discovery.get_feed": {
			String tag = str(p.get("tag"));
			long before = num(p.get("beforedate"), Long.MAX_VALUE);
			List<Entry> es = new ArrayList<>();
			for (Entry e : s.entries)
				if (e.discovery != null && (cat.isEmpty() || cat.equals(str(e.discovery))) && e.logtime < before
						&& (tag.isEmpty() || s.tags(e).contains(tag))) es.add(e);
			es.sort(Comparator.comparingLong((Entry e) -> e.logtime).reversed());
			List<Object> items = new ArrayList<>();
			for (Entry e : page(es, 0, num(p.get("itemshow"), 10))) items.add(editorial(e, false));
			result = m("items", items);
			break;
		}
		case "discovery.get_item": {
			result = null;
			for (Entry e : s.entries)
				if (e.discovery != null && e.gid == num(p.get("itemid"), -1)) result = m("item", editorial(e, true));
			if (result == null) return m("jsonrpc", "2.0", "error", m("code", 404, "message", "No such item"), "id", call.get("id"));
			break;
		}
		case "ratings.journals_top": {
			boolean comm = str(p.get("what")).startsWith("commun");
			boolean visitors = "visitors".equals(str(p.get("sort")));
			String country = str(p.get("country"));
			List<Object[]> rows = new ArrayList<>();
			for (User u : s.users) {
				if (u.community() != comm || !(country.isEmpty() || country.equals(u.country))) continue;
				int v = 0;
				if (visitors) {
					for (Entry e : s.entries) if (e.journal == u && "public".equals(e.security)) v += 1 + s.replyCount(e);
				} else v = s.friendOfs(u).size();
				rows.add(new Object[] {u, v});
			}
			rows.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
			List<Object> out = new ArrayList<>();
			for (Object[] row : rows) {
				User u = (User) row[0];
				out.add(m("position", out.size() + 1, "username", u.name, "value", row[1], "journal_id", u.id, "userid",
						u.id, "img", s.userpic(u)));
			}
			result = m("journals", out);
			break;
		}
		case "browse.get_communities": {
			List<Object> out = new ArrayList<>();
			for (User u : s.users)
				if (u.community() && inCategory(u, cat)) {
					Map<String, Object> c = m("id", u.id, "username", u.name, "display_name", u.fullname, "userpic", s.userpic(u));
					if (viewer != null) c.put("relationships", relationships(viewer, u));
					out.add(c);
				}
			result = m("communities", page(out, num(p.get("offset"), 0), num(p.get("pagesize"), 20)));
			break;
		}
		default:
			return m("jsonrpc", "2.0", "error", m("code", -32601, "message", "Method not found: " + method), "id", call.get("id"));
		}
		return m("jsonrpc", "2.0", "result", result, "id", call.get("id"));
	}

	private static boolean inCategory(User u, String cat) {
		if (cat.isEmpty()) return true;
		for (Object c : u.categories) if (str(c).equals(cat)) return true;
		return false;
	}

	private Map<String, Object> editorial(Entry e, boolean full) {
		String text = e.event.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		Matcher img = Pattern.compile("<img[^>]+src=[\"']([^\"']+)").matcher(e.event);
		Map<String, Object> m = m("itemid", e.gid, "user_ditemid", e.ditemid(), "category_id", e.discovery, "user",
				m("id", e.poster.id, "username", e.poster.name, "userpic", s.userpic(e.poster)), "is_digest", 0,
				"user_journalid", e.journal.id, "comments_url", s.entryUrl(e), "subject", e.subject, "lead",
				text.length() > 300 ? text.substring(0, 300) + "..." : text, "image", img.find() ? img.group(1) : "",
				"timestamp", e.logtime, "timestamp_utc", e.logtime, "comments_allowed", s.noComments(e) ? 0 : 1,
				"comments_cnt", s.replyCount(e), "url", s.entryUrl(e), "tags", new ArrayList<Object>(s.tags(e)));
		if (full) m.put("content", e.event);
		return m;
	}

	// ---- REST ----

	static Resp json(int code, Object o) {
		return Resp.of(code, "application/json; charset=UTF-8", Json.write(o));
	}

	private static Resp error(int code, String msg) {
		return json(code, m("status", "ERROR", "error", msg));
	}

	private List<Object> relationships(User viewer, User u) {
		List<Object> l = new ArrayList<>();
		if (s.mask(viewer, u) != 0) l.add(m("value", "friend"));
		if (s.mask(u, viewer) != 0) l.add(m("value", "friendof"));
		return l;
	}

	private Map<String, Object> person(User u, User viewer) {
		Map<String, Object> m = m("id", "galrirex.com:" + u.id, "displayName", u.name, "preferredUsername", u.name, "name",
				m("formatted", u.fullname), "thumbnailUrl", s.userpic(u), "profileUrl", s.journalUrl(u) + "profile",
				"lj_journalType", u.community() ? "community" : "personal", "lj_accountType", "free", "aboutMe", u.about,
				"addresses", List.of(m("formatted", u.city)));
		if (!u.birthday.isEmpty()) m.put("birthday", u.birthday);
		if (!u.gender.isEmpty()) m.put("gender", u.gender);
		if (!u.site.isEmpty()) m.put("urls", List.of(m("value", u.site, "type", "other")));
		if (viewer != null) {
			m.put("relationships", relationships(viewer, u));
			m.put("lj_groupMask", s.mask(viewer, u));
		}
		return m;
	}

	private User who(String id, User viewer) {
		return id.equals("@me") ? viewer : s.userById(num(id.replace("galrirex.com:", ""), -1));
	}

	Resp rest(Req r) {
		User viewer = null;
		if (r.header("authorization") != null && (viewer = oauthUser(r)) == null) return error(401, "Invalid OAuth signature or token");
		String[] seg = r.path.substring("/os/1.0/rest/".length()).split("/");
		Map<String, String> q = r.params();
		switch (seg[0]) {
		case "people": {
			List<User> pool = new ArrayList<>();
			if (seg.length == 1) pool.addAll(s.users);
			else {
				User u = who(seg[1], viewer);
				if (u == null) return error(seg[1].equals("@me") ? 401 : 404, seg[1].equals("@me") ? "Authorization required" : "No such person");
				String rel = seg.length > 2 ? seg[2] : "@self";
				if (rel.equals("@self")) return json(200, person(u, viewer));
				if (rel.equals("@friendsof")) pool.addAll(s.friendOfs(u));
				else for (Map.Entry<User, Integer> f : s.friends.get(u).entrySet()) {
					boolean ok = rel.equals("@friends")
							|| rel.equals("@mutual") && s.mask(f.getKey(), u) != 0
							|| rel.matches("\\d+") && (f.getValue() & (1 << Integer.parseInt(rel))) != 0;
					if (ok) pool.add(f.getKey());
				}
			}
			String by = q.getOrDefault("filterBy", ""), op = q.getOrDefault("filterOp", "contains"),
					val = q.getOrDefault("filterValue", "").toLowerCase();
			List<Object> out = new ArrayList<>();
			for (User u : pool) {
				Map<String, Object> pm = person(u, viewer);
				String f = by.isEmpty() ? "" : str(pm.get(by)).toLowerCase();
				if (!by.isEmpty() && !(op.equals("equals") ? f.equals(val) : f.contains(val))) continue;
				if (by.equals("displayName") && op.equals("equals")) return json(200, pm);
				out.add(pm);
			}
			if (by.equals("displayName") && op.equals("equals")) return json(200, new LinkedHashMap<>());
			long start = num(q.get("startIndex"), 0), count = num(q.get("count"), 20);
			return json(200, m("startIndex", start, "itemsPerPage", count, "totalResults", out.size(), "entry", page(out, start, count)));
		}
		case "messages": {
			if (viewer == null) return error(401, "Authorization required");
			boolean inbox = seg.length > 2 && seg[2].equals("@inbox");
			String val = q.getOrDefault("filterValue", "");
			List<Object> out = new ArrayList<>();
			for (Msg msg : s.msgs) {
				if ((inbox ? msg.to : msg.from) != viewer) continue;
				String f = q.getOrDefault("filterBy", "").equals("senderId") ? "" + msg.from.id
						: q.getOrDefault("filterBy", "").equals("recipients") ? "" + msg.to.id : null;
				if (f != null && !val.isEmpty() && !f.equals(val)) continue;
				out.add(m("id", msg.id, "senderId", msg.from.id, "recipients", List.of(msg.to.id), "title", msg.subject,
						"body", msg.body, "timeSent", msg.time));
			}
			return json(200, m("status", "OK", "result", out));
		}
		case "albums": {
			User u = seg.length > 1 ? who(seg[1], viewer) : null;
			if (u == null) return error(404, "No such person");
			if ("POST".equals(r.method)) {
				if (viewer != u) return error(401, "Authorization required");
				String title = str(map(Json.parse(r.text().isEmpty() ? "{}" : r.text())).get("title"));
				if (title.isEmpty()) title = "Album " + (s.albums.size() + 1);
				return json(200, m("status", "OK", "result", m("id", s.album(u, title).id)));
			}
			List<Object> out = new ArrayList<>();
			for (Album a : s.albums) if (a.owner == u) out.add(m("id", a.id, "title", a.name));
			return json(200, m("status", "OK", "result", out));
		}
		case "mediaItems": {
			User u = seg.length > 2 ? who(seg[1], viewer) : null;
			if (u == null || viewer != u) return error(401, "Authorization required");
			Album album = null;
			for (Album a : s.albums) if (a.owner == u && str(a.id).equals(seg[2])) album = a;
			if (album == null) return error(404, "No such album");
			byte[] img = Photo.upload(r);
			if (img.length == 0) return error(400, "No image in the request");
			return json(200, m("status", "OK", "result", m("url", s.pictureUrl(s.picture(u, img)))));
		}
		default:
			return error(404, "Unknown resource");
		}
	}
}
