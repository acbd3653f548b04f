/*
 * Renders the player marketplace: a searchable list of portfolios, one portfolio's cards, forms to
 * create a portfolio, publish collection cards and haggle over trades, plus the trade cards shown
 * inside a chat. show chooses between the list and a single portfolio using app.detail, reading
 * portfolios from app.data, while trades reads app.data's trades and matches them against
 * app.detail. Every write goes through app.mutate or app.run, and each success callback navigates
 * back to the market or chat screen. Prices are sent and read as integer minor units (hundredths),
 * and currency divides them by 100 for display.
 */
package mx.org.solraria.bastionleague;

import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Player market and portfolios. */
final class NativeMarket {
  /**
   * Shown under the market heading, in the create, publish and interest forms, and in the
   * visibility and accept-price confirmations. Any change here reaches every one of those screens.
   */
  static final String DISCLOSURE = "Acuerdo exclusivamente entre jugadores. Ustedes acuerdan precio, pago y entrega; Card Bastion no recibe pagos ni garantiza la operación. La plataforma registra cartas, cantidades, precios publicados y acordados, fechas y confirmaciones para estadísticas privadas de administración, incluyendo análisis de demanda e inventario comercial. Las conversaciones y lugares de encuentro no forman parte de esas estadísticas.";
  /**
   * Shared activity that supplies every view helper used here and the state the screens read:
   * data, detail, content and the current uid.
   */
  final MainActivity app;

  NativeMarket(MainActivity owner) { app = owner; }

  /**
   * Takes an amount in minor units, divides it by 100 and prints it with US grouping and two
   * decimals. For example, 123456 with "MXN" gives "$1,234.56 MXN". The US locale keeps the
   * separators the same whatever the device language.
   */
  static String currency(double minor, String iso) {
    return String.format(java.util.Locale.US, "$%,.2f %s", minor / 100.0, iso);
  }

