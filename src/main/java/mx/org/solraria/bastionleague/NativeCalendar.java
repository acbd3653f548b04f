/*
 * Shows the user's events and matches on a calendar screen in two modes: a month grid with a list
 * for the chosen day, or one agenda list of everything. show builds the heading, two tabs that set
 * the agenda flag, and the body column, then draw clears and rebuilds only that body whenever
 * month, selected or agenda changes, so show must run before draw. Events count unless deletedAt
 * is non-empty, and matches unless their status is cancelled or declined. hasDay, the day list and
 * the agenda each apply that filter again. Days are matched by comparing localDay of startsAt with
 * LocalDate.toString.
 */
package mx.org.solraria.bastionleague;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class NativeCalendar {
  final MainActivity app;
  final NativeUi ui;
  /**
   * month and selected are kept apart: the arrows move only month, so the selected day can lie
   * outside the month on screen.
   */
  YearMonth month=YearMonth.now(ZoneId.of("America/Mexico_City"));
  LocalDate selected=LocalDate.now(ZoneId.of("America/Mexico_City"));
  LinearLayout body; boolean agenda=false;

  NativeCalendar(MainActivity app){this.app=app; ui=new NativeUi(app);}

  void show(){
    app.heading("Tu próxima partida","Eventos y duelos, en hora de León.");
    LinearLayout segments=app.row();
    app.content.addView(segments);
    Button monthTab=app.button(segments,"Mes",()->{agenda=false;draw();});
    Button plan=app.button(segments,"Agenda",()->{agenda=true;draw();});
    // Zero width with weight 1 splits the row evenly between the two tabs, with a small margin on
    // each side.
    for(Button b:new Button[]{monthTab,plan}){LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(0,app.dp(46),1);l.setMargins(app.dp(3),0,app.dp(3),0);b.setLayoutParams(l);}
    app.gap(app.content,16);
    body=app.column();
    app.content.addView(body);
    draw();
  }

  boolean visible(JSONObject event){return MainActivity.s(event,"deletedAt").isEmpty();}
  /**
   * Scans both lists on every call, and draw calls it up to three times for each day cell.
   */
  boolean hasDay(LocalDate day){
    String key=day.toString();
    for(JSONObject event:MainActivity.rows(MainActivity.a(app.me,"events")))if(visible(event)&&MainActivity.localDay(MainActivity.s(event,"startsAt")).equals(key))return true;
    for(JSONObject match:MainActivity.rows(MainActivity.a(app.me,"matches")))if(!Arrays.asList("cancelled","declined").contains(MainActivity.s(match,"status"))&&MainActivity.localDay(MainActivity.s(match,"startsAt")).equals(key))return true;
    return false;
  }
  void draw(){
    body.removeAllViews();
    if(!agenda){
      LinearLayout card=app.card(body);
      LinearLayout nav=app.row();
      card.addView(nav);
      Button prev=app.button(nav,"‹",()->{month=month.minusMonths(1);draw();});
      prev.setContentDescription("Mes anterior");
      prev.setLayoutParams(new LinearLayout.LayoutParams(app.dp(45),app.dp(45)));
      TextView name=app.title(nav,month.format(DateTimeFormatter.ofPattern("MMMM yyyy",new Locale("es","MX"))),19);
      name.setGravity(Gravity.CENTER);
      name.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
      Button next=app.button(nav,"›",()->{month=month.plusMonths(1);draw();});
      next.setContentDescription("Mes siguiente");
      next.setLayoutParams(new LinearLayout.LayoutParams(app.dp(45),app.dp(45)));
      app.gap(card,18);
      LinearLayout header=app.row();
      card.addView(header);
      for(String d:new String[]{"L","M","M","J","V","S","D"}){
        TextView label=app.text(header,d,11,MainActivity.MUTED);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LinearLayout.LayoutParams(0,app.dp(26),1));
      }
      // Weeks start on Monday; pad the grid to whole weeks
      int first=month.atDay(1).getDayOfWeek().getValue()-1;
      // first is 0 for Monday up to 6 for Sunday; for example, a 31-day month starting on
      // Wednesday gives first=2 and (31+2+6)/7*7 = 35 cells, five rows.
      int cells=((month.lengthOfMonth()+first+6)/7)*7;
      for(int week=0;week<cells;week+=7){
        LinearLayout line=app.row();
        card.addView(line);
        for(int offset=0;offset<7;offset++){
          // With first=2 the first two cells get number -1 and 0, and cells past the month's
          // length stay blank as well, without text or click handler.
          int number=week+offset-first+1;
          TextView day=new TextView(app);
          LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,app.dp(49),1);
          p.setMargins(app.dp(1),app.dp(2),app.dp(1),app.dp(2));
          line.addView(day,p);
          day.setGravity(Gravity.CENTER);
          day.setTextSize(13);
          if(number>=1&&number<=month.lengthOfMonth()){
            LocalDate date=month.atDay(number);
            day.setText(number+(hasDay(date)?"\n•":"\n"));
            boolean selectedDay=date.equals(selected);
            // The selected colour wins over the marked-day colour, which wins over plain text.
            day.setTextColor(selectedDay?MainActivity.BG:hasDay(date)?MainActivity.CYAN:MainActivity.TEXT);
            // Today's own background is used only when today is not the selected day.
            if(selectedDay)day.setBackground(app.bg(MainActivity.CYAN,0));
            else if(date.equals(LocalDate.now(ZoneId.of("America/Mexico_City"))))day.setBackground(app.bg(MainActivity.PANEL,0xff8a74b8));
            day.setContentDescription(date.toString()+(hasDay(date)?", con encuentros":""));
            day.setOnClickListener(v->{selected=date;draw();});
          }
        }
      }
      app.gap(card,9);
      app.text(card,"• Eventos y duelos programados",11,MainActivity.CYAN);
      // Resets month as well as selected, so the grid jumps back to the current month.
      app.button(card,"Hoy",()->{selected=LocalDate.now(ZoneId.of("America/Mexico_City"));month=YearMonth.from(selected);draw();});
      ui.section(body,selected.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM",Locale.forLanguageTag("es"))),null,null);
      int found=0;
      // found counts events and matches together, so the empty card shows only when neither list
      // has an entry for the day.
      for(JSONObject event:MainActivity.rows(MainActivity.a(app.me,"events")))if(visible(event)&&MainActivity.localDay(MainActivity.s(event,"startsAt")).equals(selected.toString())){ui.eventSummary(body,event);found++;}
      for(JSONObject match:MainActivity.rows(MainActivity.a(app.me,"matches")))if(!Arrays.asList("cancelled","declined").contains(MainActivity.s(match,"status"))&&MainActivity.localDay(MainActivity.s(match,"startsAt")).equals(selected.toString())){match(body,match);found++;}
      if(found==0){
        LinearLayout empty=app.card(body);
        empty.addView(ui.icon("poro",MainActivity.PURPLE,36));
        app.gap(empty,12);
        app.title(empty,"Una mesa por compartir",18);
        app.text(empty,"No hay encuentros este día. Busca un rival y acuerden un horario.",13,MainActivity.MUTED);
        app.button(empty,"Encontrar rival",()->app.navigate("players","",true));
      }
    } else {
      List<JSONObject> items=new ArrayList<>();
      // Each item is wrapped with its startsAt under "at" and the original under "event" or
      // "match", so one sort can mix both kinds.
      for(JSONObject event:MainActivity.rows(MainActivity.a(app.me,"events")))if(visible(event))items.add(MainActivity.obj("at",MainActivity.s(event,"startsAt"),"event",event));
      for(JSONObject match:MainActivity.rows(MainActivity.a(app.me,"matches")))if(!Arrays.asList("cancelled","declined").contains(MainActivity.s(match,"status")))items.add(MainActivity.obj("at",MainActivity.s(match,"startsAt"),"match",match));
      // Compares the at values as strings, not as parsed dates.
      items.sort(Comparator.comparing(i->MainActivity.s(i,"at")));
      // The wrapper's key picks the renderer: an event summary or a match row.
      for(JSONObject item:items)if(item.has("event"))ui.eventSummary(body,MainActivity.o(item,"event")); else match(body,MainActivity.o(item,"match"));
      if(items.isEmpty())app.text(body,"Aún no tienes encuentros. Propón tu primer duelo.",14,MainActivity.MUTED);
    }
  }

  /**
   * Shows Bye in place of the second player when the bye flag is true; tapping opens the duel
   * screen with the match id.
   */
  void match(LinearLayout parent,JSONObject m){ui.shortcut(parent,"matches",app.name(MainActivity.s(m,"a"))+" vs "+(m.optBoolean("bye")?"Bye":app.name(MainActivity.s(m,"b"))),MainActivity.date(MainActivity.s(m,"startsAt"))+" · "+MainActivity.status(MainActivity.s(m,"status")),()->app.navigate("duel",MainActivity.s(m,"id"),true));}
}
