/*
 * Exercises the project's online calls against a StandInServer started over HTTP on a free port.
 * The server serves a temporary folder holding one .ets bank and one other file, and reports
 * version 4.32. The tests cover update checks through an AppFrames subclass that captures
 * messages, the bank catalogue page and downloads through WebUtils, and submitting and averaging
 * scores. For the class's run, WebUtils.settings is swapped for a PreferenceStore on a separate
 * preferences node. That node is removed afterwards and the previous store is put back.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.HyperlinkListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.core.PreferenceStore;
import app.core.WebUtils;
import standin.StandInServer;

/** Update check, catalogue and downloads, average scores: the project's calls against the stand-in. */
public class OnlineJobsTest {
	/**
	 * Shared by every test; set once in startStandIn and released in stopStandIn.
	 */
	static HttpServer server;
	static String servlet;
	static File banks;
	static byte[] bank = { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Captured at class initialisation, before startStandIn replaces it, so stopStandIn can
	 * restore it.
	 */
	static PreferenceStore oldSettings = WebUtils.settings;

	@BeforeAll
	public static void startStandIn() throws Exception {
		WebUtils.settings = new PreferenceStore();
		// A dedicated node keeps this run's settings apart from any others; stopStandIn removes
		// it.
		WebUtils.settings.prefs = Preferences.userRoot().node("question-banks-online-test");
		banks = Files.createTempDirectory("banks").toFile();
		// Both files hold the same bytes, so only the extension can decide which one is listed and
		// downloadable.
		Files.write(new File(banks, "java-basics.ets").toPath(), bank);
		Files.write(new File(banks, "notes.txt").toPath(), bank);
		// "4.32" is the version the update check compares the app's own version against.
		server = new StandInServer(banks, "4.32").startHttp(0);
		servlet = "http://localhost:" + server.getAddress().getPort() + "/ETSServer/ETSServlet";
	}

	@AfterAll
	public static void stopStandIn() throws Exception {
		server.stop(0);
		WebUtils.settings.prefs.removeNode();
		WebUtils.settings = oldSettings;
	}

	/** An address on which nothing listens. */
	static String unreachable() throws Exception {
		// Binding port 0 and closing at once gives a loopback port that was free a moment ago.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		return "http://localhost:" + s.getLocalPort();
	}

	/**
	 * Records the message instead of displaying it; volatile makes a write from any thread visible
	 * to the test thread that reads shown.
	 */
	static class Frames extends AppFrames {
		volatile String shown;
		public void showMessage(String msg, HyperlinkListener hl) {
			shown = msg;
		}
	}

	@Test
	public void updateMessageOnlyForANewerVersion() throws Exception {
		// the version stays the newest until the last check, so the frame's own check shows nothing before it
		AppFrames.majorVersion = 4;
		// 4.32 equals the server's version, so this check must show nothing.
		AppFrames.minorVersion = 32;
		Frames f = new Frames();
		f.updateUrl = servlet;
		f.checkForUpdates();
		// a reply without "flag;message" and a server that cannot be reached show nothing either
		HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request gets the 4-byte body "true", with no ";" part, so the reply is not in the
		// flag;message form.
		junk.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			OutputStream out = ex.getResponseBody();
			out.write("true".getBytes());
			out.close();
		});
		junk.start();
		f.updateUrl = "http://localhost:" + junk.getAddress().getPort() + "/ETSServer/ETSServlet";
		f.checkForUpdates();
		junk.stop(0);
		f.updateUrl = unreachable();
		f.checkForUpdates();
		assertNull(f.shown);
		// The frame's check stays silent, but WebUtils.checkForUpdates itself throws
		// ConnectException when nothing listens.
		assertThrows(ConnectException.class, () -> WebUtils.checkForUpdates(f.updateUrl, "etsviewer", "4", "31"));

		f.updateUrl = servlet;
		// 4.31 is older than the server's 4.32, so now a message is shown.
		AppFrames.minorVersion = 31;
		f.checkForUpdates();
		assertTrue(f.shown.contains("Message from server : Version 4.32 is available, you have 4.31."), f.shown);
		f.dispose();
	}

	@Test
	public void catalogueListsTheBanksWhichDownload() throws Exception {
		String site = "http://localhost:" + server.getAddress().getPort();
		String page = WebUtils.fetchWithTimeout(site + "/qbanks.html");
		// Captures each href value; exactly one link must exist, the .ets bank, while notes.txt is
		// left out.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(m.find());
		String name = m.group(1);
		assertEquals("java-basics.ets", name);
		assertFalse(m.find());

		File target = new File(banks, "downloaded.ets");
		StringBuilder log = new StringBuilder();
		// Progress is reported through the listener's action commands, and the saved file must
		// match the served bytes exactly.
		assertTrue(WebUtils.downloadFile(site + "/downloads/" + name, target.getPath(), e -> log.append(e.getActionCommand())));
		assertArrayEquals(bank, Files.readAllBytes(target.toPath()));

		// not a listed bank, and no server
		log.setLength(0);
		// An unlisted file gives false, with a "Failed:" command sent to the listener.
		assertFalse(WebUtils.downloadFile(site + "/downloads/notes.txt", target.getPath() + "2", e -> log.append(e.getActionCommand())));
		assertTrue(log.toString().contains("Failed:"), log.toString());
		assertFalse(WebUtils.downloadFile(unreachable() + "/downloads/java-basics.ets", target.getPath() + "3", e -> { }));
	}

	@Test
	public void averageScoresComeFromTheSubmittedOnes() throws Exception {
		// the requests ReportTabs builds for the Average Scores page and for Submit Scores
		String averages = servlet + "?src=etsviewer&cmd=getavgscores&bankid=b1&orderid=";
		String submit = servlet + "?src=etsviewer&cmd=getavgscores&xcmd=submitscores&etsiid=";
		assertTrue(WebUtils.fetchWithTimeout(averages).contains("No scores have been submitted"));
		// Query values are percent-encoded: %7C is "|" and %40 is "@".
		String reply = WebUtils.fetchWithTimeout(submit + "i1&mcip=h%7C10.0.0.1&avgscore=70&examscore=80&orderid=&bankid=b1&useremail=a%40x.example");
		assertEquals("Thank you. Your scores were recorded: average mock exam score 70%, real exam score 80%.", reply);
		WebUtils.fetchWithTimeout(submit + "i2&mcip=UNKNOWN&avgscore=81&examscore=90&orderid=o2&bankid=b1&useremail=b%40x.example");
		// a second submission from one installation replaces its first
		WebUtils.fetchWithTimeout(submit + "i1&mcip=UNKNOWN&avgscore=72&examscore=84&orderid=&bankid=b1&useremail=a%40x.example");
		// After i1 replaced 70/80 with 72/84, the two entries average (72+81)/2 = 76.5, shown as
		// 77%, and (84+90)/2 = 87%.
		String page = WebUtils.fetchWithTimeout(averages);
		assertTrue(page.contains("submitted scores</td><td>2<"), page);
		assertTrue(page.contains("mock exam score</td><td>77%"), page);
		assertTrue(page.contains("real exam score</td><td>87%"), page);
		assertTrue(page.contains("<a href=\"submitscores\">"), page);
		// Bank b2 has no submissions, so scores are kept per bank.
		assertTrue(WebUtils.fetchWithTimeout(servlet + "?src=etsviewer&cmd=getavgscores&bankid=b2").contains("No scores"));
	}
}
