/*
 * UI tests of the own profile: text fields, rank frame and availability slots, the profile photo
 * flow, and the notification list.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 20, 21 and 22: the profile, the profile photo and the notifications. */
public class ProfileTest extends LeagueTest {
  @Test public void aliasBioFrameAndAvailabilitySlots() throws Exception {
    signIn("bruno");
    run("tap Mi perfil", "type Nombre de jugador = Bruno R.", "type Sobre ti = Furia y más furia.", "tap Guardar perfil");
    shows("«Bruno R.»", "«Furia y más furia.»");
    run("tap Elegir marco de rango");
    // Only the frame of the account's own ORO tier is offered; the higher platino frame is not.
    shows("• oro");
    hides("• platino");
    run("tap oro");
    assertTrue(screen().contains("Toast: Marco actualizado"));
    run("tap Añadir horario", "select Lunes", "type Desde (24 horas) = 18:00", "type Hasta (24 horas) = 9:00", "tap Guardar");
    // An end of 9:00 before a start of 18:00 is refused.
    assertTrue(screen().contains("Toast: Revisa el horario"));
    run("type Hasta (24 horas) = 21:30", "tap Guardar");
    shows("Lunes · 18:00–21:30", "Sábado · 15:00–20:00");
    run("tap × Quitar horario");
    // Removing a slot leaves the profile fields saved earlier in place.
    hides("Sábado · 15:00–20:00");
    shows("Lunes · 18:00–21:30", "«Bruno R.»");
  }

  @Test public void aPickedPhotoIsZoomedRotatedUploadedAndShownAsTheAvatar() throws Exception {
    signIn("bruno");
    run("tap Mi perfil", "tap Seleccionar foto de perfil");
    assertTrue(screen().contains("Intent: android.intent.action.OPEN_DOCUMENT image/*"));
    run("photo src/main/assets/arena.jpg", "type Acercar = 40", "type Posición horizontal = 20", "tap Girar 90°", "tap Guardar foto");
    assertTrue(screen().contains("Toast: Foto actualizada"));
    // The avatar then loads from the account's photo path, ending in its id u2.
    shows("🖼 Foto de Bruno ← /api/photos/u2");
  }

  @Test public void noticesMarkReadAndOpenTheLinkedScreen() throws Exception {
    signIn("bruno");
    run("tap Notificaciones, 2 sin leer");
    shows("Crédito por vencer", "Nexus de invierno", "Bienvenido a la temporada");
    run("tap Marcar como leídas");
    shows("[Notificaciones]");
    // Marking all as read takes the unread count out of the button label.
    hides("sin leer");
    run("tap Abrir #2");
    shows("Nexus de invierno", "Inscripción: $100.00 MXN", "Clasificación del evento");
  }
}
