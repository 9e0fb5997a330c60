package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the vendor's online servers, which cannot be had: the update check
 * (cmd=checkforupdates), the question bank catalogue page (qbanks.html) and its downloads
 * (downloads/NAME), the average scores server (cmd=getavgscores, with xcmd=submitscores to submit)
 * and the community chat server (cmd=data). It answers from its own state only: the newest
 * version it is given, the .ets files in the folder it serves, and the scores and chat messages
 * posted to it. One handler serves every path, over http and, given a key store, over https.
 */
public class StandInServer implements HttpHandler {
	final File folder;
	final String newestVersion;
	final int newestMajor;
	final int newestMinor;
	/** Per bank id, the last scores {mock exam average, real exam} submitted by each installation. */
	final Map<String, Map<String, int[]>> scores = new HashMap<String, Map<String, int[]>>();
	/** Per bank id, the chat messages as "name: text". */
	final Map<String, List<String>> messages = new HashMap<String, List<String>>();

	/** newestVersion is "major.minor", as the viewer sends it. */
	public StandInServer(File folder, String newestVersion) {
		this.folder = folder;
		this.newestVersion = newestVersion;
		String[] v = newestVersion.split("\\.");
		newestMajor = Integer.parseInt(v[0]);
		newestMinor = Integer.parseInt(v[1]);
	}

	/** Serves over http on the loopback address; port 0 takes a free one. */
	public HttpServer startHttp(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server;
	}

	/** Serves over https on the loopback address with the key in a PKCS12 key store. */
	public HttpsServer startHttps(int port, File keyStore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStore);
		ks.load(in, password.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
		return server;
	}

	/**
	 * Synchronized because the http and https servers each call it from their own thread.
	 * A request it cannot serve gets 404, one it cannot read 400.
	 */
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		String cmd = q.get("cmd");
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body;
		try {
			if (path.endsWith("/qbanks.html")) {
				type = "text/html; charset=UTF-8";
				body = catalogue().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/downloads/")) {
				String name = path.substring("/downloads/".length());
				// Only the listed bank files are served, so no other path can be reached.
				if (bankFiles().contains(name)) {
					type = "application/octet-stream";
					body = Files.readAllBytes(new File(folder, name).toPath());
				} else {
					status = 404;
					body = ("No such bank: " + name).getBytes(StandardCharsets.UTF_8);
				}
			} else if ("checkforupdates".equals(cmd)) {
				body = checkForUpdates(q).getBytes(StandardCharsets.UTF_8);
			} else if ("getavgscores".equals(cmd)) {
				if (!"submitscores".equals(q.get("xcmd"))) {
					type = "text/html; charset=UTF-8";
				}
				body = averageScores(q).getBytes(StandardCharsets.UTF_8);
			} else if ("data".equals(cmd)) {
				Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = chat(q.get("bankid"), q.get("user"), form.get("data")).getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = ("Unknown request: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 400;
			body = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The .ets files in the served folder, by name. */
	List<String> bankFiles() {
		List<String> names = new ArrayList<String>();
		String[] all = folder.list();
		if (all != null) {
			Arrays.sort(all);
			for (String n : all) {
				if (n.toLowerCase().endsWith(".ets") && new File(folder, n).isFile()) {
					names.add(n);
				}
			}
		}
		return names;
	}

	/** Each bank links by its file name, which the viewer downloads from downloads/NAME. */
	String catalogue() {
		StringBuilder sb = new StringBuilder("<html><body><h2>Question Banks</h2>");
		List<String> names = bankFiles();
		if (names.isEmpty()) {
			sb.append("<p>No question banks are available.</p>");
		} else {
			sb.append("<p>Click a question bank to download it into your home folder and open it.</p><table>");
			for (String n : names) {
				long kb = (new File(folder, n).length() + 1023) / 1024;
				sb.append("<tr><td><a href=\"").append(n).append("\">").append(n).append("</a></td><td>")
						.append(kb).append(" KB</td></tr>");
			}
			sb.append("</table>");
		}
		return sb.append("</body></html>").toString();
	}

	/** "flag;message" (the message holds no ';'): true when the version asked about is older than the newest. */
	String checkForUpdates(Map<String, String> q) {
		int major = Integer.parseInt(q.get("majorversion"));
		int minor = Integer.parseInt(q.get("minorversion"));
		String asked = major + "." + minor;
		if (major < newestMajor || (major == newestMajor && minor < newestMinor)) {
			return "true;Version " + newestVersion + " is available, you have " + asked + ".";
		}
		return "false;Version " + asked + " is up to date, the newest is " + newestVersion + ".";
	}

	/**
	 * A submission records the scores of one installation, replacing its earlier ones, and
	 * answers a line of text; otherwise the reply is the bank's averages as a page whose link
	 * opens the viewer's Submit Scores dialog.
	 */
	String averageScores(Map<String, String> q) {
		String bankId = q.get("bankid");
		Map<String, int[]> bank = scores.get(bankId);
		if (bank == null) {
			bank = new LinkedHashMap<String, int[]>();
			scores.put(bankId, bank);
		}
		if ("submitscores".equals(q.get("xcmd"))) {
			int[] s = { Integer.parseInt(q.get("avgscore")), Integer.parseInt(q.get("examscore")) };
			bank.put(q.get("etsiid"), s);
			return "Thank you. Your scores were recorded: average mock exam score " + s[0]
					+ "%, real exam score " + s[1] + "%.";
		}
		StringBuilder sb = new StringBuilder("<html><body><h3>Average Scores</h3>");
		if (bank.isEmpty()) {
			sb.append("<p>No scores have been submitted for this question bank yet.</p>");
		} else {
			int mock = 0;
			int exam = 0;
			for (int[] s : bank.values()) {
				mock += s[0];
				exam += s[1];
			}
			sb.append("<table><tr><td>Learners who submitted scores</td><td>").append(bank.size()).append("</td></tr>")
					.append("<tr><td>Average mock exam score</td><td>").append(Math.round(mock * 1.0 / bank.size())).append("%</td></tr>")
					.append("<tr><td>Average real exam score</td><td>").append(Math.round(exam * 1.0 / bank.size())).append("%</td></tr></table>");
		}
		return sb.append("<p><a href=\"submitscores\">Submit your scores</a></p></body></html>").toString();
	}

	/** Adds a message, if the post has one, and answers the bank's transcript, one message a line. */
	String chat(String bankId, String user, String text) {
		List<String> list = messages.get(bankId);
		if (list == null) {
			list = new ArrayList<String>();
			messages.put(bankId, list);
		}
		if (text != null && text.length() > 0) {
			list.add(user + ": " + text);
		}
		StringBuilder sb = new StringBuilder();
		for (String m : list) {
			sb.append(m).append('\n');
		}
		return sb.toString();
	}

	/** Decodes a=1&b=x+y into a map. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) {
			return m;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/**
	 * Arguments: the folder of .ets files, the newest version (major.minor), the http port, and
	 * optionally the https port, a PKCS12 key store and its password.
	 */
	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(new File(args[0]), args[1]);
		s.startHttp(Integer.parseInt(args[2]));
		System.out.println("Stand-in server: banks in " + s.folder.getCanonicalPath() + ", newest version "
				+ args[1] + ", http on port " + args[2]);
		if (args.length > 5) {
			s.startHttps(Integer.parseInt(args[3]), new File(args[4]), args[5]);
			System.out.println("Stand-in server: https on port " + args[3]);
		}
	}
}
