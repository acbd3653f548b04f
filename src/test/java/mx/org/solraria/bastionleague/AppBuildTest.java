/*
 * Starts MainActivity under Robolectric without a stored session. It checks that the sign-in
 * screen has exactly one email field, one password field and a sign-in button. It then checks that
 * every static R id matches the id resolved by its name and type, and that the logo asset opens.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {
  @Test public void withoutSessionTheSignInScreenShowsAndResourcesResolve() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    int email = 0, password = 0; Button signIn = null;
    // Fields are matched by content description and counted, so a duplicate field also fails.
    for (android.view.View v : activity.content.getTouchables()) {
      if (v instanceof EditText && "Correo electrónico".contentEquals(v.getContentDescription())) email++;
      if (v instanceof EditText && "Contraseña".contentEquals(v.getContentDescription())) password++;
      if (v instanceof Button && "Iniciar sesión".contentEquals(((Button) v).getText())) signIn = (Button) v;
    }
    assertEquals(1, email); assertEquals(1, password); assertNotNull(signIn);
    // Each static field of R's nested classes must equal getIdentifier(name, type, package) for
    // the same type and name.
    for (Class<?> type : R.class.getDeclaredClasses()) for (java.lang.reflect.Field id : type.getFields()) if (java.lang.reflect.Modifier.isStatic(id.getModifiers()))
      assertEquals(type.getSimpleName() + "/" + id.getName(), id.getInt(null), activity.getResources().getIdentifier(id.getName(), type.getSimpleName(), activity.getPackageName()));
    try (InputStream logo = activity.getAssets().open("logo.png")) { assertNotNull(logo); }
  }
}
