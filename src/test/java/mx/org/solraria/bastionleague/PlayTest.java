/*
 * UI tests of the playing side: calendar and agenda, events, challenges, series results, community
 * search, chat and ranking. Several tests change server state through other(), as admin or as
 * another player, and then reopen a screen to see the change. Expected dates are computed as day
 * offsets from TODAY.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

/** Jobs 5 to 8, 10 to 12: calendar, events, challenges, answers, results, community, chat and ranking. */
public class PlayTest extends LeagueTest {
  /**
   * Mexico City date, computed once when the class loads; every expected day in this file is an
   * offset from it.
   */
  static final LocalDate TODAY = LocalDate.now(ZoneId.of("America/Mexico_City"));

  @Test public void calendarMarksDaysListsADayPagesMonthsAndShowsTheAgenda() throws Exception {
    // Adds account u2, the signed-in player below, to event e1 and pairs it in round 1 against
    // JSON null, which the app shows as a bye.
    other("admin", "POST", "/api/admin/events/e1/players", MainActivity.obj("userId", "u2"));
    other("admin", "POST", "/api/admin/events/e1/pair", MainActivity.obj("a", "u2", "b", org.json.JSONObject.NULL, "round", 1));
    signIn("bruno");
    shows("[Bruno vs Bye]");
    LocalDate nexus = TODAY.plusDays(6);
    run("tap Agenda");
    String month = nexus.format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "MX")));
    // Six days ahead is in this month or the next, so the loop turns at most two pages and stops
    // as soon as the month label is shown.
    for (int page = 0; page < 2 && !phone.describe().contains(month); page++) run("tap Mes siguiente");
    shows(month);
    run("tap " + nexus.getDayOfMonth());
    shows("Nexus de invierno", "[Ver evento]", "[Bruno vs Bye]");
    // A marked day appears in the description as its number followed by a bullet line.
    assertTrue(phone.describe().contains("\n" + nexus.getDayOfMonth() + "\n•"));
    run("tap Mes siguiente", "tap Hoy");
    shows(TODAY.format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "MX"))), "Una mesa por compartir");
    run("tap Agenda");
    String agenda = phone.describe();
    assertTrue(agenda.indexOf("Torneo suizo de temporada") < agenda.indexOf("Skirmish relámpago"));
    assertTrue(agenda.contains("[Bruno vs Aurora]") && agenda.contains("[Bruno vs Carmen]"));
    run("tap Bruno vs Bye");
    shows("Bruno vs Bye", "\nBye\nMazo opcional");
  }

  @Test public void theCalendarMarksOnlyVisibleEventsAndLiveDuels() throws Exception {
    signIn("bruno");
    run("tap Agenda");
    // The calendar is built once here and queried again after the agenda reloads.
    NativeCalendar calendar = new NativeCalendar(app());
    assertTrue(calendar.hasDay(TODAY.plusDays(2)));
    // Cancels duel m2 and deletes event e4 over HTTP; reopening the agenda afterwards drops the
    // marks for days 1 and 2, while day 3 keeps its mark.
    other("bruno", "POST", "/api/matches/m2/cancel", MainActivity.obj());
    other("admin", "DELETE", "/api/admin/events/e4", MainActivity.obj("reason", "Se suspende el torneo."));
    run("tap Mi liga", "tap Agenda");
    assertFalse(calendar.hasDay(TODAY.plusDays(2)));
    assertFalse(calendar.hasDay(TODAY.plusDays(1)));
    assertTrue(calendar.hasDay(TODAY.plusDays(3)));
  }

  @Test public void eventDetailsJoinShareAndChooseAnRgnRival() throws Exception {
    signIn("bruno");
    run("tap Notificaciones, 2 sin leer", "tap Abrir #2");
    // The signed-in player has not joined yet, so the detail asks to request a place before an RGN
    // rival can be chosen.
    shows("Nexus de invierno", "Inscripción: $100.00 MXN", "Clasificación del evento", "Aurora", "0.0 puntos", "Solicita tu lugar para elegir al rival asignado por RGN.");
    run("tap ↗ Compartir inscripción");
    // Sharing builds a text/plain chooser intent with the event name and its join link.
    assertTrue(screen().contains("Intent: android.intent.action.CHOOSER text/plain «Nexus de invierno Inscríbete aquí: https://tournament.example/app/?event=e1#event/e1»"));
    run("tap Solicitar lugar", "tap Confirmar");
    shows("Ya estás inscrito.", "[Elegir / ver mi rival de RGN]");
    run("tap Elegir / ver mi rival de RGN");
    shows("Ronda 1 · Tu rival en RGN", "• Aurora", "• Carmen", "• Diego");
    run("tap Carmen", "tap Confirmar");
    // Choosing a rival creates a pending duel on the event day, six days ahead, which cannot be
    // started until the rival accepts.
    shows("Bruno vs Carmen", "Solicitud pendiente", TODAY.plusDays(6).format(DateTimeFormatter.ofPattern("d MMM yyyy", new Locale("es", "MX"))), "Revisión de tienda pendiente");
    hides("Iniciar partida");
    run("back", "tap Mi liga");
    shows("[2 pendientes]");
    signOut();
    signIn("carmen");
    run("tap Bruno vs Carmen #2", "tap Aceptar reto");
    // After the rival accepts, the match starts with no required deck.
    shows("[▶ Iniciar partida · sin mazo obligatorio]", "Mazo opcional");
    run("tap ▶ Iniciar partida · sin mazo obligatorio");
    shows("[Reloj del evento]", "PARTIDA 1 · TOCA PARA INICIAR");
  }

  @Test public void aPlayerWhoseIdIsInsideAnotherJoinedOnesIsNotJoined() throws Exception {
    // The third registration gets id u10, as the next line checks.
    for (String name : new String[] {"gael", "hugo", "ivan"})
      other("admin", "POST", "/api/auth/register", MainActivity.obj("alias", name, "email", name + "@bastion.example", "password", name + "-password-1", "rulesAccepted", true));
    assertEquals("u10", other("ivan", "POST", "/api/events/e3/join", MainActivity.obj()).getJSONObject("event").getJSONArray("participants").getString(0));
    signIn("aurora");
    run("tap Agenda", "tap Agenda", "tap Ver evento #4");
    shows("Skirmish relámpago", "[Solicitar lugar]");
    // Only u10 joined e3, and u10 merely contains the viewer's id, so the viewer must still be
    // offered a place.
    hides("Ya estás inscrito.");
  }

  @Test public void aChallengeIsAcceptedOrDeclinedAndCanBeCancelled() throws Exception {
    signIn("bruno");
    // Picks a date four days ahead and 18:30 in the pickers instead of the default 17:00.
    run("tap Duelos", "tap Proponer duelo", "tap Retar #4", "tap Día: " + TODAY, "date " + TODAY.plusDays(4), "tap Hora: 17:00", "time 18:30", "tap Enviar reto");
    assertTrue(screen().contains("Toast: Reto enviado"));
    shows("Solicitud pendiente", "[Abrir duelo]", "Bruno vs Elena");
    run("tap Proponer duelo", "tap Retar #4", "tap Enviar reto");
    signOut();
    signIn("elena");
    run("tap Notificaciones, 2 sin leer");
    shows("Nuevo reto", "Bruno te reta a un duelo.");
    run("tap Abrir");
    shows("Bruno vs Elena", "[Aceptar reto]", "[Declinar]");
    run("tap Aceptar reto");
    shows("Aceptado · falta mesa");
    run("back", "tap Abrir #2", "tap Declinar", "tap Confirmar");
    shows("Declinado");
    signOut();
    signIn("bruno");
    run("tap Duelos", "tap Abrir duelo #3");
    shows("Aceptado · falta mesa", "[Cancelar solicitud]", "[Seleccionar mi mazo]");
    run("tap Seleccionar mi mazo");
    shows("Mazo para este duelo", "• Furia del Vacío");
    run("tap Furia del Vacío");
    shows("Centinela del Vacío", "[Cambiar mi mazo]");
    run("tap Cancelar solicitud", "tap Confirmar");
    assertTrue(screen().contains("Toast: Solicitud cancelada"));
    shows("Cancelado");
  }

  @Test public void bothPlayersConfirmTheSeriesAndDifferentNumbersAreDisputed() throws Exception {
    signIn("aurora");
    // An empty games field is refused before any report is sent.
    run("tap Duelos", "tap Abrir duelo #1", "tap ⋯", "tap Confirmar resultado de serie", "type Juegos de Aurora = ", "tap Confirmar resultado");
    assertTrue(screen().contains("Toast: Escribe los juegos ganados por cada jugador."));
    run("type Juegos de Aurora = 2", "type Juegos de Diego = 1", "tap Confirmar resultado");
    shows("Falta confirmar rival");
    other("diego", "POST", "/api/matches/m3/report", MainActivity.obj("winsA", 1, "winsB", 2));
    // The wait gives the open duel screen time to pick up the rival's mismatched 1–2 report.
    run("wait 5");
    shows("Resultados distintos");
    other("diego", "POST", "/api/matches/m3/report", MainActivity.obj("winsA", 2, "winsB", 1));
    run("wait 5");
    // Once the rival reports the same 2–1, the result is confirmed and the report action
    // disappears.
    shows("Resultado confirmado", "Resultado: 2 – 1", "[Ver mi saldo y rating]");
    hides("[Confirmar resultado de serie]");
  }

  @Test public void communitySearchCompatibleSchedulesAndChat() throws Exception {
    signIn("bruno");
    // "er" sits inside a name rather than at its start, so the search matches anywhere in a name.
    run("tap Encontrar rival  →", "type Buscar jugador = er");
    shows("Fer");
    hides("Carmen");
    run("type Buscar jugador = ", "tap Solo horarios compatibles con los míos");
    // With the filter on, only players sharing time with the account's own slots remain.
    shows("Aurora", "Carmen", "HORARIOS COMPATIBLES");
    hides("Diego", "Elena", "Fer");
    run("tap Mensaje #2");
    shows("Carmen", "Empieza la conversación");
    run("tap Mensaje", "screen");
    phone.type("Mensaje", "¿Jugamos el miércoles?");
    run("tap Enviar mensaje");
    shows("¿Jugamos el miércoles?");
    signOut();
    signIn("carmen");
    run("tap Más", "tap Comunidad y mensajes", "tap Mensaje #2");
    shows("Bruno", "¿Jugamos el miércoles?");
  }

  @Test public void schedulesOverlapOnlyWhenTheyShareTime() throws Exception {
    signIn("bruno");
    NativeSocial social = new NativeSocial(app());
    // Against the account's 15:00–20:00 slot on day 6: 19:30–21:00 shares half an hour,
    // 20:00–21:00 only touches the end and does not count, and the same hours on day 5 miss.
    assertTrue(social.overlaps(MainActivity.obj("availabilitySlots", new org.json.JSONArray("[{\"day\":6,\"start\":\"19:30\",\"end\":\"21:00\"}]"))));
    assertFalse(social.overlaps(MainActivity.obj("availabilitySlots", new org.json.JSONArray("[{\"day\":6,\"start\":\"20:00\",\"end\":\"21:00\"}]"))));
    assertFalse(social.overlaps(MainActivity.obj("availabilitySlots", new org.json.JSONArray("[{\"day\":5,\"start\":\"15:00\",\"end\":\"20:00\"}]"))));
  }

  @Test public void rankingShowsPlacesRangesEloAndPlayedCounts() throws Exception {
    signIn("bruno");
    run("tap Más", "tap Clasificación");
    // Places are two digits, each row followed by tier, Elo and games played.
    shows("01\nFer\nDIAMANTE\n1600 Elo · 14 encuentros", "02\nAurora\nPLATINO", "03\nBruno\nORO\n1320 Elo · 7 encuentros", "06\nElena\nBRONCE");
    assertEquals("ranking", app().screen);
  }
}
