/*
 * Covers the superadmin's summary, market statistics, payments and redemptions, player invitations
 * and judge rights, and the season close. The close runs from finalists through the final duels
 * and awards to tiebreak and promo stock. Some steps are set up or completed through direct API
 * calls as other users. The player side is then checked by signing out and signing in as that
 * player.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 24, 25, 28, 29 and the finals screen of 23, as the store (superadmin) and its players. */
public class AdminTest extends LeagueTest {
  /**
   * Shared entry point: admin session on the Administración summary.
   */
  void admin() { signIn("admin"); phone.tap("Administración"); }

  @Test public void overviewFiguresShortcutsMarketStatisticsAndRefresh() throws Exception {
    // A finished trade is built first: Bruno lists 2 copies of it3 from pf1, offers 800
    // (hundredths, $8.00), Aurora accepts, and both complete, giving "1 operaciones · 2 copias" in
    // the statistics.
    other("bruno", "POST", "/api/market/trades", MainActivity.obj("portfolioId", "pf1", "items", new org.json.JSONArray().put(MainActivity.obj("id", "it3", "quantity", 2)), "acknowledged", true));
    JSONObject offer = other("bruno", "POST", "/api/market/trades/t1/offer", MainActivity.obj("total", 800));
    other("aurora", "POST", "/api/market/trades/t1/respond", MainActivity.obj("offerId", offer.getJSONObject("proposal").getString("id"), "accept", true));
    other("aurora", "POST", "/api/market/trades/t1/complete", MainActivity.obj());
    other("bruno", "POST", "/api/market/trades/t1/complete", MainActivity.obj());
    admin();
    shows("Correo de la liga", "0 pendientes · 0 fallidos", "[2 pagos por confirmar]", "[2 duelos activos]", "[Jugadores y jueces]", "[Cierre y premios]");
    run("tap Estadísticas del mercado");
    shows("Estadísticas privadas", "1 operaciones · 2 copias", "$0.00 MXN / $8.00 USD", "Heraldo de Ceniza", "2 copias · 1 operaciones");
    run("back", "tap 2 pagos por confirmar");
    shows("Pagos pendientes", "Canjes por entregar");
    run("tap Resumen", "tap Jugadores y jueces");
    shows("[Invitar jugador por correo]");
    // Bruno joins e1 through the API; the summary only shows the third payment after "Actualizar
    // datos" reloads it.
    other("bruno", "POST", "/api/events/e1/join", MainActivity.obj());
    run("tap Resumen", "tap Actualizar datos");
    shows("[3 pagos por confirmar]");
  }

  @Test public void paymentsRedemptionsAndSoldOutRequests() throws Exception {
    admin();
    run("tap Pagos", "tap Confirmar pago recibido", "tap Confirmar");
    assertTrue(screen().contains("Toast: Pago confirmado"));
    assertEquals(0, other("bruno", "GET", "/api/me", null).getJSONArray("pendingPayments").length());
    run("tap Confirmar entrega", "type Motivo (mínimo 8 caracteres) = Entregado en mostrador", "tap Confirmar");
    hides("Sobre de El Vacío");
    // "Agot." has 5 characters, under the 8 required, so the rejection waits for a longer reason.
    run("tap Rechazar y liberar saldo", "type Motivo (mínimo 8 caracteres) = Agot.", "tap Confirmar");
    assertTrue(screen().contains("Toast: Escribe un motivo de al menos 8 caracteres."));
    run("type Motivo (mínimo 8 caracteres) = Sin existencias de bebida", "tap Confirmar");
    hides("Bebida · $15.00 MXN");
    // Rejecting the $15.00 drink releases 1500 back to Bruno's 21500 available.
    assertEquals(21500 + 1500, other("bruno", "GET", "/api/me", null).getJSONObject("wallet").getInt("available"));
    // The alternative reserves the credit for the next expansion, which Diego later sees as $30.00
    // reserved.
    run("tap Proponer alternativa", "select Siguiente expansión", "type Propuesta y motivo = Llega en enero.", "tap Enviar");
    hides("Mazo inicial");
    run("tap Confirmar entrega / llegada de expansión");
    shows("«El Vacío»");
    run("tap Confirmar");
    hides("Sobres promocionales");
    signOut();
    signIn("diego");
    // The credit button opens Diego's wallet movements.
    run("tap $80.00 MXN");
    shows("$30.00 MXN", "Reservado para esta expansión.", "Sobres promocionales", "$30.00 MXN · Completado", "Cambio de expansión");
  }

