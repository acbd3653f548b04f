/*
 * Drives the app inside Robolectric as a user would, turning each typed command into taps, typing,
 * picks, Back presses, elapsed time or answers from the system, and then describing the screen.
 * The list of controllers in stack takes the place of Android's task, with activity as the one on
 * top, and settle runs after each action so that the description shows the app after its work is
 * done.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mx.org.solraria.bastionleague.MainActivity;

/**
 * STAND-IN for the phone (with Robolectric as the Android host): launches the app, taps, types,
 * picks, goes Back, lets time pass, answers the photo picker, takes screenshots and tells what the
 * screen shows. Intents for the app's own activities start them; any other intent is reported as
 * sent to another app.
 */
public class Phone {
  public final Server server;
  public Activity activity;
  private final List<String> events = new ArrayList<>();
  private int toasts = ShadowToast.shownToastCount();
  private Intent picker;

  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

  public Phone(Server server) {
    this.server = server;
    // Animations are off on this phone (animator duration scale 0), so its clock moves only when time passes.
    android.animation.ValueAnimator.setDurationScale(0);
    System.setProperty("bastionleague.server", server.url());
    // The installed app is the build's own APK: its signer is read from the file, as for any APK.
    try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
      java.util.Properties config = new java.util.Properties(); config.load(in);
      android.content.pm.SigningInfo signer = PhonePackageManager.signer(new File(config.getProperty("android_resource_apk")));
      android.content.pm.PackageInfo own = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
      own.signingInfo = signer; own.signatures = signer == null ? null : signer.getApkContentsSigners();
      // A new phone has not allowed this app to install packages yet.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /** Opens one of the app's activities as Android would for that intent (single top, clear top, or a new one on top). */
  public void launch(Intent intent) {
    Class<? extends Activity> type;
    try { type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    // Clear top finishes the activities above; without single top it also finishes the found one and creates a new one.
    for (int i = stack.size() - 1; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i >= 0; i--)
      if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing()) {
        while (stack.size() > i + 1) { stack.get(stack.size() - 1).get().finish(); close(stack.remove(stack.size() - 1)); }
        // With both clear top and single top, the found activity is only restarted and resumed
        // here and is never handed the intent. Android instead delivers such an intent to that
        // activity's onNewIntent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) { activity = stack.get(i).restart().resume().get(); settle(); return; }
        stack.get(i).get().finish(); close(stack.remove(i)); break;
      }
    if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && activity.getClass() == type) { stack.get(stack.size() - 1).newIntent(intent); settle(); return; }
    if (!stack.isEmpty() && !activity.isFinishing()) stack.get(stack.size() - 1).pause().stop();
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    stack.add(controller);
    activity = controller.get();
    settle();
  }

  private static void close(ActivityController<? extends Activity> controller) { try { controller.pause().stop().destroy(); } catch (RuntimeException alreadyGone) { } }

  /** Finished activities leave the screen; with none left, the app is opened again from the launcher. */
  private void finished() {
    if (stack.isEmpty() || !activity.isFinishing()) return;
    close(stack.remove(stack.size() - 1));
    // When the last activity finishes, this phone opens the app again at once. A real phone goes
    // back to the launcher and leaves the app closed until the user opens it.
    if (stack.isEmpty()) { events.add("(la app se cerró; se abre de nuevo desde el lanzador)"); launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }
    else { activity = stack.get(stack.size() - 1).restart().resume().get(); }
  }

