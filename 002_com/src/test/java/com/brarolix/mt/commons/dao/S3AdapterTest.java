/*
 * Runs S3Adapter against a local s3rver process that every test in the class shares. startS3rver
 * launches it with a temporary data directory and reads its merged output until the listening line
 * gives the port. After that, a daemon thread keeps draining the output. adapter() builds each
 * S3Adapter and points its client at that endpoint, and stopS3rver kills the process and deletes
 * the directory. The static server, dataDir and endpoint fields carry this state from startup to
 * the tests and to teardown.
 */
package com.brarolix.mt.commons.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3Object;
import com.brarolix.mt.commons.util.EncryptionUtils;

/**
 * S3Adapter against s3rver (npm), which .ci/run installs into .ci/node_modules. The test starts it on
 * 127.0.0.1 on a free port with one bucket, and skips when s3rver is not installed. s3rver builds the
 * string to sign without the Date header and with "%2F" in keys decoded, unlike this SDK's signer, so it
 * runs with --allow-mismatched-signatures (the access key must still be its own, S3RVER).
 */
public class S3AdapterTest {

	/**
	 * The path is resolved against the JVM's working directory; when nothing executable is there,
	 * every test is skipped.
	 */
	private static final File S3RVER = new File("../.ci/node_modules/.bin/s3rver");
	private static final String BUCKET = "reports-bucket";

	private static Process server;
	private static File dataDir;
	private static String endpoint;

	@BeforeClass
	public static void startS3rver() throws Exception {
		// A failed Assume marks the class skipped rather than failed; stopS3rver still runs, with
		// server and dataDir still null, which is why it checks them.
		Assume.assumeTrue("s3rver is not installed (bash .ci/run installs it)", S3RVER.canExecute());
		dataDir = Files.createTempDirectory("s3rver").toFile();
		// Port 0 makes s3rver take a free port, so the port has to be read back from its output;
		// merging stderr into stdout leaves one stream to read and drain.
		server = new ProcessBuilder(S3RVER.getPath(), "-d", dataDir.getPath(), "-a", "127.0.0.1", "-p", "0",
				"--configure-bucket", BUCKET, "--allow-mismatched-signatures").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		final Pattern listening = Pattern.compile("listening on 127\\.0\\.0\\.1:(\\d+)");
		for (String line; (line = out.readLine()) != null;) {
			final Matcher m = listening.matcher(line);
			if (m.find()) {
				endpoint = "http://127.0.0.1:" + m.group(1);
				break;
			}
		}
		assertNotNull("s3rver did not start", endpoint);
		// Nothing else reads the process output after startup, and a full pipe would stall
		// s3rver's writes; the daemon flag keeps this thread from holding the JVM open.
		final Thread drain = new Thread() {
			@Override
			public void run() {
				try {
					while (out.readLine() != null) {
						// s3rver's request log is not needed
					}
				} catch (IOException ignore) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopS3rver() throws IOException {
		if (server != null) {
			server.destroy();
		}
		if (dataDir != null) {
			FileUtils.deleteQuietly(dataDir);
		}
	}

	/**
	 * The secret is passed through unchanged, so each caller decides whether it is encrypted; the
	 * endpoint is set on the client only after afterPropertiesSet.
	 */
	private static S3Adapter adapter(String prefix, String encryptedSecret) throws Exception {
		final S3Adapter adapter = new S3Adapter();
		adapter.setBucket(BUCKET);
		adapter.setPrefix(prefix);
		adapter.setAccessKey("S3RVER");
		adapter.setSecretKey(encryptedSecret);
		adapter.afterPropertiesSet();
		adapter.getS3ServiceClient().setEndpoint(endpoint);
		return adapter;
	}

	/** The object as stored under its full key, read past the adapter. */
	private static byte[] stored(S3Adapter adapter, String fullKey) throws IOException {
		// Reads through the client with the full key, so the assertion sees where the prefix
		// actually put the object.
		return IOUtils.toByteArray(adapter.getS3ServiceClient().getObject(BUCKET, fullKey).getObjectContent());
	}

	@Test
	public void putGetDeleteAndListBucketsUnderThePrefix() throws Exception {
		// With prefix "monthly", the key "a.pdf" is stored as "monthly/a.pdf".
		final S3Adapter adapter = adapter("monthly", EncryptionUtils.encrypt("S3RVER"));
		final byte[] data = "report body".getBytes("UTF-8");

		adapter.putObject("a.pdf", data);
		assertArrayEquals(data, stored(adapter, "monthly/a.pdf"));
		final S3Object object = adapter.getObject("a.pdf");
		assertArrayEquals(data, IOUtils.toByteArray(object.getObjectContent()));

		final List<String> buckets = new ArrayList<String>();
		for (Bucket b : adapter.getBuckets()) {
			buckets.add(b.getName());
		}
		assertTrue(buckets.contains(BUCKET));

		adapter.deleteObject("a.pdf");
		// s3rver answers a read of the deleted key with 404, which the SDK raises as
		// AmazonServiceException.
		try {
			adapter.getObject("a.pdf");
			fail("deleted object still there");
		} catch (AmazonServiceException expected) {
			assertEquals(404, expected.getStatusCode());
		}
	}

	@Test
	public void emptyPrefixKeepsTheKeyAndABadSecretIsRefused() throws Exception {
		final S3Adapter adapter = adapter("", EncryptionUtils.encrypt("S3RVER"));
		adapter.putObject("plain.txt", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, stored(adapter, "plain.txt"));
		adapter.deleteObject("plain.txt");

		try {
			// A plain-text secret must be refused with IllegalArgumentException, either while the
			// adapter is built or on getBuckets.
			adapter("monthly", "S3RVER").getBuckets();
			fail("an unencrypted secret was used");
		} catch (IllegalArgumentException expected) {
		}
	}
}
