/*
 * Builds two native screens into the activity's content area. The guide shows a heading, six
 * numbered step cards that each open a tab, and a link to the full rules on the web. The finals
 * screen lists the entrants and whether each has a locked deck. An entrant can register one
 * approved deck through a picker, a confirmation and a POST, but only while the finals have no
 * matches. It then shows the champion and shortcuts to the user's finals matches.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGuide {
    private final MainActivity app; private final NativeUi ui;
    NativeGuide(MainActivity app){this.app=app;ui=new NativeUi(app);}
    void show(){
        app.heading("Tu primera partida empieza aquí","Del registro al resultado, paso a paso.");
        step("01","Prepara tu perfil","Elige tu nombre, foto y marco. Añade horarios opcionales para encontrar rivales con tiempo en común.","Editar mi perfil","profile");
        step("02","Construye tu mazo","Importa una lista o elige cartas en el constructor. Se guarda como pendiente; un juez o administrador puede revisarlo.","Mis mazos","decks");
        step("03","Encuentra tu mesa","Reta a otro jugador con fecha y hora o reserva tu lugar en un evento. Los encuentros de liga se juegan en Card Bastion.","Buscar rivales","players");
        step("04","Juega y registra","La tienda valida el encuentro. Usa el marcador compartido y el reloj; ambos jugadores deben confirmar el mismo resultado. Elo y crédito se actualizan cuando se cumplen las validaciones del servidor.","Mis duelos","matches");
        step("05","Disfruta tus recompensas","Consulta lo que debes, tu crédito y su fecha de vencimiento. Solicita los canjes desde la app y recógelos en la tienda.","Crédito y pagos","wallet");
        step("06","Conecta con la comunidad","Organiza horarios por chat y negocia cartas en el mercado. El pago y la entrega de intercambios son responsabilidad de los dos jugadores.","Explorar mercado","market");
        app.button(app.content,"Leer reglamento completo ↗",()->app.web("/reglamento/"));
    }
    /**
     * Each card pairs a "PASO" chip, a title and a body with a button that opens the given tab.
     */
    private void step(String number,String title,String body,String action,String tab){
        LinearLayout item=app.card(app.content);
        ui.chip(item,"PASO "+number,MainActivity.CYAN);app.gap(item,10);app.title(item,title,21);app.gap(item,8);
        app.text(item,body,14,MainActivity.MUTED);
        app.button(item,action,()->app.navigate(tab,"",true));
    }
    void finals(){
        app.heading("El último desafío","Sigue el cierre de tu temporada.");
        JSONObject finals=MainActivity.o(app.me,"finals");
        // A finals object with no keys gets an empty state and a ranking button, and nothing else
        // is drawn.
        if(finals.length()==0){
            new NativeLibrary(app).empty(app.content,"La final aún no está preparada","Aquí aparecerán los finalistas y el registro de mazos cuando la tienda abra el cierre.");
            app.button(app.content,"Ver clasificación",()->app.navigate("ranking","",true));
            return;
        }
        // registered becomes true only if the current user's id is among the entrants, which gates
        // the deck button below.
        JSONArray entrants=MainActivity.a(finals,"entrants");boolean registered=false;
        for(int i=0;i<entrants.length();i++){
            String user=entrants.optString(i);if(user.equals(app.uid()))registered=true;
            // A deck object with any keys counts as registered and shows its name. An empty one
            // shows a gold pending chip.
            JSONObject deck=MainActivity.o(MainActivity.o(finals,"lockedDecks"),user);
            LinearLayout row=app.card(app.content);app.title(row,(i+1)+". "+app.name(user),20);
            ui.chip(row,deck.length()>0?"MAZO REGISTRADO":"MAZO PENDIENTE",deck.length()>0?MainActivity.CYAN:MainActivity.GOLD);
            if(deck.length()>0)app.text(row,MainActivity.s(deck,"name"),14,MainActivity.MUTED);
        }
        // The button appears only while the finals match list is empty.
        if(registered&&MainActivity.a(finals,"matches").length()==0)app.primary(app.content,"Registrar mi mazo para el cierre",()->{
            // Choices are the decks whose user_id equals the current user and whose status is
            // exactly "approved". With none, a toast explains the requirement instead of opening a
            // picker.
            List<JSONObject> approved=new ArrayList<>();for(JSONObject deck:MainActivity.rows(MainActivity.a(app.data,"decks")))if(MainActivity.s(deck,"user_id").equals(app.uid())&&MainActivity.s(deck,"status").equals("approved"))approved.add(deck);
            // The picked index i maps back into approved, whose order matches the names shown. The
            // callback passed to mutate reopens the finals screen so the new deck appears.
            if(approved.isEmpty())app.toast("Necesitas un mazo aprobado por un juez o administrador.");
            else new AlertDialog.Builder(app).setTitle("Elige tu mazo aprobado").setItems(approved.stream().map(d->MainActivity.s(d,"name")).toArray(String[]::new),(d,i)->app.confirm("Registrar mazo",MainActivity.s(approved.get(i),"name")+" se mantendrá durante todo el cierre. Regístralo antes de que comience la semifinal.",()->app.mutate("POST","/api/finals/deck",MainActivity.obj("deckId",MainActivity.s(approved.get(i),"id")),"Mazo registrado",()->app.navigate("finals","",false)))).show();
        });
        if(!MainActivity.s(finals,"champion").isEmpty()){LinearLayout champ=app.card(app.content);ui.chip(champ,"CAMPEÓN DE TEMPORADA",MainActivity.GOLD);app.title(champ,app.name(MainActivity.s(finals,"champion")),25);}
        // A match becomes a shortcut only if its id is both in the user's match list and among the
        // finals match ids. Shortcuts follow the order of the user's list, and each match rescans
        // the whole finals id list.
        for(JSONObject m:MainActivity.rows(MainActivity.a(app.me,"matches")))for(int i=0;i<MainActivity.a(finals,"matches").length();i++)if(MainActivity.s(m,"id").equals(MainActivity.a(finals,"matches").optString(i)))ui.shortcut(app.content,"matches",app.name(MainActivity.s(m,"a"))+" vs "+app.name(MainActivity.s(m,"b")),MainActivity.status(MainActivity.s(m,"status")),()->app.navigate("duel",MainActivity.s(m,"id"),true));
    }
}
