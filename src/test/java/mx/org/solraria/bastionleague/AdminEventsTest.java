/*
 * Exercises the superadmin's Eventos tab: creating, editing, sharing, closing, archiving and
 * restoring events, managing participants, manual and generated pairings with byes, round advance,
 * sanctions with standings, and Nexus prize ordering. Server state is checked through admin API
 * calls, mostly /api/admin. The two helpers find a match in its list by player ids.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 26: the store's events, signed in as the superadmin. */
public class AdminEventsTest extends LeagueTest {
  /**
   * Entry point for every test: admin session opened on the events list.
   */
  void events() { signIn("admin"); phone.tap("Administración"); phone.tap("Eventos"); }

  /**
   * Returns the first admin match with these ids for a and b; a bye is looked up with b as "" (see
   * the bye checks), and null means no such match.
   */
  JSONObject match(String a, String b) throws Exception {
    for (Object m : iterate(other("admin", "GET", "/api/admin", null).getJSONArray("matches")))
      if (((JSONObject) m).optString("a").equals(a) && MainActivity.stringOf((JSONObject) m, "b").equals(b)) return (JSONObject) m;
    return null;
  }

  /**
   * Copies a JSONArray into a List so it can be walked with a for-each loop.
   */
  static java.util.List<Object> iterate(JSONArray a) { java.util.List<Object> out = new java.util.ArrayList<>(); for (int i = 0; i < a.length(); i++) out.add(a.opt(i)); return out; }

  @Test public void createEditShareCloseArchiveAndRestore() throws Exception {
    events();
    // "1a" is not a number, so saving is refused; 120 is then shown as $120.00 MXN, and later 45.5
    // as $45.50.
    run("tap Crear evento", "type Nombre = Nexus de año nuevo", "type Cuota por jugador en pesos = 1a", "tap Guardar");
    assertTrue(screen().contains("Toast: Revisa cuota, rondas y puntos."));
    run("type Cuota por jugador en pesos = 120", "tap Guardar");
    shows("Nexus de año nuevo", "nexus · manual · $120.00 MXN");
    run("tap Crear evento", "type Nombre = Día libre de enero", "select Día libre · retos independientes", "tap Guardar");
    shows("Día libre de enero", "free-day · manual · $0.00 MXN");
    run("tap Crear evento", "type Nombre = Skirmish por anunciar", "select Skirmish", "select Tabla por puntos", "tap Horario por anunciar (solo Skirmish, pre release u otro torneo)", "type Cuota por jugador en pesos = 45.5", "tap Guardar");
    shows("Skirmish por anunciar", "· Horario por anunciar", "skirmish · points · $45.50 MXN");
    run("tap Editar evento #2", "type Nombre = Día libre navideño", "type Motivo del cambio = Cambio de nombre", "tap Guardar");
    shows("Día libre navideño");
    run("tap ↗ Compartir inscripción");
    // The share text names the seeded event "Nexus de invierno".
    assertTrue(screen().contains("Intent: android.intent.action.CHOOSER text/plain «Nexus de invierno"));
    run("tap Cerrar evento #1", "type Motivo (mínimo 8 caracteres) = Se jugó completo", "tap Confirmar");
    shows("Evento cerrado");
    run("tap × Archivar evento #2", "type Motivo (mínimo 8 caracteres) = Sin inscritos suficientes", "tap Confirmar");
    shows("Evento archivado", "[Restaurar evento]");
    run("tap Restaurar evento", "type Motivo (mínimo 8 caracteres) = Se reabre la fecha", "tap Confirmar");
    hides("Evento archivado");
  }

  @Test public void participantsManualPairingWithAByeRoundsSanctionsAndStandings() throws Exception {
    events();
    run("tap Añadir participante", "tap Bruno", "tap Confirmar");
    assertTrue(screen().contains("Toast: Jugador inscrito"));
    run("tap Participantes / retirar", "tap Diego", "type Motivo (mínimo 8 caracteres) = Se dio de baja", "tap Confirmar");
    // After Bruno (u2) joins and Diego leaves, the first event's participants are u1, u3 and u2,
    // in that order.
    assertEquals("[\"u1\",\"u3\",\"u2\"]", other("admin", "GET", "/api/admin", null).getJSONArray("events").getJSONObject(0).getJSONArray("participants").toString());
    // With three participants the form preselects Aurora against the official bye.
    run("tap Pareo manual · RGN");
    shows("▾ Aurora", "▾ Bye oficial");
    run("tap Publicar");
    assertTrue(match("u1", "").optBoolean("bye"));
    // Carmen (u3) against the second Bruno option in round 1 creates a duel tied to e1.
    run("tap Pareo manual · RGN", "select Carmen", "select Bruno #2", "type Ronda = 1", "tap Publicar");
    assertEquals("e1", match("u3", "u2").getString("eventId"));
    // The generated round pairs u1 with u2 in round 1 and gives u5 the bye.
    run("tap Generar siguiente ronda #2", "tap Confirmar");
    assertEquals(1, match("u1", "u2").getInt("round"));
    assertTrue(match("u5", "").optBoolean("bye"));
    run("tap Avanzar ronda RGN");
    shows("Se abrirá la ronda 2.");
    run("tap Confirmar");
    assertTrue(screen().contains("Toast: Ronda abierta"));
    // A 1.5-point deduction for Aurora shows in the standings as "1.5 puntos".
    run("tap Registrar sanción", "select Descuento de puntos", "type Puntos a descontar = 1.5", "type Motivo (mínimo 8 caracteres) = Retraso en la mesa", "tap Registrar");
    shows("Sanción · Aurora", "Retraso en la mesa", "[Revocar sanción]");
    run("tap Ver clasificación");
    shows("Clasificación del evento", "Aurora\n1.5 puntos");
    run("back", "tap Eventos", "tap Revocar sanción", "type Motivo (mínimo 8 caracteres) = Se aclaró el retraso", "tap Confirmar");
    hides("Sanción · Aurora");
  }

  /**
   * Setup: Diego (u4) beats Carmen (u3) 2–0 in round 1, so the proposed order is Diego, Aurora,
   * Carmen.
   */
  @Test public void nexusPrizesFollowTheReorderedStandings() throws Exception {
    other("admin", "POST", "/api/admin/events/e1/pair", MainActivity.obj("a", "u4", "b", "u3", "round", 1));
    other("admin", "POST", "/api/admin/matches/m4/result", MainActivity.obj("winsA", 2, "winsB", 0, "reason", "Resultado de mesa"));
    events();
    run("tap Premiar Nexus");
    shows("1. Diego", "2. Aurora", "3. Carmen");
    // "↑ #2" is the second raise button, Carmen's, which moves her above Aurora before the prizes
    // are published.
    run("tap ↑ #2", "type Validación de la clasificación y desempates = Desempate por RGN", "tap Revisar premios", "tap Confirmar");
    assertTrue(screen().contains("Toast: Premios publicados"));
    shows("Evento cerrado");
    // Diego won his duel; Carmen was moved above Aurora: 300, 200 and 100 pesos on top of what each had.
    assertEquals(5000 + 30000, other("diego", "GET", "/api/me", null).getJSONObject("wallet").getInt("available"));
    // Carmen's wallet holds exactly her 20000 prize, with nothing available before it.
    assertEquals(20000, other("carmen", "GET", "/api/me", null).getJSONObject("wallet").getInt("available"));
    assertEquals(5000 + 10000, other("aurora", "GET", "/api/me", null).getJSONObject("wallet").getInt("available"));
  }
}
