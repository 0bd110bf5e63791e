/*
 * Stand-in for the app's server: the boot config (/shakelove_boot, reached through the JVM's
 * http.proxyHost/http.proxyPort setting), the HTTP API under /api/ and the uploaded files under
 * /files/, all on 127.0.0.1. State (users, tokens, posts, loves, blacklists, reports, feedback)
 * lives in memory; answers are computed from the request, that state and the seed file (users, the
 * maintenance tips, the online_config values). Start: see the README.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer implements HttpHandler {
	private static final int PAGE = 10;

	public static class User {
		public final int uid;
		public final String uuid, token = UUID.randomUUID().toString().replace("-", "");
		public String nickname, avatar = "", intro = "", profession = "", mobile = "", city = "", email = "",
				password = "", longitude = "", latitude = "";
		public int gender;
		public long birthday = -1;
		/** Blocked uid -> its mark (the order of blocking). */
		public final Map<Integer, Integer> blacks = new LinkedHashMap<>();

		User(int uid, String uuid, String nickname, int gender) {
			this.uid = uid;
			this.uuid = uuid;
			this.nickname = nickname;
			this.gender = gender;
		}
	}

	public static class Post {
		public final int id, uid;
		public int type = 3;
		public final String content, audio;
		public final long time = System.currentTimeMillis() / 1000;

		Post(int id, int uid, String content, String audio) {
			this.id = id;
			this.uid = uid;
			this.content = content;
			this.audio = audio;
		}
	}

	/** Set by the seed and by tests: maintenance switch, its tips {title, content} (null: none), online_config values. */
	public volatile boolean maintenance;
	public volatile JSONObject tips;
	public final Map<String, Object> config = new LinkedHashMap<>();
	public volatile String chatUrl;
	public final List<Post> posts = new ArrayList<>();
	public final List<Map<String, String>> reports = new ArrayList<>(), feedbacks = new ArrayList<>();

	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<int[]> loves = new ArrayList<>(); // {lover, owner, mark}, newest last
	private final Map<String, File> served = new HashMap<>();
	private final File dir;
	private HttpServer http;
	private int nextUid = 10, seq, mark;

	private ApiServer() throws IOException {
		dir = Files.createTempDirectory("apiserver").toFile();
	}

	public static ApiServer start(int port, boolean maintenance) throws IOException {
		ApiServer s = new ApiServer();
		s.maintenance = maintenance;
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		s.chatUrl = "127.0.0.1:" + new ChatServer(s::checkToken).start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public synchronized boolean checkToken(String uid, String token) {
		User u = users.get(uid);
		return u != null && u.token.equals(token);
	}

	/** The user with this uid (nickname, avatar, coordinates, ...), or null. */
	public synchronized User user(String uid) {
		return users.get(uid);
	}

	public synchronized User addUser(String uuid, String nickname, int gender) {
		int uid = nextUid++;
		if (uid == 100) // 100 is the app's notice sender
			uid = nextUid++;
		User u = new User(uid, uuid, nickname, gender);
		users.put(uid + "", u);
		return u;
	}

	/** u blocks other (newest last in u's list). */
	public synchronized void block(User u, int other) {
		u.blacks.remove(other);
		u.blacks.put(other, ++mark);
	}

	/** A post in the feed; a null audio gets a tiny silent WAV. */
	public synchronized Post addPost(User u, String content, File audio) throws IOException {
		if (audio == null)
			audio = store(silence(), ".wav");
		Post p = new Post(posts.size() + 1, u.uid, content, keep("voice", audio));
		posts.add(p);
		return p;
	}

	/** Seed file: {"users":[{"uuid","nickname","gender","city","profession","intro","posts":["text",...]}],
	 * "tips":{"title","content"}, "config":{key: value}}; an absent part adds nothing. */
	public synchronized void seed(File f) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8));
		if (seed.has("tips"))
			tips = seed.getJSONObject("tips");
		JSONObject c = seed.optJSONObject("config");
		for (Iterator<String> k = c == null ? Collections.emptyIterator() : c.keys(); k.hasNext();) {
			String key = k.next();
			config.put(key, c.get(key));
		}
		JSONArray us = seed.optJSONArray("users");
		if (us == null)
			return;
		for (int i = 0; i < us.length(); i++) {
			JSONObject j = us.getJSONObject(i);
			User u = addUser(j.getString("uuid"), j.getString("nickname"), j.optInt("gender", 1));
			u.city = j.optString("city");
			u.profession = j.optString("profession");
			u.intro = j.optString("intro");
			JSONArray ps = j.optJSONArray("posts");
			for (int k = 0; ps != null && k < ps.length(); k++)
				addPost(u, ps.getString(k), null);
		}
	}

	public static void main(String[] a) throws Exception {
		List<String> args = Arrays.asList(a);
		ApiServer s = start(Integer.parseInt(a[0]), args.contains("--maintenance"));
		int i = args.indexOf("--seed");
		File seed = new File(i > 0 ? a[i + 1] : "stubs/server/seed.json");
		if (seed.exists())
			s.seed(seed);
		System.out.println("API stand-in on 127.0.0.1:" + s.port() + ", chat_url " + s.chatUrl);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		int code = 200;
		try {
			if (served.containsKey(path)) {
				out = Files.readAllBytes(served.get(path).toPath());
			} else {
				Map<String, String> p = new HashMap<>();
				Map<String, File> f = new HashMap<>();
				parse(ex, p, f);
				JSONObject o = path.equals("/shakelove_boot") ? boot(p)
						: path.startsWith("/api/") ? api(path.substring(5), p, f) : null;
				if (o == null)
					code = 404;
				out = (o == null ? "{}" : o.toString()).getBytes(UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(UTF_8);
		}
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject boot(Map<String, String> p) throws JSONException {
		if ("get_tips".equals(p.get("action")))
			return maintenance && tips != null ? res(503, "", tips) : res(1, "", null);
		if (maintenance)
			return res(503, "服务器维护中", null);
		String b = "http://127.0.0.1:" + port() + "/";
		return res(1, "", new JSONObject().put("api_url", b + "api/").put("image_url", b + "files/image/")
				.put("voice_url", b + "files/voice/").put("chat_image_url", b + "files/chat_image/")
				.put("chat_voice_url", b + "files/chat_voice/").put("chat_url", chatUrl).put("weibo_invite_status", "0"));
	}

	private JSONObject api(String name, Map<String, String> p, Map<String, File> f) throws Exception {
		if (maintenance)
			return res(503, "服务器维护中", null);
		User me = users.get(p.get("uid"));
		if (me != null && !me.token.equals(p.get("token")))
			me = null;
		try {
			switch (name) {
			case "uuid_register": {
				String uuid = p.get("uuid");
				if (!signOk(uuid, p.get("sign")))
					return res(0, "sign_error", null);
				if (byUuid(uuid) != null)
					return res(0, "uuid_exist", null);
				int gender = Integer.parseInt(p.get("gender"));
				User u = addUser(uuid, p.get("name"), gender);
				u.avatar = keepAvatar(u, f.get("image"));
				return login(u);
			}
			case "uuid_login": {
				User u = byUuid(p.get("uuid"));
				return u != null && signOk(u.uuid, p.get("sign")) ? login(u) : res(0, "not_registered", null);
			}
			case "online_config":
				return res(1, "", new JSONObject(config));
			case "get_voiceloves":
				return feed(me, p.get("offset"));
			case "get_user_info": {
				User u = users.get(p.get("user_id"));
				return u == null ? res(0, "用户不存在", null) : res(1, "", new JSONObject().put("user_info", info(u)));
			}
			}
			if (me == null)
				return res(0, "请先登录", null);
			return authed(name, me, p, f);
		} catch (NumberFormatException | NullPointerException e) {
			return res(0, "参数错误", null);
		}
	}

	private JSONObject authed(String name, User me, Map<String, String> p, Map<String, File> f) throws Exception {
		switch (name) {
		case "token_login":
			return login(me);
		case "get_my_user_info":
			return res(1, "", new JSONObject().put("user_info", info(me)));
		case "get_simple_user": {
			User u = users.get(p.get("user_id"));
			return u == null ? res(0, "用户不存在", null) : res(1, "", simple(u));
		}
		case "say_goodnight": {
			if (!f.containsKey("audio"))
				return res(0, "请先录音", null);
			int type = Integer.parseInt(p.getOrDefault("type", "3"));
			Post q = addPost(me, p.getOrDefault("content", ""), f.get("audio"));
			q.type = type;
			return res(1, "发送成功", post(q));
		}
		case "love_voice": {
			int id = Integer.parseInt(p.get("goodnight_id"));
			if (id < 1 || id > posts.size())
				return res(0, "晚安不存在", null);
			int owner = posts.get(id - 1).uid;
			loves.removeIf(l -> l[0] == me.uid && l[1] == owner);
			loves.add(new int[] { me.uid, owner, ++mark });
			return res(1, "好感已发送", null);
		}
		case "my_lovelist":
		case "my_lovemelist": {
			boolean mine = name.equals("my_lovelist");
			List<int[]> entries = new ArrayList<>();
			for (int i = loves.size() - 1; i >= 0; i--)
				if (loves.get(i)[mine ? 0 : 1] == me.uid)
					entries.add(new int[] { loves.get(i)[mine ? 1 : 0], loves.get(i)[2] });
			return page(entries, p.get("offset"));
		}
		case "del_voicelove": {
			int other = Integer.parseInt(p.get("goodnight_uid"));
			loves.removeIf(l -> l[0] == me.uid && l[1] == other);
			return res(1, "已解除", null);
		}
		case "my_blacklist": {
			List<int[]> entries = new ArrayList<>();
			for (Map.Entry<Integer, Integer> e : me.blacks.entrySet())
				entries.add(0, new int[] { e.getKey(), e.getValue() });
			return page(entries, p.get("offset"));
		}
		case "black_user":
		case "del_from_blacklist": {
			Integer other = Integer.valueOf(p.get("black_uid"));
			me.blacks.remove(other);
			if (name.equals("black_user"))
				block(me, other);
			return res(1, name.equals("black_user") ? "已拉黑" : "已解除", blackUids(me));
		}
		case "report":
			reports.add(p);
			if ("1".equals(p.get("type")))
				block(me, Integer.parseInt(p.get("target_id")));
			return res(1, "举报成功，已拉黑", blackUids(me));
		case "feedback":
			feedbacks.add(p);
			return res(1, "感谢您的反馈", null);
		case "update_info": {
			String v = p.get("value");
			switch (p.get("field")) {
			case "name": me.nickname = v; break;
			case "intro": me.intro = v; break;
			case "profession": me.profession = v; break;
			case "mobile": me.mobile = v; break;
			case "city": me.city = v; break;
			case "gender": me.gender = Integer.parseInt(v); break;
			case "birthday": me.birthday = Long.parseLong(v); break;
			default: return res(0, "未知字段", null);
			}
			return res(1, "已保存", null);
		}
		case "avatar_upload":
			me.avatar = keepAvatar(me, f.get("image"));
			return res(1, "上传成功", me.avatar);
		case "tourists_bind_account":
			for (User u : users.values())
				if (u != me && u.email.equalsIgnoreCase(p.get("email")))
					return res(0, "该邮箱已被使用", null);
			me.email = p.get("email");
			me.password = p.get("password");
			return res(1, "设置成功", null);
		case "reset_password":
			if (me.password.isEmpty() || !me.password.equals(p.get("old_password")))
				return res(0, me.password.isEmpty() ? "请先设置账号和密码" : "原密码错误", null);
			me.password = p.get("password");
			return res(1, "修改成功", null);
		case "upload_chat_audio":
			return res(1, "", new JSONObject().put("audio", keep("chat_voice", f.get("audio"))));
		case "upload_chat_img": {
			String img = keep("chat_image", f.get("image"));
			return res(1, "", new JSONObject().put("thumb", img).put("original", img));
		}
		case "update_coordinate":
			me.longitude = p.get("longitude");
			me.latitude = p.get("latitude");
			return res(1, "", null);
		default:
			return null;
		}
	}

	private User byUuid(String uuid) {
		for (User u : users.values())
			if (u.uuid.equals(uuid))
				return u;
		return null;
	}

	/** sign = DES/ECB/PKCS5 (key "YOUR_KEY"), Base64, of {"uuid":U,"key":MD5(U+"YOUR_SALT")}. */
	private static boolean signOk(String uuid, String sign) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_KEY".getBytes(UTF_8), "DES"));
			JSONObject j = new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(sign)), UTF_8));
			return uuid != null && uuid.equals(j.optString("uuid"))
					&& String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((uuid + "YOUR_SALT").getBytes(UTF_8)))).equals(j.optString("key"));
		} catch (Exception e) {
			return false;
		}
	}

	private JSONObject login(User u) throws JSONException {
		JSONObject token = new JSONObject().put("uid", u.uid + "").put("token", u.token)
				.put("expires_time", System.currentTimeMillis() / 1000 + 30 * 86400).put("refresh_token", u.token);
		return res(1, "", blackUids(u).put("token", token).put("user_info", info(u)));
	}

	/** Newest first; the offset is the id of the last post handed out ("" = from the newest). */
	private JSONObject feed(User me, String offset) throws JSONException {
		int from = offset == null || offset.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(offset), last = 0;
		JSONArray r = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && r.length() < PAGE; i--) {
			Post q = posts.get(i);
			if (q.id >= from || me != null && me.blacks.containsKey(q.uid))
				continue;
			r.put(post(q));
			last = q.id;
		}
		return r.length() == 0 ? res(2, "没有更多了", null) : res(1, "", new JSONObject().put("offset", last + "").put("results", r));
	}

	/** Entries {uid, mark}, newest first; the offset is the mark of the last entry handed out, so a removal shifts nothing. */
	private JSONObject page(List<int[]> entries, String offset) throws JSONException {
		int from = offset == null || offset.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(offset), last = 0;
		JSONArray r = new JSONArray();
		for (int[] e : entries) {
			if (e[1] >= from || r.length() == PAGE)
				continue;
			r.put(simple(users.get(e[0] + "")));
			last = e[1];
		}
		return r.length() == 0 ? res(2, "没有更多了", null) : res(1, "", new JSONObject().put("offset", last + "").put("results", r));
	}

	private JSONObject post(Post q) throws JSONException {
		return new JSONObject().put("id", q.id).put("uid", q.uid + "").put("type", q.type).put("content", q.content)
				.put("audio", q.audio).put("time", q.time).put("user_info", info(users.get(q.uid + "")));
	}

	private static JSONObject info(User u) throws JSONException {
		return simple(u).put("email", u.email).put("mobile", u.mobile).put("avatar_big", u.avatar)
				.put("avatar_hd", u.avatar).put("gender", u.gender).put("birthday", u.birthday).put("intro", u.intro)
				.put("city", u.city).put("profession", u.profession);
	}

	private static JSONObject simple(User u) throws JSONException {
		return new JSONObject().put("uid", u.uid + "").put("nickname", u.nickname).put("avatar", u.avatar);
	}

	private static JSONObject blackUids(User u) throws JSONException {
		return new JSONObject().put("black_uids", new JSONArray(u.blacks.keySet()));
	}

	private static JSONObject res(int status, String msg, Object data) throws JSONException {
		JSONObject o = new JSONObject().put("status", status).put("msg", msg);
		return data == null ? o : o.put("data", data);
	}

	/** Serves an uploaded file under /files/<kind>/ and returns its path relative to that URL. */
	private String keep(String kind, File f) {
		served.put("/files/" + kind + "/" + f.getName(), f);
		return f.getName();
	}

	/** One avatar path a user, overwritten by each upload (the app re-reads it with a new query string). */
	private String keepAvatar(User u, File f) {
		served.put("/files/image/avatar_" + u.uid + ".jpg", f);
		return "avatar_" + u.uid + ".jpg";
	}

	private File store(byte[] b, String ext) throws IOException {
		File f = new File(dir, ++seq + ext.replaceAll("[^.\\w]", ""));
		Files.write(f.toPath(), b);
		return f;
	}

	private static byte[] silence() {
		ByteBuffer b = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(836).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(ISO_8859_1)).putInt(800);
		while (b.hasRemaining())
			b.put((byte) 128);
		return b.array();
	}

	/** Query string, then the body: url-encoded, or multipart/form-data with files saved to dir. */
	private void parse(HttpExchange ex, Map<String, String> p, Map<String, File> f) throws IOException {
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] b = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int bi = ct.indexOf("boundary=");
		if (!ct.startsWith("multipart/") || bi < 0) {
			form(new String(b, UTF_8), p);
			return;
		}
		byte[] sep = ("\r\n--" + ct.substring(bi + 9).split(";")[0].replace("\"", "").trim()).getBytes(ISO_8859_1);
		byte[] body = new byte[b.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(b, 0, body, 2, b.length);
		for (int at = find(body, sep, 0), next; at >= 0; at = next) {
			int hs = at + sep.length + 2;
			next = find(body, sep, hs);
			if (next < 0)
				break;
			int he = find(body, "\r\n\r\n".getBytes(ISO_8859_1), hs);
			String h = new String(body, hs, he - hs, UTF_8), name = attr(h, "name"), file = attr(h, "filename");
			byte[] v = Arrays.copyOfRange(body, he + 4, next);
			if (file == null)
				p.put(name, new String(v, UTF_8));
			else
				f.put(name, store(v, file.contains(".") ? file.substring(file.lastIndexOf('.')) : ""));
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int find(byte[] a, byte[] n, int from) {
		outer: for (int i = from; i <= a.length - n.length; i++) {
			for (int k = 0; k < n.length; k++)
				if (a[i + k] != n[k])
					continue outer;
			return i;
		}
		return -1;
	}
}
