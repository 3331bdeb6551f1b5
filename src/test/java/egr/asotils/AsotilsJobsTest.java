package egr.asotils;

import static egr.asotils.CallingPlugin.PATH;
import static egr.asotils.CallingPlugin.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import egr.asotils.eaiws.StartupParameterStorage;
import egr.asotils.helper.NoneCachingConfigManager;
import egr.asotils.helper.debugplugin.HiddenConfigValue;
import egr.asotils.jackson.LanguageListConverter;
import egr.asotils.jackson.PairConverter;
import egr.eai.host.HostStart;
import egr.eai.host.StandInApplication;
import egr.eai.host.StandInPluginProxy;
import egr.eai.host.StandInSessionManager;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.types.Version;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the asotils library, each run as a plug-in built on it (CallingPlugin) runs it in the stand-in host. */
class AsotilsJobsTest {

	/**
	 * Scratch directory under target that holds the served files, the config tree and the basket.
	 */
	static final Path DIR = Path.of("target", "asotils-test").toAbsolutePath();
	static HostStart host;
	static CallingPlugin plugin;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(DIR.resolve("files"));
		// Ten digits make a chunk's offset easy to read back, as "345" for offset 3.
		Files.writeString(DIR.resolve("files/a.txt"), "0123456789");
		host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
		// Loads the plug-in beside the host's Reporter plug-in, serving files from DIR/files.
		plugin = CallingPlugin.load(host, DIR.resolve("files"));
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	@Test
	void adminHandlerServesTheUiAndTheAuthorizedApi() throws Exception {
		// The admin handler answers the getAdminPath message with one path pair pointing at its
		// own prefix.
		assertEquals(Optional.of(List.of(new Pair<>("path", PATH + "admin/"))),
				plugin.sendMessage(host.sessionId(), "asotils:getAdminPath", List.of()));
		// A request for the admin root is redirected to its ui/ page with the query string kept.
		CallingPlugin.Response redirect = http(host, "GET", PATH + "admin/?a=1", null);
		assertEquals(302, redirect.status());
		assertTrue(redirect.headers().contains("Location: " + PATH + "admin/ui/?a=1"), redirect.headers());
		assertTrue(http(host, "GET", PATH + "admin/ui/", null).body().contains("asotils test page"));
		// admin-token maps to the groups users and admins, and the handler requires admins, so the
		// API answers.
		CallingPlugin.Response api = http(host, "GET", PATH + "admin/api/items", null, "Authorization: Bearer admin-token");
		assertEquals("[\"a\",\"b\"]", api.body());
		assertTrue(api.headers().contains("Content-type: application/json"), api.headers());
	}

	@Test
	void filesResourcesAndGuardedSubRoutesAreServed() throws Exception {
		// files/ serves a.txt, res/ serves class-path resources, and the guarded sub route answers
		// only with X-Key: open.
		assertEquals("0123456789", http(host, "GET", PATH + "files/a.txt", null).body());
		assertTrue(http(host, "GET", PATH + "res/index.html", null).body().contains("asotils test page"));
		assertEquals("pong", http(host, "GET", PATH + "guarded/ping", null, "X-Key: open").body());
		assertEquals(403, http(host, "GET", PATH + "guarded/ping", null).status());
	}

	@Test
	void exchangeHelperReadsTheRequestAndAnswers() throws Exception {
		// The echo route returns the parsed body, the bearer token and the base URL it derives
		// from the request.
		JsonNode echo = CallingPlugin.MAPPER.readTree(http(host, "POST", PATH + "echo", "{\"n\":1}",
				"Authorization: Bearer t1", "X-Forwarded-Proto: https").body());
		assertEquals(1, echo.get("body").get("n").asInt());
		assertEquals("t1", echo.get("token").asText());
		// X-Forwarded-Proto switches the derived base URL to https, and its path is this plug-in's
		// prefix instead of the Reporter's.
		assertEquals(host.baseUrl().replace("http:", "https:").replace("EAIWS/plugins/Reporter/", "asotils-test/"),
				echo.get("base").asText());
		// The echo route reads at most 64 bytes; a body of {"n":"..."} with 80 x's is 88 bytes, so
		// it is refused with 413.
		assertEquals(413, http(host, "POST", PATH + "echo", "{\"n\":\"" + "x".repeat(80) + "\"}").status());
		// chunk/3/3 is offset 3 and length 3 of "0123456789", giving "345".
		assertEquals("345", http(host, "GET", PATH + "chunk/3/3", null).body());
	}

	/**
	 * password is marked HiddenConfigValue, so its value must not appear when the config is
	 * listed.
	 */
	interface TestConfig extends Config, Accessible {
		@Key("greeting")
		String greeting();

