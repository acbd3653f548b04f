/*
 * Builds the rewards wallet screen from the signed-in user's JSON held in app.me, and wires its
 * two follow-up flows. show reads the wallet object and the pendingPayments array and renders
 * cards for available credit, pending payments, expiring credit lots, stock exceptions and the
 * credit ledger. Every action (cancel a payment, answer an offered alternative, request a stock
 * exception) asks for confirmation or opens a form, POSTs through app.mutate, and on success
 * navigates to "wallet" again so the screen is rebuilt from the refreshed data.
 */
package mx.org.solraria.bastionleague;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;

import org.json.JSONObject;

final class NativeWallet {
  /**
   * Both are set once in the constructor; ui is a NativeUi bound to the same activity and provides
   * gradients, sections and chips.
   */
  final MainActivity app; final NativeUi ui;
  NativeWallet(MainActivity mainActivity){app=mainActivity; ui=new NativeUi(mainActivity);}
  /**
   * Renders everything into app.content in a fixed top-to-bottom order, so moving a block moves it
   * on screen.
   */
  void show() {
  app.heading("Tus recompensas", "Crédito, pagos y canjes en Card Bastion.");
  JSONObject wallet=MainActivity.o(app.me, "wallet");
  var card=app.card(app.content);
  card.setBackground(ui.gradient(0xFF223D50, 0xFF252143, 0xFF568699, 20));
  app.text(card,"CRÉDITO DISPONIBLE",10,MainActivity.CYAN).setLetterSpacing(.15f); app.gap(card,9); app.title(card,MainActivity.money(wallet.optDouble("available")),32); app.gap(card,10); app.text(card,"Retenido en solicitudes: "+MainActivity.money(wallet.optDouble("held")),12,MainActivity.MUTED);
  app.text(card,"Canjeado: "+MainActivity.money(wallet.optDouble("spent")),12,MainActivity.MUTED); app.primary(card,"Solicitar canje",app::redemption); app.text(card,"Vence: "+MainActivity.date(MainActivity.s(wallet,"expiresAt")),11,MainActivity.MUTED);
  ui.section(app.content,"Mis pagos pendientes",null,null);
  // Only payments flagged canCancel get a cancel button, behind a confirmation; the others show
  // the server's cancelReason instead.
  for (JSONObject payment:MainActivity.rows(MainActivity.a(app.me,"pendingPayments"))) { var c=app.card(app.content); app.title(c,MainActivity.s(payment,"title"),18); app.gap(c,7); app.text(c,MainActivity.money(payment.optDouble("amount")),25,MainActivity.GOLD); app.text(c,MainActivity.date(MainActivity.s(payment,"startsAt")),12,MainActivity.MUTED); if(payment.optBoolean("canCancel"))app.button(c,"Cancelar inscripción / solicitud",()->app.confirm("Cancelar adeudo",MainActivity.s(payment,"title")+"\nSe cancela la reserva vinculada a este pago pendiente.",()->app.mutate("POST","/api/payments/"+MainActivity.enc(MainActivity.s(payment,"id"))+"/cancel",MainActivity.obj(),"Reserva cancelada",()->app.navigate("wallet","",false)))); else app.text(c,MainActivity.s(payment,"cancelReason"),12,MainActivity.MUTED); }
  // The array is checked separately from the loop so the "up to date" chip appears only when there
  // are no pending payments.
  if(MainActivity.a(app.me,"pendingPayments").length()==0)ui.chip(app.content,"ESTÁS AL CORRIENTE",MainActivity.CYAN);
  ui.section(app.content,"Tu crédito por vencer",null,null);
  var lots=MainActivity.rows(MainActivity.a(wallet,"availableLots"));
  // Lots whose amount is zero or negative are skipped, so spent-out lots do not produce empty
  // cards.
  for(JSONObject lot:lots){ if(lot.optDouble("amount")<=0)continue; var c=app.card(app.content); app.title(c,MainActivity.money(lot.optDouble("amount")),21); app.text(c,MainActivity.s(lot,"expansion")+" · "+MainActivity.date(MainActivity.s(lot,"expiresAt")),12,MainActivity.MUTED); if(lot.optBoolean("restricted"))app.text(c,"Reservado para esta expansión.",12,MainActivity.GOLD); }
  app.text(app.content,"El crédito ordinario se canjea por la expansión fijada, snacks y bebidas; no paga inscripciones.",12,MainActivity.MUTED);
  app.button(app.content,"El producto que busco está agotado",this::stockRequest);
  // Unknown status codes are shown as their raw text, and accept/reject buttons appear only when
  // the status is "offered".
  for(JSONObject exception:MainActivity.rows(MainActivity.a(wallet,"exceptions"))){ var c=app.card(app.content); app.title(c,MainActivity.s(exception,"product"),17); app.text(c,MainActivity.money(exception.optDouble("amount"))+" · "+switch(MainActivity.s(exception,"status")){case "pending"->"En revisión";case "offered"->"Alternativa propuesta";case "accepted"->"Alternativa aceptada";case "rejected"->"Rechazado";case "deferred"->"Esperando nueva expansión";case "completed"->"Completado";default->MainActivity.s(exception,"status");},13,MainActivity.GOLD); app.text(c,MainActivity.s(exception,"note"),13,MainActivity.MUTED); if(MainActivity.s(exception,"status").equals("offered")){ app.button(c,"Aceptar alternativa",()->respond(exception,true)); app.button(c,"Rechazar alternativa",()->respond(exception,false)); } }
  ui.section(app.content,"Historial de crédito",null,null);
  // The source prefix is tested in order (nexus, match, stock), and any other source, including an
  // empty one, is labelled as a league prize.
  for(JSONObject ledger:MainActivity.rows(MainActivity.a(wallet,"ledger"))){ var c=app.card(app.content); app.title(c,"+ "+MainActivity.money(ledger.optDouble("amount")),20); String source=MainActivity.s(ledger,"source"); app.text(c,source.startsWith("nexus")?"Premio Nexus":source.startsWith("match")?"Resultado de duelo":source.startsWith("stock")?"Cambio de expansión":"Premio de la liga",12,MainActivity.CYAN); app.text(c,MainActivity.date(MainActivity.s(ledger,"createdAt"))+"\nVence: "+MainActivity.date(MainActivity.s(ledger,"expiresAt")),11,MainActivity.MUTED); }
  }

