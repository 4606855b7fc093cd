/*
 * Plays one audio stream chosen on the previous screen after a ten-second loading view. onCreate
 * reads the name, stream address and image address from the intent extras and calls logo. When
 * logo's timer finishes it calls player_neu, which creates the MediaPlayer, prepares it
 * asynchronously, starts it once ready and loads the cover image. Until then mediaPlayer is null,
 * so play, pause and stop do nothing. Back and onDestroy release the player.
 */
package de.drarorio.a33_radio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import it.sephiroth.android.library.picasso.Picasso;

public class Main3Activity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    String name, mus, img;
    ProgressDialog dialog;
    Toolbar toolbar;
    ImageView mImageView;
    TextView nowPlayingText;
    private SeekBar seekBar;
    CountDownTimer timer;


    /**
     * Returning false marks the error as not handled, so MediaPlayer goes on to call its
     * completion listener, and none is set here.
     */
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };


        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        Intent intent = getIntent();

        name = intent.getStringExtra("selectedname");
        mus = intent.getStringExtra("selectedmus");
        img = intent.getStringExtra("selectedimg");

            mImageView = findViewById(R.id.coverImage);
            nowPlayingText = findViewById(R.id.now_playing_text);

            logo(name, name);

    }

    // Shows the loading view for 10 seconds, then starts the player
    public void logo(String name, String img) {


        final LinearLayout adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);

        TextView tv1 = findViewById(R.id.textView1);
        tv1.setText(name);

        TextView tv2 = findViewById(R.id.textView2);
        tv2.setText(R.string.loading);

        // Runs for 10000 ms with 1000 ms ticks, and only onFinish acts. It is kept in a field so
        // onDestroy can cancel it, which stops player_neu from running after the activity is gone.
        timer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                adView.setVisibility(View.INVISIBLE);

                player_neu();
            }
        }.start();
    }
    public void player_neu() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(onError);

        try {

            mediaPlayer.setDataSource(mus);
            // start is deferred to onPrepared because prepareAsync returns before preparation
            // ends, and start is only valid once the player is prepared.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            // Sits inside the same try, so if setDataSource throws, the cover is not loaded
            // either.
            Picasso.with(this).load(img).into(mImageView);

        } catch (Exception e) {

        }


    }

    public void play(View view) {

        if (mediaPlayer != null) {
            mediaPlayer.start();
            nowPlayingText.setText("playing ...");
        }
    }

    public void pause(View view) {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            nowPlayingText.setText("pause playing ...");
        }
    }

    public void stop(View view) {
        if (mediaPlayer != null) {
            // Rewinds to the start and then pauses, so a later play begins from the beginning.
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes the activity; releasing and nulling the player here lets
        // the null check in onDestroy skip a second release.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        // Splits milliseconds into hours, minutes and seconds; for example 3,725,000 ms gives 1 h,
        // 2 min and 5 s, formatted as 01:02:05.
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

}
