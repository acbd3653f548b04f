/*
 * Checks the signed-in home dashboard and movement through the app: tabs, the back stack, the
 * bell, the avatar, the Más screen, and the reduced-motion choice kept across a restart.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4: the home dashboard and moving around the app. */
public class HomeTest extends LeagueTest {
  @Test public void homeShowsGreetingRankCreditPaymentsDuelsEventsAndShortcuts() {
    signIn("bruno");
    shows("Hola, Bruno.", "TU RANGO", "ORO", "1320 Elo", "Encuentros · 7 / 12", "Rivales · 4 / 6", "Semanas · 3 / 5",
        "[$215.00 MXN]", "Crédito disponible", "[1 pendientes]", "[Bruno vs Carmen]", "Aceptado · falta mesa",
        "Torneo suizo de temporada", "Día libre del bastión", "[Mis mazos]", "[Mi portafolio]", "[Mercado de jugadores]");
    // The pending payment shortcut opens the event it belongs to, with a cancel option.
    phone.tap("1 pendientes");
    shows("Torneo suizo de temporada", "$80.00 MXN", "[Cancelar inscripción / solicitud]");
  }

  @Test public void tabsBackBellAvatarMoreAndTheCalmToggleThatOutlivesARestart() throws Exception {
    signIn("bruno");
    run("tap Duelos", "tap Cartas", "tap Notificaciones, 2 sin leer");
    shows("Tus notificaciones");
    run("tap Mi perfil");
    shows("Tu perfil");
    // Back from the profile returns to notifications, showing the back stack records screens
    // opened from the bell.
    run("back");
    shows("Tus notificaciones");
    run("tap Volver");
    shows("Tu próxima gran carta");
    run("back", "back");
    shows("Hola, Bruno.");
    run("tap Más", "tap Reducir movimiento");
    shows("[Activar efectos visuales]");
    // The choice is stored as "calm" in "appearance" preferences, which is why it outlives closing
    // the app with two backs from home.
    assertTrue(app().getSharedPreferences("appearance", 0).getBoolean("calm", false));
    run("back", "back");
    assertTrue(screen().contains("la app se cerró"));
    run("tap Más");
    shows("[Activar efectos visuales]");
    assertEquals("more", app().screen);
  }
}
