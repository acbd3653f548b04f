/*
 * Adds player-chosen RGN pairing to event and match screens. show places a share button and, for
 * open manual Nexus events, a card whose action depends on the role. Superadmins advance rounds,
 * participants pick a rival through choose, and others are told to request a place. choose and
 * advance both start by fetching the event's pairing state.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class NativeRgn {
    final MainActivity app;
    NativeRgn(MainActivity a){app=a;}

    // Player-chosen pairing applies only to manual Nexus events.
    static boolean enabled(JSONObject e){return e.optString("kind","nexus").equals("nexus")&&e.optString("system","manual").equals("manual");}

    /**
     * The event id is encoded and placed both in the event query parameter and after #event/. The
     * text goes through a chooser so the user picks the receiving app.
     */
    void share(JSONObject e){android.content.Intent i=new android.content.Intent(android.content.Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(android.content.Intent.EXTRA_TEXT,MainActivity.s(e,"name")+"\nInscríbete aquí:\nhttps://tournament.example/app/?event="+MainActivity.enc(MainActivity.s(e,"id"))+"#event/"+MainActivity.enc(MainActivity.s(e,"id")));app.startActivity(android.content.Intent.createChooser(i,"Compartir evento"));}

    /**
     * Awarded or completed events keep only the share button. Participation is tested by searching
     * the participants array's JSON text for the user id in quotes.
     */
    void show(JSONObject e){app.button(app.content,"↗ Compartir inscripción",()->share(e));if(!enabled(e)||e.optBoolean("awarded")||e.optBoolean("completed"))return;LinearLayout c=app.card(app.content);app.text(c,"NEXUS · RGN",11,MainActivity.CYAN);app.title(c,"Tu rival. Tu mesa. A jugar.",21);app.text(c,"① RGN + liga   →   ② Rival   →   ③ Jugar",12,MainActivity.MUTED);boolean admin=MainActivity.s(MainActivity.o(app.me,"user"),"role").equals("superadmin");if(admin){app.primary(c,"Avanzar ronda",()->advance(e));app.button(c,"Revisar pareos y resultados",()->{app.adminTab="Duelos";app.navigate("admin","",true);});}else if(MainActivity.a(e,"participants").toString().contains("\""+app.uid()+"\""))app.primary(c,"Elegir / ver mi rival de RGN",()->choose(e));else app.text(c,"Solicita tu lugar para elegir al rival asignado por RGN.",13,MainActivity.MUTED);app.text(c,"Mazo opcional. Puedes jugar antes de la revisión de la tienda.",12,MainActivity.MUTED);}

    /**
     * If the server already reports a matchId, the user goes straight to that duel. names and op
     * share indices, so the tapped position w picks the opponent id. The pair request is sent only
     * after the confirm dialog, and the match id from the reply opens the duel.
     */
    void choose(JSONObject e){String id=MainActivity.s(e,"id");app.run(()->app.api.get("/api/events/"+MainActivity.enc(id)+"/pairing"),p->{String m=MainActivity.s(p,"matchId");if(!m.isEmpty()){app.navigate("duel",m,true);return;}List<JSONObject>op=new ArrayList<>();for(JSONObject r:MainActivity.rows(MainActivity.a(p,"participants")))if(r.optBoolean("available"))op.add(r);if(op.isEmpty()){app.toast("No hay rivales disponibles en esta ronda.");return;}String[]names=op.stream().map(r->MainActivity.s(r,"alias")).toArray(String[]::new);new AlertDialog.Builder(app).setTitle("Ronda "+p.optInt("currentRound")+" · Tu rival en RGN").setItems(names,(d,w)->app.confirm("Confirmar rival",names[w]+" deberá aceptar el pareo. Elige a quien aparece contigo en RGN.",()->app.run(()->app.api.request("POST","/api/events/"+MainActivity.enc(id)+"/pair",MainActivity.obj("opponentId",MainActivity.s(op.get(w),"id"))),r->app.navigate("duel",MainActivity.s(MainActivity.o(r,"match"),"id"),true),true))).setNegativeButton("Volver",null).show();},false);}

    /**
     * The round sent is the one being closed: with currentRound 3 the dialog announces round 4 and
     * the body carries round 3.
     */
    void advance(JSONObject e){app.run(()->app.api.get("/api/events/"+MainActivity.enc(MainActivity.s(e,"id"))+"/pairing"),p->app.confirm("Avanzar ronda","Se abrirá la ronda "+(p.optInt("currentRound")+1)+". Todos los pareos, pagos y resultados actuales deben estar resueltos.",()->app.mutate("POST","/api/admin/events/"+MainActivity.enc(MainActivity.s(e,"id"))+"/advance-round",MainActivity.obj("round",p.optInt("currentRound")),"Ronda abierta",()->app.navigate(app.screen,app.detail,false))),false);}

    /**
     * Only matches whose source is player-rgn get this card. Any reviewStatus other than confirmed
     * is labelled pending, but the confirm button appears only for the exact value pending.
     * Players on side a or b may start once status is accepted or confirmed, and duelFocused is
     * set before the duel opens.
     */
    void match(JSONObject m){if(!MainActivity.s(m,"source").equals("player-rgn"))return;LinearLayout c=app.card(app.content);boolean admin=MainActivity.s(MainActivity.o(app.me,"user"),"role").equals("superadmin");app.text(c,MainActivity.s(m,"reviewStatus").equals("confirmed")?"✓ Pareo revisado":"Revisión de tienda pendiente",13,MainActivity.GOLD);if(admin&&MainActivity.s(m,"reviewStatus").equals("pending"))app.primary(c,"✓ Confirmar pareo",()->app.mutate("POST","/api/admin/matches/"+MainActivity.enc(MainActivity.s(m,"id"))+"/review",MainActivity.obj(),"Pareo confirmado",()->app.navigate(app.screen,app.detail,false)));if(!admin&&Arrays.asList(MainActivity.s(m,"a"),MainActivity.s(m,"b")).contains(app.uid())&&Arrays.asList("accepted","confirmed").contains(MainActivity.s(m,"status")))app.primary(c,"▶ Iniciar partida · sin mazo obligatorio",()->app.mutate("POST","/api/matches/"+MainActivity.enc(MainActivity.s(m,"id"))+"/start",MainActivity.obj(),"A jugar",()->{app.duelFocused=true;app.navigate("duel",MainActivity.s(m,"id"),false);}));}
}
