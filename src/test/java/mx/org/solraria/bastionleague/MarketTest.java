/*
 * UI tests of the player market: sale portfolios, two-sided trades, the credit wallet and the
 * guide links. Trade steps that need both parties switch accounts with signOut and signIn inside
 * one test, so each step sees the server state left by the previous account.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 17, 18, 19 and the guide of 23: the market, trades, the wallet and the guide. */
public class MarketTest extends LeagueTest {
  @Test public void portfoliosCreatePublishReserveRemoveVisibilityArchiveAndMessageTheSeller() throws Exception {
    signIn("bruno");
    run("tap Mercado de jugadores");
    shows("MI PORTAFOLIO", "Colección de Bruno", "Cartas de Aurora", "3 cartas · Público");
    run("type Buscar vendedor o portafolio = aurora");
    hides("Colección de Bruno");
    run("tap Crear portafolio de venta", "type Nombre del portafolio = Repetidas", "tap Crear");
    // Creating a portfolio is refused until the trade and data notice is accepted.
    assertTrue(screen().contains("Toast: Acepta el aviso de intercambios y uso de datos para continuar."));
    run("tap Público para miembros", "type Días de duración (vacío = permanente) = 30", "tap Acepto el aviso de intercambios y uso de datos.", "tap Crear");
    shows("Repetidas", "0 cartas · Público");
    run("tap Administrar portafolio #2", "tap Publicar varias cartas");
    shows("Publicar cartas", "[ ] Titán de Ceniza · 3 copias");
    // Publishes 2 of the 3 owned copies at a price of 80, which the listing then shows in MXN.
    run("tap Titán de Ceniza · 3 copias", "type Cantidad para vender #3 = 2", "type Precio por copia (vacío = TCGplayer USD) #3 = 80", "tap Acepto el aviso de intercambios y uso de datos.", "tap Publicar selección");
    assertTrue(screen().contains("Toast: Cartas publicadas"));
    run("tap Administrar portafolio #2");
    shows("Vence: ", "Titán de Ceniza", "2 copias · $80.00 MXN · En venta", "[Hacer privado]", "[Archivar portafolio]");
    run("tap Marcar apartada", "tap Administrar portafolio #2");
    shows("2 copias · $80.00 MXN · Apartada", "[Liberar apartado]");
    run("tap Liberar apartado", "tap Administrar portafolio #2");
    shows("En venta");
    run("tap Hacer privado", "tap Confirmar", "tap Administrar portafolio #2");
    shows("Repetidas", "Bruno · Privado", "[Hacer público]");
    run("tap Archivar portafolio", "tap Confirmar");
    shows("1 cartas · Archivado");
    // Restoring brings the archived portfolio back as private, the state it had before archiving;
    // removing its only card leaves 0 cards.
    run("tap Administrar portafolio #2", "tap Restaurar portafolio", "tap Confirmar", "tap Administrar portafolio #2", "tap × Quitar de ventas", "tap Confirmar");
    assertTrue(screen().contains("Toast: Carta retirada"));
    shows("0 cartas · Privado");
    // Opens another seller's portfolio and jumps to the existing conversation with that seller.
    run("tap Ver cartas y precios", "tap Mensaje al vendedor");
    shows("Mensajes", "Aurora", "¿Jugamos el sábado?");
  }

  @Test public void aTradeIsNegotiatedAcceptedConfirmedByBothOrCancelled() throws Exception {
    signIn("bruno");
    run("tap Mercado de jugadores", "tap Ver cartas y precios", "tap Negociar cartas seleccionadas");
    assertTrue(screen().contains("Toast: Selecciona las cartas que te interesan."));
    run("tap Me interesa esta carta", "tap Me interesa esta carta #2", "tap Negociar cartas seleccionadas", "tap Contactar");
    // The two selected cards total $230.00 MXN.
    shows("Negociación de cartas", "1 × Alquimista del Vacío", "1 × Centinela de Ceniza", "En negociación · $230.00 MXN");
    run("tap Proponer precio / regatear", "select −10%");
    // −10% of 230.00 is 207.00, filled into the price field.
    shows("«207.00»");
    run("tap Enviar propuesta");
    // The proposer gets no Accept button for an offer of their own.
    hides("[Aceptar");
    signOut();
    signIn("aurora");
    run("tap Notificaciones, 2 sin leer", "tap Abrir");
    shows("Bruno", "[Aceptar $207.00 MXN]");
    run("tap Aceptar $207.00 MXN", "tap Confirmar");
    shows("Precio acordado · $207.00 MXN", "[Confirmar pago y entrega]", "[Cancelar negociación]");
    run("tap Confirmar pago y entrega", "tap Confirmar");
    shows("[Retirar mi confirmación]");
    // After confirming, this party can withdraw the confirmation but is no longer offered
    // cancelling.
    hides("[Cancelar negociación]");
    run("tap Retirar mi confirmación", "tap Confirmar", "tap Confirmar pago y entrega", "tap Confirmar");
    signOut();
    signIn("bruno");
    run("tap Más", "tap Comunidad y mensajes", "tap Mensaje");
    run("tap Confirmar pago y entrega", "tap Confirmar");
    // Delivery counts as confirmed only after the second account also confirms.
    shows("Entrega confirmada · $207.00 MXN");
    run("tap Mi liga", "tap Mercado de jugadores", "tap Ver cartas y precios");
    // The $80.00 copy from the trade is now marked Vendida.
    shows("1 copias · $150.00 MXN · En venta", "1 copias · $80.00 MXN · Vendida", "2 copias · $4.50 USD · En venta");
    run("tap Me interesa esta carta #2", "tap Negociar cartas seleccionadas", "tap Contactar", "tap Cancelar negociación", "tap Confirmar");
    shows("Cancelada · $4.50 USD");
  }

