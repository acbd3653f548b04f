/*
 * Supplies the app's decorative motion: a gate that turns movement off when system animations are
 * disabled or the "calm" appearance preference is set, a staggered entrance for a container's
 * children, a haptic tick, a backdrop that stacks two Atmosphere layers under the screen content,
 * and a victory overlay. Atmosphere draws either two radial glows or drifting or bursting
 * particles, driven by a ValueAnimator that starts on attach when the window is visible and stops
 * on detach or when the window hides.
 */
package mx.org.solraria.bastionleague;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Random;

final class NativeEffects {
    /**
     * Read fresh on every call, so a changed "calm" preference applies to the next effect that
     * checks it.
     */
    static boolean motion(MainActivity a) { return ValueAnimator.areAnimatorsEnabled() && !a.getSharedPreferences("appearance",MainActivity.MODE_PRIVATE).getBoolean("calm",false); }
    static void enter(MainActivity a, ViewGroup c) {
        if (!motion(a)) return;
        // Only the first nine children animate; later ones keep their current alpha and offset.
        // Each waits 24 ms longer than the one before, so child 8 starts at 192 ms and settles at
        // 532 ms.
        for (int i=0;i<Math.min(c.getChildCount(),9);i++) {
            View child=c.getChildAt(i); child.setAlpha(0f); child.setTranslationY(a.dp(12));
            child.animate().alpha(1f).translationY(0f).setStartDelay(i*24L).setDuration(340).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
    static void touch(View v) { v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }

    /**
     * Layers are added back to front: blurred glow, then particles, then the content, which stays
     * on top and receives touches. Devices below API 31 show the glow without blur.
     */
    static FrameLayout shell(MainActivity a, LinearLayout content) {
        FrameLayout s=new FrameLayout(a); s.setBackgroundColor(MainActivity.BG);
        Atmosphere bg=new Atmosphere(a,true,false);
        if (Build.VERSION.SDK_INT>=31) bg.setRenderEffect(RenderEffect.createBlurEffect(a.dp(26),a.dp(26),Shader.TileMode.CLAMP));
        s.addView(bg,new FrameLayout.LayoutParams(-1,-1));
        s.addView(new Atmosphere(a,false,false),new FrameLayout.LayoutParams(-1,-1));
        s.addView(content,new FrameLayout.LayoutParams(-1,-1));
        return s;
    }

    static void celebrate(MainActivity a, String winnerName) {
        // Returns early when the activity is inactive or finishing, when there is no scene, or
        // when a "victory" overlay is already showing, so repeated calls never stack overlays.
        if (!a.active || a.isFinishing()) return;
        FrameLayout scene=a.scene;
        if (scene==null || scene.findViewWithTag("victory")!=null) return;
        FrameLayout overlay=new FrameLayout(a); overlay.setTag("victory"); overlay.setBackgroundColor(0xED090E20);
        scene.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
        overlay.addView(new Atmosphere(a,false,true),new FrameLayout.LayoutParams(-1,-1));
        LinearLayout center=a.column(); center.setGravity(Gravity.CENTER); center.setPadding(a.dp(28),a.dp(26),a.dp(28),a.dp(26));
        overlay.addView(center,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
        NativeUi ui=new NativeUi(a); center.addView(ui.icon("ranking",MainActivity.GOLD,84));
        a.gap(center,22); a.text(center,"8 PUNTOS · UNA VICTORIA",11,MainActivity.CYAN).setGravity(Gravity.CENTER);
        a.gap(center,12); a.title(center,"¡VICTORIA!",38).setGravity(Gravity.CENTER);
        a.gap(center,10); a.title(center,winnerName,22).setGravity(Gravity.CENTER);
        a.gap(center,16); a.text(center,"Partida sumada. Continúa jugando o confirma la serie.",14,MainActivity.MUTED).setGravity(Gravity.CENTER);
        a.button(center,"Continuar",()->scene.removeView(overlay));
        overlay.announceForAccessibility("Victoria de "+winnerName); touch(overlay); enter(a,center);
        // Auto-dismisses after 3200 ms with motion, the length of the burst's single run, or after
        // 1800 ms without it; the parent check skips removal once "Continuar" has already taken
        // the overlay out.
        overlay.postDelayed(()->{ if (overlay.getParent()==scene) scene.removeView(overlay); },motion(a)?3200:1800);
    }

    /**
     * In ambient mode the view draws two radial orbs, and start() returns at once, so its phase
     * stays 0. Otherwise celebration picks between a one-shot 30-particle burst and a looping
     * 16-particle rising drift.
     */
    static final class Atmosphere extends View {
        private final MainActivity activity; private final boolean glow; private final boolean burst;
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final float[] seeds=new float[60];
        private ValueAnimator animator; private float phase; private long lastFrame;
        Atmosphere(MainActivity a,boolean ambient,boolean celebration){super(a);activity=a;glow=ambient;burst=celebration;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); setClickable(false);
            // The fixed seed gives every instance the same 60 values: seeds[i] offsets a
            // particle's life cycle and seeds[i+20] its horizontal position, so at most 30
            // particles read indices up to 49.
            Random r=new Random(827); for(int i=0;i<seeds.length;i++) seeds[i]=r.nextFloat();
        }
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();start();}
        /**
         * The null check keeps repeated attach and visibility callbacks from creating a second
         * animator.
         */
        void start(){ if(glow||animator!=null||!motion(activity)||getWindowVisibility()!=View.VISIBLE) return; animator=ValueAnimator.ofFloat(0,1);
            animator.setDuration(burst?3200:24000);animator.setRepeatCount(burst?0:ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator()); animator.addUpdateListener(v->{ long n=SystemClock.uptimeMillis();
                // redraw at most every 40 ms
                if(n-lastFrame<40) return; lastFrame=n; phase=(float)v.getAnimatedValue(); invalidate(); }); animator.start();}
        void stop(){if(animator!=null){animator.cancel();animator=null;}}
        @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
        @Override protected void onWindowVisibilityChanged(int visibility){super.onWindowVisibilityChanged(visibility);if(visibility==VISIBLE)start();else stop();}
        @Override protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),h=getHeight();if(w==0||h==0)return;
            if(glow){float drift=(float)Math.sin(phase*6.28)*w*.08f;orb(c,w*.92f+drift,h*.13f,w*.80f,0x3226CDDD);orb(c,w*.03f-drift,h*.55f,w*.85f,0x3C8563E5);return;}
            paint.setShader(null); int count=burst?30:16;
            // life = (phase + seed) % 1 staggers the particles: phase 0.7 with seed 0.5 gives 0.2.
            // Drift particles rise from the bottom edge at a fixed x. Burst particles spread from
            // the centre by up to one width to each side as life grows, on a sine arc peaking 0.44
            // h above their start.
            for(int i=0;i<count;i++){float life=(phase+seeds[i])%1f;float x=burst?(w*.5f+(seeds[i+20]-.5f)*w*2f*life):seeds[i+20]*w;
                float y=burst?(h*.43f-(float)Math.sin(3.14f*life)*h*.44f+(seeds[i]-.5f)*h*.5f):(h*(1f-life));
                // setAlpha overrides the colour's own alpha. Drift particles pulse from 28 to 63
                // at mid-life, while burst particles fade together from 210 to 0 over the run, for
                // example 105 at phase 0.5.
                paint.setColor(i%3==0?MainActivity.GOLD:i%3==1?MainActivity.CYAN:MainActivity.PURPLE);paint.setAlpha(burst?(int)(210*(1f-phase)):(int)(28+35*Math.sin(life*3.14)));
                c.drawCircle(x,y,activity.dp(burst?2.5f:1.2f),paint); if(burst){c.drawLine(x-activity.dp(5),y,x+activity.dp(5),y,paint);c.drawLine(x,y-activity.dp(5),x,y+activity.dp(5),paint);}}
        }
        /**
         * Clearing the shader afterwards keeps later solid-colour draws with the shared paint free
         * of the gradient.
         */
        private void orb(Canvas c,float x,float y,float r,int color){paint.setShader(new RadialGradient(x,y,r,new int[]{color,0},null,Shader.TileMode.CLAMP));paint.setAlpha(255);c.drawCircle(x,y,r,paint);paint.setShader(null);}
    }
}
