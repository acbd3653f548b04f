/*
 * Base of the Robolectric UI tests: each test gets a new Server, an optional preset that marks the
 * update offer as seen, and a Phone built on that server, which is closed again afterwards.
 * Helpers drive the app by visible labels and check the text of phone.describe(), while other()
 * plays a second account over HTTP with a cached cookie and CSRF token per name.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.Phone;
import device.PhonePackageManager;
import device.Server;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.annotation.Config;

/** Each test gets a fresh league-server stand-in and the app opened on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h880dp", shadows = PhonePackageManager.class)
public abstract class LeagueTest {
  Server server;
  Phone phone;

  /** The update center's automatic offer of 1.5.0 was already seen and put off ("Más tarde"), except where a test checks it. */
  boolean offerSeen = true;

  @Before public void open() throws Exception {
    server = Server.start();
    // Written with commit() before the Phone is built, and stamped with Robolectric's clock so
    // later waits in a test are measured against the same time.
    if (offerSeen) RuntimeEnvironment.getApplication().getSharedPreferences("app_updates", 0).edit().putInt("shownVersion", 9).putLong("shownAt", ShadowSystem.currentTimeMillis()).commit();
    phone = new Phone(server);
  }
  @After public void close() throws Exception { server.close(); }

  /**
   * Only valid while the phone shows a MainActivity; UpdateTest also reaches
   * UpdateInstallActivity.
   */
  MainActivity app() { return (MainActivity) phone.activity; }

  /**
   * Email and password follow the same pattern as the login in other(), so one name is one account
   * on both paths.
   */
  void signIn(String name) { phone.type("Correo electrónico", name + "@bastion.example"); phone.type("Contraseña", name + "-password-1"); phone.tap("Iniciar sesión"); }

  void signOut() { phone.tap("Mi perfil"); phone.tap("Cerrar sesión"); phone.tap("Confirmar"); }

  void run(String... commands) throws Exception { for (String c : commands) phone.command(c); }

  String screen() { return phone.screen(); }

  void shows(String... texts) { String s = phone.describe(); for (String t : texts) assertTrue("expected «" + t + "» on:\n" + s, s.contains(t)); }

  /** Another player's phone, reduced to its requests. */
  JSONObject other(String name, String method, String path, JSONObject body) throws Exception {
    // The first request for a name logs in, keeps only the name=value part of Set-Cookie (for
    // "sid=x; Path=/" that is "sid=x") and reads the CSRF token from /api/me; both are cached for
    // later calls.
    String cookie = cookies.get(name);
    if (cookie == null) {
      HttpURLConnection login = send("POST", "/api/auth/login", MainActivity.obj("email", name + "@bastion.example", "password", name + "-password-1"), null, "");
      cookie = login.getHeaderField("Set-Cookie").split(";")[0];
      login.getInputStream().close();
      HttpURLConnection me = send("GET", "/api/me", null, cookie, "");
      cookies.put(name, cookie); tokens.put(name, new JSONObject(new String(me.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("csrf"));
    }
    HttpURLConnection c = send(method, path, body, cookie, tokens.get(name));
    // Error statuses read the error stream instead of throwing, so a refused request still returns
    // its JSON; an empty body becomes {}.
    String reply = new String((c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    return new JSONObject(reply.isEmpty() ? "{}" : reply);
  }

  /**
   * JUnit makes a new instance per test, so cached sessions never outlive one test's server.
   */
  private final Map<String, String> cookies = new HashMap<>(), tokens = new HashMap<>();

  private HttpURLConnection send(String method, String path, JSONObject body, String cookie, String csrf) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
    // HttpURLConnection refuses PATCH as a request method, so it goes out as POST with an override
    // header.
    c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
    if (method.equals("PATCH")) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    c.setRequestProperty("X-CSRF-Token", csrf);
    if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    return c;
  }

  void hides(String... texts) { String s = phone.describe(); for (String t : texts) assertFalse("unexpected «" + t + "» on:\n" + s, s.contains(t)); }
}
