/*
 * Builds the league's native admin screens: a tab strip, a summary with shortcuts, a market
 * statistics dialog, stock exception handling, player management, Nexus award ordering, season
 * close, penalties and deck assignment. Most methods read the JSON snapshot in app.data (some read
 * app.me) and add cards and buttons to app.content. Buttons open forms through app.showForm or
 * app.confirm, and submitting hands an HTTP method, an encoded path, a JSON body and a success
 * message to admin.action. Switching tabs stores the tab name in app.adminTab and calls
 * app.render, so the tab methods draw during that render pass. Server reads go through app.run
 * with app.api.get, and their results are shown as new forms or dialogs.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the activity together with one NativeAdmin and one NativeUi, both built from the same
 * owner, which every screen method below shares.
 */
final class NativeAdminTools {
  final MainActivity app;
  final NativeAdmin admin;
  final NativeUi ui;
  NativeAdminTools(MainActivity owner) {
    app = owner;
    admin = new NativeAdmin(owner);
    ui = new NativeUi(owner);
  }

  /**
   * Draws one horizontally scrollable row of tab buttons; a tap stores that name as the current
   * tab and re-renders, and the button matching app.adminTab is tinted cyan to mark it selected.
   */
  void tabs() {
    HorizontalScrollView scroll = new HorizontalScrollView(app);
    scroll.setHorizontalScrollBarEnabled(false);
    LinearLayout row = app.row();
    scroll.addView(row);
    app.content.addView(scroll);
    // These labels are also the stored tab keys, so open() callers must pass exactly one of them,
    // for example open("Pagos").
    String[] tabs = {"Resumen", "Pagos", "Eventos", "Duelos", "Jugadores", "Cierre"};
    for (String name : tabs) {
      Button tab = app.button(row, name, () -> {
        app.adminTab = name;
        app.render();
      });
      // Width wraps the label while height is fixed at 45dp; the right margin spaces the buttons
      // and the bottom margin separates the strip from the content below.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, app.dp(45));
      params.setMargins(0, 0, app.dp(8), app.dp(16));
      tab.setLayoutParams(params);
      if (app.adminTab.equals(name)) tab.setTextColor(MainActivity.CYAN);
    }
  }

  /**
   * Renders the summary tab: mail queue counts first, then shortcuts whose titles embed counts
   * computed by scanning payments and matches in app.data.
   */
  void overview() {
    JSONObject mail = MainActivity.o(app.data, "mail");
    LinearLayout mailPanel = app.card(app.content);
    app.title(mailPanel, "Correo de la liga", 18);
    // The line turns gold as soon as any mail failed; with 3 pending and 1 failed it reads "3
    // pendientes · 1 fallidos" in gold, and with 0 failed it is cyan.
    app.text(mailPanel, mail.optInt("pending") + " pendientes · " + mail.optInt("failed")
        + " fallidos", 14, mail.optInt("failed") > 0 ? MainActivity.GOLD : MainActivity.CYAN);
    app.text(mailPanel, "Los jugadores sin confirmar pueden reenviar el enlace o recuperar su cuenta. Aceptado por el proveedor no garantiza entrega en bandeja.", 12, MainActivity.MUTED);

    // Counts only payments whose status is exactly "pending"; the total feeds the payments
    // shortcut title.
    int pending = 0;
    for (JSONObject p : MainActivity.rows(MainActivity.a(app.data, "payments"))) {
      if (MainActivity.s(p, "status").equals("pending")) pending++;
    }
    int active = 0;
    // A match counts as active only for the five listed statuses; any other status, including an
    // empty one, is not counted.
    for (JSONObject m : MainActivity.rows(MainActivity.a(app.data, "matches"))) {
      if (Arrays.asList("accepted", "confirmed", "playing", "reported", "disputed")
          .contains(MainActivity.s(m, "status"))) active++;
    }

    // Each tab shortcut goes through open(), which behaves exactly like tapping that tab in the
    // strip.
    ui.shortcut(app.content, "wallet", pending + " pagos por confirmar",
        "Cobros y entregas de producto", () -> open("Pagos"));
    ui.shortcut(app.content, "calendar", "Organiza tus eventos",
        "Nexus, Día libre, Skirmish y pre release", () -> open("Eventos"));
    ui.shortcut(app.content, "matches", active + " duelos activos",
        "Mesas, pareos, marcadores y resultados", () -> open("Duelos"));
    ui.shortcut(app.content, "players", "Jugadores y jueces",
        "Invitaciones y revisión de mazos", () -> open("Jugadores"));
    ui.shortcut(app.content, "ranking", "Cierre y premios",
        "Finalistas, mazos bloqueados y premiación", () -> open("Cierre"));
    // The market shortcut opens the statistics dialog instead of switching tabs.
    ui.shortcut(app.content, "market", "Estadísticas del mercado",
        "Cartas, cantidades y operaciones confirmadas", this::stats);
    app.button(app.content, "Actualizar datos", admin::refresh);
  }

