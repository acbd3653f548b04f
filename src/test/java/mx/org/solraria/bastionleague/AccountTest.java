/*
 * Drives sign-in, sign-up, recovery links and sign-out through the screen with LeagueTest's step
 * strings, such as "type Label = value" and "tap Text". Each test then checks toasts, visible text
 * or the Api session state.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: sign in, create an account, resend, recover, links; sign out and an expired session. */
public class AccountTest extends LeagueTest {
  /**
   * The email typed in the first run stays in its field, so the retry only retypes the password.
   */
  @Test public void signInShowsTheServersMessageOnAWrongPasswordThenOpensHome() throws Exception {
    run("type Correo electrónico = bruno@bastion.example", "type Contraseña = equivocada-123", "tap Iniciar sesión");
    assertTrue(screen().contains("Toast: Correo o contraseña incorrectos."));
    run("type Contraseña = bruno-password-1", "tap Iniciar sesión");
    shows("Hola, Bruno.", "Mi liga");
  }

  /**
   * Validation order shows here: "corta" (5 characters) fails the 12–128 length rule before the
   * consent checkbox is even checked, and only a valid password reveals the consent error.
   */
  @Test public void aNewAccountSignsInAfterTheConfirmationDialog() throws Exception {
    run("tap Crear mi cuenta", "type Nombre de jugador = Nadia", "type Correo electrónico = nadia@bastion.example", "type Contraseña = corta", "tap Crear cuenta");
    assertTrue(screen().contains("Toast: La contraseña debe tener de 12 a 128 caracteres."));
    run("type Contraseña = nadia-password-1", "tap Crear cuenta");
    assertTrue(screen().contains("Toast: Debes aceptar el reglamento y el aviso de privacidad."));
    run("tap He leído y acepto el reglamento en revisión y el aviso de privacidad.", "tap Crear cuenta");
    shows("Revisa tu correo", "Cuenta creada para nadia@bastion.example");
    run("tap Entendido", "type Correo electrónico = nadia@bastion.example", "type Contraseña = nadia-password-1", "tap Iniciar sesión");
    shows("Hola, Nadia.");
  }

  /**
   * Resend answers with the same conditional wording whether or not the email exists; both legal
   * links open VIEW intents under the default server address, since no server property is set
   * here.
   */
  @Test public void resendRecoveryLinksAndUpdateCenterFromSignIn() throws Exception {
    run("tap Reenviar confirmación", "type Correo electrónico = bruno@bastion.example", "tap Enviar enlace");
    shows("Revisa tu correo", "Si bruno@bastion.example está registrado");
    run("tap Entendido", "tap Recuperar cuenta");
    shows("Recupera tu cuenta");
    run("tap Ya tengo cuenta", "tap Reglamento");
    assertTrue(screen().contains("Intent: android.intent.action.VIEW https://league.example/reglamento/"));
    run("tap Privacidad");
    assertTrue(screen().contains("Intent: android.intent.action.VIEW https://league.example/app/privacidad.html"));
    run("tap Centro de actualización");
    shows("Centro de actualización", "BASTIONLEAGUE  ·  1.4.0");
  }

  /**
   * After the server restarts, the stored cookie is rejected on the next tab; the app shows the
   * expiry toast, drops the cookie and returns to the "auth" screen.
   */
  @Test public void signOutAndAnExpiredSessionReturnToSignIn() throws Exception {
    signIn("bruno");
    signOut();
    shows("Tu liga te espera", "[Iniciar sesión]");
    assertFalse(app().api.hasSession());
    signIn("bruno");
    server.restart();
    run("tap Agenda");
    assertTrue(screen().contains("Toast: Tu sesión venció. Vuelve a iniciar sesión."));
    shows("[Iniciar sesión]");
    assertFalse(app().api.hasSession());
    assertEquals("auth", app().screen);
  }
}
