/*
 * Stand-in for the app's chat server (the chat_url link that IMClient talks to): TCP on 127.0.0.1,
 * on a free port that start() returns, one JSON object per line. LOGIN (uid, token) is checked with tokenCheck; SEND (to_uid, content,
 * type, msg_id) is delivered to to_uid as command 3 with send_uid, content, type and time, kept in
 * memory until that user logs in; HEART is answered; LOGOUT is answered and the link closed. Every
 * answer is the request's command + 100 with status (1 = done; SEND also echoes msg_id).
 */
package server;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
	private final BiPredicate<String, String> tokenCheck;
	private final Map<String, PrintWriter> online = new HashMap<>();
	private final Map<String, List<JSONObject>> queued = new HashMap<>();

	public ChatServer(BiPredicate<String, String> tokenCheck) {
		this.tokenCheck = tokenCheck;
	}

	/** Listens on a free port and returns it. */
	public int start() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException stopped) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	private void serve(Socket s) {
		String uid = null;
		PrintWriter out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8), true);
			for (String line; (line = in.readLine()) != null;) {
				JSONObject req = new JSONObject(line);
				int command = req.optInt("command");
				JSONObject answer = new JSONObject().put("command", command + 100).put("status", 1);
				if (command == 2 && tokenCheck.test(req.optString("uid"), req.optString("token"))) {
					uid = req.optString("uid");
				} else if (command == 2 || command == 3 && uid == null) {
					answer.put("status", 0);
				} else if (command == 3) {
					deliver(req.optString("to_uid"), new JSONObject().put("command", 3).put("send_uid", uid)
							.put("content", req.optString("content")).put("type", req.optInt("type"))
							.put("time", System.currentTimeMillis() / 1000));
				}
				if (command == 3)
					answer.put("msg_id", req.opt("msg_id"));
				write(out, answer);
				if (command == 2 && uid != null)
					online(uid, out);
				if (command == 4)
					break;
			}
		} catch (Exception lost) {
		}
		synchronized (this) {
			if (uid != null)
				online.remove(uid, out);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private synchronized void online(String uid, PrintWriter out) {
		online.put(uid, out);
		List<JSONObject> waiting = queued.remove(uid);
		if (waiting != null)
			for (JSONObject msg : waiting)
				deliver(uid, msg);
	}

	private synchronized void deliver(String to, JSONObject msg) {
		PrintWriter out = online.get(to);
		if (out == null || !write(out, msg))
			queued.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
	}

	private static boolean write(PrintWriter out, JSONObject json) {
		synchronized (out) {
			out.println(json);
			return !out.checkError();
		}
	}
}