  void open(String tab) {
    app.adminTab = tab;
    app.render();
  }

  /**
   * Fetches market statistics and, on success, builds a form with the period, operation and copy
   * totals, currency totals, a note and one card per traded card, then shows it in a dialog.
   */
  void stats() {
    app.run(() -> app.api.get("/api/admin/market/stats"), data -> {
      LinearLayout form = admin.form();
      app.title(form, "Mercado de jugadores", 22);
      app.text(form, MainActivity.s(data, "from") + " → " + MainActivity.s(data, "to"), 12, MainActivity.MUTED);
      app.text(form, data.optInt("operations") + " operaciones · " + data.optInt("copies") + " copias",
          17, MainActivity.CYAN);
      JSONObject totals = MainActivity.o(data, "totals");
      // Totals are kept per currency and shown side by side; the two amounts are never converted
      // or summed.
      app.text(form, NativeMarket.currency(totals.optDouble("MXN"), "MXN") + " / "
          + NativeMarket.currency(totals.optDouble("USD"), "USD"), 14, MainActivity.GOLD);
      app.text(form, MainActivity.s(data, "note"), 12, MainActivity.MUTED);
      for (JSONObject row : MainActivity.rows(MainActivity.a(data, "cards"))) {
        LinearLayout entry = app.card(form);
        app.title(entry, MainActivity.s(row, "name"), 16);
        app.text(entry, row.optInt("copies") + " copias · " + row.optInt("operations") + " operaciones",
            12, MainActivity.CYAN);
        app.text(entry, "Última: " + MainActivity.date(MainActivity.s(row, "lastAt")), 11, MainActivity.MUTED);
      }
      // Wrapping the form in a ScrollView lets a long card list scroll inside the dialog instead
      // of being cut off.
      ScrollView page = new ScrollView(app);
      page.addView(form);
      new AlertDialog.Builder(app).setTitle("Estadísticas privadas").setView(page)
          .setPositiveButton("Cerrar", null).show();
    }, false);
  }

