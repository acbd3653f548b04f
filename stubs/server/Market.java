package server;

import static server.LeagueServer.iso;
import static server.LeagueServer.millis;
import static server.LeagueServer.obj;
import static server.LeagueServer.pick;
import static server.LeagueServer.put;
import static server.LeagueServer.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/** Part of the league-server stand-in: the players' market and trades, the wallet, redemptions and payments. */
final class Market implements LeagueServer.Module {
  static final List<String> HOLDING = Arrays.asList("pending", "offered", "accepted", "deferred");

  @Override public Object handle(LeagueServer league, Call call) {
    if (call.user == null) return null;
    if (call.is("GET /api/market/portfolios")) {
      JSONArray out = new JSONArray();
      for (JSONObject p : league.rows("portfolios")) if ((p.optString("user_id").equals(call.uid()) || active(league, p)) && (call.q("id").isEmpty() || p.optString("id").equals(call.q("id")))) out.put(portfolio(league, p));
      return obj("portfolios", out);
    }
    if (call.is("POST /api/market/portfolios")) {
      acknowledged(call.body);
      if (text(call.body, "name").isEmpty()) throw new Fail(400, "Escribe el nombre del portafolio.");
      return portfolio(league, league.add("portfolios", "pf", obj("user_id", call.uid(), "name", text(call.body, "name"), "public", call.body.optBoolean("public"), "archived", false, "expires_at", text(call.body, "expiresAt"))));
    }
    if (call.is("PATCH /api/market/portfolios/*") || call.is("POST /api/market/portfolios/*/items")) {
      JSONObject p = league.need("portfolios", call.arg(0), "Portafolio no encontrado.");
      if (!p.optString("user_id").equals(call.uid())) throw new Fail(403, "Solo quien creó el portafolio puede cambiarlo.");
      if (call.method.equals("PATCH")) {
        if (call.body.has("public")) { acknowledged(call.body); put(p, "public", call.body.optBoolean("public")); }
        if (call.body.has("archived")) put(p, "archived", call.body.optBoolean("archived"));
        return portfolio(league, p);
      }
      acknowledged(call.body);
      List<JSONObject> items = LeagueServer.rows(call.body.optJSONArray("items"));
      if (items.isEmpty()) throw new Fail(400, "Selecciona al menos una carta.");
      List<JSONObject> added = new ArrayList<>();
      for (JSONObject item : items) {
        JSONObject row = league.find("collection", text(item, "collectionId"));
        if (row == null || !row.optString("userId").equals(call.uid())) throw new Fail(400, "Solo puedes publicar cartas de tu portafolio.");
        JSONObject card = league.find("cards", row.optString("cardId"));
        if (item.optInt("quantity") < 1 || item.optInt("quantity") > row.optInt("quantity")) throw new Fail(400, "No puedes publicar más copias de " + card.optString("name") + " de las que tienes.");
        Double reference = Library.price(card);
        if (!item.has("price") && reference == null) throw new Fail(400, card.optString("name") + " no tiene precio de referencia: escribe un precio.");
        String currency = item.has("price") ? text(item, "currency") : "USD";
        if (!currency.equals("MXN") && !currency.equals("USD") || item.optInt("price", 0) < 0) throw new Fail(400, "Revisa precio y moneda.");
        added.add(obj("portfolioId", p.optString("id"), "collectionId", row.optString("id"), "cardId", card.optString("id"), "quantity", item.optInt("quantity"), "price", item.has("price") ? item.optInt("price") : (int) Math.round(reference * 100), "currency", currency, "status", "available"));
      }
      for (JSONObject item : added) league.add("items", "it", item);
      return portfolio(league, p);
    }
    if (call.is("PATCH /api/market/items/*") || call.is("DELETE /api/market/items/*")) {
      JSONObject item = league.need("items", call.arg(0), "Carta no encontrada en ventas.");
      if (!league.find("portfolios", item.optString("portfolioId")).optString("user_id").equals(call.uid())) throw new Fail(403, "Solo el vendedor cambia sus cartas.");
      if (call.method.equals("DELETE")) { league.remove("items", item); return obj(); }
      String status = text(call.body, "status");
      if (!status.equals("available") && !status.equals("reserved") || item.optString("status").equals("sold")) throw new Fail(400, "Estado inválido.");
      put(item, "status", status);
      return item(league, item);
    }
    if (call.is("GET /api/market/trades")) {
      JSONArray out = new JSONArray();
      for (JSONObject t : league.rows("trades")) if (party(call, t)) out.put(trade(t));
      return obj("trades", out);
    }
    if (call.is("POST /api/market/trades")) {
      acknowledged(call.body);
      JSONObject p = league.need("portfolios", text(call.body, "portfolioId"), "Portafolio no encontrado.");
      if (p.optString("user_id").equals(call.uid())) throw new Fail(400, "No puedes negociar tu propio portafolio.");
      if (!active(league, p)) throw new Fail(409, "Este portafolio ya no está disponible.");
      JSONArray items = new JSONArray(); String currency = null; long asking = 0;
      for (JSONObject wanted : LeagueServer.rows(call.body.optJSONArray("items"))) {
        JSONObject item = league.find("items", text(wanted, "id"));
        if (item == null || !item.optString("portfolioId").equals(p.optString("id")) || !item.optString("status").equals("available")) throw new Fail(409, "Una de las cartas ya no está en venta.");
        if (wanted.optInt("quantity") < 1 || wanted.optInt("quantity") > item.optInt("quantity")) throw new Fail(400, "Revisa las cantidades.");
        if (currency != null && !currency.equals(item.optString("currency"))) throw new Fail(400, "Negocia cartas de una sola moneda a la vez.");
        currency = item.optString("currency"); asking += (long) item.optInt("price") * wanted.optInt("quantity");
        items.put(obj("id", item.optString("id"), "quantity", wanted.optInt("quantity"), "name", league.find("cards", item.optString("cardId")).optString("name")));
      }
      if (items.length() == 0) throw new Fail(400, "Selecciona las cartas que te interesan.");
      JSONObject t = league.add("trades", "t", obj("seller", p.optString("user_id"), "buyer", call.uid(), "items", items, "status", "negotiating", "currency", currency, "asking_total", asking, "agreed_total", 0, "proposal", obj(), "confirmations", new JSONArray(), "createdAt", iso(league.now())));
      league.notice(p.optString("user_id"), "Nueva negociación", call.user.optString("alias") + " quiere negociar cartas de " + p.optString("name") + ".", "chat/" + call.uid());
      return trade(t);
    }
    if (call.is("POST /api/market/trades/*/*")) return tradeAction(league, call, league.need("trades", call.arg(0), "Negociación no encontrada."), call.arg(1));
    if (call.is("POST /api/redemptions")) {
      int amount = call.body.optInt("amount");
      if (amount <= 0) throw new Fail(400, "Escribe un importe válido.");
      if (text(call.body, "description").isEmpty()) throw new Fail(400, "Escribe el producto a canjear.");
      if (!Arrays.asList("expansion", "snacks", "drinks").contains(text(call.body, "category"))) throw new Fail(400, "Elige una categoría.");
      if (amount > wallet(league, call.uid()).optLong("available")) throw new Fail(400, "Tu crédito disponible no alcanza para este canje.");
      league.add("redemptions", "r", obj("userId", call.uid(), "amount", amount, "category", text(call.body, "category"), "description", text(call.body, "description"), "status", "pending"));
      return wallet(league, call.uid());
    }
    if (call.is("POST /api/stock-exceptions")) {
      int amount = call.body.optInt("amount");
      if (text(call.body, "product").isEmpty()) throw new Fail(400, "Escribe el producto agotado.");
      if (amount <= 0 || amount > wallet(league, call.uid()).optLong("available")) throw new Fail(400, "El importe debe ser positivo y no mayor a tu crédito disponible.");
      league.add("stockExceptions", "x", obj("userId", call.uid(), "product", text(call.body, "product"), "amount", amount, "status", "pending", "note", ""));
      return wallet(league, call.uid());
    }
    if (call.is("POST /api/stock-exceptions/*/respond")) {
      JSONObject x = league.find("stockExceptions", call.arg(0));
      if (x == null || !x.optString("userId").equals(call.uid())) throw new Fail(404, "Solicitud no encontrada.");
      if (!x.optString("status").equals("offered")) throw new Fail(409, "Esta solicitud no tiene una alternativa por responder.");
      // Accepting the next expansion leaves the request waiting for it.
      put(x, "status", !call.body.optBoolean("accept") ? "rejected" : x.optString("kind").equals("next-expansion") ? "deferred" : "accepted");
      return wallet(league, call.uid());
    }
    if (call.is("POST /api/payments/*/cancel")) {
      JSONObject p = league.find("payments", call.arg(0));
      if (p == null || !p.optString("userId").equals(call.uid()) || !p.optString("status").equals("pending")) throw new Fail(404, "Pago pendiente no encontrado.");
      String reason = cancelReason(league, p);
      if (!reason.isEmpty()) throw new Fail(409, reason);
      put(p, "status", "cancelled");
      JSONObject event = league.find("events", p.optString("eventId")), match = league.find("matches", p.optString("matchId"));
      if (event != null) { JSONArray kept = new JSONArray(); for (String id : Play.participants(event)) if (!id.equals(call.uid())) kept.put(id); put(event, "participants", kept); }
      if (match != null) Play.cancel(league, match);
      return obj();
    }
    return null;
  }

