/*
 * Builds the app's native screens out of platform views and writes the resulting view tree into
 * fields it shares with the activity. shell tears down and rebuilds the whole window and stores
 * root, scene, toolbar, scroll, content and bottom on the activity: a toolbar, a scrolling content
 * column and, optionally, a bottom tab bar. home, more and eventSummary then fill
 * activity.content, so shell has to run before them. Small builders such as gradient, ripple,
 * icon, chip, tile, shortcut and section turn out the styled pieces these screens reuse. Data
 * comes from the activity's "me" JSON through MainActivity's static accessors, and every tap
 * routes through activity.navigate.
 */
package mx.org.solraria.bastionleague;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Builds the native shell, dashboard and menu screens with platform views. */
final class NativeUi {
  /**
   * Serves as the context for every view created here and as the holder of the shared view fields
   * that shell overwrites.
   */
  final MainActivity activity;
  NativeUi(MainActivity activity) { this.activity = activity; }

  /**
   * Paints two colours diagonally from top-left to bottom-right with the radius converted from dp.
   * A stroke of 0 means no border; any other value draws a 1dp border. The bottom bar passes
   * radius 0, which gives square corners.
   */
  GradientDrawable gradient(int top, int bottom, int stroke, int radiusDp) {
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
    d.setCornerRadius(activity.dp(radiusDp));
    if (stroke != 0) d.setStroke(activity.dp(1), stroke);
    return d;
  }

  /**
   * Adds a faint touch ripple over content. Because the mask is null, the ripple is bounded by the
   * content layer itself.
   */
  Drawable ripple(Drawable content) {
    return new RippleDrawable(ColorStateList.valueOf(0x30A9CFFF), content, null);
  }

