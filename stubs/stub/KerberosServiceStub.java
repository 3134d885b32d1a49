/*
 * Stand-in, not part of the client: a Kerberos-protected HTTP service to run NegotiateRestClient
 * against. A real KDC (Apache Kerby's SimpleKdcServer) on a localhost TCP port, and an HTTP service on
 * localhost that asks for Negotiate (SPNEGO) and accepts tokens with org.ietf.jgss. It writes into its
 * folder krb5.conf, login.conf (the client's and the service's JAAS entries) and their keytabs.
 * A GET answers with the client principal and the raw query string; a POST keeps the multipart part
 * "file" in the file "uploaded" of its folder.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KerberosServiceStub {

	private static final String REALM = "EXAMPLE.COM";
	public static final String CLIENT = "client@" + REALM;

	public final File dir;
	public final String url;
	private final SimpleKdcServer kdc = new SimpleKdcServer();
	private final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

	public KerberosServiceStub(File dir) throws Exception {
		this.dir = dir.getCanonicalFile();
		String authority = "localhost:" + http.getAddress().getPort();
		url = "http://" + authority + "/";
		// The client keeps the port in the service name.
		String service = "HTTP/" + authority + "@" + REALM;
		kdc.setWorkDir(this.dir);
		kdc.setKdcRealm(REALM);
		kdc.setAllowUdp(false);
		kdc.init(); // writes krb5.conf and points java.security.krb5.conf at it
		kdc.createAndExportPrincipals(new File(this.dir, "client.keytab"), CLIENT);
		kdc.createAndExportPrincipals(new File(this.dir, "service.keytab"), service);
		kdc.start();
		File login = new File(this.dir, "login.conf");
		Files.write(login.toPath(), (entry("initiate", "client.keytab", CLIENT, "")
				+ entry("accept", "service.keytab", service, " isInitiator=false")).getBytes(StandardCharsets.UTF_8));
		System.setProperty("java.security.auth.login.config", login.getPath());
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		http.createContext("/", this::handle);
		http.start();
	}

	private String entry(String name, String keytab, String principal, String extra) {
		return "com.sun.security.jgss.krb5." + name + " {\n  com.sun.security.auth.module.Krb5LoginModule required"
				+ " useKeyTab=true keyTab=\"" + new File(dir, keytab).getPath() + "\" principal=\"" + principal
				+ "\" storeKey=true doNotPrompt=true" + extra + ";\n};\n";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String principal = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (principal == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
				exchange.sendResponseHeaders(401, -1);
			} else if ("POST".equals(exchange.getRequestMethod())) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				// ISO-8859-1 keeps one char a byte, so indexes in text are offsets in body.
				String text = new String(body, StandardCharsets.ISO_8859_1);
				int part = text.indexOf("name=\"file\"");
				int start = text.indexOf("\r\n\r\n", part) + 4;
				int end = text.indexOf("\r\n--" + type.replaceAll(".*boundary=([^;]+).*", "$1"), start);
				if (part < 0 || end < 0) {
					exchange.sendResponseHeaders(400, -1);
				} else {
					Files.write(new File(dir, "uploaded").toPath(), Arrays.copyOfRange(body, start, end));
					exchange.sendResponseHeaders(200, -1);
				}
			} else {
				byte[] body = ("principal=" + principal + "\nquery=" + exchange.getRequestURI().getRawQuery() + "\n")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/** Returns the client principal of a valid Negotiate header, or null. */
	private static String authenticate(String header) {
		if (header == null || !header.startsWith("Negotiate ")) {
			return null;
		}
		try {
			GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
			byte[] token = Base64.getDecoder().decode(header.substring(10).trim());
			context.acceptSecContext(token, 0, token.length);
			String principal = context.isEstablished() ? context.getSrcName().toString() : null;
			context.dispose();
			return principal;
		} catch (Exception e) {
			System.err.println("Negotiate token refused: " + e);
			return null;
		}
	}

	public void stop() throws Exception {
		http.stop(0);
		kdc.stop();
	}

	public static void main(String[] args) throws Exception {
		KerberosServiceStub stub = new KerberosServiceStub(new File("."));
		System.out.println("KDC and Negotiate service running until stopped; client options: -c login.conf -u " + stub.url);
		Thread.currentThread().join();
	}
}
