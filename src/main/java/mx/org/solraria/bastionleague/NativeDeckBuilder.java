/*
 * Lets a user build or edit a deck. It keeps entry JSON objects in memory, each with a section,
 * card id, name, quantity and the embedded card JSON, and writes them to SharedPreferences as a
 * draft after each add, quantity change and save attempt. show() builds the tabs and a footer.
 * showBody() then draws either the workspace, which lists entries by section, or a card browser
 * that queries the card API for the current section, with a delayed text search and offset paging.
 * The shared request counter drops replies from stale queries. Saving sends a POST or PATCH and,
 * on success, deletes the draft.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static mx.org.solraria.bastionleague.MainActivity.CYAN;
import static mx.org.solraria.bastionleague.MainActivity.MUTED;
import static mx.org.solraria.bastionleague.MainActivity.TEXT;
import static mx.org.solraria.bastionleague.MainActivity.a;
import static mx.org.solraria.bastionleague.MainActivity.enc;
import static mx.org.solraria.bastionleague.MainActivity.o;
import static mx.org.solraria.bastionleague.MainActivity.obj;
import static mx.org.solraria.bastionleague.MainActivity.rows;
import static mx.org.solraria.bastionleague.MainActivity.s;

final class NativeDeckBuilder {

    /**
     * KEYS and LABELS are parallel arrays, so index i of one matches index i of the other.
     * label(), the tab loop and the deck view depend on that pairing. This order is also the order
     * in which sections are drawn and written out by asList().
     */
    static final String[] KEYS = {"legend", "champion", "main", "battlefields", "runes", "sideboard"};

    static final String[] LABELS = {"Leyenda", "Campeón", "Principal", "Campos", "Runas", "Sideboard"};

    final MainActivity app;

    final NativeUi ui;

    final Handler handler = new Handler(Looper.getMainLooper());

    final List<JSONObject> entries = new ArrayList<>();

    /**
     * SharedPreferences key for this builder's draft: the user id, a colon, then the deck id, or
     * "new" when no deck was passed in.
     */
    String draftKey;

    /**
     * Section that the browser queries and that add() puts cards into; expected to be one of KEYS.
     */
    String section = "main";

    String search = "";

    String name = "";

    String deckId = "";

    /**
     * Sent to the API as "public" and stored in the draft.
     */
    boolean visible = false;

    /**
     * True shows the user's entries; false shows the card browser.
     */
    boolean workspace = false;

    /**
     * Each search or load increments this and captures the new value, and a reply is used only if
     * the counter still equals that value. A newer query therefore always wins over a slower older
     * one.
     */
    int request = 0;

    /**
     * Sent as the API offset; reset to 0 whenever the section or the search text changes.
     */
    int offset = 0;

    /**
     * Last card API response, read for "total" and "cards"; show() seeds it from app.data.
     */
    JSONObject catalog = new JSONObject();

    LinearLayout list;

    LinearLayout summary;

    /**
     * An existing deck loads from its own fields and never reads a stored draft. Only a new deck
     * restores the "new" draft, and a draft that fails to parse is skipped, leaving the builder
     * empty.
     */
    NativeDeckBuilder(MainActivity app, JSONObject deck) {
        this.app = app;
        ui = new NativeUi(app);
        draftKey = app.uid() + ":" + (deck == null ? "new" : s(deck, "id"));

        if (deck != null) {
            name = s(deck, "name");
            deckId = s(deck, "id");
            visible = deck.optBoolean("public");
            entries.addAll(rows(a(deck, "entries")));
            return;
        }

        try {
            var draft = app.getSharedPreferences("deck_drafts", MainActivity.MODE_PRIVATE).getString(draftKey, "");

            if (!draft.isEmpty()) {
                var value = new JSONObject(draft);
                name = s(value, "name");
                visible = value.optBoolean("public");
                entries.addAll(rows(a(value, "entries")));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the whole draft under draftKey, including each entry's embedded card JSON; apply()
     * persists it asynchronously.
     */
    void draft() {
        var array = new JSONArray();
        for (var entry : entries) array.put(entry);
        app.getSharedPreferences("deck_drafts", MainActivity.MODE_PRIVATE)
            .edit()
            .putString(draftKey, obj("name", name, "public", visible, "entries", array).toString())
            .apply();
    }

    void show() {
        catalog = app.data;
        app.heading("Forja tu estrategia", "Elige tus cartas. Ajusta las copias. Guarda tu mazo.");

        var tabs = app.row();
        app.content.addView(tabs);

        var explore = app.button(tabs, "Explorar cartas", () -> {
            workspace = false;
            showBody();
        });

        var mine = app.button(tabs, "Mi mazo", () -> {
            workspace = true;
            showBody();
        });

        for (var tab : new View[]{explore, mine}) {
            var params = new LinearLayout.LayoutParams(0, app.dp(46), 1);
            params.setMargins(app.dp(3), 0, app.dp(3), 0);
            tab.setLayoutParams(params);
        }

        app.gap(app.content, 14);
        list = app.column();
        app.content.addView(list);

        // Removes the footer left by an earlier show() so that repeated calls don't stack footers
        // on the root.
        var old = app.root.findViewWithTag("builder-footer");
        if (old != null) app.root.removeView(old);

        summary = app.column();
        summary.setTag("builder-footer");
        summary.setPadding(app.dp(18), app.dp(10), app.dp(18), app.dp(10));
        summary.setBackgroundColor(0xff1c233b);
        // Inserting at app.bottom's current index places the footer directly above that view.
        app.root.addView(summary, app.root.indexOfChild(app.bottom));
        showBody();
    }

    /**
     * Entries whose card has no market price count toward the card total but not the value, so
     * known < cards marks the total "parcial". Example: 3 copies at 1.50 plus 2 unpriced copies
     * gives "5 cartas · $4.50 USD · parcial".
     */
    void footer() {
        summary.removeAllViews();
        var cards = 0;
        var value = 0d;
        var known = 0;
        for (var entry : entries) {
            var quantity = entry.optInt("quantity");
            cards += quantity;
            var price = value(o(entry, "card"));
            if (price != null) {
                known += quantity;
                value += quantity * price;
            }
        }
        app.text(summary, cards + " cartas · " + String.format(Locale.US, "$%.2f USD", value) +
            (known < cards ? " · parcial" : ""), 13, CYAN);
        app.primary(summary, "Guardar mazo", this::saveForm);
    }

    /**
     * Takes the first price row with a non-null market, then lets any later row whose variant is
     * "Normal" replace it; returns null when no row has a market. Example: [Foil 2.00, Normal
     * 0.50] returns 0.50, and [Normal 0.50, Foil 2.00] also returns 0.50.
     */
    static Double value(JSONObject card) {
        JSONObject best = null;
        for (var price : rows(a(card, "prices"))) {
            if (price.isNull("market")) continue;
            if (best == null || s(price, "variant").equals("Normal")) best = price;
        }
        return best == null ? null : best.optDouble("market");
    }

    /**
     * Keys not in KEYS are returned unchanged.
     */
    String label(String key) {
        var index = Arrays.asList(KEYS).indexOf(key);
        return index < 0 ? key : LABELS[index];
    }

    /**
     * Sums quantities, not entries: two entries of 3 and 1 give 4.
     */
    int copies(String key) {
        var value = 0;
        for (var entry : entries) if (s(entry, "section").equals(key)) value += entry.optInt("quantity");
        return value;
    }

    String countLabel(String key) {
        // Only the sideboard shows a cap, e.g. 4 copies gives "4/10"; nothing in this class
        // enforces that limit.
        return copies(key) + (key.equals("sideboard") ? "/10" : "");
    }

    /**
     * Rebuilds the list and footer from scratch on every call.
     */
    void showBody() {
        list.removeAllViews();
        footer();

        if (workspace) {
            app.title(list, name.isEmpty() ? "Tu nuevo mazo" : name, 21);
            app.gap(list, 6);
            app.text(list, "Borrador guardado en este teléfono. Al publicarlo, un juez podrá revisar la lista.", 12, MUTED);

            for (var key : KEYS) {
                // "Añadir" switches to the browser for this section with an empty search at offset
                // 0 and fetches from the API.
                ui.section(list, label(key) + " · " + countLabel(key), "Añadir", () -> {
                    section = key;
                    workspace = false;
                    offset = 0;
                    search = "";
                    load();
                });

                for (var entry : new ArrayList<>(entries)) if (s(entry, "section").equals(key)) entryRow(entry);
            }
            return;
        }

        var scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        var tabs = app.row();
        scroll.addView(tabs);
        list.addView(scroll);

        // One tab per section, each showing its copy count. A tap keeps the search text but resets
        // paging, and the current section's tab is highlighted.
        for (int index = 0; index < KEYS.length; index++) {
            var key = KEYS[index];
            var button = app.button(tabs, LABELS[index] + " " + countLabel(key), () -> {
                section = key;
                offset = 0;
                load();
            });

            var params = new LinearLayout.LayoutParams(-2, app.dp(44));
            params.setMargins(0, 0, app.dp(7), app.dp(10));
            button.setLayoutParams(params);

            if (section.equals(key)) {
                button.setTextColor(CYAN);
                button.setBackground(app.bg(0xff223f53, 0xff4b8c9e));
            }
        }

        var query = app.input(list, "Buscar para el mazo", search, InputType.TYPE_CLASS_TEXT);
        var cards = app.column();
        list.addView(cards);
        fill(cards);

        query.addTextChangedListener(app.watch(() -> {
            search = query.getText().toString();
            offset = 0;
            // A new value is taken on each keystroke, so a delayed runnable fires a request only
            // if no later keystroke or load() has happened in the meantime.
            var current = ++request;

            // Debounced search: only the latest request still on the builder screen is sent.
            handler.postDelayed(() -> {
                if (current != request || !app.screen.equals("builder")) return;
                // Text and section are read when the delay fires, not when the key was pressed;
                // this request sends no offset.
                var text = search;
                var group = section;
                app.run(() -> app.api.get("/api/cards?q=" + enc(text) + "&section=" + enc(group)), value -> {
                    // Checked again because a newer keystroke or load() may have started while
                    // this request was in flight.
                    if (current != request) return;
                    catalog = value;
                    // Refills only the card grid, so the search field and tabs stay in place.
                    fill(cards);
                }, false);
            }, 300);
        }));
    }

    /**
     * offset counts cards, not pages, and moves in steps of 60.
     */
    void load() {
        // Unlike the search path, the reply replaces the catalog and then redraws the whole body,
        // updating the tabs and paging buttons.
        var current = ++request;
        var group = section;
        var text = search;
        var currentOffset = offset;
        app.run(() -> app.api.get("/api/cards?q=" + enc(text) + "&section=" + enc(group) + "&offset=" + currentOffset), value -> {
            if (current != request) return;
            catalog = value;
            showBody();
        }, false);
    }

    void fill(LinearLayout cards) {
        cards.removeAllViews();
        app.text(cards, catalog.optInt("total") + " cartas para " + label(section).toLowerCase(new Locale("es")), 12, MUTED);
        app.gap(cards, 12);

        var values = rows(a(catalog, "cards"));
        // Two cards per row: 5 cards give rows (0,1), (2,3) and (4), and the last row gets a
        // spacer.
        for (int index = 0; index < values.size(); index += 2) {
            var row = app.row();
            row.setGravity(Gravity.TOP);
            cards.addView(row);

            for (int position = index; position < Math.min(index + 2, values.size()); position++) {
                var card = values.get(position);
                var column = app.column();
                column.setPadding(app.dp(5), 0, app.dp(5), app.dp(17));
                row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
                app.image(column, "/api/cards/" + enc(s(card, "id")) + "/art", 210)
                    .setOnClickListener(view -> zoom(card));
                app.title(column, s(card, "name"), 13);
                app.text(column, app.price(card), 11, CYAN);
                app.button(column, "+ Añadir", () -> add(card));
            }

            // A lone card in the last row keeps half width.
            if (index + 1 >= values.size()) row.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        }

        if (values.isEmpty()) app.text(cards, "No hay cartas con esa búsqueda.", 14, MUTED);

        // "Anterior" never goes below 0. "Más cartas" appears while a later page exists: offset 60
        // with total 130 shows it (120 < 130), while total 120 hides it.
        if (offset > 0) app.button(cards, "Anterior", () -> {
            offset = Math.max(0, offset - 60);
            load();
        });
        if (offset + 60 < catalog.optInt("total")) app.button(cards, "Más cartas", () -> {
            offset += 60;
            load();
        });
    }

    /**
     * An entry is matched by section plus card id, so the same card in two sections gives two
     * entries. Reaching 150 entries or 99 copies shows a toast and returns before the draft is
     * written. After adding, only the footer is refreshed, because the browser is what is on
     * screen.
     */
    void add(JSONObject card) {
        JSONObject existing = null;
        for (var entry : entries) {
            if (s(entry, "section").equals(section) && s(entry, "cardId").equals(s(card, "id"))) {
                existing = entry;
                break;
            }
        }

        try {
            if (existing == null) {
                if (entries.size() >= 150) {
                    app.toast("Máximo 150 entradas por mazo.");
                    return;
                }
                entries.add(obj("name", s(card, "name"), "cardId", s(card, "id"),
                    "section", section, "quantity", 1, "card", card));
            } else {
                if (existing.optInt("quantity") >= 99) {
                    app.toast("Máximo 99 copias por entrada.");
                    return;
                }
                existing.put("quantity", existing.optInt("quantity") + 1);
            }
        } catch (Exception ignored) {
        }

        draft();
        footer();
        app.toast("Añadida a " + label(section));
    }

    /**
     * Appends one entry's card to list, with art, name, price and −/+ controls wired to change().
     */
    void entryRow(JSONObject entry) {
        var row = app.card(list);
        var line = app.row();
        row.addView(line);

        var image = app.column();
        line.addView(image, new LinearLayout.LayoutParams(app.dp(67), app.dp(92)));

        var cardId = s(entry, "cardId");
        if (!cardId.isEmpty()) app.image(image, "/api/cards/" + enc(cardId) + "/art", 90)
            .setOnClickListener(view -> zoom(o(entry, "card")));

        var text = app.column();
        text.setPadding(app.dp(11), 0, 0, 0);
        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        app.title(text, s(entry, "name"), 15);
        app.text(text, app.price(o(entry, "card")), 11, CYAN);

        var controls = app.row();
        text.addView(controls);

        var minus = app.button(controls, "−", () -> change(entry, -1));
        var plus = app.button(controls, "+", () -> change(entry, 1));

        var quantity = new TextView(app);
        quantity.setText(entry.optInt("quantity") + "");
        quantity.setTextColor(TEXT);
        quantity.setGravity(Gravity.CENTER);
        // Index 1 puts the count between the minus and plus buttons.
        controls.addView(quantity, 1, new LinearLayout.LayoutParams(0, app.dp(44), 1));

        for (var control : new Button[]{minus, plus}) {
            control.setLayoutParams(new LinearLayout.LayoutParams(app.dp(45), app.dp(44)));
        }
    }

    /**
     * A result above 99 is ignored; a result of 0 or less removes the entry. Either way the draft
     * is saved and the whole body is redrawn, which updates counts and footer.
     */
    void change(JSONObject entry, int delta) {
        var quantity = entry.optInt("quantity") + delta;
        if (quantity > 99) return;

        try {
            if (quantity <= 0) entries.remove(entry);
            else entry.put("quantity", quantity);
        } catch (Exception ignored) {
        }

        draft();
        showBody();
    }

    /**
     * Shows large art and the price in a dialog; the art is omitted when the card has no id.
     */
    void zoom(JSONObject card) {
        var image = app.column();
        image.setPadding(app.dp(16), app.dp(12), app.dp(16), app.dp(12));
        var cardId = s(card, "id");
        if (!cardId.isEmpty()) app.image(image, "/api/cards/" + enc(cardId) + "/art", 420);
        app.text(image, app.price(card), 14, CYAN);
        new AlertDialog.Builder(app).setTitle(s(card, "name")).setView(image).setPositiveButton("Listo", null).show();
    }

    /**
     * Plain-text export: each section heading is always written, even for empty sections, followed
     * by "quantity name" lines and a blank line. Example: "MainDeck:\n3 Foo\n\n".
     */
    String asList() {
        var out = new StringBuilder();
        for (var key : KEYS) {
            out.append(switch (key) {
                case "legend" -> "Legend";
                case "champion" -> "Champion";
                case "main" -> "MainDeck";
                case "battlefields" -> "Battlefields";
                case "runes" -> "Rune Pool";
                default -> "Sideboard";
            }).append(":\n");
            for (var entry : entries) if (s(entry, "section").equals(key))
                out.append(entry.optInt("quantity")).append(" ").append(s(entry, "name")).append("\n");
            out.append("\n");
        }
        return out.toString();
    }

    void saveForm() {
        if (entries.isEmpty()) {
            app.toast("Añade cartas a tu mazo.");
            return;
        }

        var form = app.column();
        form.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
        var newName = app.input(form, "Nombre del mazo", name, InputType.TYPE_CLASS_TEXT);

        // Prefilled with the first legend entry's name; the user can edit it independently of the
        // entries.
        var legend = "";
        for (var entry : entries) if (s(entry, "section").equals("legend")) {
            legend = s(entry, "name");
            break;
        }
        var legendName = app.input(form, "Leyenda", legend, InputType.TYPE_CLASS_TEXT);

        var checkbox = new CheckBox(app);
        checkbox.setTextColor(TEXT);
        checkbox.setText("Compartir como mazo público");
        checkbox.setChecked(visible);
        form.addView(checkbox);

        app.text(form, "Se guarda como pendiente. Podrás usarlo en tu biblioteca mientras administración o un juez lo revisa. Editar un mazo aprobado requiere una nueva revisión.", 12, MUTED);

        app.showForm("Guardar tu estrategia", form, "Guardar", () -> {
            // Name and visibility are stored in the draft before the network call, so they survive
            // a failed save.
            name = newName.getText().toString().trim();
            visible = checkbox.isChecked();
            draft();

            // Entries are sent without the embedded card JSON.
            var values = new JSONArray();
            for (var entry : entries) values.put(obj("name", s(entry, "name"), "cardId", s(entry, "cardId"),
                "quantity", entry.optInt("quantity"), "section", s(entry, "section")));

            // A new deck is sent with POST to /api/decks; an existing one with PATCH to
            // /api/decks/{id}.
            app.run(() -> app.api.request(deckId.isEmpty() ? "POST" : "PATCH", "/api/decks" + (deckId.isEmpty() ? "" : "/" + enc(deckId)),
                obj("name", name, "legend", legendName.getText().toString().trim(), "list", asList(), "entries", values, "public", visible)), value -> {
                // Only on success: the draft is deleted, app.builder is cleared and the app
                // navigates to the deck list.
                app.getSharedPreferences("deck_drafts", MainActivity.MODE_PRIVATE).edit().remove(draftKey).apply();
                app.builder = null;
                app.toast("Mazo guardado · Pendiente de revisión");
                app.navigate("decks", "", false);
            }, true);
        });
    }
}
