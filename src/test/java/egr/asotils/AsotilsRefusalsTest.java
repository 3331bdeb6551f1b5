/*
 * Checks what the asotils jobs refuse: paths leaving their directory, downloads from non-public
 * hosts or other schemes, requests for foreign hosts or from foreign sites, and missing or wrong
 * tokens. It shares one host and one CallingPlugin the same way the jobs test does, and answer
 * folds status and body into one string.
 */
package egr.asotils;

import static egr.asotils.CallingPlugin.PATH;
import static egr.asotils.CallingPlugin.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.asotils.helper.DownloadHelper;
import egr.asotils.helper.DownloadOptions;
import egr.asotils.helper.NoneCachingConfigManager;
import egr.asotils.helper.UrlPolicy;
import egr.asotils.http.exception.ForbiddenException;
import egr.eai.host.HostStart;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.aeonbits.owner.Config;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the asotils jobs refuse, asked of CallingPlugin in the stand-in host. */
class AsotilsRefusalsTest {

	static final Path DIR = Path.of("target", "asotils-refusals").toAbsolutePath();
	static HostStart host;
	static CallingPlugin plugin;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(DIR.resolve("files"));
		// secret.txt lies beside the files directory, so a .. step out of files/ would reach it.
		Files.writeString(DIR.resolve("secret.txt"), "secret");
		host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
		plugin = CallingPlugin.load(host, DIR.resolve("files"));
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	@Test
	void aPathOutsideTheDirectoryIsRefused() throws Exception {
		assertEquals("403 invalid file path", answer("GET", PATH + "files/../secret.txt"));
		// The percent-encoded form of .. is refused the same way as the plain one.
		assertEquals("403 invalid file path", answer("GET", PATH + "files/%2e%2e/secret.txt"));
		assertEquals("403 invalid resource path", answer("GET", PATH + "res/%2e%2e/asotils.properties"));
		// Both resolveConfigPath and the config manager refuse names that climb out of the
		// plug-in's config directory.
		assertThrows(IllegalArgumentException.class, () -> plugin.resolveConfigPath("../reporter/config.xml", true));
		NoneCachingConfigManager<Config> configs = new NoneCachingConfigManager<>(Config.class, plugin);
		configs.setRootPath(plugin.resolveConfigPath("configs", true));
		assertThrows(IllegalArgumentException.class, () -> configs.getConfig("../../reporter/config.xml"));
	}

	@Test
	void aNonPublicHostOrAnotherSchemeIsNotDownloaded() throws Exception {
		// A URL on the running host, which listens on the loopback address.
		URL local = URI.create(host.baseUrl()).resolve("/asotils-test/files/").toURL();
		DownloadOptions options = new DownloadOptions();
		assertThrows(ForbiddenException.class, () -> DownloadHelper.getBytes(local, options)); // https only
		// Even with http allowed, the loopback host stays refused, both by address and by the name
		// localhost.
		options.policy = UrlPolicy.builder().http(UrlPolicy.HttpRule.ALLOWED).build();
		assertThrows(ForbiddenException.class, () -> DownloadHelper.getBytes(local, options));
		assertThrows(ForbiddenException.class,
				() -> DownloadHelper.getBytes(URI.create("http://localhost:" + local.getPort() + "/").toURL(), options));
		// getStatus reports no answer instead of throwing.
		assertFalse(DownloadHelper.getStatus(local, options).hasAnswer());
		assertThrows(ForbiddenException.class, () -> DownloadHelper.getBytes(URI.create("ftp://127.0.0.1/x").toURL(), options));
	}

	@Test
	void aRequestForAnotherHostOrFromAnotherSiteIsRefused() throws Exception {
		String token = "Authorization: Bearer admin-token";
		// The origin guard allows hosts under asotils.example, so admin.asotils.example passes and
		// evil.example is refused.
		assertEquals(200, http(host, "GET", PATH + "admin/api/items", null, token, "Host: admin.asotils.example").status());
		assertTrue(answer("GET", PATH + "admin/api/items", token, "Host: evil.example").startsWith("403 {\"id\":\"forbidden-host\""));
		// A foreign Origin and a cross-site Sec-Fetch-Site are each refused with forbidden-origin.
		assertTrue(answer("POST", PATH + "echo", "Origin: http://evil.example").startsWith("403 {\"id\":\"forbidden-origin\""));
		assertTrue(answer("POST", PATH + "echo", "Sec-Fetch-Site: cross-site").startsWith("403 {\"id\":\"forbidden-origin\""));
		// Sec-Fetch-Site: same-origin lets the request through even beside a foreign Origin
		// header.
		assertEquals(200, http(host, "POST", PATH + "echo", "{}", "Sec-Fetch-Site: same-origin", "Origin: http://evil.example").status());
	}

	@Test
	void aMissingOrWrongTokenIsRefused() throws Exception {
		// No token gives 401, and so does the Basic scheme; user-token lacks the admins group and
		// forged fails the token lookup, both giving 403.
		assertTrue(answer("GET", PATH + "admin/api/items").startsWith("401 {\"id\":\"unauthorized\""));
		assertTrue(answer("GET", PATH + "admin/api/items", "Authorization: Basic YTpi").startsWith("401 "));
		assertTrue(answer("GET", PATH + "admin/api/items", "Authorization: Bearer user-token").startsWith("403 {\"id\":\"forbidden\""));
		assertTrue(answer("GET", PATH + "admin/api/items", "Authorization: Bearer forged").startsWith("403 {\"id\":\"forbidden\""));
	}

	/** The status and body of the answer, a POST sending "{}". */
	static String answer(String method, String path, String... headers) throws Exception {
		// A POST carries "{}" so the echo route has a body to read.
		CallingPlugin.Response response = http(host, method, path, method.equals("POST") ? "{}" : null, headers);
		return response.status() + " " + response.body();
	}
}
