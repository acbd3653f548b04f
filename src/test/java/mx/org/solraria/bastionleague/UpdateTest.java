/*
 * UI and unit tests of the in-app update flow: the update center's check, download and
 * verification, the Android installer session and its result screen, the automatic offer after
 * sign-in, and parsing of release metadata. Install state lives in the app_updates preferences,
 * which the tests read to check that sessions and ready releases are cleared. Here the offer is
 * not preset as seen, because the initializer turns offerSeen off before the base class's setup
 * runs.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 30: the update center, the phone's installer and the install-result screen. */
public class UpdateTest extends LeagueTest {
  { offerSeen = false; }

  SharedPreferences prefs() { return phone.activity.getSharedPreferences("app_updates", 0); }

  /**
   * Shared start of the install tests: the first install attempt only sends the user to the
   * unknown-sources setting, and after allow-installs the second one commits the installer
   * session.
   */
  void downloadAndCommit() throws Exception {
    run("tap Centro de actualización");
    shows("Lista para descargar", "Versión 1.5.0", "Marcador más rápido");
    run("tap ↓ Descargar actualización");
    shows("✓ Descarga verificada", "Archivo completo y firma verificada. Listo para instalar.");
    run("tap Instalar actualización");
    assertTrue(screen().contains("Intent: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:mx.org.solraria.bastionleague"));
    run("allow-installs", "tap Instalar actualización");
    shows("Confirma la actualización en Android.");
  }

  @Test public void checkDownloadVerifyInstallAndConfirmInAndroid() throws Exception {
    downloadAndCommit();
    // The −2 default tells a missing session apart from a stored id, which must be 0 or more.
    assertTrue(prefs().getInt("installSession", -2) >= 0);
    run("installer confirm");
    assertTrue(phone.activity instanceof UpdateInstallActivity);
    String s = screen();
    assertTrue(s.contains("Confirma la actualización en Android.") && s.contains("Intent: android.content.pm.action.CONFIRM_INSTALL"));
    run("installer success");
    assertTrue(phone.activity instanceof MainActivity);
    // Success clears the session, the ready release and the downloaded file.
    assertFalse(prefs().contains("installSession") || prefs().contains("readyRelease"));
    assertFalse(new File(app().getFilesDir(), "league-update.apk").exists());
  }

  @Test public void abortedFailedAndStaleInstallResults() throws Exception {
    downloadAndCommit();
    run("installer abort");
    shows("Actualización cancelada. Tu versión actual sigue disponible.", "[Volver a la liga]");
    run("tap Volver a la liga");
    assertTrue(phone.activity instanceof MainActivity);
    run("tap Centro de actualización", "tap Instalar actualización", "installer fail");
    shows("Android no completó la actualización.");
    assertFalse(prefs().contains("installSession"));
    // Session 7 was never stored here, so a success result for it closes the screen at once.
    Intent stale = new Intent(phone.activity, UpdateInstallActivity.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, 7).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
    assertTrue(Robolectric.buildActivity(UpdateInstallActivity.class, stale).setup().get().isFinishing());
    prefs().edit().putInt("installSession", 7).commit();
    UpdateInstallActivity noStatus = Robolectric.buildActivity(UpdateInstallActivity.class, new Intent(phone.activity, UpdateInstallActivity.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)).setup().get();
    assertFalse(noStatus.isFinishing());
    // With session 7 stored but no status extra, the screen stays open and the stored session is
    // dropped.
    assertFalse(prefs().contains("installSession"));
  }

  @Test public void theOfferComesAfterSignInAndLaterHidesItFor24Hours() throws Exception {
    signIn("bruno");
    run("wait 2");
    shows("Nueva actualización disponible", "BastionLeague 1.5.0 ya está disponible.");
    // Más tarde hides the offer, and the 31 s wait checks that it does not come back within that
    // time.
    run("tap Más tarde", "wait 31");
    hides("Nueva actualización disponible");
  }

  @Test public void aFileWithOtherBytesOrAnotherSignerIsRefused() throws Exception {
    JSONObject latest = other("bruno", "GET", "/android/latest.json", null);
    // Swapping characters in the published hash makes it disagree with the file's bytes.
    NativeUpdates.Release tampered = new NativeUpdates.Release(9, 26, "1.5.0", latest.getString("apkPath"), "", latest.getString("sha256").replace('a', 'b').replace('0', 'a'));
    app().updates.download(tampered);
    // settle lets the download finish before its status is read.
    phone.settle();
    assertEquals("La actualización no pasó la verificación. Vuelve a descargarla.", app().updates.status);
    StringBuilder sha = new StringBuilder();
    // This file gets its real SHA-256 as lowercase hex, so only the signer check can refuse it.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File("target/update/other-signer.apk").toPath()))) sha.append(String.format("%02x", b & 255));
    app().updates.download(new NativeUpdates.Release(9, 26, "1.5.0", "/downloads/other-signer.apk", "", sha.toString()));
    phone.settle();
    assertEquals("La actualización no pasó la verificación. Vuelve a descargarla.", app().updates.status);
    assertFalse(new File(app().getFilesDir(), "league-update.apk").exists());
  }

  @Test public void releaseMetadataIsCheckedAndOnlyANewerFittingReleaseCounts() throws Exception {
    JSONObject good = other("bruno", "GET", "/android/latest.json", null);
    NativeUpdates.Release release = NativeUpdates.Release.parse(good);
    // 8,35 counts as newer; raising the first value to 9, or lowering the second to 25, does not.
    assertTrue(release.newerThan(8, 35));
    assertFalse(release.newerThan(9, 35));
    assertFalse(release.newerThan(8, 25));
    for (Object[] bad : new Object[][] {{"applicationId", "com.other"}, {"apkPath", "/downloads/bastionleague-1.4.0.apk"}, {"sha256", "ABC"}, {"minSdk", 25}, {"versionName", "1.5"}, {"versionCode", 0}}) {
      // Each bad field goes into a fresh copy of the good metadata, so one wrong value alone must
      // make parse throw IllegalArgumentException.
      try { NativeUpdates.Release.parse(new JSONObject(good.toString()).put((String) bad[0], bad[1])); fail(bad[0] + " should be refused"); } catch (IllegalArgumentException expected) { }
    }
    // Notes longer than 800 characters are cut to 800 rather than refused.
    assertEquals(800, NativeUpdates.Release.parse(new JSONObject(good.toString()).put("notes", "x".repeat(900))).notes.length());
  }

  @Test public void anUnreachableServerIsReported() throws Exception {
    server.close();
    run("tap Centro de actualización");
    // With the server closed, the check fails with a connection message and offers a retry button.
    assertTrue(screen().contains("Toast: No pudimos buscar actualizaciones. Revisa tu conexión y vuelve a intentar."));
    shows("[Buscar actualizaciones]");
  }
}
