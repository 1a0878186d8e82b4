/*
 * Starts the example webapp once for the whole class, in a Jetty on a free loopback port with
 * annotation scanning added, and stops it after all tests. Each test drives the app over HTTP
 * through request(), or through its helpers post() for urlencoded forms and upload() for a
 * hand-built multipart body. All of them return a Reply with status, content type and body. The
 * tests share only the server and its base URL.
 */
package com.brarolix.mt.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarolix.mt.commons.spring.ServletDebugHandler;
import com.brarolix.mt.commons.util.EncryptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example webapp in an in-process Jetty, as jetty:run starts it: views, forms, themes, the tree tag and
 * the Struts form, and the SSO cookie that the login sets.
 */
public class ViewsFormsThemesWebappTest {
	/**
	 * Set in startJetty and stopped in stopJetty.
	 */
	private static Server server;
	/**
	 * Has no trailing slash, because every path passed to request() starts with "/".
	 */
	private static String base;

	@BeforeClass
	public static void startJetty() throws Exception {
		// as the jetty plugin's configuration in example/pom.xml sets it
		if (System.getProperty("com.brarolix.topdir") == null) {
			// Used only when not given on the command line; the relative "topdir" resolves against
			// the working directory.
			System.setProperty("com.brarolix.topdir", new File("topdir").getAbsolutePath());
		}
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Puts AnnotationConfiguration into the server's configuration list just before
		// JettyWebXmlConfiguration, so annotations are scanned while the webapp is configured.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes are looked up in the test's own class loader before the webapp's.
		webapp.setParentLoaderPriority(true);
		// A failing webapp makes start() throw, so the class fails at once instead of running
		// against an unavailable app.
		webapp.setThrowUnavailableOnStartupException(true);
		// the jars (or reactor class folders) whose TLDs and META-INF/resources the pages use
		webapp.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN,
				".*/(001_com|treeview)/target/classes/?|.*/(001_com|treeview-stub|spring-webmvc|tiles-jsp|taglibs-standard-impl)-[^/]*\\.jar");
		server.setHandler(webapp);
		server.start();
		// Read after start, because port 0 was requested.
		base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	@Test
	public void jsonViewPrintsJodaValuesAndValidationErrors() throws Exception {
		Reply model = request("GET", "/app/json/model", null, null);
		assertEquals(200, model.status);
		assertTrue(model.type.startsWith("application/json"));
		// The expected text shows the view's formats: the DateTime in ISO form in UTC, 2024-06-01
		// as "20240601", 09:15:00 as "091500".
		assertEquals("{\"name\":\"example order\",\"created\":\"2024-05-17T10:30:00Z\",\"due\":\"20240601\","
				+ "\"at\":\"091500\",\"cancelled\":null}", model.body);

		// "+" decodes to a space, so name is blank and required, and "old" cannot convert to the
		// Integer age.
		Reply invalid = request("GET", "/app/json/validate?name=+&age=old", null, null);
		assertTrue(invalid.body, invalid.body.startsWith("{\"hasErrors\":true,\"fieldErrors\":{"));
		assertTrue(invalid.body, invalid.body.contains("\"name\":[\"Name is required\"]"));
		assertTrue(invalid.body, invalid.body.contains("\"age\":[\"Failed to convert property value"));

		assertEquals("{\"hasErrors\":false,\"person\":\"Ann\"}", request("GET", "/app/json/validate?name=Ann&age=3", null, null).body);
	}

	@Test
	public void failureIsJsonForAjaxAndAnErrorForAPlainRequest() throws Exception {
		// The X-Requested-With header marks the request as ajax, which makes the answer JSON
		// instead of a page.
		Reply ajax = request("GET", "/app/json/fail", null, null, "X-Requested-With", "XMLHttpRequest");
		assertEquals(500, ajax.status);
		assertEquals("{\"systemError\":\"error\"}", ajax.body);

		Reply plain = request("GET", "/app/json/fail", null, null);
		assertEquals(500, plain.status);
		assertTrue(plain.body, plain.body.contains("Something went wrong") && plain.body.contains("The example failed on purpose"));

		// outside the JSON controller (here an upload over the size limit) SimpleHandlerExceptionResolver answers
		Reply tooLarge = upload("big", new byte[70000]);
		assertEquals(500, tooLarge.status);
		// Trimmed because the resolver's body may end with a line break.
		assertEquals("Processing failed.", tooLarge.body.trim());
	}