  /**
   * Lists stock exception requests with status pending, accepted or deferred and skips every other
   * status; each card gets one button whose action depends on that status.
   */
  void stockExceptions() {
    for (JSONObject request : MainActivity.rows(MainActivity.a(app.data, "stockExceptions"))) {
      String status = MainActivity.s(request, "status");
      if (!Arrays.asList("pending", "accepted", "deferred").contains(status)) continue;
      LinearLayout entry = app.card(app.content);
      app.title(entry, "Producto agotado · " + admin.adminName(MainActivity.s(request, "userId")), 17);
      app.text(entry, MainActivity.s(request, "product") + " · " + MainActivity.money(request.optDouble("amount")),
          13, MainActivity.GOLD);
      // A pending request gets a proposal form, while accepted or deferred ones get a completion
      // form; the action is chosen once, when the card is drawn.
      Runnable action = status.equals("pending") ? () -> {
        LinearLayout form = admin.form();
        Spinner alternative = admin.select(form, "Alternativa",
            new String[] {"Siguiente expansión", "Otro producto", "Rechazar solicitud"});
        EditText note = app.input(form, "Propuesta y motivo", "", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.showForm("Falta de producto", form, "Enviar", () -> admin.action("POST",
            "/api/admin/stock-exceptions/" + MainActivity.enc(MainActivity.s(request, "id")) + "/offer",
            MainActivity.obj("kind", new String[] {"next-expansion", "other-product", "rejected"}[
                alternative.getSelectedItemPosition()], "note", note.getText().toString()),
            "Propuesta enviada"));
      } : () -> {
        LinearLayout form = admin.form();
        // The expansion field is prefilled from the current season in app.me and can be edited
        // before confirming.
        EditText expansion = app.input(form, "Expansión recibida", MainActivity.s(MainActivity.o(app.me, "season"), "expansion"), InputType.TYPE_CLASS_TEXT);
        app.text(form, "Confirma la entrega o llegada del producto acordado con el jugador.", 13, MainActivity.MUTED);
        app.showForm("Completar alternativa", form, "Confirmar", () -> admin.action("POST",
            "/api/admin/stock-exceptions/" + MainActivity.enc(MainActivity.s(request, "id")) + "/complete",
            MainActivity.obj("expansion", expansion.getText().toString()), "Alternativa completada"));
      };
      app.button(entry, status.equals("pending") ? "Proponer alternativa"
          : "Confirmar entrega / llegada de expansión", action);
    }
  }

  /**
   * Adds the invite and deck review buttons, then one card per user whose role is "player"; every
   * other role is skipped.
   */
  void players() {
    app.primary(app.content, "Invitar jugador por correo", admin::invite);
    app.button(app.content, "Revisar mazos", () -> app.navigate("decks", "", true));
    app.gap(app.content, 18);
    for (JSONObject user : MainActivity.rows(MainActivity.a(app.data, "users"))) {
      if (!MainActivity.s(user, "role").equals("player")) continue;
      LinearLayout p = app.card(app.content);
      app.title(p, MainActivity.s(user, "alias"), 18);
      app.text(p, user.optBoolean("verified") ? "Cuenta verificada" : "Activación pendiente", 12,
          user.optBoolean("verified") ? MainActivity.CYAN : MainActivity.GOLD);
      // Verified players get the judge permission toggle, and unverified ones get only the resend
      // invitation button.
      if (user.optBoolean("verified")) {
        app.button(p, user.optBoolean("canReviewDecks") ? "Retirar permiso de juez"
                : "Habilitar revisión de mazos",
            () -> app.confirm("Permiso de juez", "Cambiar el permiso de revisión de mazos de "
                + MainActivity.s(user, "alias"), () -> admin.action("POST",
                "/api/admin/players/" + MainActivity.enc(MainActivity.s(user, "id")) + "/judge",
                MainActivity.obj("enabled", !user.optBoolean("canReviewDecks")), "Permiso actualizado")));
      } else {
        app.button(p, "Reenviar invitación",
            () -> app.confirm("Reenviar invitación",
                "Enviar un nuevo enlace al correo registrado de este jugador.",
                () -> admin.action("POST",
                    "/api/admin/players/" + MainActivity.enc(MainActivity.s(user, "id")) + "/resend",
                    MainActivity.obj(), "Invitación enviada")));
      }
    }
  }

  /**
   * Lets the admin reorder the event standings with up arrows, enter a justification, and then
   * publish awards after a second confirmation; the body carries the player ids in the final
   * order.
   */
  void award(JSONObject event) {
    LinearLayout form = admin.form();
    List<JSONObject> standings = MainActivity.rows(MainActivity.a(event, "standings"));
    app.text(form, "Confirma la clasificación oficial. En pareo manual respeta el orden de RGN; en suizo o puntos, el servidor verifica los desempates.", 13, MainActivity.MUTED);
    LinearLayout list = app.column();
    form.addView(list);
    // Redraws the standings; every row but the first can be moved up one place.
    Runnable[] paint = new Runnable[1];
    paint[0] = () -> {
      list.removeAllViews();
      for (int i = 0; i < standings.size(); i++) {
        JSONObject item = standings.get(i);
        LinearLayout line = app.row();
        list.addView(line);
        // Shows the stored alias when present, otherwise the name app.name resolves from the
        // player id.
        app.text(line, (i + 1) + ". " + item.optString("alias", app.name(MainActivity.s(item, "id"))),
            14, MainActivity.TEXT).setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (i > 0) {
          // Copies the loop index into an effectively final local so each arrow keeps its own
          // position.
          int index = i;
          app.button(line, "↑", () -> {
            // Swaps in place with the row above and redraws; tapping ↑ on the third row (index 2)
            // swaps it with index 1, so it becomes second.
            Collections.swap(standings, index, index - 1);
            paint[0].run();
          }).setLayoutParams(new LinearLayout.LayoutParams(app.dp(46), app.dp(45)));
        }
      }
    };
    paint[0].run();
    EditText reason = app.input(form, "Validación de la clasificación y desempates", "", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    app.showForm("Premiar Nexus", form, "Revisar premios", () -> {
      // The id order is read at submit time, so any reordering done before pressing the button is
      // what gets sent.
      JSONArray order = new JSONArray();
      for (JSONObject item : standings) order.put(MainActivity.s(item, "id"));
      // Submitting the form only opens a confirmation; the award request is posted only if that
      // confirmation is accepted.
      app.confirm("Publicar premios Nexus", "Se entregará el crédito correspondiente a la clasificación confirmada y participación. Verifica pagos y resultados antes de continuar.",
          () -> admin.action("POST", "/api/admin/nexus/" + MainActivity.enc(MainActivity.s(event, "id"))
              + "/award", MainActivity.obj("order", order, "reason", reason.getText().toString()),
              "Premios publicados"));
    });
  }

  /**
   * Shows the prize pool, then either a button to prepare finalists when no finals state exists,
   * or the entrant list with advance and award buttons; tiebreak and promo stock buttons are
   * always added below the panel.
   */
  void finals() {
    JSONObject state = MainActivity.o(app.data, "finals");
    LinearLayout panel = app.card(app.content);
    app.title(panel, "Cierre de temporada", 23);
    JSONObject pool = MainActivity.o(app.data, "pool");
    app.text(panel, "Fondo acumulado: " + MainActivity.money(pool.optDouble("contributions")), 16, MainActivity.CYAN);
    app.text(panel, "Reserva de premios: " + MainActivity.money(pool.optDouble("reserve"))
        + "\nCrédito extra para premios: " + MainActivity.money(pool.optDouble("extraCredit")), 13, MainActivity.MUTED);
    // The shortfall line appears only for a positive amount; zero or negative values hide it.
    if (pool.optDouble("shortfall") > 0)
      app.text(panel, "Pendiente por cubrir: " + MainActivity.money(pool.optDouble("shortfall")), 13, MainActivity.GOLD);
    app.text(panel, "El servidor valida elegibilidad, empates, mazos y resultados antes de cada paso.", 13, MainActivity.MUTED);
    // An empty finals object means finalists have not been prepared yet, so only the prepare
    // action is offered.
    if (state.length() == 0) {
      app.primary(panel, "Preparar finalistas", () -> app.confirm("Preparar cierre", "Se fijarán los participantes según la clasificación y el reglamento.",
          () -> admin.action("POST", "/api/admin/finals", MainActivity.obj(), "Finalistas preparados")));
    } else {
      app.text(panel, "Participantes", 11, MainActivity.PURPLE);
      JSONArray entrants = MainActivity.a(state, "entrants");
      for (int i = 0; i < entrants.length(); i++) {
        String id = entrants.optString(i);
        // Locked decks are keyed by entrant id; an entrant with no entry there shows "Falta mazo".
        JSONObject deck = MainActivity.o(MainActivity.o(state, "lockedDecks"), id);
        app.text(panel, app.name(id) + " · " + (deck.length() == 0 ? "Falta mazo" : MainActivity.s(deck, "name")), 14, MainActivity.TEXT);
      }
      app.button(panel, "Crear siguiente duelo del cierre", () -> app.confirm("Avanzar cierre",
          "Se crea la semifinal o final que corresponda. Todos los mazos deben estar registrados antes de comenzar.",
          () -> admin.action("POST", "/api/admin/finals/advance", MainActivity.obj(), "Duelo preparado")));
      app.button(panel, "Entregar premios finales", () -> app.confirm("Premiación final",
          "Se cerrará la premiación y se acreditarán los premios definidos. Verifica todos los resultados.",
          () -> admin.action("POST", "/api/admin/finals/award", MainActivity.obj(), "Premiación registrada")));
    }
    app.button(app.content, "Crear duelo de desempate", () -> {
      List<JSONObject> tied = new ArrayList<>();
      // Tied players come from the ranking in app.me, not from app.data, and only those flagged
      // needsTiebreak are offered.
      for (JSONObject player : MainActivity.rows(MainActivity.a(app.me, "ranking")))
        if (player.optBoolean("needsTiebreak")) tied.add(player);
      // At least two tied players are needed, which also ensures position 1 exists for the second
      // spinner's default.
      if (tied.size() < 2) { app.toast("No hay un empate pendiente entre dos jugadores."); return; }
      LinearLayout form = admin.form();
      Spinner playerA = admin.select(form, "Jugador A", admin.aliases(tied));
      Spinner playerB = admin.select(form, "Jugador B", admin.aliases(tied));
      // Preselects the second player so the default pair names two different people.
      playerB.setSelection(1);
      app.showForm("Resolver empate", form, "Crear duelo", () -> admin.action("POST", "/api/admin/tiebreak",
          MainActivity.obj("a", MainActivity.s(tied.get(playerA.getSelectedItemPosition()), "id"),
              "b", MainActivity.s(tied.get(playerB.getSelectedItemPosition()), "id")), "Desempate preparado"));
    });
    app.button(app.content, "Actualizar sobres Nexus disponibles", () -> {
      LinearLayout form = admin.form();
      // The field is prefilled with the current promoStock, or "0" when the key is absent.
      EditText stock = app.input(form, "Sobres disponibles", app.data.optString("promoStock", "0"), InputType.TYPE_CLASS_NUMBER);
      EditText reason = app.input(form, "Motivo", "", InputType.TYPE_CLASS_TEXT);
      app.showForm("Sobres promocionales", form, "Guardar", () -> {
        // Empty or non-integer input makes parseInt throw; that exception, or any other thrown
        // inside the try, shows the same toast and nothing is sent.
        try {
          admin.action("POST", "/api/admin/stock", MainActivity.obj("promoStock",
              Integer.parseInt(stock.getText().toString()), "reason", reason.getText().toString()),
              "Stock actualizado");
        } catch (Exception error) { app.toast("Cantidad inválida"); }
      });
    });
  }

  /**
   * Builds a penalty form for one event: player, penalty kind, an optional related match, points
   * and reason; it stops with a toast when the event has no entrants.
   */
  void penalties(JSONObject event) {
    List<JSONObject> entrants = admin.entrants(event);
    if (entrants.isEmpty()) { app.toast("No hay inscritos."); return; }
    LinearLayout form = admin.form();
    Spinner player = admin.select(form, "Jugador", admin.aliases(entrants));
    Spinner kind = admin.select(form, "Sanción", new String[] {"Advertencia", "Descuento de puntos",
        "Descalificación", "Pérdida de juego", "Pérdida de serie"});
    List<JSONObject> matches = new ArrayList<>();
    // Only this event's non-bye matches that are playing, reported or disputed can be linked to a
    // penalty.
    for (JSONObject m : MainActivity.rows(MainActivity.a(app.data, "matches")))
      if (MainActivity.s(m, "eventId").equals(MainActivity.s(event, "id")) && !m.optBoolean("bye")
          && Arrays.asList("playing", "reported", "disputed").contains(MainActivity.s(m, "status")))
        matches.add(m);
    List<String> matchNames = new ArrayList<>();
    // Position 0 means no match, so match positions are shifted by one; spinner position 2 maps to
    // matches.get(1).
    matchNames.add("Sin duelo (advertencia, puntos o descalificación)");
    for (JSONObject m : matches) matchNames.add(admin.adminName(MainActivity.s(m, "a")) + " vs "
        + admin.adminName(MainActivity.s(m, "b")));
    Spinner related = admin.select(form, "Duelo de la sanción", matchNames.toArray(new String[0]));
    // The points field defaults to 0.5 and accepts decimals.
    EditText amount = app.input(form, "Puntos a descontar", "0.5", InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText reason = app.input(form, "Motivo (mínimo 8 caracteres)", "", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    app.showForm("Registrar sanción", form, "Registrar", () -> {
      try {
        // Kind codes line up by index with the spinner labels; "Pérdida de juego" at position 3
        // sends "game-loss".
        JSONObject body = MainActivity.obj("userId", MainActivity.s(entrants.get(player.getSelectedItemPosition()), "id"),
            "kind", new String[] {"warning", "points", "disqualification",
                "game-loss", "match-loss"}[kind.getSelectedItemPosition()],
            "amount", Double.parseDouble(amount.getText().toString()), "reason", reason.getText().toString());
        // matchId is added only when a real match is chosen; otherwise the body has no matchId
        // key.
        if (related.getSelectedItemPosition() > 0)
          body.put("matchId", MainActivity.s(matches.get(related.getSelectedItemPosition() - 1), "id"));
        admin.action("POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id"))
            + "/penalties", body, "Sanción registrada");
      } catch (Exception error) { app.toast("Revisa los valores."); }
    });
  }

  /**
   * Loads all decks, keeps only approved ones and splits them by owner into lists for players a
   * and b; both must have at least one before the form opens.
   */
  void setDecks(JSONObject match) {
    app.run(() -> app.api.get("/api/decks"), data -> {
      List<JSONObject> decksA = new ArrayList<>();
      List<JSONObject> decksB = new ArrayList<>();
      for (JSONObject deck : MainActivity.rows(MainActivity.a(data, "decks"))) {
        if (!MainActivity.s(deck, "status").equals("approved")) continue;
        if (MainActivity.s(deck, "user_id").equals(MainActivity.s(match, "a"))) decksA.add(deck);
        if (MainActivity.s(deck, "user_id").equals(MainActivity.s(match, "b"))) decksB.add(deck);
      }
      if (decksA.isEmpty() || decksB.isEmpty()) { app.toast("Ambos jugadores necesitan un mazo aprobado."); return; }
      LinearLayout form = admin.form();
      // Each spinner is labeled with its player's name and lists deck names in list order, so a
      // selected position maps straight back to decksA or decksB to get the id.
      Spinner deckPickA = admin.select(form, admin.adminName(MainActivity.s(match, "a")),
          decksA.stream().map(deck -> MainActivity.s(deck, "name")).toArray(String[]::new));
      Spinner deckPickB = admin.select(form, admin.adminName(MainActivity.s(match, "b")),
          decksB.stream().map(deck -> MainActivity.s(deck, "name")).toArray(String[]::new));
      EditText reason = app.input(form, "Motivo", "", InputType.TYPE_CLASS_TEXT);
      app.showForm("Fijar mazos del duelo", form, "Guardar", () -> admin.action("POST",
          "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/decks",
          MainActivity.obj("deckA", MainActivity.s(decksA.get(deckPickA.getSelectedItemPosition()), "id"),
              "deckB", MainActivity.s(decksB.get(deckPickB.getSelectedItemPosition()), "id"),
              "reason", reason.getText().toString()), "Mazos registrados"));
    }, false);
  }
}
