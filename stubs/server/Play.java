package server;

import static server.LeagueServer.millis;
import static server.LeagueServer.obj;
import static server.LeagueServer.pick;
import static server.LeagueServer.put;
import static server.LeagueServer.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/**
 * Part of the league-server stand-in: events, duels and the live scoreboard. No Elo or pairing
 * engine: duels keep the score, clock and results the players and the store send.
 */
final class Play implements LeagueServer.Module {
  static final long GAME_TIME = 50 * 60_000L;

  @Override public Object handle(LeagueServer league, Call call) {
    if (call.is("POST /api/matches")) {
      JSONObject rival = league.user(text(call.body, "rival"));
      if (rival == null || rival == call.user || !rival.optString("role").equals("player")) throw new Fail(400, "Elige a otro jugador para retar.");
      if (millis(text(call.body, "startsAt")) == 0) throw new Fail(400, "Elige día y hora del duelo.");
      JSONObject match = create(league, call.uid(), rival.optString("id"), "requested", "free", text(call.body, "startsAt"));
      league.notice(rival.optString("id"), "Nuevo reto", call.user.optString("alias") + " te reta a un duelo.", "matches/" + match.optString("id"));
      return obj("match", view(league, match));
    }
    if (call.is("GET /api/matches/*")) return obj("match", view(league, league.need("matches", call.arg(0), "Duelo no encontrado.")), "serverNow", league.now());
    if (call.is("POST /api/matches/*/*")) return matchAction(league, call, league.need("matches", call.arg(0), "Duelo no encontrado."), call.arg(1));
    if (call.is("GET /api/events/*/standings")) return obj("rows", LeagueServer.array(standings(league, league.need("events", call.arg(0), "Evento no encontrado."))));
    if (call.is("POST /api/events/*/join")) {
      JSONObject event = league.need("events", call.arg(0), "Evento no encontrado.");
      if (event.optString("kind").equals("free-day")) throw new Fail(400, "El Día libre no requiere inscripción: reta directamente a un jugador.");
      if (event.optBoolean("completed") || event.optBoolean("awarded") || !event.isNull("deletedAt") && !event.optString("deletedAt").isEmpty()) throw new Fail(409, "Este evento ya no recibe inscripciones.");
      join(league, event, call.uid());
      return obj("event", event(league, event));
    }
    if (call.is("GET /api/events/*/pairing")) {
      JSONObject event = league.need("events", call.arg(0), "Evento no encontrado.");
      int round = event.optInt("currentRound", 1);
      JSONObject own = roundMatch(league, event, call.uid(), round);
      JSONArray participants = new JSONArray();
      for (String id : participants(event)) if (!id.equals(call.uid()))
        participants.put(obj("id", id, "alias", league.alias(id), "available", roundMatch(league, event, id, round) == null));
      return obj("currentRound", round, "matchId", own == null ? "" : own.optString("id"), "participants", participants);
    }
    if (call.is("POST /api/events/*/pair")) {
      JSONObject event = league.need("events", call.arg(0), "Evento no encontrado.");
      String rival = text(call.body, "opponentId"); int round = event.optInt("currentRound", 1);
      if (!participants(event).contains(call.uid()) || !participants(event).contains(rival) || rival.equals(call.uid())) throw new Fail(400, "Ambos jugadores deben estar inscritos en el evento.");
      if (roundMatch(league, event, call.uid(), round) != null || roundMatch(league, event, rival, round) != null) throw new Fail(409, "Ese jugador ya tiene rival en esta ronda.");
      JSONObject match = create(league, call.uid(), rival, "requested", "nexus", event.optString("startsAt"));
      put(match, "source", "player-rgn"); put(match, "reviewStatus", "pending"); put(match, "eventId", event.optString("id")); put(match, "round", round);
      league.notice(rival, "Pareo de RGN", call.user.optString("alias") + " te pide su duelo de RGN en " + event.optString("name") + ".", "matches/" + match.optString("id"));
      return obj("match", view(league, match));
    }
    return null;
  }

  static JSONObject create(LeagueServer league, String a, String b, String status, String mode, String startsAt) {
    return league.add("matches", "m", obj("a", a, "b", b, "status", status, "mode", mode, "startsAt", startsAt, "source", "player", "reviewStatus", "", "eventId", "", "round", 1, "bye", b == null,
        "score", obj("a", 0, "b", 0, "winsA", 0, "winsB", 0, "game", 1, "history", new JSONArray(), "version", 0),
        "timer", obj("running", false, "started", false, "endsAt", 0, "remainingMs", GAME_TIME),
        "clock", obj("unlimited", false, "turnLimit", 3), "deckA", obj(), "deckB", obj(), "legendA", obj(), "legendB", obj(), "noMoreGames", false, "topCut", false, "reports", obj()));
  }

