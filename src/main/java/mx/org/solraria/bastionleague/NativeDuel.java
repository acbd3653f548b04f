/*
 * Builds the on-screen duel view from a match JSON and turns taps on it into control actions sent
 * through MainActivity. show picks a fullscreen layout (playing and duelFocused) or an inline one,
 * and in both it stacks side "a", a clock bar and side "b". face draws each player's half,
 * clockBar draws the shared bar and calls tick, and taps on the clock go through clockAction and
 * tapClock. tick and the tap handlers read activity.live rather than the match passed to show, so
 * they reflect the latest server state. clockView lives on the activity and phase lives here;
 * clockBar must create both before tick draws anything.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDuel {
    final MainActivity activity;
    /**
     * Main-thread handler that holds the delayed single-tap action, so a pending tap can be
     * cancelled by a second tap or by dispose.
     */
    final Handler taps = new Handler(Looper.getMainLooper());
    /**
     * Pending single-tap action; it is non-null only while a tap is waiting out its 350 ms window.
     */
    Runnable singleTap;
    long lastTap;

    /**
     * match is the match last passed to show, used to check that activity.live still refers to it;
     * phase is the small label under the clock, created by clockBar and filled by tick.
     */
    JSONObject match; TextView phase;

    NativeDuel(MainActivity activity) { this.activity = activity; }

    /**
     * Cancels a waiting single tap so it cannot toggle the timer after this view is gone.
     */
    void dispose() { if (singleTap != null) taps.removeCallbacks(singleTap); singleTap = null; }

    void show(JSONObject match) {
        this.match = match;
        // Only a "playing" match gets the fullscreen option, the undo button and the
        // keep-screen-on flag.
        boolean playing = MainActivity.s(match, "status").equals("playing");
        if (playing && activity.duelFocused) {
            // The stage takes all remaining height (weight 1), and the toolbar, scroll area and
            // bottom bar are hidden so the two halves fill the screen.
            activity.duelStage = activity.column();
            activity.duelStage.setTag("duel-fullscreen");
            activity.root.addView(activity.duelStage, new LinearLayout.LayoutParams(-1,0,1));
            activity.toolbar.setVisibility(View.GONE); activity.scroll.setVisibility(View.GONE); if(activity.bottom!=null) activity.bottom.setVisibility(View.GONE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Side "a" is rotated 180 degrees so that each player reads their own half from
            // opposite ends of the device.
            face(activity.duelStage, match, "a", true, true); clockBar(activity.duelStage, match, true); face(activity.duelStage, match, "b", false, true);
        } else {
            // Setting duelFocused makes the next show call with a playing match take the
            // fullscreen branch.
            if (playing) activity.primary(activity.content, "⛶  Abrir mesa a pantalla completa", () -> { activity.duelFocused = true; activity.render(); });
            face(activity.content, match, "a", false, false); clockBar(activity.content, match, false); face(activity.content, match, "b", false, false);
            if (playing) activity.button(activity.content, "↶ Corregir último juego", this::undo);
            overtime(activity.content, match); history(activity.content, match);
        }
        Window window = activity.getWindow();
        // The screen stays awake only while the match is playing; the flag is cleared otherwise so
        // a finished match does not hold the display on.
        if (playing) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Draws one player's half, with legend art, name, deck, a points counter with minus and plus
     * buttons, and two markers for games won; rotated and fullscreen only change orientation and
     * sizing.
     */
    void face(LinearLayout parent, JSONObject live, String side, boolean rotated, boolean fullscreen) {
        JSONObject score = MainActivity.o(live, "score"); JSONObject clock = MainActivity.o(live, "clock"); JSONObject overtime = MainActivity.o(clock, "overtime");
        JSONObject deck = MainActivity.o(live, side.equals("a")?"deckA":"deckB"); JSONObject legend = MainActivity.o(live, side.equals("a")?"legendA":"legendB");
        // The series counts as decided once either side has 2 wins or the server flags
        // noMoreGames; this blocks adding points.
        boolean playing = MainActivity.s(live,"status").equals("playing"); boolean set = live.optBoolean("noMoreGames") || score.optInt("winsA")>=2 || score.optInt("winsB")>=2;
        // Screens shorter than 550 dp get smaller text, buttons and padding throughout the half.
        boolean compact = activity.getResources().getConfiguration().screenHeightDp < 550;
        int color = side.equals("a")?MainActivity.CYAN:MainActivity.PURPLE; int points=score.optInt(side), wins=score.optInt(side.equals("a")?"winsA":"winsB");
        FrameLayout half = new FrameLayout(activity); half.setTag("duel-half-" + side); half.setRotation(rotated?180:0);
        // In fullscreen the two halves share the height equally through weight 1; inline each half
        // is a fixed 285 dp.
        LinearLayout.LayoutParams params = fullscreen?new LinearLayout.LayoutParams(-1,0,1):new LinearLayout.LayoutParams(-1,activity.dp(285));
        if(!fullscreen) params.setMargins(0,activity.dp(12),0,activity.dp(12));
        parent.addView(half, params);
        half.setBackgroundColor(deck.length()>0?0xff152039:0x2c304761);
        if (!MainActivity.s(legend,"artPath").isEmpty()) {
            // The image helper attaches the view to a parent, so it is built in a throwaway
            // column, detached and re-added to fill the FrameLayout behind the text.
            LinearLayout tmp=activity.column(); ImageView art=activity.image(tmp,MainActivity.s(legend,"artPath"),360); tmp.removeView(art); art.setAdjustViewBounds(false); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setAlpha(.83f); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); half.addView(art,new FrameLayout.LayoutParams(-1,-1));
        }
        // A dark gradient veil over the art keeps the white text readable.
        View veil=new View(activity); veil.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xb6091021,0x4507101d,0xc5095e41})); half.addView(veil,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout mask=activity.column(); mask.setPadding(activity.dp(14),activity.dp(compact?4:12),activity.dp(14),activity.dp(compact?4:12)); half.addView(mask,new FrameLayout.LayoutParams(-1,-1));
        TextView playerName = activity.title(mask, side.equals("b") && live.optBoolean("bye") ? "Bye" : activity.name(MainActivity.s(live, side)), compact?13:17); playerName.setMaxLines(1); playerName.setGravity(Gravity.CENTER); playerName.setEllipsize(TextUtils.TruncateAt.END);
        // With a deck, the label falls back from the legend name to the deck's legend field to
        // "Mazo seleccionado"; without one, nexus mode says the deck is optional.
        String deckName = deck.length()>0 ? legend.optString("name",deck.optString("legend","Mazo seleccionado")) : (MainActivity.s(live,"mode").equals("nexus")?"Mazo opcional":"Esperando mazo");
        TextView deckLabel = activity.text(mask,deckName,compact?10:12,color);
        deckLabel.setMaxLines(1);
        deckLabel.setGravity(Gravity.CENTER);
        deckLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout row = activity.row(); row.setGravity(Gravity.CENTER); mask.addView(row, new LinearLayout.LayoutParams(-1,0,1));
        Button minus = pointButton(row,"\u2212",color,()->activity.control(MainActivity.obj("action","point","side",side,"delta",-1)),compact);
        minus.setTag("duel-minus-" + side);
        // Minus works only while playing and above 0, so points never go negative.
        minus.setEnabled(playing&&points>0); minus.setContentDescription("Restar punto a "+activity.name(MainActivity.s(live,side)));
        LinearLayout scorePanel=activity.column(); scorePanel.setGravity(Gravity.CENTER); row.addView(scorePanel,new LinearLayout.LayoutParams(0,-1,1));
        // The points number auto-sizes between the two bounds in 2-unit steps so two digits fit
        // the panel.
        TextView pointsText=activity.text(scorePanel,""+points,compact?45:83,MainActivity.TEXT); pointsText.setTag("duel-points-"+side); pointsText.setGravity(Gravity.CENTER); pointsText.setTypeface(Typeface.DEFAULT_BOLD); pointsText.setShadowLayer(activity.dp(12),0,0,0xff070e20); pointsText.setIncludeFontPadding(false); pointsText.setMaxLines(1); pointsText.setAutoSizeTextTypeUniformWithConfiguration(compact?30:44,compact?55:92,2,2); pointsText.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1)); pointsText.setContentDescription(points+" puntos de victoria de 8");
        if(!compact) activity.text(scorePanel,"/ 8",12,color).setGravity(Gravity.CENTER);
        Button plus=pointButton(row,"+",color,()->activity.control(MainActivity.obj("action","point","side",side,"delta",1)),compact);
        plus.setTag("duel-plus-" + side);
        // Plus is disabled once the series is decided, at 8 points, or after overtime turns
        // finish; e.g. a side at 8 points cannot score further.
        plus.setEnabled(playing&&!set&&points<8&&!overtime.optBoolean("finished"));
        plus.setContentDescription("Sumar punto a "+activity.name(MainActivity.s(live,side)));
        LinearLayout troops=activity.row(); troops.setGravity(Gravity.CENTER); mask.addView(troops,new LinearLayout.LayoutParams(-1,activity.dp(compact?26:42)));
        // Two markers, one per game needed; with wins=1 the first is gold and glowing and the
        // second stays grey.
        for(int i=1;i<=2;i++){ TextView soldier=activity.text(troops,"◆",compact?21:30,wins>=i?MainActivity.GOLD:0xff718096); soldier.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(compact?27:40),-1)); soldier.setGravity(Gravity.CENTER); soldier.setShadowLayer(activity.dp(wins>=i?9:0),0,0,MainActivity.GOLD); soldier.setContentDescription("Partida "+i+(wins>=i?" ganada":" pendiente")); }
        TextView battleWins = activity.text(troops,wins+" / 2",12,MainActivity.TEXT); battleWins.setLayoutParams(new LinearLayout.LayoutParams(-2,-2)); battleWins.setPadding(activity.dp(7),0,0,0); battleWins.setContentDescription(wins+" partidas ganadas de 2");
        // The deck button appears only before play (accepted or confirmed), outside final mode,
        // and only on the half that belongs to the signed-in user.
        if(!playing && Arrays.asList("accepted","confirmed").contains(MainActivity.s(live,"status")) && !MainActivity.s(live,"mode").equals("final") && activity.uid().equals(MainActivity.s(live,side)))
            activity.button(mask, deck.length()>0?"Cambiar mi mazo":MainActivity.s(live,"mode").equals("nexus")?"Elegir mazo (opcional)":"Seleccionar mi mazo", activity::selectDuelDeck);
    }

    /**
     * Round button whose fill and border reuse the side colour's RGB with fixed alphas 0xc5 and
     * 0xc0, so cyan and purple sides keep their hue at the same translucency.
     */
    Button pointButton(LinearLayout parent,String text,int color,Runnable action,boolean compact){ Button b=activity.button(parent,text,action); int size=activity.dp(compact?49:76); b.setLayoutParams(new LinearLayout.LayoutParams(size,size)); b.setTextSize(compact?28:38); b.setPadding(0,0,0,0); b.setTextColor(MainActivity.TEXT); GradientDrawable bg=new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(0xc5000000|(color&0xffffff)); bg.setStroke(activity.dp(1),0xc0000000|(color&0xffffff)); b.setBackground(new NativeUi(activity).ripple(bg)); return b; }

    void clockBar(LinearLayout parent,JSONObject live,boolean fullscreen){
        // Fixed 82 dp bar between the two halves.
        LinearLayout bar=activity.row(); bar.setTag("duel-clock-bar"); bar.setPadding(activity.dp(10),activity.dp(3),activity.dp(10),activity.dp(3)); bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xff263952,0xff152639,0xff2c304f})); parent.addView(bar,new LinearLayout.LayoutParams(-1,activity.dp(82)));
        // Undo is enabled only while playing and once at least one game is recorded in
        // score.history.
        Button undoButton=activity.button(bar,"↶",this::undo); undoButton.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(50),activity.dp(50))); undoButton.setTextSize(25); undoButton.setPadding(0,0,0,0); undoButton.setEnabled(MainActivity.s(live,"status").equals("playing")&&MainActivity.a(MainActivity.o(live,"score"),"history").length()>0); undoButton.setContentDescription("Deshacer última partida");
        // The clock text is stored on the activity as clockView, which tick updates later.
        LinearLayout center=activity.column(); center.setGravity(Gravity.CENTER); bar.addView(center,new LinearLayout.LayoutParams(0,-1,1)); activity.clockView=activity.text(center,"",30,MainActivity.TEXT); activity.clockView.setGravity(Gravity.CENTER); activity.clockView.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); activity.clockView.setIncludeFontPadding(false);
        phase=activity.text(center,"",10,MainActivity.CYAN); phase.setGravity(Gravity.CENTER); phase.setMaxLines(1); phase.setEllipsize(TextUtils.TruncateAt.END);
        // The centre area handles every clock tap through clockAction; its description tells
        // free-mode users about single and double taps.
        center.setFocusable(true); center.setContentDescription(MainActivity.s(live,"mode").equals("free")?"Reloj: un toque pausa o continúa, dos toques reinician":"Reloj del evento"); center.setOnClickListener(view->clockAction());
        // In fullscreen the menu button leaves fullscreen, where the result can be confirmed;
        // inline it opens the options dialog.
        Button menu=activity.button(bar,"⋯",()->{ if(fullscreen){activity.duelFocused=false; activity.render();} else menu(); }); menu.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(50),activity.dp(50))); menu.setTextSize(25); menu.setPadding(0,0,0,0); menu.setContentDescription(fullscreen?"Ver detalles y confirmar resultado":"Opciones del duelo");
        // Fills the clock and phase texts right away instead of waiting for the next update.
        tick();
    }

    /**
     * True only for a playing, undecided series with a timed clock that has not entered overtime
     * turns, which are the cases where tapping controls the timer.
     */
    boolean regularClock(JSONObject live) {
        JSONObject score = MainActivity.o(live, "score"), clock = MainActivity.o(live, "clock");
        return MainActivity.s(live, "status").equals("playing") && !live.optBoolean("noMoreGames")
                && score.optInt("winsA") < 2 && score.optInt("winsB") < 2
                && !clock.optBoolean("unlimited") && !MainActivity.o(clock, "overtime").has("turn");
    }

    /** En modo libre, un toque pausa o continúa pasados 350 ms; dos toques dentro
     *  de ese plazo reinician el reloj. En otros modos sólo se puede iniciar. */
    void tapClock(){
        // Ignores taps when live data belongs to another match, when the timer is not the regular
        // clock, or while the activity is busy.
        if (!MainActivity.s(activity.live,"id").equals(MainActivity.s(match,"id")) || !regularClock(activity.live) || activity.working) return;
        boolean free = MainActivity.s(activity.live,"mode").equals("free");
        // Outside free mode a tap can only start the timer; later taps do nothing.
        if (!free) {
            if (!MainActivity.o(activity.live,"timer").optBoolean("started"))
                activity.control(MainActivity.obj("action","timer","running",true));
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A second tap within 350 ms cancels the pending toggle and resets instead; e.g. taps at
        // 1000 and 1200 ms reset, but a tap at 1400 ms starts a new window because the first
        // toggle already ran at 1350.
        if (singleTap != null && now - lastTap < 350) {
            taps.removeCallbacks(singleTap); singleTap = null;
            activity.control(MainActivity.obj("action","reset-timer")); return;
        }
        lastTap = now;
        // When the window expires the action re-checks that the duel screen and match are still
        // current, then flips running based on the timer state at that moment.
        singleTap = () -> {
            singleTap = null;
            if (activity.screen.equals("duel") && MainActivity.s(activity.live,"id").equals(MainActivity.s(match,"id")))
                activity.control(MainActivity.obj("action","timer","running",!MainActivity.o(activity.live,"timer").optBoolean("running")));
        };
        taps.postDelayed(singleTap, 350);
    }

    /**
     * Checked in order: a decided series opens the result report for participants only, overtime
     * turns advance or leave fullscreen once finished, and only otherwise does the tap reach the
     * timer.
     */
    void clockAction(){
        JSONObject overtime=MainActivity.o(MainActivity.o(activity.live,"clock"),"overtime");
        JSONObject score = MainActivity.o(activity.live, "score");
        if(score.optInt("winsA") >= 2 || score.optInt("winsB") >= 2 || activity.live.optBoolean("noMoreGames")) {
            if (Arrays.asList(MainActivity.s(activity.live,"a"),MainActivity.s(activity.live,"b")).contains(activity.uid())) activity.report(); return;
        }
        if(overtime.has("turn")) { if(!overtime.optBoolean("finished")) advanceTurn(); else { activity.duelFocused=false; activity.render(); } return; }
        tapClock();
    }

    void undo(){ activity.confirm("Corregir último juego","Se deshace la última victoria y vuelve el marcador anterior. Tu rival verá el cambio.",()->activity.control(MainActivity.obj("action","undo-game"))); }
    /**
     * The turn limit defaults to 3; e.g. turn 2 of 3 sends "turn", while turn 3 of 3 sends
     * "end-turns".
     */
    void advanceTurn(){ JSONObject overtime=MainActivity.o(MainActivity.o(activity.live,"clock"),"overtime"); int turn=overtime.optInt("turn"), limit=overtime.optInt("limit",3); activity.confirm("Terminar turno "+turn,turn<limit?"Pasar al turno "+(turn+1)+" para ambos jugadores.":"Finalizar los turnos adicionales.",()->activity.control(MainActivity.obj("action",turn<limit?"turn":"end-turns"))); }
    /**
     * Item positions map to actions: 0 reports the result, 1 undoes the last game, anything else
     * returns to the matches list.
     */
    void menu(){ new AlertDialog.Builder(activity).setTitle("Opciones del duelo").setItems(new String[]{"Confirmar resultado","Corregir último juego","Volver a mis duelos"},(dialog,which)->{ if(which==0) activity.report(); else if(which==1) undo(); else activity.navigate("matches","",false); }).show(); }

    void overtime(LinearLayout parent, JSONObject live){
        // Shown only during overtime; after the turns finish, a side leading by 2 or more points
        // in an undecided series gets a button to record the game, e.g. 5–3 offers it and 4–3 does
        // not.
        JSONObject overtime=MainActivity.o(MainActivity.o(live,"clock"),"overtime"); if(!overtime.has("turn")) return; LinearLayout card=activity.card(parent); activity.title(card,"Turno "+overtime.optInt("turn")+" / "+overtime.optInt("limit",3),20); if(!overtime.optBoolean("finished")) activity.primary(card,"Terminar turno actual",this::advanceTurn); else { activity.text(card,"Turnos completos · valida el juego con tu rival y el juez.",12,MainActivity.MUTED); JSONObject score=MainActivity.o(live,"score"); if(MainActivity.s(live,"status").equals("playing")&&!live.optBoolean("noMoreGames")&&score.optInt("winsA")<2&&score.optInt("winsB")<2) for(String side:new String[]{"a","b"}) { int diff=score.optInt(side)-score.optInt(side.equals("a")?"b":"a"); if(diff>=2) activity.button(card,"Confirmar victoria de "+activity.name(MainActivity.s(live,side)),()->activity.confirm("Victoria en turnos","Guardar esta partida con el marcador actual.",()->activity.control(MainActivity.obj("action","game","side",side)))); } }
    }

    void tick(){
        // Does nothing until clockBar has created both labels.
        if(activity.clockView==null||phase==null) return;
        JSONObject clock=MainActivity.o(activity.live,"clock"), timer=MainActivity.o(activity.live,"timer"), overtime=MainActivity.o(clock,"overtime"), score=MainActivity.o(activity.live,"score");
        // A series ends as soon as either side reaches 2 wins or the server sends noMoreGames. The
        // clock then shows the game score and stops updating its time.
        if(score.optInt("winsA")>=2||score.optInt("winsB")>=2||activity.live.optBoolean("noMoreGames")){ activity.clockView.setText(score.optInt("winsA")+" — "+score.optInt("winsB")); phase.setText("SERIE COMPLETA · CONFIRMAR"); activity.clockView.setTextColor(MainActivity.GOLD); return; }
        if(clock.optBoolean("unlimited")){ activity.clockView.setText("∞"); phase.setText("SIN LÍMITE DE TIEMPO"); return; }
        // A running timer counts down to endsAt, corrected by serverOffset and clamped at 0; a
        // paused one uses remainingMs. Seconds round up, so 59001 ms shows 01:00 and 1 ms shows
        // 00:01.
        long raw=timer.optBoolean("running")?Math.max(0,timer.optLong("endsAt")-System.currentTimeMillis()-activity.serverOffset):timer.optLong("remainingMs"); long seconds=(raw+999)/1000;
        // Con el tiempo agotado en una partida activa sin ganador se muestran los turnos adicionales.
        boolean turns=overtime.has("turn") || (raw==0&&MainActivity.s(activity.live,"status").equals("playing")&&!activity.live.optBoolean("noMoreGames")&&!activity.live.has("deathmatch")&&score.optInt("a")<8&&score.optInt("b")<8);
        // Overtime and the last 60 seconds are shown in gold.
        activity.clockView.setText(turns?"TURNO "+overtime.optInt("turn"):String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60)); activity.clockView.setTextColor(turns||seconds<=60?MainActivity.GOLD:MainActivity.TEXT);
        // The phase line shows overtime progress, or the game number with running, paused or
        // not-started state.
        phase.setText(turns?(overtime.optBoolean("finished")?"TURNOS COMPLETOS":"DE 0 A "+clock.optInt("turnLimit",3)+" · TOCA PARA AVANZAR"):"PARTIDA "+score.optInt("game",1)+" · "+(timer.optBoolean("running")?"EN CURSO":timer.optBoolean("started")?"PAUSADO":"TOCA PARA INICIAR"));
    }

    void history(LinearLayout parent, JSONObject live){
        // Prefers the final result's games and falls back to the live score history; with neither,
        // no section is drawn.
        JSONArray games=MainActivity.a(MainActivity.o(live,"result"),"games"); if(games.length()==0) games=MainActivity.a(MainActivity.o(live,"score"),"history"); if(games.length()==0) return;
        new NativeUi(activity).section(parent, "Puntos por partida", null, null);
        // Games are numbered from 1 in array order, and a game carrying penaltyId is marked as a
        // sanction.
        int number=0; for(JSONObject game:MainActivity.rows(games)){ LinearLayout card=activity.card(parent); activity.text(card,"PARTIDA "+(++number)+(game.has("penaltyId")?" · SANCIÓN":""),10,MainActivity.CYAN); activity.title(card,game.optInt("a")+" — "+game.optInt("b"),24); activity.text(card,activity.name(MainActivity.s(live,MainActivity.s(game,"winner"))),12,MainActivity.MUTED); }
    }
}
