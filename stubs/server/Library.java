/*
 * Serves card art without a session, then, for signed-in users only, card search, each user's
 * collection and decks; returning null lets the next module try the request. Card search filters
 * by name substring, builder section and exact field values, sorts, and returns up to 60 cards
 * from the offset together with the distinct sets, types, domains and rarities of the whole
 * catalog. A deck save either takes structured entries or parses the text list by headings and "N
 * name" lines, and every save resets the status to pending and stamps updated_at, so a review sent
 * with an older time is refused. Deck views attach each entry's card and a price estimate, marked
 * partial when a card has no reference price.
 */
package server;

import static server.LeagueServer.obj;
import static server.LeagueServer.pick;
import static server.LeagueServer.put;
import static server.LeagueServer.rows;
import static server.LeagueServer.text;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/** Part of the league-server stand-in: the card catalog, collections and decks (no deck-rule engine). */
final class Library implements LeagueServer.Module {
  static final List<String> SECTIONS = Arrays.asList("legend", "champion", "main", "battlefields", "runes", "sideboard");

  @Override public Object handle(LeagueServer league, Call call) throws Exception {
    if (call.is("GET /api/cards/*/art")) {
      JSONObject card = league.find("cards", call.arg(0));
      if (card == null || !card.optBoolean("hasArt")) throw new Fail(404, "Carta sin ilustración.");
      return Files.readAllBytes(Path.of("stubs/server/art.png"));
    }
    if (call.user == null) return null;
    if (call.is("GET /api/cards")) return cards(league, call);
    if (call.is("GET /api/cards/*")) return obj("card", league.need("cards", call.arg(0), "Carta no encontrada."));
    if (call.is("GET /api/collection")) {
      JSONArray cards = new JSONArray();
      for (JSONObject row : league.rows("collection")) if (row.optString("userId").equals(call.uid())) cards.put(collectionRow(league, row));
      return obj("cards", cards);
    }
    if (call.is("POST /api/collection")) {
      JSONObject card = league.need("cards", text(call.body, "cardId"), "Carta no encontrada.");
      int quantity = call.body.optInt("quantity");
      if (quantity < 1 || quantity > 999) throw new Fail(400, "Cantidad inválida.");
      for (JSONObject row : league.rows("collection"))
        if (row.optString("userId").equals(call.uid()) && row.optString("cardId").equals(card.optString("id"))) { put(row, "quantity", row.optInt("quantity") + quantity); return collectionRow(league, row); }
      return collectionRow(league, league.add("collection", "col", obj("userId", call.uid(), "cardId", card.optString("id"), "quantity", quantity)));
    }
    if (call.is("PATCH /api/collection/*") || call.is("DELETE /api/collection/*")) {
      JSONObject row = league.find("collection", call.arg(0));
      if (row == null || !row.optString("userId").equals(call.uid())) throw new Fail(404, "Esa carta no está en tu portafolio.");
      if (call.method.equals("PATCH")) { put(row, "quantity", row.optInt("quantity") + call.body.optInt("delta")); if (row.optInt("quantity") > 0) return collectionRow(league, row); }
      for (JSONObject item : league.rows("items")) if (item.optString("collectionId").equals(row.optString("id")) && item.optString("status").equals("reserved"))
        throw new Fail(409, "Resuelve primero los acuerdos pendientes de esta carta.");
      for (JSONObject item : league.rows("items")) if (item.optString("collectionId").equals(row.optString("id")) && item.optString("status").equals("available")) league.remove("items", item);
      league.remove("collection", row);
      return obj();
    }
    if (call.is("GET /api/decks")) {
      boolean reviewer = call.user.optBoolean("canReviewDecks") || league.admin(call);
      JSONArray decks = new JSONArray();
      for (JSONObject deck : league.rows("decks")) if (reviewer || deck.optString("user_id").equals(call.uid()) || deck.optBoolean("public")) decks.put(deck(league, deck));
      return obj("decks", decks);
    }
    if (call.is("POST /api/decks") || call.is("PATCH /api/decks/*")) {
      JSONObject deck = call.method.equals("POST") ? obj("user_id", call.uid(), "name", "", "legend", "", "list", "", "public", false, "entries", new JSONArray(), "review_note", "") : league.need("decks", call.arg(0), "Mazo no encontrado.");
      if (!deck.optString("user_id").equals(call.uid())) throw new Fail(403, "Solo quien creó el mazo puede editarlo.");
      for (String key : new String[] {"name", "legend", "list"}) if (call.body.has(key)) put(deck, key, key.equals("list") ? call.body.optString(key) : text(call.body, key));
      if (call.body.has("public")) put(deck, "public", call.body.optBoolean("public"));
      if (call.body.has("entries")) put(put(deck, "entries", entries(call.body.optJSONArray("entries"))), "warnings", new JSONArray());
      else if (call.body.has("list")) read(league, deck);
      if (deck.optString("name").isEmpty()) throw new Fail(400, "Escribe el nombre del mazo.");
      put(deck, "status", "pending"); put(deck, "review_note", ""); put(deck, "updated_at", Instant.ofEpochMilli(league.now()).toString());
      if (call.method.equals("POST")) league.add("decks", "d", deck);
      return obj("deck", deck(league, deck));
    }
    if (call.is("POST /api/decks/*/review")) {
      JSONObject deck = league.need("decks", call.arg(0), "Mazo no encontrado.");
      if (!call.user.optBoolean("canReviewDecks") && !league.admin(call)) throw new Fail(403, "Solo jueces y administración revisan mazos.");
      String status = text(call.body, "status");
      if (!status.equals("approved") && !status.equals("rejected")) throw new Fail(400, "Revisión inválida.");
      if (LeagueServer.millis(text(call.body, "updatedAt")) < LeagueServer.millis(deck.optString("updated_at"))) throw new Fail(409, "El mazo cambió desde que lo abriste. Vuelve a revisarlo.");
      put(deck, "status", status); put(deck, "review_note", text(call.body, "note"));
      league.notice(deck.optString("user_id"), status.equals("approved") ? "Mazo aprobado" : "Tu mazo necesita correcciones", deck.optString("name") + (status.equals("approved") ? " está listo para jugar." : ": " + text(call.body, "note")), "deck/" + deck.optString("id"));
      return obj("deck", deck(league, deck));
    }
    return null;
  }

