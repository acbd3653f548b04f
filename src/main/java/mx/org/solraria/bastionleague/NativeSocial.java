/*
 * Builds the social screens of the app: a player finder, a one-to-one chat and a ranking list, all
 * drawn into views owned by MainActivity from JSON it already holds. The finder filters
 * app.players against the user's own availability slots through overlaps and re-renders on each
 * keystroke or checkbox change. The chat screen sets app.messagesView and app.chatInput, which
 * messages and the send action then use, and messages returns early until chat has created that
 * view. Ranking reads the ranking array of app.me in the order given.
 */
package mx.org.solraria.bastionleague;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class NativeSocial {
    final MainActivity app;
    final NativeUi ui;

    NativeSocial(MainActivity app) {
        this.app = app;
        // NativeUi supplies the chip and gradient helpers used for badges, message bubbles and the
        // highlighted ranking card.
        this.ui = new NativeUi(app);
    }

    // True when one of the current user's availability slots intersects one of the other player's on the same day.
    boolean overlaps(JSONObject other) {
        // Times are compared as strings, so order is lexicographic; strict less-than means slots
        // that only touch do not count, e.g. 18:00–20:00 against 20:00–22:00 tests "20:00" <
        // "20:00", which is false, so there is no overlap.
        for (JSONObject own : MainActivity.rows(MainActivity.a(MainActivity.o(app.me, "user"), "availabilitySlots"))) {
            for (JSONObject theirs : MainActivity.rows(MainActivity.a(other, "availabilitySlots"))) {
                if (own.optInt("day") == theirs.optInt("day") && MainActivity.s(own, "start").compareTo(MainActivity.s(theirs, "end")) < 0 &&
                    MainActivity.s(theirs, "start").compareTo(MainActivity.s(own, "end")) < 0) return true;
            }
        }
        return false;
    }

    void community() {
        app.heading("Encuentra tu rival", "La mejor partida empieza con un buen encuentro.");
        EditText search = app.input(app.content, "Buscar jugador", "", InputType.TYPE_CLASS_TEXT); CheckBox compatible = new CheckBox(app);
        compatible.setText("Solo horarios compatibles con los míos"); compatible.setTextColor(MainActivity.MUTED); compatible.setTextSize(12); app.content.addView(compatible); app.gap(app.content, 15);
        LinearLayout list = app.column(); app.content.addView(list);
        // Clears and rebuilds the whole list on each call, so a new filter never leaves stale
        // cards; total counts the cards shown, so the empty state appears only when none pass.
        Runnable render = () -> { list.removeAllViews(); int total = 0;
            for (JSONObject player : MainActivity.rows(app.players)) {
                // Skips the current user, any alias not containing the query case-insensitively
                // (an empty query matches every alias), and, when the box is checked, players with
                // no overlapping slot.
                if (app.uid().equals(MainActivity.s(player, "id")) || !MainActivity.s(player, "alias").toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT)) || (compatible.isChecked() && !overlaps(player))) continue; total++;
                // Range and rating come from the current user's ranking array, matched by this
                // player's id; rating falls back to 1000 when that entry has none.
                LinearLayout card = app.card(list); LinearLayout top = app.row(); card.addView(top); LinearLayout avatarColumn = app.column(); top.addView(avatarColumn, new LinearLayout.LayoutParams(app.dp(56), app.dp(56))); app.avatar(avatarColumn, player, 54); LinearLayout details = app.column(); details.setPadding(app.dp(12),0,0,0); top.addView(details,new LinearLayout.LayoutParams(0,-2,1)); app.title(details, MainActivity.s(player, "alias"), 17); JSONObject ranking=app.find(MainActivity.a(app.me,"ranking"),MainActivity.s(player,"id"));app.text(details, MainActivity.s(ranking,"range").toUpperCase(Locale.ROOT)+" · "+ranking.optInt("rating",1000)+" Elo", 12,MainActivity.CYAN);
                if(overlaps(player)) {app.gap(card,12);ui.chip(card,"HORARIOS COMPATIBLES",MainActivity.CYAN);}
                if (!MainActivity.s(player, "bio").isEmpty()) {app.gap(card,9);app.text(card, MainActivity.s(player, "bio"), 12,MainActivity.MUTED);}
                app.gap(card,10);
                // day indexes the short names from 0 for Dom to 6 for Sáb, so day 3 prints Mié.
                for (JSONObject slot : MainActivity.rows(MainActivity.a(player, "availabilitySlots"))) app.text(card, new String[]{"Dom","Lun","Mar","Mié","Jue","Vie","Sáb"}[slot.optInt("day")] + " · " + MainActivity.s(slot,"start") + "–" + MainActivity.s(slot,"end"), 11, MainActivity.MUTED);
                // Both buttons get zero width with weight 1, splitting the row evenly at 46dp
                // high; Mensaje opens the chat with this player's id as its detail.
                if (MainActivity.a(player, "availabilitySlots").length() == 0) app.text(card, "Horario por acordar", 11, MainActivity.MUTED); LinearLayout actions=app.row();card.addView(actions);Button[]buttons={app.primary(actions,"Retar",()->app.challenge(player)),app.button(actions,"Mensaje",()->app.navigate("chat",MainActivity.s(player,"id"),true))};for(Button button:buttons){LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(0,app.dp(46),1);parameters.setMargins(app.dp(3),app.dp(12),app.dp(3),0);button.setLayoutParams(parameters);} }
            if (total == 0) new NativeLibrary(app).empty(list, "Aún no hay coincidencias", "Prueba otro nombre o añade tus horarios desde Mi perfil.");
        };
        // The first run draws the list before the user types or toggles anything.
        search.addTextChangedListener(app.watch(render)); compatible.setOnCheckedChangeListener((view,checked)->render.run()); render.run();
    }

    void chat() {
        // app.detail holds the other player's id here, used both for the heading and as the chat
        // path segment.
        app.heading(app.name(app.detail), "Acuerden fecha, hora y lugar de encuentro.");
        app.tradesView = app.column();
        app.content.addView(app.tradesView);
        new NativeMarket(app).trades(app.tradesView);
        app.messagesView = app.column(); app.content.addView(app.messagesView); app.fillMessages();
        LinearLayout composer = app.row();
        composer.setTag("chat-composer");
        composer.setPadding(app.dp(12), app.dp(8), app.dp(12), app.dp(8));
        composer.setBackgroundColor(0xff171e33);
        app.chatInput = new EditText(app);
        app.chatInput.setTextColor(MainActivity.TEXT);
        app.chatInput.setHintTextColor(MainActivity.MUTED);
        app.chatInput.setHint("Escribe un mensaje…");
        app.chatInput.setContentDescription("Mensaje");
        app.chatInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.chatInput.setMaxLines(4);
        app.chatInput.setTextSize(15);
        app.chatInput.setPadding(app.dp(12), app.dp(10), app.dp(12), app.dp(10));
        app.chatInput.setBackground(app.bg(MainActivity.BG, 0xff3c4463));
        composer.addView(app.chatInput, new LinearLayout.LayoutParams(0, -2, 1));

        // Blank or whitespace-only text sends nothing; otherwise the POST and the reload of chat
        // data run through app.run, and the input is cleared only in the callback that receives
        // the reloaded data.
        Button send = app.primary(composer, "↑", () -> {
            String text = app.chatInput.getText().toString().trim();
            if (text.isEmpty()) return;
            app.run(() -> {
                app.api.request("POST", "/api/chat/" + MainActivity.enc(app.detail), MainActivity.obj("body", text));
                return app.chatData(app.detail);
            }, next -> {
                app.data = next;
                app.chatInput.setText("");
                app.fillMessages();
                // Scrolling is posted so it runs after the refilled messages have been laid out.
                app.scroll.post(() -> app.scroll.fullScroll(View.FOCUS_DOWN));
            }, true);
        });
        send.setTextSize(25);
        send.setContentDescription("Enviar mensaje");
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(app.dp(49), app.dp(47));
        sendLayout.leftMargin = app.dp(9);
        send.setLayoutParams(sendLayout);
        // The composer goes into root just ahead of the bottom view rather than into the scrolling
        // content, so it stays in place while messages scroll.
        app.root.addView(composer, app.root.indexOfChild(app.bottom));
        app.scroll.post(() -> app.scroll.fullScroll(View.FOCUS_DOWN));
    }

    void messages() {
        // Returns until chat has created messagesView; each call rebuilds every bubble from
        // app.data.
        if (app.messagesView == null) return; app.messagesView.removeAllViews();
        for (JSONObject message : MainActivity.rows(MainActivity.a(app.data, "messages"))) {
            // Own messages are indented 38dp from the left and others 38dp from the right, each
            // with its own gradient, so the side shows who sent what.
            boolean mine = MainActivity.s(message, "sender").equals(app.uid()); LinearLayout bubble = app.column();bubble.setPadding(app.dp(14),app.dp(11),app.dp(14),app.dp(10));bubble.setBackground(ui.gradient(mine?0xff204251:0xff292740,mine?0xff203649:0xff201f36,mine?0xff3e707d:0xff484361,16));LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(-1,-2);parameters.setMargins(app.dp(mine?38:0),0,app.dp(mine?0:38),app.dp(10));app.messagesView.addView(bubble,parameters);app.text(bubble,MainActivity.s(message,"body"),15,MainActivity.TEXT);
            app.gap(bubble,5); TextView time = app.text(bubble, MainActivity.date(MainActivity.s(message, "created_at")), 10, MainActivity.MUTED); time.setGravity(Gravity.RIGHT);
        }
        if (MainActivity.a(app.data, "messages").length() == 0) new NativeLibrary(app).empty(app.messagesView, "Empieza la conversación", "Saluda y propón un horario para jugar.");
    }

    void ranking() {
        // place numbers rows in the order the ranking array gives them and also serves as the
        // empty check after the loop.
        app.heading("Camino a la cima", "Cada ascenso se gana en la mesa."); int place = 0;
        for (JSONObject row : MainActivity.rows(MainActivity.a(app.me, "ranking"))) {
            LinearLayout card = app.card(app.content);
            // The current user's own row gets a distinct gradient so it stands out in the list.
            if(MainActivity.s(row,"id").equals(app.uid())) card.setBackground(ui.gradient(0xff28324e,0xff24203f,0xff9c87cd,18));
            // Places print with two digits, so 7 shows as 07, and places 1 to 3 are gold; the rank
            // image is the asset named after the row's range.
            LinearLayout line = app.row(); card.addView(line); TextView number=app.title(line,String.format(Locale.ROOT,"%02d",++place),20);number.setTextColor(place<=3?MainActivity.GOLD:MainActivity.MUTED);number.setLayoutParams(new LinearLayout.LayoutParams(app.dp(35), -2)); LinearLayout imageColumn=app.column(); line.addView(imageColumn, new LinearLayout.LayoutParams(app.dp(61), app.dp(66))); app.image(imageColumn, "asset:"+MainActivity.s(row,"range")+".webp", 65); LinearLayout column = app.column(); column.setPadding(app.dp(10),0,0,0); line.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            app.title(column, MainActivity.s(row, "alias"), 16); app.text(column, MainActivity.s(row,"range").toUpperCase(Locale.ROOT), 10,MainActivity.PURPLE); app.text(column, row.optInt("rating") + " Elo · " + row.optInt("played") + " encuentros", 12, MainActivity.CYAN);
        }
        if(place==0) new NativeLibrary(app).empty(app.content,"La cima está por escribirse","Los primeros resultados aparecerán aquí.");
    }
}
