/*
 * Keeps an in-memory model of users, friend masks, friend groups, entries with threaded comments,
 * inbox notes, private messages, albums and pictures, all seeded once from a JSON data file by the
 * constructor. A first pass over the users builds them, and a second pass links their groups and
 * friends, so a friend may name a user listed later in the file. Each seeded time is the load time
 * minus that record's "ago" seconds. Seeding goes through post, comment and send, so inbox notes
 * are created the same way addcomment and sendmessage create them, and are then flagged read.
 * Comment notes are flagged unless "read" is 0, and message notes only when "read" is nonzero.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/** The in-memory journal service, seeded from the data file. Callers lock on the instance. */
final class Store {
	static final class User {
		int id, defaultPic;
		String name, password, fullname, type, birthday, gender, city, about, site, country;
		boolean validated;
		List<Integer> pics = new ArrayList<>();
		List<String> picKws = new ArrayList<>();
		List<Object> categories = new ArrayList<>();
		boolean community() { return "C".equals(type); }
	}

	static final class Group {
		int id, pub, sortorder;
		String name;
	}

	static final class Entry {
		User journal, poster;
		int itemid, anum, allowmask, gid, nextTalk = 1;
		String subject, event, security, eventtime;
		long logtime;
		Object discovery; // editorial category id, or null
		List<User> repostedBy = new ArrayList<>(); // journals whose getevents list it as a repost
		Map<String, Object> props = new LinkedHashMap<>();
		List<Comment> comments = new ArrayList<>();
		int ditemid() { return itemid * 256 + anum; }
	}

	static final class Comment {
		int jtalkid;
		Entry entry;
		Comment parent;
		User poster;
		String subject, body, state = "A";
		long time;
		List<Comment> children = new ArrayList<>();
		int dtalkid() { return jtalkid * 256 + entry.anum; }
	}

	static final class Inbox {
		int qid, type;
		User owner;
		long when;
		String state;
		Map<String, Object> f = new LinkedHashMap<>();
	}

	static final class Msg {
		int id;
		User from, to;
		String subject, body;
		long time;
	}

	static final class Album {
		int id;
		User owner;
		String name;
	}

	static final class Picture {
		int id;
		User owner;
		byte[] data;
		String type;
	}

	static final String[] INT_PROPS = {"commentalter", "current_moodid", "personifi_word_count", "qotdid", "revnum",
			"revtime", "sms_msgid", "unsuspend_supportid"};
	static final String[] BOOL_PROPS = {"hasscreened", "opt_backdated", "opt_nocomments", "opt_noemail",
			"opt_preformatted", "unknown8bit", "used_rte"};

	final Map<String, Object> data;
	final String consumerKey, consumerSecret;
	final long quota;
	final List<User> users = new ArrayList<>();
	final Map<User, LinkedHashMap<User, Integer>> friends = new HashMap<>();
	final Map<User, TreeMap<Integer, Group>> groups = new HashMap<>();
	final List<Entry> entries = new ArrayList<>();
	final List<Inbox> inbox = new ArrayList<>();
	final List<Msg> msgs = new ArrayList<>();
	final List<Album> albums = new ArrayList<>();
	final List<Picture> pictures = new ArrayList<>();
	final Map<String, String[]> tokens = new HashMap<>(); // token -> {username, secret}
	final Map<String, Long> challenges = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextQid = 1, nextMsg = 1, nextAlbum = 1, nextPicture = 1, nextGid = 1;