  /** The duel as the client reads it; a running clock that has reached zero first enters extra turns (no player's change: the score version stays). */
  static JSONObject view(LeagueServer league, JSONObject match) {
    expire(league, match);
    JSONObject copy = LeagueServer.copy(match);
    copy.remove("reports");
    return copy;
  }

  static void expire(LeagueServer league, JSONObject match) {
    JSONObject timer = match.optJSONObject("timer"), clock = match.optJSONObject("clock"), score = match.optJSONObject("score");
    if (!timer.optBoolean("running") || league.now() < timer.optLong("endsAt")) return;
    put(timer, "running", false); put(timer, "remainingMs", 0);
    if (match.optString("status").equals("playing") && !match.has("deathmatch") && !clock.has("overtime") && !match.optBoolean("noMoreGames") && score.optInt("winsA") < 2 && score.optInt("winsB") < 2)
      put(clock, "overtime", obj("turn", 1, "limit", clock.optInt("turnLimit", 3), "finished", false));
  }

  static void bump(JSONObject match) { put(match.optJSONObject("score"), "version", match.optJSONObject("score").optInt("version") + 1); }

  static boolean player(Call call, JSONObject match) { return Arrays.asList(match.optString("a"), match.optString("b")).contains(call.uid()); }

  Object matchAction(LeagueServer league, Call call, JSONObject match, String action) {
    String status = match.optString("status"), id = match.optString("id");
    switch (action) {
      case "respond":
        if (!call.uid().equals(match.optString("b"))) throw new Fail(403, "Solo el jugador retado puede responder.");
        if (!status.equals("requested")) throw new Fail(409, "Este reto ya fue respondido.");
        boolean accept = call.body.optBoolean("accept");
        put(match, "status", accept ? "accepted" : "declined");
        league.notice(match.optString("a"), accept ? "Reto aceptado" : "Reto declinado", call.user.optString("alias") + (accept ? " aceptó tu reto." : " declinó tu reto."), "matches/" + id);
        break;
      case "cancel":
        if (!player(call, match)) throw new Fail(403, "Solo los jugadores del duelo pueden cancelarlo.");
        if (!match.optString("mode").equals("free") || !Arrays.asList("requested", "accepted", "confirmed").contains(status)) throw new Fail(409, "Este duelo ya no se puede cancelar desde la app.");
        cancel(league, match);
        String other = call.uid().equals(match.optString("a")) ? match.optString("b") : match.optString("a");
        league.notice(other, "Duelo cancelado", call.user.optString("alias") + " canceló el duelo.", "matches/" + id);
        break;
      case "deck":
        if (!player(call, match)) throw new Fail(403, "Solo los jugadores del duelo eligen mazo.");
        if (!Arrays.asList("accepted", "confirmed").contains(status)) throw new Fail(409, "El mazo se elige antes de comenzar el duelo.");
        JSONObject deck = league.find("decks", text(call.body, "deckId"));
        if (deck == null || !deck.optString("user_id").equals(call.uid()) || !deck.optString("status").equals("approved")) throw new Fail(400, "Elige uno de tus mazos aprobados.");
        setDeck(league, match, call.uid().equals(match.optString("a")) ? "A" : "B", deck);
        break;
      case "start":
        if (!player(call, match)) throw new Fail(403, "Solo los jugadores del duelo pueden iniciarlo.");
        if (!match.optString("source").equals("player-rgn") || !Arrays.asList("accepted", "confirmed").contains(status)) throw new Fail(409, "Este duelo lo inicia la tienda.");
        put(match, "status", "playing");
        break;
      case "control":
        return control(league, call, match);
      case "report":
        if (!player(call, match)) throw new Fail(403, "Solo los jugadores del duelo confirman el resultado.");
        if (!Arrays.asList("playing", "reported", "disputed").contains(status)) throw new Fail(409, "Este duelo no espera resultado.");
        int winsA = call.body.optInt("winsA", -1), winsB = call.body.optInt("winsB", -1);
        if (winsA < 0 || winsB < 0 || winsA > 2 || winsB > 2) throw new Fail(400, "Escribe de 0 a 2 juegos por jugador.");
        JSONObject reports = match.optJSONObject("reports");
        put(reports, call.uid(), obj("winsA", winsA, "winsB", winsB));
        JSONObject theirs = reports.optJSONObject(call.uid().equals(match.optString("a")) ? match.optString("b") : match.optString("a"));
        if (theirs == null) put(match, "status", "reported");
        else if (theirs.optInt("winsA") == winsA && theirs.optInt("winsB") == winsB) validate(match, winsA, winsB);
        else put(match, "status", "disputed");
        bump(match);
        break;
      default: return null;
    }
    return obj("match", view(league, match), "serverNow", league.now());
  }

