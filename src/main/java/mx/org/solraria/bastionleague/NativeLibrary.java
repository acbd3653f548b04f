/*
 * Builds the catalog, collection and deck screens by adding views to app.content, reading each
 * screen's JSON from app.data and sharing query, filter and paging state through fields on the
 * MainActivity. Tabs, filter choices, paging and collection edits all re-render by calling
 * app.navigate. The catalog's search box is the exception: it waits 300 ms after typing, then
 * reloads and refills only the results column. A request counter, read and written on the main
 * looper, discards searches and loads that a newer keystroke has replaced.
 */
package mx.org.solraria.bastionleague;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo de cartas, colección y mazos. */
final class NativeLibrary {
    /**
     * Activity shared by every screen here; it supplies the view helpers and holds the state these
     * methods read and write (query, filters, offset, data, screen).
     */
    final MainActivity app;
    final NativeUi ui;

    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where it may touch the
     * results views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised once per keystroke in the catalog search; delayed tasks and loads compare their
     * captured value with it to drop stale work. It is never reset, so it keeps counting across
     * visits.
     */
    int request = 0;

    NativeLibrary(MainActivity app) {
        this.app = app;
        this.ui = new NativeUi(app);
    }

    /**
     * Adds a horizontally scrolling row of four tabs; each tab navigates to its key with an empty
     * id, and the tab whose key equals app.screen is drawn highlighted.
     */
    void tabs() {
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = app.row();
        scroll.addView(row);
        app.content.addView(scroll);
        String[][] items = {{"cards", "Catálogo"}, {"collection", "Mi portafolio"}, {"decks", "Mazos"}, {"market", "Mercado"}};
        for (String[] item : items) {
            // Each lambda captures its own loop item, so each button navigates to its own key.
            Button button = app.button(row, item[1], () -> app.navigate(item[0], "", true));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, app.dp(43));
            params.setMargins(0, 0, app.dp(7), app.dp(15));
            button.setLayoutParams(params);
            if (app.screen.equals(item[0])) {
                button.setTextColor(MainActivity.CYAN);
                button.setBackground(app.bg(0xff213c51, 0xff47738c));
            }
        }
    }

    /**
     * Lays out the heading, tabs, search field, six filter buttons, an optional clear button and a
     * results column that fill() populates from app.data.
     */
    void cards() {
        app.heading("Tu próxima gran carta", "Explora ilustraciones, efectos y precios de referencia.");
        tabs();
        EditText search = app.input(app.content, "Buscar cartas", app.query, InputType.TYPE_CLASS_TEXT);
        HorizontalScrollView filterScroll = new HorizontalScrollView(app);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = app.row();
        filterScroll.addView(filters);
        app.content.addView(filterScroll);
        String[][] controls = {{"set", "Expansión", app.setFilter}, {"type", "Tipo", app.typeFilter}, {"domain", "Dominio", app.domainFilter}, {"rarity", "Rareza", app.rarityFilter}, {"energy", "Energía", app.energyFilter}, {"sort", "Orden", app.sortFilter}};
        for (String[] item : controls) {
            // A control counts as active when its value is non-empty and not "name", so the
            // default sort "name" shows ▾ like an unset filter, while sort "price-low" shows a
            // cyan " •".
            boolean active = !item[2].isEmpty() && !item[2].equals("name");
            Button button = app.button(filters, item[1] + (active ? " •" : " ▾"), () -> filter(item[0], item[1]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, app.dp(43));
            params.rightMargin = app.dp(7);
            button.setLayoutParams(params);
            if (active) button.setTextColor(MainActivity.CYAN);
        }
        // Sort is not checked here, and clearing leaves sortFilter unchanged; only the five
        // filters trigger and are reset by this button.
        if (!app.setFilter.isEmpty() || !app.typeFilter.isEmpty() || !app.domainFilter.isEmpty() || !app.rarityFilter.isEmpty() || !app.energyFilter.isEmpty()) {
            app.button(app.content, "Limpiar filtros", () -> {
                app.setFilter = "";
                app.typeFilter = "";
                app.domainFilter = "";
                app.rarityFilter = "";
                app.energyFilter = "";
                // Back to the first page, since the old offset may lie past the end of the
                // filtered results.
                app.offset = 0;
                app.navigate("cards", "", false);
            });
        }
        app.gap(app.content, 15);
        LinearLayout results = app.column();
        app.content.addView(results);
        fill(results);
        // The query and offset update on every keystroke, but the fetch waits 300 ms.
        search.addTextChangedListener(app.watch(() -> {
            app.query = search.getText().toString();
            app.offset = 0;
            // Example: typing "a" then "b" quickly sets request to 1, then 2; when the first task
            // runs, 1 != 2 so it returns, and only the second one fetches.
            int current = ++request;
            // Debounced search: only the latest request still on this screen applies its result.
            handler.postDelayed(() -> {
                if (current != request || !app.screen.equals("cards")) return;
                // The URL is captured before loading and compared again on arrival, so the result
                // is dropped if app.cardsUrl() has changed in the meantime.
                String url = app.cardsUrl();
                app.run(() -> app.api.get(url), loaded -> {
                    if (current != request || !url.equals(app.cardsUrl())) return;
                    // Only the results column is rebuilt, leaving the search field in place
                    // instead of rebuilding the screen through navigate.
                    app.data = loaded;
                    fill(results);
                }, false);
            }, 300);
        }));
    }

    /**
     * Opens a picker dialog for one control; values and labels are parallel lists, so the tapped
     * index maps back to the value to store.
     */
    void filter(String key, String title) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        values.add("");
        labels.add("Todas");
        // Sort replaces both lists outright, so it has no "Todas" entry; the fixed-size lists are
        // not added to afterwards.
        if (key.equals("sort")) {
            values = Arrays.asList("name", "energy", "price-low", "price-high");
            labels = Arrays.asList("Nombre A–Z", "Menor energía", "Menor precio", "Mayor precio");
        } else if (key.equals("energy")) {
            // Energy offers "Todas" plus 0 through 12, fourteen entries in all.
            for (int number = 0; number <= 12; number++) {
                values.add(String.valueOf(number));
                labels.add(String.valueOf(number));
            }
        } else {
            // The remaining keys take their options from app.data; the default branch covers
            // "rarity".
            JSONArray options;
            switch (key) {
                case "set":
                    options = MainActivity.a(app.data, "sets");
                    break;
                case "type":
                    options = MainActivity.a(app.data, "types");
                    break;
                case "domain":
                    options = MainActivity.a(app.data, "domains");
                    break;
                default:
                    options = MainActivity.a(app.data, "rarities");
                    break;
            }
            for (int index = 0; index < options.length(); index++) {
                values.add(options.optString(index));
                labels.add(options.optString(index));
            }
        }
        // Copied into a variable that is never reassigned, because values is reassigned in the
        // sort branch and the lambda needs an effectively final variable.
        List<String> finalValues = values;
        new AlertDialog.Builder(app).setTitle(title)
            .setItems(labels.toArray(new String[0]), (dialog, selected) -> {
                // selected is the tapped index; for energy, index 0 gives "" (no filter) and index
                // 4 gives "3".
                String selectedValue = finalValues.get(selected);
                switch (key) {
                    case "set":
                        app.setFilter = selectedValue;
                        break;
                    case "type":
                        app.typeFilter = selectedValue;
                        break;
                    case "domain":
                        app.domainFilter = selectedValue;
                        break;
                    case "rarity":
                        app.rarityFilter = selectedValue;
                        break;
                    case "energy":
                        app.energyFilter = selectedValue;
                        break;
                    case "sort":
                        app.sortFilter = selectedValue;
                        break;
                }
                // Any choice restarts paging at the first page before the catalog is shown again.
                app.offset = 0;
                app.navigate("cards", "", false);
            })
            .show();
    }

    /**
     * Clears and rebuilds the results column from app.data: a count line, a two-column grid of
     * tiles, an empty-state card when needed, and the pager.
     */
    void fill(LinearLayout results) {
        results.removeAllViews();
        // optInt yields 0 when "total" is absent, which also hides the next-page button below.
        app.text(results, app.data.optInt("total") + " cartas · TCGplayer / USD", 11, MainActivity.MUTED);
        app.gap(results, 13);
        List<JSONObject> cards = MainActivity.rows(MainActivity.a(app.data, "cards"));
        // Steps two cards at a time; with 5 cards the rows hold (0,1), (2,3) and (4).
        for (int index = 0; index < cards.size(); index += 2) {
            LinearLayout row = app.row();
            row.setGravity(Gravity.TOP);
            results.addView(row);
            for (int item = index; item < Math.min(index + 2, cards.size()); item += 1) {
                JSONObject card = cards.get(item);
                LinearLayout tile = app.column();
                // Zero width with weight 1 makes both tiles in a row share its width equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(app.dp(4), 0, app.dp(4), app.dp(15));
                row.addView(tile, params);
                tile.setBackground(ui.ripple(ui.gradient(0xff20243a, 0xff191d32, 0xff343951, 13)));
                tile.setPadding(app.dp(6), app.dp(6), app.dp(6), app.dp(12));
                ImageView art = app.image(tile, "/api/cards/" + MainActivity.enc(MainActivity.s(card, "id")) + "/art", 215);
                art.setClipToOutline(true);
                art.setBackground(app.bg(MainActivity.BG, 0));
                app.title(tile, MainActivity.s(card, "name"), 13).setMinHeight(app.dp(39));
                // The tile shows the price without the " · referencia" suffix that app.price adds.
                app.text(tile, app.price(card).replace(" · referencia", ""), 12, MainActivity.CYAN);
                app.gap(tile, 5);
                app.text(tile, MainActivity.s(card, "set") + " · " + MainActivity.s(card, "code"), 9, MainActivity.MUTED);
                tile.setContentDescription("Ver carta " + MainActivity.s(card, "name"));
                // Opening a tile navigates to the card detail screen with that card's id.
                tile.setOnClickListener(touch -> app.navigate("card", MainActivity.s(card, "id"), true));
                tile.setFocusable(true);
            }
            // A spacer keeps a lone last tile at half width.
            if (index + 1 >= cards.size()) row.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        }
        // The pager is still added after the empty state, so "Anterior" stays reachable from an
        // empty page.
        if (cards.isEmpty()) empty(results, "No encontramos esa carta", "Prueba otro nombre o combina menos filtros.");
        LinearLayout pager = app.row();
        results.addView(pager);
        // Pages hold 60 cards; going back is clamped so the offset never drops below 0.
        if (app.offset > 0) app.button(pager, "← Anterior", () -> {
            app.offset = Math.max(0, app.offset - 60);
            app.navigate("cards", "", false);
        }).setLayoutParams(new LinearLayout.LayoutParams(0, app.dp(47), 1));
        // Shown while cards remain: with total 130, offset 60 gives 120 < 130 and shows it, while
        // offset 120 gives 180 and hides it.
        if (app.offset + 60 < app.data.optInt("total")) app.button(pager, "Más cartas →", () -> {
            app.offset += 60;
            app.navigate("cards", "", false);
        }).setLayoutParams(new LinearLayout.LayoutParams(0, app.dp(47), 1));
    }

    /**
     * Adds an empty-state card with an icon, a title and muted body text to the given parent.
     */
    void empty(LinearLayout parent, String title, String body) {
        LinearLayout card = app.card(parent);
        card.addView(ui.icon("poro", MainActivity.PURPLE, 40));
        app.gap(card, 14);
        app.title(card, title, 19);
        app.gap(card, 6);
        app.text(card, body, 13, MainActivity.MUTED);
    }

    /**
     * Shows the portfolio from app.data and filters it by name locally on each keystroke, without
     * any network request.
     */
    void collection() {
        app.heading("Mi portafolio", "Tus cartas y copias, listas para jugar o intercambiar.");
        tabs();
        app.primary(app.content, "+ Añadir cartas", () -> app.navigate("cards", "", true));
        app.button(app.content, "Administrar mis ventas", () -> app.navigate("market", "", true));
        app.gap(app.content, 18);
        EditText search = app.input(app.content, "Buscar en mi portafolio", "", InputType.TYPE_CLASS_TEXT);
        LinearLayout list = app.column();
        app.content.addView(list);
        // Rebuilds the whole list from app.data and the current search text each time it runs.
        Runnable show = () -> {
            list.removeAllViews();
            List<JSONObject> collection = MainActivity.rows(MainActivity.a(app.data, "cards"));
            int copies = 0;
            // Totals count the whole collection, not just the matches: items with quantities 3 and
            // 1 show "4 copias · 2 cartas" whatever the search text.
            for (JSONObject item : collection) copies += item.optInt("quantity");
            app.text(list, copies + " copias · " + collection.size() + " cartas", 12, MainActivity.CYAN);
            app.gap(list, 12);
            for (JSONObject item : collection) {
                JSONObject card = MainActivity.o(item, "data");
                // Case-insensitive substring match; Locale.ROOT keeps lowercasing independent of
                // the device language, and an empty search matches every card.
                if (!MainActivity.s(card, "name").toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT))) continue;
                LinearLayout block = app.card(list);
                LinearLayout row = app.row();
                block.addView(row);
                LinearLayout artBox = app.column();
                // The art box keeps its fixed size even when no image is added, so rows stay
                // aligned.
                row.addView(artBox, new LinearLayout.LayoutParams(app.dp(82), app.dp(118)));
                if (card.optBoolean("hasArt")) app.image(artBox, "/api/cards/" + MainActivity.enc(MainActivity.s(card, "cardId")) + "/art", 116);
                LinearLayout columnInfo = app.column();
                columnInfo.setPadding(app.dp(13), 0, 0, 0);
                row.addView(columnInfo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                app.title(columnInfo, MainActivity.s(card, "name"), 16);
                app.gap(columnInfo, 4);
                app.text(columnInfo, MainActivity.s(card, "set"), 11, MainActivity.MUTED);
                app.text(columnInfo, app.price(card), 11, MainActivity.CYAN);
                LinearLayout controls = app.row();
                columnInfo.addView(controls);
                Button minus = app.button(controls, "−", () -> quantity(item, -1));
                minus.setContentDescription("Quitar copia de " + MainActivity.s(card, "name"));
                TextView number = app.text(controls, String.valueOf(item.optInt("quantity")), 18, MainActivity.TEXT);
                number.setGravity(Gravity.CENTER);
                number.setLayoutParams(new LinearLayout.LayoutParams(0, app.dp(45), 1));
                Button plus = app.button(controls, "+", () -> quantity(item, 1));
                plus.setContentDescription("Añadir copia de " + MainActivity.s(card, "name"));
                // The request path uses the collection entry's own id (item), not the card's
                // cardId, and the screen reloads only after the deletion succeeds.
                Button delete = app.button(controls, "×", () -> app.confirm("Eliminar carta", MainActivity.s(card, "name") + " se retirará de tu colección y de tus ventas. Los acuerdos pendientes deben resolverse primero.", () -> app.mutate("DELETE", "/api/collection/" + MainActivity.enc(MainActivity.s(item, "id")), null, "Carta eliminada", () -> app.navigate("collection", "", false))));
                delete.setTextColor(MainActivity.RED);
                delete.setContentDescription("Eliminar " + MainActivity.s(card, "name"));
                // Fixed 41×44 size with zero minimum width and padding keeps the three small
                // buttons compact beside the quantity.
                for (Button button : new Button[] {minus, plus, delete}) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.dp(41), app.dp(44));
                    params.leftMargin = app.dp(3);
                    button.setLayoutParams(params);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setPadding(0, 0, 0, 0);
                }
            }
            // Checks the whole collection, so a search that matches nothing shows only the totals
            // line and no message.
            if (collection.isEmpty()) empty(list, "Tu colección empieza aquí", "Busca una carta del catálogo y añade las copias que tienes.");
        };
        // Reruns on every edit; the explicit run draws the list the first time.
        search.addTextChangedListener(app.watch(show));
        show.run();
    }

    /**
     * Sends a relative change (+1 or −1) as {"delta": …} for the entry, then reloads the
     * collection screen.
     */
    void quantity(JSONObject item, int delta) {
        app.mutate("PATCH", "/api/collection/" + MainActivity.enc(MainActivity.s(item, "id")), MainActivity.obj("delta", delta), "Cantidad actualizada", () -> app.navigate("collection", "", false));
    }

    /**
     * Lists every deck with a status chip, its name, alias and visibility, up to three art
     * previews, a price estimate and a button to open it.
     */
    void decks() {
        app.heading("Tu arsenal de mazos", "Construye, importa y comparte tu estrategia.");
        tabs();
        app.primary(app.content, "Crear mazo visual", () -> {
            // A fresh NativeDeckBuilder is stored on app before navigating, so the builder screen
            // starts from it.
            app.builder = new NativeDeckBuilder(app, null);
            app.navigate("builder", "", true);
        });
        app.button(app.content, "Importar un mazo", () -> app.deckForm(null));
        app.gap(app.content, 16);
        for (JSONObject deck : MainActivity.rows(MainActivity.a(app.data, "decks"))) {
            LinearLayout card = app.card(app.content);
            // Only status "approved" gets a cyan chip; every other status is gold. The label is
            // upper-cased with Spanish rules.
            ui.chip(card, MainActivity.status(MainActivity.s(deck, "status")).toUpperCase(new Locale("es")), MainActivity.s(deck, "status").equals("approved") ? MainActivity.CYAN : MainActivity.GOLD);
            app.gap(card, 12);
            app.title(card, MainActivity.s(deck, "name"), 21);
            app.text(card, MainActivity.s(deck, "alias") + " · " + (deck.optBoolean("public") ? "Público" : "Privado"), 11, MainActivity.MUTED);
            LinearLayout previews = app.row();
            card.addView(previews);
            Set<String> cardIds = new HashSet<>();
            int images = 0;
            // Preview up to three distinct cards of the deck.
            for (JSONObject entry : MainActivity.rows(MainActivity.a(deck, "entries"))) {
                String cardId = MainActivity.s(entry, "cardId");
                // Skips empty ids, and any id already seen, because Set.add returns false for
                // duplicates; entries A, A, B, C, D preview A, B and C.
                if (cardId.isEmpty() || !cardIds.add(cardId)) continue;
                LinearLayout holder = app.column();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, app.dp(138), 1);
                params.setMargins(app.dp(3), app.dp(13), app.dp(3), app.dp(8));
                previews.addView(holder, params);
                app.image(holder, "/api/cards/" + MainActivity.enc(cardId) + "/art", 136);
                images += 1;
                // Stops after the third distinct image.
                if (images == 3) break;
            }
            app.text(card, app.estimate(deck), 13, MainActivity.CYAN);
            app.button(card, "Ver mazo", () -> app.navigate("deck", MainActivity.s(deck, "id"), true));
        }
        // The empty state appears only when the decks array has no entries at all.
        if (MainActivity.a(app.data, "decks").length() == 0) empty(app.content, "Una estrategia por descubrir", "Crea tu mazo visual o pega una lista. Se conserva aunque esté pendiente de revisión.");
    }

}
