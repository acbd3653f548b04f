/*
 * UI tests of the card catalog and the personal collection, each signed in as one seeded account
 * and checked against the server's seeded cards and counts.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 13 and 14: the card catalog and the collection. */
public class LibraryTest extends LeagueTest {
  @Test public void catalogSearchFiltersSortPagesDetailAndAddingCopies() throws Exception {
    signIn("bruno");
    run("tap Cartas");
    shows("66 cartas · TCGplayer / USD", "[Más cartas →]");
    run("type Buscar cartas = ceniza");
    shows("11 cartas");
    run("type Buscar cartas = ", "tap Expansión ▾", "tap Orígenes", "tap Tipo ▾", "tap Unidad", "tap Energía ▾", "tap 5");
    // Changing filters resets offset to 0; unused filters stay as empty parameters, and the set
    // name is percent-encoded UTF-8, so í becomes %C3%AD.
    assertEquals("/api/cards?q=&set=Or%C3%ADgenes&type=Unidad&domain=&rarity=&energy=5&sort=name&offset=0", app().cardsUrl());
    shows("5 cartas", "[Ver carta Oráculo de Ceniza]", "[Limpiar filtros]");
    hides("[Ver carta Titán de Ceniza]");
    run("tap Limpiar filtros", "tap Orden ▾", "tap Mayor precio");
    shows("66 cartas");
    assertTrue(phone.describe().indexOf("Vigía de la Tormenta") < phone.describe().indexOf("Cazador de la Tormenta"));
    run("tap Más cartas →");
    shows("[← Anterior]");
    hides("[Más cartas →]");
    run("tap ← Anterior", "tap Ver carta Vigía de la Tormenta");
    shows("El Vacío · VAC-063", "$33.00 USD · referencia");
    run("tap Añadir a mi portafolio", "type Copias = ", "tap Guardar");
    assertTrue(screen().contains("Toast: Cantidad inválida"));
    run("type Copias = 2", "tap Guardar");
    // Adding 2 copies of a card not yet owned takes the collection from 6 copies · 3 cards to 8 ·
    // 4.
    shows("Tus cartas y copias", "Vigía de la Tormenta", "8 copias · 4 cartas");
  }

  @Test public void collectionSearchPlusMinusAndDelete() throws Exception {
    signIn("bruno");
    run("tap Mi portafolio");
    shows("6 copias · 3 cartas", "Oráculo de Ceniza", "Titán de Ceniza");
    run("type Buscar en mi portafolio = titán");
    hides("Oráculo de Ceniza");
    // The totals ignore the search text and still count the whole collection.
    shows("Titán de Ceniza", "6 copias · 3 cartas");
    run("type Buscar en mi portafolio = ", "tap Añadir copia de Titán de Ceniza");
    shows("7 copias · 3 cartas");
    run("tap Quitar copia de Oráculo de Ceniza");
    // Oráculo held one copy, so removing it drops 7 → 6 copies and 3 → 2 cards and takes the card
    // off the list.
    shows("6 copias · 2 cartas");
    hides("Oráculo de Ceniza");
    run("tap Eliminar Titán de Ceniza", "tap Confirmar");
    assertTrue(screen().contains("Toast: Carta eliminada"));
    // Titán had 3 + 1 = 4 copies, so deleting it leaves 6 − 4 = 2 copies in 1 card.
    shows("2 copias · 1 cartas");
  }
}