	@SuppressWarnings("unchecked")
	Store(Path file) throws Exception {
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		Map<String, Object> c = map(data.get("consumer"));
		consumerKey = (String) c.get("key");
		consumerSecret = (String) c.get("secret");
		quota = num(data.get("quota"), 104857600);
		long now = now();
		for (Object o : list(data.get("users"))) {
			Map<String, Object> m = map(o);
			User u = new User();
			u.id = (int) num(m.get("id"), 0);
			u.name = (String) m.get("name");
			u.password = str(m.get("password"));
			u.fullname = str(m.get("fullname"));
			u.type = m.containsKey("type") ? (String) m.get("type") : "P";
			u.birthday = str(m.get("birthday"));
			u.gender = str(m.get("gender"));
			u.city = str(m.get("city"));
			u.about = str(m.get("about"));
			u.site = str(m.get("site"));
			u.country = m.containsKey("country") ? (String) m.get("country") : "noncyr";
			u.validated = num(m.get("validated"), 1) != 0;
			for (Object p : list(m.get("pics"))) {
				Map<String, Object> pm = map(p);
				u.pics.add((int) num(pm.get("id"), 0));
				u.picKws.add((String) pm.get("kw"));
			}
			u.defaultPic = u.pics.isEmpty() ? 0 : u.pics.get(0);
			u.categories = list(m.get("categories"));
			users.add(u);
			friends.put(u, new LinkedHashMap<>());
			groups.put(u, new TreeMap<>());
		}
		for (Object o : list(data.get("users"))) {
			Map<String, Object> m = map(o);
			User u = user((String) m.get("name"));
			for (Object g : list(m.get("groups"))) {
				Map<String, Object> gm = map(g);
				setGroup(u, (int) num(gm.get("id"), 0), (String) gm.get("name"), (int) num(gm.get("sortorder"), 0),
						(int) num(gm.get("public"), 0));
			}
			for (Map.Entry<String, Object> f : map(m.get("friends")).entrySet())
				friends.get(u).put(user(f.getKey()), (int) num(f.getValue(), 1) | 1);
		}
		for (Object o : list(data.get("entries"))) {
			Map<String, Object> m = map(o);
			User j = user((String) m.get("journal"));
			User p = m.containsKey("poster") ? user((String) m.get("poster")) : j;
			long t = now - num(m.get("ago"), 0);
			Entry e = post(j, p, str(m.get("subject")), str(m.get("event")),
					m.containsKey("security") ? (String) m.get("security") : "public", (int) num(m.get("allowmask"), 0),
					fmt(t), map(m.get("props")), t);
			e.discovery = m.get("discovery");
			for (Object by : list(m.get("repostedBy"))) e.repostedBy.add(user((String) by));
			seedComments(e, null, list(m.get("comments")), now);
		}
		for (Object o : list(data.get("messages"))) {
			Map<String, Object> m = map(o);
			Msg msg = send(user((String) m.get("from")), user((String) m.get("to")), str(m.get("subject")),
					str(m.get("body")), now - num(m.get("ago"), 0));
			if (num(m.get("read"), 0) != 0) for (Inbox i : inbox) if (Integer.valueOf(msg.id).equals(i.f.get("msgid"))) i.state = "R";
		}
	}

	private void seedComments(Entry e, Comment parent, List<Object> list, long now) {
		for (Object o : list) {
			Map<String, Object> m = map(o);
			int before = inbox.size();
			Comment c = comment(e, parent, user((String) m.get("poster")), str(m.get("subject")), str(m.get("body")),
					now - num(m.get("ago"), 0));
			if (num(m.get("read"), 1) != 0) for (Inbox i : inbox.subList(before, inbox.size())) i.state = "R";
			seedComments(e, c, list(m.get("replies")), now);
		}
	}