  /**
   * Detail view for the portfolio whose id equals app.detail. If no portfolio matches, or a
   * matching one belongs to someone else and is inactive, only the header and the back button
   * appear.
   */
  void show() {
    app.heading("Mercado de jugadores", "Ventas y portafolios de la comunidad.");
    app.text(app.content, DISCLOSURE, 12, MainActivity.MUTED);
    app.button(app.content, "Aviso de privacidad ↗", () -> app.web("/app/privacidad.html"));
    app.primary(app.content, "Crear portafolio de venta", this::create);
    app.gap(app.content, 16);
    // An empty detail means the list screen, so the single-portfolio rendering below is skipped.
    if (app.detail.isEmpty()) { overview(); return; }
    app.button(app.content, "← Todos los portafolios", () -> app.navigate("market", "", false));
    for (JSONObject portfolio : MainActivity.rows(MainActivity.arrayOf(app.data, "portfolios"))) {
      if (!MainActivity.stringOf(portfolio, "id").equals(app.detail)) continue;
      boolean mine = MainActivity.stringOf(portfolio, "user_id").equals(app.uid());
      // The owner still sees an inactive portfolio so they can manage it, but other users are
      // filtered out of it.
      if (!mine && !portfolio.optBoolean("active")) continue;
      LinearLayout box = app.card(app.content);
      app.title(box, MainActivity.stringOf(portfolio, "name"), 21);
      app.text(box, MainActivity.stringOf(portfolio, "alias") + " · "
          + (portfolio.optBoolean("public") ? "Público" : "Privado"), 14, MainActivity.CYAN);
      if (!MainActivity.stringOf(portfolio, "expires_at").isEmpty())
        app.text(box, "Vence: " + MainActivity.date(MainActivity.stringOf(portfolio, "expires_at")), 12, MainActivity.MUTED);
      // Filled only by the interest checkboxes of available cards and read by the negotiate
      // button. It lives inside the loop, so each portfolio has its own selection.
      java.util.List<JSONObject> interested = new java.util.ArrayList<>();
      for (JSONObject item : MainActivity.rows(MainActivity.arrayOf(portfolio, "items"))) {
        JSONObject card = MainActivity.objectOf(item, "data");
        if (card.optBoolean("hasArt"))
          app.image(box, "/api/cards/" + MainActivity.enc(MainActivity.stringOf(card, "cardId")) + "/art", 205);
        app.title(box, MainActivity.stringOf(card, "name"), 18);
        app.text(box, item.optInt("quantity") + " copias · "
            + currency(item.optDouble("price"), MainActivity.stringOf(item, "currency"))
            + " · " + MainActivity.status(MainActivity.stringOf(item, "status")), 14, MainActivity.GOLD);
        // Owners get management buttons for every item. Other users get a checkbox only for items
        // whose status is exactly "available", so reserved or other items cannot be selected.
        if (mine) {
          // The label and the PATCH body both come from the status captured at render time. A
          // "reserved" item sends "available", and any other status sends "reserved".
          app.button(box, MainActivity.stringOf(item, "status").equals("reserved")
              ? "Liberar apartado" : "Marcar apartada", () -> app.mutate("PATCH",
              "/api/market/items/" + MainActivity.enc(MainActivity.stringOf(item, "id")),
              MainActivity.obj("status", MainActivity.stringOf(item, "status").equals("reserved")
                  ? "available" : "reserved"), "Estado actualizado", () ->
              app.navigate("market", "", false)));
          // Deletion asks for confirmation first. The prompt text says only the listing is removed
          // and the copies stay in the collection.
          app.button(box, "× Quitar de ventas", () -> app.confirm("Quitar de ventas",
              MainActivity.stringOf(card, "name") + " se retira del portafolio de venta. Las copias se conservan en tu colección.",
              () -> app.mutate("DELETE", "/api/market/items/"
              + MainActivity.enc(MainActivity.stringOf(item, "id")), null,
              "Carta retirada", () -> app.navigate("market", "", false)))).setTextColor(MainActivity.RED);
        } else if (MainActivity.stringOf(item, "status").equals("available")) {
          final CheckBox check = new CheckBox(app);
          check.setText("Me interesa esta carta");
          check.setTextColor(MainActivity.TEXT);
          box.addView(check);
          check.setOnCheckedChangeListener((button, selected) -> {
            // Removes by object identity from the shared list. Each JSONObject is added at most
            // once per check, so toggling back and forth leaves no duplicates.
            if (selected) interested.add(item); else interested.remove(item);
          });
        }
        app.gap(box, 12);
      }
      if (mine) {
        app.button(box, "Publicar varias cartas", () -> publish(portfolio));
        // Visibility changes show DISCLOSURE again and send acknowledged true with the inverted
        // public flag.
        app.button(box, portfolio.optBoolean("public") ? "Hacer privado" : "Hacer público", () -> app.confirm(
            "Visibilidad del portafolio", DISCLOSURE, () -> app.mutate("PATCH",
            "/api/market/portfolios/" + MainActivity.enc(MainActivity.stringOf(portfolio, "id")),
            MainActivity.obj("public", !portfolio.optBoolean("public"), "acknowledged", true),
            "Visibilidad actualizada", () -> app.navigate("market", "", false))));
        // Sends the negation of the current archived flag, so the same button archives or
        // restores.
        app.button(box, portfolio.optBoolean("archived") ? "Restaurar portafolio" : "Archivar portafolio", () -> app.confirm(
            "Actualizar portafolio", "Cambiará la disponibilidad pública de sus cartas.", () -> app.mutate(
            "PATCH", "/api/market/portfolios/" + MainActivity.enc(MainActivity.stringOf(portfolio, "id")),
            MainActivity.obj("archived", !portfolio.optBoolean("archived")), "Portafolio actualizado",
                () -> app.navigate("market", "", false))));
      } else {
        app.primary(box, "Negociar cartas seleccionadas", () -> {
          // Nothing is sent when nothing is ticked; a toast explains instead.
          if (interested.isEmpty()) { app.toast("Selecciona las cartas que te interesan."); return; }
          interest(portfolio, interested);
        });
        // Opens the chat keyed by the seller's user id. trades later uses this same id from
        // app.detail to pick which trades to list.
        app.button(box, "Mensaje al vendedor", () -> app.navigate("chat",
            MainActivity.stringOf(portfolio, "user_id"), true));
      }
    }
  }

