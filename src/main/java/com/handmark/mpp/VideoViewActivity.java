package com.handmark.mpp;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppVideo;
import com.handmark.mpp.server.SuperCallConstants;

/**
 * This activity plays a video from a specified URI.
 */
public class VideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, ISupportProgress
{

    private static final String MEDIA_URL = "media_url";

    private static final String TAG = "mpp:Video";

    private String path = "";

    private String mediaUrl = "";

    private VideoView mVideoView;

    protected final Runnable mPlayVideoTask = new Runnable()
    {
        public void run()
        {
            playVideo();
        }
    };

    protected final Runnable mVideoFailedTask = new Runnable()
    {
        public void run()
        {
            displayError();
        }
    };

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Window flags and features go in before setContentView; requesting a window feature after
        // the content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.videoview);

        mVideoView = (VideoView) findViewById(R.id.surface_view);
        // Get the media URL
        path = getIntent().getStringExtra(MEDIA_URL);
        // Resolves the playable URL on a background thread. The result arrives in
        // onFinishedProgress, so mediaUrl is still empty when onStart runs.
        requestVideoUrl(path);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // On first start mediaUrl is empty, so only the wait screen shows. After a stop, the URL
        // is kept and playback resumes from here.
        playVideo();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        mVideoView.pause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Releases the player. onStart rebuilds playback from mediaUrl.
        mVideoView.stopPlayback();
        super.onStop();
    }

    /**
     * Shows the wait view and starts playback once a media URL has been resolved.
     */
    public void playVideo()
    {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(ProgressBar.VISIBLE);

        // Show the media wait screen
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);

        if (mediaUrl != null && mediaUrl.length() > 0)
        {
            mVideoView.setVideoPath(mediaUrl);
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.start();
        }
    }

    /** Media Player Events **/

    /**
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    public void onPrepared(MediaPlayer mp)
    {
        // The wait view hides only once the player is prepared, so it covers the gap between
        // start() and the first frame.
        findViewById(R.id.wait_view).setVisibility(View.GONE);
    }

    /**
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // stop the movie from playing
        mVideoView.stopPlayback();
        mVideoView.setMediaController(null);

        // video can't play, notify the user
        displayError();

        // Returning true marks the error as handled, so the player does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Build.VERSION.SDK is a string, so this matches API level 7 exactly. Other levels do not
        // restart playback here.
        if (Build.VERSION.SDK.equals("7"))
        {

            // Restart playback after a configuration change on API level 7
            playVideo();
        }
    }

    /** Methods for parsing URL **/

    public void requestVideoUrl(String url)
    {
        MppVideo mppVideo = new MppVideo(this, url);
        Thread thread = new Thread(mppVideo);
        thread.start();

    }

    public void displayError()
    {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(ProgressBar.GONE);
        // wait_view stays visible because it now holds the failure message instead of the spinner.
        mVideoView.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.status_msg);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.video_failed);
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
    }

    /** Progress callbacks **/

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onCommandCompleted(com.handmark.mpp.server.MppServerBase)
     */
    public void onCommandCompleted(MppServerBase ps)
    {
        // Nothing to do here...
    }

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onFinishedProgress(com.handmark.mpp.server.MppServerBase, int)
     */
    public void onFinishedProgress(MppServerBase ps, int completionCode)
    {
        int id = ps.getCallId();
        // Only the MppVideo call is acted on. Results for any other id are ignored.
        switch (id)
        {
            case SuperCallConstants.MppVideo:
                mediaUrl = ((MppVideo) ps).getVideoUrl();

                // A null or empty URL is a failure. Both branches post to the UI thread so view
                // changes never run on the calling thread.
                if (mediaUrl == null || mediaUrl.equals(""))
                {
                    // display error
                    runOnUiThread(mVideoFailedTask);
                }
                else
                {
                    runOnUiThread(mPlayVideoTask);
                }
                break;
        }
    }

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onResetProgress()
     */
    public void onResetProgress()
    {
        // Nothing to do here...
    }

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onDownloadProgress(int)
     */
    public void onDownloadProgress(int bytesTransfered)
    {
        // Nothing to do here...
    }

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onParsingProgress(int)
     */
    public void onParsingProgress(int itemsParsed)
    {
        // Nothing to do here...
    }

    /**
     * @see com.handmark.mpp.common.ISupportProgress#onStartProgress(com.handmark.mpp.server.MppServerBase)
     */
    public void onStartProgress(MppServerBase ps)
    {
        // Nothing to do here...
    }
}