  static void acknowledged(JSONObject body) { if (!body.optBoolean("acknowledged")) throw new Fail(400, "Acepta el aviso de intercambios y uso de datos para continuar."); }

  static boolean active(LeagueServer league, JSONObject p) { return p.optBoolean("public") && !p.optBoolean("archived") && (p.optString("expires_at").isEmpty() || millis(p.optString("expires_at")) > league.now()); }

  static boolean party(Call call, JSONObject t) { return t.optString("seller").equals(call.uid()) || t.optString("buyer").equals(call.uid()); }

  static JSONObject item(LeagueServer league, JSONObject item) {
    JSONObject card = league.find("cards", item.optString("cardId"));
    return put(pick(item, "id", "quantity", "price", "currency", "status"), "data", obj("cardId", card.optString("id"), "name", card.optString("name"), "hasArt", card.optBoolean("hasArt")));
  }

  static JSONObject portfolio(LeagueServer league, JSONObject p) {
    JSONArray items = new JSONArray();
    for (JSONObject item : league.rows("items")) if (item.optString("portfolioId").equals(p.optString("id"))) items.put(item(league, item));
    return put(put(put(pick(p, "id", "user_id", "name", "public", "archived", "expires_at"), "alias", league.alias(p.optString("user_id"))), "active", active(league, p)), "items", items);
  }

