/*
 * Wraps every exchange with the league server: builds a connection to the configured server plus a
 * path, adds the stored cookie, the Accept header and, for non-GET methods, the CSRF token, writes
 * an optional JSON body, and hands back the reply bytes. Any Set-Cookie on a reply replaces the
 * stored cookie. `request` and `get` turn those bytes into a JSONObject, and `image` returns them
 * raw. A status outside 2xx becomes a Failure. The token lives only in this instance and must be
 * supplied through `csrf` before non-GET calls, while the cookie outlives the instance in the
 * "session" preferences.
 */
package mx.org.solraria.bastionleague;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP/JSON client of the league's server. The session cookie set at sign-in is kept in
 * SharedPreferences, so a restart stays signed in; the CSRF token from /api/me goes out on every
 * non-GET request. The server is read from the system property "bastionleague.server".
 */
final class Api {
  /** A reply outside 2xx. The message is the server's "error" text. */
  static final class Failure extends IOException {
    /**
     * HTTP status of the rejected reply; callers branch on it, such as 401 for an expired session
     * or 403 for a missing token.
     */
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  /**
   * Read once per instance, so a property changed later only reaches Api objects created after the
   * change.
   */
  final String server = System.getProperty("bastionleague.server", "https://league.example");
  private final SharedPreferences preferences;
  /**
   * Empty means no X-CSRF-Token header is sent; volatile so a token stored from one thread is seen
   * by another that sends requests.
   */
  private volatile String csrf = "";

  Api(MainActivity activity) { preferences = activity.getSharedPreferences("session", MainActivity.MODE_PRIVATE); }

  /**
   * A session counts as present whenever any cookie text is stored; its validity on the server is
   * not checked here.
   */
  boolean hasSession() { return !preferences.getString("cookie", "").isEmpty(); }
  /**
   * apply() writes the removal asynchronously, but later reads of the same SharedPreferences
   * already see it.
   */
  void clear() { preferences.edit().remove("cookie").apply(); csrf = ""; }
  void csrf(String token) { csrf = token; }

  JSONObject get(String path) throws Exception { return request("GET", path, null); }

  /**
   * An empty or whitespace-only reply becomes an empty object, e.g. POST /api/notices/read gives
   * length 0; a non-JSON 2xx body makes the JSONObject constructor throw.
   */
  JSONObject request(String method, String path, JSONObject body) throws Exception {
    String reply = new String(send(method, path, body), StandardCharsets.UTF_8).trim();
    return reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
  }

  /**
   * Same cookie, status and Failure handling as JSON calls, but the bytes are returned undecoded.
   */
  byte[] image(String path) throws IOException { return send("GET", path, null); }

  private byte[] send(String method, String path, JSONObject body) throws IOException {
    // The path is appended verbatim, so it must start with "/".
    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
    try {
      // A connect or read timeout surfaces as a plain IOException, not a Failure.
      connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
      // Android's HttpURLConnection sends PATCH; the JDK's refuses it, so there it travels as POST with an override header.
      try { connection.setRequestMethod(method); }
      catch (ProtocolException refused) { connection.setRequestMethod("POST"); connection.setRequestProperty("X-HTTP-Method-Override", method); }
      String cookie = preferences.getString("cookie", "");
      if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
      // GET never carries the token, even when one is set.
      if (!method.equals("GET") && !csrf.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrf);
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Headers must be set before getOutputStream, because opening the body stream connects and
        // fixes the request headers.
        connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
      }
      // This call sends the request and reads the status; an unreachable server throws IOException
      // here.
      int status = connection.getResponseCode();
      String session = connection.getHeaderField("Set-Cookie");
      // Only the part before the first ';' is kept: "sid=abc; Path=/; HttpOnly" is stored as
      // "sid=abc" and replaces the previous cookie.
      if (session != null && !session.isEmpty()) preferences.edit().putString("cookie", session.split(";", 2)[0]).apply();
      // Error replies are read from the error stream, which can be null when there is no body;
      // read() turns null into an empty array.
      InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      byte[] reply = read(stream);
      if (status < 200 || status >= 300) {
        String message = "";
        // An HTML or empty error body fails to parse and leaves the message empty, so a 502
        // returning "<html>oops</html>" yields the fallback text ending in "(502)".
        try { message = new JSONObject(new String(reply, StandardCharsets.UTF_8)).optString("error", ""); } catch (Exception ignored) {}
        throw new Failure(status, message.isEmpty() ? "El servidor no pudo completar la solicitud (" + status + ")." : message);
      }
      return reply;
    } finally { connection.disconnect(); }
  }

  /**
   * Drains the stream to its end in 16 KB chunks and closes it; a null stream gives an empty
   * array.
   */
  private static byte[] read(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (stream == null) return out.toByteArray();
    try (InputStream in = stream) { byte[] buffer = new byte[16_384]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); }
    return out.toByteArray();
  }
}