  /**
   * Looks up a drawable named "rune_" plus name at runtime. getIdentifier returns 0 when no such
   * resource exists, and the ImageView then stays blank but still takes its size and tint. Its
   * LinearLayout params are replaced wherever a caller adds it with params of its own.
   */
  ImageView icon(String name, int color, int dp) {
    ImageView iv = new ImageView(activity);
    int resource = activity.getResources().getIdentifier("rune_" + name, "drawable", activity.getPackageName());
    if (resource != 0) iv.setImageResource(resource);
    iv.setColorFilter(color);
    iv.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(dp), activity.dp(dp)));
    return iv;
  }

  /**
   * The title gets weight 1, so it takes all the width the action link leaves. The link is built
   * only when click is non-null, so callers such as home pass null for both action and click. The
   * 12dp vertical padding enlarges the link's touch area beyond its small text.
   */
  void section(LinearLayout parent, String title, String action, Runnable click) {
    LinearLayout row = activity.row();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = activity.dp(18);
    lp.bottomMargin = activity.dp(14);
    parent.addView(row, lp);
    activity.title(row, title, 20).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    if (click != null) {
      TextView tv = activity.text(row, action + "  ›", 12, MainActivity.CYAN);
      tv.setPadding(activity.dp(8), activity.dp(12), 0, activity.dp(12));
      tv.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      tv.setOnClickListener(view -> click.run());
    }
  }

  /**
   * Both colours handed to activity.bg keep the RGB of color and replace only its alpha, with 0x17
   * and 0x40 respectively. For example, 0xFFAABBCC gives 0x17AABBCC and 0x40AABBCC, so the chip's
   * background always matches its text hue.
   */
  TextView chip(LinearLayout p, String value, int color) {
    TextView t = activity.text(p, value, 10, color);
    t.setTypeface(null, android.graphics.Typeface.BOLD);
    t.setLetterSpacing(.07f);
    t.setPadding(activity.dp(9), activity.dp(5), activity.dp(9), activity.dp(5));
    t.setBackground(activity.bg((color & 0x00FFFFFF) | 0x17000000, (color & 0x00FFFFFF) | 0x40000000));
    t.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    return t;
  }

  /**
   * Zero width with weight 1 splits a row evenly among its tiles, and height -1 fills the row's
   * fixed height, which is 108dp or 125dp in home. click is run directly, so it must not be null.
   * The accessibility description uses value, not label.
   */
  void tile(LinearLayout parent, String iconName, String value, String label, Runnable click, int iconColor) {
    LinearLayout box = activity.column();
    box.setPadding(activity.dp(15), activity.dp(16), activity.dp(12), activity.dp(15));
    box.setBackground(ripple(gradient(0xE5243452, 0xF0191B32, 0xFF465578, 22)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
    lp.setMargins(activity.dp(4), 0, activity.dp(4), 0);
    parent.addView(box, lp);
    box.addView(icon(iconName, iconColor, 27));
    activity.gap(box, 13);
    activity.title(box, value, 15);
    activity.gap(box, 4);
    activity.text(box, label, 11, MainActivity.MUTED);
    box.setOnClickListener(view -> click.run());
    box.setContentDescription(value);
    box.setFocusable(true);
  }

  /**
   * Builds a full-width tappable row: a purple icon, a weighted title and detail column, and a
   * trailing chevron. The 10dp bottom margin spaces stacked shortcuts. As in tile, click must be
   * non-null.
   */
  void shortcut(LinearLayout parent, String iconName, String title, String detail, Runnable click) {
    LinearLayout row = activity.row();
    row.setPadding(activity.dp(15), activity.dp(16), activity.dp(13), activity.dp(16));
    row.setBackground(ripple(gradient(0xEA233049, 0xF0151A2F, 0xFF414969, 20)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.bottomMargin = activity.dp(10);
    parent.addView(row, lp);
    row.addView(icon(iconName, MainActivity.PURPLE, 25));
    LinearLayout copy = activity.column();
    copy.setPadding(activity.dp(14), 0, activity.dp(8), 0);
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    activity.title(copy, title, 16);
    activity.gap(copy, 3);
    activity.text(copy, detail, 12, MainActivity.MUTED);
    activity.text(row, "›", 25, MainActivity.CYAN).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    row.setContentDescription(title);
    row.setOnClickListener(view -> click.run());
    row.setFocusable(true);
  }

  /**
   * setContentView replaces the previous tree, so any view references held from an earlier call
   * become detached. With showTabs false, only the logo and tagline appear: no back arrow,
   * notices, profile or tab bar. activity.screen is read with equals, so it must be set before the
   * call.
   */
  void shell(boolean showTabs) {
    activity.root = activity.column();
    activity.scene = NativeEffects.shell(activity, activity.root);
    activity.setContentView(activity.scene);
    activity.toolbar = activity.row();
    activity.toolbar.setPadding(activity.dp(18), activity.dp(5), activity.dp(14), activity.dp(8));
    activity.toolbar.setMinimumHeight(activity.dp(66));
    activity.toolbar.setBackgroundColor(0xDA10172B);
    activity.toolbar.setElevation(activity.dp(6));
    activity.root.addView(activity.toolbar);
    // The back arrow replaces the logo on every tabbed screen except home.
    if (showTabs && !activity.screen.equals("home")) {
      ImageView back = icon("back", MainActivity.TEXT, 24);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(46));
      back.setPadding(0, activity.dp(10), activity.dp(10), activity.dp(10));
      activity.toolbar.addView(back, bp);
      back.setContentDescription("Volver");
      back.setOnClickListener(view -> activity.onBackPressed());
    } else {
      activity.image(activity.toolbar, "asset:logo.png", 46).setLayoutParams(new LinearLayout.LayoutParams(activity.dp(63), activity.dp(46)));
    }
    LinearLayout copy = activity.column();
    copy.setPadding(activity.dp(7), 0, 0, 0);
    activity.toolbar.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    activity.text(copy, "BASTION LEAGUE", 9, MainActivity.PURPLE).setLetterSpacing(.17f);
    activity.title(copy, showTabs ? activity.pageName() : "Tu comunidad de Riftbound", showTabs ? 17 : 13);
    if (showTabs) {
      ImageView notices = icon("notices", MainActivity.CYAN, 24);
      activity.toolbar.addView(notices, new LinearLayout.LayoutParams(activity.dp(43), activity.dp(43)));
      // Notices whose read flag is false or absent count as unread, because optBoolean defaults to
      // false. With three notices, one of them read, the count is 2: the icon turns gold and is
      // described as "Notificaciones, 2 sin leer". That gold tint overrides the cyan one set by
      // icon.
      int unread = 0;
      for (JSONObject n : MainActivity.rows(MainActivity.a(activity.me, "notices"))) if (!n.optBoolean("read")) unread++;
      if (unread > 0) { notices.setColorFilter(MainActivity.GOLD); notices.setContentDescription("Notificaciones, " + unread + " sin leer"); }
      notices.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
      if (unread == 0) notices.setContentDescription("Notificaciones");
      notices.setOnClickListener(view -> activity.navigate("notices", "", true));
      LinearLayout profile = activity.column();
      activity.toolbar.addView(profile, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
      activity.avatar(profile, MainActivity.o(activity.me, "user"), 40);
      profile.setContentDescription("Mi perfil");
      profile.setOnClickListener(view -> activity.navigate("profile", "", true));
    }
    activity.scroll = new ScrollView(activity);
    // fillViewport stretches content to at least the visible height, so short screens still fill
    // the area above the tab bar.
    activity.scroll.setFillViewport(true);
    activity.scroll.setClipToPadding(false);
    activity.scroll.setVerticalScrollBarEnabled(false);
    // Height 0 with weight 1 makes the scroll area take only the space left between the toolbar
    // and the tab bar. That space is fixed because the tab bar is added after the scroll area.
    activity.root.addView(activity.scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    activity.content = activity.column();
    activity.content.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(28));
    activity.scroll.addView(activity.content);
    if (showTabs) {
      activity.bottom = activity.row();
      activity.bottom.setPadding(activity.dp(7), activity.dp(8), activity.dp(7), activity.dp(8));
      activity.bottom.setBackground(gradient(0xED1A233A, 0xEF11172A, 0xFF465071, 0));
      // Each entry holds the screen key, the icon name and the visible label, in that order. Only
      // the first field is compared with activeTab's result.
      String[][] items = {
        {"home", "home", "Mi liga"}, {"calendar", "calendar", "Agenda"}, {"matches", "matches", "Duelos"},
        {"cards", "catalog", "Cartas"}, {"more", "poro", "Más"}
      };
      // Computed once, so every tab is compared against the same screen.
      String active = activeTab();
      for (String[] item : items) {
        boolean current = item[0].equals(active);
        LinearLayout tab = activity.column();
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, activity.dp(6), 0, activity.dp(5));
        if (current) tab.setBackground(activity.bg(0xFF233B51, 0xFF38627A));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(57), 1);
        lp.setMargins(activity.dp(3), 0, activity.dp(3), 0);
        activity.bottom.addView(tab, lp);
        tab.addView(icon(item[1], current ? MainActivity.CYAN : MainActivity.MUTED, 23));
        activity.gap(tab, 4);
        TextView tv = activity.text(tab, item[2], 10, current ? MainActivity.CYAN : MainActivity.MUTED);
        tv.setGravity(Gravity.CENTER); tv.setTypeface(null, current ? android.graphics.Typeface.BOLD : 0);
        tab.setContentDescription(item[2]); tab.setSelected(current);
        // Taps are ignored while activity.working is set, or when the current screen is exactly
        // that tab's screen. From "card", tapping Cartas still navigates to "cards", because only
        // the exact screen key is checked.
        tab.setOnClickListener(view -> { if (!activity.working && !activity.screen.equals(item[0])) activity.navigate(item[0], "", true); });
      }
      activity.root.addView(activity.bottom);
    }
  }

  /**
   * Maps the current screen to the tab that should be highlighted. For example, "deck" gives
   * "cards", "duel" gives "matches", and any unlisted screen such as "profile" or "wallet" gives
   * "more".
   */
  String activeTab() {
    return switch (activity.screen) {
      case "collection", "card", "deck", "decks", "builder" -> "cards";
      case "event" -> "calendar";
      case "duel" -> "matches";
      case "home", "calendar", "matches", "cards" -> activity.screen;
      default -> "more";
    };
  }

  /**
   * Children of the FrameLayout draw in insertion order: photo, dark scrim, animated atmosphere,
   * then the text block anchored to the bottom. clipToOutline trims the photo to the banner
   * background's outline.
   */
  void hero(LinearLayout p) {
    FrameLayout banner = new FrameLayout(activity); banner.setBackground(activity.bg(MainActivity.PANEL, 0xFF505374)); banner.setClipToOutline(true); banner.setMinimumHeight(activity.dp(222));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = activity.dp(16); p.addView(banner, lp);
    // activity.image attaches the view to a throwaway column. It is removed there before being
    // re-added, because addView throws if the child still has a parent.
    LinearLayout art = activity.column(); ImageView iv = activity.image(art, "asset:arena.jpg", 222); art.removeView(iv); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); banner.addView(iv, new FrameLayout.LayoutParams(-1, -1));
    View scrim = new View(activity);
    // The scrim darkens toward the bottom, where the headline, subtitle and button sit, keeping
    // them readable over the photo.
    scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x380B1020, 0xD011162A, 0xFF12182C}));
    banner.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    banner.addView(new NativeEffects.Atmosphere(activity, false, false), new FrameLayout.LayoutParams(-1, -1));
    LinearLayout copy = activity.column(); copy.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(16)); copy.setGravity(Gravity.BOTTOM); banner.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    chip(copy, "TEMPORADA 01  /  EL VACÍO", MainActivity.CYAN);
    activity.gap(copy, 11); activity.title(copy, "La próxima leyenda\neres tú.", 29);
    activity.gap(copy, 6); activity.text(copy, "Tu mesa. Tu rival. Tu siguiente victoria.", 12, 0xFFD2D9EC);
    activity.primary(copy, "Encontrar rival  →", () -> activity.navigate("players", "", true));
  }

  /**
   * Fills activity.content top to bottom: greeting, hero, rank card, wallet tiles, play tiles,
   * active duels, upcoming events and the market shortcut. It relies on shell having created
   * content first.
   */
  void home() {
    activity.title(activity.content, "Hola, " + MainActivity.s(MainActivity.o(activity.me, "user"), "alias") + ".", 23);
    activity.gap(activity.content, 4); activity.text(activity.content, "Qué gusto verte en el bastión.", 13, MainActivity.MUTED);
    activity.gap(activity.content, 18); hero(activity.content);
    JSONObject rank = activity.myRank();
    LinearLayout hub = activity.card(activity.content); hub.setBackground(gradient(0xFF252044, 0xFF16273B, 0xFF67578D, 20));
    LinearLayout rankRow = activity.row(); hub.addView(rankRow);
    LinearLayout icon = activity.column(); rankRow.addView(icon, new LinearLayout.LayoutParams(activity.dp(91), activity.dp(91)));
    activity.image(icon, "asset:" + MainActivity.s(rank, "range") + ".webp", 91);
    LinearLayout rankCopy = activity.column(); rankCopy.setPadding(activity.dp(14), 0, 0, 0); rankRow.addView(rankCopy, new LinearLayout.LayoutParams(0, -2, 1));
    activity.text(rankCopy, "TU RANGO", 10, MainActivity.PURPLE).setLetterSpacing(.15f); activity.title(rankCopy, MainActivity.s(rank, "range").toUpperCase(new Locale("es")), 22);
    // A missing rating shows as 1000 Elo.
    activity.text(rankCopy, rank.optInt("rating", 1000) + " Elo", 20, MainActivity.CYAN);
    // Only the role "player" gets the progress bars. Any other role, including an empty or missing
    // one, gets the Administración button instead.
    boolean player = MainActivity.s(MainActivity.o(activity.me, "user"), "role").equals("player");
    if (player) {
      activity.gap(hub, 10); activity.progress(hub, "Encuentros", rank.optInt("played"), 12); activity.progress(hub, "Rivales", rank.optInt("rivals"), 6); activity.progress(hub, "Semanas", rank.optInt("weeks"), 5);
      activity.text(hub, "Tu lugar entre los mejores depende del Elo y los mínimos de la temporada.", 11, MainActivity.MUTED);
    } else activity.button(hub, "Administración", () -> activity.navigate("admin", "", true));

    LinearLayout status = activity.row(); activity.content.addView(status, new LinearLayout.LayoutParams(-1, activity.dp(108)));
    tile(status, "wallet", MainActivity.money(MainActivity.o(activity.me, "wallet").optDouble("available")), "Crédito disponible", () -> activity.navigate("wallet", "", true), MainActivity.CYAN);
    // The label depends on the length of pendingPayments: 0 shows "Al corriente" and 3 shows "3
    // pendientes". Both wallet tiles open the same screen.
    int late = MainActivity.a(activity.me, "pendingPayments").length(); tile(status, "notices", late == 0 ? "Al corriente" : late + " pendientes", "Mis pagos", () -> activity.navigate("wallet", "", true), MainActivity.GOLD);

    section(activity.content, "Entra en juego", null, null); LinearLayout play = activity.row(); activity.content.addView(play, new LinearLayout.LayoutParams(-1, activity.dp(125)));
    tile(play, "decks", "Mis mazos", "Prepara tu estrategia", () -> activity.navigate("decks", "", true), MainActivity.PURPLE);
    tile(play, "collection", "Mi portafolio", "Todas tus cartas", () -> activity.navigate("collection", "", true), MainActivity.CYAN);

    List<JSONObject> active = new ArrayList<>();
    // Keeps matches in one of the six listed in-progress statuses. At most the first two, in the
    // order they appear in the data, become shortcuts below.
    for (JSONObject x : MainActivity.rows(MainActivity.a(activity.me, "matches"))) if (Arrays.asList("requested", "accepted", "confirmed", "playing", "reported", "disputed").contains(MainActivity.s(x, "status"))) active.add(x);
    if (!active.isEmpty()) {
      section(activity.content, "Tus duelos", "Ver todos", () -> activity.navigate("matches", "", true));
      // For a bye, "Bye" replaces the second player's name.
      for (JSONObject match : active.subList(0, Math.min(2, active.size()))) shortcut(activity.content, "matches", activity.name(MainActivity.s(match, "a")) + " vs " + (match.optBoolean("bye") ? "Bye" : activity.name(MainActivity.s(match, "b"))), MainActivity.status(MainActivity.s(match, "status")), () -> activity.navigate("duel", MainActivity.s(match, "id"), true));
    }

    section(activity.content, "Próximos encuentros", "Agenda", () -> activity.navigate("calendar", "", true));
    // Drops completed or awarded events and those with any deletedAt text, then sorts by the raw
    // startsAt string. That gives chronological order only when every value uses the same sortable
    // format. The first two are then shown.
    List<JSONObject> events = MainActivity.rows(MainActivity.a(activity.me, "events")); events.removeIf(x -> x.optBoolean("completed") || x.optBoolean("awarded") || !MainActivity.s(x, "deletedAt").isEmpty()); events.sort(Comparator.comparing(x -> MainActivity.s(x, "startsAt")));
    for (JSONObject event : events.subList(0, Math.min(2, events.size()))) eventSummary(activity.content, event);
    shortcut(activity.content, "market", "Mercado de jugadores", "Descubre cartas y acuerda intercambios", () -> activity.navigate("market", "", true));
  }

  void eventSummary(LinearLayout p, JSONObject event) {
    LinearLayout card = activity.card(p); LinearLayout row = activity.row(); card.addView(row);
    LinearLayout date = activity.column(); date.setGravity(Gravity.CENTER); date.setPadding(activity.dp(9), activity.dp(10), activity.dp(9), activity.dp(10)); date.setBackground(activity.bg(0xFF28213E, 0xFF5A4677));
    row.addView(date, new LinearLayout.LayoutParams(activity.dp(61), -2));
    // localDay must yield a yyyy-MM-dd string for LocalDate.parse. For example, 2025-03-07 shows a
    // Spanish month abbreviation in upper case above the day 7. Any failure falls back to the
    // single word EVENTO.
    try { LocalDate d = LocalDate.parse(MainActivity.localDay(MainActivity.s(event, "startsAt"))); activity.text(date, d.format(DateTimeFormatter.ofPattern("MMM", new Locale("es"))).toUpperCase(Locale.ROOT), 10, MainActivity.PURPLE).setGravity(Gravity.CENTER); activity.title(date, "" + d.getDayOfMonth(), 26).setGravity(Gravity.CENTER); }
    catch (Exception e) { activity.text(date, "EVENTO", 9, MainActivity.PURPLE); }
    LinearLayout info = activity.column(); info.setPadding(activity.dp(13), 0, 0, 0); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
    // The kind "free-day" is shown as DÍA LIBRE. Every other kind is shown in upper case as it
    // stands.
    activity.text(info, MainActivity.eventKind(event).equals("free-day") ? "DÍA LIBRE" : MainActivity.eventKind(event).toUpperCase(Locale.ROOT), 10, MainActivity.CYAN);
    activity.gap(info, 4); activity.title(info, MainActivity.s(event, "name"), 16); activity.gap(info, 5); activity.text(info, activity.eventDate(event), 11, MainActivity.MUTED);
    // The chip appears only when the multiplier is exactly 2. A missing value defaults to 1 and
    // shows nothing.
    if (event.optInt("winEloMultiplier", 1) == 2) { activity.gap(card, 9); chip(card, "VICTORIA ×2 ELO", MainActivity.GOLD); }
    activity.button(card, "Ver evento", () -> activity.navigate("event", MainActivity.s(event, "id"), true));
  }

  /**
   * Each menu entry holds the target screen, icon, title and detail. Each becomes a shortcut that
   * navigates to its screen.
   */
  void more() {
    activity.heading("Tu bastión", "Todo lo que necesitas, a un toque.");
    String[][] items = {
      {"guide", "help", "Cómo funciona la liga", "Una guía para tu primera partida"},
      {"finals", "ranking", "Final de temporada", "Finalistas, mazos y resultados"},
      {"ranking", "ranking", "Clasificación", "Elo, rangos y camino a la cima"},
      {"players", "chat", "Comunidad y mensajes", "Rivales, horarios y conversaciones"},
      {"collection", "collection", "Mi portafolio", "Tu colección de cartas"},
      {"decks", "decks", "Mazos", "Construye, importa y comparte"},
      {"market", "market", "Mercado", "Ventas, apartados y negociaciones"},
      {"wallet", "wallet", "Crédito y pagos", "Premios, adeudos y canjes"},
      {"notices", "notices", "Notificaciones", "Lo que ocurre en tu liga"},
      {"profile", "profile", "Mi perfil", "Foto, marco y disponibilidad"}
    };
    for (String[] i : items) shortcut(activity.content, i[1], i[2], i[3], () -> activity.navigate(i[0], "", true));
    // This entry requires the role "superadmin", which is stricter than home, where every
    // non-player role sees an Administración button.
    if (MainActivity.s(MainActivity.o(activity.me, "user"), "role").equals("superadmin")) shortcut(activity.content, "admin", "Administración", "Eventos y operaciones de la tienda", () -> activity.navigate("admin", "", true));
    section(activity.content, "Tu experiencia", null, null);
    // The calm flag lives in the "appearance" preferences and defaults to false, meaning effects
    // are on.
    boolean calm = activity.getSharedPreferences("appearance", MainActivity.MODE_PRIVATE).getBoolean("calm", false);
    // The tap stores the inverse of the captured flag, then rebuilds the shell and re-renders so
    // the change shows at once. The rebuild also creates a fresh closure, so calm is never stale
    // on the next tap.
    shortcut(activity.content, "spark", calm ? "Activar efectos visuales" : "Reducir movimiento", calm ? "Brillos, partículas y transiciones" : "Una experiencia más tranquila", () -> { activity.getSharedPreferences("appearance", MainActivity.MODE_PRIVATE).edit().putBoolean("calm", !calm).apply(); activity.shell(true); activity.render(); });
    section(activity.content, "Acerca de la liga", null, null);
    // The installed version is written as literal text here and in the footer. Both must be edited
    // together.
    shortcut(activity.content, "spark", "Centro de actualización", "Versión instalada: 1.4.0", () -> activity.updates.showHub());
    shortcut(activity.content, "help", "Reglamento", "Reglas de la temporada", () -> activity.web("/reglamento/"));
    shortcut(activity.content, "shield", "Privacidad", "Cómo se usa tu información", () -> activity.web("/app/privacidad.html"));
    activity.text(activity.content, "BASTIONLEAGUE  ·  ANDROID 1.4.0", 10, MainActivity.MUTED).setGravity(Gravity.CENTER);
  }
}