	@Test
	public void viewControllerParamsUploadToBytesAndDebugLog() throws Exception {
		StringWriter log = new StringWriter();
		// The debug handler's log goes to memory here, so the test can check that it logged the
		// method, the URL and the custom header.
		Logger logger = Logger.getLogger(ServletDebugHandler.class);
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);
		try {
			Reply hello = request("GET", "/app/hello", null, null, "X-Example", "debug-me");
			assertTrue(hello.body, hello.body.contains("Hello from the example&#039;s context (model from dispatcher-servlet.xml)"));
			assertTrue(log.toString(), log.toString().contains("GET " + base + "/app/hello"));
			// Lower-cased so that the check does not depend on how the header name is cased in the
			// log.
			assertTrue(log.toString(), log.toString().toLowerCase().contains("x-example: debug-me"));
		} finally {
			// Removed in finally, so later requests do not write to this test's writer.
			logger.removeAppender(appender);
		}

		assertTrue(request("GET", "/app/upload", null, null).body.contains("enctype=\"multipart/form-data\""));
		// "line one\n" is 9 bytes and "line é\n" is 8, because é takes two bytes in UTF-8, which
		// makes the 17 bytes expected below.
		Reply uploaded = upload("notes", "line one\nline \u00e9\n".getBytes("UTF-8"));
		assertEquals(200, uploaded.status);
		assertTrue(uploaded.body, uploaded.body.contains("Received 17 bytes for \"notes\""));
		// onSubmit decodes the bytes as UTF-8, so the é comes back unchanged.
		assertTrue(uploaded.body, uploaded.body.contains("<pre>line one\nline \u00e9\n</pre>"));
	}

	@Test
	public void encryptedFieldsPrintEncryptedBindDecryptedAndRefuseATamperedId() throws Exception {
		// The expected hidden values come from the same EncryptionUtils calls, so the page must
		// print exactly these strings.
		String id = EncryptionUtils.encryptId(42);
		String token = EncryptionUtils.encryptString("s3cret token");
		Reply form = request("GET", "/app/encrypted", null, null);
		assertTrue(form.body, form.body.contains("name=\"id\" type=\"hidden\" value=\"" + id + "\""));
		assertTrue(form.body, form.body.contains("name=\"token\" type=\"hidden\" value=\"" + token + "\""));
		assertFalse(form.body.contains("s3cret"));

		Reply saved = post("/app/encrypted", "id", id, "token", token, "name", "Bob");
		assertTrue(saved.body, saved.body.contains("Saved account id=42, token=s3cret token, name=Bob"));

		// Reversing the encrypted id gives a value the test expects binding to refuse, with an
		// error on id alone while the token still binds.
		String tampered = new StringBuilder(id).reverse().toString();
		Reply refused = post("/app/encrypted", "id", tampered, "token", token, "name", "Bob");
		assertFalse(refused.body, refused.body.contains("Saved account"));
		assertTrue(refused.body, refused.body.contains("<span id=\"id.errors\""));
		assertFalse(refused.body, refused.body.contains("token.errors"));
	}

	@Test
	public void themedDefinitionOverridesTheParentAndTheRestFallsBack() throws Exception {
		Reply plain = request("GET", "/app/themed", null, null);
		assertTrue(plain.body, plain.body.contains("<title>Themed page</title>") && plain.body.contains("Default header")
				&& plain.body.contains("Theme: default") && plain.body.contains("Page body"));

		// blue overrides the layout; the page itself comes from the unthemed file and extends blue's layout
		Reply blue = request("GET", "/app/themed?theme=blue", null, null);
		assertTrue(blue.body, blue.body.contains("<title>Themed page</title>") && blue.body.contains("Blue header")
				&& blue.body.contains("Theme: blue"));

		// red overrides the page; the layout comes from the unthemed file
		Reply red = request("GET", "/app/themed?theme=red", null, null);
		assertTrue(red.body, red.body.contains("<title>Red page</title>") && red.body.contains("Default header")
				&& red.body.contains("Theme: red"));

		// a theme without files of its own falls back to the unthemed definitions
		assertEquals(plain.body, request("GET", "/app/themed?theme=green", null, null).body);
	}

	@Test
	public void treeTagWritesTheScriptThatTheLoadedTreeScriptBuildsOn() throws Exception {
		Reply tree = request("GET", "/app/tree", null, null);
		assertEquals(200, tree.status);
		// CRLF is normalized so the expectations hold whatever line endings the JSP writes.
		String body = tree.body.replace("\r\n", "\n");
		assertTrue(body, body.contains("<script src=\"/js/tree.js\"></script>"));
		// Node names follow the tree path: n1 is the root, n1_1 its first child, n1_1_1 that
		// child's first leaf.
		assertTrue(body, body.contains("n1_1_1 = gLnk('S','Q1 report','#q1')\nn1_1_1.xID = 'q1'\n"));
		assertTrue(body, body.contains("n1_1_2 = gLnk('S','Bob\\\"s Q2 report','#q2')"));
		assertTrue(body, body.contains("n1_1 = gFld('Reports', 'javascript:parent.op();')\nn1_1.xID = 'reports'\n"
				+ "n1_1.addChildren([n1_1_1,n1_1_2])\n"));
		assertTrue(body, body.contains("n1.addChildren([n1_1,n1_2])\nfoldersTree = n1\n</SCRIPT>"));

		// The page's script must define each function that the generated code calls.
		Reply script = request("GET", "/js/tree.js", null, null);
		assertEquals(200, script.status);
		for (String name : Arrays.asList("function gFld(", "function gLnk(", "addChildren = function", "function op(",
				"function initializeDocument(")) {
			assertTrue(name, script.body.contains(name));
		}
	}

	@Test
	public void strutsValidatorFormBindsTheValueObjectOrShowsErrors() throws Exception {
		Reply saved = post("/struts/person", "vo.name", "Ann", "vo.email", "ann@example.com");
		assertEquals(200, saved.status);
		// &#034; is the escaped double quote in the page's output.
		assertTrue(saved.body, saved.body.contains("Saved name=&#034;Ann&#034; ; email=&#034;ann@example.com&#034;"));

		// A GET carries no parameters, so both required fields fail.
		Reply empty = request("GET", "/struts/person", null, null);
		assertTrue(empty.body, empty.body.contains("<li>Name is required.</li>") && empty.body.contains("<li>E-mail is required.</li>"));

		Reply badEmail = post("/struts/person", "vo.name", "Ann", "vo.email", "nope");
		assertTrue(badEmail.body, badEmail.body.contains("<li>E-mail is not a valid e-mail address.</li>"));
		// With a name given, only the e-mail error appears.
		assertFalse(badEmail.body, badEmail.body.contains("Name is required"));
	}

	@Test
	public void loginSetsTheSsoCookieOutOfScriptsReach() throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(base + "/login.jsp").openConnection();
		// Redirects are not followed, so the 302 and its Set-Cookie headers stay visible.
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		login.getOutputStream().write("userId=42&userName=alice".getBytes("UTF-8"));
		assertEquals(302, login.getResponseCode());
		String ssoCookie = null;
		// Several cookies may be set; the last one marked HttpOnly is kept and must be the session
		// cookie.
		for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
			if (cookie.contains("HttpOnly")) {
				ssoCookie = cookie;
			}
		}
		assertTrue(String.valueOf(login.getHeaderFields().get("Set-Cookie")), ssoCookie != null && ssoCookie.startsWith("JSESSIONID="));
	}

	/**
	 * Parameters alternate name and value; only the values are URL-encoded, and an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Reply post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return request("POST", path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
	}

	/**
	 * Two parts: the description field, then a file part named "file" with filename notes.txt; the
	 * closing boundary ends in "--".
	 */
	private static Reply upload(String description, byte[] file) throws Exception {
		String boundary = "----example-boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\n" + description
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return request("POST", "/app/upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * The trailing headers alternate name and value, like post()'s parameters.
	 */
	private static Reply request(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		// String.valueOf turns a missing content type into "null", so startsWith checks do not
		// throw.
		reply.type = String.valueOf(connection.getContentType());
		// HttpURLConnection throws from getInputStream at status 400 or above, so error bodies
		// come from getErrorStream, which can be null; the loop checks for that.
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		// Always decoded as UTF-8, whatever charset the response declares.
		reply.body = bytes.toString("UTF-8");
		return reply;
	}

	/**
	 * Plain holder for one response, filled only by request().
	 */
	private static class Reply {
		int status;
		String type;
		String body;
	}
}
