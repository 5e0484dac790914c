package obvilia;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.*;

public class ObviliaTest {
    static String url;
    String dir;
    SessionConfig config = new SessionConfig();
    Session s;
    Context c;

    @BeforeClass
    public static void start() throws Exception {
        Process p = new ProcessBuilder("target/probeservices").start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        url = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    @Before
    public void session() throws Exception {
        dir = Files.createTempDirectory("obvilia").toString();
        config.setProbeServicesURL(url);
        config.setSoftwareName("test");
        config.setSoftwareVersion("0.1");
        config.setAssetsDir(dir + "/a");
        config.setStateDir(dir + "/s");
        config.setTempDir(dir + "/t");
        s = new Session(config);
        c = s.newContext();
    }

    static String error(Callable<?> f) {
        try {
            f.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        return "no error";
    }

    static String show(URLListResult r) {
        String b = "";
        for (long i = 0; i < r.size(); i++) {
            b += r.at(i).getCountryCode() + ":" + r.at(i).getCategory() + " ";
        }
        return b;
    }

    @Test
    public void newSession() throws Exception {
        List<String> logs = new ArrayList<>();
        config.setLogger(new Logger() {
            public void debug(String m) { logs.add(m); }
            public void info(String m) {}
            public void warn(String m) {}
        });
        Obvilia.setActiveSessions(new AtomicInt64());
        Obvilia.newSession(config);
        config.setVerbose(true);
        Obvilia.newSession(config);
        assertEquals(List.of("session: created"), logs);
        assertEquals(2, Obvilia.getActiveSessions().load());
        config.setSoftwareName("");
        assertTrue(error(() -> new Session(config)).contains("SoftwareName"));
    }

    @Test
    public void newUUID4() {
        String a = Obvilia.newUUID4();
        assertTrue(a.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
        assertNotEquals(a, Obvilia.newUUID4());
    }

    @Test
    public void contexts() throws Exception {
        long n = Obvilia.getActiveContexts().load();
        s.newContextWithTimeout(1);
        c.cancel();
        assertEquals(n, Obvilia.getActiveContexts().load());
        assertTrue(error(() -> s.fetchURLList(c, new URLListConfig())).contains("canceled"));
        Thread.sleep(1500);
        assertEquals(n - 1, Obvilia.getActiveContexts().load());
    }

    @Test
    public void resourcesAndGeolocate() throws Exception {
        assertTrue(error(() -> s.geolocate(c)).contains("update the resources"));
        s.maybeUpdateResources(c);
        Path p = Path.of(dir, "a/geoip.csv");
        Object key = Files.getAttribute(p, "fileKey");
        s.maybeUpdateResources(c);
        assertEquals(key, Files.getAttribute(p, "fileKey"));
        Files.writeString(p, "0.0.0.0/0,AS1,ZZ,Old");
        s.maybeUpdateResources(c);
        GeolocateResults g = s.geolocate(c);
        assertEquals("127.0.0.1 AS64496 IT Loopback", String.join(" ", g.getIP(), g.getASN(), g.getCountryCode(), g.getNetworkName()));
    }

    @Test
    public void checkInAndURLList() throws Exception {
        s.maybeUpdateResources(c);
        CheckInConfig ci = new CheckInConfig();
        assertTrue(error(() -> s.checkIn(c, ci)).contains("Platform"));
        ci.setPlatform("linux");
        assertEquals("IT:NEWS IT:POLR XX:HUMR ", show(s.checkIn(c, ci).getURLs()));
        URLListConfig l = new URLListConfig();
        l.setCountryCode("DE");
        l.setCategories("HUMR,NEWS");
        assertEquals("DE:NEWS XX:HUMR ", show(s.fetchURLList(c, l)));
        l.setCountryCode("");
        l.setLimit(2);
        assertEquals("IT:NEWS DE:NEWS ", show(s.fetchURLList(c, l)));
    }

    @Test
    public void submit() throws Exception {
        SubmitMeasurementResults r = s.submit(c, "{\"id\":\"" + Obvilia.newUUID4() + "\"}");
        assertTrue(r.getMeasurement().contains("\"measurement_id\":\"" + r.getMeasurementID() + "\""));
        assertTrue(error(() -> s.submit(c, "[]")).contains("JSON object"));
        assertTrue(error(() -> s.submit(c, "{}")).contains("400"));
    }
}
