/*
 * Serves the account side of the league server: sign-in, registration and mail resend or recovery,
 * then, for signed-in calls only, sign-out, the /api/me bundle, the player list, profile edits,
 * avatar frames, photos, reading notices and two-player chat. handle tests routes in order and
 * returns null for a call it does not match, so that another module can take it; a refused call
 * leaves as a Fail carrying an HTTP status and a Spanish message. Users, notices and messages are
 * JSON rows in LeagueServer's state, changed in place with put. byEmail and ranking also serve
 * Admin.
 */
package server;

import static server.LeagueServer.obj;
import static server.LeagueServer.pick;
import static server.LeagueServer.put;
import static server.LeagueServer.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/** Part of the league-server stand-in: accounts, the signed-in profile (/api/me), players, notices and chat. */
final class Accounts implements LeagueServer.Module {
  static final List<String> RANGES = Arrays.asList("bronce", "plata", "oro", "platino", "diamante");

  @Override public Object handle(LeagueServer league, Call call) {
    if (call.is("POST /api/auth/login")) {
      JSONObject user = byEmail(league, text(call.body, "email"));
      if (user == null || !user.optString("password").equals(call.body.optString("password")) || user.optString("password").isEmpty())
        throw new Fail(401, user != null && !user.optBoolean("verified") ? "Tu cuenta aún no está activada. Usa el enlace de tu invitación." : "Correo o contraseña incorrectos.");
      league.signIn(call, user);
      return obj("user", profile(user));
    }
    if (call.is("POST /api/auth/register")) {
      String alias = text(call.body, "alias"), email = text(call.body, "email"), password = call.body.optString("password");
      if (alias.isEmpty()) throw new Fail(400, "Escribe tu nombre de jugador.");
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Escribe un correo válido.");
      if (password.length() < 12 || password.length() > 128) throw new Fail(400, "La contraseña debe tener de 12 a 128 caracteres.");
      if (!call.body.optBoolean("rulesAccepted")) throw new Fail(400, "Debes aceptar el reglamento y el aviso de privacidad.");
      if (byEmail(league, email) != null) throw new Fail(409, "Ya existe una cuenta con ese correo. Inicia sesión o recupera tu cuenta.");
      league.add("users", "u", obj("alias", alias, "email", email, "password", password, "role", "player", "verified", true, "canReviewDecks", false, "avatar", "poro", "avatarFrame", "auto", "bio", "", "availability", "", "availabilitySlots", new JSONArray(), "hasPhoto", false, "rating", 1000, "range", "bronce", "played", 0, "rivals", 0, "weeks", 0));
      return obj("message", "Cuenta creada para " + email + ". Ya puedes iniciar sesión.");
    }
    if (call.is("POST /api/auth/resend") || call.is("POST /api/auth/recovery")) {
      // A mail is queued only for an account (resend: one not yet activated); every address gets the same reply.
      JSONObject user = byEmail(league, text(call.body, "email"));
      // Admin.mail only raises a counter here, so resend and recovery send nothing, make no link
      // or token and change no password.
      if (user != null && (call.path.endsWith("/recovery") || !user.optBoolean("verified"))) Admin.mail(league);
      return obj("message", "Si " + text(call.body, "email") + " está registrado, te enviamos un enlace. Revisa también tu carpeta de spam.");
    }
    if (call.user == null) throw new Fail(401, "Tu sesión venció. Vuelve a iniciar sesión.");
    if (call.is("POST /api/auth/logout")) { league.sessions.remove(call.session); return obj(); }
    if (call.is("GET /api/me")) return me(league, call);
    if (call.is("GET /api/players")) {
      JSONArray players = new JSONArray();
      for (JSONObject u : league.rows("users")) if (u.optString("role").equals("player") && u.optBoolean("verified"))
        players.put(pick(u, "id", "alias", "role", "avatar", "avatarFrame", "bio", "availabilitySlots", "hasPhoto"));
      return obj("players", players);
    }
    if (call.is("PATCH /api/profile")) {
      String alias = text(call.body, "alias");
      if (alias.isEmpty()) throw new Fail(400, "Escribe tu nombre de jugador.");
      JSONArray slots = call.body.optJSONArray("availabilitySlots");
      if (slots == null) slots = new JSONArray();
      for (int i = 0; i < slots.length(); i++) {
        JSONObject slot = slots.optJSONObject(i);
        if (slot == null || slot.optInt("day", -1) < 0 || slot.optInt("day") > 6 || !text(slot, "start").matches("([01][0-9]|2[0-3]):[0-5][0-9]") || !text(slot, "end").matches("([01][0-9]|2[0-3]):[0-5][0-9]") || text(slot, "start").compareTo(text(slot, "end")) >= 0)
          throw new Fail(400, "Revisa el horario: usa HH:MM y una hora final posterior a la inicial.");
      }
      put(call.user, "alias", alias); put(call.user, "bio", text(call.body, "bio")); put(call.user, "avatar", call.body.optString("avatar", "poro"));
      put(call.user, "availability", text(call.body, "availability")); put(call.user, "availabilitySlots", slots);
      return obj("user", profile(call.user));
    }
    if (call.is("POST /api/profile/frame")) {
      String frame = text(call.body, "frame");
      int index = RANGES.indexOf(frame);
      boolean allowed = frame.equals("none") || frame.equals("auto") || index >= 0 && call.user.optString("role").equals("player") && index <= RANGES.indexOf(call.user.optString("range", "bronce"));
      if (!allowed) throw new Fail(400, "Ese marco aún no está disponible para tu rango.");
      put(call.user, "avatarFrame", frame);
      return obj("user", profile(call.user));
    }
    if (call.is("POST /api/profile/photo")) {
      String image = text(call.body, "image");
      if (!image.startsWith("data:image/") || !image.contains(";base64,")) throw new Fail(400, "Imagen inválida.");
      byte[] bytes = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
      if (bytes.length == 0 || bytes.length > 2_000_000) throw new Fail(400, "Imagen inválida.");
      league.photos.put(call.uid(), new Object[] {image.substring(5, image.indexOf(';')), bytes});
      put(call.user, "hasPhoto", true);
      return obj("user", profile(call.user));
    }
    if (call.is("GET /api/photos/*")) { Object[] photo = league.photos.get(call.arg(0)); if (photo == null) throw new Fail(404, "Sin foto."); return photo; }
    if (call.is("POST /api/notices/read")) { for (JSONObject n : league.rows("notices")) if (n.optString("userId").equals(call.uid())) put(n, "read", true); return obj(); }
    if (call.is("GET /api/chat/*") || call.is("POST /api/chat/*")) {
      String other = call.arg(0);
      if (league.user(other) == null) throw new Fail(404, "Ese jugador no existe.");
      if (call.method.equals("POST")) {
        String body = text(call.body, "body");
        if (body.isEmpty()) throw new Fail(400, "Escribe un mensaje.");
        league.add("messages", "msg", obj("sender", call.uid(), "recipient", other, "body", body, "created_at", LeagueServer.iso(league.now())));
      }
      JSONArray messages = new JSONArray();
      for (JSONObject m : league.rows("messages"))
        if (m.optString("sender").equals(call.uid()) && m.optString("recipient").equals(other) || m.optString("sender").equals(other) && m.optString("recipient").equals(call.uid()))
          messages.put(pick(m, "sender", "body", "created_at"));
      return obj("messages", messages);
    }
    return null;
  }