		@Key("password")
		@HiddenConfigValue
		String password();
	}

	@Test
	void configsAreReadFromThePluginsConfigDirectoryAndListed() throws Exception {
		Path etc = DIR.resolve("etc");
		// The configs directory sits under plugins/asotils-test, the plug-in path given to the
		// proxy below.
		Files.createDirectories(etc.resolve("plugins/asotils-test/configs"));
		Files.writeString(etc.resolve("plugins/asotils-test/configs/a.xml"),
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
						+ "<entry key=\"greeting\">hello</entry><entry key=\"password\">pw</entry></properties>");
		StandInApplication app = new StandInApplication(etc, DIR.resolve("data"), new Properties());
		CallingPlugin configured = new CallingPlugin(new StandInPluginProxy(app, List.of(), Version.parse("1.0"),
				Path.of("plugins", "asotils-test"), null), DIR);
		NoneCachingConfigManager<TestConfig> configs = new NoneCachingConfigManager<>(TestConfig.class, configured);
		configs.setRootPath(configured.resolveConfigPath("configs", true));
		configured.addConfigManager("tests", configs);

		assertEquals("hello", configs.getConfig("a.xml").greeting());
		assertEquals(List.of("a.xml"), configs.getConfigNames());
		String key = "RUNTIME_FILENAME|tests|a.xml";
		assertTrue(configured.getConfigurationKeys().contains(key));
		// Each configuration value is JSON with a content field, which must show the greeting but
		// not the hidden password.
		String content = CallingPlugin.MAPPER.readTree(configured.getConfigurationValues(List.of(key)).get(key)).get("content").asText();
		assertTrue(content.contains("hello") && !content.contains(">pw<"), content);
	}

	@Test
	void sessionHelpersKeepTheStartArgumentsAndFindTheProjectAndImages() throws Exception {
		String itemId = "6f1c2b5e-0d7a-4c39-9a51-1e2f3a4b5c6d";
		Path basket = Files.writeString(DIR.resolve("basket.json"), "{\"project\":{\"name\":\"Imaged\"},\"basket\":{\"items\":[{\"type\":\"article\",\"id\":\""
				+ itemId + "\",\"articleNumber\":\"A-1\",\"images\":{\"default\":\"gen:FileCache/chair.png\"}}]}}");
		// Keeps only start arguments whose key starts with asotils-test., stored without that
		// prefix.
		StartupParameterStorage storage = new StartupParameterStorage("asotils-test.");
		((StandInSessionManager) host.application().getAppService(ISessionManager.class)).addListener(storage);

		// Of the three pairs only asotils-test.color survives, as color; basket points the session
		// at the file written above.
		UUID id = plugin.openSession(List.of(new Pair<>("basket", basket.toString()), new Pair<>("asotils-test.color", "red"),
				new Pair<>("other.color", "blue")));
		assertEquals(Optional.of(Map.of("color", "red")), storage.getDataMap(id));
		try (LockedSession session = plugin.acquireSession(id)) {
			// Puts the image the article refers to into the session's FileCache directory; the
			// session lock is released when the try block ends.
			Files.writeString(session.getSession().getSessionCacheDirectory(SCFileType.FileCache).resolve("chair.png"), "png");
		}
		// The image route answers with a URL; indexOf('/', 8) skips scheme and host, so its path
		// is fetched from the same server and must return the written bytes.
		String url = http(host, "GET", PATH + "image/" + id + "/" + itemId, null).body();
		assertEquals("png", http(host, "GET", url.substring(url.indexOf('/', 8)), null).body());
	}

	@Test
	void pairsAndLanguageListsAreWrittenAndReadByJackson() throws Exception {
		ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
				.addSerializer(new PairConverter.Serializer()).addDeserializer(Pair.class, new PairConverter.Deserializer())
				.addSerializer(new LanguageListConverter.Serializer())
				.addDeserializer(LanguageList.class, new LanguageListConverter.Deserializer()));
		String json = mapper.writeValueAsString(Map.of("pair", new Pair<>("a", 1)));
		// A pair is written as an object with first and second.
		assertEquals("{\"pair\":{\"first\":\"a\",\"second\":1}}", json);
		// Read through the raw Pair type, the number 1 comes back as the string "1".
		assertEquals(new Pair<>("a", "1"), mapper.readValue("{\"first\":\"a\",\"second\":1}", Pair.class));
		LanguageList languages = new LanguageList(List.of("de", "en"));
		assertEquals(languages, mapper.readValue(mapper.writeValueAsString(languages), LanguageList.class));
		// A language list round-trips and is never written as a JSON object.
		assertFalse(mapper.writeValueAsString(languages).contains("{"));
	}
}
