/*
 * Exercises the superadmin's duel controls on the Duelos tab: confirming a table, fixing decks,
 * supervised start and scoreboard, score correction, sudden death, results, rescheduling,
 * cancelling, and event pairing review with Top 4. Each action goes through the screen. The
 * outcome is then read back from the server with a separate admin request, so assertions check
 * stored state rather than only the UI.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;

/** Job 27: the store's duels, signed in as the superadmin (seed: m3 playing, m2 accepted, m1 validated). */
public class AdminDuelsTest extends LeagueTest {
  /**
   * Every test starts here; the seed leaves three duels: m3 playing, m2 accepted and m1 validated.
   */
  void duels() { signIn("admin"); phone.tap("Administración"); phone.tap("Duelos"); }

  /**
   * Reads the match through a separate admin call, independent of what the screen shows.
   */
  JSONObject match(String id) throws Exception { return other("admin", "GET", "/api/matches/" + id, null).getJSONObject("match"); }

  /**
   * Confirming m2's table creates Bruno's payment of 4000 (hundredths, i.e. $40.00), which appears
   * in his /api/me pending payments.
   */
  @Test public void confirmTheTableSetDecksStartSupervisedAndOpenTheScoreboard() throws Exception {
    duels();
    run("tap Confirmar mesa y generar pagos", "tap Confirmar");
    assertTrue(screen().contains("Toast: Mesa confirmada"));
    assertTrue(other("bruno", "GET", "/api/me", null).getJSONArray("pendingPayments").toString().contains("\"amount\":4000"));
    run("tap Fijar mazos aprobados");
    shows("▾ Furia del Vacío", "▾ Orden de Ceniza");
    run("type Motivo = Mazos revisados", "tap Guardar");
    assertEquals("Furia del Vacío", match("m2").getJSONObject("deckA").getString("name"));
    // "#2" picks the second matching button, the scoreboard of m2. Carmen is player B, so one
    // point makes score.b equal 1 after the clock is started and one second passes.
    run("tap Iniciar con supervisión", "tap Confirmar", "tap Abrir marcador #2");
    shows("Bruno", "Centinela del Vacío", "Heraldo del Vacío", "PARTIDA 1 · TOCA PARA INICIAR");
    run("tap Reloj: un toque pausa o continúa, dos toques reinician", "wait 1", "tap Sumar punto a Carmen");
    shows("PARTIDA 1 · EN CURSO");
    assertEquals(1, match("m2").getJSONObject("score").getInt("b"));
  }

  /**
   * Sudden death set to 7 minutes shows as 07:00 on m3's scoreboard, and the two backs return to
   * the duel list before the 2–1 result is recorded.
   */
  @Test public void scoreCorrectionSuddenDeathResultRescheduleAndCancel() throws Exception {
    duels();
    run("tap Corregir puntuación", "type Puntos jugador A (0–8) = 5", "type Juegos ganados B = 1", "type Motivo = Error al sumar", "tap Guardar");
    assertTrue(screen().contains("Toast: Marcador corregido"));
    assertEquals(5, match("m3").getJSONObject("score").getInt("a"));
    run("tap Habilitar muerte súbita", "type Minutos de muerte súbita = 7", "type Motivo e indicaciones del juez = Empate al tiempo", "tap Habilitar");
    run("tap Abrir marcador");
    shows("07:00");
    run("back", "back", "tap Registrar / corregir resultado", "type Juegos de Aurora = 2", "type Juegos de Diego = 1", "type Motivo y validación del resultado = Validado en mesa", "tap Confirmar");
    shows("Aurora vs Diego\nResultado confirmado");
    // The new start is nine local days ahead at 19:30 in Mexico City; the assertion converts the
    // stored instant back to that zone to compare.
    String day = LocalDate.now(ZoneId.of("America/Mexico_City")).plusDays(9) + "T19:30";
    run("tap Reprogramar / cambiar pareo", "select Elena #2", "type Fecha y hora de León (AAAA-MM-DDTHH:MM) = " + day, "type Motivo = Carmen no puede", "tap Guardar");
    shows("Bruno vs Elena");
    assertEquals(day, java.time.Instant.parse(match("m2").getString("startsAt")).atZone(ZoneId.of("America/Mexico_City")).toLocalDateTime().toString());
    // "corto" has 5 characters, below the 8-character minimum, so the cancel is refused until a
    // longer reason is typed.
    run("tap Cancelar duelo", "type Motivo (mínimo 8 caracteres) = corto", "tap Confirmar");
    assertTrue(screen().contains("Toast: Escribe un motivo de al menos 8 caracteres."));
    run("type Motivo (mínimo 8 caracteres) = Se reprograma otro día", "tap Confirmar");
    hides("Bruno vs Elena");
    assertEquals("cancelled", match("m2").getString("status"));
  }

  /**
   * Setup through the API: Aurora requests a pairing in e1 with u3, and the admin pairs u4 with u1
   * for round 2, creating the duel m4 whose RGN pairing is confirmed on screen.
   */
  @Test public void rgnReviewAndTopCutOnEventDuels() throws Exception {
    other("aurora", "POST", "/api/events/e1/pair", MainActivity.obj("opponentId", "u3"));
    other("admin", "POST", "/api/admin/events/e1/pair", MainActivity.obj("a", "u4", "b", "u1", "round", 2));
    duels();
    run("tap ✓ Confirmar pareo RGN");
    assertTrue(screen().contains("Toast: Pareo confirmado"));
    assertEquals("confirmed", match("m4").getString("reviewStatus"));
    run("tap Confirmar mesa y generar pagos", "tap Confirmar", "tap Marcar Top 4 · sin reloj", "type Motivo (mínimo 8 caracteres) = Entran al Top 4", "tap Confirmar");
    // After the Top 4 mark the button offers to undo it, and the scoreboard shows ∞ instead of a
    // clock.
    shows("[Quitar Top 4 · volver a 50 min]");
    run("tap Abrir marcador");
    shows("∞", "SIN LÍMITE DE TIEMPO");
  }
}
