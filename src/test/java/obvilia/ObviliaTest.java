/*
 * Integration tests for the obvilia API, run against a local probe-services process started once
 * for the class. Each test gets a fresh session and context over a new temporary assets directory.
 * The test class is also the session's logger, so tests can assert exactly which debug and info
 * lines were emitted.
 */
package obvilia;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class ObviliaTest implements Logger {
    static String url;
    List<String> logs = new ArrayList<>();
    SessionConfig config = new SessionConfig();
    Session s;
    Context c;

    @BeforeClass
    public static void start() throws Exception {
        // The child process must print its base URL as its first stdout line, and it is destroyed
        // when the JVM exits.
        Process p = new ProcessBuilder("target/probeservices").start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        url = new Scanner(p.getInputStream()).nextLine();
    }

    @Before
    public void session() throws Exception {
        config.setProbeServicesURL(url);
        // A new empty assets directory per test means no resources are present until
        // maybeUpdateResources downloads them.
        config.setAssetsDir(Files.createTempDirectory("obvilia").toString());
        config.setLogger(this);
        s = new Session(config);
        c = s.newContext();
    }

    public void debug(String s) { logs.add(s); }
    public void info(String s) { logs.add(s); }
    /**
     * Warnings are dropped, so they never affect the logs assertions.
     */
    public void warn(String s) {}

    static void assertFails(ThrowingRunnable f, String message) {
        assertTrue(assertThrows(Exception.class, f).getMessage().contains(message));
    }

    @Test
    public void sessionsUUIDsAndContexts() throws Exception {
        long sessions = Obvilia.getActiveSessions().load(), contexts = Obvilia.getActiveContexts().load();
        Obvilia.newSession(config);
        config.setVerbose(true);
        Obvilia.newSession(config);
        // Only the session created after verbose is set produced a log line, so the first
        // newSession logged nothing.
        assertEquals(List.of("session: created"), logs);
        assertEquals(sessions + 2, Obvilia.getActiveSessions().load());
        assertNotEquals(Obvilia.newUUID4(), Obvilia.newUUID4());
        s.newContextWithTimeout(1);
        c.cancel();
        assertFails(() -> s.maybeUpdateResources(c), "canceled");
        Thread.sleep(1500);
        // The count ends one below the baseline: canceling c and the expiry of the timeout context
        // during the 1.5 s sleep each remove one, against the one added.
        assertEquals(contexts - 1, Obvilia.getActiveContexts().load());
    }

    @Test
    public void resourcesGeolocationAndURLLists() throws Exception {
        assertFails(() -> s.geolocate(c), "geoip.csv");
        s.maybeUpdateResources(c);
        // The second call logs nothing, so only one update is recorded here.
        s.maybeUpdateResources(c);
        Files.writeString(Path.of(config.getAssetsDir(), "geoip.csv"), "x");
        // Overwriting geoip.csv with "x" makes this call download it again, giving the second log
        // line.
        s.maybeUpdateResources(c);
        assertEquals(Collections.nCopies(2, "resources: updated geoip.csv"), logs);
        var g = s.geolocate(c);
        assertEquals("127.0.0.1 AS64496 IT", g.getIP() + " " + g.getASN() + " " + g.getCountryCode());
        assertEquals(3, s.checkIn(c, new CheckInConfig()).getURLs().size());
        var l = new URLListConfig();
        l.setCountryCode("DE");
        l.setLimit(1);
        var u = s.fetchURLList(c, l);
        assertEquals("DE 1", u.at(0).getCountryCode() + " " + u.size());
    }

    @Test
    public void webConnectivityAndSubmit() throws Exception {
        var progress = new ArrayList<Double>();
        var w = new WebConnectivityConfig();
        w.setCallbacks((percentage, message) -> progress.add(percentage));
        w.setURL(url + "/ip");
        assertTrue(s.webConnectivity(c, w).getMeasurement().contains("\"accessible\":true,\"blocking\":false"));
        // The callback reports progress at 0.5 and then 1.0 for one measurement.
        assertEquals(List.of(0.5, 1.0), progress);
        // Nothing listens on port 1, so the connection fails, yet the result still reports
        // blocking false.
        w.setURL("http://127.0.0.1:1/");
        var m = s.webConnectivity(c, w).getMeasurement();
        assertTrue(m.contains("\"accessible\":false,\"blocking\":false"));
        var r = s.submit(c, m);
        assertTrue(r.getMeasurement().contains("\"measurement_id\":\"" + r.getMeasurementID() + "\""));
        assertFails(() -> s.submit(c, "[]"), "JSON object");
    }

    @Test
    public void task() throws Exception {
        Task t = Obvilia.startTask("{\"ProbeServicesURL\":\"" + url + "\",\"URLs\":[\"" + url + "/ip\",\"http://127.0.0.1:1/\"]}");
        assertTrue(t.nextEvent().contains("\"accessible\":true"));
        assertTrue(t.nextEvent().contains("\"accessible\":false"));
        // After one event per URL, nextEvent returns an empty string and the task reports done.
        assertEquals("", t.nextEvent());
        assertTrue(t.isDone());
        assertFails(() -> Obvilia.startTask("x"), "invalid");
    }
}
