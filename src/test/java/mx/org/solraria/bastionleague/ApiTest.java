/*
 * Checks Api itself against the test server: statuses, server messages, the CSRF rule and session
 * clearing. A second test uses a local server that answers 502 with HTML and is then stopped.
 * `api()` builds a fresh instance each time, so it reads the current server property while sharing
 * the stored cookie.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The rules of Api that every job rests on. */
public class ApiTest extends LeagueTest {
  Api api() { return new Api(app()); }

  /**
   * Unsigned, /api/me gives 401 with the server's text. Signed in but without a token, a POST
   * gives 403. After the token from /api/me is set, the POST succeeds with an empty reply.
   */
  @Test public void aNon2xxReplyBecomesAFailureWithTheServersMessageAndStatus() throws Exception {
    try { api().get("/api/me"); fail(); } catch (Api.Failure e) { assertEquals(401, e.status); assertEquals("Tu sesión venció. Vuelve a iniciar sesión.", e.getMessage()); }
    signIn("bruno");
    try { api().request("POST", "/api/notices/read", null); fail(); } catch (Api.Failure e) { assertEquals(403, e.status); }
    Api api = api();
    api.csrf(MainActivity.stringOf(api.get("/api/me"), "csrf"));
    assertEquals(0, api.request("POST", "/api/notices/read", null).length());
    api.clear();
    assertFalse(api.hasSession());
  }

  @Test public void aReplyWithoutAnErrorTextGetsTheFallbackAndNetworkErrorsStayIOExceptions() throws Exception {
    // Port 0 lets the system pick a free port, which is then written into the server property
    // before a new Api is built.
    HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    broken.createContext("/", exchange -> { byte[] body = "<html>oops</html>".getBytes(); exchange.sendResponseHeaders(502, body.length); exchange.getResponseBody().write(body); exchange.close(); });
    broken.start();
    int port = broken.getAddress().getPort();
    System.setProperty("bastionleague.server", "http://127.0.0.1:" + port);
    try {
      api().get("/api/me"); fail();
    } catch (Api.Failure e) { assertEquals(502, e.status); assertTrue(e.getMessage().startsWith("El servidor no pudo completar la solicitud")); }
    broken.stop(0);
    // Once the server is stopped, the refused connection must stay a plain IOException; the
    // Failure catch comes first so a Failure fails the test.
    try { api().get("/api/me"); fail(); } catch (Api.Failure e) { fail("a network error is not a Failure"); } catch (IOException expected) { }
  }
}
