/*
 * Handles the status intents that PackageInstaller sends for an in-app update session. handle
 * accepts an intent only if its session id equals the one saved under "installSession" in the
 * private "app_updates" preferences. When the user must approve, it launches the system
 * confirmation. On success it clears the saved session and release, deletes the downloaded APK and
 * returns to MainActivity. Any other outcome clears just the session and shows an explanation with
 * a button back to the league.
 */
package mx.org.solraria.bastionleague;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Handler for PackageInstaller statuses. */
public final class UpdateInstallActivity extends Activity {
  @Override public void onCreate(Bundle state){ super.onCreate(state); handle(getIntent()); }
  /**
   * setIntent keeps getIntent in step with the newest status, since a repeat delivery reaches this
   * method instead of onCreate.
   */
  @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); handle(intent); }

  void handle(Intent intent){
    SharedPreferences preferences=getSharedPreferences("app_updates",MODE_PRIVATE);
    // The defaults differ (-2 stored, -1 extra), so a missing preference can never match a missing
    // extra, and a negative session is rejected outright.
    int expected=preferences.getInt("installSession",-2);
    int session=intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID,-1);
    if(session<0||session!=expected){ finish(); return; }
    int status=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
    var root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(32,32,32,32); root.setBackgroundColor(0xFF10172C); setContentView(root);
    var title=new TextView(this); title.setText("BastionLeague"); title.setTextSize(27); title.setTextColor(0xFF75E8EE); root.addView(title);
    if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){
      var copy=new TextView(this); copy.setText("Confirma la actualización en Android."); copy.setTextColor(0xFFF2F4FF); root.addView(copy);
      Intent confirmation=intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // If the confirmation intent is missing or fails to launch, execution falls through to the
      // failure branch below, which clears the session.
      if(confirmation!=null){ try{ startActivityForResult(confirmation,90); return; }catch(Exception ignored){} }
    }
    if(status==PackageInstaller.STATUS_SUCCESS){ preferences.edit().remove("installSession").remove("readyRelease").apply(); new File(getFilesDir(),"league-update.apk").delete(); openLeague(); return; }
    // readyRelease is kept on failure; only success removes it.
    preferences.edit().remove("installSession").apply();
    var explanation=new TextView(this); explanation.setText(status==PackageInstaller.STATUS_FAILURE_ABORTED?"Actualización cancelada. Tu versión actual sigue disponible.":"Android no completó la actualización. Revisa el espacio e inténtalo desde el centro de actualización."); explanation.setTextColor(0xFFF2F4FF); explanation.setPadding(0,24,0,24); root.addView(explanation);
    var button=new Button(this); button.setText("Volver a la liga"); button.setOnClickListener(view->openLeague()); root.addView(button);
  }
  /**
   * Request 90 is the confirmation launched in handle; a cancel returns to the league, and other
   * results leave this screen open.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==90&&resultCode==RESULT_CANCELED) openLeague(); }
  /**
   * CLEAR_TOP brings an existing MainActivity forward and drops anything above it, and finish
   * removes this screen.
   */
  void openLeague(){ startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK)); finish(); }
}
