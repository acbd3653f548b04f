/*
 * Serves the store's administration and the season close: only /api/finals/deck is open to any
 * signed-in finalist; every other route needs an /api/admin path and an admin session. Routes edit
 * the shared JSON rows in place and send notices; anything unmatched returns null. Finals run in a
 * fixed order: POST /api/admin/finals takes the top four of the ranking, each finalist locks an
 * approved deck, advance makes two semifinals and then the final, and award pays the two
 * finalists. Payments, redemptions and stock requests move once from pending. matchAction bumps
 * each changed match before returning its view.
 */
package server;

import static server.LeagueServer.iso;
import static server.LeagueServer.millis;
import static server.LeagueServer.obj;
import static server.LeagueServer.pick;
import static server.LeagueServer.put;
import static server.LeagueServer.reason;
import static server.LeagueServer.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/**
 * Part of the league-server stand-in: the store's administration. Plain: stored state changes, a
 * small prize table of the stand-in, no pairing or Elo engine, and no mail is sent (the mail
 * figures count the invitations, confirmations and recoveries it would have sent).
 */
final class Admin implements LeagueServer.Module {
  /**
   * Fixed prize table: Nexus places one to three get 30000, 20000 and 10000, every later place
   * gets 2000, and the season final pays 100000 to the champion and 50000 to the runner-up.
   */
  static final int[] NEXUS_PRIZES = {30000, 20000, 10000};
  static final int NEXUS_PARTICIPATION = 2000, CHAMPION_PRIZE = 100000, RUNNER_UP_PRIZE = 50000, TABLE_FEE = 4000;

