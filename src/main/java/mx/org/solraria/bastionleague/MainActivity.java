/*
 * Runs the league client from one activity. navigate() fetches the profile, the player list and a
 * screen-specific payload on a worker pool and stores them in shared fields. render() then
 * dispatches on the screen name to a local method or a helper class. Background work passes
 * through run(), which delivers results on the main thread only while the generation counter is
 * unchanged, so replies for a page already left are dropped. While the activity is resumed, two
 * main-thread loops tick the duel clock each second and quietly resync duel and chat pages every
 * five seconds.
 */
package mx.org.solraria.bastionleague;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all screen state in package-visible fields and passes itself to every helper class it
 * constructs, so one instance owns the session, the caches and the current page.
 */
public final class MainActivity extends Activity {
  /**
   * Colors are packed ARGB ints with full alpha, shared by the view builders for text, fills and
   * strokes.
   */
  static final int BG = 0xFF0B1020, PANEL = 0xFF181C34, GOLD = 0xFFFFCE7C;
  static final int CYAN = 0xFF30D6E6, PURPLE = 0xFFA78BFA, TEXT = 0xFFF2F2FC, MUTED = 0xFFB3BBD3, RED = 0xFFFF8D9B;
  /**
   * Bound to the main looper. Worker threads post results through it, because views may only be
   * touched on the main thread. It also schedules the pulse and sync loops.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * API calls get their own three threads, separate from image decoding, so artwork downloads
   * never occupy the threads used for data requests.
   */
  private final ExecutorService network = Executors.newFixedThreadPool(3);
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * Capacity is 12 MiB counted in bitmap bytes, because sizeOf returns getByteCount. A 1000x800
   * ARGB_8888 bitmap weighs 3,200,000 bytes, so three such images fit before the least recently
   * used one is evicted.
   */
  private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
  };
  /**
   * Layout containers the screen methods fill. render() clears content and refills it, and every
   * heading, card and button helper below adds its views there.
   */
  LinearLayout root, toolbar, content, bottom;
  FrameLayout scene;
  ScrollView scroll;
  /**
   * Resumed, paused and closed together with this activity's own lifecycle callbacks.
   */
  NativeUpdates updates;
  /**
   * Created the first time the builder screen renders and reused afterwards. Its section, search
   * and offset therefore survive navigation and shape the builder request in navigate().
   */
  NativeDeckBuilder builder;
  Api api;
  /**
   * me holds the /api/me profile that the screens read for user, ranking, events, matches, notices
   * and csrf. data holds the current screen's payload. navigate() replaces both wholesale.
   */
  JSONObject me = new JSONObject(), data = new JSONObject();
  JSONArray players = new JSONArray();
  /**
   * screen and detail identify the current page and its id argument. The filter strings feed
   * cardsUrl() for the card library.
   */
  String screen = "home", detail = "", query = "", setFilter = "", typeFilter = "";
  String domainFilter = "", rarityFilter = "", energyFilter = "", sortFilter = "name";
  /**
   * generation rises on every navigation, every auth screen and on destroy. Async callbacks
   * capture it and drop their result once it has moved. offset pages the card library in steps of
   * 60.
   */
  int generation = 0, offset = 0;
  /**
   * active is true between onResume and onPause and gates both loops. working marks a blocking
   * request in flight. dialogOpen pauses quiet sync while a confirm or form dialog is showing.
   */
  boolean active = false, working = false, dialogOpen = false;
  /**
   * The form currently opened by showForm(). A successful blocking request dismisses it in run()
   * just before that request's callback runs.
   */
  AlertDialog formDialog;
  String adminTab = "Resumen";

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    api = new Api(this);
    updates = new NativeUpdates(this);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Starts on home when a stored session exists, otherwise on the login form. Both paths build
    // the shell themselves.
    if (api.hasSession()) navigate("home", "", false); else auth("login");
  }

  @Override protected void onResume() {
    // Removing both runnables before reposting leaves a single copy of each loop, even if onResume
    // repeats. The first sync fires five seconds after resume.
    super.onResume(); active = true; if (updates != null) updates.resume(); handler.removeCallbacks(pulse); handler.removeCallbacks(sync); handler.post(pulse); handler.postDelayed(sync, 5000);
  }

  /**
   * Both loops repost themselves, so they must be removed here. Clearing active alone would only
   * stop them on their next run.
   */
  @Override protected void onPause() { active = false; if (updates != null) updates.pause(); handler.removeCallbacks(pulse); handler.removeCallbacks(sync); super.onPause(); }

  /**
   * Bumping generation makes every pending callback discard its result. shutdownNow interrupts
   * in-flight network and image tasks.
   */
  @Override protected void onDestroy() { generation++; if (updates != null) updates.close(); network.shutdownNow(); images.shutdownNow(); super.onDestroy(); }

  @Override public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // Reapplies immersive fullscreen each time the window regains focus while a duel stage is
    // shown and focused. clearDuelStage() resets these flags to 0.
    if (focus && duelStage != null && duelFocused) getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  /**
   * Back stack of {screen, detail} pairs. navigate() pushes onto it when remember is true, and
   * onBackPressed() pops from it.
   */
  final ArrayDeque<String[]> history = new ArrayDeque<>();
  /**
   * Set to false by the back button on a duel. navigate() sets it to true again whenever the
   * screen or the detail changes.
   */
  boolean duelFocused = true;
  /**
   * Generation that last played the enter animation. Re-renders of the same page from sync or
   * control actions therefore do not animate again.
   */
  int animatedGeneration = -1;
  // Difference between the server clock and the local clock.
  long serverOffset = 0;
  /**
   * Last match object shown on the duel page. It is compared with fresh data to detect score
   * changes and to skip re-rendering when nothing moved.
   */
  JSONObject live = new JSONObject();
  private final Runnable pulse = new Runnable() {
    // Ticks the duel clock once a second. It stops rescheduling once active turns false.
    @Override public void run() { if (!active) return; updateClock(); handler.postDelayed(this, 1000); }
  };
  private final Runnable sync = new Runnable() {
    // Refreshes duel or chat data every five seconds. A round is skipped while a blocking request
    // or a dialog is active, so the page is not rebuilt under the user, but the loop keeps
    // rescheduling either way.
    @Override public void run() {
      if (!active) return;
      if (!working && !dialogOpen && ("duel".equals(screen) || "chat".equals(screen))) quietSync();
      handler.postDelayed(this, 5000);
    }
  };

  @Override public void onBackPressed() {
    // Checks run in priority order. Leaving duel focus re-renders the duel in place. Otherwise the
    // history is popped without pushing again, then home is the fallback. The system back only
    // runs on home or when there is no session.
    if (screen.equals("duel") && duelStage != null) { duelFocused = false; render(); return; }
    if (!history.isEmpty()) { String[] previous = history.pop(); navigate(previous[0], previous[1], false); return; }
    if (!screen.equals("home") && api.hasSession()) { navigate("home", "", false); return; }
    super.onBackPressed();
  }
  /**
   * Rounds dp to pixels: on a 2.75 density screen dp(18) is 49.5, which rounds to 50.
   */
  int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Builds an object from alternating key, value arguments. An odd count indexes past the end, and
   * that exception, like a ClassCastException for a non-String key, is rethrown as
   * IllegalArgumentException.
   */
  static JSONObject obj(Object... pairs) { JSONObject o = new JSONObject(); try { for (int i=0;i<pairs.length;i+=2) o.put((String)pairs[i], pairs[i+1]); return o; } catch (Exception e) { throw new IllegalArgumentException(e); } }
  /**
   * Returns a fresh empty object when the key is missing or holds another type, so lookups chain
   * without null checks. Writes to that fresh object are not stored back into source.
   */
  static JSONObject objectOf(JSONObject source, String key) { JSONObject value = source.optJSONObject(key); return value == null ? new JSONObject() : value; }
  /**
   * Same empty fallback for arrays, so loops over a missing list simply run zero times.
   */
  static JSONArray arrayOf(JSONObject source, String key) { JSONArray value = source.optJSONArray(key); return value == null ? new JSONArray() : value; }
  /**
   * Entries that are not objects are skipped, so the list can be shorter than the array.
   */
  static List<JSONObject> rows(JSONArray source) { List<JSONObject> out = new ArrayList<>(); for (int i=0;i<source.length();i++) if (source.optJSONObject(i) != null) out.add(source.optJSONObject(i)); return out; }
  /**
   * Form-encodes path and query parts. URLEncoder turns spaces into plus signs, so "Ana Luz"
   * becomes "Ana+Luz".
   */
  static String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { throw new IllegalArgumentException(e); } }
  /**
   * Maps both a missing key and JSON null to the empty string. optString alone would return the
   * text "null" for a JSON null.
   */
  static String stringOf(JSONObject source, String key) { return source.isNull(key) ? "" : source.optString(key, ""); }
  /**
   * Short aliases of the three lookups above, with identical results.
   */
  static JSONObject o(JSONObject source, String key) { return objectOf(source, key); }
  static JSONArray a(JSONObject source, String key) { return arrayOf(source, key); }
  static String s(JSONObject source, String key) { return stringOf(source, key); }
  /**
   * Empty string until a profile with a user id has loaded.
   */
  String uid() { return stringOf(objectOf(me, "user"), "id"); }
  /**
   * Checks the signed-in user first, then the loaded player list, and falls back to "Jugador" when
   * no id matches.
   */
  String name(String id) { if (id.equals(uid())) return stringOf(objectOf(me, "user"), "alias"); for (JSONObject p : rows(players)) if (id.equals(stringOf(p, "id"))) return stringOf(p, "alias"); return "Jugador"; }
  /**
   * Amounts are in cents, so 123456 formats as $1,234.56 MXN with es-MX grouping.
   */
  static String money(double cents) { return String.format(new Locale("es", "MX"), "$%,.2f MXN", cents / 100); }
  /**
   * Parses an ISO-8601 instant and shows it in Mexico City time: day, abbreviated month and year,
   * then 12-hour time after a middle dot. Input that fails to parse comes back unchanged.
   */
  static String date(String value) { try { return Instant.parse(value).atZone(ZoneId.of("America/Mexico_City")).format(DateTimeFormatter.ofPattern("d MMM yyyy · h:mm a", new Locale("es", "MX"))); } catch (Exception e) { return value; } }
  /**
   * Maps server status codes to Spanish labels. Unknown codes pass through as they are.
   */
  static String status(String value) { switch (value) { case "available": return "En venta"; case "reserved": return "Apartada"; case "sold": return "Vendida"; case "cancelled": return "Cancelado"; case "pending": return "Pendiente de revisión"; case "approved": return "Aprobado"; case "rejected": return "Revisión requerida"; case "requested": return "Solicitud pendiente"; case "declined": return "Declinado"; case "accepted": return "Aceptado · falta mesa"; case "confirmed": return "Confirmado"; case "playing": return "En juego"; case "reported": return "Falta confirmar rival"; case "disputed": return "Resultados distintos"; case "validated": return "Resultado confirmado"; default: return value; } }
  /**
   * Rounded 18dp fill. A stroke of 0 means no border, so fully transparent black can never be used
   * as a border color.
   */
  GradientDrawable bg(int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(18)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
  LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
  LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  /**
   * Spacer view 1 px wide and heightDp tall.
   */
  void gap(LinearLayout parent, int heightDp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp))); }
  /**
   * Adds a full-width, wrap-height label; -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Every text
   * helper below funnels through this one.
   */
  TextView text(LinearLayout parent, String value, int sizeSp, int color) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sizeSp); v.setTextColor(color); v.setLineSpacing(dp(3), 1); parent.addView(v, new LinearLayout.LayoutParams(-1, -2)); return v; }
  TextView title(LinearLayout parent, String value, int sizeSp) { TextView v = text(parent, value, sizeSp, TEXT); v.setTypeface(Typeface.create("sans-serif-medium", 0)); return v; }
  /**
   * Card panel with a gradient background, slight elevation and a 13dp gap below, added to parent
   * and returned for filling.
   */
  LinearLayout card(LinearLayout parent) {
    LinearLayout c = column(); c.setPadding(dp(16), dp(17), dp(16), dp(17));
    c.setBackground(new NativeUi(this).gradient(0xEF1C2944, 0xF0151B30, 0xFF435275, 22));
    c.setElevation(dp(3));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(13); parent.addView(c, lp); return c;
  }
  /**
   * Shared button factory. The press-scale animation runs only when motion is allowed. The touch
   * listener returns false so the click still fires. Clicks are ignored while working is true, so
   * a second tap during a blocking request does nothing.
   */
  Button button(LinearLayout parent, String label, Runnable action) {
    Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(TEXT); b.setTextSize(13);
    b.setTypeface(Typeface.create("sans-serif-medium", 0));
    b.setMinHeight(dp(46)); b.setMinimumHeight(dp(46)); b.setPadding(dp(14), dp(8), dp(14), dp(8));
    b.setBackground(new NativeUi(this).ripple(bg(0xFF292940, 0xFF4C466B)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(9); parent.addView(b, lp);
    b.setOnTouchListener((v, e) -> { if (NativeEffects.motion(this)) { if (e.getAction() == MotionEvent.ACTION_DOWN) b.animate().scaleX(.975f).scaleY(.975f).setDuration(100).start(); else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) b.animate().scaleX(1).scaleY(1).setDuration(180).setInterpolator(new OvershootInterpolator(0.7f)).start(); } return false; });
    b.setOnClickListener(v -> { if (!working) { NativeEffects.touch(b); action.run(); } }); return b;
  }
  /**
   * Same behavior as button() but with dark bold text on a cyan gradient, used for the main action
   * of a page or card.
   */
  Button primary(LinearLayout parent, String label, Runnable action) { Button b = button(parent, label, action); b.setTextColor(BG); b.setTypeface(null, Typeface.BOLD); b.setBackground(new NativeUi(this).ripple(new NativeUi(this).gradient(0xFF74E8F4, 0xFF32C6E6, 0xFFA2F1FC, 13))); return b; }
  /**
   * A multi-line flag in type turns off single-line mode; any other type keeps the field on one
   * line. The label is also set as the content description for accessibility.
   */
  EditText input(LinearLayout parent, String label, String value, int type) {
    text(parent, label, 13, MUTED); EditText e = new EditText(this); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setTextSize(16);
    e.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0); e.setInputType(type); e.setText(value); e.setPadding(dp(12), dp(12), dp(12), dp(12));
    e.setBackground(bg(BG, 0xFF40475E)); e.setContentDescription(label); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6); lp.bottomMargin = dp(14); parent.addView(e, lp); return e;
  }
  /**
   * Every heading starts with the same fixed kicker line. The kicker argument becomes the large
   * title, and an empty subtitle is omitted together with its gap.
   */
  void heading(String kicker, String subtitle) { TextView k = text(content, "EL VACÍO / TEMPORADA 01", 9, PURPLE); k.setLetterSpacing(0.16f); gap(content, 9); title(content, kicker, 27); if (!subtitle.isEmpty()) { gap(content, 7); text(content, subtitle, 13, MUTED); } gap(content, 21); }
  /**
   * Readable page title. Detail screens share the name of their list screen, and any name not
   * listed, auth included, falls to the default.
   */
  String pageName() {
    switch (screen) {
      case "market": return "Mercado";
      case "matches": case "duel": return "Duelos";
      case "players": return "Comunidad";
      case "cards": case "card": return "Biblioteca";
      case "builder": return "Constructor";
      case "decks": case "deck": return "Mazos";
      case "collection": return "Mi portafolio";
      case "ranking": return "Clasificación";
      case "notices": return "Notificaciones";
      case "home": return "Mi liga";
      case "calendar": case "event": return "Calendario";
      case "profile": return "Mi perfil";
      case "wallet": return "Crédito y pagos";
      case "finals": return "Final de temporada";
      case "chat": return "Mensajes";
      case "admin": return "Administración";
      case "guide": return "Cómo jugar";
      default: return "Tu bastión";
    }
  }
  void shell(boolean bottomBar) { new NativeUi(this).shell(bottomBar); }

  /**
   * Task runs on a worker thread and may throw. Result runs on the main thread with the task's
   * value.
   */
  interface Task { JSONObject run() throws Exception; }
  interface Result { void accept(JSONObject value); }
  /**
   * Runs task on the network pool and hands its value to done on the main thread. A blocking call
   * is refused while another is running. While blocking, working is set and the window ignores
   * touches until finishWork clears both. A 401 with a stored session clears the session and
   * returns to login. Other errors show a toast, and if the loading placeholder is still on screen
   * it becomes an error heading with a retry button.
   */
  void run(Task task, Result done, boolean blocking) {
    if (blocking && working) return;
    // Blocking requests ignore touches until they finish.
    int expected = generation; if (blocking) { working = true; getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); }
    network.execute(() -> {
      // finishWork runs before the staleness check, so a blocking request always releases the
      // touch lock even when its result is discarded. A successful blocking request also closes
      // the open form.
      try { JSONObject result = task.run(); handler.post(() -> { finishWork(blocking); if (expected == generation && !isFinishing()) { if (blocking && formDialog != null) { formDialog.dismiss(); formDialog = null; } done.accept(result); } }); }
      catch (Exception e) { handler.post(() -> { finishWork(blocking); if (expected != generation || isFinishing()) return; if (e instanceof Api.Failure && ((Api.Failure) e).status == 401 && api.hasSession()) { api.clear(); history.clear(); auth("login"); toast("Tu sesión venció. Vuelve a iniciar sesión."); return; } String message = e instanceof Api.Failure ? e.getMessage() : "No pudimos conectar. Revisa tu conexión e intenta de nuevo."; toast(message); if (content.findViewWithTag("loading") != null) { content.removeAllViews(); heading("No pudimos cargarlo", message); primary(content, "Reintentar", () -> navigate(screen, detail, false)); } }); }
    });
  }
  /**
   * Only blocking calls hold the lock, so non-blocking completions leave working untouched.
   */
  void finishWork(boolean blocking) { if (blocking) { working = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); } }
  /**
   * Drops every cached bitmap, so each image is downloaded or decoded again on its next use.
   */
  void clearImages() { bitmaps.evictAll(); }
  void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  void navigate(String next, String value, boolean remember) {
    // History grows only when remember is true and the screen actually changes. Reloading the same
    // screen with a new detail never adds an entry.
    if (remember && !screen.equals(next)) history.push(new String[] {screen, detail});
    if (!screen.equals(next) || !detail.equals(value)) duelFocused = true;
    clearDuelStage();
    // Nulls the per-screen view references and clears keep-screen-on, so the clock, sync and chat
    // code stop writing into views of the previous page.
    screen = next; detail = value; generation++; clockView = null; duelUi = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); chatInput = null; messagesView = null; tradesView = null; shell(true);
    // The tag lets run() recognize, on failure, that nothing has rendered yet and that an error
    // page should replace the placeholder.
    text(content, "Abriendo tu bastión…", 16, MUTED).setTag("loading");
    // Copies for the lambda, so the request uses the values as they are now even if the fields
    // change before the worker runs.
    String target = screen, targetDetail = detail;
    run(() -> {
      // Profile and player list are fetched on every navigation, one after the other, before the
      // screen's own payload.
      JSONObject profile = api.get("/api/me"); JSONArray playerList = arrayOf(api.get("/api/players"), "players"); JSONObject payload;
      switch (target) {
        // A market detail id becomes an id query parameter. An empty detail fetches the general
        // list.
        case "market": payload = api.get("/api/market/portfolios" + (targetDetail.isEmpty() ? "" : "?id=" + enc(targetDetail))); break;
        case "finals": case "decks": case "deck": payload = api.get("/api/decks"); break;
        case "duel": payload = api.get("/api/matches/" + enc(targetDetail)); break;
        case "chat": payload = chatData(targetDetail); break;
        // Until a builder exists only the main section is requested; after that, its section,
        // search and offset are sent.
        case "builder": payload = api.get("/api/cards?section=" + (builder == null ? "main" : enc(builder.section) + "&q=" + enc(builder.search) + "&offset=" + builder.offset)); break;
        case "cards": payload = api.get(cardsUrl()); break;
        case "card": payload = api.get("/api/cards/" + enc(targetDetail)); break;
        case "collection": payload = api.get("/api/collection"); break;
        case "event": payload = api.get("/api/events/" + enc(targetDetail) + "/standings"); break;
        case "admin": payload = api.get("/api/admin"); break;
        // Screens with no payload of their own render from me and players alone.
        default: payload = new JSONObject();
      }
      return obj("me", profile, "players", playerList, "data", payload);
    }, result -> {
      // Fields are replaced only after every request succeeded, so a failure leaves the previous
      // state intact.
      me = objectOf(result, "me"); players = arrayOf(result, "players"); data = objectOf(result, "data");
      // The csrf token from the profile is handed to the client before rendering, and the shell is
      // rebuilt now that me is loaded.
      api.csrf(stringOf(me, "csrf")); shell(true); render();
    }, false);
  }

  /**
   * Every filter is sent even when empty. A search for "fire" on the second page ends with
   * sort=name&offset=60.
   */
  String cardsUrl() { return "/api/cards?q=" + enc(query) + "&set=" + enc(setFilter) + "&type=" + enc(typeFilter) + "&domain=" + enc(domainFilter) + "&rarity=" + enc(rarityFilter) + "&energy=" + enc(energyFilter) + "&sort=" + enc(sortFilter) + "&offset=" + offset; }

  /**
   * Two sequential requests: the chat payload plus the trade list stored under "trades". quietSync
   * compares that array to decide whether to redraw trades.
   */
  JSONObject chatData(String targetDetail) throws Exception { JSONObject chatPayload = api.get("/api/chat/" + enc(targetDetail)); chatPayload.put("trades", arrayOf(api.get("/api/market/trades"), "trades")); return chatPayload; }

  static String eventKind(JSONObject event) { return event.optString("kind", "nexus"); }
  /**
   * Events without a kind count as nexus. A nexus event without a fee defaults to 10000 cents,
   * which money() shows as $100.00 MXN; other kinds default to 0.
   */
  static double eventFee(JSONObject event) { return event.optDouble("fee", eventKind(event).equals("nexus") ? 10000 : 0); }
  void pickPhoto() {
    // Opens the system document picker for images. 41 is the request code that onActivityResult
    // checks.
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 41);
  }
  @Override protected void onActivityResult(int code, int result, Intent data) {
    // Ignores other request codes, cancellations and results without a URI.
    super.onActivityResult(code, result, data); if (code != 41 || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Decoding runs as a blocking task, so touches stay locked while the image is read and
    // rotated.
    run(() -> {
      // The first pass reads only the dimensions. The stream is then reopened for the real decode
      // because the first one has been consumed.
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
      // A zero or negative size means the content could not be read as an image, so the task fails
      // and run() shows the message.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Imagen inválida");
      // Sample size is the integer ratio of the longer side to 1000. A 4032x3024 photo gives 4 and
      // decodes to about 1008x756. Anything under 2000 px on the longer side gets 1 and decodes at
      // full size.
      BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1000);
      Bitmap source;
      try (InputStream decode = getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(decode, null, opts); }
      if (source == null) throw new IOException("Imagen inválida");
      // EXIF is read from a third stream. Any failure leaves NORMAL, so the image is used as
      // decoded.
      int orientation = ExifInterface.ORIENTATION_NORMAL;
      try (InputStream exif = getContentResolver().openInputStream(uri)) {
        orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL);
      } catch (Exception ignored) {}
      // Undo the rotation or mirroring recorded in the EXIF orientation tag.
      Matrix matrix = new Matrix();
      // Transpose and transverse combine a quarter turn with a horizontal mirror. Any other value
      // leaves the matrix as identity and skips the copy below.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
      }
      // createBitmap can return the source itself, so the source is recycled only when a new
      // bitmap was actually produced.
      if (!matrix.isIdentity()) { Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true); if (oriented != source) source.recycle(); source = oriented; }
      // The bitmap travels inside the result object because Task must return a JSONObject.
      return obj("bitmap", source);
    }, decoded -> new NativePhotoEditor(this, (Bitmap) decoded.opt("bitmap")).show(), true);
  }

  /**
   * Per-screen views. navigate() and clearDuelStage() drop them, so callbacks do not write into
   * views of another page.
   */
  LinearLayout duelStage;
  NativeDuel duelUi;
  TextView clockView;
  LinearLayout messagesView, tradesView;
  EditText chatInput;
  /**
   * Disposes the duel UI, detaches the fullscreen stage from its parent, clears the immersive
   * flags and shows the toolbar, scroll and bottom bar again. Every step checks for null, so it
   * also runs when no duel is showing.
   */
  void clearDuelStage() {
    if (duelUi != null) duelUi.dispose();
    if (duelStage != null) { if (duelStage.getParent() instanceof ViewGroup) ((ViewGroup) duelStage.getParent()).removeView(duelStage); duelStage = null; }
    getWindow().getDecorView().setSystemUiVisibility(0);
    if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
    if (scroll != null) scroll.setVisibility(View.VISIBLE);
    if (bottom != null) bottom.setVisibility(View.VISIBLE);
  }

  /**
   * Rebuilds content from the current fields without fetching. Callers that already hold fresh
   * data, such as control and quietSync, call it directly. The enter animation plays only once per
   * generation.
   */
  void render() {
    clearDuelStage();
    content.removeAllViews();
    switch (screen) {
      case "matches": matches(); break;
      case "players": community(); break;
      // Reuses the existing builder so its state is kept, and creates it on first use.
      case "builder": if (builder == null) builder = new NativeDeckBuilder(this, null); builder.show(); break;
      case "decks": decks(); break;
      case "deck": deckDetail(); break;
      case "market": new NativeMarket(this).show(); break;
      case "cards": cards(); break;
      case "card": cardDetail(); break;
      case "collection": collection(); break;
      case "duel": duel(); break;
      case "profile": new NativeProfile(this).show(); break;
      case "wallet": wallet(); break;
      case "calendar": calendar(); break;
      case "finals": new NativeGuide(this).finals(); break;
      case "ranking": ranking(); break;
      case "notices": notices(); break;
      case "home": home(); break;
      case "event": event(); break;
      case "chat": chat(); break;
      case "admin": new NativeAdmin(this).show(); break;
      case "guide": new NativeGuide(this).show(); break;
      default: more(); break;
    }
    if (animatedGeneration != generation) { animatedGeneration = generation; NativeEffects.enter(this, content); }
  }

  /**
   * Blocking request that toasts success and then runs refresh, usually a navigate that reloads
   * the page. Failures follow run()'s error handling.
   */
  void mutate(String method, String target, JSONObject body, String success, Runnable refresh) { run(() -> api.request(method, target, body), result -> { toast(success); refresh.run(); }, true); }
  void confirm(String title, String value, Runnable action) {
    // dialogOpen stays true until dismissal, including after Confirmar, so background sync cannot
    // re-render under the dialog.
    dialogOpen = true;
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(value).setNegativeButton("Volver", null).setPositiveButton("Confirmar", (d, w) -> action.run()).create();
    dialog.setOnDismissListener(d -> dialogOpen = false); dialog.show();
  }
  /**
   * Opens a site path in the external browser via ACTION_VIEW.
   */
  void web(String target) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://league.example" + target))); }

  /**
   * Cache hits are shown at once; misses decode on the image pool. The generation check skips work
   * for pages already left. The tag check lets a bitmap reach only a view still expecting that
   * source.
   */
  ImageView image(LinearLayout parent, String source, int heightDp) {
    ImageView v = new ImageView(this); v.setAdjustViewBounds(true); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    v.setContentDescription("Ilustración"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(heightDp)); lp.bottomMargin = dp(12); parent.addView(v, lp); v.setTag(source);
    Bitmap cached = bitmaps.get(source); if (cached != null) { v.setImageBitmap(cached); return v; }
    int expected = generation; images.execute(() -> {
      try { if (expected != generation) return; Bitmap bitmap;
        // An "asset:" source loses its six-character prefix and is read from packaged assets.
        // Other sources come through the API client and are downsampled by the longer side over
        // 1200, so a 2400 px wide image decodes at half size.
        if (source.startsWith("asset:")) { try (InputStream in = getAssets().open(source.substring(6))) { bitmap = BitmapFactory.decodeStream(in); } }
        else { byte[] body = api.image(source); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(body,0,body.length,bounds); BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1200); bitmap = BitmapFactory.decodeByteArray(body,0,body.length,opts); }
        // Only successful decodes enter the cache, so a failed image is tried again the next time
        // it is requested.
        if (bitmap == null) throw new IOException("Imagen inválida"); bitmaps.put(source, bitmap);
        // On failure the view gets a gallery placeholder, except legend art, which is left blank.
        Bitmap ready = bitmap; handler.post(() -> { if (source.equals(v.getTag())) v.setImageBitmap(ready); });
      } catch (Exception e) { handler.post(() -> { v.setContentDescription("Ilustración no disponible"); if (source.contains("/legend/")) v.setImageDrawable(null); else v.setImageResource(android.R.drawable.ic_menu_gallery); }); }
    }); return v;
  }
  /**
   * Uses the uploaded photo when hasPhoto is set, otherwise a named icon defaulting to "poro", and
   * then forces a square of sizeDp.
   */
  void avatar(LinearLayout parent, JSONObject profile, int sizeDp) {
    ImageView view;
    if (profile.optBoolean("hasPhoto")) view = image(parent, "/api/photos/" + enc(stringOf(profile, "id")), sizeDp);
    else { view = new NativeUi(this).icon(profile.optString("avatar", "poro"), PURPLE, sizeDp); parent.addView(view); }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)); lp.gravity = Gravity.CENTER_HORIZONTAL; lp.bottomMargin = dp(sizeDp > 70 ? 16 : 0); view.setLayoutParams(lp);
    String frame = profile.optString("avatarFrame", "auto");
    // An auto frame follows the range of this profile's entry in me's ranking, for players only;
    // other roles get none. A missing entry or an unknown frame name leaves ring at 0, which means
    // no stroke.
    if (frame.equals("auto")) frame = stringOf(profile, "role").equals("player") ? stringOf(find(arrayOf(me, "ranking"), stringOf(profile, "id")), "range") : "none";
    int ring = 0; switch (frame) { case "bronce": ring = 0xFFCE9067; break; case "plata": ring = 0xFFC5D4DF; break; case "oro": ring = GOLD; break; case "platino": ring = 0xFF72EBC6; break; case "diamante": ring = PURPLE; break; }
    GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(PANEL);
    if (ring != 0) shape.setStroke(dp(sizeDp > 70 ? 3 : 2), ring);
    // Sizes over 70dp get a 3dp ring and 6dp padding; smaller ones get 2dp and 3dp. Photos are
    // cropped to fill the oval, and icons fit inside it.
    view.setBackground(shape); view.setClipToOutline(true); view.setPadding(dp(sizeDp > 70 ? 6 : 3), dp(sizeDp > 70 ? 6 : 3), dp(sizeDp > 70 ? 6 : 3), dp(sizeDp > 70 ? 6 : 3)); view.setScaleType(profile.optBoolean("hasPhoto") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    view.setContentDescription("Foto de " + stringOf(profile, "alias"));
  }
  void progress(LinearLayout parent, String label, int value, int max) {
    // The bar is clamped at max while the label shows the raw value, so 12 of 10 reads "12 / 10"
    // over a full bar.
    text(parent, label + " · " + value + " / " + max, 13, MUTED); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(max); bar.setProgress(Math.min(max, value), NativeEffects.motion(this)); bar.setProgressTintList(ColorStateList.valueOf(CYAN)); parent.addView(bar, new LinearLayout.LayoutParams(-1, dp(14))); gap(parent, 8);
  }

  void auth(String mode) {
    // One form for four modes: register adds alias, password hint and rules checkbox; recovery and
    // resend ask only for email; login asks for email and password. Bumping generation discards
    // any pending page load.
    generation++; screen = "auth"; shell(false); image(content, "asset:logo.png", 135); heading(mode.equals("register") ? "Únete al bastión" : mode.equals("recovery") ? "Recupera tu cuenta" : mode.equals("resend") ? "Confirma tu correo" : "Tu liga te espera", "Una cuenta. Tu comunidad. Todos tus duelos.");
    // Fields a mode does not use stay null, and the submit handler checks them before adding each
    // one to the body.
    LinearLayout p = card(content); if (mode.equals("resend")) text(p, "Escribe el mismo correo que usaste al registrarte. No necesitas crear otra cuenta.", 13, MUTED); if (mode.equals("recovery")) text(p, "También puedes recuperar el acceso si tu cuenta todavía no está confirmada.", 13, MUTED); EditText alias = mode.equals("register") ? input(p, "Nombre de jugador", "", InputType.TYPE_CLASS_TEXT) : null; EditText email = input(p, "Correo electrónico", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); EditText password = mode.equals("recovery") || mode.equals("resend") ? null : input(p, "Contraseña", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Toggling visibility swaps the transformation and then moves the cursor back to the end of
    // the text.
    if (password != null) { CheckBox show = new CheckBox(this); show.setText("Mostrar contraseña"); show.setTextColor(MUTED); show.setOnCheckedChangeListener((b,c) -> { password.setTransformationMethod(c ? null : PasswordTransformationMethod.getInstance()); password.setSelection(password.length()); }); p.addView(show); }
    // The rules checkbox is always created but only shown in register mode. Its value is sent only
    // when the alias field exists, which is the same mode.
    CheckBox rules = new CheckBox(this); rules.setTextColor(TEXT); rules.setText("He leído y acepto el reglamento en revisión y el aviso de privacidad."); if (mode.equals("register")) { text(p, "Contraseña de 12 a 128 caracteres.", 12, MUTED); p.addView(rules); }
    // Posts to /api/auth/ plus the mode. A reply containing user means the user is signed in and
    // goes home with a cleared history; any other reply shows its message in a dialog that leads
    // back to login.
    primary(p, mode.equals("register") ? "Crear cuenta" : mode.equals("recovery") || mode.equals("resend") ? "Enviar enlace" : "Iniciar sesión", () -> { JSONObject body = obj("email", email.getText().toString().trim()); try { if (password != null) body.put("password", password.getText().toString()); if (alias != null) { body.put("alias", alias.getText().toString().trim()); body.put("rulesAccepted", rules.isChecked()); } } catch (Exception ignored) {} run(() -> api.request("POST", "/api/auth/" + mode, body), result -> { if (result.has("user")) { history.clear(); navigate("home", "", false); }
      else new AlertDialog.Builder(this).setTitle("Revisa tu correo").setMessage(result.optString("message")).setPositiveButton("Entendido", (d,w) -> auth("login")).show(); }, true); });
    // Login links to the three other modes; each of those offers only the way back to login.
    if (mode.equals("login")) { button(content, "Crear mi cuenta", () -> auth("register")); button(content, "Reenviar confirmación", () -> auth("resend")); button(content, "Recuperar cuenta", () -> auth("recovery")); } else button(content, "Ya tengo cuenta", () -> auth("login"));
    button(content, "Reglamento", () -> web("/reglamento/")); button(content, "Privacidad", () -> web("/app/privacidad.html")); gap(content, 10); text(content, "Android nativo · 1.4.0", 12, MUTED);
    button(content, "Centro de actualización", () -> updates.showHub());
  }

  /**
   * Falls back to bronze at 1000 when the user has no entry in the ranking.
   */
  JSONObject myRank() { for (JSONObject r : rows(arrayOf(me, "ranking"))) if (uid().equals(stringOf(r, "id"))) return r; return obj("range", "bronce", "rating", 1000); }
  void home() { new NativeUi(this).home(); }
  void eventSummary(JSONObject e) { new NativeUi(this).eventSummary(content, e); }
  /**
   * Date-only events keep the part before the first " · " and replace the time with a notice.
   */
  String eventDate(JSONObject event) { if (event.optBoolean("dateOnly")) return date(stringOf(event, "startsAt")).split(" · ")[0] + " · Horario por anunciar"; return date(stringOf(event, "startsAt")); }
  void calendar() { new NativeCalendar(this).show(); }
  /**
   * Calendar date in Mexico City as yyyy-MM-dd, or empty on bad input. Because of the offset, an
   * early-morning UTC instant falls on the previous local day.
   */
  static String localDay(String value) { try { return Instant.parse(value).atZone(ZoneId.of("America/Mexico_City")).toLocalDate().toString(); } catch (Exception e) { return ""; } }
  /**
   * Returns an empty object when no id matches, so callers read blank fields instead of handling
   * null.
   */
  JSONObject find(JSONArray source, String id) { for (JSONObject o : rows(source)) if (stringOf(o,"id").equals(id)) return o; return new JSONObject(); }
  /**
   * Details come from me's events list, while data holds only the standings fetched for this
   * event.
   */
  void event() { JSONObject event = find(arrayOf(me, "events"), detail); heading(stringOf(event, "name"), eventDate(event)); new NativeRgn(this).show(event); LinearLayout p = card(content); text(p, stringOf(event, "description"), 15, MUTED);
    // Membership is a text search for the quoted user id inside the serialized participants array.
    text(p, "Inscripción: " + money(eventFee(event)), 20, GOLD); if (event.optInt("winEloMultiplier", 1) == 2) text(p, "Elo doble solo para victorias.", 15, CYAN); boolean joined = arrayOf(event, "participants").toString().contains("\"" + uid() + "\"");
    // Only players get actions. Free-day events send them to pick a rival. Open events offer a
    // join request behind a confirmation. Players who already joined are pointed to the wallet.
    if (stringOf(objectOf(me,"user"), "role").equals("player")) { if (stringOf(event, "kind").equals("free-day")) { text(p, "Duelos independientes entre jugadores. Acuerda fecha y hora con tu rival.", 15, TEXT); primary(p, "Proponer duelo", () -> navigate("players", "", true)); } else if (!joined && !event.optBoolean("completed") && !event.optBoolean("awarded")) primary(p, "Solicitar lugar", () -> confirm("Reservar inscripción", stringOf(event, "name") + "\n" + money(eventFee(event)) + ". El pago se realiza en tienda.", () -> mutate("POST", "/api/events/" + enc(detail) + "/join", obj(), "Lugar solicitado", () -> navigate(screen, detail, false)))); else if (joined) { text(p, "Ya estás inscrito.", 16, CYAN); button(p, "Revisar pago / cancelación", () -> navigate("wallet", "", true)); } }
    // Standing rows prefer the alias sent by the server and otherwise resolve the id through
    // name().
    title(content, "Clasificación del evento", 20); for (JSONObject row : rows(arrayOf(data, "rows"))) { LinearLayout r = card(content); title(r, row.optString("alias", name(stringOf(row,"id"))), 17); text(r, row.optDouble("points") + " puntos", 16, CYAN); }
    if (arrayOf(data, "rows").length() == 0) text(content, "Los resultados aparecerán al jugar las rondas.", 14, MUTED); }
  /**
   * Matches are listed in reverse of the server's order, and a bye replaces the rival's name.
   */
  void matches() { heading("Tus duelos", "Solicitudes, series y resultados."); primary(content, "Proponer duelo", () -> navigate("players", "", true)); gap(content, 16); List<JSONObject> rows = rows(arrayOf(me, "matches")); Collections.reverse(rows); for (JSONObject m : rows) { LinearLayout r = card(content); text(r, status(stringOf(m, "status")), 12, CYAN); title(r, name(stringOf(m,"a")) + " vs " + (m.optBoolean("bye") ? "Bye" : name(stringOf(m,"b"))), 18); text(r, date(stringOf(m,"startsAt")), 13, MUTED); button(r, "Abrir duelo", () -> navigate("duel", stringOf(m, "id"), true)); } if (rows.isEmpty()) text(content, "Tu primer reto comienza con un rival.", 15, MUTED); }
  void community() { new NativeSocial(this).community(); }
  void challenge(JSONObject player) {
    // Single-element arrays let the picker lambdas change the chosen day and time. The defaults
    // are today in Mexico City at 17:00.
    LinearLayout form = column(); form.setPadding(dp(20), dp(8), dp(20), dp(8)); LocalDate[] day = {LocalDate.now(ZoneId.of("America/Mexico_City"))}; int[] hour = {17}, minute = {0};
    // DatePicker months are zero-based, hence m+1 coming in and -1 going out. Buttons are found by
    // child index, so the form must keep the order day, time, note.
    button(form, "Día: " + day[0], () -> new DatePickerDialog(this, (p,y,m,d) -> { day[0] = LocalDate.of(y,m+1,d); ((Button)form.getChildAt(0)).setText("Día: " + day[0]); }, day[0].getYear(), day[0].getMonthValue()-1, day[0].getDayOfMonth()).show());
    button(form, "Hora: 17:00", () -> new TimePickerDialog(this, (p,h,mi) -> { hour[0]=h; minute[0]=mi; ((Button)form.getChildAt(1)).setText(String.format(Locale.ROOT,"Hora: %02d:%02d",h,mi)); }, hour[0], minute[0], false).show());
    text(form, "Hora de León · La tienda confirma mesa y pagos.", 13, MUTED);
    // The picked local time becomes a UTC instant through the Mexico City zone; with a six-hour
    // offset, 17:00 is sent as 23:00Z.
    showForm("Retar a " + stringOf(player, "alias"), form, "Enviar reto", () -> mutate("POST", "/api/matches", obj("rival", stringOf(player, "id"), "startsAt", day[0].atTime(hour[0],minute[0]).atZone(ZoneId.of("America/Mexico_City")).toInstant().toString()), "Reto enviado", () -> navigate("matches", "", true)));
  }
  /**
   * TextWatcher that runs the action on every change and ignores the other two callbacks.
   */
  TextWatcher watch(Runnable run) { return new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {} @Override public void onTextChanged(CharSequence s,int a,int b,int c) { run.run(); } @Override public void afterTextChanged(Editable s) {} }; }
  void showForm(String title, LinearLayout body, String action, Runnable done) {
    // The positive button's listener is replaced after show() so a click does not auto-dismiss.
    // The dialog closes only when a blocking request succeeds in run(), so parse errors and failed
    // requests keep the form open with its input.
    ScrollView wrap = new ScrollView(this); wrap.addView(body); dialogOpen = true; AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(wrap).setNegativeButton("Volver", null).setPositiveButton(action, null).create(); formDialog = dialog; dialog.setOnDismissListener(d -> { dialogOpen = false; if (formDialog == dialog) formDialog = null; }); dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { if (!working) done.run(); });
  }
  void duel() {
    // Celebrates each side whose win count rose. This only fires when the same match id is
    // refreshed, never on first open.
    JSONObject next = objectOf(data, "match"); if (stringOf(live, "id").equals(stringOf(next, "id"))) { JSONObject oldScore = objectOf(live, "score"), newScore = objectOf(next, "score"); for (String side : new String[] {"a", "b"}) { if (newScore.optInt(side.equals("a") ? "winsA" : "winsB") > oldScore.optInt(side.equals("a") ? "winsA" : "winsB")) NativeEffects.celebrate(this, name(stringOf(next, side))); } }
    // An identity check: a refresh yields a new object and recomputes the offset from serverNow,
    // while a plain re-render keeps it. A missing serverNow gives an offset of about 0.
    if (next != live) serverOffset = data.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis(); live = next;
    if (stringOf(live, "status").equals("playing")) text(content, "DUELO EN CURSO · " + date(stringOf(live, "startsAt")), 11, MUTED);
    else { heading(name(stringOf(live, "a")) + " vs " + (live.optBoolean("bye") ? "Bye" : name(stringOf(live, "b"))), status(stringOf(live, "status"))); text(content, date(stringOf(live, "startsAt")), 14, MUTED); }
    // Only the challenged player, side b, can accept or decline, and only while the match is
    // requested.
    if (stringOf(live, "status").equals("requested") && uid().equals(stringOf(live, "b"))) { primary(content, "Aceptar reto", () -> mutate("POST", "/api/matches/" + enc(detail) + "/respond", obj("accept", true), "Reto aceptado", () -> navigate(screen, detail, false))); button(content, "Declinar", () -> confirm("Declinar reto", "El rival recibirá tu respuesta.", () -> mutate("POST", "/api/matches/" + enc(detail) + "/respond", obj("accept", false), "Reto declinado", () -> navigate(screen, detail, false)))); }
    new NativeRgn(this).match(live); duelUi = new NativeDuel(this); duelUi.show(live);
    // Only the two participants see the report action, and only in the playing, reported or
    // disputed states.
    if (Arrays.asList("playing","reported","disputed").contains(stringOf(live, "status")) && Arrays.asList(stringOf(live,"a"), stringOf(live,"b")).contains(uid())) primary(content, "Confirmar resultado de serie", this::report);
    if (live.has("result") && !live.isNull("result")) { JSONObject result = objectOf(live, "result"); title(content, "Resultado: " + result.optInt("winsA") + " – " + result.optInt("winsB"), 23); button(content, "Ver mi saldo y rating", () -> navigate("home", "", true)); }
  // Cancelling is offered only for free-mode matches that have not started play.
  gap(content, 12); text(content, "El Elo y crédito se calculan en el servidor cuando ambos jugadores confirman el mismo resultado. Las discrepancias las resuelve la tienda.", 13, MUTED); if (stringOf(live,"mode").equals("free") && Arrays.asList("requested","accepted","confirmed").contains(stringOf(live,"status"))) button(content, "Cancelar solicitud", () -> confirm("Cancelar duelo", "La tienda revisará si existen pagos confirmados.", () -> mutate("POST", "/api/matches/" + enc(detail) + "/cancel", obj(), "Solicitud cancelada", () -> navigate("matches", "", false)))); }
  /**
   * Does nothing once navigate() has nulled duelUi or the screen has changed.
   */
  void updateClock() { if (duelUi != null && screen.equals("duel")) duelUi.tick(); }
  /**
   * Lists only the user's own approved decks. The picked index refers to that filtered list, and
   * the chosen deck is registered for this match.
   */
  void selectDuelDeck() { run(() -> api.get("/api/decks"), result -> { List<JSONObject> decks = rows(arrayOf(result, "decks")); decks.removeIf(x -> !stringOf(x,"user_id").equals(uid()) || !stringOf(x,"status").equals("approved")); if (decks.isEmpty()) { toast("Primero registra un mazo y solicita su revisión."); return; } new AlertDialog.Builder(this).setTitle("Mazo para este duelo").setItems(decks.stream().map(x -> stringOf(x,"name")).toArray(String[]::new), (d,i) -> mutate("POST", "/api/matches/" + enc(detail) + "/deck", obj("deckId", stringOf(decks.get(i),"id")), "Mazo registrado", () -> navigate(screen, detail, false))).show(); }, false); }
  /**
   * Sends the current score version with each control action. The response replaces data and
   * re-renders without a new fetch.
   */
  void control(JSONObject body) { try { body.put("version", objectOf(live,"score").optInt("version")); } catch (Exception ignored) {} run(() -> api.request("POST", "/api/matches/" + enc(detail) + "/control", body), result -> { data = result; render(); }, true); }
  void report() {
    LinearLayout p = column();
    new NativeDuel(this).history(p, live);
    text(p, "Puntos del juego actual: " + objectOf(live, "score").optInt("a") + " — " + objectOf(live, "score").optInt("b") + ". Se guardan con el resultado.", 14, CYAN);
    p.setPadding(dp(20), dp(8), dp(20), dp(8));
    EditText a = input(p, "Juegos de " + name(stringOf(live,"a")), "" + objectOf(live,"score").optInt("winsA"), InputType.TYPE_CLASS_NUMBER);
    EditText b = input(p, "Juegos de " + name(stringOf(live,"b")), "" + objectOf(live,"score").optInt("winsB"), InputType.TYPE_CLASS_NUMBER);
    // Fields are pre-filled with the live win counts. Non-numeric input makes parseInt throw and
    // shows a hint instead of posting.
    showForm("Confirmar la serie", p, "Confirmar resultado", () -> { try { mutate("POST", "/api/matches/" + enc(detail) + "/report", obj("winsA", Integer.parseInt(a.getText().toString()), "winsB", Integer.parseInt(b.getText().toString())), "Resultado enviado", () -> navigate(screen, detail, false)); } catch (Exception e) { toast("Escribe los juegos ganados por cada jugador."); } });
  }

  /**
   * Background refresh outside run(): no touch lock and no error toasts, and the result is dropped
   * if the page changed or a request or dialog started meanwhile. A duel re-renders only when the
   * match JSON text differs; otherwise only the clock offset moves. Chat always refills its
   * messages and redraws trades only when their JSON text changed.
   */
  void quietSync() { int expected = generation; String target = screen, targetDetail = detail; network.execute(() -> { try { JSONObject fresh = target.equals("duel") ? api.get("/api/matches/" + enc(targetDetail)) : chatData(targetDetail); handler.post(() -> { if (expected != generation || working || dialogOpen) return; if (target.equals("duel")) { if (!objectOf(fresh, "match").toString().equals(live.toString())) { data = fresh; render(); } else serverOffset = fresh.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis(); } else { boolean sameTrades = arrayOf(data,"trades").toString().equals(arrayOf(fresh, "trades").toString()); data = fresh; if (!sameTrades && tradesView != null) { tradesView.removeAllViews(); new NativeMarket(this).trades(tradesView); } fillMessages(); } }); } catch (Exception ignored) {} }); }

  void cards() { new NativeLibrary(this).cards(); }
  /**
   * Index 0 is "Todas" and clears the filter. Any choice resets paging to the first page.
   */
  void chooseFilter(String label, JSONArray options, boolean set) { List<String> values = new ArrayList<>(); values.add("Todas"); for (int i=0;i<options.length();i++) values.add(options.optString(i)); new AlertDialog.Builder(this).setTitle(label).setItems(values.toArray(new String[0]), (d,i) -> { if (set) setFilter = i == 0 ? "" : values.get(i); else typeFilter = i == 0 ? "" : values.get(i); offset = 0; navigate("cards", "", false); }).show(); }
  /**
   * Cards are laid out two per row. The page number is offset / 60 + 1, so offset 120 shows page
   * 3.
   */
  void fillCards(LinearLayout container) { container.removeAllViews(); gap(container, 12); text(container, data.optInt("total") + " cartas · página " + (offset / 60 + 1), 13, MUTED); gap(container, 10); List<JSONObject> cards = rows(arrayOf(data, "cards")); for (int i = 0; i < cards.size(); i += 2) { LinearLayout grid = row(); grid.setGravity(Gravity.TOP); container.addView(grid); for (int j = i; j < Math.min(i + 2, cards.size()); j++) { JSONObject card = cards.get(j); LinearLayout cell = column(); cell.setPadding(dp(5), dp(8), dp(5), dp(14)); grid.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); if (card.optBoolean("hasArt")) image(cell, "/api/cards/" + enc(stringOf(card, "id")) + "/art", 205); title(cell, stringOf(card, "name"), 15); text(cell, price(card), 12, CYAN); button(cell, "Ver carta", () -> navigate("card", stringOf(card, "id"), true)); } }
    // Previous clamps at 0. Next appears only while offset + 60 is below total, so with 130 cards,
    // offset 120 shows no next button.
    if (cards.isEmpty()) text(container, "No hay cartas con estos filtros.", 15, MUTED); if (offset > 0) button(container, "Página anterior", () -> { offset = Math.max(0, offset - 60); navigate("cards", "", false); }); if (offset + 60 < data.optInt("total")) button(container, "Siguiente página", () -> { offset += 60; navigate("cards", "", false); }); }
  /**
   * Takes the first price with a market value, then switches to any later Normal variant that has
   * one. With no market value at all it shows "Precio no disponible".
   */
  String price(JSONObject card) { JSONObject market = null; for (JSONObject p : rows(arrayOf(card, "prices"))) if (!p.isNull("market") && (market == null || stringOf(p, "variant").equals("Normal"))) market = p; return market == null ? "Precio no disponible" : String.format(Locale.US, "$%.2f USD · referencia", market.optDouble("market")); }
  /**
   * The body shows the description, or the effect text when the description is empty. The add form
   * posts the parsed quantity and then opens the collection.
   */
  void cardDetail() { JSONObject card = objectOf(data, "card"); heading(stringOf(card, "name"), stringOf(card, "set") + " · " + stringOf(card, "code")); if (card.optBoolean("hasArt")) image(content, "/api/cards/" + enc(stringOf(card, "id")) + "/art", 420); LinearLayout p = card(content); text(p, stringOf(card, "type") + " · " + stringOf(card, "domain"), 14, CYAN); title(p, price(card), 20); text(p, "Energía: " + stringOf(card, "energy") + " · Might: " + stringOf(card, "might"), 15, GOLD); text(p, stringOf(card, stringOf(card, "description").isEmpty() ? "effect" : "description"), 16, TEXT); text(p, "Referencia TCGplayer en USD. No es una cotización de la tienda.", 12, MUTED); primary(content, "Añadir a mi portafolio", () -> { LinearLayout form = column(); form.setPadding(dp(18), dp(8), dp(18), dp(8)); EditText quantity = input(form, "Copias", "1", InputType.TYPE_CLASS_NUMBER); showForm("Añadir carta", form, "Guardar", () -> { try { mutate("POST", "/api/collection", obj("name", stringOf(card, "name"), "cardId", stringOf(card, "id"), "quantity", Integer.parseInt(quantity.getText().toString())), "Carta guardada", () -> navigate("collection", "", true)); } catch (Exception e) { toast("Cantidad inválida"); } }); }); }

  void collection() { new NativeLibrary(this).collection(); }

  void decks() { new NativeLibrary(this).decks(); }
  /**
   * Shows the estimate total to two decimals and marks it partial when the server says so.
   */
  String estimate(JSONObject deck) { JSONObject e = objectOf(deck, "estimate"); return String.format(Locale.US, "Estimado: $%.2f USD%s", e.optDouble("total"), e.optBoolean("partial") ? " · parcial" : ""); }
  void deckDetail() { new NativeDeckView(this).show(); }

  /**
   * One form for create and edit. A null source posts a new deck starting from a blank section
   * template; otherwise the form PATCHes that deck's id.
   */
  void deckForm(JSONObject source) { LinearLayout form = column(); form.setPadding(dp(18), dp(8), dp(18), dp(8)); EditText n = input(form, "Nombre del mazo", source == null ? "" : stringOf(source, "name"), InputType.TYPE_CLASS_TEXT); EditText l = input(form, "Leyenda", source == null ? "" : stringOf(source, "legend"), InputType.TYPE_CLASS_TEXT); EditText list = input(form, "Lista completa", source == null ? "Legend:\n1 \n\nChampion:\n1 \n\nMainDeck:\n\nBattlefields:\n\nRune Pool:\n\nSideboard:" : stringOf(source, "list"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); list.setMinLines(10); CheckBox isPublic = new CheckBox(this); isPublic.setText("Mazo público"); isPublic.setTextColor(TEXT); isPublic.setChecked(source != null && source.optBoolean("public")); form.addView(isPublic); text(form, "Se guarda como pendiente. Administración o un juez podrá aprobarlo.", 13, MUTED); showForm(source == null ? "Importar lista" : "Editar mazo", form, "Guardar", () -> mutate(source == null ? "POST" : "PATCH", "/api/decks" + (source == null ? "" : "/" + enc(stringOf(source,"id"))), obj("name", n.getText().toString(), "legend", l.getText().toString(), "list", list.getText().toString(), "public", isPublic.isChecked()), "Mazo guardado", () -> navigate("decks", "", false))); }

  void chat() { new NativeSocial(this).chat(); }

  void fillMessages() { new NativeSocial(this).messages(); }

  void wallet() { new NativeWallet(this).show(); }
  /**
   * Pesos are converted exactly to cents, so 12.5 becomes 1250. More than two decimals make
   * intValueExact throw and show the hint. The spinner position picks the category code by index,
   * so the two arrays must stay in the same order.
   */
  void redemption() { LinearLayout p = column(); p.setPadding(dp(18),dp(8),dp(18),dp(8)); EditText amount = input(p, "Importe en pesos", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); EditText desc = input(p, "Producto a canjear", "", InputType.TYPE_CLASS_TEXT); Spinner category = new Spinner(this); category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {"Producto de expansión", "Snacks", "Bebidas"})); p.addView(category); showForm("Solicitar canje en tienda", p, "Solicitar", () -> { try { mutate("POST", "/api/redemptions", obj("amount", new BigDecimal(amount.getText().toString()).movePointRight(2).intValueExact(), "category", new String[] {"expansion","snacks","drinks"}[category.getSelectedItemPosition()], "description", desc.getText().toString()), "Canje solicitado", () -> navigate("wallet", "", false)); } catch (Exception e) { toast("Escribe un importe válido con hasta dos decimales."); } }); }

  void ranking() { new NativeSocial(this).ranking(); }
  /**
   * Links are "section/id" paths: matches/<id> opens a duel, sales maps to market, and any other
   * first part opens that screen with the second part as detail.
   */
  void notices() { heading("Tus notificaciones", "Retos, resultados y movimientos de tu cuenta."); button(content, "Marcar como leídas", () -> mutate("POST", "/api/notices/read", obj(), "Notificaciones leídas", () -> navigate(screen,detail,false))); gap(content,12); for (JSONObject n : rows(arrayOf(me, "notices"))) { LinearLayout c=card(content); title(c,stringOf(n,"title"),18); text(c,stringOf(n,"text"),15,TEXT); text(c,date(stringOf(n,"at")),12,MUTED); String link = stringOf(n,"link"); if (!link.isEmpty()) button(c,"Abrir",() -> { String[] parts = link.split("/"); String to = parts[0].equals("matches") && parts.length > 1 ? "duel" : parts[0]; navigate(to.equals("sales") ? "market" : to, parts.length > 1 ? parts[1] : "", true); }); } if (arrayOf(me,"notices").length()==0) text(content,"Aquí llegarán las novedades de tu liga.",15,MUTED); }

  void more() { new NativeUi(this).more(); }

}
