// Stand-in for the host server (not the real one): starts the stand-in host with the Reporter plug-in and one session.
package egr.eai.host;

import egr.eai.fw.LogFacility;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.server.ISessionManager;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.generic.Pair;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Run from the project directory: java egr.eai.host.HostStart PORT BASKET_FILE */
public final class HostStart
{
    /** The qualified name other plug-ins find the Reporter plug-in by. */
    public static final String PLUGIN_NAME = "eaiws::plugin::reporter";

    private final StandInApplication application;
    private final StandInHttpServer server;
    private final ReporterPlugin plugin;
    private final UUID sessionId;
    private final String baseUrl;

    private HostStart(final StandInApplication application, final StandInHttpServer server,
        final ReporterPlugin plugin, final UUID sessionId)
    {
        this.application = application;
        this.server = server;
        this.plugin = plugin;
        this.sessionId = sessionId;
        final String basePath = application.getProperty("egr.eai.server.server_base_path").orElse("");
        this.baseUrl = "http://127.0.0.1:" + server.getPort() + basePath.replaceFirst("/+$", "") + "/EAIWS/plugins/Reporter/";
    }

    /** Port 0 takes any free port; etc and target/host-data are taken relative to the working directory. */
    public static HostStart start(final int port, final Path basketFile) throws Exception
    {
        final Properties properties = new Properties();
        properties.setProperty("egr.eai.server.server_base_path", "/");
        final StandInApplication application = new StandInApplication(
            Path.of("etc").toAbsolutePath(), Path.of("target", "host-data").toAbsolutePath(), properties);
        final StandInHttpServer server = new StandInHttpServer(port);
        try {
            final var log = Logger.get(application, LogFacility.get(HostStart.class));
            application.addAppService(IStatsEventManager.class, new StandInStatsEventManager(log));
            final StandInSessionManager sessions = new StandInSessionManager(application, server, log);
            application.addAppService(ISessionManager.class, sessions);

            final StandInPluginProxy proxy = new StandInPluginProxy(application, List.of(server), pluginVersion(),
                Path.of("plugins", "reporter").toAbsolutePath(), sessions);
            final ReporterPlugin plugin = new ReporterPlugin(proxy);
            proxy.setImplementation(plugin);
            application.addPlugin(PLUGIN_NAME, proxy);
            plugin.initialize();

            final UUID sessionId = sessions.openSession(List.of(new Pair<>("basket", basketFile.toString())));
            return new HostStart(application, server, plugin, sessionId);
        } catch (Exception | Error ex) {
            server.stop();
            throw ex;
        }
    }

    public String baseUrl() { return baseUrl; }

    public UUID sessionId() { return sessionId; }

    public ReporterPlugin plugin() { return plugin; }

    public StandInApplication application() { return application; }

    public void stop() { server.stop(); }

    /** The jar's Implementation-Version, or when run from classes the version in ./pom.xml; qualifiers dropped. */
    private static Version pluginVersion() throws Exception
    {
        String text = ReporterPlugin.class.getPackage().getImplementationVersion();
        if (text == null) {
            final Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Path.of("pom.xml").toFile()).getDocumentElement();
            for (Node node = project.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("version".equals(node.getNodeName()))
                    text = node.getTextContent();
            }
        }
        final Matcher number = Pattern.compile("^\\d+(\\.\\d+)*").matcher(text.trim());
        return Version.parse(number.find() ? number.group() : text);
    }

    public static void main(final String[] args) throws Exception
    {
        if (args.length != 2) {
            System.err.println("Usage: HostStart PORT BASKET_FILE");
            System.exit(2);
        }
        final HostStart host = start(Integer.parseInt(args[0]), Path.of(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Session id: " + host.sessionId());
        System.out.println("Base URL: " + host.baseUrl());
        new CountDownLatch(1).await();
    }
}
