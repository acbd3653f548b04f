/*
 * Checks a remote endpoint for release metadata, offers a newer release in a dialog, downloads its
 * APK into app storage, verifies it and hands it to Android's PackageInstaller. Network and file
 * work runs on a single-thread executor, and its results are posted back through the main-thread
 * handler, which is where the shared UI state (status, percent, release, ready and the flags) is
 * changed. The host activity calls resume and pause to start and stop polling, and close to stop
 * everything. Control moves through check, receive, offer, showHub, download, verify and install,
 * and paintHub rebuilds the hub view after each state change.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeUpdates {
    /**
     * Immutable description of one published release, built only through parse so that every
     * instance has passed its checks.
     */
    static final class Release {
        final int code; final String name, path, notes, sha256; final int minSdk;
        Release(int code, int minSdk, String name, String path, String notes, String sha256) { this.code = code; this.minSdk = minSdk; this.name = name; this.path = path; this.notes = notes; this.sha256 = sha256; }
        // Accepts only metadata for this app with a well-formed version, download path and digest.
        static Release parse(JSONObject j) throws Exception {
            int code = j.getInt("versionCode"), minSdk = j.getInt("minSdk"); String name = j.getString("versionName"), path = j.getString("apkPath");
            // The applicationId must match this package, versionCode must be at least 1 and minSdk
            // at least 26. The versionName must be three dot-separated numbers, apkPath must be
            // derived exactly from that name, and sha256 must be 64 lowercase hex characters. For
            // example, name "1.5.0" requires the path "/downloads/bastionleague-1.5.0.apk". A
            // missing required key makes getInt or getString throw, so parse fails.
            if (!j.getString("applicationId").equals("mx.org.solraria.bastionleague") || code < 1 || minSdk < 26 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !path.equals("/downloads/bastionleague-" + name + ".apk") || !j.getString("sha256").matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid release metadata");
            // Notes are optional: absent notes become empty, and longer notes keep only their
            // first 800 characters.
            return new Release(code, minSdk, name, path, j.optString("notes", "").substring(0, Math.min(800, j.optString("notes", "").length())), j.getString("sha256"));
        }
        /**
         * Needs a strictly higher code and a device SDK of at least minSdk. An equal code returns
         * false, as does code 9 with minSdk 34 on SDK 30.
         */
        boolean newerThan(int code, int sdk) { return this.code > code && sdk >= minSdk; }
    }

    /**
     * Values in milliseconds: 15 minutes between automatic network checks, and 24 hours before the
     * same version's dialog is offered again.
     */
    static final long CHECK_INTERVAL = 900_000, REMIND_INTERVAL = 86_400_000;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs checks, downloads and installs in order, so work queued behind a
     * running task waits for it.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final SharedPreferences preferences;
    final MainActivity app;
    AlertDialog dialog, hub;
    LinearLayout hubBody;
    ProgressBar progress; TextView progressLabel; Button action;
    /**
     * checking stops overlapping requests. manualRequested remembers that a caller wanted visible
     * feedback while a check was already in flight.
     */
    boolean checking, manualRequested, closed;
    /**
     * Starting at minus the interval lets the first automatic check pass the throttle at once,
     * because the elapsed difference is at least 900000.
     */
    long lastCheck = -CHECK_INTERVAL;
    /**
     * Re-posts itself every 30 s while the activity is active. check(false) limits network
     * requests to one per CHECK_INTERVAL, so most ticks only retry showing an offer.
     */
    final Runnable poll = new Runnable() { public void run() { if (!closed && app.active) { check(false); handler.postDelayed(this, 30_000); } } };
    /**
     * Written on the main thread and read by the executor thread, for example cancelled, which the
     * download loop polls for every chunk.
     */
    volatile boolean downloading, cancelled, installing;
    /**
     * release is the latest fetched metadata; ready is the release whose APK has been downloaded
     * and verified.
     */
    int percent; String status = "Busca la versión más reciente"; Release release, ready;

    NativeUpdates(MainActivity app) { this.app = app; preferences = app.getSharedPreferences("app_updates", MainActivity.MODE_PRIVATE); }
    /**
     * Removing the callback first keeps a single pending poll when resume is called repeatedly.
     * The first poll runs after 1.8 s.
     */
    void resume() { handler.removeCallbacks(poll); handler.postDelayed(poll, 1_800); }
    void pause() { handler.removeCallbacks(poll); }
    /**
     * shutdownNow interrupts the executor thread, and cancelled makes a running download loop stop
     * at its next chunk.
     */
    void close() { closed = true; handler.removeCallbacksAndMessages(null); network.shutdownNow(); if (dialog != null) dialog.dismiss(); if (hub != null) hub.dismiss(); cancelled = true; }

    void check(boolean manual) {
        if (closed) return;
        // Automatic calls first retry offering the cached release, then skip the network when the
        // last check is under 15 minutes old.
        if (!manual) { offer(false); if (SystemClock.elapsedRealtime() - lastCheck < CHECK_INTERVAL) return; }
        // OR-ing keeps a manual request even when a check is already running, so the result of
        // that running check is still reported.
        manualRequested |= manual;
        if (checking) return;
        checking = true; lastCheck = SystemClock.elapsedRealtime();
        if (manual) { status = "Buscando actualizaciones…"; paintHub(); }
        network.execute(() -> {
            try {
                // The timestamp parameter makes each request URL unique.
                Release latest = Release.parse(app.api.get("/android/latest.json?t=" + System.currentTimeMillis()));
                // The flags are cleared on the main thread. report is read and then reset, so one
                // result answers all pending manual requests.
                handler.post(() -> { if (closed) return; checking = false; boolean report = manualRequested; manualRequested = false; receive(latest, report); });
            } catch (Exception e) { handler.post(() -> { if (!closed) { checking = false; boolean report = manualRequested; manualRequested = false; if (report && app.active) { status = "No pudimos buscar actualizaciones. Revisa tu conexión y vuelve a intentar."; paintHub(); app.toast(status); } } }); }
        }); }

    /**
     * There are three outcomes. A newer, installable release is offered unless the hub is open. A
     * higher code whose minSdk exceeds the device gets the "needs newer Android" status. Otherwise
     * the app is up to date. Toasts appear only for manual checks.
     */
    void receive(Release received, boolean manual) { release = received; status = received.newerThan(8, Build.VERSION.SDK_INT) ? "Lista para descargar" : received.code > 8 ? "Esta versión necesita un Android más reciente." : "Todo al día"; paintHub(); if (received.newerThan(8, Build.VERSION.SDK_INT)) { if (hub == null) offer(manual); } else if (manual && app.active) app.toast(received.code > 8 ? "La nueva versión requiere una versión más reciente de Android." : "Ya tienes la versión más reciente: 1.4.0"); }

    void offer(boolean manual) {
        // Never stacks dialogs. It also returns while the app is busy or finishing, or while the
        // hub or an earlier offer is showing.
        if (release == null || !release.newerThan(8, Build.VERSION.SDK_INT) || !app.active || app.isFinishing() || app.working || app.dialogOpen || hub != null || dialog != null && dialog.isShowing()) return;
        // Automatic offers also wait while the screen is duel, builder or chat, or while a view
        // tagged "loading" exists.
        if (!manual && (Arrays.asList("duel", "builder", "chat").contains(app.screen) || app.content.findViewWithTag("loading") != null)) return;
        // An automatic offer is skipped if the same code was shown less than 24 hours ago. A
        // manual offer always shows. Either way, the version and time are recorded before the
        // dialog appears. "Actualizar" opens the hub through a posted call.
        long now = System.currentTimeMillis(); if (!manual && preferences.getInt("shownVersion", 0) == release.code && now - preferences.getLong("shownAt", 0) < REMIND_INTERVAL) return; final Release shown = release; preferences.edit().putInt("shownVersion", shown.code).putLong("shownAt", now).apply(); String body = "BastionLeague " + shown.name + " ya está disponible.\n\n" + (shown.notes.isEmpty() ? "Mejoras para tu liga." : shown.notes) + "\n\nDescarga e instala desde el centro de actualización. Conservas tu cuenta y tus datos."; app.dialogOpen = true; dialog = new AlertDialog.Builder(app).setTitle("Nueva actualización disponible").setMessage(body).setNegativeButton("Más tarde", null).setPositiveButton("Actualizar", (d, w) -> handler.post(this::showHub)).create(); dialog.setOnDismissListener(d -> { app.dialogOpen = false; dialog = null; }); dialog.show(); }

    /**
     * Holds only a verified APK. The download is written to a separate part file and renamed to
     * this one after verification.
     */
    File apk() { return new File(app.getFilesDir(), "league-update.apk"); }
    void showHub() {
        // An open hub is only refreshed, never duplicated.
        if (hub != null) { paintHub(); return; }
        // Restores a download from an earlier session. The saved metadata must still parse and be
        // newer; otherwise the file and key are removed. The "{}" default lacks the required keys,
        // so parse throws and the file is deleted.
        if (ready == null && apk().exists()) try { Release saved = Release.parse(new JSONObject(preferences.getString("readyRelease", "{}"))); if (saved.newerThan(8, Build.VERSION.SDK_INT)) ready = saved; else { apk().delete(); preferences.edit().remove("readyRelease").apply(); } } catch (Exception e) { apk().delete(); }
        // Dismissing the hub clears hubBody, which turns later paintHub calls into no-ops. Opening
        // the hub starts a manual check unless a download is running.
        hubBody = app.column(); hubBody.setPadding(app.dp(22), app.dp(8), app.dp(22), app.dp(16)); ScrollView scroll = new ScrollView(app); scroll.addView(hubBody); hub = new AlertDialog.Builder(app).setView(scroll).setNegativeButton("Volver a la liga", null).create(); app.dialogOpen = true; hub.setOnDismissListener(d -> { hub = null; hubBody = null; app.dialogOpen = false; }); hub.show(); hub.getWindow().setBackgroundDrawable(app.bg(MainActivity.PANEL, 0xff566484)); paintHub(); if (!downloading) check(true); }

    void paintHub() {
        // Rebuilds the whole hub from the current fields, so callers may call it at any time. It
        // does nothing while the hub is closed.
        if (hubBody == null) return; hubBody.removeAllViews();
        ImageView mark = new ImageView(app); mark.setImageResource(R.mipmap.ic_launcher); mark.setContentDescription("BastionLeague"); LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(app.dp(88), app.dp(88)); markLp.gravity = Gravity.CENTER; markLp.bottomMargin = app.dp(14); hubBody.addView(mark, markLp);
        app.title(hubBody, "Centro de actualización", 23).setGravity(Gravity.CENTER); app.text(hubBody, "BASTIONLEAGUE  ·  1.4.0", 10, MainActivity.CYAN).setGravity(Gravity.CENTER); app.gap(hubBody, 20);
        // The bar is indeterminate while checking or before the first percent arrives, and hidden
        // when idle. The progress and progressLabel references let the download loop update the
        // bar without a rebuild. The shown version prefers ready over release.
        LinearLayout card = app.card(hubBody); app.title(card, downloading ? "↓ Preparando tu actualización" : ready != null ? "✓ Descarga verificada" : status.equals("Todo al día") ? "✦ Tu bastión está al día" : "Una mejor experiencia", 20); progressLabel = app.text(card, status, 14, MainActivity.TEXT); progress = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(MainActivity.CYAN)); progress.setMax(100); progress.setProgress(percent); progress.setIndeterminate(checking || downloading && percent == 0); card.addView(progress, new LinearLayout.LayoutParams(-1, app.dp(12))); progress.setVisibility(checking || downloading ? View.VISIBLE : View.GONE); Release target = ready != null ? ready : release; if (target != null) { app.text(card, "Versión " + target.name, 13, MainActivity.GOLD); if (!target.notes.isEmpty()) app.text(card, target.notes, 13, MainActivity.MUTED); }
        app.text(hubBody, "1  Descarga dentro de la app\n2  Verificación de la actualización\n3  Confirmación de Android y reapertura", 13, MainActivity.MUTED); app.text(hubBody, "Tu cuenta y tus datos se conservan. Android te pedirá confirmar la instalación; no necesitas borrar la app.", 12, MainActivity.MUTED);
        // Exactly one action is shown, chosen in this order: installing text, cancel, install,
        // download, then a check button that is disabled while checking.
        if (installing) app.text(hubBody, "Preparando el instalador de Android…", 13, MainActivity.CYAN);
        else if (downloading) app.button(hubBody, "Cancelar descarga", () -> { cancelled = true; status = "Cancelando…"; paintHub(); });
        else if (ready != null) app.primary(hubBody, "Instalar actualización", this::install);
        else if (release != null && release.newerThan(8, Build.VERSION.SDK_INT)) app.primary(hubBody, "↓ Descargar actualización", () -> download(release));
        else app.primary(hubBody, "Buscar actualizaciones", () -> check(true)).setEnabled(!checking);
    }

    void download(Release offer) {
        // Clears any earlier cancellation so it cannot abort this new download.
        if (downloading) return; downloading = true; cancelled = false; percent = 0; status = "Conectando con BastionLeague…"; paintHub();
        network.execute(() -> {
            File temporary = new File(app.getFilesDir(), "league-update.part"); HttpURLConnection connection = null;
            try {
                // Redirects are not followed, so a redirect response fails the 200 check. A
                // declared length above 150,000,000 bytes is rejected before reading.
                connection = (HttpURLConnection) new URL("https://updates.example" + offer.path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000); if (connection.getResponseCode() != 200) throw new IOException("No pudimos descargar esta versión."); long expected = connection.getContentLengthLong(); if (expected > 150_000_000) throw new IOException("Archivo demasiado grande."); long read = 0, t = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                    // Each chunk checks for cancellation and enforces the size cap on bytes
                    // actually read, which matters when the length is unknown (-1). Percent is
                    // read*100/expected, so 30 MB of 60 MB gives 50. UI updates are throttled to
                    // about every 150 ms; starting t at 0 makes the first chunk update at once.
                    // The values are copied into final locals for the lambda.
                    byte[] buffer = new byte[32_768]; int n; while ((n = in.read(buffer)) != -1) { if (cancelled || closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); read += n; if (read > 150_000_000) throw new IOException("Archivo demasiado grande."); out.write(buffer, 0, n); int next = expected > 0 ? (int) (read * 100 / expected) : 0; if (SystemClock.elapsedRealtime() - t > 150) { t = SystemClock.elapsedRealtime(); int shownPercent = next; long shownRead = read; handler.post(() -> { percent = shownPercent; status = "Descargando · " + String.format(Locale.ROOT, "%.1f MB", shownRead / 1_048_576.0) + (expected > 0 ? " · " + shownPercent + "%" : ""); if (progress != null) { progress.setIndeterminate(expected <= 0); progress.setProgress(shownPercent); } if (progressLabel != null) progressLabel.setText(status); }); } } }
                // A known length must match exactly. Verification comes before the rename, so
                // apk() never holds an unverified file. The metadata is saved so that showHub can
                // restore the download later. A SecurityException from verify gets its own
                // message.
                if (expected > 0 && read != expected) throw new IOException("Descarga incompleta."); if (cancelled || closed) throw new InterruptedIOException(); handler.post(() -> { status = "Verificando archivo y firma…"; if (progressLabel != null) progressLabel.setText(status); }); verify(temporary, offer); if (cancelled || closed) throw new InterruptedIOException(); if (!temporary.renameTo(apk())) throw new IOException("No pudimos guardar la actualización."); JSONObject verified = MainActivity.obj("applicationId", "mx.org.solraria.bastionleague", "versionCode", offer.code, "versionName", offer.name, "minSdk", offer.minSdk, "apkPath", offer.path, "sha256", offer.sha256, "notes", offer.notes); preferences.edit().putString("readyRelease", verified.toString()).apply(); handler.post(() -> { if (closed) return; downloading = false; ready = offer; status = "Archivo completo y firma verificada. Listo para instalar."; paintHub(); });
            } catch (Exception e) { temporary.delete(); handler.post(() -> { if (closed) return; downloading = false; status = cancelled ? "Descarga cancelada. Puedes intentarlo cuando quieras." : e instanceof SecurityException ? "La actualización no pasó la verificación. Vuelve a descargarla." : "No se completó la descarga. Revisa conexión y espacio e inténtalo de nuevo."; paintHub(); }); }
            finally { if (connection != null) connection.disconnect(); }
        });
    }

    void verify(File file, Release offer) throws Exception {
        // Hashes the file in 32 KB chunks.
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(file)) { byte[] b = new byte[32_768]; int n; while ((n = input.read(b)) != -1) digest.update(b, 0, n); }
        // Lowercase two-digit hex matches the pattern parse enforces. value & 255 avoids sign
        // extension, so byte -1 becomes "ff".
        StringBuilder actual = new StringBuilder(); for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!actual.toString().equals(offer.sha256)) throw new SecurityException("Checksum mismatch");
        // API 28 and later read signing certificates; earlier versions use the legacy signatures
        // field.
        PackageManager pm = app.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed = pm.getPackageInfo(app.getPackageName(), flags);
        // The archive must parse, carry this package name, and match the metadata's name and code,
        // and the release must still be newer.
        if (archive == null || !archive.packageName.equals(app.getPackageName()) || !offer.name.equals(archive.versionName) || (Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode) != offer.code || !offer.newerThan(8, Build.VERSION.SDK_INT)) throw new SecurityException("Wrong app or version");
        // The downloaded APK must be signed by exactly the same set of signers as the installed app.
        Signature[] current = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures, next = Build.VERSION.SDK_INT >= 28 ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        // Checks the signer count, then set equality, so the order of signers does not matter.
        if (current == null || next == null || current.length != next.length || !new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(next)))) throw new SecurityException("Wrong signature");
    }

    void install() {
        // downloading also stays true during installation, so repeated taps are ignored.
        if (ready == null || downloading) return;
        // Without permission to install packages, opens this package's unknown-sources settings
        // page and returns. The user must tap install again afterward.
        if (!app.getPackageManager().canRequestPackageInstalls()) { status = "Activa «Permitir desde esta fuente» para BastionLeague y vuelve aquí para instalar."; paintHub(); try { app.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName()))); } catch (Exception e) { app.toast("Abre los ajustes de Android para permitir actualizar BastionLeague."); } return; }
        // Setting downloading as well blocks new downloads while the install is prepared.
        Release verified = ready; downloading = true; installing = true; status = "Preparando instalación…"; paintHub();
        // Verifies the file on disk again before streaming it into a session. The session id is
        // stored and reused as the PendingIntent request code. On API 31 and later, user action is
        // required, and FLAG_MUTABLE lets the installer add result extras before the outcome is
        // delivered to UpdateInstallActivity. On failure, a created session is abandoned.
        network.execute(() -> { PackageInstaller installer = app.getPackageManager().getPackageInstaller(); int id = -1; try { verify(apk(), verified); PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); p.setAppPackageName(app.getPackageName()); p.setSize(apk().length()); if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED); id = installer.createSession(p); try (PackageInstaller.Session session = installer.openSession(id); InputStream input = new FileInputStream(apk()); OutputStream output = session.openWrite("base.apk", 0, apk().length())) { byte[] buffer = new byte[32_768]; int n; while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n); session.fsync(output); output.close(); Intent result = new Intent(app, UpdateInstallActivity.class).setAction(app.getPackageName() + ".UPDATE_RESULT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); preferences.edit().putInt("installSession", id).apply(); IntentSender sender = PendingIntent.getActivity(app, id, result, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender(); session.commit(sender); } handler.post(() -> { downloading = false; installing = false; status = "Confirma la actualización en Android."; paintHub(); }); }
        catch (Exception e) { if (id >= 0) try { installer.abandonSession(id); } catch (Exception ignored) { } handler.post(() -> { downloading = false; installing = false; status = "No se pudo instalar. Puedes reintentar sin borrar tus datos."; paintHub(); }); } });
    }

}
