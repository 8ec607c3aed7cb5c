/*
 * Tests eepfetcher and samapi2 end to end against a SAM bridge run as a separate process from
 * stubs/sambridge.java on port 7656, which maps example.i2p to an echo server in this JVM and
 * gone.i2p to a port with no listener. The bridge prints every command it gets into a temp log,
 * and tests read it to check what reached the bridge. All tests share the bridge, the log and the
 * eepsite, so start must finish before any test runs. Session IDs differ from test to test because
 * the bridge refuses an ID still held by an open connection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// eepfetcher et samapi2 contre le bridge de stubs/ (sur 7656) et un eepsite local
public class bridgetest
{
	static
	Process		bridge;
	static
	File		log;
	static
	ServerSocket	site;
	
	@BeforeAll
	static
	void start() throws Exception
	{
		// The eepsite answers with the request's lines and, as an HTTP/1.1 server does, closes only when asked to.
		site = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Serves one connection at a time and echoes the request's header lines after a status
		// line; an error on one connection is swallowed and the next is accepted, and only closing
		// site in stop ends the loop.
		Thread eepsite = new Thread(() -> {
			while (true) try (Socket s = site.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String answer = "HTTP/1.1 200 OK\n\n", line;
				while (!(line = in.readLine()).isEmpty()) answer += line + "\n";
				s.getOutputStream().write(answer.getBytes());
				// Draining until the client hangs up keeps the reply's end unmarked unless the
				// request said Connection: close.
				if (!answer.contains("\nConnection: close\n")) while (in.read() >= 0);
			}
			catch (Exception e) { if (site.isClosed()) return; }
		});
		// Daemon, so the never-ending accept loop cannot keep the JVM alive.
		eepsite.setDaemon(true);
		eepsite.start();
		// Binding and at once closing an ephemeral port gives gone.i2p a port where nothing
		// listens, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		log = File.createTempFile("sambridge", ".log");
		log.deleteOnExit();
		bridge = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sambridge.java", "7656",
				"example.i2p=127.0.0.1:" + site.getLocalPort(), "gone.i2p=127.0.0.1:" + closed.getLocalPort())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls up to 300 times at 100 ms, about 30 seconds; if the line never appears, the tests
		// still run and fail when they connect.
		for (int i = 0; i < 300 && !log().contains("listening"); i++) Thread.sleep(100);
	}
	
	@AfterAll
	static
	void stop() throws Exception
	{
		bridge.destroy();
		// Closing the socket makes accept throw with site closed, which ends the eepsite thread.
		site.close();
	}
	
	static
	String log() throws Exception
	{
		// Reads the whole log each time, so checks also see lines printed during earlier tests.
		return Files.readString(log.toPath());
	}
	
	// Runs eepfetcher.main and returns what it printed.
	static
	String eepfetcher(String... args)
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally block puts the real stdout back even when main throws.
		System.setOut(new PrintStream(printed, true));
		try { eepfetcher.main(args); }
		finally { System.setOut(stdout); }
		return printed.toString();
	}
	
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void fetchesapagetwicewiththesavedkey(@TempDir Path dir) throws Exception
	{
		Path key = dir.resolve("privkey.txt"), out = dir.resolve("page.txt");
		// Everything after the blank line is the request echoed by the eepsite, so this checks the
		// exact lines eepfetcher sent.
		String page = "HTTP/1.1 200 OK\n\nGET /index.html HTTP/1.1\nHost: example.i2p\nConnection: close\n";
		eepfetcher("-n", "example.i2p", "-p", "/index.html", "-u", out.toString(), "-r", key.toString(), "-i", "fetcher", "-o", "inbound.length", "1");
		assertEquals(page, Files.readString(out));
		assertTrue(log().matches("(?s).*SESSION CREATE[^\n]* inbound.length=1\\b.*"));
		String saved = Files.readString(key);
		Files.delete(out);
		// The second run has no -o option and finds the key file the first run wrote.
		eepfetcher("-n", "example.i2p", "-p", "/index.html", "-u", out.toString(), "-r", key.toString(), "-i", "fetcher");
		assertEquals(page, Files.readString(out));
		// The bridge cuts any value of 24 or more characters to its first 16 plus "...", so only
		// the key's first 16 characters can be compared.
		assertTrue(log().contains("DESTINATION=" + saved.substring(0, 16) + "..."));
	}
	
	@Test
	void reportsmistakes(@TempDir Path dir) throws Exception
	{
		assertTrue(eepfetcher().contains("Error: The host name is missing."));
		assertTrue(eepfetcher("-n", "unknown.i2p", "-r", dir.resolve("privkey.txt").toString()).contains("Error: KEY_NOT_FOUND"));
		// A session that fails saves no key file.
		samapi2 taken = new samapi2();
		// This connection stays open until close, so the bridge keeps the ID "taken" held.
		taken.createsession(samapi2.SESSION_STYLE.STREAM, "taken", null);
		assertTrue(eepfetcher("-n", "example.i2p", "-i", "taken", "-r", dir.resolve("taken.txt").toString()).contains("Error: DUPLICATED_ID"));
		assertFalse(dir.resolve("taken.txt").toFile().exists());
		taken.close();
	}
	
	@Test
	void printstheusage() throws Exception
	{
		// Runs compiled classes from target/classes, so they must be built first.
		Process help = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "eepfetcher", "-h").start();
		assertTrue(new String(help.getInputStream().readAllBytes()).startsWith("Usage: [EEPFETCHER] [OPTIONS]\nOptions:"));
		assertEquals(0, help.waitFor());
	}
	
	@Test
	void pingsandquits() throws Exception
	{
		samapi2 sam = new samapi2("127.0.0.1", 7656);
		assertTrue(sam.ping());
		assertTrue(sam.keepawakeping());
		sam.close();
		assertNull(sam.samcli.gets());
	}
	
	@Test
	void createssessionsofeverystyleandsignature() throws Exception
	{
		samapi2.SESSION_STYLE[] styles = samapi2.SESSION_STYLE.values();
		for (samapi2.SIGNATURE_TYPE signature : samapi2.SIGNATURE_TYPE.values())
		{
			// Styles cycle by ordinal; with three styles, ordinal 4 would get index 4 % 3 = 1.
			samapi2.SESSION_STYLE style = styles[signature.ordinal() % styles.length];
			new samapi2().createsession(style, signature.name(), null, signature);
			assertTrue(log().matches("(?s).* STYLE=" + style.name() + "\\b.*"), style.name());
			assertTrue(log().matches("(?s).* SIGNATURE_TYPE=" + signature.name() + "\\b.*"), signature.name());
		}
		new samapi2().createsession(samapi2.SESSION_STYLE.RAW, "extras", "key", null, 7655, "127.0.0.1", 1, 2, 18, true, null);
		// Each lookahead scans only the same SESSION CREATE line, so the options may come in any
		// order but must all be on it.
		assertTrue(log().matches("(?s).*SESSION CREATE(?=[^\n]* DESTINATION=key)(?=[^\n]* PORT=7655)(?=[^\n]* HOST=127.0.0.1)(?=[^\n]* FROM_PORT=1)(?=[^\n]* TO_PORT=2)(?=[^\n]* PROTOCOL=18)(?=[^\n]* HEADER=true).*"));
	}
	
	@Test
	void refusesaduplicatedid() throws Exception
	{
		new samapi2().createsession(samapi2.SESSION_STYLE.STREAM, "twice", null);
		RuntimeException e = assertThrows(RuntimeException.class, () -> new samapi2().createsession(samapi2.SESSION_STYLE.STREAM, "twice", null));
		assertEquals("DUPLICATED_ID", e.getMessage());
	}
	
	@Test
	void cannotreachagoneeepsite() throws Exception
	{
		samapi2 ctl = new samapi2();
		ctl.createsession(samapi2.SESSION_STYLE.STREAM, "gone", null);
		String destination = ctl.lookup("gone.i2p");
		// The session "gone" must exist first, or the bridge answers INVALID_ID instead.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new samapi2().streamconnect("gone", destination, null, null, null));
		// The message is the RESULT value, " - ", then the bridge's quoted MESSAGE without quotes.
		assertEquals("CANT_REACH_PEER - the eepsite refused", e.getMessage());
	}
}
