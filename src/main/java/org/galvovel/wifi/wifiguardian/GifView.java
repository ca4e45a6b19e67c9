/*
 * Draws a GIF decoded from a raw resource and, once play has been called, redraws it without
 * pause. The frame shown on each draw comes from the time passed since the first draw after
 * setGif, looped over the GIF's duration.
 */
package org.galvovel.wifi.wifiguardian;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource with android.graphics.Movie. Draws nothing when the GIF can't be
 * decoded.
 */
public class GifView extends View {

    /**
     * Stays null until setGif has run, or when decodeStream gives no movie; onDraw then returns
     * before drawing anything.
     */
    private Movie movie;
    /**
     * Uptime in milliseconds of the first draw; 0 means "not yet set", so the next onDraw takes
     * its own time as the start.
     */
    private long start = 0;
    private boolean playing = false;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGif(int resId) {
        InputStream in = getResources().openRawResource(resId);
        movie = Movie.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Resetting start makes a newly set GIF begin at its first frame on the next draw.
        start = 0;
    }

    public void play() {
        playing = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        int duration = movie.duration();
        // Example: duration 1000 ms and 2500 ms since start gives setTime(500), the middle of the
        // third loop. A duration of 0 would make the modulo divide by zero, so frame time 0 is
        // used instead.
        movie.setTime(duration > 0 ? (int)((now - start) % duration) : 0);
        movie.draw(canvas, 0, 0);
        // Requesting another draw at the end of each draw keeps frames advancing while playing;
        // without play, a frame is only drawn when the view is redrawn for another reason.
        if (playing) {
            invalidate();
        }
    }
}
