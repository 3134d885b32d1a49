/*
 * Tests NegotiateRestClient end to end by calling its main with real command-line arguments, then
 * checking the printed text and the files it leaves behind. One KerberosServiceStub is started for
 * the whole class inside a temporary folder and stopped after the last test. Every test that
 * reaches the service builds its arguments with toStub, so the client uses the stub's login and
 * Kerberos configuration. run captures stdout and stderr together, so each assertion sees
 * everything the client printed in one string.
 */
package uk.ac.ox.cud.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.KerberosServiceStub;

public class NegotiateRestClientTest {

	private static final String USAGE = "usage: java -jar NegotiateRestClient.jar [options]";
	/**
	 * This is the stub's GET answer: the authenticated principal and the raw query. The backslash
	 * must arrive as %5C, while & and = stay unencoded.
	 */
	private static final String BODY = "principal=" + KerberosServiceStub.CLIENT + "\nquery=a=1&b=x%5Cy\n";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static KerberosServiceStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new KerberosServiceStub(folder.newFolder("stub"));
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	/** Runs the client as a user does and returns what it printed on stdout and stderr. */
	private static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams share one autoflushing PrintStream, so stderr and stdout text keep the
		// order in which they were written.
		PrintStream capture = new PrintStream(printed, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			NegotiateRestClient.main(args);
		} finally {
			// Restoring the streams in finally keeps a throwing main from leaving later tests and
			// JUnit writing into the buffer.
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	/** The options that point the client at the stand-in, before the given ones. */
	private static String[] toStub(String url, String... args) {
		// The fixed options come first: -c login config, -k krb5 config and -u url. For example,
		// toStub(url, "-d", "a=1") yields eight elements.
		String[] all = { "-c", new File(stub.dir, "login.conf").getPath(), "-k", new File(stub.dir, "krb5.conf").getPath(), "-u", url };
		// copyOf pads the array with nulls, and arraycopy then fills them with the caller's
		// options.
		String[] joined = Arrays.copyOf(all, all.length + args.length);
		System.arraycopy(args, 0, joined, all.length, args.length);
		return joined;
	}

	@Test
	public void helpPrintsUsageAndSendsNothing() {
		String printed = run(toStub(stub.url, "-h", "-d", "a=1"));
		assertTrue(printed, printed.startsWith(USAGE));
		assertTrue(printed, printed.contains(" -u,--url <arg>"));
		// No principal= in the output shows that -h stopped the client before any request was
		// sent.
		assertFalse(printed, printed.contains("principal="));
	}

	@Test
	public void badCommandLinePrintsErrorThenUsageAndSendsNothing() {
		// -d and -f belong to one exclusive option group, so giving both must fail before any
		// connection is made.
		String both = run(toStub(stub.url, "-d", "a=1", "-f", "x"));
		assertTrue(both, both.startsWith("Error: The option 'f' was specified but an option from this group has already been selected: 'd'"));
		assertTrue(both, both.contains(USAGE));
		assertFalse(both, both.contains("principal=") || both.contains("HTTP/1.1"));
		// toStub is skipped here so that -u is absent, which triggers the missing-option error.
		String noUrl = run("-c", "login.conf", "-d", "a=1");
		assertTrue(noUrl, noUrl.startsWith("Error: Missing required option: u"));
		assertTrue(noUrl, noUrl.contains(USAGE));
	}

	@Test
	public void getPrintsTheBodyWithBackslashEncoded() {
		// The Java literal is a=1&b=x\y, with a single backslash.
		String printed = run(toStub(stub.url, "-d", "a=1&b=x\\y"));
		assertTrue(printed, printed.contains(BODY));
	}

	@Test
	public void getWritesTheBodyToTheOutputFile() throws Exception {
		File output = new File(folder.getRoot(), "body.txt");
		String printed = run(toStub(stub.url, "-d", "a=1&b=x\\y", "-o", output.getPath()));
		assertEquals(BODY, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
		assertFalse(printed, printed.contains("principal="));
	}

	@Test
	public void uploadPostsTheFileAndPrintsTheStatusLine() throws Exception {
		// All 256 byte values are present, so any charset decoding or line-ending change would
		// alter the uploaded copy.
		byte[] content = new byte[256];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		File upload = folder.newFile("upload.bin");
		Files.write(upload.toPath(), content);
		String printed = run(toStub(stub.url, "-f", upload.getPath()));
		assertTrue(printed, printed.contains("HTTP/1.1 200 OK"));
		assertArrayEquals(content, Files.readAllBytes(new File(stub.dir, "uploaded").toPath()));
	}

	@Test
	public void failedRequestPrintsErrorThenUsageAndTheTraceOnlyWithDebug() throws Exception {
		String deadUrl;
		// Binding port 0 and closing the socket gives a local port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadUrl = "http://localhost:" + socket.getLocalPort() + "/";
		}
		String quiet = run(toStub(deadUrl, "-d", "a=1"));
		assertTrue(quiet, quiet.startsWith("Error: ") && quiet.contains("Connection refused"));
		assertTrue(quiet, quiet.contains(USAGE));
		// "\tat " is how stack-trace frame lines begin; they should only appear when -D is given.
		assertFalse(quiet, quiet.contains("\tat "));
		String debug = run(toStub(deadUrl, "-D", "-d", "a=1"));
		assertTrue(debug, debug.contains("java.net.ConnectException") && debug.contains("\tat "));
		String path = new File(folder.getRoot(), "missing").getPath();
		String missing = run(toStub(stub.url, "-f", path));
		// A missing upload file must give an error that names the path, followed by usage.
		assertTrue(missing, missing.contains("Error: " + path));
		assertTrue(missing, missing.contains(USAGE));
	}
}
