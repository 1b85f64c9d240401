/*
 * Stand-in for the AudioSensei library, which is not served. A small audio player view: a
 * play/pause button, a seek bar and the elapsed and total time, playing its target with the
 * platform MediaPlayer. Its views are built in code.
 */
package com.rygelouv.audiosensei.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class AudioSenseiPlayerView extends LinearLayout {

    private static final long TICK_MS = 200;

    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private MediaPlayer player;
    private Uri target;
    private boolean prepared;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                showTime(player.getCurrentPosition());
                postDelayed(this, TICK_MS);
            }
        }
    };

    public AudioSenseiPlayerView(Context context) {
        this(context, null);
    }

    public AudioSenseiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(v -> togglePlay());
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                if (fromUser && prepared) {
                    player.seekTo(position);
                    showTime(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        timeText = new TextView(context);
        addView(playButton);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(timeText);
    }

    public void setAudioTarget(Uri uri) {
        stop();
        target = uri;
        showTime(0);
    }

    public void setAudioTarget(String pathOrUrl) {
        setAudioTarget(Uri.parse(pathOrUrl));
    }

    /** Stops playback and releases the player; the next press of play starts from the beginning. */
    public void stop() {
        removeCallbacks(progress);
        if (player != null) {
            if (prepared && player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        prepared = false;
        playButton.setImageResource(android.R.drawable.ic_media_play);
        seekBar.setProgress(0);
    }

    private void togglePlay() {
        if (target == null) return;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                seekBar.setMax(mp.getDuration());
                play();
            });
            player.setOnCompletionListener(mp -> {
                removeCallbacks(progress);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                mp.seekTo(0);
                showTime(0);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                stop();
                return true;
            });
            try {
                if (target.getScheme() == null) {
                    player.setDataSource(target.toString());
                } else {
                    player.setDataSource(getContext(), target);
                }
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        } else if (prepared) {
            if (player.isPlaying()) {
                player.pause();
                removeCallbacks(progress);
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                play();
            }
        }
    }

    private void play() {
        player.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        post(progress);
    }

    private void showTime(int positionMs) {
        seekBar.setProgress(positionMs);
        int total = prepared ? player.getDuration() : 0;
        timeText.setText(String.format(Locale.US, "%d:%02d / %d:%02d",
                positionMs / 60000, positionMs / 1000 % 60, total / 60000, total / 1000 % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