  /** Runs what the app posted until its background requests are done and the screen stops changing. */
  public void settle() {
    String last = ""; int calm = 0;
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && calm < 3; ) {
      shadowOf(Looper.getMainLooper()).idle();
      intents();
      finished();
      try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      if (busy()) { calm = 0; continue; }
      String now = describe();
      calm = now.equals(last) ? calm + 1 : 0; last = now;
    }
  }

  /** Whether one of the app's thread pools (on the activity or one of its parts) still has work. */
  private boolean busy() {
    List<Object> owners = new ArrayList<>(List.of(activity));
    for (java.lang.reflect.Field f : activity.getClass().getDeclaredFields()) if (f.getType().getName().startsWith("mx.")) owners.add(read(f, activity));
    for (Object owner : owners) if (owner != null) for (java.lang.reflect.Field f : owner.getClass().getDeclaredFields())
      if (read(f, owner) instanceof java.util.concurrent.ThreadPoolExecutor) { java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) read(f, owner); if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true; }
    return false;
  }

  private static Object read(java.lang.reflect.Field field, Object owner) {
    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) return null;
    try { field.setAccessible(true); Object value = field.get(owner); return value instanceof java.util.concurrent.ExecutorService && !(value instanceof java.util.concurrent.ThreadPoolExecutor) ? unwrap(value) : value; } catch (Exception e) { return null; }
  }

  /** Executors.newSingleThreadExecutor wraps its pool. */
  private static Object unwrap(Object service) {
    for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) for (java.lang.reflect.Field f : c.getDeclaredFields())
      if (java.util.concurrent.ExecutorService.class.isAssignableFrom(f.getType())) { try { f.setAccessible(true); return f.get(service); } catch (Exception e) { return null; } }
    return null;
  }

  /** Intents the app sent: its own activities open, others are reported. */
  private void intents() {
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) { launch(intent); continue; }
      if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) picker = intent;
      Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      Intent shown = inner == null ? intent : inner;
      events.add("Intent: " + intent.getAction() + (shown.getData() != null ? " " + shown.getData() : "") + (shown.getType() != null ? " " + shown.getType() : "")
          + (shown.getStringExtra(Intent.EXTRA_TEXT) != null ? " «" + shown.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' ') + "»" : ""));
    }
  }

  /** Lets time pass for the phone and the league: clocks tick, the 5-second sync runs. */
  public void pass(double seconds) {
    for (long left = Math.round(seconds * 1000); left > 0; left -= 250) {
      long step = Math.min(250, left);
      server.advance(step / 1000.0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      for (long end = System.currentTimeMillis() + 5_000; busy() && System.currentTimeMillis() < end; ) { try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } shadowOf(Looper.getMainLooper()).idle(); }
      shadowOf(Looper.getMainLooper()).idle();
      intents();
    }
    settle();
  }

  /** The dialogs open over the activity on screen. */
  public List<Dialog> dialogs() {
    List<Dialog> shown = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      android.content.Context owner = d.getContext();
      while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
      if (d.isShowing() && owner == activity) shown.add(d);
    }
    return shown;
  }

  public Dialog topDialog() { List<Dialog> shown = dialogs(); return shown.isEmpty() ? null : shown.get(shown.size() - 1); }

  private boolean touchable() { return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0; }

  /** "label #2" names the second of several: the label, and which one (1 without a number). */
  private static java.util.Map.Entry<String, Integer> numbered(String label) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*) #([0-9]+)$").matcher(label);
    return m.matches() ? java.util.Map.entry(m.group(1), Integer.parseInt(m.group(2))) : java.util.Map.entry(label, 1);
  }

  /** Taps the shown control whose text or description is label ("label #2" for the second). */
  public void tap(String label) {
    java.util.Map.Entry<String, Integer> numbered = numbered(label); label = numbered.getKey(); int wanted = numbered.getValue();
    Dialog dialog = topDialog();
    android.widget.ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
    for (int i = 0; items != null && i < items.getCount(); i++) if (same(String.valueOf(items.getItemAtPosition(i)), label) && --wanted == 0) { items.performItemClick(null, i, items.getItemIdAtPosition(i)); settle(); return; }
    List<View> found = new ArrayList<>();
    if (dialog != null) collect(dialog.getWindow().getDecorView(), label, found); else if (touchable()) collect(activity.getWindow().getDecorView(), label, found);
    if (found.size() < wanted) throw new IllegalArgumentException("No hay nada que tocar con «" + label + "»" + (dialog != null ? " en el diálogo abierto" : ""));
    View target = found.get(wanted - 1);
    // Tapping a disabled control is reported here as an error. On a real phone the tap lands and
    // nothing happens.
    if (!target.isEnabled()) throw new IllegalArgumentException("«" + label + "» está deshabilitado");
    if (target.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) target.getParent(); int position = list.getPositionForView(target); list.performItemClick(target, position, list.getItemIdAtPosition(position)); }
    else target.performClick();
    settle();
  }

  private static boolean same(CharSequence text, String label) {
    if (text == null) return false;
    String t = text.toString().replace("›", "").trim();
    return t.equals(label.trim()) || text.toString().equals(label) || t.split("\n")[0].trim().equals(label.trim());
  }

  private static void collect(View view, String label, List<View> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    boolean match = same(view.getContentDescription(), label) || view instanceof TextView && !(view instanceof EditText) && same(((TextView) view).getText(), label);
    if (match) { View target = view; while (!target.isClickable() && !(target.getParent() instanceof AdapterView) && target.getParent() instanceof View) target = (View) target.getParent(); if (target.isClickable() || target.getParent() instanceof AdapterView) { found.add(target); return; } }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), label, found);
  }

  private static void fields(View view, List<View> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof EditText || view instanceof Spinner || view instanceof android.widget.SeekBar) found.add(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
  }

  private List<View> fields() { List<View> found = new ArrayList<>(); Dialog d = topDialog(); fields(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), found); return found; }

  /** The shown field with that label or hint, or slider with that label ("label #2" for the second); null if none. */
  private View field(String label) {
    java.util.Map.Entry<String, Integer> numbered = numbered(label); label = numbered.getKey(); int wanted = numbered.getValue();
    for (View v : fields())
      if ((v instanceof EditText && (same(v.getContentDescription(), label) || same(((EditText) v).getHint(), label)) || v instanceof android.widget.SeekBar && same(v.getContentDescription(), label)) && --wanted == 0) return v;
    return null;
  }

  /** Types into the field with that label (or hint), or moves the slider with that label. */
  public void type(String label, String value) {
    View v = field(label);
    if (v == null) throw new IllegalArgumentException("No hay un campo «" + label + "»");
    // The slider jumps straight to the value through setProgress, so listeners get
    // onProgressChanged with fromUser false and no start or stop tracking calls. On a real phone a
    // drag reports fromUser true between onStartTrackingTouch and onStopTrackingTouch.
    if (v instanceof android.widget.SeekBar) { ((android.widget.SeekBar) v).setProgress(Integer.parseInt(value)); settle(); return; }
    // Typing takes a moment: searches that wait for a pause in typing run.
    ((EditText) v).setText(value); server.advance(0.35); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); settle();
  }

  /** "LABEL = VALUE": the label ends at the first "=" that leaves a shown field's label before it (else at the last); "\n" in the value is a line break. */
  private void type(String arg) {
    int eq = arg.indexOf('=');
    if (eq < 0) throw new IllegalArgumentException("Usa: type CAMPO = VALOR");
    while (field(arg.substring(0, eq).trim()) == null && arg.indexOf('=', eq + 1) >= 0) eq = arg.indexOf('=', eq + 1);
    type(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim().replace("\\n", "\n"));
  }

  /** Picks an item in a shown spinner ("item #2": in the second spinner that offers it). */
  public void select(String item) {
    java.util.Map.Entry<String, Integer> numbered = numbered(item); item = numbered.getKey(); int wanted = numbered.getValue();
    for (View v : fields()) if (v instanceof Spinner) {
      Spinner spinner = (Spinner) v;
      for (int i = 0; i < spinner.getCount(); i++) if (same(String.valueOf(spinner.getItemAtPosition(i)), item) && --wanted == 0) { spinner.setSelection(i); settle(); return; }
    }
    throw new IllegalArgumentException("Ninguna lista ofrece «" + item + "»");
  }

  /** Answers an open date picker (YYYY-MM-DD). */
  public void date(String value) {
    java.time.LocalDate day = java.time.LocalDate.parse(value);
    if (!(topDialog() instanceof DatePickerDialog)) throw new IllegalArgumentException("No hay un calendario abierto");
    DatePickerDialog picker = (DatePickerDialog) topDialog();
    picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    settle();
  }

  /** Answers an open time picker (HH:MM). */
  public void time(String value) {
    java.time.LocalTime at = java.time.LocalTime.parse(value);
    if (!(topDialog() instanceof TimePickerDialog)) throw new IllegalArgumentException("No hay un reloj abierto");
    TimePickerDialog picker = (TimePickerDialog) topDialog();
    picker.updateTime(at.getHour(), at.getMinute());
    picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    settle();
  }

  /** Back: closes the open dialog, else goes to the activity; a closed app is opened again from the launcher. */
  public void back() {
    Dialog dialog = topDialog();
    // Back cancels the top dialog even when it was made not cancelable. Android's Back leaves such
    // a dialog open.
    if (dialog != null) dialog.cancel(); else activity.onBackPressed();
    settle();
  }

  /** In Settings, the user allows this app to install packages ("Permitir desde esta fuente"). */
  public void allowInstalls() { shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true); settle(); }

  /** Android's installer answers the last committed session: success, confirm (asks the user), abort (the user cancelled) or fail. */
  public void installer(String answer) throws Exception {
    android.content.pm.PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    java.lang.reflect.Field field = org.robolectric.shadows.ShadowPackageInstaller.class.getDeclaredField("sessions");
    field.setAccessible(true);
    java.util.Map<?, ?> sessions = (java.util.Map<?, ?>) field.get(shadowOf(installer));
    int id = -1; IntentSender receiver = null;
    for (java.util.Map.Entry<?, ?> e : sessions.entrySet()) {
      Object shadow = org.robolectric.shadow.api.Shadow.extract(e.getValue());
      java.lang.reflect.Field status = shadow.getClass().getDeclaredField("statusReceiver");
      status.setAccessible(true);
      if (status.get(shadow) != null && (Integer) e.getKey() > id) { id = (Integer) e.getKey(); receiver = (IntentSender) status.get(shadow); }
    }
    if (receiver == null) throw new IllegalArgumentException("No hay una instalación enviada a Android");
    int code;
    switch (answer) {
      case "success": code = android.content.pm.PackageInstaller.STATUS_SUCCESS; break;
      case "confirm": code = android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION; break;
      case "abort": code = android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED; break;
      case "fail": code = android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE; break;
      default: throw new IllegalArgumentException("Usa: installer success|confirm|abort|fail");
    }
    Intent result = new Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, id).putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, code)
        .putExtra(android.content.pm.PackageInstaller.EXTRA_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
    if (code == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, id));
    receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    settle();
  }

  /** Answers the photo picker the app opened with that image file. */
  public void photo(String path) {
    File file = new File(path);
    if (picker == null) throw new IllegalArgumentException("La app no abrió el selector de fotos");
    if (!file.isFile()) throw new IllegalArgumentException("No existe " + path);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
    picker = null;
    settle();
  }

  /** Saves what the screen shows as a PNG, with the open dialogs on top. */
  public void shot(String path) throws Exception {
    View decor = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    decor.draw(canvas);
    // The picture holds only the activity's decor view and the shown dialogs. Each dialog is
    // dimmed behind and centred in the frame, whatever its window gravity, size or dim settings. A
    // real screenshot places each window where the window manager lays it out.
    for (Dialog d : dialogs()) {
      View view = d.getWindow().getDecorView();
      canvas.drawColor(0x99000000);
      canvas.save(); canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f); view.draw(canvas); canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }

  /** Runs one typed command; see README for the list. */
  public void command(String line) throws Exception {
    String[] parts = line.trim().split("\\s+", 2);
    String arg = parts.length > 1 ? parts[1].trim() : "";
    switch (parts[0]) {
      case "tap": tap(arg); break;
      case "type": type(arg); break;
      case "select": select(arg); break;
      case "date": date(arg); break;
      case "time": time(arg); break;
      case "back": back(); break;
      case "wait": pass(Double.parseDouble(arg)); break;
      case "photo": photo(arg); break;
      case "shot": shot(arg); events.add("Captura guardada en " + arg); break;
      case "stop-server": server.close(); events.add("El servidor de la liga se detuvo: no responde hasta restart-server."); break;
      case "restart-server": server.restart(); events.add("El servidor de la liga se reinició: no conoce ninguna sesión."); break;
      case "allow-installs": allowInstalls(); break;
      case "installer": installer(arg); break;
      case "screen": break;
      default: throw new IllegalArgumentException("Comando desconocido: " + parts[0]);
    }
  }

  /** What the screen shows, then the newest toast and the intents sent since the last look. */
  public String screen() {
    StringBuilder out = new StringBuilder(describe());
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n'); }
    for (String e : events) out.append(e).append('\n');
    events.clear();
    return out.toString();
  }

  public String describe() {
    StringBuilder out = new StringBuilder();
    walk(activity.getWindow().getDecorView(), out);
    for (Dialog d : dialogs()) {
      out.append("┌ Diálogo");
      if (d instanceof DatePickerDialog) { android.widget.DatePicker p = ((DatePickerDialog) d).getDatePicker(); out.append(String.format(Locale.ROOT, ": calendario en %04d-%02d-%02d (responde con date AAAA-MM-DD)", p.getYear(), p.getMonth() + 1, p.getDayOfMonth())); }
      else if (d instanceof TimePickerDialog) out.append(": reloj (responde con time HH:MM)");
      out.append('\n');
      if (d instanceof AlertDialog && !(d instanceof DatePickerDialog) && !(d instanceof TimePickerDialog)) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
        if (shadow.getTitle() != null && shadow.getTitle().length() > 0) out.append("│ ").append(shadow.getTitle()).append('\n');
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append("│ ").append(shadow.getMessage().toString().replace("\n", "\n│ ")).append('\n');
        android.widget.ListView list = ((AlertDialog) d).getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) out.append("│ • ").append(list.getItemAtPosition(i)).append('\n');
        if (shadow.getView() != null) { StringBuilder form = new StringBuilder(); walk(shadow.getView(), form); out.append(form.toString().replaceAll("(?m)^", "│ ")); }
      }
      StringBuilder buttons = new StringBuilder();
      if (d instanceof AlertDialog) for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
        Button b = ((AlertDialog) d).getButton(which);
        if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) buttons.append(" [").append(b.getText()).append(']');
      }
      out.append("└").append(buttons).append('\n');
    }
    return out.toString();
  }

  private static void walk(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String own = null;
    if (view instanceof EditText) own = "✎ " + view.getContentDescription() + " = «" + ((EditText) view).getText() + "»";
    else if (view instanceof CheckBox) own = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText();
    else if (view instanceof Button) own = "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (deshabilitado)");
    else if (view instanceof Spinner) { Spinner s = (Spinner) view; StringBuilder options = new StringBuilder(); for (int i = 0; i < s.getCount(); i++) options.append(i == 0 ? "" : " | ").append(s.getItemAtPosition(i)); own = "▾ " + s.getSelectedItem() + "  (" + options + ")"; }
    else if (view instanceof TextView) { CharSequence t = ((TextView) view).getText(); if (t.length() > 0 && !same(t, String.valueOf(parentLabel(view)))) own = t.toString(); }
    else if (view instanceof android.widget.SeekBar) own = "⊶ " + view.getContentDescription() + " = " + ((android.widget.SeekBar) view).getProgress() + " / " + ((android.widget.SeekBar) view).getMax();
    else if (view.isClickable() && view.getContentDescription() != null) own = "[" + view.getContentDescription() + "]" + (view.isSelected() ? " ●" : "");
    else if (view instanceof ImageView && view.getContentDescription() != null && !"Ilustración".contentEquals(view.getContentDescription())) own = "🖼 " + view.getContentDescription() + (view.getTag() instanceof String ? " ← " + view.getTag() : "");
    if (own != null) out.append(own).append('\n');
    if (view instanceof ViewGroup && !(view instanceof Spinner)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out);
  }

  /** A text inside a tappable tile or row repeats its description: it is shown once. */
  private static CharSequence parentLabel(View view) {
    for (View p = view.getParent() instanceof View ? (View) view.getParent() : null; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
      if (p.hasOnClickListeners() && p.getContentDescription() != null) return p.getContentDescription();
    return null;
  }
}
