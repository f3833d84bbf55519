package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers that the SDK calls by URL and that can't be had here: the support web
 * host (web.337.com: config, user check, stats, feedback), the ticket API (gamer.elexapp.com) and
 * the payment server (pay.vendor.example). It runs in-process as a forward proxy on 127.0.0.1;
 * start() points the JVM's http(s) proxy settings at it, so the SDK's URLs stay as written. A
 * CONNECT is answered with this server's own TLS certificate (made by the build's keytool steps,
 * named by the system properties standin.tls.keystore and standin.tls.password). It keeps tickets,
 * notes, orders, stats and feedback in memory and starts from seed.properties beside this file.
 * The path /standin/agent?ticket_id&name&body adds a support agent's reply, /standin/status?
 * ticket_id&status sets a ticket's status. The user check takes a login key over https only.
 */
public class StandInServer implements Closeable {
	private static final int AGENT_ID = 1;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	/** A ticket as the ticket API keeps it. */
	public static class Ticket {
		public int id;
		public int status = 2;
		public int rate;
		public int requesterId;
		public String sigUser, gameId, roleInfo, createdAt;
		public Map<String, String> fields;
		public final List<JSONObject> notes = new ArrayList<JSONObject>();
	}

	public final Properties seed = new Properties();
	public final Map<Integer, Ticket> tickets = new ConcurrentHashMap<Integer, Ticket>();
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
	public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** While true, the payment server's receipt check answers 503. */
	public volatile boolean verificationDown = false;

	private final Map<String, Integer> requesterIds = new ConcurrentHashMap<String, Integer>();
	private final ServerSocket server;
	private final SSLContext tls;
	private int lastId = 1000;