  static JSONArray entries(JSONArray source) {
    List<JSONObject> list = rows(source);
    if (list.size() > 150) throw new Fail(400, "Máximo 150 entradas por mazo.");
    JSONArray out = new JSONArray();
    for (JSONObject e : list) {
      if (!SECTIONS.contains(e.optString("section")) || e.optInt("quantity") < 1 || e.optInt("quantity") > 99) throw new Fail(400, "Revisa las secciones y cantidades del mazo.");
      out.put(pick(e, "section", "name", "cardId", "quantity"));
    }
    return out;
  }

  /** A list with no entries, in the builder's format (section headings, then "N Card name" lines), read into entries; a line that names no card is a warning. */
  static void read(LeagueServer league, JSONObject deck) {
    List<String> headings = Arrays.asList("Legend:", "Champion:", "MainDeck:", "Battlefields:", "Rune Pool:", "Sideboard:");
    JSONArray entries = new JSONArray(), warnings = new JSONArray(); String section = "main"; Pattern entry = Pattern.compile("([1-9][0-9]?) +(.+)");
    for (String line : deck.optString("list").split("\n")) {
      line = line.trim();
      if (headings.contains(line)) { section = SECTIONS.get(headings.indexOf(line)); continue; }
      if (line.isEmpty()) continue;
      Matcher m = entry.matcher(line); JSONObject card = null;
      if (m.matches()) for (JSONObject c : league.rows("cards")) if (c.optString("name").equalsIgnoreCase(m.group(2))) card = c;
      if (card == null) warnings.put("Ninguna carta del catálogo coincide con «" + line + "».");
      else entries.put(obj("section", section, "name", card.optString("name"), "cardId", card.optString("id"), "quantity", Integer.parseInt(m.group(1))));
    }
    put(put(deck, "entries", entries), "warnings", warnings);
  }

  /** The reference price: the first row with a market value, unless a Normal row has one. */
  static Double price(JSONObject card) {
    JSONObject best = null;
    for (JSONObject p : rows(card == null ? null : card.optJSONArray("prices"))) if (!p.isNull("market") && (best == null || p.optString("variant").equals("Normal"))) best = p;
    return best == null ? null : best.optDouble("market");
  }

