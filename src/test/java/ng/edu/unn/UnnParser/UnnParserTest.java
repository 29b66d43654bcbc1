/*
 * Tests the parser against a local HTTP server that is started on a free port before each test and
 * stopped after it. The static block points the unn.site and unn.portal system properties at that
 * server before any test runs. setUp clears the shared instance field before calling getInstance,
 * so that state from one test does not carry into the next.
 */
package ng.edu.unn.UnnParser;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ng.edu.unn.UnnParser.UnnParser.Profile;
import ng.edu.unn.UnnParser.UnnParser.UnnFeed;
import stubs.UnnStandIn;

public class UnnParserTest {

    /**
     * Port 0 asks the system for any free port. Try-with-resources closes the socket at once,
     * which leaves that port free for setUp to bind the server to.
     */
    static final int PORT = freePort();
    static final String ROOT = "http://127.0.0.1:" + PORT;

    static {
        // Both the news site and the portal point at the same local server, so one server answers
        // both kinds of request.
        System.setProperty("unn.site", ROOT);
        System.setProperty("unn.portal", ROOT);
    }

    private HttpServer standIn;
    private UnnParser parser;

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }

    @Before
    public void setUp() throws IOException {
        standIn = UnnStandIn.start(PORT);
        // getInstance hands back one shared object (see the first test), so this field is reset
        // here rather than relying on a new parser per test.
        UnnParser.unnParser = null;
        parser = UnnParser.getInstance();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges, which lets the next setUp
        // bind the same PORT again.
        standIn.stop(0);
    }

    @Test
    public void getInstanceGivesOneSharedInstance() {
        assertSame(parser, UnnParser.getInstance());
    }

    @Test
    public void getFeedsReadsEachArticle() {
        List<UnnFeed> feeds = parser.getFeeds();
        assertEquals(3, feeds.size());
        UnnFeed feed = feeds.get(1);
        assertEquals("post-2038", feed.getId());
        assertEquals("UNN hosts an energy conference", feed.getTitle());
        assertEquals("<p>Twelve universities met at Nsukka.</p>", feed.getContent());
        // The expected value is ROOT followed by the image path, so the parser must return an
        // absolute link rather than the path as written in the page.
        assertEquals(ROOT + "/uploads/energy.jpg", feed.getImgLink());
        assertEquals("November 28, 2026", feed.getDate());
        // The first article has no image of its own
        assertEquals("", feeds.get(0).getImgLink());
    }

    @Test
    public void logInKeepsTheSessionAndReadsTheProfile() {
        assertEquals("OK", parser.logIn("2020/251876", "coal-city", 0));
        assertTrue(parser.getCookies().containsKey(UnnStandIn.SESSION_COOKIE));
        Profile profile = parser.getProfile();
        assertEquals("2020/251876", profile.getRegNo());
        assertEquals("Adaeze Nwosu", profile.getName());
        assertEquals("Microbiology", profile.getDepartent());
        assertEquals(ROOT + "/photos/251876.jpg", profile.getUserImg());
    }

    @Test
    public void refusedLogInLeavesNoProfile() {
        parser.logIn("2020/251876", "coal-city", 0);
        // The refused second log-in must remove the session cookie and the profile that the first,
        // accepted log-in produced.
        parser.logIn("2020/251876", "wrong", 0);
        assertNull(parser.getProfile());
        assertTrue(parser.getCookies().isEmpty());
    }

    @Test
    public void unreachableSitesGiveNoFeedsAndNoStatus() {
        // With the server down neither site answers, and getFeeds must then give null rather than
        // an empty list.
        standIn.stop(0);
        assertNull(parser.getFeeds());
        // logIn returns the failure's own message, not a response's status message
        assertNotEquals("OK", parser.logIn("2020/251876", "coal-city", 0));
    }
}