  static JSONObject trade(JSONObject t) { return pick(t, "id", "seller", "buyer", "items", "status", "currency", "asking_total", "agreed_total", "proposal", "confirmations"); }

  Object tradeAction(LeagueServer league, Call call, JSONObject t, String action) {
    if (!party(call, t)) throw new Fail(403, "Solo el vendedor y el comprador participan en esta negociación.");
    String status = t.optString("status");
    JSONArray confirmations = t.optJSONArray("confirmations");
    switch (action) {
      case "offer":
        if (!status.equals("negotiating")) throw new Fail(409, "La negociación ya no admite propuestas.");
        if (call.body.optInt("total", -1) < 0) throw new Fail(400, "Escribe un precio válido.");
        put(t, "proposal", obj("id", league.next("o"), "actor", call.uid(), "total", call.body.optInt("total")));
        break;
      case "respond": {
        JSONObject proposal = t.optJSONObject("proposal");
        if (!status.equals("negotiating") || !proposal.optString("id").equals(text(call.body, "offerId"))) throw new Fail(409, "La propuesta cambió. Revisa la más reciente.");
        if (proposal.optString("actor").equals(call.uid())) throw new Fail(403, "Solo la otra parte puede aceptar esta propuesta.");
        if (call.body.optBoolean("accept")) { put(t, "status", "accepted"); put(t, "agreed_total", proposal.optInt("total")); items(league, t, "reserved"); }
        else put(t, "proposal", obj());
        break;
      }
      case "complete":
        if (!status.equals("accepted")) throw new Fail(409, "Primero acuerden el precio.");
        if (!confirmations.toString().contains("\"" + call.uid() + "\"")) confirmations.put(call.uid());
        if (confirmations.length() == 2) {
          put(t, "status", "completed"); put(t, "completedAt", iso(league.now()));
          for (JSONObject line : LeagueServer.rows(t.optJSONArray("items"))) {
            JSONObject item = league.find("items", line.optString("id"));
            if (item == null) continue;
            int left = item.optInt("quantity") - line.optInt("quantity");
            if (left > 0) { put(item, "quantity", left); put(item, "status", "available"); } else put(item, "status", "sold");
          }
        }
        break;
      case "unconfirm": {
        if (!status.equals("accepted")) throw new Fail(409, "La operación ya se cerró.");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < confirmations.length(); i++) if (!confirmations.optString(i).equals(call.uid())) kept.put(confirmations.optString(i));
        put(t, "confirmations", kept);
        break;
      }
      case "cancel":
        if (!status.equals("negotiating") && !status.equals("accepted")) throw new Fail(409, "La negociación ya terminó.");
        if (confirmations.length() > 0) throw new Fail(409, "Ya hay una confirmación: retírala antes de cancelar.");
        if (status.equals("accepted")) items(league, t, "available");
        put(t, "status", "cancelled");
        break;
      default: return null;
    }
    return trade(t);
  }

  static void items(LeagueServer league, JSONObject t, String status) {
    for (JSONObject line : LeagueServer.rows(t.optJSONArray("items"))) { JSONObject item = league.find("items", line.optString("id")); if (item != null) put(item, "status", status); }
  }

  /** Amounts in cents: lots minus what requests hold and what was spent; lots are used up by expiry, ordinary credit first. */
  static JSONObject wallet(LeagueServer league, String uid) {
    long held = 0, spent = 0, total = 0;
    for (JSONObject r : league.rows("redemptions")) if (r.optString("userId").equals(uid)) { if (r.optString("status").equals("pending")) held += r.optLong("amount"); if (r.optString("status").equals("confirmed")) spent += r.optLong("amount"); }
    JSONArray exceptions = new JSONArray();
    for (JSONObject x : league.rows("stockExceptions")) if (x.optString("userId").equals(uid)) {
      if (HOLDING.contains(x.optString("status"))) held += x.optLong("amount");
      if (x.optString("status").equals("completed")) spent += x.optLong("amount");
      exceptions.put(pick(x, "id", "product", "amount", "status", "note"));
    }
    List<JSONObject> lots = new ArrayList<>();
    for (JSONObject lot : league.rows("lots")) if (lot.optString("userId").equals(uid) && millis(lot.optString("expiresAt")) > league.now()) { lots.add(lot); total += lot.optLong("amount"); }
    lots.sort(Comparator.comparing((JSONObject l) -> l.optBoolean("restricted")).thenComparing(l -> l.optString("expiresAt")));
    long used = held + spent; String expires = "";
    JSONArray available = new JSONArray(), ledger = new JSONArray();
    for (JSONObject lot : lots) {
      long left = Math.max(0, lot.optLong("amount") - used); used = Math.max(0, used - lot.optLong("amount"));
      available.put(obj("amount", left, "expansion", lot.optString("expansion"), "expiresAt", lot.optString("expiresAt"), "restricted", lot.optBoolean("restricted")));
      if (left > 0 && (expires.isEmpty() || lot.optString("expiresAt").compareTo(expires) < 0)) expires = lot.optString("expiresAt");
    }
    List<JSONObject> history = new ArrayList<>();
    for (JSONObject lot : league.rows("lots")) if (lot.optString("userId").equals(uid)) history.add(0, pick(lot, "amount", "source", "createdAt", "expiresAt"));
    for (JSONObject entry : history) ledger.put(entry);
    return obj("available", total - held - spent, "held", held, "spent", spent, "expiresAt", expires, "availableLots", available, "exceptions", exceptions, "ledger", ledger);
  }

  static String cancelReason(LeagueServer league, JSONObject p) {
    JSONObject event = league.find("events", p.optString("eventId")), match = league.find("matches", p.optString("matchId"));
    if (event != null && (millis(event.optString("startsAt")) <= league.now() || event.optBoolean("completed"))) return "El evento ya comenzó: habla con la tienda para cualquier ajuste.";
    if (match != null && !Arrays.asList("requested", "accepted", "confirmed").contains(match.optString("status"))) return "El duelo ya comenzó: habla con la tienda para cualquier ajuste.";
    return "";
  }

  static JSONArray pendingPayments(LeagueServer league, String uid) {
    JSONArray out = new JSONArray();
    for (JSONObject p : league.rows("payments")) if (p.optString("userId").equals(uid) && p.optString("status").equals("pending")) {
      String reason = cancelReason(league, p);
      out.put(put(put(pick(p, "id", "title", "amount", "startsAt"), "canCancel", reason.isEmpty()), "cancelReason", reason));
    }
    return out;
  }
}