	/**
	 * Starts the server on a free port and sets the JVM's proxy properties to it.
	 */
	public static StandInServer start() throws IOException, GeneralSecurityException {
		StandInServer stand = new StandInServer();
		String port = String.valueOf(stand.server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		return stand;
	}

	private StandInServer() throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream("stubs/standin/seed.properties")) {
			seed.load(in);
		}
		char[] password = System.getProperty("standin.tls.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.tls.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "stand-in server");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Stops listening. The proxy properties stay, so that a late request fails here rather than
	 * leave this machine.
	 */
	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread connection = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			String line = readLine(in);
			Map<String, String> headers = readHeaders(in);
			if (line.startsWith("CONNECT ")) {
				String authority = line.split(" ")[1];
				String host = authority.substring(0, authority.lastIndexOf(':'));
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host,
						s.getPort(), true)) {
					ssl.setUseClientMode(false);
					ssl.startHandshake();
					InputStream tin = ssl.getInputStream();
					String inner = readLine(tin);
					answer(ssl.getOutputStream(), host, inner, readHeaders(tin), tin);
				}
			} else {
				String target = line.split(" ")[1];
				String host = target.replaceFirst("^http://", "").replaceFirst("[/:].*$", "");
				answer(s.getOutputStream(), host, line, headers, in);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void answer(OutputStream out, String host, String requestLine, Map<String, String> headers,
			InputStream in) throws IOException {
		String target = requestLine.split(" ")[1].replaceFirst("^http://[^/]*", "");
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (q >= 0) {
			parseForm(target.substring(q + 1), params);
		}
		String length = headers.get("content-length");
		if (length != null) {
			byte[] body = new byte[Integer.parseInt(length)];
			for (int n = 0; n < body.length;) {
				int r = in.read(body, n, body.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		String status = "200 OK";
		String reply;
		try {
			reply = route(host, path, params, !requestLine.split(" ")[1].startsWith("http://"));
		} catch (JSONException e) {
			reply = null;
		}
		if (reply == null) {
			status = "503 Service Unavailable";
			reply = "unavailable";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/**
	 * The body of the answer, or null for a 503.
	 */
	private synchronized String route(String host, String path, Map<String, String> p, boolean tls) throws JSONException {
		if (path.equals("/support/v2/api/index.php")) {
			return ticketApi(p.get("method"), p).toString();
		}
		if (path.equals("/mobile/config")) {
			if (!seed.getProperty("game.source").equals(p.get("source"))) {
				return new JSONObject().put("status", 0).put("val", "unknown game " + p.get("source")).toString();
			}
			JSONObject val = new JSONObject().put("gameid", seed.getProperty("game.gameid"))
					.put("supportkey", seed.getProperty("game.supportkey")).put("gkey", seed.getProperty("game.gkey"));
			return new JSONObject().put("status", 1).put("val", val).toString();
		}
		if (path.endsWith("/user/mobileucheck")) {
			if (tls && seed.getProperty("user.uid").equals(p.get("uid")) && seed.getProperty("user.key").equals(p.get("key"))) {
				return new JSONObject().put("email", seed.getProperty("user.email")).toString();
			}
			return "false";
		}
		if (path.equals("/mobile/stats") || path.endsWith("/feedback")) {
			p.put("host", host);
			(path.equals("/mobile/stats") ? stats : feedback).add(p);
			return new JSONObject().put("status", 1).toString();
		}
		if (path.equals("/payment/mobiledo")) {
			if (!seed.getProperty("pay.app_key").equals(p.get("app_key"))) {
				return new JSONObject().put("error", "unknown app_key").toString();
			}
			String order = "T" + (++lastId);
			p.put("state", "created");
			orders.put(order, p);
			return new JSONObject().put("order", order).toString();
		}
		if (path.equals("/payment/callback/custom_channel_id/tstore")) {
			if (verificationDown) {
				return null;
			}
			Map<String, String> order = orders.get(String.valueOf(p.get("orderid")));
			if (order == null || isEmpty(p.get("txid")) || isEmpty(p.get("receipt"))) {
				return "fail";
			}
			order.put("state", "paid");
			order.put("txid", p.get("txid"));
			order.put("receipt", p.get("receipt"));
			return "success";
		}
		if (path.equals("/standin/agent")) {
			return agentReply(toInt(p.get("ticket_id")), p.get("name"), p.get("body")) ? "ok" : "unknown ticket";
		}
		if (path.equals("/standin/status")) {
			return setStatus(toInt(p.get("ticket_id")), toInt(p.get("status"))) ? "ok" : "unknown ticket";
		}
		return null;
	}

	/** Keeps a ticket with the fields that Factory.newTicket gets; returns its id. */
	public synchronized int addTicket(Map<String, String> fields) {
		Ticket ticket = new Ticket();
		ticket.id = ++lastId;
		ticket.sigUser = fields.get("sig_user");
		ticket.gameId = fields.get("gameId");
		ticket.roleInfo = fields.get("roleInfo");
		ticket.requesterId = requesterOf(ticket.sigUser);
		ticket.createdAt = now();
		ticket.fields = fields;
		tickets.put(ticket.id, ticket);
		return ticket.id;
	}

	/** Adds a support agent's reply to a ticket; false for an unknown ticket. */
	public synchronized boolean agentReply(int ticketId, String name, String body) throws JSONException {
		Ticket ticket = tickets.get(ticketId);
		if (ticket != null) {
			addNote(ticket, AGENT_ID, name, body);
		}
		return ticket != null;
	}

	/** Sets a ticket's status; false for an unknown ticket. */
	public synchronized boolean setStatus(int ticketId, int status) {
		Ticket ticket = tickets.get(ticketId);
		if (ticket != null) {
			ticket.status = status;
		}
		return ticket != null;
	}

	private JSONObject ticketApi(String method, Map<String, String> p) throws JSONException {
		if ("Factory.getList".equals(method) || "Factory.newTicket".equals(method)) {
			String gameId = p.containsKey("gameid") ? p.get("gameid") : p.get("gameId");
			if (!seed.getProperty("game.gameid").equals(gameId)) {
				return refuse("unknown game");
			}
			if (!authOf(p.get("sig_user")).equals(p.get("auth"))) {
				return refuse("bad auth");
			}
			if ("Factory.getList".equals(method)) {
				List<Integer> ids = new ArrayList<Integer>(tickets.keySet());
				Collections.sort(ids, Collections.reverseOrder()); // newest first
				JSONArray list = new JSONArray();
				for (Integer id : ids) {
					Ticket ticket = tickets.get(id);
					if (ticket.sigUser.equals(p.get("sig_user")) && ticket.gameId.equals(gameId)) {
						list.put(toJson(ticket));
					}
				}
				return new JSONObject().put("status", 1).put("msg", list);
			}
			return new JSONObject().put("status", 1).put("msg", addTicket(p));
		}
		Ticket ticket = tickets.get(toInt(p.get("ticket_id")));
		if (ticket == null) {
			return refuse("unknown ticket");
		}
		if (!authOf(p.get("ticket_id")).equals(p.get("auth"))) {
			return refuse("bad auth");
		}
		if ("Factory.getTicket".equals(method)) {
			JSONObject json = toJson(ticket).put("requester_id", ticket.requesterId).put("notes", new JSONArray(ticket.notes));
			return new JSONObject().put("status", 1).put("msg", new JSONObject().put("helpdesk_ticket", json));
		}
		if ("Factory.newComment".equals(method) && !isEmpty(p.get("comment"))) {
			addNote(ticket, ticket.requesterId, p.get("sig_user"), p.get("comment"));
			return new JSONObject().put("status", 1).put("msg", "ok");
		}
		if ("Factory.rateTicket".equals(method) && toInt(p.get("rate")) >= 1 && toInt(p.get("rate")) <= 3) {
			ticket.rate = toInt(p.get("rate"));
			ticket.status = 5;
			return new JSONObject().put("status", 1).put("msg", "ok");
		}
		return refuse("bad request " + method);
	}

	private JSONObject toJson(Ticket ticket) throws JSONException {
		return new JSONObject().put("display_id", ticket.id).put("status", ticket.status)
				.put("subject", ticket.fields.get("subject")).put("description", ticket.fields.get("description"))
				.put("ticket_type", ticket.fields.get("type")).put("created_at", ticket.createdAt)
				.put("custom_field", new JSONObject().put("role_info_55379", ticket.roleInfo));
	}

	private void addNote(Ticket ticket, int userId, String name, String body) throws JSONException {
		ticket.notes.add(new JSONObject().put("id", ++lastId).put("body", body).put("user_id", userId)
				.put("user_name", name).put("created_at", now()));
	}

	private int requesterOf(String sigUser) {
		if (!requesterIds.containsKey(sigUser)) {
			requesterIds.put(sigUser, 5000 + requesterIds.size());
		}
		return requesterIds.get(sigUser);
	}

	/** MD5 of the text followed by the game's support key, as lowercase hex. */
	private String authOf(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((text + seed.getProperty("game.supportkey")).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject refuse(String reason) throws JSONException {
		return new JSONObject().put("status", 0).put("msg", reason);
	}

	private static String now() {
		return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(TIME);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (String line; !(line = readLine(in)).isEmpty();) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
