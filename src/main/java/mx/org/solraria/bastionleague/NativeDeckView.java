/*
 * Shows one deck from app.data's "decks", looked up by app.detail. A status card holds the review
 * state, price estimate, review note and warnings, plus actions. The owner gets edit actions,
 * everyone can copy the list, and users with canReviewDecks can approve or request corrections
 * through the review endpoint. Below that, entries are grouped in the builder's section order with
 * a subtotal for each, and a deck with no entries falls back to its raw list text.
 */
package mx.org.solraria.bastionleague;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.InputType;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import static mx.org.solraria.bastionleague.MainActivity.CYAN;
import static mx.org.solraria.bastionleague.MainActivity.GOLD;
import static mx.org.solraria.bastionleague.MainActivity.MUTED;
import static mx.org.solraria.bastionleague.MainActivity.TEXT;
import static mx.org.solraria.bastionleague.MainActivity.a;
import static mx.org.solraria.bastionleague.MainActivity.enc;
import static mx.org.solraria.bastionleague.MainActivity.o;
import static mx.org.solraria.bastionleague.MainActivity.obj;
import static mx.org.solraria.bastionleague.MainActivity.rows;
import static mx.org.solraria.bastionleague.MainActivity.s;
import static mx.org.solraria.bastionleague.MainActivity.status;

final class NativeDeckView {

    final MainActivity app;

    final NativeUi ui;

    NativeDeckView(MainActivity app) {
        this.app = app;
        ui = new NativeUi(app);
    }

    void show() {
        var deck = app.find(a(app.data, "decks"), app.detail);
        app.heading(s(deck, "name"), s(deck, "legend") + " · " + s(deck, "alias"));
        var status = app.card(app.content);
        // An approved deck gets a cyan chip; every other status gets gold.
        ui.chip(status, status(s(deck, "status")).toUpperCase(new Locale("es")),
            s(deck, "status").equals("approved") ? CYAN : GOLD);
        app.gap(status, 12);
        app.title(status, app.estimate(deck), 23);
        app.text(status, "Referencia TCGplayer · Los precios no disponibles quedan fuera del total.", 11, MUTED);

        if (!s(deck, "review_note").isEmpty()) app.text(status, s(deck, "review_note"), 13, GOLD);
        for (int index = 0; index < a(deck, "warnings").length(); index++)
            app.text(status, a(deck, "warnings").optString(index), 12, GOLD);

        // Owner only. "Editar en constructor" hands this deck to a new builder, which loads its
        // entries and skips any stored draft.
        if (s(deck, "user_id").equals(app.uid())) {
            app.primary(status, "Editar en constructor", () -> {
                app.builder = new NativeDeckBuilder(app, deck);
                app.navigate("builder", "", true);
            });
            app.button(status, "Editar lista y visibilidad", () -> app.deckForm(deck));
        }

        app.button(status, "Copiar lista", () -> {
            var clipboard = (ClipboardManager) app.getSystemService(MainActivity.CLIPBOARD_SERVICE);
            // Copies the deck's stored "list" text, using the deck name as the clip label.
            clipboard.setPrimaryClip(ClipData.newPlainText(s(deck, "name"), s(deck, "list")));
            app.toast("Lista copiada");
        });

        if (o(app.me, "user").optBoolean("canReviewDecks")) {
            // Both review actions send the status together with the deck's updated_at as loaded.
            // On success they reopen this deck with the same detail id.
            app.button(status, "Aprobar mazo", () -> app.confirm("Aprobar mazo", "Confirma que revisaste la lista completa.", () -> app.mutate("POST",
                "/api/decks/" + enc(app.detail) + "/review",
                obj("status", "approved", "updatedAt", s(deck, "updated_at")),
                "Mazo aprobado", () -> app.navigate("deck", app.detail, false))));

            app.button(status, "Solicitar correcciones", () -> {
                var form = app.column();
                form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
                var note = app.input(form, "Correcciones necesarias", "",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                app.showForm("Revisión del mazo", form, "Enviar", () -> app.mutate("POST",
                    "/api/decks/" + enc(app.detail) + "/review",
                    obj("status", "rejected", "updatedAt", s(deck, "updated_at"), "note", note.getText().toString()),
                    "Revisión registrada", () -> app.navigate("deck", app.detail, false)));
            });
        }

        // Goes through KEYS and LABELS in parallel so sections match the builder's order. Empty
        // sections are skipped, and the header count is total copies, not entries.
        for (int index = 0; index < NativeDeckBuilder.KEYS.length; index++) {
            var section = NativeDeckBuilder.KEYS[index];
            var entries = new ArrayList<JSONObject>();
            var count = 0;

            for (var entry : rows(a(deck, "entries")))
                if (s(entry, "section").equals(section)) {
                    entries.add(entry);
                    count += entry.optInt("quantity");
                }

            if (entries.isEmpty()) continue;
            ui.section(app.content, NativeDeckBuilder.LABELS[index] + " · " + count, null, null);

            for (var entry : entries) {
                var row = app.card(app.content);
                var line = app.row();
                row.addView(line);

                var cardId = s(entry, "cardId");
                var image = app.column();
                line.addView(image, new LinearLayout.LayoutParams(app.dp(70), app.dp(98)));
                if (!cardId.isEmpty()) app.image(image, "/api/cards/" + enc(cardId) + "/art", 97)
                    .setOnClickListener(view -> app.navigate("card", cardId, true));

                var text = app.column();
                text.setPadding(app.dp(12), 0, 0, 0);
                line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                app.title(text, entry.optInt("quantity") + " × " + s(entry, "name"), 16);
                app.gap(text, 5);
                app.text(text, app.price(o(entry, "card")), 12, CYAN);
                // Uses the builder's market-price rule, e.g. 2.25 × 4 gives "Subtotal: $9.00 USD";
                // it is omitted when the card has no market price.
                var price = NativeDeckBuilder.value(o(entry, "card"));
                if (price != null) app.text(text, String.format(Locale.US, "Subtotal: $%.2f USD", price * entry.optInt("quantity")), 11, MUTED);
            }
        }

        // Decks with no structured entries show only their raw list text.
        if (a(deck, "entries").length() == 0) app.text(app.content, s(deck, "list"), 14, TEXT);
    }
}