  static void setDeck(LeagueServer league, JSONObject match, String side, JSONObject deck) {
    put(match, "deck" + side, obj("id", deck.optString("id"), "name", deck.optString("name"), "legend", deck.optString("legend")));
    JSONObject legend = obj("name", deck.optString("legend"));
    for (JSONObject entry : LeagueServer.rows(deck.optJSONArray("entries"))) {
      JSONObject card = league.find("cards", entry.optString("cardId"));
      if (entry.optString("section").equals("legend") && card != null && card.optBoolean("hasArt")) put(legend, "artPath", "/api/cards/" + card.optString("id") + "/art");
    }
    put(match, "legend" + side, legend);
    bump(match);
  }

  static void validate(JSONObject match, int winsA, int winsB) {
    put(match, "status", "validated");
    put(match, "result", obj("winsA", winsA, "winsB", winsB, "games", LeagueServer.copy(match.optJSONObject("score").optJSONArray("history"))));
  }

  static void cancel(LeagueServer league, JSONObject match) {
    put(match, "status", "cancelled");
    for (JSONObject p : league.rows("payments")) if (p.optString("matchId").equals(match.optString("id")) && p.optString("status").equals("pending")) put(p, "status", "cancelled");
  }

  /** The live scoreboard: each change raises the score version, and a stale version is refused. */
  Object control(LeagueServer league, Call call, JSONObject match) {
    if (!player(call, match) && !league.admin(call)) throw new Fail(403, "Solo los jugadores y la tienda llevan el marcador.");
    expire(league, match);
    JSONObject score = match.optJSONObject("score"), timer = match.optJSONObject("timer"), clock = match.optJSONObject("clock");
    if (call.body.optInt("version", -1) != score.optInt("version")) throw new Fail(409, "El marcador cambió en otro teléfono. Revisa la mesa actualizada.");
    if (!match.optString("status").equals("playing")) throw new Fail(409, "El duelo no está en juego.");
    JSONObject overtime = clock.optJSONObject("overtime");
    long now = league.now();
    switch (text(call.body, "action")) {
      case "point": {
        String side = text(call.body, "side"); int delta = call.body.optInt("delta");
        if (!side.equals("a") && !side.equals("b") || Math.abs(delta) != 1) throw new Fail(400, "Movimiento inválido.");
        boolean decided = match.optBoolean("noMoreGames") || score.optInt("winsA") >= 2 || score.optInt("winsB") >= 2;
        if (delta > 0 && (decided || overtime != null && overtime.optBoolean("finished"))) throw new Fail(409, "Ya no se pueden sumar puntos en esta serie.");
        put(score, side, Math.max(0, Math.min(8, score.optInt(side) + delta)));
        if (score.optInt(side) == 8) win(match, side);
        break;
      }
      case "timer":
        if (call.body.optBoolean("running") && !timer.optBoolean("running")) { put(timer, "endsAt", now + timer.optLong("remainingMs")); put(timer, "running", true); put(timer, "started", true); }
        else if (!call.body.optBoolean("running") && timer.optBoolean("running")) { put(timer, "remainingMs", Math.max(0, timer.optLong("endsAt") - now)); put(timer, "running", false); }
        break;
      case "reset-timer":
        put(timer, "running", false); put(timer, "started", false); put(timer, "endsAt", 0);
        put(timer, "remainingMs", match.has("deathmatch") ? match.optJSONObject("deathmatch").optInt("minutes") * 60_000L : GAME_TIME);
        break;
      case "undo-game": {
        JSONArray history = score.optJSONArray("history");
        if (history.length() == 0) throw new Fail(409, "No hay juegos por corregir.");
        JSONObject last = history.optJSONObject(history.length() - 1); history.remove(history.length() - 1);
        String wins = last.optString("winner").equals("a") ? "winsA" : "winsB";
        put(score, wins, score.optInt(wins) - 1); put(score, "a", last.optInt("a")); put(score, "b", last.optInt("b")); put(score, "game", score.optInt("game") - 1);
        put(match, "noMoreGames", false);
        break;
      }
      case "turn":
        if (overtime == null || overtime.optBoolean("finished") || overtime.optInt("turn") >= overtime.optInt("limit")) throw new Fail(409, "No hay turnos adicionales por avanzar.");
        put(overtime, "turn", overtime.optInt("turn") + 1);
        break;
      case "end-turns":
        if (overtime == null) throw new Fail(409, "No hay turnos adicionales en curso.");
        put(overtime, "finished", true);
        break;
      case "game": {
        String side = text(call.body, "side");
        if (overtime == null || !overtime.optBoolean("finished") || !side.equals("a") && !side.equals("b")) throw new Fail(409, "La victoria en turnos se registra al terminar los turnos adicionales.");
        win(match, side);
        break;
      }
      default: throw new Fail(400, "Acción desconocida.");
    }
    bump(match);
    return obj("match", view(league, match), "serverNow", now);
  }