  @Test public void quickDiscountsRoundInMinorUnits() throws Exception {
    signIn("bruno");
    run("tap Mercado de jugadores", "tap Ver cartas y precios", "tap Me interesa esta carta #3", "tap Negociar cartas seleccionadas", "type Heraldo de Ceniza · hasta 2 = 1", "tap Contactar",
        "tap Proponer precio / regatear", "select −5%");
    // One copy at 4.50: −5% is 450 × 0.95 = 427.5 cents, shown as 4.28, and −15% is 382.5 cents,
    // shown as 3.83, so half a cent rounds up.
    shows("«4.28»");
    run("select −15%");
    shows("«3.83»");
  }

  @Test public void walletFiguresCancelAPaymentRedeemReportASellOutAndAnswerAlternatives() throws Exception {
    signIn("bruno");
    run("tap $215.00 MXN");
    // Opening figures: a balance of 215.00 with 85.00 held by pending requests.
    shows("$215.00 MXN", "Retenido en solicitudes: $85.00 MXN", "Canjeado: $0.00 MXN", "Torneo suizo de temporada", "$80.00 MXN",
        "$165.00 MXN", "Premio de la liga", "Resultado de duelo", "Alternativa propuesta");
    run("tap Cancelar inscripción / solicitud", "tap Confirmar");
    assertTrue(screen().contains("Toast: Reserva cancelada"));
    shows("ESTÁS AL CORRIENTE");
    // 5000 exceeds the available credit and 12.345 has three decimals; both are refused before
    // 12.5 goes through.
    run("tap Solicitar canje", "type Importe en pesos = 5000", "type Producto a canjear = Caja", "tap Solicitar");
    assertTrue(screen().contains("Toast: Tu crédito disponible no alcanza para este canje."));
    run("type Importe en pesos = 12.345", "tap Solicitar");
    assertTrue(screen().contains("Toast: Escribe un importe válido con hasta dos decimales."));
    run("type Importe en pesos = 12.5", "select Bebidas", "tap Solicitar");
    assertTrue(screen().contains("Toast: Canje solicitado"));
    // The 12.50 redemption moves money from available to held: 215.00 − 12.50 = 202.50 and 85.00 +
    // 12.50 = 97.50.
    shows("$202.50 MXN", "Retenido en solicitudes: $97.50 MXN");
    run("tap El producto que busco está agotado", "type Producto agotado = Caja de sobres", "type Crédito a reservar en pesos = 20", "tap Enviar");
    // Reserving 20 for a sold-out product lowers the balance again: 202.50 − 20 = 182.50.
    shows("Caja de sobres", "$20.00 MXN · En revisión", "$182.50 MXN");
    run("tap Aceptar alternativa", "tap Confirmar");
    shows("$50.00 MXN · Esperando nueva expansión");
    run("tap Rechazar alternativa", "tap Confirmar");
    // Rejecting the alternative releases the 20, restoring 202.50.
    shows("$20.00 MXN · Rechazado", "$202.50 MXN");
    run("back", "back");
    // After two back steps the home screen chip carries the updated balance.
    shows("[$202.50 MXN]", "[Al corriente]");
  }

  @Test public void eachGuideStepOpensItsScreen() throws Exception {
    signIn("bruno");
    String[][] steps = {{"Editar mi perfil", "profile"}, {"Mis mazos", "decks"}, {"Buscar rivales", "players"}, {"Mis duelos", "matches"}, {"Crédito y pagos", "wallet"}, {"Explorar mercado", "market"}};
    for (String[] step : steps) {
      // Each step leaves the guide, so every loop reopens it from Más before tapping the next step
      // and comparing the screen id.
      run("tap Más", "tap Cómo funciona la liga", "tap " + step[0]);
      assertEquals(step[1], app().screen);
    }
    run("tap Más", "tap Cómo funciona la liga", "tap Leer reglamento completo ↗");
    // The rulebook link leaves the app through a VIEW intent.
    assertTrue(screen().contains("Intent: android.intent.action.VIEW https://league.example/reglamento/"));
  }
}
