/*
 * Starts the webapp under src/main/webapp in an embedded Jetty and checks it over real HTTP. A
 * SOAP request matching a configured path must get the response file with its transaction id and
 * time copied in. The file parameter must serve only configured response files, other bodies must
 * get the help page, and parallel requests must not mix answers. All tests share one server
 * through static fields, which are set once before any test and stopped after all of them; send
 * opens a connection and read pulls its body.
 */
package dk.zenlebex.test.wsservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp (src/main/webapp with its web.xml) in an embedded Jetty
 * on a free port and sends it real HTTP requests.
 */
public class WSProxyServletTest {

    /**
     * The TransaktionsID and TransaktionsTid values here must appear in the answer where the
     * response file holds 0.
     */
    private static final String MATCHING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:ns1=\"http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/\">"
        + "<soapenv:Body><ns1:DummyRequest><ns1:HovedOplysninger>"
        + "<ns1:TransaktionsID>ID-4711.a_b</ns1:TransaktionsID>"
        + "<ns1:TransaktionsTid>2026-12-16T10:30:00.000+01:00</ns1:TransaktionsTid>"
        + "</ns1:HovedOplysninger></ns1:DummyRequest></soapenv:Body></soapenv:Envelope>";
    /**
     * Body has no DummyRequest, so this envelope matches no configured path such as
     * //Envelope/Body/DummyRequest.
     */
    private static final String UNMATCHED = "<Envelope><Body><Other/></Body></Envelope>";

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, so parallel builds do not clash.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // The real port is only known after start, so it is read back from the first connector.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * With a null body nothing is written and the request goes out as a GET; writing output makes
     * HttpURLConnection send a POST.
     */
    private static HttpURLConnection send(String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception {
        // getInputStream throws on a 4xx or 5xx status, so any test using read also fails on an
        // error response.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String responseFile() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/resources/dummyResponse.xml")), StandardCharsets.UTF_8);
    }

    @Test
    public void matchingRequestGetsResponseWithTransactionCopied() throws Exception {
        HttpURLConnection con = send("/any/service", MATCHING);
        // Whitespace is stripped on both sides so only element content and order are compared, not
        // formatting.
        String body = read(con).replaceAll("\\s+", "");

        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("text/xml"));
        assertEquals("no-cache", con.getHeaderField("Cache-Control"));
        assertEquals("no-cache", con.getHeaderField("Pragma"));
        // Expires is parsed as an HTTP date; 0 is the epoch, and -1 would mean the header is
        // missing.
        assertEquals(0, con.getHeaderFieldDate("Expires", -1));
        // The expected body is the file without its XML declaration and whitespace, with each 0
        // value replaced by the value sent in MATCHING.
        String expected = responseFile()
            .replaceFirst("<\\?xml[^>]*\\?>", "").replaceAll("\\s+", "")
            .replace("<ns1:TransaktionsID>0<", "<ns1:TransaktionsID>ID-4711.a_b<")
            .replace("<ns1:TransaktionsTid>0<", "<ns1:TransaktionsTid>2026-12-16T10:30:00.000+01:00<");
        assertEquals(expected, body);
    }

    @Test
    public void fileParameterReturnsTheFile() throws Exception {
        HttpURLConnection con = send("/?file=dummyResponse.xml", null);
        String file = responseFile();

        assertEquals(200, con.getResponseCode());
        // The file's newlines are dropped and the body trimmed, so only line breaks and
        // surrounding whitespace may differ.
        assertEquals(file.replace("\n", ""), read(con).trim());

        // a classpath file that is not a configured response file is refused
        String page = read(send("/?file=env.properties", null));
        assertTrue(page, page.contains("env.properties is not a configured response file"));
    }

    @Test
    public void unmatchedRequestGetsHelpPage() throws Exception {
        String page = read(send("/", UNMATCHED));
        assertTrue(page, page.contains("Current configuration:"));
        assertTrue(page, page.contains("[dummy=//Envelope/Body/DummyRequest]"));
        assertTrue(page, page.contains("[dummy.response=dummyResponse.xml]"));

        // With no body the parser reads empty input, and its error message appears as a heading on
        // the help page.
        page = read(send("/", null));
        assertTrue(page, page.contains("<h3>Premature end of file."));
    }

    @Test
    public void concurrentRequestsEachGetTheirOwnAnswer() throws Exception {
        // Two threads run 50 matched and 50 unmatched requests interleaved, so each future's
        // answer can be checked against its own kind of request.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> matched = new ArrayList<>();
        List<Future<String>> unmatched = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            matched.add(pool.submit(() -> read(send("/", MATCHING))));
            unmatched.add(pool.submit(() -> read(send("/", UNMATCHED))));
        }
        pool.shutdown();
        for (int i = 0; i < 50; i++) {
            assertTrue(matched.get(i).get().contains("ID-4711.a_b"));
            assertTrue(unmatched.get(i).get().contains("Current configuration:"));
        }
    }
}
