/*
 * Hosts a GameView as the whole screen, choosing a fullscreen or a plain no-title black theme from
 * the integer "screen" in the "pref" preferences. A MediaPlayer is paused in onPause, restarted on
 * regaining focus when playState is 1 or 2, and released in onDestroy.
 */
package jp.fentavio.aimonsters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

public class MainActivity extends Activity{
    Thread gameThread;GameView gameView;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only a back-key press is taken here: it sets exitRequested and finishes, and the event
        // is not passed to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            exitRequested=1;
            finish();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    int playState;    MediaPlayer player;
    int exitRequested;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it.
        if(getSharedPreferences("pref", MODE_PRIVATE).getInt("screen",0)==1)setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        else setTheme(android.R.style.Theme_Black_NoTitleBar);
        super.onCreate(savedInstanceState);
        gameView=new GameView(this,this);
        setContentView(gameView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && playState ==1
                || hasFocus && playState ==2) {
            player.start();
        }
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player is not null-checked here or in onPause, so it must be set before either runs.
        player.release();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onPause(){
        super.onPause();
        player.pause();
    }

}