  @Test public void inviteResendAndJudgeRights() throws Exception {
    admin();
    run("tap Jugadores", "tap Invitar jugador por correo", "type Nombre del jugador = Gael", "type Correo del jugador = gael@bastion.example", "tap Enviar invitación");
    shows("Gael", "Activación pendiente", "[Reenviar invitación]");
    // The resend adds a second pending league email, hence "2 pendientes" on the summary.
    run("tap Reenviar invitación", "tap Confirmar", "tap Resumen");
    shows("2 pendientes · 0 fallidos");
    // Granting deck review to Bruno lets him approve and request corrections on another player's
    // deck.
    run("tap Jugadores", "tap Habilitar revisión de mazos", "tap Confirmar");
    shows("Bruno\nCuenta verificada\n[Retirar permiso de juez]");
    run("tap Revisar mazos");
    assertEquals("decks", app().screen);
    signOut();
    signIn("bruno");
    run("tap Mis mazos", "tap Ver mazo #6");
    shows("Primer mazo de Elena", "[Aprobar mazo]", "[Solicitar correcciones]");
  }

  @Test public void seasonCloseFromFinalistsToAwardsTiebreakAndPromoStock() throws Exception {
    admin();
    // Every finalist starts without a registered deck, so creating the first duel is refused for
    // Fer.
    run("tap Cierre", "tap Preparar finalistas", "tap Confirmar");
    shows("Participantes", "Fer · Falta mazo", "Aurora · Falta mazo", "Bruno · Falta mazo", "Carmen · Falta mazo");
    run("tap Crear siguiente duelo del cierre", "tap Confirmar");
    assertTrue(screen().contains("Toast: Falta registrar el mazo de Fer."));
    signOut();
    signIn("bruno");
    run("tap Más", "tap Final de temporada");
    shows("1. Fer", "MAZO PENDIENTE", "[Registrar mi mazo para el cierre]");
    run("tap Registrar mi mazo para el cierre", "tap Furia del Vacío", "tap Confirmar");
    shows("MAZO REGISTRADO", "Furia del Vacío");
    // The remaining finalists register decks d4, d2 and d3 through the API instead of the screen.
    for (String[] finalist : new String[][] {{"fer", "d4"}, {"aurora", "d2"}, {"carmen", "d3"}}) other(finalist[0], "POST", "/api/finals/deck", MainActivity.obj("deckId", finalist[1]));
    signOut();
    admin();
    run("tap Cierre", "tap Crear siguiente duelo del cierre", "tap Confirmar");
    shows("Fer · Tormenta de Obsidiana");
    JSONObject finals = other("admin", "GET", "/api/admin", null).getJSONObject("finals");
    String first = finals.getJSONArray("matches").getString(0), second = finals.getJSONArray("matches").getString(1);
    // A second duel cannot be created while the first is not validated.
    run("tap Crear siguiente duelo del cierre", "tap Confirmar");
    assertTrue(screen().contains("Toast: Termina y valida el duelo en curso antes de crear el siguiente."));
    // Results: the first final goes 2–0 to player A, the second 1–2 to player B, and the last 0–2
    // to player B; Bruno ends as champion.
    other("admin", "POST", "/api/admin/matches/" + first + "/result", MainActivity.obj("winsA", 2, "winsB", 0, "reason", "Final validada"));
    other("admin", "POST", "/api/admin/matches/" + second + "/result", MainActivity.obj("winsA", 1, "winsB", 2, "reason", "Final validada"));
    run("tap Crear siguiente duelo del cierre", "tap Confirmar");
    String last = other("admin", "GET", "/api/admin", null).getJSONObject("finals").getJSONArray("matches").getString(2);
    other("admin", "POST", "/api/admin/matches/" + last + "/result", MainActivity.obj("winsA", 0, "winsB", 2, "reason", "Final validada"));
    run("tap Entregar premios finales", "tap Confirmar");
    assertTrue(screen().contains("Toast: Premiación registrada"));
    run("tap Crear duelo de desempate");
    shows("Resolver empate", "▾ Carmen", "▾ Diego");
    run("tap Crear duelo");
    assertTrue(screen().contains("Toast: Desempate preparado"));
    // "x" is not a count, so the stock stays unchanged until 30 is saved with a reason.
    run("tap Actualizar sobres Nexus disponibles", "type Sobres disponibles = x", "tap Guardar");
    assertTrue(screen().contains("Toast: Cantidad inválida"));
    run("type Sobres disponibles = 30", "type Motivo = Llegó la caja promocional", "tap Guardar");
    assertEquals(30, other("admin", "GET", "/api/admin", null).getInt("promoStock"));
    signOut();
    signIn("bruno");
    run("tap Más", "tap Final de temporada");
    shows("CAMPEÓN DE TEMPORADA\nBruno", "[Aurora vs Bruno]", "[Fer vs Bruno]", "MAZO REGISTRADO");
    hides("[Registrar mi mazo para el cierre]");
  }
}
