/*
 * Renders the profile screen from the user object in app.me: avatar and photo picker, alias and
 * bio fields, a rank-frame picker, weekly availability slots and logout. Profile changes go
 * through save, which sends the whole profile with PATCH and, on success, navigates to the profile
 * screen again so it is rebuilt. Removing or adding a slot builds a new array from the current
 * slots and sends the stored alias and bio, not the text in the edit fields.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The frame list starts with none and auto. For players it adds ranks from bronce upward and stops
 * after the one equal to their current rank, so rank plata yields none, auto, bronce, plata, and a
 * rank that matches none of them yields all five. Other roles get only none and auto. A slot's day
 * indexes the Sunday-first days array from 0 to 6, just as the spinner position does. Logout
 * clears the session, images and history only after the server call succeeds.
 */
final class NativeProfile {
    final MainActivity app;
    NativeProfile(MainActivity a){app=a;}

    // Players may pick rank frames up to and including their own current rank.
    void show(){JSONObject u=MainActivity.o(app.me,"user");app.heading("Tu perfil","Tu identidad, foto y horarios de la comunidad.");app.avatar(app.content,u,150);app.button(app.content,"Seleccionar foto de perfil",app::pickPhoto);EditText alias=app.input(app.content,"Nombre de jugador",MainActivity.s(u,"alias"),InputType.TYPE_CLASS_TEXT);EditText bio=app.input(app.content,"Sobre ti",MainActivity.s(u,"bio"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);app.primary(app.content,"Guardar perfil",()->save(u,alias.getText().toString(),bio.getText().toString(),MainActivity.a(u,"availabilitySlots")));app.button(app.content,"Elegir marco de rango",()->{List<String>f=new ArrayList<>(Arrays.asList("none","auto"));if(MainActivity.s(u,"role").equals("player"))for(String r:Arrays.asList("bronce","plata","oro","platino","diamante")){f.add(r);if(r.equals(MainActivity.s(app.myRank(),"range")))break;}String[]labels=f.stream().map(r->r.equals("none")?"Sin marco":r.equals("auto")?"Automático según rango":r).toArray(String[]::new);new AlertDialog.Builder(app).setTitle("Tu marco").setItems(labels,(di,w)->app.mutate("POST","/api/profile/frame",MainActivity.obj("frame",f.get(w)),"Marco actualizado",()->app.navigate("profile","",false))).show();});app.gap(app.content,14);app.title(app.content,"Horarios disponibles",20);app.text(app.content,"Opcionales, en hora de León. No reservan una mesa ni obligan a aceptar retos.",13,MainActivity.MUTED);String[]days={"Domingo","Lunes","Martes","Miércoles","Jueves","Viernes","Sábado"};JSONArray slots=MainActivity.a(u,"availabilitySlots");for(int i=0;i<slots.length();i++){JSONObject slot=slots.optJSONObject(i);LinearLayout c=app.card(app.content);app.text(c,days[slot.optInt("day")]+" · "+MainActivity.s(slot,"start")+"–"+MainActivity.s(slot,"end"),16,MainActivity.TEXT);int index=i;app.button(c,"× Quitar horario",()->{JSONArray next=new JSONArray();for(int j=0;j<slots.length();j++)if(j!=index)next.put(slots.optJSONObject(j));save(u,MainActivity.s(u,"alias"),MainActivity.s(u,"bio"),next);});}app.button(app.content,"Añadir horario",()->{LinearLayout layout=app.column();layout.setPadding(app.dp(18),app.dp(8),app.dp(18),app.dp(8));Spinner day=new Spinner(app);day.setAdapter(new ArrayAdapter<>(app,android.R.layout.simple_spinner_dropdown_item,days));layout.addView(day);EditText start=app.input(layout,"Desde (24 horas)","13:00",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME);EditText end=app.input(layout,"Hasta (24 horas)","19:00",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME);app.showForm("Añadir disponibilidad",layout,"Guardar",()->{JSONArray next=new JSONArray();for(JSONObject old:MainActivity.rows(slots))next.put(old);next.put(MainActivity.obj("day",day.getSelectedItemPosition(),"start",start.getText().toString(),"end",end.getText().toString()));save(u,MainActivity.s(u,"alias"),MainActivity.s(u,"bio"),next);});});app.button(app.content,"Cerrar sesión",()->app.confirm("Cerrar sesión","Se cerrará la sesión de este dispositivo.",()->app.run(()->app.api.request("POST","/api/auth/logout",MainActivity.obj()),r->{app.api.clear();app.clearImages();app.history.clear();app.auth("login");},true)));}

    /**
     * avatar falls back to poro when the user has none, and availability is sent back unchanged,
     * so every request carries the full profile.
     */
    void save(JSONObject u,String alias,String bio,JSONArray slots){app.mutate("PATCH","/api/profile",MainActivity.obj("alias",alias,"avatar",u.optString("avatar","poro"),"bio",bio,"availability",MainActivity.s(u,"availability"),"availabilitySlots",slots),"Perfil actualizado",()->app.navigate("profile","",false));}
}
