/*
 * Builds the native admin screen. show() reads app.adminTab and renders cards for one tab from the
 * JSON collections in app.data, handing the Resumen, Jugadores and Cierre tabs and several tools
 * to NativeAdminTools. Each button either sends a request straight through action() or first opens
 * a form (reason, eventForm, pair, result, score, deathmatch, editMatch and others) that reads its
 * views when confirmed, builds a JSON body and then calls action(). action() hands refresh to
 * app.mutate as its callback, and refresh navigates back to the admin screen so it is redrawn from
 * app.data. Forms that parse numbers or dates catch the failure and show a toast instead of
 * sending.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native administrative tools. */
final class NativeAdmin {
    /**
     * The owning activity. Every piece of shared state (data, players, adminTab) and every layout,
     * dialog and network helper is reached through it.
     */
    final MainActivity app;

    NativeAdmin(MainActivity app) {
        this.app = app;
    }

    /**
     * Draws only the tab named by app.adminTab. Resumen, Jugadores and Cierre delegate and return
     * early. Eventos matches twice, first for the create button and then for the list, so the
     * button sits above the list. An unknown tab name leaves only the heading and the tab bar.
     */
    void show() {
        app.heading("Tu mesa de control", "Cada movimiento queda validado y registrado a tu nombre.");
        // A new tools object is built on every render. tabs() draws the tab selector before any
        // tab content.
        NativeAdminTools tools = new NativeAdminTools(app);
        tools.tabs();
        if (app.adminTab.equals("Resumen")) {
            tools.overview();
            return;
        }
        if (app.adminTab.equals("Jugadores")) {
            tools.players();
            return;
        }
        if (app.adminTab.equals("Cierre")) {
            tools.finals();
            return;
        }
        if (app.adminTab.equals("Eventos")) app.primary(app.content, "Crear evento", () -> eventForm(null));
        if (app.adminTab.equals("Pagos")) {
            // In the Pagos tab, stock exceptions come before pending payments and pending
            // redemptions.
            tools.stockExceptions();
            app.gap(app.content, 20);
            app.title(app.content, "Pagos pendientes", 22);
            // Only payments whose status is exactly "pending" get a card. Each button lambda
            // captures its own payment object.
            for (JSONObject payment : MainActivity.rows(MainActivity.a(app.data, "payments")))
                if (MainActivity.s(payment, "status").equals("pending")) {
                    LinearLayout card = app.card(app.content);
                    app.title(card, adminName(MainActivity.s(payment, "userId")), 18);
                    app.text(card, MainActivity.money(payment.optDouble("amount")), 23, MainActivity.GOLD);
                    JSONObject event = app.find(MainActivity.a(app.data, "events"), MainActivity.s(payment, "eventId"));
                    // When the looked-up event gives an empty name, the card falls back to the
                    // generic label.
                    app.text(card, MainActivity.s(event, "name").isEmpty() ? "Duelo de liga" : MainActivity.s(event, "name"), 13, MainActivity.MUTED);
                    // The confirm dialog wraps a POST with an empty body. Nothing is sent unless
                    // the admin accepts.
                    app.button(card, "Confirmar pago recibido", () -> app.confirm("Confirmar pago", MainActivity.money(payment.optDouble("amount")) + " recibidos en tienda. Confirma únicamente después de cobrar.", () -> action("POST", "/api/admin/payments/" + MainActivity.enc(MainActivity.s(payment, "id")), MainActivity.obj(), "Pago confirmado")));
                }
            app.gap(app.content, 12);
            app.title(app.content, "Canjes por entregar", 22);
            for (JSONObject redemption : MainActivity.rows(MainActivity.a(app.data, "redemptions")))
                if (MainActivity.s(redemption, "status").equals("pending")) {
                    LinearLayout card = app.card(app.content);
                    app.title(card, adminName(MainActivity.s(redemption, "userId")), 18);
                    app.text(card, MainActivity.s(redemption, "description") + " · " + MainActivity.money(redemption.optDouble("amount")), 15, MainActivity.GOLD);
                    // Both redemption outcomes go through reason(). Because the path contains
                    // "/redemptions/", the typed motive is sent as both reason and note, and the
                    // status field in the body decides confirm or reject.
                    app.button(card, "Confirmar entrega", () -> reason("Producto entregado", "POST", "/api/admin/redemptions/" + MainActivity.enc(MainActivity.s(redemption, "id")), MainActivity.obj("status", "confirmed")));
                    app.button(card, "Rechazar y liberar saldo", () -> reason("Rechazar canje", "POST", "/api/admin/redemptions/" + MainActivity.enc(MainActivity.s(redemption, "id")), MainActivity.obj("status", "rejected")));
                }
        }
        if (app.adminTab.equals("Eventos")) {
            app.gap(app.content, 12);
            app.title(app.content, "Eventos", 22);
            // Every event is listed, including archived ones, and its state picks the controls. A
            // non-empty deletedAt allows only a restore. Completed or awarded events show only a
            // label. Any other event gets the full set of buttons.
            for (JSONObject event : MainActivity.rows(MainActivity.a(app.data, "events"))) {
                LinearLayout card = app.card(app.content);
                app.title(card, MainActivity.s(event, "name"), 19);
                app.text(card, app.eventDate(event), 13, MainActivity.MUTED);
                app.text(card, MainActivity.eventKind(event) + " · " + event.optString("system", "manual") + " · " + MainActivity.money(MainActivity.eventFee(event)), 13, MainActivity.CYAN);
                if (!MainActivity.s(event, "deletedAt").isEmpty()) {
                    app.text(card, "Evento archivado", 13, MainActivity.RED);
                    app.button(card, "Restaurar evento", () -> reason("Restaurar evento", "POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/restore", MainActivity.obj()));
                } else if (event.optBoolean("completed") || event.optBoolean("awarded")) app.text(card, "Evento cerrado", 14, MainActivity.MUTED);
                else {
                    app.button(card, "↗ Compartir inscripción", () -> new NativeRgn(app).share(event));
                    // The RGN advance button appears only when NativeRgn.enabled accepts the
                    // event.
                    if (NativeRgn.enabled(event)) app.button(card, "Avanzar ronda RGN", () -> new NativeRgn(app).advance(event));
                    app.button(card, "Editar evento", () -> eventForm(event));
                    app.button(card, "Ver clasificación", () -> app.navigate("event", MainActivity.s(event, "id"), true));
                    // Free-day events get no participant, pairing, sanction or award buttons, only
                    // share, edit, standings, close and archive.
                    if (!MainActivity.eventKind(event).equals("free-day")) {
                        app.button(card, "Añadir participante", () -> addPlayer(event));
                        app.button(card, "Participantes / retirar", () -> participants(event));
                        // Events whose system is "manual" (the default when the field is missing)
                        // open the manual pair form. Any other system asks the server to generate
                        // the next round.
                        if (event.optString("system", "manual").equals("manual")) app.button(card, "Pareo manual · RGN", () -> pair(event));
                        else app.button(card, "Generar siguiente ronda", () -> app.confirm("Publicar pareos", "Se generará la siguiente ronda con el sistema del evento. Los pagos y rondas previas deben estar completos.", () -> action("POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/generate", MainActivity.obj(), "Ronda publicada")));
                        // Sanctions go through NativeAdminTools.penalties, not the local penalty()
                        // form.
                        app.button(card, "Registrar sanción", () -> tools.penalties(event));
                        if (MainActivity.eventKind(event).equals("nexus"))
                            app.button(card, "Premiar Nexus", () -> tools.award(event));
                    }
                    // Nexus events get no close button here. Their only closing control is the
                    // Premiar Nexus award above.
                    if (!MainActivity.eventKind(event).equals("nexus"))
                        app.button(card, "Cerrar evento", () -> reason("Cerrar evento", "POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/complete", MainActivity.obj()));
                    // app.button returns the Button, so the archive action can be colored red. The
                    // DELETE still carries a body, which reason() fills with the motive.
                    app.button(card, "× Archivar evento", () -> reason("Archivar evento", "DELETE", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")), MainActivity.obj())).setTextColor(MainActivity.RED);
                }
            }
            // Active sanctions are listed after all event cards, each one revocable with a written
            // motive.
            for (JSONObject penalty : MainActivity.rows(MainActivity.a(app.data, "penalties")))
                if (MainActivity.s(penalty, "status").equals("active")) {
                    LinearLayout card = app.card(app.content);
                    app.title(card, "Sanción · " + adminName(MainActivity.s(penalty, "userId")), 16);
                    app.text(card, MainActivity.s(penalty, "reason"), 13, MainActivity.MUTED);
                    app.button(card, "Revocar sanción", () -> reason("Revocar sanción", "POST", "/api/admin/penalties/" + MainActivity.enc(MainActivity.s(penalty, "id")) + "/revoke", MainActivity.obj()));
                }
        }
        if (app.adminTab.equals("Duelos")) {
            app.gap(app.content, 12);
            app.title(app.content, "Duelos y resultados", 22);
            List<JSONObject> matches = MainActivity.rows(MainActivity.a(app.data, "matches"));
            // Reverses the rows as stored, so the last stored match is drawn first.
            Collections.reverse(matches);
            for (JSONObject match : matches) {
                // Cancelled, declined and expired matches are hidden completely.
                if (Arrays.asList("cancelled", "declined", "expired").contains(MainActivity.s(match, "status")))
                    continue;
                LinearLayout card = app.card(app.content);
                // Bye matches show "Bye" instead of looking up player b, and they never get the
                // scoreboard button.
                app.title(card, adminName(MainActivity.s(match, "a")) + " vs " + (match.optBoolean("bye") ? "Bye" : adminName(MainActivity.s(match, "b"))), 17);
                app.text(card, MainActivity.status(MainActivity.s(match, "status")) + " · " + MainActivity.date(MainActivity.s(match, "startsAt")), 13, MainActivity.CYAN);
                if (!match.optBoolean("bye")) app.button(card, "Abrir marcador", () -> app.navigate("duel", MainActivity.s(match, "id"), true));
                if (MainActivity.s(match, "source").equals("player-rgn") && MainActivity.s(match, "reviewStatus").equals("pending")) app.button(card, "✓ Confirmar pareo RGN", () -> action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/review", MainActivity.obj(), "Pareo confirmado"));
                // Accepted matches get this confirm step unless they come from a player-created
                // RGN pairing. Confirming asks the server to create the per-player charges named
                // in the dialog.
                if (MainActivity.s(match, "status").equals("accepted") && !MainActivity.s(match, "source").equals("player-rgn"))
                    app.button(card, "Confirmar mesa y generar pagos", () -> app.confirm("Confirmar mesa", "Se generan los adeudos de $40 por jugador.", () -> action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/confirm", MainActivity.obj(), "Mesa confirmada")));
                // Decks can be locked while a match is accepted or confirmed, except for byes and
                // matches in "final" mode.
                if (Arrays.asList("accepted", "confirmed").contains(MainActivity.s(match, "status")) && !match.optBoolean("bye") && !MainActivity.s(match, "mode").equals("final")) app.button(card, "Fijar mazos aprobados", () -> tools.setDecks(match));
                if (!match.optBoolean("bye") && Arrays.asList("confirmed", "playing").contains(MainActivity.s(match, "status")) && Arrays.asList("nexus", "event").contains(MainActivity.s(match, "mode")))
                    app.button(card, match.optBoolean("topCut") ? "Quitar Top 4 · volver a 50 min" : "Marcar Top 4 · sin reloj", () -> reason("Cambiar fase de tiempo", "POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/timing", MainActivity.obj("topCut", !match.optBoolean("topCut"))));
                if (MainActivity.s(match, "status").equals("confirmed") && !match.optBoolean("bye")) app.button(card, "Iniciar con supervisión", () -> app.confirm("Iniciar duelo", "Verifica pagos y mazos aprobados. Tú serás el responsable de supervisión.", () -> action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/start", MainActivity.obj(), "Duelo iniciado")));
                // Result entry is open from play through validation. Once a match is validated,
                // only "Registrar / corregir resultado" remains, and score correction and sudden
                // death disappear.
                if (!match.optBoolean("bye") && Arrays.asList("playing", "reported", "disputed", "validated").contains(MainActivity.s(match, "status"))) {
                    app.button(card, "Registrar / corregir resultado", () -> result(match));
                    if (!MainActivity.s(match, "status").equals("validated")) {
                        app.button(card, "Corregir puntuación", () -> score(match));
                        app.button(card, "Habilitar muerte súbita", () -> deathmatch(match));
                    }
                }
                // Rescheduling or re-pairing is offered only before play starts (requested,
                // accepted or confirmed).
                if (!match.optBoolean("bye") && Arrays.asList("requested", "accepted", "confirmed").contains(MainActivity.s(match, "status"))) app.button(card, "Reprogramar / cambiar pareo", () -> editMatch(match));
                // Any listed match that is not validated can be cancelled, byes included.
                if (!MainActivity.s(match, "status").equals("validated")) app.button(card, "Cancelar duelo", () -> reason("Cancelar duelo", "POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/cancel", MainActivity.obj())).setTextColor(MainActivity.RED);
            }
        }
    }

    /**
     * Sends the alias and email exactly as typed in one POST. The server handles the verification
     * email the note describes.
     */
    void invite() {
        LinearLayout layout = form();
        EditText alias = app.input(layout, "Nombre del jugador", "", InputType.TYPE_CLASS_TEXT);
        EditText email = app.input(layout, "Correo del jugador", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        app.text(layout, "El jugador recibirá un enlace para verificar su correo y elegir su contraseña.", 13, MainActivity.MUTED);
        app.showForm("Invitar jugador", layout, "Enviar invitación", () -> action("POST", "/api/admin/players", MainActivity.obj("alias", alias.getText().toString(), "email", email.getText().toString()), "Invitación enviada"));
    }

    void refresh() {
        // Reloads the administrative screen after a server mutation.
        app.navigate("admin", "", false);
    }

    /**
     * Shared container for every dialog in this class: a column with 18dp side and 8dp vertical
     * padding.
     */
    LinearLayout form() {
        LinearLayout layout = app.column();
        layout.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
        return layout;
    }

    /**
     * Puts a muted label above a spinner of values. Callers read getSelectedItemPosition() as an
     * index into a parallel code array in the same order, such as kinds, systems or types.
     */
    Spinner select(LinearLayout layout, String label, String[] values) {
        app.text(layout, label, 13, MainActivity.MUTED);
        Spinner spinner = new Spinner(app);
        spinner.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, values));
        layout.addView(spinner);
        return spinner;
    }

    /**
     * Every mutation in this class goes through here. Passing refresh as the callback lets the
     * screen redraw from the updated data.
     */
    void action(String method, String path, JSONObject body, String message) {
        app.mutate(method, path, body, message, this::refresh);
    }

    /**
     * Asks for a motive before sending. The caller's body is changed at confirm time by adding
     * "reason", and redemption paths also get "note". Each caller builds a new body per click, so
     * these keys never carry over between uses.
     */
    void reason(String title, String method, String path, JSONObject body) {
        LinearLayout layout = form();
        EditText motive = app.input(layout, "Motivo (mínimo 8 caracteres)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.showForm(title, layout, "Confirmar", () -> {
            try {
                body.put("reason", motive.getText().toString());
                if (path.contains("/redemptions/")) body.put("note", motive.getText().toString());
                action(method, path, body, "Movimiento registrado");
            } catch (Exception fail) {
                app.toast("Revisa el motivo.");
            }
        });
    }

    /**
     * Looks up the alias by a straight scan of app.data users and returns the first id match. Ids
     * not found there fall back to app.name(id).
     */
    String adminName(String id) {
        for (JSONObject user : MainActivity.rows(MainActivity.a(app.data, "users")))
            if (id.equals(MainActivity.s(user, "id"))) return MainActivity.s(user, "alias");
        return app.name(id);
    }

    /**
     * Keeps list order, so the index picked in a spinner or dialog maps straight back to
     * users.get(index).
     */
    String[] aliases(List<JSONObject> users) {
        String[] names = new String[users.size()];
        for (int index = 0; index < names.length; index++) names[index] = MainActivity.s(users.get(index), "alias");
        return names;
    }

    /**
     * Returns the users whose id appears in the event's participants, ordered as in app.data users
     * rather than as registered. Participant ids with no matching user are dropped.
     */
    List<JSONObject> entrants(JSONObject event) {
        List<JSONObject> selected = new ArrayList<>();
        JSONArray participants = MainActivity.a(event, "participants");
        for (JSONObject user : MainActivity.rows(MainActivity.a(app.data, "users"))) for (int index = 0; index < participants.length(); index++) if (MainActivity.s(user, "id").equals(participants.optString(index))) {
            selected.add(user);
        }
        return selected;
    }

    /**
     * A null event means create (POST to the collection). A non-null event means edit (PATCH to
     * its id with an extra "Motivo del cambio" field). Field defaults come from the event when
     * editing.
     */
    void eventForm(JSONObject event) {
        LinearLayout layout = form();
        String[] kinds = { "nexus", "free-day", "skirmish", "prerelease", "tournament" };
        String[] systems = { "manual", "swiss", "points" };
        EditText name = app.input(layout, "Nombre", event == null ? "" : MainActivity.s(event, "name"), InputType.TYPE_CLASS_TEXT);
        Spinner type = select(layout, "Tipo", new String[] { "Nexus", "Día libre · retos independientes", "Skirmish", "Pre release", "Otro torneo" });
        Spinner pairing = select(layout, "Pareos", new String[] { "Manual · RGN", "Suizo", "Tabla por puntos" });
        if (event != null) {
            // indexOf gives -1 for an unknown kind or system, and Math.max turns that into 0, so
            // unknown values start at nexus and manual.
            type.setSelection(Math.max(0, Arrays.asList(kinds).indexOf(MainActivity.eventKind(event))));
            pairing.setSelection(Math.max(0, Arrays.asList(systems).indexOf(event.optString("system", "manual"))));
        }
        // Mexico City time is used both to show the start and to convert the chosen date and hour
        // back to an instant. If the stored startsAt does not parse, the form keeps the current
        // time.
        ZonedDateTime starting = ZonedDateTime.now(ZoneId.of("America/Mexico_City"));
        if (event != null) try {
            starting = Instant.parse(MainActivity.s(event, "startsAt")).atZone(starting.getZone());
        } catch (Exception ignored) {
        }
        // One-element arrays let the picker callbacks change values that the save lambda reads
        // later. New events default to 13:30.
        final java.time.LocalDate[] date = { starting.toLocalDate() };
        final int[] hour = { event == null ? 13 : starting.getHour() }, minute = { event == null ? 30 : starting.getMinute() };
        // The button is created with a no-op action and then given the real listener, because the
        // listener must refer to the button itself to update its text.
        Button day = app.button(layout, "Fecha: " + date[0], () -> {});
        day.setOnClickListener(view -> new android.app.DatePickerDialog(app, (picker, y, m, d) -> {
            // DatePickerDialog months start at 0, hence +1 here and -1 when opening. March is
            // month 2 in the picker and month 3 in LocalDate.
            date[0] = java.time.LocalDate.of(y, m + 1, d);
            day.setText("Fecha: " + date[0]);
        }, date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
        Button clock = app.button(layout, String.format(Locale.ROOT, "Hora: %02d:%02d", hour[0], minute[0]), () -> {});
        clock.setOnClickListener(view -> new android.app.TimePickerDialog(app, (picker, h, min) -> {
            hour[0] = h;
            minute[0] = min;
            clock.setText(String.format(Locale.ROOT, "Hora: %02d:%02d", h, min));
        }, hour[0], minute[0], true).show());
        CheckBox scheduleLater = new CheckBox(app);
        scheduleLater.setText("Horario por anunciar (solo Skirmish, pre release u otro torneo)");
        scheduleLater.setTextColor(MainActivity.TEXT);
        scheduleLater.setChecked(event != null && event.optBoolean("dateOnly"));
        layout.addView(scheduleLater);
        // Fees are stored in cents and shown in pesos, so 10000 shows as "100.0". On save, "100.5"
        // moves two places to 10050, while "100.555" gives 10055.5, which intValueExact rejects,
        // and the toast appears instead.
        EditText fee = app.input(layout, "Cuota por jugador en pesos", event == null ? "100" : String.valueOf(MainActivity.eventFee(event) / 100.0), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText rounds = app.input(layout, "Rondas", event == null ? "3" : event.optString("rounds", "3"), InputType.TYPE_CLASS_NUMBER);
        // New events start with 3/1/0 scoring. Edits read the event's scoring object, and any
        // missing key falls back to the same defaults.
        JSONObject scoring = event == null ? MainActivity.obj("win", 3, "draw", 1, "loss", 0) : MainActivity.o(event, "scoring");
        EditText win = app.input(layout, "Puntos victoria", scoring.optString("win", "3"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText draw = app.input(layout, "Puntos empate", scoring.optString("draw", "1"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText loss = app.input(layout, "Puntos derrota", scoring.optString("loss", "0"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        CheckBox doubleElo = new CheckBox(app);
        doubleElo.setText("Doble Elo solo por victoria (Nexus o Día libre)");
        doubleElo.setTextColor(MainActivity.TEXT);
        doubleElo.setChecked(event != null && event.optInt("winEloMultiplier", 1) == 2);
        layout.addView(doubleElo);
        app.text(layout, "Día libre: sin inscripción, sin pareos ni rondas. Sus retos cuestan $40 por jugador. Los Nexus mantienen $100 y 3 rondas.", 13, MainActivity.MUTED);
        EditText description = app.input(layout, "Descripción", event == null ? "" : MainActivity.s(event, "description"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText editReason = event == null ? null : app.input(layout, "Motivo del cambio", "", InputType.TYPE_CLASS_TEXT);
        app.showForm(event == null ? "Crear evento" : "Editar evento", layout, "Guardar", () -> {
            try {
                String kind = kinds[type.getSelectedItemPosition()];
                String chosenName = name.getText().toString();
                // Free-day events always save system "manual", fee 0 and one round, whatever the
                // pairing, fee and rounds fields hold.
                String chosenSystem = kind.equals("free-day") ? "manual" : systems[pairing.getSelectedItemPosition()];
                // The chosen local date and time in Mexico City become a UTC ISO-8601 instant
                // string.
                String when = date[0].atTime(hour[0], minute[0]).atZone(ZoneId.of("America/Mexico_City")).toInstant().toString();
                boolean dateOnly = scheduleLater.isChecked();
                int chosenFee = kind.equals("free-day") ? 0 : new BigDecimal(fee.getText().toString()).movePointRight(2).intValueExact();
                int chosenRounds = kind.equals("free-day") ? 1 : Integer.parseInt(rounds.getText().toString());
                // The dateOnly flag and the doubled Elo multiplier are sent as checked, whatever
                // the kind. The labels describe which kinds they apply to, but the client does not
                // enforce it.
                JSONObject changes = MainActivity.obj("name", chosenName, "kind", kind, "system", chosenSystem, "startsAt", when, "dateOnly", dateOnly, "fee", chosenFee, "rounds", chosenRounds, "scoring", MainActivity.obj("win", Double.parseDouble(win.getText().toString()), "draw", Double.parseDouble(draw.getText().toString()), "loss", Double.parseDouble(loss.getText().toString())), "winEloMultiplier", doubleElo.isChecked() ? 2 : 1, "description", description.getText().toString());
                if (editReason != null) changes.put("reason", editReason.getText().toString());
                action(event == null ? "POST" : "PATCH", "/api/admin/events" + (event == null ? "" : "/" + MainActivity.enc(MainActivity.s(event, "id"))), changes, "Evento guardado");
            } catch (Exception invalid) {
                app.toast("Revisa cuota, rondas y puntos.");
            }
        });
    }

    /**
     * Offers app.players, not the users in app.data. The fee shown in the confirmation comes from
     * eventFee, and the server creates the charge.
     */
    void addPlayer(JSONObject event) {
        List<JSONObject> players = MainActivity.rows(app.players);
        if (players.isEmpty()) {
            app.toast("No hay jugadores activos.");
            return;
        }
        new AlertDialog.Builder(app).setTitle("Inscribir jugador").setItems(aliases(players), (dialog, which) -> app.confirm("Inscribir jugador", MainActivity.s(players.get(which), "alias") + " · " + MainActivity.money(MainActivity.eventFee(event)) + ". Se generará su adeudo.", () -> action("POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/players", MainActivity.obj("userId", MainActivity.s(players.get(which), "id")), "Jugador inscrito"))).show();
    }

    /**
     * Lists only current entrants. Removing one needs a written motive and sends a DELETE to that
     * player's path within the event.
     */
    void participants(JSONObject event) {
        List<JSONObject> players = entrants(event);
        if (players.isEmpty()) {
            app.toast("Aún no hay inscritos.");
            return;
        }
        new AlertDialog.Builder(app).setTitle("Retirar participante").setItems(aliases(players), (dialog, which) -> reason("Retirar a " + MainActivity.s(players.get(which), "alias"), "DELETE", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/players/" + MainActivity.enc(MainActivity.s(players.get(which), "id")), MainActivity.obj())).show();
    }

    /**
     * Publishes one manual pairing for the given round. Both spinners list the same entrants, and
     * player B has an extra first option for a bye.
     */
    void pair(JSONObject event) {
        List<JSONObject> players = entrants(event);
        if (players.isEmpty()) {
            app.toast("Primero inscribe a los participantes.");
            return;
        }
        LinearLayout layout = form();
        Spinner first = select(layout, "Jugador A", aliases(players));
        String[] secondOptions = new String[players.size() + 1];
        secondOptions[0] = "Bye oficial";
        // "Bye oficial" sits at index 0, so B's spinner position p maps to players.get(p - 1), and
        // position 0 sends JSON null for b.
        System.arraycopy(aliases(players), 0, secondOptions, 1, players.size());
        Spinner second = select(layout, "Jugador B", secondOptions);
        EditText round = app.input(layout, "Ronda", "1", InputType.TYPE_CLASS_NUMBER);
        app.showForm("Pareo manual", layout, "Publicar", () -> {
            try {
                action("POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/pair", MainActivity.obj("a", MainActivity.s(players.get(first.getSelectedItemPosition()), "id"), "b", second.getSelectedItemPosition() == 0 ? JSONObject.NULL : MainActivity.s(players.get(second.getSelectedItemPosition() - 1), "id"), "round", Integer.parseInt(round.getText().toString())), "Pareo publicado");
            } catch (Exception invalid) {
                app.toast("Revisa la ronda.");
            }
        });
    }

    /**
     * Builds a sanction for one entrant. The types array runs parallel to the Spanish labels, and
     * amount is sent for every kind, not only point deductions.
     */
    void penalty(JSONObject event) {
        List<JSONObject> players = entrants(event);
        if (players.isEmpty()) {
            app.toast("No hay inscritos.");
            return;
        }
        LinearLayout layout = form();
        Spinner player = select(layout, "Jugador", aliases(players));
        String[] types = { "warning", "points", "disqualification" };
        Spinner type = select(layout, "Sanción", new String[] { "Advertencia", "Descuento de puntos", "Descalificación" });
        EditText amount = app.input(layout, "Puntos a descontar (solo descuento)", "0.5", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText motive = app.input(layout, "Motivo", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.text(layout, "Las pérdidas de juego o serie y la revocación de sanciones están en la gestión completa de la web.", 13, MainActivity.MUTED);
        app.showForm("Registrar sanción", layout, "Registrar", () -> {
            try {
                action("POST", "/api/admin/events/" + MainActivity.enc(MainActivity.s(event, "id")) + "/penalties", MainActivity.obj("userId", MainActivity.s(players.get(player.getSelectedItemPosition()), "id"), "kind", types[type.getSelectedItemPosition()], "amount", Double.parseDouble(amount.getText().toString()), "reason", motive.getText().toString()), "Sanción registrada");
            } catch (Exception invalid) {
                app.toast("Revisa los puntos.");
            }
        });
    }

    /**
     * Pre-fills the games won from the stored result, or 0 when missing. Blank or non-numeric
     * fields make parseInt throw, so a toast appears and nothing is sent.
     */
    void result(JSONObject match) {
        LinearLayout layout = form();
        JSONObject current = MainActivity.o(match, "result");
        EditText winsA = app.input(layout, "Juegos de " + adminName(MainActivity.s(match, "a")), current.optString("winsA", "0"), InputType.TYPE_CLASS_NUMBER);
        EditText winsB = app.input(layout, "Juegos de " + adminName(MainActivity.s(match, "b")), current.optString("winsB", "0"), InputType.TYPE_CLASS_NUMBER);
        EditText motive = app.input(layout, "Motivo y validación del resultado", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.text(layout, "Al confirmar, el servidor recalcula Elo y crédito. Una corrección reemplaza el resultado previo.", 13, MainActivity.MUTED);
        app.showForm("Validar resultado", layout, "Confirmar", () -> {
            try {
                action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/result", MainActivity.obj("winsA", Integer.parseInt(winsA.getText().toString()), "winsB", Integer.parseInt(winsB.getText().toString()), "reason", motive.getText().toString()), "Resultado validado");
            } catch (Exception invalid) {
                app.toast("Revisa los juegos ganados.");
            }
        });
    }

    /**
     * The four keys and labels run parallel. The body returns the score's version number as read
     * when the form opened, next to the four corrected values and the motive.
     */
    void score(JSONObject match) {
        LinearLayout layout = form();
        JSONObject current = MainActivity.o(match, "score");
        String[] keys = { "a", "b", "winsA", "winsB" };
        String[] labels = { "Puntos jugador A (0–8)", "Puntos jugador B (0–8)", "Juegos ganados A", "Juegos ganados B" };
        EditText[] fields = new EditText[4];
        for (int index = 0; index < fields.length; index++) fields[index] = app.input(layout, labels[index], current.optString(keys[index], "0"), InputType.TYPE_CLASS_NUMBER);
        EditText motive = app.input(layout, "Motivo", "", InputType.TYPE_CLASS_TEXT);
        app.showForm("Corregir marcador", layout, "Guardar", () -> {
            try {
                JSONObject changes = MainActivity.obj("version", current.optInt("version"), "reason", motive.getText().toString());
                for (int index = 0; index < keys.length; index++) changes.put(keys[index], Integer.parseInt(fields[index].getText().toString()));
                action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/score", changes, "Marcador corregido");
            } catch (Exception invalid) {
                app.toast("Revisa el marcador.");
            }
        });
    }

    /**
     * Sends the sudden-death length in minutes (default 5) with the judge's motive. A value that
     * does not parse shows a toast.
     */
    void deathmatch(JSONObject match) {
        LinearLayout layout = form();
        EditText minutes = app.input(layout, "Minutos de muerte súbita", "5", InputType.TYPE_CLASS_NUMBER);
        EditText motive = app.input(layout, "Motivo e indicaciones del juez", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.text(layout, "El reloj no adjudica la victoria. El juez explica el procedimiento y valida el resultado.", 13, MainActivity.MUTED);
        app.showForm("Muerte súbita", layout, "Habilitar", () -> {
            try {
                action("POST", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")) + "/deathmatch", MainActivity.obj("minutes", Integer.parseInt(minutes.getText().toString()), "reason", motive.getText().toString()), "Muerte súbita habilitada");
            } catch (Exception invalid) {
                app.toast("Revisa la duración.");
            }
        });
    }

    /**
     * Re-pairs from the whole active player list. With fewer than two players it returns without
     * any message. Spinners are preselected by matching the current a and b ids, and an id not in
     * the list leaves index 0.
     */
    void editMatch(JSONObject match) {
        List<JSONObject> players = MainActivity.rows(app.players);
        if (players.size() < 2) return;
        LinearLayout layout = form();
        Spinner first = select(layout, "Jugador A", aliases(players));
        Spinner second = select(layout, "Jugador B", aliases(players));
        for (int index = 0; index < players.size(); index++) {
            if (MainActivity.s(players.get(index), "id").equals(MainActivity.s(match, "a"))) first.setSelection(index);
            if (MainActivity.s(players.get(index), "id").equals(MainActivity.s(match, "b"))) second.setSelection(index);
        }
        // Shows the start as Mexico City local time in LocalDateTime.toString form, such as
        // "…T13:30", with seconds only when they are not zero. Save parses that same form back in
        // the same zone.
        EditText when = app.input(layout, "Fecha y hora de León (AAAA-MM-DDTHH:MM)", Instant.parse(MainActivity.s(match, "startsAt")).atZone(ZoneId.of("America/Mexico_City")).toLocalDateTime().toString(), InputType.TYPE_CLASS_TEXT);
        EditText round = app.input(layout, "Ronda", match.optString("round", "1"), InputType.TYPE_CLASS_NUMBER);
        EditText motive = app.input(layout, "Motivo", "", InputType.TYPE_CLASS_TEXT);
        app.showForm("Editar duelo", layout, "Guardar", () -> {
            try {
                action("PATCH", "/api/admin/matches/" + MainActivity.enc(MainActivity.s(match, "id")), MainActivity.obj("a", MainActivity.s(players.get(first.getSelectedItemPosition()), "id"), "b", MainActivity.s(players.get(second.getSelectedItemPosition()), "id"), "startsAt", java.time.LocalDateTime.parse(when.getText().toString()).atZone(ZoneId.of("America/Mexico_City")).toInstant().toString(), "round", Integer.parseInt(round.getText().toString()), "reason", motive.getText().toString()), "Duelo actualizado");
            } catch (Exception invalid) {
                app.toast("Revisa la fecha y ronda.");
            }
        });
    }

}
