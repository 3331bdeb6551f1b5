/*
 * Runs DownloadHelper against the host's own HTTP server. A ten-byte file is written under target,
 * the host is started on a free port with the sample basket, and CallingPlugin.load is given the
 * directory that holds the file, which the test then reads at /asotils-test/files/a.txt. One test
 * fetches that URL as bytes and then into a file, checks that the pacer spaced the two requests,
 * asks the status with HEAD falling back to GET, checks a 404, and sends a POST body to the echo
 * route.
 */
package egr.asotils.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.asotils.CallingPlugin;
import egr.eai.host.HostStart;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DownloadHelper fetching from the stand-in host's server, as a plug-in fetches from a public server. */
class DownloadHelperTest {

	/**
	 * Made absolute before it is handed to CallingPlugin.load, and kept under target so the
	 * written file and the copy stay build output.
	 */
	static final Path DIR = Path.of("target", "asotils-download").toAbsolutePath();
	static HostStart host;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(DIR.resolve("files"));
		// Ten bytes, well below the maxSize of 100 set in the test, so neither download reaches
		// the limit.
		Files.writeString(DIR.resolve("files/a.txt"), "0123456789");
		// Port 0 lets the host pick a free port; host.baseUrl() carries that port, which is why
		// every URL below is built from it.
		host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
		CallingPlugin.load(host, DIR.resolve("files"));
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	@Test
	void downloadsAndChecksTheStatusOfAUrl() throws Exception {
		DownloadOptions options = new DownloadOptions();
		options.policy = UrlPolicy.builder().http(UrlPolicy.HttpRule.ALLOWED).allowHosts(UrlPolicy.Scope.EVERY_HOP, "127.0.0.1").build();
		// the stand-in server listens on the loopback address only, which the default filter refuses
		options.addressFilter = InetAddress::isLoopbackAddress;
		// With one HostPacer(50) shared by both downloads, the second request cannot start until
		// 50 ms after the first.
		options.beforeRequest = new HostPacer(50);
		options.maxSize = 100;
		URL url = URI.create(host.baseUrl()).resolve("/asotils-test/files/a.txt").toURL();

		long start = System.nanoTime();
		assertEquals("0123456789", new String(DownloadHelper.getBytes(url, options)));
		DownloadHelper.downloadToFile(url, DIR.resolve("copy.txt"), options);
		assertEquals("0123456789", Files.readString(DIR.resolve("copy.txt")));
		// 50 ms is 50_000_000 ns, measured from before the first request, so the check holds only
		// if the pacer delayed the second one.
		assertTrue(System.nanoTime() - start >= 50_000_000L, "the second request waits for the pacer");

		options.method = "HEAD"; // the handler refuses HEAD (405), so the status is asked again with GET
		DownloadStatus status = DownloadHelper.getStatus(url, options);
		assertEquals(List.of("GET", 200, "text/plain"), List.of(status.method(), status.status(), status.contentType()));
		// Appending x names the path a.txtx, which was never written, so the status is 404.
		assertEquals(404, DownloadHelper.getStatus(URI.create(url + "x").toURL(), options).status());

		// With method null and a body set, getStatus sends POST; the echo route answers with
		// application/json.
		options.method = null; // a body is sent with POST
		options.body = "{\"n\":2}".getBytes(StandardCharsets.UTF_8);
		status = DownloadHelper.getStatus(URI.create(host.baseUrl()).resolve("/asotils-test/echo").toURL(), options);
		assertEquals(List.of("POST", 200, "application/json"), List.of(status.method(), status.status(), status.contentType()));
	}
}
