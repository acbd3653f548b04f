/*
 * UI tests of the live duel scoreboard for the seeded match m3, opened as one player while other()
 * acts as the rival. They cover points and games, the tap-driven clock, the extra turns after time
 * runs out, syncing with the rival's phone, and how remaining time is rounded for display.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Job 9: the live scoreboard of a duel in play (Aurora vs Diego, seeded as playing). */
public class ScoreboardTest extends LeagueTest {
  /**
   * Signs in and opens the first duel in the list, the one the other() calls address as m3.
   */
  void openDuel() throws Exception { signIn("aurora"); run("tap Duelos", "tap Abrir duelo #1"); }

  String clock() { return app().clockView.getText().toString(); }

  @Test public void pointsAGameWonUndoAndTheClockStartPauseAndReset() throws Exception {
    openDuel();
    shows("PARTIDA 1 · TOCA PARA INICIAR", "[−] (deshabilitado)");
    run("tap Sumar punto a Aurora", "tap Sumar punto a Aurora", "tap Restar punto a Aurora", "tap Sumar punto a Diego");
    // Two points, one taken back and one for the other side leave side b at 1.
    assertEquals("1", ((android.widget.TextView) app().duelStage.findViewWithTag("duel-points-a")).getText().toString());
    for (int i = 0; i < 7; i++) run("tap Sumar punto a Aurora");
    // Seven more take side a from 1 to 8, which wins the game and moves the series to 1 / 2.
    shows("¡VICTORIA!", "8 PUNTOS · UNA VICTORIA", "PARTIDA 2 · TOCA PARA INICIAR", "1 / 2");
    run("tap Continuar");
    hides("¡VICTORIA!");
    run("tap ⋯");
    shows("Puntos por partida", "PARTIDA 1", "8 — 1");
    run("tap ↶ Corregir último juego", "tap Confirmar");
    hides("Puntos por partida");
    // A short wait follows each single clock tap before its state is checked; two taps in a row
    // reset instead.
    run("tap ⛶  Abrir mesa a pantalla completa", "tap Reloj: un toque pausa o continúa, dos toques reinician", "wait 0.4");
    shows("EN CURSO");
    run("wait 60");
    // After 60 s the 50:00 clock shows 49:00, or 49:01 when rounding up catches a partial second.
    assertTrue(clock(), clock().matches("49:0[01]"));
    // Leaving and opening the table again keeps the server offset taken when the duel arrived.
    run("back", "tap ⛶  Abrir mesa a pantalla completa");
    assertTrue(clock(), clock().matches("49:0[01]"));
    run("tap Reloj: un toque pausa o continúa, dos toques reinician", "wait 0.35");
    shows("PAUSADO");
    String paused = clock();
    run("wait 30");
    assertEquals(paused, clock());
    run("tap Reloj: un toque pausa o continúa, dos toques reinician", "tap Reloj: un toque pausa o continúa, dos toques reinician");
    shows("PARTIDA 1 · TOCA PARA INICIAR");
    // Two quick taps reset the clock to 50:00 and back to game start.
    assertEquals("50:00", clock());
  }

  @Test public void timeRunsOutIntoExtraTurnsAndTheLeaderWinsAfterTheLastTurn() throws Exception {
    openDuel();
    // 3005 s outlasts the 50-minute clock, so the next points fall into extra turns.
    run("tap Reloj: un toque pausa o continúa, dos toques reinician", "wait 3005");
    run("tap Sumar punto a Aurora", "tap Sumar punto a Aurora");
    shows("TURNO 1", "DE 0 A 3 · TOCA PARA AVANZAR");
    run("tap Reloj: un toque pausa o continúa, dos toques reinician", "tap Confirmar", "tap Reloj: un toque pausa o continúa, dos toques reinician", "tap Confirmar");
    shows("TURNO 3");
    run("tap Reloj: un toque pausa o continúa, dos toques reinician");
    shows("Finalizar los turnos adicionales.");
    run("tap Confirmar");
    // After the last extra turn, points can no longer be added.
    shows("TURNOS COMPLETOS", "[+] (deshabilitado)");
    run("tap Reloj: un toque pausa o continúa, dos toques reinician");
    shows("[⛶  Abrir mesa a pantalla completa]", "Turnos completos · valida el juego con tu rival y el juez.", "[Confirmar victoria de Aurora]");
    // Only the leader, 2–0 up, is offered a confirmed win.
    hides("Confirmar victoria de Diego");
    run("tap Confirmar victoria de Aurora", "tap Confirmar");
    shows("¡VICTORIA!", "1 / 2");
    run("tap Continuar");
    shows("Puntos por partida", "2 — 0");
    run("tap ⛶  Abrir mesa a pantalla completa");
    assertTrue(app().duelFocused && app().duelStage != null);
    // A game won after the time ran out closes the series.
    shows("SERIE COMPLETA · CONFIRMAR");
    run("back");
    // Back closes only the full-screen table and stays on the duel screen.
    assertTrue(app().duelStage == null && app().screen.equals("duel"));
  }

  @Test public void theOtherPhoneSeesChangesWithinFiveSecondsAndAStaleVersionIsRefused() throws Exception {
    openDuel();
    View before = app().duelStage.getChildAt(0);
    run("wait 5");
    // With nothing changed, the five-second refresh keeps the same view instead of rebuilding it.
    assertSame(before, app().duelStage.getChildAt(0));
    other("diego", "POST", "/api/matches/m3/control", MainActivity.obj("action", "point", "side", "b", "delta", 1, "version", 0));
    other("diego", "POST", "/api/matches/m3/control", MainActivity.obj("action", "point", "side", "b", "delta", 1, "version", 0));
    // The local tap still carries the version it saw before the rival's changes, so it is refused.
    run("tap Sumar punto a Aurora");
    assertTrue(screen().contains("Toast: El marcador cambió en otro teléfono."));
    run("wait 5");
    // Side b ends at 1, not 2: the second version-0 request was refused once the first raised the
    // version.
    assertEquals("1", ((android.widget.TextView) app().duelStage.findViewWithTag("duel-points-b")).getText().toString());
  }

  @Test public void theClockRoundsSecondsUp() throws Exception {
    openDuel();
    // With running false the shown time depends only on remainingMs: 59,001 ms rounds up to 60 s,
    // shown as 01:00.
    app().live.getJSONObject("timer").put("running", false).put("remainingMs", 59_001);
    app().duelUi.tick();
    assertEquals("01:00", clock());
    app().live.getJSONObject("timer").put("remainingMs", 1);
    app().duelUi.tick();
    // 1 ms left still shows as 00:01.
    assertEquals("00:01", clock());
  }
}
