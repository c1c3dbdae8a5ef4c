/*
 * Drives the app's renderer by hand for Robolectric tests: it builds MainActivity, takes the
 * Renderer singleton, and runs every renderer callback on one executor thread. After each callback
 * it waits for the work to finish, then idles the main looper. Tests call start first, then step,
 * stroke or touch. Each of those ends in frames, which keeps drawing until GraphicalHandler's
 * request queue is empty, so the asserts read the renderer after all queued redraws.
 */
package com.norvero.deleo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.norvero.deleo.controllers.StepControl;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MainActivity started under Robolectric, with the part of GLSurfaceView's GL thread that
 * Robolectric lacks: the renderer's callbacks, run on one thread that is not the main one.
 */
public class GLHost {
    /**
     * setup() runs the activity through create, start and resume before any GL callback, so tests
     * can edit appSettings between constructing the host and calling start.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Read once the activity exists; the tests drive this same object through the GL callbacks
     * below.
     */
    public final Renderer renderer = Renderer.instance;
    /**
     * A single thread runs the callbacks in submission order and never on the main thread, as
     * GLSurfaceView's own render thread would.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    /** Creates the surface, then draws until the start-up animation has brought the editor to SELECT. */
    public void start() throws Exception {
        onGL(() -> {
            renderer.onSurfaceCreated(null, null);
            // The surface takes the size held in Utils, which StartTest expects to be 320x470.
            renderer.onSurfaceChanged(null, Utils.screenWidth, Utils.screenHeight);
        });
        // Sleeping 16 ms per frame lets real time pass for the timed start-up animation; if
        // curStep is never set, this loop does not end.
        while (StepControl.instance.curStep == null) {
            onGL(() -> renderer.onDrawFrame(null));
            Thread.sleep(16);
        }
        frames();
    }

    /** Runs work on the GL thread, then what it handed to the main thread. */
    public void onGL(Runnable work) throws Exception {
        // get() blocks until the work finishes and rethrows anything it threw, wrapped in
        // ExecutionException, so a failure on the GL thread fails the test.
        glThread.submit(work).get();
        // Runs whatever the GL work posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames while redraw requests are waiting, as requestRender would have them drawn. */
    public void frames() throws Exception {
        // The do-while draws at least one frame even when nothing is queued yet.
        do
            onGL(() -> renderer.onDrawFrame(null));
        while (pending());
    }

    /**
     * Reads GraphicalHandler's private requests collection by reflection; if that field is
     * renamed, this throws NoSuchFieldException.
     */
    private static boolean pending() throws ReflectiveOperationException {
        Field requests = GraphicalHandler.class.getDeclaredField("requests");
        requests.setAccessible(true);
        Collection<?> queue = (Collection<?>) requests.get(GraphicalHandler.instance);
        // The emptiness check is made while holding the collection's own monitor.
        synchronized (queue) {
            return !queue.isEmpty();
        }
    }

    /**
     * Switches step from the test thread, then draws what the switch queued.
     */
    public void step(StepControl.Step step) throws Exception {
        StepControl.instance.setStep(step);
        frames();
    }

    /** A one-finger stroke through the screen points (x, y pairs) on the GLSurfaceView, and its frames. */
    public void stroke(float... xy) throws Exception {
        // xy needs an even, nonzero length: an odd one fails at xy[i + 1] and an empty one at
        // xy[-2]. For example, (10, 100, 20, 100) sends DOWN, MOVE, then UP at (20, 100), while a
        // single pair sends DOWN and UP at the same place, a tap.
        for (int i = 0; i < xy.length; i += 2)
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        frames();
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time, with metaState 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** A w x h JPEG file of one colour. */
    public static File image(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on a single colour keeps decoded pixels close to color; JPEG stores no
            // alpha.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
