/*
 * Builds a dialog for framing a profile photo. Three sliders and a rotate button change the shared
 * zoom and x/y fields, and Crop reads those fields on every redraw. Saving renders the same
 * framing at 384×384 through drawPhoto, so the upload matches the preview, and posts it as a JPEG
 * data URI. The editor owns the source bitmap: rotating replaces and recycles it, and dismissing
 * the dialog recycles it, so an instance cannot draw again after its dialog closes.
 */
package mx.org.solraria.bastionleague;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.util.function.IntConsumer;

final class NativePhotoEditor {
    final MainActivity app;
    Bitmap source;
    /**
     * zoom runs from 1 to 3.5 (1+v/40 for slider values 0 to 100). x and y run from 0 to 1 and
     * choose which part of the overflow is cut away. For example, a 768×512 photo at s=384 gets
     * scale max(0.5,0.75)=0.75 and is drawn 576 px wide, so x=0.5 shifts it by (384−576)×0.5=−96
     * px. The starting values must match the sliders' starting positions, because setProgress runs
     * before the listener is attached and never reports them.
     */
    float zoom=1F,x=.5F,y=.5F; Crop preview;

    NativePhotoEditor(MainActivity a,Bitmap b){app=a;source=b;}

    /**
     * Each change stores the mapped value through c and redraws preview, so preview must exist
     * before any slider moves.
     */
    void slider(LinearLayout p,String l,int v,IntConsumer c){app.text(p,l,12,MainActivity.MUTED);SeekBar s=new SeekBar(app);s.setMax(100);s.setProgress(v);s.setContentDescription(l);p.addView(s,new LinearLayout.LayoutParams(-1,app.dp(45)));s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar b,int p,boolean u){c.accept(p);preview.invalidate();}@Override public void onStartTrackingTouch(SeekBar b){}@Override public void onStopTrackingTouch(SeekBar b){}});}

    /**
     * The save listener is set after show() because getButton returns null before then, and the
     * builder's own listener would always close the dialog. With this order the dialog closes only
     * when the upload succeeds.
     */
    void show(){LinearLayout p=app.column();p.setPadding(app.dp(18),app.dp(10),app.dp(18),app.dp(10));preview=new Crop();p.addView(preview,new LinearLayout.LayoutParams(-1,app.dp(245)));app.text(p,"Ajusta tu foto dentro del círculo.",12,MainActivity.MUTED);slider(p,"Acercar",0,v->zoom=1+v/40F);slider(p,"Posición horizontal",50,v->x=v/100F);slider(p,"Posición vertical",50,v->y=v/100F);app.button(p,"Girar 90°",()->{Matrix m=new Matrix();m.postRotate(90);Bitmap b=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),m,true);if(b!=source)source.recycle();source=b;preview.invalidate();});ScrollView sv=new ScrollView(app);sv.addView(p);app.dialogOpen=true;AlertDialog d=new AlertDialog.Builder(app).setTitle("Tu foto, a tu manera").setView(sv).setNegativeButton("Cancelar",null).setPositiveButton("Guardar foto",null).create();d.setOnDismissListener(di->{app.dialogOpen=false;if(source!=null&&!source.isRecycled())source.recycle();});d.show();d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{Bitmap out=Bitmap.createBitmap(384,384,Bitmap.Config.ARGB_8888);preview.drawPhoto(new Canvas(out),384);ByteArrayOutputStream o=new ByteArrayOutputStream();out.compress(Bitmap.CompressFormat.JPEG,88,o);out.recycle();String data="data:image/jpeg;base64,"+Base64.encodeToString(o.toByteArray(),Base64.NO_WRAP);app.run(()->app.api.request("POST","/api/profile/photo",MainActivity.obj("image",data)),r->{d.dismiss();app.clearImages();app.toast("Foto actualizada");app.navigate("profile","",false);},true);});}

    // Square preview: the photo covers the square, is scaled by zoom and panned by x/y, with a circular guide on top.
    final class Crop extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Crop(){super(app);}void drawPhoto(Canvas c,int s){float scale=Math.max(s/(float)source.getWidth(),s/(float)source.getHeight())*zoom;Matrix m=new Matrix();m.setScale(scale,scale);m.postTranslate((s-source.getWidth()*scale)*x,(s-source.getHeight()*scale)*y);c.drawBitmap(source,m,paint);} @Override protected void onDraw(Canvas c){super.onDraw(c);c.drawColor(MainActivity.BG);int s=Math.min(getWidth(),getHeight());c.save();c.translate((getWidth()-s)/2F,0);drawPhoto(c,s);paint.setColor(0xFF82E5F4);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(app.dp(2));c.drawCircle(s/2F,s/2F,s/2F-app.dp(2),paint);paint.setStyle(Paint.Style.FILL);c.restore();}}
}