  @Override public Object handle(LeagueServer league, Call call) {
    if (call.user == null) return null;
    if (call.is("POST /api/finals/deck")) {
      JSONObject finals = league.state.optJSONObject("finals");
      if (finals == null || !finals.optJSONArray("entrants").toString().contains("\"" + call.uid() + "\"")) throw new Fail(403, "Solo los finalistas registran mazo para el cierre.");
      if (finals.optJSONArray("matches").length() > 0) throw new Fail(409, "El cierre ya comenzó: los mazos quedaron fijos.");
      JSONObject deck = league.find("decks", text(call.body, "deckId"));
      if (deck == null || !deck.optString("user_id").equals(call.uid()) || !deck.optString("status").equals("approved")) throw new Fail(400, "Elige uno de tus mazos aprobados.");
      put(finals.optJSONObject("lockedDecks"), call.uid(), obj("id", deck.optString("id"), "name", deck.optString("name")));
      return finals(league);
    }
    if (!call.path.startsWith("/api/admin")) return null;
    if (!league.admin(call)) throw new Fail(403, "Solo administración puede hacer esto.");
    if (call.is("GET /api/admin")) return overview(league);
    if (call.is("GET /api/admin/market/stats")) return stats(league);
    if (call.is("POST /api/admin/payments/*")) { JSONObject p = pending(league.need("payments", call.arg(0), "Pago no encontrado.")); put(p, "status", "confirmed"); return p; }
    if (call.is("POST /api/admin/redemptions/*")) {
      JSONObject r = pending(league.need("redemptions", call.arg(0), "Canje no encontrado."));
      reason(call.body);
      String status = text(call.body, "status");
      if (!status.equals("confirmed") && !status.equals("rejected")) throw new Fail(400, "Estado inválido.");
      put(r, "status", status); put(r, "note", text(call.body, "note"));
      league.notice(r.optString("userId"), status.equals("confirmed") ? "Canje entregado" : "Canje rechazado", r.optString("description") + ": " + text(call.body, "note"), "wallet");
      return r;
    }
    if (call.is("POST /api/admin/stock-exceptions/*/*")) {
      JSONObject x = league.need("stockExceptions", call.arg(0), "Solicitud no encontrada.");
      if (call.arg(1).equals("offer")) {
        if (!x.optString("status").equals("pending")) throw new Fail(409, "Esta solicitud ya tiene respuesta.");
        String kind = text(call.body, "kind");
        if (!Arrays.asList("next-expansion", "other-product", "rejected").contains(kind)) throw new Fail(400, "Elige una alternativa.");
        put(x, "status", kind.equals("rejected") ? "rejected" : "offered"); put(x, "kind", kind); put(x, "note", text(call.body, "note"));
      } else if (call.arg(1).equals("complete")) {
        if (!Arrays.asList("accepted", "deferred").contains(x.optString("status"))) throw new Fail(409, "El jugador aún no acepta una alternativa.");
        if (text(call.body, "expansion").isEmpty()) throw new Fail(400, "Escribe la expansión recibida.");
        put(x, "status", "completed");
        league.add("lots", "l", obj("userId", x.optString("userId"), "amount", x.optLong("amount"), "expansion", text(call.body, "expansion"), "restricted", true, "source", "stock:" + x.optString("id"), "createdAt", iso(league.now()), "expiresAt", iso(league.now() + 180L * 86_400_000)));
      } else return null;
      league.notice(x.optString("userId"), "Producto agotado", x.optString("product") + ": " + x.optString("note"), "wallet");
      return x;
    }
    if (call.is("POST /api/admin/players")) {
      String alias = text(call.body, "alias"), email = text(call.body, "email");
      if (alias.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Escribe el nombre y un correo válido.");
      if (Accounts.byEmail(league, email) != null) throw new Fail(409, "Ya existe una cuenta con ese correo.");
      mail(league);
      return league.add("users", "u", obj("alias", alias, "email", email, "password", "", "role", "player", "verified", false, "canReviewDecks", false, "avatar", "poro", "avatarFrame", "auto", "bio", "", "availability", "", "availabilitySlots", new JSONArray(), "hasPhoto", false, "rating", 1000, "range", "bronce", "played", 0, "rivals", 0, "weeks", 0));
    }
    if (call.is("POST /api/admin/players/*/*")) {
      JSONObject u = league.need("users", call.arg(0), "Jugador no encontrado.");
      if (call.arg(1).equals("judge")) { if (!u.optBoolean("verified")) throw new Fail(409, "La cuenta aún no está activada."); put(u, "canReviewDecks", call.body.optBoolean("enabled")); }
      else if (call.arg(1).equals("resend")) { if (u.optBoolean("verified")) throw new Fail(409, "Esta cuenta ya está activada."); mail(league); }
      else return null;
      return pick(u, "id", "alias", "canReviewDecks", "verified");
    }
    if (call.is("POST /api/admin/finals")) {
      if (league.state.optJSONObject("finals") != null && league.state.optJSONObject("finals").length() > 0) throw new Fail(409, "Los finalistas ya están preparados.");
      JSONArray ranking = Accounts.ranking(league), entrants = new JSONArray();
      if (ranking.length() < 4) throw new Fail(409, "Se necesitan cuatro jugadores en la clasificación.");
      for (int i = 0; i < 4; i++) entrants.put(ranking.optJSONObject(i).optString("id"));
      put(league.state, "finals", obj("entrants", entrants, "lockedDecks", obj(), "matches", new JSONArray(), "champion", ""));
      for (int i = 0; i < 4; i++) league.notice(entrants.optString(i), "Eres finalista", "Registra tu mazo aprobado para el cierre de temporada.", "finals");
      return finals(league);
    }
    if (call.is("POST /api/admin/finals/advance")) return advance(league);
    if (call.is("POST /api/admin/finals/award")) {
      JSONObject finals = league.state.optJSONObject("finals");
      JSONObject last = finals == null || finals.optJSONArray("matches").length() < 3 ? null : league.find("matches", finals.optJSONArray("matches").optString(2));
      if (last == null || !last.optString("status").equals("validated")) throw new Fail(409, "La final aún no tiene resultado validado.");
      if (!finals.optString("champion").isEmpty()) throw new Fail(409, "La premiación final ya se registró.");
      String champion = winner(last), runnerUp = champion.equals(last.optString("a")) ? last.optString("b") : last.optString("a");
      put(finals, "champion", champion);
      prize(league, champion, CHAMPION_PRIZE, "finals:champion"); prize(league, runnerUp, RUNNER_UP_PRIZE, "finals:runner-up");
      return finals(league);
    }
    if (call.is("POST /api/admin/tiebreak")) {
      String a = text(call.body, "a"), b = text(call.body, "b");
      if (a.equals(b) || league.user(a) == null || league.user(b) == null) throw new Fail(400, "Elige a dos jugadores distintos.");
      JSONObject match = Play.create(league, a, b, "confirmed", "tiebreak", iso(league.now()));
      for (String id : new String[] {a, b}) league.notice(id, "Duelo de desempate", "La tienda programó tu duelo de desempate.", "matches/" + match.optString("id"));
      return obj("match", Play.view(league, match));
    }
    if (call.is("POST /api/admin/stock")) {
      reason(call.body);
      if (call.body.optInt("promoStock", -1) < 0) throw new Fail(400, "Cantidad inválida.");
      put(league.state, "promoStock", call.body.optInt("promoStock"));
      return obj("promoStock", call.body.optInt("promoStock"));
    }
    if (call.is("POST /api/admin/events") || call.is("PATCH /api/admin/events/*")) return saveEvent(league, call);
    if (call.is("DELETE /api/admin/events/*")) { reason(call.body); return put(event(league, call), "deletedAt", iso(league.now())); }
    if (call.is("DELETE /api/admin/events/*/players/*")) {
      reason(call.body);
      JSONObject e = event(league, call);
      JSONArray kept = new JSONArray();
      for (String id : Play.participants(e)) if (!id.equals(call.arg(1))) kept.put(id);
      put(e, "participants", kept);
      for (JSONObject p : league.rows("payments")) if (p.optString("eventId").equals(e.optString("id")) && p.optString("userId").equals(call.arg(1)) && p.optString("status").equals("pending")) put(p, "status", "cancelled");
      return e;
    }
    if (call.is("POST /api/admin/events/*/*")) return eventAction(league, call, event(league, call), call.arg(1));
    if (call.is("POST /api/admin/penalties/*/revoke")) { reason(call.body); JSONObject p = league.need("penalties", call.arg(0), "Sanción no encontrada."); put(p, "status", "revoked"); return p; }
    if (call.is("POST /api/admin/nexus/*/award")) {
      JSONObject e = event(league, call);
      if (e.optBoolean("awarded")) throw new Fail(409, "Este Nexus ya fue premiado.");
      JSONArray order = call.body.optJSONArray("order");
      if (order == null || order.length() == 0) throw new Fail(400, "Confirma la clasificación.");
      for (int i = 0; i < order.length(); i++) {
        if (!Play.participants(e).contains(order.optString(i))) throw new Fail(400, "La clasificación solo puede incluir participantes del evento.");
        prize(league, order.optString(i), i < NEXUS_PRIZES.length ? NEXUS_PRIZES[i] : NEXUS_PARTICIPATION, "nexus:" + e.optString("id"));
      }
      put(e, "awarded", true); put(e, "completed", true);
      return e;
    }
    if (call.is("PATCH /api/admin/matches/*")) {
      JSONObject m = league.need("matches", call.arg(0), "Duelo no encontrado.");
      if (league.user(text(call.body, "a")) == null || league.user(text(call.body, "b")) == null || text(call.body, "a").equals(text(call.body, "b"))) throw new Fail(400, "Elige a dos jugadores distintos.");
      if (millis(text(call.body, "startsAt")) == 0 || call.body.optInt("round") < 1) throw new Fail(400, "Revisa la fecha y la ronda.");
      put(m, "a", text(call.body, "a")); put(m, "b", text(call.body, "b")); put(m, "startsAt", text(call.body, "startsAt")); put(m, "round", call.body.optInt("round"));
      Play.bump(m);
      return obj("match", Play.view(league, m));
    }
    if (call.is("POST /api/admin/matches/*/*")) return matchAction(league, call, league.need("matches", call.arg(0), "Duelo no encontrado."), call.arg(1));
    return null;
  }

  static JSONObject pending(JSONObject row) { if (!row.optString("status").equals("pending")) throw new Fail(409, "Este movimiento ya se resolvió."); return row; }

  /**
   * No mail is sent here: each call only adds one to mail.pending, creating the mail object with
   * zero counts on first use, and nothing in the shown code raises failed.
   */
  static void mail(LeagueServer league) { JSONObject mail = league.state.optJSONObject("mail"); if (mail == null) put(league.state, "mail", mail = obj("pending", 0, "failed", 0)); put(mail, "pending", mail.optInt("pending") + 1); }

  static void prize(LeagueServer league, String userId, int amount, String source) {
    JSONObject season = league.state.optJSONObject("season");
    league.add("lots", "l", obj("userId", userId, "amount", amount, "expansion", season == null ? "" : season.optString("expansion"), "restricted", false, "source", source, "createdAt", iso(league.now()), "expiresAt", iso(league.now() + 90L * 86_400_000)));
    league.notice(userId, "Premio acreditado", "Recibiste crédito de la liga.", "wallet");
  }

  static JSONObject event(LeagueServer league, Call call) { return league.need("events", call.arg(0), "Evento no encontrado."); }

  static String winner(JSONObject match) { JSONObject r = match.optJSONObject("result"); return r != null && r.optInt("winsB") > r.optInt("winsA") ? match.optString("b") : match.optString("a"); }

  static JSONObject finals(LeagueServer league) { JSONObject f = league.state.optJSONObject("finals"); return f == null ? new JSONObject() : f; }

  /** The season close: semifinals 1–4 and 2–3, then the final between their winners. */
  static JSONObject advance(LeagueServer league) {
    JSONObject finals = league.state.optJSONObject("finals");
    if (finals == null || finals.length() == 0) throw new Fail(409, "Primero prepara a los finalistas.");
    JSONArray entrants = finals.optJSONArray("entrants"), matches = finals.optJSONArray("matches");
    JSONObject decks = finals.optJSONObject("lockedDecks");
    for (int i = 0; i < entrants.length(); i++) if (!decks.has(entrants.optString(i))) throw new Fail(409, "Falta registrar el mazo de " + league.alias(entrants.optString(i)) + ".");
    List<JSONObject> existing = new ArrayList<>();
    for (int i = 0; i < matches.length(); i++) existing.add(league.find("matches", matches.optString(i)));
    for (JSONObject m : existing) if (!m.optString("status").equals("validated")) throw new Fail(409, "Termina y valida el duelo en curso antes de crear el siguiente.");
    List<String[]> pairs = new ArrayList<>();
    if (existing.isEmpty()) { pairs.add(new String[] {entrants.optString(0), entrants.optString(3)}); pairs.add(new String[] {entrants.optString(1), entrants.optString(2)}); }
    else if (existing.size() == 2) pairs.add(new String[] {winner(existing.get(0)), winner(existing.get(1))});
    else throw new Fail(409, "El cierre ya tiene final.");
    for (String[] pair : pairs) {
      JSONObject m = Play.create(league, pair[0], pair[1], "confirmed", "final", iso(league.now()));
      for (int side = 0; side < 2; side++) { JSONObject locked = decks.optJSONObject(pair[side]); JSONObject deck = league.find("decks", locked.optString("id")); if (deck != null) Play.setDeck(league, m, side == 0 ? "A" : "B", deck); }
      matches.put(m.optString("id"));
      for (String id : pair) league.notice(id, "Duelo del cierre", "Tu duelo de " + (existing.isEmpty() ? "semifinal" : "final") + " está listo.", "matches/" + m.optString("id"));
    }
    return finals;
  }

  static JSONObject overview(LeagueServer league) {
    JSONArray payments = new JSONArray(), redemptions = new JSONArray(), events = new JSONArray(), penalties = new JSONArray(), matches = new JSONArray(), users = new JSONArray(), exceptions = new JSONArray();
    for (JSONObject p : league.rows("payments")) payments.put(pick(p, "id", "userId", "amount", "eventId", "status"));
    for (JSONObject r : league.rows("redemptions")) redemptions.put(pick(r, "id", "userId", "description", "amount", "status"));
    for (JSONObject e : league.rows("events")) events.put(Play.event(league, e));
    for (JSONObject p : league.rows("penalties")) penalties.put(pick(p, "id", "userId", "reason", "status"));
    for (JSONObject m : league.rows("matches")) matches.put(Play.view(league, m));
    for (JSONObject u : league.rows("users")) users.put(pick(u, "id", "alias", "role", "verified", "canReviewDecks"));
    for (JSONObject x : league.rows("stockExceptions")) exceptions.put(pick(x, "id", "userId", "product", "amount", "status"));
    long contributions = 0, prizes = 0;
    for (JSONObject p : league.rows("payments")) if (p.optString("status").equals("confirmed")) contributions += p.optLong("amount");
    for (JSONObject l : league.rows("lots")) if (l.optString("source").startsWith("nexus") || l.optString("source").startsWith("finals")) prizes += l.optLong("amount");
    JSONObject mail = league.state.optJSONObject("mail");
    return obj("mail", mail == null ? obj("pending", 0, "failed", 0) : mail, "payments", payments, "redemptions", redemptions, "events", events, "penalties", penalties, "matches", matches, "users", users, "stockExceptions", exceptions,
        "finals", finals(league), "pool", obj("contributions", contributions, "reserve", Math.max(0, contributions - prizes), "extraCredit", prizes, "shortfall", Math.max(0, prizes - contributions)), "promoStock", league.state.optInt("promoStock"));
  }

  static JSONObject stats(LeagueServer league) {
    Map<String, JSONObject> cards = new LinkedHashMap<>();
    long mxn = 0, usd = 0; int operations = 0, copies = 0; String from = "", to = "";
    for (JSONObject t : league.rows("trades")) {
      if (!t.optString("status").equals("completed")) continue;
      operations++;
      if (t.optString("currency").equals("MXN")) mxn += t.optLong("agreed_total"); else usd += t.optLong("agreed_total");
      String at = t.optString("completedAt");
      if (from.isEmpty() || at.compareTo(from) < 0) from = at;
      if (at.compareTo(to) > 0) to = at;
      for (JSONObject line : LeagueServer.rows(t.optJSONArray("items"))) {
        JSONObject row = cards.computeIfAbsent(line.optString("name"), name -> obj("name", name, "copies", 0, "operations", 0, "lastAt", ""));
        put(row, "copies", row.optInt("copies") + line.optInt("quantity")); put(row, "operations", row.optInt("operations") + 1); put(row, "lastAt", at);
        copies += line.optInt("quantity");
      }
    }
    return obj("from", from.isEmpty() ? "—" : from.substring(0, 10), "to", to.isEmpty() ? "—" : to.substring(0, 10), "operations", operations, "copies", copies, "totals", obj("MXN", mxn, "USD", usd),
        "note", "Operaciones confirmadas por ambos jugadores. Montos acordados entre ellos.", "cards", LeagueServer.array(new ArrayList<>(cards.values())));
  }

  Object saveEvent(LeagueServer league, Call call) {
    JSONObject b = call.body, e = call.method.equals("POST") ? obj("participants", new JSONArray(), "completed", false, "awarded", false, "deletedAt", null, "currentRound", 1) : event(league, call);
    if (text(b, "name").isEmpty()) throw new Fail(400, "Escribe el nombre del evento.");
    if (!Arrays.asList("nexus", "free-day", "skirmish", "prerelease", "tournament").contains(text(b, "kind")) || !Arrays.asList("manual", "swiss", "points").contains(text(b, "system"))) throw new Fail(400, "Elige tipo y pareos.");
    if (millis(text(b, "startsAt")) == 0 || b.optInt("fee", -1) < 0 || b.optInt("rounds") < 1) throw new Fail(400, "Revisa fecha, cuota y rondas.");
    for (String key : new String[] {"name", "kind", "system", "startsAt", "description"}) put(e, key, text(b, key));
    for (String key : new String[] {"dateOnly", "fee", "rounds", "scoring", "winEloMultiplier"}) put(e, key, b.opt(key));
    if (call.method.equals("POST")) league.add("events", "e", e);
    return Play.event(league, e);
  }

  Object eventAction(LeagueServer league, Call call, JSONObject e, String action) {
    switch (action) {
      case "restore": reason(call.body); put(e, "deletedAt", null); break;
      case "complete": reason(call.body); put(e, "completed", true); break;
      case "players":
        if (league.user(text(call.body, "userId")) == null) throw new Fail(400, "Elige a un jugador.");
        Play.join(league, e, text(call.body, "userId"));
        break;
      case "pair": {
        String a = text(call.body, "a"), b = call.body.isNull("b") ? null : text(call.body, "b");
        if (!Play.participants(e).contains(a) || b != null && (!Play.participants(e).contains(b) || b.equals(a))) throw new Fail(400, "Ambos jugadores deben estar inscritos y ser distintos.");
        if (call.body.optInt("round") < 1) throw new Fail(400, "Revisa la ronda.");
        pair(league, e, a, b, call.body.optInt("round"));
        break;
      }
      case "generate": {
        int round = 0;
        for (JSONObject m : league.rows("matches")) if (m.optString("eventId").equals(e.optString("id"))) round = Math.max(round, m.optInt("round"));
        round++;
        if (round > e.optInt("rounds", 3)) throw new Fail(409, "El evento ya completó sus rondas.");
        List<String> players = Play.participants(e);
        if (players.size() < 2) throw new Fail(409, "Se necesitan al menos dos participantes.");
        // No Swiss or points engine: participants are paired two by two in list order, so four
        // players give pairs one–two and three–four, and an odd last player gets a match with no
        // rival, which pair creates already confirmed.
        for (int i = 0; i < players.size(); i += 2) pair(league, e, players.get(i), i + 1 < players.size() ? players.get(i + 1) : null, round);
        put(e, "currentRound", round);
        break;
      }
      case "advance-round":
        if (call.body.optInt("round") != e.optInt("currentRound", 1)) throw new Fail(409, "La ronda ya avanzó. Actualiza la pantalla.");
        put(e, "currentRound", e.optInt("currentRound", 1) + 1);
        break;
      case "penalties": {
        reason(call.body);
        String user = text(call.body, "userId"), kind = text(call.body, "kind");
        if (!Play.participants(e).contains(user) || !Arrays.asList("warning", "points", "disqualification", "game-loss", "match-loss").contains(kind)) throw new Fail(400, "Revisa jugador y sanción.");
        JSONObject p = league.add("penalties", "pen", obj("userId", user, "eventId", e.optString("id"), "kind", kind, "amount", call.body.optDouble("amount"), "reason", text(call.body, "reason"), "matchId", text(call.body, "matchId"), "status", "active"));
        JSONObject m = league.find("matches", text(call.body, "matchId"));
        if (m != null && (kind.equals("game-loss") || kind.equals("match-loss"))) {
          String other = m.optString("a").equals(user) ? "b" : "a";
          if (kind.equals("game-loss")) { JSONObject score = m.optJSONObject("score"); score.optJSONArray("history").put(obj("a", score.optInt("a"), "b", score.optInt("b"), "winner", other, "penaltyId", p.optString("id"))); String wins = other.equals("a") ? "winsA" : "winsB"; put(score, wins, score.optInt(wins) + 1); }
          else Play.validate(m, other.equals("a") ? 2 : 0, other.equals("b") ? 2 : 0);
          Play.bump(m);
        }
        league.notice(user, "Sanción registrada", text(call.body, "reason"), "event/" + e.optString("id"));
        break;
      }
      default: return null;
    }
    return Play.event(league, e);
  }

  static void pair(LeagueServer league, JSONObject e, String a, String b, int round) {
    JSONObject m = Play.create(league, a, b, b == null ? "confirmed" : "accepted", e.optString("kind").equals("nexus") ? "nexus" : "event", e.optString("startsAt"));
    put(m, "source", "admin"); put(m, "eventId", e.optString("id")); put(m, "round", round);
    for (String id : new String[] {a, b}) if (id != null) league.notice(id, "Pareo publicado", "Ronda " + round + " de " + e.optString("name") + ".", "matches/" + m.optString("id"));
  }

  Object matchAction(LeagueServer league, Call call, JSONObject m, String action) {
    String status = m.optString("status");
    JSONObject timer = m.optJSONObject("timer"), clock = m.optJSONObject("clock");
    switch (action) {
      case "review": put(m, "reviewStatus", "confirmed"); break;
      case "confirm":
        if (!status.equals("accepted")) throw new Fail(409, "Solo un duelo aceptado puede confirmar mesa.");
        put(m, "status", "confirmed");
        for (String side : new String[] {"a", "b"}) league.add("payments", "p", obj("userId", m.optString(side), "amount", TABLE_FEE, "eventId", m.optString("eventId"), "matchId", m.optString("id"), "status", "pending", "title", "Mesa · " + league.alias(m.optString("a")) + " vs " + league.alias(m.optString("b")), "startsAt", m.optString("startsAt")));
        break;
      case "decks":
        for (String side : new String[] {"A", "B"}) {
          JSONObject deck = league.find("decks", text(call.body, "deck" + side));
          if (deck == null || !deck.optString("status").equals("approved") || !deck.optString("user_id").equals(m.optString(side.toLowerCase()))) throw new Fail(400, "Cada jugador necesita uno de sus mazos aprobados.");
          Play.setDeck(league, m, side, deck);
        }
        break;
      case "timing":
        reason(call.body);
        put(m, "topCut", call.body.optBoolean("topCut")); put(clock, "unlimited", call.body.optBoolean("topCut"));
        put(timer, "running", false); put(timer, "started", false); put(timer, "endsAt", 0); put(timer, "remainingMs", Play.GAME_TIME);
        break;
      case "start":
        if (!status.equals("confirmed")) throw new Fail(409, "Confirma la mesa antes de iniciar.");
        put(m, "status", "playing");
        break;
      case "result": {
        int a = call.body.optInt("winsA", -1), b = call.body.optInt("winsB", -1);
        if (a < 0 || b < 0 || a > 2 || b > 2) throw new Fail(400, "Escribe de 0 a 2 juegos por jugador.");
        Play.validate(m, a, b);
        break;
      }
      case "score": {
        if (call.body.optInt("version", -1) != m.optJSONObject("score").optInt("version")) throw new Fail(409, "El marcador cambió mientras lo corregías. Vuelve a abrirlo.");
        JSONObject score = m.optJSONObject("score");
        for (String key : new String[] {"a", "b"}) if (call.body.optInt(key, -1) < 0 || call.body.optInt(key) > 8) throw new Fail(400, "Los puntos van de 0 a 8.");
        for (String key : new String[] {"winsA", "winsB"}) if (call.body.optInt(key, -1) < 0 || call.body.optInt(key) > 2) throw new Fail(400, "Los juegos van de 0 a 2.");
        for (String key : new String[] {"a", "b", "winsA", "winsB"}) put(score, key, call.body.optInt(key));
        break;
      }
      case "deathmatch": {
        int minutes = call.body.optInt("minutes");
        if (minutes < 1 || minutes > 60) throw new Fail(400, "Escribe de 1 a 60 minutos.");
        put(m, "deathmatch", obj("minutes", minutes, "reason", text(call.body, "reason")));
        clock.remove("overtime"); put(m, "noMoreGames", false);
        put(timer, "running", false); put(timer, "started", false); put(timer, "endsAt", 0); put(timer, "remainingMs", minutes * 60_000L);
        break;
      }
      case "cancel": reason(call.body); Play.cancel(league, m); break;
      default: return null;
    }
    Play.bump(m);
    return obj("match", Play.view(league, m));
  }
}