  /**
   * Sends {"accept": true|false} for the exception id after the user confirms the exception's
   * note.
   */
  void respond(JSONObject exception,boolean accept){app.confirm(accept?"Aceptar alternativa":"Rechazar alternativa",MainActivity.s(exception,"note"),()->app.mutate("POST","/api/stock-exceptions/"+MainActivity.enc(MainActivity.s(exception,"id"))+"/respond",MainActivity.obj("accept",accept),"Respuesta guardada",()->app.navigate("wallet","",false)));}
  /**
   * The peso amount is turned into an integer of hundredths: "12.5" becomes 1250, while "12.345"
   * (1234.5) or an empty field throws and only shows the invalid-amount toast.
   */
  void stockRequest(){LinearLayout b=app.column();b.setPadding(app.dp(18),app.dp(8),app.dp(18),app.dp(8));EditText product=app.input(b,"Producto agotado","",InputType.TYPE_CLASS_TEXT);EditText amount=app.input(b,"Crédito a reservar en pesos","",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);app.text(b,"La tienda validará disponibilidad y propondrá una alternativa. El saldo queda retenido durante la solicitud.",12,MainActivity.MUTED);app.showForm("Solicitar alternativa",b,"Enviar",()->{try{app.mutate("POST","/api/stock-exceptions",MainActivity.obj("product",product.getText().toString(),"amount",new BigDecimal(amount.getText().toString()).movePointRight(2).intValueExact()),"Solicitud registrada",()->app.navigate("wallet","",false));}catch(Exception e){app.toast("Escribe un importe válido.");}});}
}
