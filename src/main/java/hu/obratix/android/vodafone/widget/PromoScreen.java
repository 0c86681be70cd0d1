/*
 * Shows a promo image over the screen for at least five seconds, then hides it once a hide has
 * been asked for. The UI thread calls showIt and hideIt, while a background thread times the five
 * seconds. Both methods are synchronized, and they share the timerIsRunning and hideRequest flags
 * with that thread. setActivity must be called first, because hideIt and the timer's posted hide
 * both use the activity.
 */
package hu.obratix.android.vodafone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.ui.MainActivity;

public class PromoScreen extends FrameLayout {

    /**
     * PIC is appended to PATH to form the absolute path of the image file.
     */
    public static final String PATH = "/data/data/hu.obratix.android.vodafone/";
    public static final String PIC  = "promo.png";
    public static final String TEMP = "promo_temp.png";

    private MainActivity activity;
    private ImageView imageView;
    private boolean timerIsRunning = false;
    private boolean hideRequest = false;

    public PromoScreen(Context context) {
        this(context, null);
    }

    public PromoScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.promo_screen, this, true);
        // The casts rely on the layout's order: the image first, then the progress bar.
        imageView = (ImageView) this.getChildAt(0);
        ProgressBar pb = (ProgressBar) this.getChildAt(1);
        pb.setIndeterminate(true);
    }

    public void setActivity(MainActivity activity){
        this.activity = activity;
    }

    public synchronized void showIt(){
        try {
            // createFromPath returns null for a missing or undecodable file, which clears the
            // image rather than throwing.
            imageView.setImageDrawable(Drawable.createFromPath(PATH + PIC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops any earlier hide request so that a stale request cannot hide this new showing when
        // the timer ends.
        hideRequest = false;
        this.setVisibility(VISIBLE);
        // Only one timer runs at a time, and a repeated show does not extend it. If shown at 0s
        // and again at 3s, a pending hide still runs at about 5s.
        if( ! timerIsRunning ){
            timerIsRunning = true;
            // Keep the promo visible for at least 5 seconds; a hide requested meanwhile runs afterwards
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        // Cleared before the hide is posted so that hideIt takes the hiding
                        // branch. The lock keeps a hideIt on the UI thread from slipping in between.
                        synchronized (PromoScreen.this) {
                            timerIsRunning = false;
                            if( hideRequest ){
                                // hideIt changes view visibility, so it is posted to the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideIt();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public synchronized void hideIt(){
        if( ! timerIsRunning ){
            this.setVisibility(GONE);
            if( ! activity.isSplashScreenVisible() && VodafoneApplication.getInstance().isUserLoggedIn() ){
            }
        }
        else{
            // The request is stored, and the timer thread calls hideIt again once the five seconds
            // are up.
            hideRequest = true;
        }
    }
}