  static JSONObject collectionRow(LeagueServer league, JSONObject row) {
    JSONObject card = league.find("cards", row.optString("cardId"));
    return obj("id", row.optString("id"), "quantity", row.optInt("quantity"), "data", obj("cardId", card.optString("id"), "name", card.optString("name"), "set", card.optString("set"), "hasArt", card.optBoolean("hasArt"), "prices", card.optJSONArray("prices") == null ? new JSONArray() : card.optJSONArray("prices")));
  }

  static JSONObject deck(LeagueServer league, JSONObject deck) {
    JSONArray entries = new JSONArray(); double total = 0; boolean partial = false;
    for (JSONObject e : rows(deck.optJSONArray("entries"))) {
      JSONObject card = league.find("cards", e.optString("cardId"));
      Double price = price(card);
      if (price == null) partial = true; else total += price * e.optInt("quantity");
      entries.put(put(LeagueServer.copy(e), "card", card == null ? new JSONObject() : card));
    }
    JSONObject view = pick(deck, "id", "user_id", "name", "legend", "list", "public", "status", "review_note", "updated_at");
    return put(put(put(put(view, "alias", league.alias(deck.optString("user_id"))), "entries", entries), "estimate", obj("total", Math.round(total * 100) / 100.0, "partial", partial)), "warnings", deck.has("warnings") ? deck.optJSONArray("warnings") : new JSONArray());
  }

  static Object cards(LeagueServer league, Call call) {
    List<JSONObject> all = league.rows("cards"), found = new ArrayList<>();
    List<String> types = section(call.q("section"));
    String q = call.q("q").toLowerCase(Locale.ROOT);
    for (JSONObject c : all) {
      if (!c.optString("name").toLowerCase(Locale.ROOT).contains(q)) continue;
      if (types != null && !types.contains(c.optString("type"))) continue;
      if (!call.q("set").isEmpty() && !c.optString("set").equals(call.q("set")) || !call.q("type").isEmpty() && !c.optString("type").equals(call.q("type"))) continue;
      if (!call.q("domain").isEmpty() && !c.optString("domain").equals(call.q("domain")) || !call.q("rarity").isEmpty() && !c.optString("rarity").equals(call.q("rarity"))) continue;
      if (!call.q("energy").isEmpty() && !c.optString("energy").equals(call.q("energy"))) continue;
      found.add(c);
    }
    Comparator<JSONObject> byName = Comparator.comparing((JSONObject c) -> c.optString("name"));
    switch (call.q("sort")) {
      case "energy": found.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("energy")).thenComparing(byName)); break;
      case "price-low": found.sort(Comparator.comparing((JSONObject c) -> price(c), Comparator.nullsLast(Comparator.<Double>naturalOrder())).thenComparing(byName)); break;
      case "price-high": found.sort(Comparator.comparing((JSONObject c) -> price(c), Comparator.nullsLast(Comparator.<Double>reverseOrder())).thenComparing(byName)); break;
      default: found.sort(byName);
    }
    int offset = Math.max(0, call.q("offset").isEmpty() ? 0 : Integer.parseInt(call.q("offset")));
    JSONObject reply = obj("total", found.size(), "cards", LeagueServer.array(found.subList(Math.min(offset, found.size()), Math.min(offset + 60, found.size()))));
    for (String key : new String[] {"set", "type", "domain", "rarity"}) { TreeSet<String> values = new TreeSet<>(); for (JSONObject c : all) values.add(c.optString(key)); put(reply, key.equals("rarity") ? "rarities" : key + "s", LeagueServer.array(new ArrayList<>(values))); }
    return reply;
  }

  /** The card types each builder section takes; null means every type. */
  static List<String> section(String key) {
    switch (key) {
      case "legend": return List.of("Leyenda");
      case "champion": return List.of("Campeón");
      case "main": case "sideboard": return List.of("Campeón", "Unidad", "Hechizo", "Equipo");
      case "battlefields": return List.of("Campo de batalla");
      case "runes": return List.of("Runa");
      default: return null;
    }
  }
}
