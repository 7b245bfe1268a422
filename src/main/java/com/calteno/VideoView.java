/*
 * Plays the video whose path arrives in the "videoPath" intent extra, using the platform VideoView
 * with a MediaController and showing a progress bar until the player is prepared. When the extra
 * is missing or empty, a toast is shown and the activity closes.
 */
package com.calteno;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

public class VideoView extends Activity {

    private android.widget.VideoView videoView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        Bundle bundle = getIntent().getExtras();

        // The null checks run before equals, so a missing bundle, a missing key and an empty
        // string all lead to the error branch.
        if(bundle != null && bundle.getString("videoPath") != null && !bundle.getString("videoPath").equals("")){
            findViewById(R.id.pbProgressBar).setVisibility(View.VISIBLE);
            videoView = (android.widget.VideoView) findViewById(R.id.videoView);
            videoView.setVideoPath(getIntent().getExtras().getString("videoPath"));

            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();

            videoView.start();

            // Once the media is prepared, the progress bar is hidden and the playback controls are
            // shown.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.pbProgressBar).setVisibility(View.GONE);
                    mediaController.show();
                }
            });
        } else {
            Toast.makeText(this, "Error loading video", Toast.LENGTH_SHORT).show();
            // Closes straight away, so the user returns to the previous screen with only the
            // toast.
            finish();
        }
    }
}