	// ---- small helpers ----

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : o == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(o));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static <T> List<T> page(List<T> l, long skip, long count) {
		int from = (int) Math.min(Math.max(skip, 0), l.size());
		return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), from + Math.max(count, 0))));
	}

	static long num(Object o, long def) {
		if (o instanceof Number) return ((Number) o).longValue();
		if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
		if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("true")) return 1;
			if (s.equalsIgnoreCase("false")) return 0;
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	static String str(Object o) {
		return o == null ? "" : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String fmt(long secs) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(secs * 1000));
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" (UTC) or plain unix seconds; -1 when neither. */
	static long parseTime(Object o) {
		String s = str(o).trim();
		if (s.matches("\\d+")) return Long.parseLong(s);
		for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				f.setLenient(false);
				return f.parse(s).getTime() / 1000;
			} catch (Exception e) {
				// next pattern
			}
		}
		return -1;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---- users, friends, groups ----

	User user(String name) {
		if (name == null) return null;
		String n = name.trim().replace('-', '_');
		for (User u : users) if (u.name.equalsIgnoreCase(n)) return u;
		return null;
	}

	User userById(long id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	/** Friend mask owner gives friend; 0 when not a friend. Bit 0 means "friend". */
	int mask(User owner, User friend) {
		Integer m = owner == null || friend == null ? null : friends.get(owner).get(friend);
		return m == null ? 0 : m;
	}

	List<User> friendOfs(User u) {
		List<User> l = new ArrayList<>();
		for (User o : users) if (mask(o, u) != 0) l.add(o);
		return l;
	}

	void setGroup(User u, int id, String name, int sortorder, int pub) {
		Group g = groups.get(u).computeIfAbsent(id, k -> new Group());
		g.id = id;
		g.name = name;
		g.sortorder = sortorder;
		g.pub = pub;
	}

	void deleteGroup(User u, int id) {
		groups.get(u).remove(id);
		for (Map.Entry<User, Integer> f : friends.get(u).entrySet()) f.setValue(f.getValue() & ~(1 << id));
	}

	String userpicUrl(User u, int picid) {
		return picid == 0 ? "" : "http://l-userpic.galrirex.com/" + picid + "/" + u.id;
	}

	String userpic(User u) {
		return u == null ? "" : userpicUrl(u, u.defaultPic);
	}

	String journalUrl(User u) {
		return "http://" + u.name + ".galrirex.com/";
	}

	// ---- entries ----

	Entry post(User journal, User poster, String subject, String event, String security, int allowmask,
			String eventtime, Map<String, Object> props, long logtime) {
		Entry e = new Entry();
		e.journal = journal;
		e.poster = poster;
		e.itemid = 1;
		for (Entry o : entries) if (o.journal == journal && o.itemid >= e.itemid) e.itemid = o.itemid + 1;
		e.anum = (e.itemid * 37 + journal.id * 11) % 256;
		e.gid = nextGid++;
		e.logtime = logtime;
		edit(e, subject, event, security, allowmask, eventtime, props);
		entries.add(e);
		return e;
	}

	void edit(Entry e, String subject, String event, String security, int allowmask, String eventtime,
			Map<String, Object> props) {
		e.subject = subject;
		e.event = event;
		e.security = security == null || security.isEmpty() ? "public" : security;
		e.allowmask = allowmask;
		e.eventtime = eventtime;
		for (Map.Entry<String, Object> p : props.entrySet()) {
			Object v = p.getValue();
			if (Arrays.asList(INT_PROPS).contains(p.getKey()) || Arrays.asList(BOOL_PROPS).contains(p.getKey()))
				v = (int) num(v, 0);
			else if (!(v instanceof Map || v instanceof List)) v = str(v);
			e.props.put(p.getKey(), v);
		}
	}

	Entry entry(User journal, long itemid, long ditemid) {
		for (Entry e : entries)
			if (e.journal == journal && (ditemid > 0 ? e.ditemid() == ditemid : e.itemid == itemid)) return e;
		return null;
	}

	boolean canSee(User viewer, Entry e) {
		if ("public".equals(e.security)) return true;
		if (viewer == null) return false;
		if (viewer == e.poster || viewer == e.journal) return true;
		if ("usemask".equals(e.security)) {
			return (mask(e.journal, viewer) & (e.allowmask == 0 ? 1 : e.allowmask)) != 0;
		}
		return false;
	}

	boolean canPost(User u, User journal) {
		return u == journal || journal.community() && mask(journal, u) != 0;
	}

	List<String> tags(Entry e) {
		List<String> l = new ArrayList<>();
		for (String t : str(e.props.get("taglist")).split(",")) if (!t.trim().isEmpty()) l.add(t.trim());
		return l;
	}

	boolean noComments(Entry e) {
		return num(e.props.get("opt_nocomments"), 0) != 0;
	}

	String entryUrl(Entry e) {
		return journalUrl(e.journal) + e.ditemid() + ".html";
	}

	int replyCount(Entry e) {
		int n = 0;
		for (Comment c : e.comments) if (!"D".equals(c.state)) n++;
		return n;
	}

	// ---- comments, inbox, messages ----

	Comment comment(Entry e, Comment parent, User poster, String subject, String body, long time) {
		Comment c = new Comment();
		c.jtalkid = e.nextTalk++;
		c.entry = e;
		c.parent = parent;
		c.poster = poster;
		c.subject = subject;
		c.body = body;
		c.time = time;
		e.comments.add(c);
		if (parent != null) parent.children.add(c);
		User[] notify = {e.poster, e.journal.community() ? null : e.journal, parent == null ? null : parent.poster};
		for (int k = 0; k < notify.length; k++) {
			User to = notify[k];
			if (to == null || to == poster || to.community() || (k == 1 && to == e.poster)
					|| (k == 2 && (to == e.poster || to == e.journal))) continue;
			Inbox i = note(to, k == 2 ? 22 : 9, time);
			i.f.put("typename", k == 2 ? "CommentReply" : "JournalNewComment");
			i.f.put("action", "new");
			i.f.put("journal", e.journal.name);
			i.f.put("journal_id", e.journal.id);
			i.f.put("ditemid", e.ditemid());
			i.f.put("dtalkid", c.dtalkid());
			i.f.put("entry_subject", e.subject);
			i.f.put("poster", poster == null ? "" : poster.name);
			if (poster != null) i.f.put("poster_userpic_url", userpic(poster));
			i.f.put("subject", subject);
			i.f.put("body", body);
		}
		return c;
	}

	Comment commentByDtalkid(Entry e, long dtalkid) {
		for (Comment c : e.comments) if (c.dtalkid() == dtalkid) return c;
		return null;
	}

	int threadCount(Comment c) {
		int n = 0;
		for (Comment k : c.children) n += ("D".equals(k.state) ? 0 : 1) + threadCount(k);
		return n;
	}

	Inbox note(User owner, int type, long when) {
		Inbox i = new Inbox();
		i.qid = nextQid++;
		i.owner = owner;
		i.type = type;
		i.when = when;
		i.state = "N";
		inbox.add(i);
		return i;
	}

	Msg send(User from, User to, String subject, String body, long time) {
		Msg m = new Msg();
		m.id = nextMsg++;
		m.from = from;
		m.to = to;
		m.subject = subject;
		m.body = body;
		m.time = time;
		msgs.add(m);
		for (int k = 0; k < 2; k++) {
			Inbox i = note(k == 0 ? to : from, k == 0 ? 18 : 19, time);
			if (k == 1) i.state = "R";
			i.f.put("typename", k == 0 ? "UserMessageRecvd" : "UserMessageSent");
			i.f.put("msgid", m.id);
			i.f.put("from", from.name);
			i.f.put("from_id", from.id);
			i.f.put("to", to.name);
			i.f.put("to_id", to.id);
			i.f.put("subject", subject);
			i.f.put("body", body);
			i.f.put("picture", userpic(k == 0 ? from : to));
		}
		return m;
	}

	// ---- photo albums and pictures ----

	Album album(User u, String name) {
		for (Album a : albums) if (a.owner == u && a.name.equals(name)) return a;
		Album a = new Album();
		a.id = nextAlbum++;
		a.owner = u;
		a.name = name;
		albums.add(a);
		return a;
	}

	Picture picture(User u, byte[] bytes) {
		Picture p = new Picture();
		p.id = nextPicture++;
		p.owner = u;
		p.data = bytes;
		p.type = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 ? "png" : bytes.length > 3 && bytes[0] == 'G' ? "gif" : "jpg";
		pictures.add(p);
		return p;
	}

	String pictureUrl(Picture p) {
		return "http://pics.galrirex.com/pic/" + p.id + "." + p.type;
	}

	long used(User u) {
		long n = 0;
		for (Picture p : pictures) if (p.owner == u) n += p.data.length;
		return n;
	}

	// ---- authentication ----

	String challenge() {
		String c = "c0:" + now() + ":" + randomHex(12);
		challenges.put(c, now() + 120);
		return c;
	}

	/** md5hex(challenge + md5hex(password)), one use per challenge. */
	boolean checkChallenge(User u, String challenge, String response) {
		Long exp = challenges.remove(challenge);
		return u != null && exp != null && exp >= now() && response != null
				&& response.equalsIgnoreCase(md5(challenge + md5(u.password)));
	}
}
