package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the league's HTTP/JSON server, which these machines can't reach. It keeps its state
 * in memory, starts from stubs/server/seed.json and serves exactly what the Android client calls;
 * the real server's rules (Elo, pairings, mail, prizes) are not rebuilt. Every call that changes
 * something changes the stored state. Usage: java server.LeagueServer PORT [SEED]. It prints
 * "ready PORT" once listening on 127.0.0.1, reads "wait SECONDS" lines on standard input (its clock
 * moves only with the phone's; each is answered "ok") and stops when standard input ends.
 */
public final class LeagueServer {
  /** An error reply: an HTTP status with {"error": message}. */
  static final class Fail extends RuntimeException { final int status; Fail(int status, String message) { super(message); this.status = status; } }

  /** One request, with the signed-in user (or null) and the parts a route's wildcards matched. */
  static final class Call {
    final String method, path; final Map<String, String> query = new HashMap<>(); final JSONObject body; final List<String> args = new ArrayList<>();
    JSONObject user; String session;
    Call(String method, String path, String rawQuery, JSONObject body) {
      this.method = method; this.path = path; this.body = body;
      if (rawQuery != null) for (String pair : rawQuery.split("&")) { String[] kv = pair.split("=", 2); query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""); }
    }
    /** "POST /api/matches/x/control" matches "POST /api/matches/{@literal *}/control"; the wildcards land in args. */
    boolean is(String route) {
      String[] want = route.split("[ /]"), have = (method + " " + path).split("[ /]");
      if (want.length != have.length) return false;
      List<String> found = new ArrayList<>();
      for (int i = 0; i < want.length; i++) { if (want[i].equals("*")) found.add(decode(have[i])); else if (!want[i].equals(have[i])) return false; }
      args.clear(); args.addAll(found); return true;
    }
    String arg(int i) { return args.get(i); }
    String uid() { return user.optString("id"); }
    String q(String key) { return query.getOrDefault(key, ""); }
  }

  interface Module { Object handle(LeagueServer league, Call call) throws Exception; }

  final JSONObject state;
  final Map<String, String[]> sessions = new HashMap<>();
  final SecureRandom random = new SecureRandom();
  final Map<String, Integer> counters = new HashMap<>();
  final Map<String, Object[]> photos = new HashMap<>();
  final List<Module> modules = new ArrayList<>();
  volatile long offset = 0;

  LeagueServer(JSONObject seed) {
    state = seed;
    for (String list : new String[] {"users", "notices", "events", "matches", "payments", "lots", "redemptions", "stockExceptions", "cards", "collection", "decks", "portfolios", "trades", "messages", "penalties", "items"})
      if (!state.has(list)) put(state, list, new JSONArray());
    // Seeded dates are days from today at a León wall-clock time, so the calendar always has this month's events.
    for (JSONObject row : allRows()) if (row.has("startsInDays")) { put(row, "startsAt", local(row.optInt("startsInDays"), row.optString("at"))); row.remove("startsInDays"); row.remove("at"); }
    for (JSONObject lot : rows("lots")) { if (!lot.has("createdAt")) put(lot, "createdAt", iso(now())); if (!lot.has("expiresAt")) put(lot, "expiresAt", iso(now() + 90L * 86_400_000)); }
    modules.add(new Updates()); modules.add(new Accounts()); modules.add(new Library()); modules.add(new Play()); modules.add(new Market()); modules.add(new Admin());
  }

  // ---- time: the clock stands still but for what "wait" lines add, as the phone's does ----
  final long started = System.currentTimeMillis();
  long now() { return started + offset; }
  static String iso(long millis) { return Instant.ofEpochSecond(Math.floorDiv(millis, 1000)).toString(); }
  static long millis(String iso) { try { return Instant.parse(iso).toEpochMilli(); } catch (Exception e) { return 0; } }
  /** A day from today at a wall-clock time in León (America/Mexico_City), as an instant. */
  String local(int days, String time) {
    java.time.ZoneId zone = java.time.ZoneId.of("America/Mexico_City");
    return iso(Instant.ofEpochMilli(now()).atZone(zone).toLocalDate().plusDays(days).atTime(java.time.LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli());
  }

  // ---- state helpers ----
  List<JSONObject> rows(String list) { return rows(state.optJSONArray(list)); }
  static List<JSONObject> rows(JSONArray array) { List<JSONObject> out = new ArrayList<>(); for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i)); return out; }
  JSONObject find(String list, String id) { for (JSONObject row : rows(list)) if (row.optString("id").equals(id)) return row; return null; }
  JSONObject need(String list, String id, String missing) { JSONObject row = find(list, id); if (row == null) throw new Fail(404, missing); return row; }
  JSONObject add(String list, String prefix, JSONObject row) { put(row, "id", next(prefix)); state.optJSONArray(list).put(row); return row; }
  void remove(String list, JSONObject row) { JSONArray array = state.optJSONArray(list); for (int i = 0; i < array.length(); i++) if (array.opt(i) == row) { array.remove(i); return; } }
  String next(String prefix) {
    int n = counters.getOrDefault(prefix, 0);
    for (JSONObject row : allRows()) { String id = row.optString("id"); if (id.matches(prefix + "[0-9]+")) n = Math.max(n, Integer.parseInt(id.substring(prefix.length()))); }
    counters.put(prefix, n + 1); return prefix + (n + 1);
  }
  private List<JSONObject> allRows() { List<JSONObject> out = new ArrayList<>(); for (java.util.Iterator<String> k = state.keys(); k.hasNext(); ) { Object v = state.opt(k.next()); if (v instanceof JSONArray) out.addAll(rows((JSONArray) v)); } return out; }
  JSONObject user(String id) { return find("users", id); }
  String alias(String id) { JSONObject u = user(id); return u == null ? "" : u.optString("alias"); }
  boolean admin(Call call) { return call.user.optString("role").equals("superadmin"); }
  void notice(String userId, String title, String text, String link) { add("notices", "n", obj("userId", userId, "title", title, "text", text, "at", iso(now()), "link", link, "read", false)); }

  static JSONObject obj(Object... pairs) { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]); return o; }
  static JSONObject put(JSONObject o, String key, Object value) { try { return o.put(key, value == null ? JSONObject.NULL : value); } catch (Exception e) { throw new IllegalArgumentException(e); } }
  static JSONObject copy(JSONObject o) { try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalArgumentException(e); } }
  static JSONArray copy(JSONArray a) { try { return new JSONArray(a.toString()); } catch (Exception e) { throw new IllegalArgumentException(e); } }
  static JSONObject pick(JSONObject source, String... keys) { JSONObject o = new JSONObject(); for (String k : keys) if (source.has(k)) put(o, k, source.opt(k)); return o; }
  static JSONArray array(List<?> values) { JSONArray a = new JSONArray(); for (Object v : values) a.put(v); return a; }
  static String text(JSONObject body, String key) { return body.isNull(key) ? "" : body.optString(key, "").trim(); }
  static void reason(JSONObject body) { if (text(body, "reason").length() < 8) throw new Fail(400, "Escribe un motivo de al menos 8 caracteres."); }

  // ---- HTTP ----
  void serve(HttpExchange exchange) {
    byte[] reply; int status = 200; String type = "application/json; charset=utf-8";
    try {
      String method = exchange.getRequestMethod(), override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      if (method.equals("POST") && override != null) method = override.toUpperCase();
      String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      Call call = new Call(method, exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), raw.isEmpty() ? new JSONObject() : new JSONObject(raw));
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie != null) for (String part : cookie.split(";")) { String[] kv = part.trim().split("=", 2); if (kv[0].equals("session") && kv.length > 1 && sessions.containsKey(kv[1])) { call.session = kv[1]; call.user = user(sessions.get(kv[1])[0]); } }
      if (call.user != null && !method.equals("GET") && !call.path.startsWith("/api/auth/") && !sessions.get(call.session)[1].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
        throw new Fail(403, "La sesión no pudo validarse. Vuelve a abrir la pantalla.");
      Object result = null;
      for (Module module : modules) if ((result = module.handle(this, call)) != null) break;
      if (result == null) throw new Fail(404, "No encontramos lo que buscas.");
      if (result instanceof byte[]) { reply = (byte[]) result; type = "image/png"; }
      else if (result instanceof Object[]) { Object[] r = (Object[]) result; reply = (byte[]) r[1]; type = (String) r[0]; }
      else reply = result.toString().getBytes(StandardCharsets.UTF_8);
      if (call.session != null && call.user != null && sessions.containsKey(call.session) && call.path.equals("/api/auth/login"))
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + call.session + "; Path=/; HttpOnly");
    } catch (Fail fail) { status = fail.status; reply = obj("error", fail.getMessage()).toString().getBytes(StandardCharsets.UTF_8); }
    catch (Exception e) { e.printStackTrace(); status = 400; reply = obj("error", "Solicitud inválida.").toString().getBytes(StandardCharsets.UTF_8); }
    try {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
      if (reply.length > 0) exchange.getResponseBody().write(reply);
    } catch (Exception ignored) {}
    exchange.close();
  }

  String token() { byte[] b = new byte[18]; random.nextBytes(b); return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
  String signIn(Call call, JSONObject user) { String token = token(); sessions.put(token, new String[] {user.optString("id"), token()}); call.session = token; call.user = user; return token; }

  static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    Path seed = Path.of(args.length > 1 ? args[1] : "stubs/server/seed.json");
    LeagueServer league = new LeagueServer(new JSONObject(Files.readString(seed)));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", league::serve);
    http.setExecutor(Executors.newSingleThreadExecutor());
    http.start();
    Updates.serveDownloads();
    System.out.println("ready " + port); System.out.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) if (line.startsWith("wait ")) { league.offset += Math.round(Double.parseDouble(line.substring(5)) * 1000); System.out.println("ok"); System.out.flush(); }
    http.stop(0); System.exit(0);
  }
}