  /**
   * Builds the portfolio list once and redraws it on every edit of the search box. The draw
   * closure clears and refills the same list container each time.
   */
  void overview() {
    NativeUi ui = new NativeUi(app);
    EditText search = app.input(app.content, "Buscar vendedor o portafolio", "", InputType.TYPE_CLASS_TEXT);
    LinearLayout list = app.column();
    app.content.addView(list);
    Runnable draw = () -> {
      list.removeAllViews();
      // The lower-cased, trimmed query. An empty query is contained in every label, so all visible
      // portfolios show.
      String needle = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
      int shown = 0;
      for (JSONObject portfolio : MainActivity.rows(MainActivity.arrayOf(app.data, "portfolios"))) {
        boolean mine = MainActivity.stringOf(portfolio, "user_id").equals(app.uid());
        // Same visibility rule as in show: your own portfolios always appear, and others' appear
        // only when active.
        if (!mine && !portfolio.optBoolean("active")) continue;
        // The search matches against the name plus the alias, so typing a seller alias finds all
        // of their portfolios.
        String label = MainActivity.stringOf(portfolio, "name") + " "
            + MainActivity.stringOf(portfolio, "alias");
        if (!label.toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
        shown++;
        LinearLayout box = app.card(list);
        ui.chip(box, mine ? "MI PORTAFOLIO" : MainActivity.stringOf(portfolio, "alias"),
            mine ? MainActivity.PURPLE : MainActivity.CYAN);
        app.gap(box, 10);
        app.title(box, MainActivity.stringOf(portfolio, "name"), 21);
        // Archived takes priority over the public/private label. The count is the raw number of
        // items, not the sum of their quantities.
        app.text(box, MainActivity.arrayOf(portfolio, "items").length() + " cartas · "
            + (portfolio.optBoolean("archived") ? "Archivado" : portfolio.optBoolean("public") ? "Público" : "Privado"),
            12, MainActivity.MUTED);
        LinearLayout art = app.row();
        box.addView(art);
        int pictures = 0;
        // Preview at most three card arts per portfolio
        for (JSONObject item : MainActivity.rows(MainActivity.arrayOf(portfolio, "items"))) {
          JSONObject card = MainActivity.objectOf(item, "data");
          if (!card.optBoolean("hasArt")) continue;
          LinearLayout cell = app.column();
          // Zero width with weight 1 makes the cells share the row equally. With two pictures,
          // each takes half the width.
          LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(0, app.dp(125), 1);
          position.setMargins(app.dp(3), app.dp(10), app.dp(3), app.dp(8));
          art.addView(cell, position);
          app.image(cell, "/api/cards/" + MainActivity.enc(MainActivity.stringOf(card, "cardId")) + "/art", 123);
          // Items without art are skipped before counting, so the three previews are the first
          // three cards that have art, not the first three items.
          if (++pictures == 3) break;
        }
        app.button(box, mine ? "Administrar portafolio" : "Ver cartas y precios",
            () -> app.navigate("market", MainActivity.stringOf(portfolio, "id"), true));
      }
      // Shown when the filter or the data leaves nothing. For example, a query that matches no
      // name or alias gives an empty list with this placeholder.
      if (shown == 0) new NativeLibrary(app).empty(list, "Sin portafolios por aquí", "Crea el tuyo o prueba otra búsqueda.");
    };
    search.addTextChangedListener(app.watch(draw));
    draw.run();
  }

  /**
   * Collects a name, the public flag, an optional lifetime in days and the acknowledgement
   * checkbox, then POSTs them. The server receives the acknowledgement as sent, whether the box is
   * ticked or not.
   */
  void create() {
    LinearLayout form = app.column();
    form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
    EditText name = app.input(form, "Nombre del portafolio", "", InputType.TYPE_CLASS_TEXT);
    CheckBox visible = new CheckBox(app); visible.setText("Público para miembros");
    visible.setTextColor(MainActivity.TEXT); form.addView(visible);
    EditText days = app.input(form, "Días de duración (vacío = permanente)", "", InputType.TYPE_CLASS_NUMBER);
    CheckBox accept = new CheckBox(app); accept.setText("Acepto el aviso de intercambios y uso de datos.");
    accept.setTextColor(MainActivity.TEXT); form.addView(accept);
    app.text(form, DISCLOSURE, 12, MainActivity.MUTED);
    app.showForm("Crear portafolio", form, "Crear", () -> {
      try {
        JSONObject body = MainActivity.obj("name", name.getText().toString(),
            "public", visible.isChecked(), "acknowledged", accept.isChecked());
        // An empty field omits expiresAt. Otherwise days become seconds from now: 7 gives 604800
        // seconds, sent as an ISO-8601 instant.
        if (days.length() > 0) body.put("expiresAt", java.time.Instant.now().plusSeconds(
            Long.parseLong(days.getText().toString()) * 86400).toString());
        app.mutate("POST", "/api/market/portfolios", body, "Portafolio creado",
            () -> app.navigate("market", "", false));
      } catch (Exception error) { app.toast("Escribe una duración válida."); }
    });
  }

  /**
   * Fetches the user's collection first and builds the form only after the response arrives. Each
   * owned card gets a checkbox, a quantity, a price and a currency selector.
   */
  void publish(JSONObject portfolio) {
    app.run(() -> app.api.get("/api/collection"), collection -> {
      LinearLayout form = app.column();
      form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
      // These four lists are appended in lockstep with owned, so index i in every list refers to
      // owned card i. The submit loop relies on that alignment.
      java.util.List<CheckBox> boxes = new java.util.ArrayList<>();
      java.util.List<EditText> quantities = new java.util.ArrayList<>();
      java.util.List<EditText> prices = new java.util.ArrayList<>();
      java.util.List<Spinner> currencies = new java.util.ArrayList<>();
      java.util.List<JSONObject> owned = MainActivity.rows(MainActivity.arrayOf(collection, "cards"));
      for (JSONObject row : owned) {
        JSONObject card = MainActivity.objectOf(row, "data");
        CheckBox check = new CheckBox(app); check.setText(MainActivity.stringOf(card, "name")
            + " · " + row.optInt("quantity") + " copias");
        check.setTextColor(MainActivity.TEXT); form.addView(check); boxes.add(check);
        // The default quantity is 1. The field does not cap it at the owned count shown in the
        // checkbox label.
        quantities.add(app.input(form, "Cantidad para vender", "1", InputType.TYPE_CLASS_NUMBER));
        prices.add(app.input(form, "Precio por copia (vacío = TCGplayer USD)", "",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        Spinner currency = new Spinner(app);
        currency.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item,
            new String[] { "MXN", "USD" }));
        form.addView(currency); currencies.add(currency);
      }
      CheckBox accept = new CheckBox(app); accept.setText("Acepto el aviso de intercambios y uso de datos.");
      accept.setTextColor(MainActivity.TEXT); form.addView(accept);
      app.text(form, DISCLOSURE, 12, MainActivity.MUTED);
      app.showForm("Publicar cartas", form, "Publicar selección", () -> {
        try {
          JSONArray items = new JSONArray();
          // Only ticked rows become items, and unticked rows are skipped even if their fields were
          // edited.
          for (int index = 0; index < owned.size(); index++) {
            if (!boxes.get(index).isChecked()) continue;
            JSONObject item = MainActivity.obj("collectionId",
                MainActivity.stringOf(owned.get(index), "id"),
                "quantity", Integer.parseInt(quantities.get(index).getText().toString()));
            String value = prices.get(index).getText().toString();
            if (!value.isEmpty()) {
              // Converts the typed price to hundredths exactly. "12.5" gives 1250, while "12.345"
              // has a fractional remainder and makes intValueExact throw, so nothing is sent. A
              // blank price omits both price and currency.
              item.put("price", new java.math.BigDecimal(value).movePointRight(2).intValueExact());
              item.put("currency", currencies.get(index).getSelectedItem().toString());
            }
            items.put(item);
          }
          app.mutate("POST", "/api/market/portfolios/"
              + MainActivity.enc(MainActivity.stringOf(portfolio, "id")) + "/items",
              MainActivity.obj("items", items, "acknowledged", accept.isChecked()),
              "Cartas publicadas", () -> app.navigate("market", "", false));
        } catch (Exception error) { app.toast("Revisa las cantidades y precios."); }
      });
    }, false);
  }

  /**
   * Asks how many copies of each selected item to request, prefilled with 1 and labelled with the
   * listed quantity. It then creates a trade and opens the chat with the seller it returns.
   */
  void interest(JSONObject portfolio, java.util.List<JSONObject> items) {
    LinearLayout form = app.column();
    form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
    java.util.List<EditText> quantities = new java.util.ArrayList<>();
    for (JSONObject item : items) quantities.add(app.input(form,
        MainActivity.stringOf(MainActivity.objectOf(item, "data"), "name")
            + " · hasta " + item.optInt("quantity"), "1", InputType.TYPE_CLASS_NUMBER));
    app.text(form, DISCLOSURE, 12, MainActivity.MUTED);
    app.showForm("Abrir negociación", form, "Contactar", () -> {
      try {
        JSONArray selected = new JSONArray();
        // quantities is aligned with items by index, so each id is paired with the number typed in
        // its own field.
        for (int index = 0; index < items.size(); index++) selected.put(MainActivity.obj(
            "id", MainActivity.stringOf(items.get(index), "id"),
            "quantity", Integer.parseInt(quantities.get(index).getText().toString())));
        // Unlike the other forms, this one has no checkbox, and acknowledged is always true
        // because DISCLOSURE is shown in the form.
        app.run(() -> app.api.request("POST", "/api/market/trades", MainActivity.obj(
            "portfolioId", MainActivity.stringOf(portfolio, "id"), "items", selected,
            "acknowledged", true)), trade -> app.navigate("chat",
                MainActivity.stringOf(trade, "seller"), true), true);
      } catch (Exception error) { app.toast("Revisa las cantidades."); }
    });
  }

  /**
   * Adds one card per trade in app.data where the chat partner in app.detail is either the seller
   * or the buyer. Buttons depend on the status: proposals while negotiating, confirmations once
   * accepted, and cancelling while nothing is confirmed.
   */
  void trades(LinearLayout chat) {
    for (JSONObject trade : MainActivity.rows(MainActivity.arrayOf(app.data, "trades"))) {
      if (!MainActivity.stringOf(trade, "seller").equals(app.detail)
          && !MainActivity.stringOf(trade, "buyer").equals(app.detail)) continue;
      LinearLayout box = app.card(chat);
      app.title(box, "Negociación de cartas", 18);
      for (JSONObject item : MainActivity.rows(MainActivity.arrayOf(trade, "items")))
        app.text(box, item.optInt("quantity") + " × " + MainActivity.stringOf(item, "name"),
            14, MainActivity.TEXT);
      String status = MainActivity.stringOf(trade, "status");
      String id = MainActivity.stringOf(trade, "id");
      String currency = MainActivity.stringOf(trade, "currency");
      String label;
      switch (status) {
        case "accepted": label = "Precio acordado"; break;
        case "completed": label = "Entrega confirmada"; break;
        case "negotiating": label = "En negociación"; break;
        case "cancelled": label = "Cancelada"; break;
        // Unknown statuses are shown with their raw value instead of a Spanish label.
        default: label = status; break;
      }
      // After agreement the agreed total is shown, and otherwise the asking total. A "negotiating"
      // trade with asking_total 4500 and USD shows "En negociación · $45.00 USD".
      app.text(box, label + " · "
          + currency(trade.optDouble(status.equals("accepted") || status.equals("completed")
              ? "agreed_total" : "asking_total"), currency), 16, MainActivity.GOLD);
      JSONObject offer = MainActivity.objectOf(trade, "proposal");
      if (status.equals("negotiating")) {
        app.button(box, "Proponer precio / regatear", () -> offer(trade));
        // A proposal can be accepted only when one exists and was made by the other party, so
        // nobody accepts their own offer.
        if (!MainActivity.stringOf(offer, "id").isEmpty()
            && !MainActivity.stringOf(offer, "actor").equals(app.uid()))
          app.button(box, "Aceptar " + currency(offer.optDouble("total"), currency), () -> app.confirm(
              "Aceptar precio", DISCLOSURE + "\nAceptar aparta las cartas; confirma pago y entrega después.",
              () -> app.mutate("POST", "/api/market/trades/" + MainActivity.enc(id) + "/respond",
                  MainActivity.obj("offerId", MainActivity.stringOf(offer, "id"), "accept", true),
                  "Precio aceptado", () -> app.navigate("chat", app.detail, false))));
      }
      if (status.equals("accepted")) {
        // This checks for the whole quoted user id in the serialized confirmations array, not
        // against a specific field. It decides between the confirm and unconfirm endpoints.
        boolean confirmed = MainActivity.arrayOf(trade, "confirmations").toString().contains("\"" + app.uid() + "\"");
        app.button(box, confirmed ? "Retirar mi confirmación" : "Confirmar pago y entrega", () -> app.confirm(
            "Confirmar operación", confirmed ? "Retira tu confirmación para corregir un error."
            : "Confirma únicamente si ya hubo pago y entrega. La operación se cierra cuando ambos lo confirmen.",
            () -> app.mutate("POST", "/api/market/trades/" + MainActivity.enc(id)
                + (confirmed ? "/unconfirm" : "/complete"), MainActivity.obj("confirmed", true),
                "Confirmación registrada", () -> app.navigate("chat", app.detail, false))));
      }
      // Cancelling is offered only while no confirmation has been recorded. Once either side
      // confirms, the only way back is unconfirming first.
      if ((status.equals("negotiating") || status.equals("accepted"))
          && MainActivity.arrayOf(trade, "confirmations").length() == 0)
        app.button(box, "Cancelar negociación", () -> app.confirm("Cancelar negociación",
            "Se liberarán los apartados de este acuerdo.", () -> app.mutate("POST",
            "/api/market/trades/" + MainActivity.enc(id) + "/cancel", MainActivity.obj(),
            "Negociación cancelada", () -> app.navigate("chat", app.detail, false))));
    }
  }

  /**
   * Price-proposal form prefilled with the current asking total in major units. The quick spinner
   * can overwrite it with a discounted value before sending.
   */
  void offer(JSONObject trade) {
    LinearLayout form = app.column();
    form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
    EditText price = app.input(form, "Precio total en " + MainActivity.stringOf(trade, "currency"),
        String.format(java.util.Locale.US, "%.2f", trade.optDouble("asking_total") / 100.0),
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    Spinner quick = new Spinner(app);
    quick.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item,
        new String[] { "Precio personalizado", "−5%", "−10%", "−15%", "−20%" }));
    form.addView(quick);
    // Each quick option takes another 5% off the asking total
    quick.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
      // Position 0 leaves the field untouched, which also covers the spinner's initial selection.
      // For an asking_total of 10000, position 2 gives 10000 × 0.9 = 9000, then 9000 / 100, so the
      // field shows "90.00".
      public void onItemSelected(android.widget.AdapterView<?> parent, View view,
          int position, long value) { if (position > 0) price.setText(String.format(
          java.util.Locale.US, "%.2f", Math.round(trade.optDouble("asking_total")
              * (1 - position * .05)) / 100.0)); }
      public void onNothingSelected(android.widget.AdapterView<?> parent) {}
    });
    app.showForm("Proponer precio", form, "Enviar propuesta", () -> {
      try {
        // Same exact conversion to hundredths as in publish. More than two decimals, text or an
        // int overflow all throw and end in the toast.
        int total = new java.math.BigDecimal(price.getText().toString()).movePointRight(2).intValueExact();
        app.mutate("POST", "/api/market/trades/" + MainActivity.enc(MainActivity.stringOf(trade, "id"))
            + "/offer", MainActivity.obj("total", total), "Propuesta enviada", () -> app.navigate("chat", app.detail, false));
      } catch (Exception error) { app.toast("Escribe un precio válido."); }
    });
  }

}