  static JSONObject byEmail(LeagueServer league, String email) { for (JSONObject u : league.rows("users")) if (u.optString("email").equalsIgnoreCase(email)) return u; return null; }

  static JSONObject profile(JSONObject user) { return pick(user, "id", "alias", "email", "role", "avatar", "avatarFrame", "bio", "availability", "availabilitySlots", "hasPhoto", "canReviewDecks"); }

  /** Verified players by rating; two players on the same rating need a tiebreak. */
  static JSONArray ranking(LeagueServer league) {
    List<JSONObject> players = new ArrayList<>();
    for (JSONObject u : league.rows("users")) if (u.optString("role").equals("player") && u.optBoolean("verified")) players.add(u);
    players.sort(Comparator.comparingInt((JSONObject u) -> -u.optInt("rating")));
    JSONArray out = new JSONArray();
    for (JSONObject u : players) {
      boolean tied = false;
      for (JSONObject other : players) if (other != u && other.optInt("rating") == u.optInt("rating")) tied = true;
      out.put(put(pick(u, "id", "alias", "rating", "range", "played", "rivals", "weeks"), "needsTiebreak", tied));
    }
    return out;
  }

  static JSONObject me(LeagueServer league, Call call) {
    String uid = call.uid();
    JSONArray notices = new JSONArray();
    List<JSONObject> mine = new ArrayList<>();
    for (JSONObject n : league.rows("notices")) if (n.optString("userId").equals(uid)) mine.add(0, n);
    for (JSONObject n : mine) notices.put(pick(n, "id", "title", "text", "at", "link", "read"));
    JSONArray matches = new JSONArray(), events = new JSONArray();
    for (JSONObject m : league.rows("matches")) if (m.optString("a").equals(uid) || m.optString("b").equals(uid)) matches.put(Play.view(league, m));
    for (JSONObject e : league.rows("events")) events.put(Play.event(league, e));
    return obj("user", profile(call.user), "csrf", league.sessions.get(call.session)[1], "notices", notices, "ranking", ranking(league),
        "wallet", Market.wallet(league, uid), "pendingPayments", Market.pendingPayments(league, uid), "matches", matches, "events", events,
        "finals", Admin.finals(league), "season", league.state.optJSONObject("season"));
  }
}
