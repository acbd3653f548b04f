/*
 * Covers decks: importing a pasted list, editing it, copying it, reviewing it as another player
 * with judge rights, and the visual builder with its kept draft and limits. Builder limits and
 * pricing are checked by calling NativeDeckBuilder directly.
 */
package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: decks, their review, and the visual deck builder. */
public class DeckTest extends LeagueTest {
  /**
   * The import contains one line with no catalog card, listed as a note in the detail; the edit
   * swaps it for a known card and makes the deck public.
   */
  @Test public void importEditCopyAndReviewADeck() throws Exception {
    signIn("bruno");
    run("tap Mis mazos", "tap Importar un mazo", "type Nombre del mazo = Lista pegada", "type Leyenda = Heraldo del Vacío",
        "type Lista completa = Legend:\n1 Heraldo del Vacío\n\nMainDeck:\n3 Titán de Ceniza\n2 Carta perdida", "tap Guardar");
    assertTrue(screen().contains("Toast: Mazo guardado"));
    shows("Lista pegada", "Bruno · Privado", "PENDIENTE DE REVISIÓN");
    run("tap Ver mazo #4");
    shows("Lista pegada", "Estimado: $21.51 USD", "Leyenda · 1", "Principal · 3", "3 × Titán de Ceniza", "Ninguna carta del catálogo coincide con «2 Carta perdida».", "[Editar lista y visibilidad]");
    run("tap Editar lista y visibilidad", "type Lista completa = Legend:\n1 Heraldo del Vacío\n\nMainDeck:\n3 Titán de Ceniza\n2 Oráculo de Ceniza", "tap Mazo público", "tap Guardar");
    shows("Bruno · Público");
    run("tap Ver mazo #4");
    shows("2 × Oráculo de Ceniza");
    hides("Carta perdida");
    run("tap Copiar lista");
    ClipboardManager clipboard = (ClipboardManager) app().getSystemService(MainActivity.CLIPBOARD_SERVICE);
    // The copied list ends with its last line, the replaced card.
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("2 Oráculo de Ceniza"));
    signOut();
    signIn("aurora");
    // Aurora approves, then requests corrections, and Bruno sees the same status and note on his
    // deck.
    run("tap Mis mazos", "tap Ver mazo #7", "tap Aprobar mazo", "tap Confirmar");
    shows("APROBADO", "Lista pegada");
    run("tap Solicitar correcciones", "type Correcciones necesarias = Faltan runas.", "tap Enviar");
    shows("REVISIÓN REQUERIDA", "Faltan runas.");
    signOut();
    signIn("bruno");
    run("tap Mis mazos", "tap Ver mazo #4");
    shows("REVISIÓN REQUERIDA", "Faltan runas.");
  }

  @Test public void buildKeepTheDraftSaveAndEditInTheBuilder() throws Exception {
    signIn("bruno");
    // One legend and two main copies give 3 cards at $9.02, with "parcial" because the legend has
    // no price; each Ceniza main copy adds $4.51, so 3 copies give $13.53.
    run("tap Mis mazos", "tap Crear mazo visual", "tap Leyenda 0", "tap + Añadir", "tap Principal 0", "type Buscar para el mazo = ceniza", "tap + Añadir", "tap + Añadir", "tap Mi mazo");
    shows("Leyenda · 1", "Principal · 2", "3 cartas · $9.02 USD · parcial");
    // Leaving to the catalog and back keeps the search text and the builder draft.
    run("tap Explorar cartas", "tap Agenda", "back");
    shows("«ceniza»", "11 cartas para principal");
    run("tap Mi mazo", "tap + #2");
    shows("Principal · 3");
    run("back", "tap Crear mazo visual", "tap Mi mazo");
    shows("Cazador del Vacío", "Principal · 3", "4 cartas · $13.53 USD · parcial");
    run("tap Guardar mazo", "type Nombre del mazo = Ceniza rápida", "tap Guardar");
    assertTrue(screen().contains("Toast: Mazo guardado · Pendiente de revisión"));
    // Saving deletes Bruno's draft, stored under "u2:new" in "deck_drafts".
    assertFalse(app().getSharedPreferences("deck_drafts", 0).contains("u2:new"));
    run("tap Ver mazo #4");
    shows("Ceniza rápida", "3 × Alquimista de Ceniza", "1 × Cazador del Vacío", "PENDIENTE DE REVISIÓN");
    // The saved list names every section, including empty ones, each followed by a blank line.
    assertEquals("Legend:\n1 Cazador del Vacío\n\nChampion:\n\nMainDeck:\n3 Alquimista de Ceniza\n\nBattlefields:\n\nRune Pool:\n\nSideboard:\n\n",
        MainActivity.stringOf(app().find(MainActivity.arrayOf(app().data, "decks"), app().detail), "list"));
    // The second "−" lowers the main card from 3 to 2 copies before saving again.
    run("tap Editar en constructor", "tap Mi mazo", "tap − #2", "tap Guardar mazo", "tap Guardar", "tap Ver mazo #4");
    shows("2 × Alquimista de Ceniza");
  }

  @Test public void theBuilderCapsCopiesAndEntriesAndPricesByTheNormalRow() throws Exception {
    signIn("bruno");
    run("tap Mis mazos", "tap Crear mazo visual");
    NativeDeckBuilder builder = app().builder;
    // The hundredth add of the same card is refused: quantity stops at 99 and the limit toast
    // shows.
    for (int i = 0; i < 100; i++) builder.add(MainActivity.obj("id", "c1", "name", "Uno"));
    assertEquals(99, builder.entries.get(0).optInt("quantity"));
    assertEquals("Máximo 99 copias por entrada.", ShadowToast.getTextOfLatestToast());
    // c1 plus 150 new cards tries 151 entries; the count stops at 150 with the entry limit toast.
    for (int i = 2; i <= 151; i++) builder.add(MainActivity.obj("id", "c" + i, "name", "Carta " + i));
    assertEquals(150, builder.entries.size());
    assertEquals("Máximo 150 entradas por mazo.", ShadowToast.getTextOfLatestToast());
    // The Normal market price wins over Foil; when Normal has no price Foil's 5 is used, and with
    // no price at all the value is null.
    assertEquals(0.8, NativeDeckBuilder.value(MainActivity.obj("prices", new JSONArray("[{\"variant\":\"Foil\",\"market\":5},{\"variant\":\"Normal\",\"market\":0.8}]"))), 0);
    assertEquals(5.0, NativeDeckBuilder.value(MainActivity.obj("prices", new JSONArray("[{\"variant\":\"Foil\",\"market\":5},{\"variant\":\"Normal\",\"market\":null}]"))), 0);
    assertNull(NativeDeckBuilder.value(MainActivity.obj("prices", new JSONArray("[{\"variant\":\"Normal\",\"market\":null}]"))));
  }
}
