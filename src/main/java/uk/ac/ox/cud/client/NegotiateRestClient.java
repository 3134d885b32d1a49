/*
 * Sends one HTTP request authenticated with the Negotiate (SPNEGO/Kerberos) scheme from the
 * command line. main first sets the Kerberos system properties. It then has
 * SpnegoRestClientOptions parse the arguments with commons-cli, which stores the data, URL, upload
 * and output paths and may also override the JAAS and krb5 system properties. With -d it sends a
 * GET with the data as query string and writes the body to a file or the console; with -f it posts
 * the file as multipart form data and prints the status line. Failures print the message, a stack
 * trace when debugging, and the usage text.
 */
package uk.ac.ox.cud.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.NegotiateSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NegotiateRestClient {

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		// Setting useSubjectCredsOnly to false lets the Java GSS layer obtain Kerberos credentials
		// itself through the JAAS login configuration instead of requiring them on the current
		// Subject; it has to be in place before the first negotiate handshake.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		// The working-directory krb5.conf is only a fallback when no -Djava.security.krb5.conf was
		// given; -k replaces either, because parseArguments runs after this.
		if (System.getProperty("java.security.krb5.conf") == null) {
			System.setProperty("java.security.krb5.conf", "krb5.conf");
		}

		SpnegoRestClientOptions options = new SpnegoRestClientOptions(args);

		try {
			// When parse throws, none of the setters have run, so data and uploadFile keep their
			// "" defaults and the check below makes main return after the usage text.
			options.parseArguments();

			if (options.isDebug()) {
				System.setProperty("sun.security.krb5.debug", "true");
			}
		} catch (ParseException e) {
			System.out.println("Error: " + e.getMessage());
			if (options.isDebug()) {
				e.printStackTrace();
			}
			options.usage();
		} catch (IOException e) {
			System.out.println("Error: " + e.getMessage());
			if (options.isDebug()) {
				e.printStackTrace();
			}
			options.usage();
		}

		// A request is sent only when -d or -f produced a non-empty value; with -h or a failed
		// parse both are "" and control reaches the plain return.
		if (!(options.getData() == null || options.getData().equals("")) || !(options.getUploadFile() == null || options.getUploadFile().equals(""))) {

			DefaultHttpClient httpclient = new DefaultHttpClient();

			try {

				// register the negotiate scheme
				NegotiateSchemeFactory nsf = new NegotiateSchemeFactory();
				httpclient.getAuthSchemes().register("negotiate", nsf);
				// These credentials carry no principal or password; they only give the provider a
				// match for the negotiate challenge, while the Kerberos identity comes from the
				// JAAS configuration named with -c.
				Credentials use_jaas_creds = new Credentials() {

					@Override
					public String getPassword() {
						return null;
					}

					@Override
					public Principal getUserPrincipal() {
						return null;
					}
				};
				// The null host, any port and null realm scope matches every host, port and realm.
				httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null), use_jaas_creds);

				// A non-empty -d selects the GET branch; otherwise the condition above guarantees
				// -f was set.
				if (!(options.getData() == null || options.getData().equals(""))) {

					// replace backslashes with url encoded bytes
					options.setData(options.getData().replaceAll("\\\\", "%5C"));

					// create the url
					HttpUriRequest request = new HttpGet(options.getUrl() + "?" + options.getData());
					try {
						HttpResponse response = httpclient.execute(request);
						HttpEntity entity = response.getEntity();

						OutputStream output = null;
						
						// outputFile stays null when -o is absent, so both null and "" mean
						// console output.
						if ((options.getOutputFile() == null || options.getOutputFile().equals(""))) {
							// Each byte is cast straight to a char, mapping byte values 0 to 255
							// one to one onto characters rather than decoding a charset.
							output = new OutputStream() {

								@Override
								public void write(int b) throws IOException {
									System.out.print((char) b);
								}
							};
						} else {
							output = new FileOutputStream(new File(options.getOutputFile()));
						}

						try {
							// The finally releases the output file handle even if streaming fails;
							// closing the console stream does nothing, as OutputStream.close is
							// inherited unchanged.
							entity.writeTo(output);
						} finally {
							output.close();
						}

					} catch (ClientProtocolException e) {
						System.out.println("Error: " + e.getMessage());
						if (options.isDebug()) {
							e.printStackTrace();
						}
						options.usage();
					} catch (IOException e) {
						System.out.println("Error: " + e.getMessage());
						if (options.isDebug()) {
							e.printStackTrace();
						}
						options.usage();
					}

				} else { // else do a post

					// The POST goes to the bare URL; nothing is appended as a query string.
					HttpPost httppost = new HttpPost(options.getUrl());

					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

					String filename = options.getUploadFile();
					// The "name" part carries the path exactly as given on the command line, while
					// the "file" part streams the file's contents.
					reqEntity.addPart("name", new StringBody(filename));
					FileBody bin = new FileBody(new File(filename));
					reqEntity.addPart("file", bin);

					httppost.setEntity(reqEntity);

					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					// Only the status line is shown; the response body is discarded.
					System.out.println(response.getStatusLine());

					// Reading the rest of the body releases the connection before the manager is
					// shut down.
					EntityUtils.consume(entity);
				}

			} catch (ClientProtocolException e) {
				System.out.println("Error: " + e.getMessage());
				if (options.isDebug()) {
					e.printStackTrace();
				}
				options.usage();
			} catch (IOException e) {
				System.out.println("Error: " + e.getMessage());
				if (options.isDebug()) {
					e.printStackTrace();
				}
				options.usage();
			} finally {
				// Runs on every path once the client exists, including after the errors caught
				// above.
				httpclient.getConnectionManager().shutdown();
			}
		} else {
			return;
		}
	}

	/**
	 * Holds the option definitions and parsed values; the constructor only defines options and
	 * stores the arguments, so the getters return command-line values only after parseArguments.
	 * String fields default to "", except outputFile, which defaults to null.
	 */
	static class SpnegoRestClientOptions {

		private String outputFile;
		private String[] arguments;
		private Options options = new Options();

		private boolean debug = false;
		private boolean helpOnly = false;

		private String data = "";
		private String url = "";
		private String loginModuleName = "";
		private String requestMethod = "POST";
		private String uploadFile = "";

		public boolean isHelpOnly() {
			return helpOnly;
		}

		void setHelpOnly(boolean helpOnly) {
			this.helpOnly = helpOnly;
		}

		public boolean isDebug() {
			return debug;
		}

		void setDebug(boolean debug) {
			this.debug = debug;
		}

		public String getRequestMethod() {
			return requestMethod;
		}

		void setRequestMethod(String requestMethod) {
			this.requestMethod = requestMethod;
		}

		public String getLoginModuleName() {
			return loginModuleName;
		}

		void setLoginModuleName(String loginModuleName) {
			this.loginModuleName = loginModuleName;
		}

		public String getUrl() {
			return url;
		}

		void setUrl(String url) {
			this.url = url;
		}

		public String getData() {
			return data;
		}

		void setData(String data) {
			this.data = data;
		}

		public String[] getArguments() {
			return arguments;
		}

		/**
		 * A null array becomes empty, so parsing then fails on the required -c and -u options
		 * instead of on a null.
		 */
		public void setArguments(String[] arguments) {
			if (arguments == null) {
				arguments = new String[] {};
			}
			this.arguments = arguments;
		}

		SpnegoRestClientOptions(String[] args) {

			initialise();

			this.setArguments(args);

		}

		private void initialise() {

			// options which must be supplied with a grouping
			OptionGroup dataOptionGroup = new OptionGroup();
			// Exactly one of -d or -f must appear; commons-cli rejects a command line with both or
			// neither (neither is accepted with -h).
			dataOptionGroup.setRequired(true);

			dataOptionGroup.addOption(new Option("d", "data", true,
					"sends the specified data in a GET request to the HTTP server (required if -f/--upload-file not provided). The data will be appended to the URL with a '?' separator."));

			// Being in the same group as -d, -f cannot be combined with it.
			dataOptionGroup
					.addOption(new Option(
							"f",
							"upload-file",
							true,
							"streams data from a file and sends the data in a POST request to the HTTP server as part of a multipart/formdata request suitable for large files (overrides -d/--data and -f/--file-data)"));

			// add the required option to the options set
			options.addOptionGroup(dataOptionGroup);

			// add the options which have NO arguments
			options.addOption(new Option("D", "debug", false,
					"enables extra debug output, use when verbose error reporting is required"));

			options.addOption(new Option("h", "help", false,
					"display this message - all other options are ignored if this option is specified"));

			// -m and -G take no argument and parseArguments never reads them, so they are accepted
			// without effect.
			options.addOption(new Option("m", "login-module", false, "DEPRECATED"));

			options.addOption(new Option("G", "get", false, "DEPRECATED"));

			// add the options which HAVE arguments

			// this option overrides both the default krb5.conf file in
			// the working directory and the system property
			// -Djava.security.krb5.conf
			options.addOption(new Option("k", "krb5-conf", true, "use specified krb5.conf file"));

			options.addOption(new Option("o", "output-file", true, "output file. If ommitted the output will be send to the console."));
			
			// required options
			options.addOption(requiredOption(new Option("c", "config", true, "use specified login configuration file")));
			// -c and -u are enforced for every command line except one containing -h.
			options.addOption(requiredOption(new Option("u", "url", true, "the target URL")));
		}

		/**
		 * A null option is returned unchanged.
		 */
		private Option requiredOption(Option opt) {
			if (opt != null) {
				opt.setRequired(true);
			}
			return opt;
		}

		public void parseArguments() throws ParseException, IOException {
			// create the command line parser
			PosixParser parser = new PosixParser() {

				// cmd is the command line being built, and this check runs after all tokens are
				// read, so -h is seen in any position; skipping the parent check also skips the
				// required -d/-f group, letting -h stand alone.
				@Override
				protected void checkRequiredOptions() throws MissingOptionException {
					// -h needs none of the required options
					if (!cmd.hasOption("h")) {
						super.checkRequiredOptions();
					}
				}
			};

			CommandLine commandLine = parser.parse(options, getArguments());

			// With -h every other value keeps its default, so main sends nothing.
			if (commandLine.hasOption("h")) {
				setHelpOnly(true);
				usage();
			} else {

				if (commandLine.hasOption("D")) {
					setDebug(true);
				}
				if (commandLine.hasOption("d")) {
					setData(commandLine.getOptionValue("d"));
				}
				if (commandLine.hasOption("c")) {
					// JAAS reads this property when the negotiate scheme logs in.
					System.setProperty("java.security.auth.login.config", commandLine.getOptionValue("c"));
				}
				if (commandLine.hasOption("f")) {
					this.setUploadFile(commandLine.getOptionValue("f"));
				}
				if (commandLine.hasOption("k")) {
					// This replaces the krb5.conf property main set before parsing.
					System.setProperty("java.security.krb5.conf", commandLine.getOptionValue("k"));
				}

				if (commandLine.hasOption("u")) {
					setUrl(commandLine.getOptionValue("u"));
				}

				if (commandLine.hasOption("o")) {
					setOutputFile(commandLine.getOptionValue("o"));
				}
			}

		}

		/**
		 * The buffer is sized from the file length cast to int, and the bytes are decoded with the
		 * platform default charset.
		 */
		@SuppressWarnings("unused")
		private String readFileContent(String pathToFile) throws IOException {
			byte[] buffer = new byte[(int) new File(pathToFile).length()];
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(pathToFile));
				bis.read(buffer);
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException ignored) {
					}
				}
			}
			return new String(buffer);
		}

		void usage() {
			HelpFormatter formatter = new HelpFormatter();
			// HelpFormatter prints the syntax line and every defined option to System.out.
			formatter.printHelp("java -jar NegotiateRestClient.jar [options]", "", options, "", false);
		}

		public String getUploadFile() {
			return uploadFile;
		}

		public void setUploadFile(String uploadFile) {
			this.uploadFile = uploadFile;
		}

		public String getOutputFile() {
			return outputFile;
		}

		public void setOutputFile(String outputFile) {
			this.outputFile = outputFile;
		}
	}
}