  /** A game won: it goes into the history with both points and the winner, and a new game starts. */
  static void win(JSONObject match, String side) {
    JSONObject score = match.optJSONObject("score"), clock = match.optJSONObject("clock");
    score.optJSONArray("history").put(obj("a", score.optInt("a"), "b", score.optInt("b"), "winner", side));
    String wins = side.equals("a") ? "winsA" : "winsB";
    put(score, wins, score.optInt(wins) + 1); put(score, "a", 0); put(score, "b", 0); put(score, "game", score.optInt("game") + 1);
    // A game finished after the time ran out closes the series: no new game starts.
    if (clock.has("overtime")) { clock.remove("overtime"); put(match, "noMoreGames", true); }
  }

  static List<String> participants(JSONObject event) { List<String> out = new ArrayList<>(); JSONArray p = event.optJSONArray("participants"); for (int i = 0; p != null && i < p.length(); i++) out.add(p.optString(i)); return out; }

  static void join(LeagueServer league, JSONObject event, String userId) {
    if (participants(event).contains(userId)) throw new Fail(409, "Ya estás inscrito en este evento.");
    event.optJSONArray("participants").put(userId);
    if (event.optInt("fee") > 0) league.add("payments", "p", obj("userId", userId, "amount", event.optInt("fee"), "eventId", event.optString("id"), "matchId", "", "status", "pending", "title", event.optString("name"), "startsAt", event.optString("startsAt")));
  }

  static JSONObject roundMatch(LeagueServer league, JSONObject event, String userId, int round) {
    for (JSONObject m : league.rows("matches"))
      if (m.optString("eventId").equals(event.optString("id")) && m.optInt("round") == round && !Arrays.asList("cancelled", "declined").contains(m.optString("status")) && (m.optString("a").equals(userId) || m.optString("b").equals(userId))) return m;
    return null;
  }

  /** Points from the event's validated duels, its official byes (stored confirmed) and its scoring, less active points sanctions, best first. */
  static List<JSONObject> standings(LeagueServer league, JSONObject event) {
    List<JSONObject> rows = new ArrayList<>();
    JSONObject scoring = event.optJSONObject("scoring") == null ? obj("win", 3, "draw", 1, "loss", 0) : event.optJSONObject("scoring");
    for (String id : participants(event)) {
      double points = 0;
      for (JSONObject m : league.rows("matches")) {
        if (!m.optString("eventId").equals(event.optString("id")) || !m.optString("status").equals(m.optBoolean("bye") ? "confirmed" : "validated")) continue;
        boolean a = m.optString("a").equals(id), b = m.optString("b").equals(id);
        if (!a && !b) continue;
        JSONObject result = m.optJSONObject("result");
        int own = result == null ? 0 : result.optInt(a ? "winsA" : "winsB"), theirs = result == null ? 0 : result.optInt(a ? "winsB" : "winsA");
        points += m.optBoolean("bye") || own > theirs ? scoring.optDouble("win", 3) : own == theirs ? scoring.optDouble("draw", 1) : scoring.optDouble("loss", 0);
      }
      for (JSONObject p : league.rows("penalties"))
        if (p.optString("eventId").equals(event.optString("id")) && p.optString("userId").equals(id) && p.optString("kind").equals("points") && p.optString("status").equals("active")) points -= p.optDouble("amount");
      rows.add(obj("id", id, "alias", league.alias(id), "points", points));
    }
    rows.sort((x, y) -> Double.compare(y.optDouble("points"), x.optDouble("points")));
    return rows;
  }

  static JSONObject event(LeagueServer league, JSONObject event) {
    JSONObject view = pick(event, "id", "name", "kind", "system", "startsAt", "dateOnly", "fee", "rounds", "scoring", "winEloMultiplier", "description", "participants", "completed", "awarded", "deletedAt");
    JSONArray standings = new JSONArray();
    for (JSONObject row : standings(league, event)) standings.put(pick(row, "id", "alias"));
    return put(view, "standings", standings);
  }

}
