/*
 * Sets the editor up at start. It records the screen size in Utils, loads the saved layer choices
 * and creates the step control. Then it makes a GLES 2 surface whose renderer draws only when
 * asked and whose touches go to a GraphicalHandler. The activity is also that handler's
 * main-thread callback, turning its messages into toasts and saved files.
 */
package com.norvero.deleo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The editor: a full-screen GLSurfaceView drawn by the Renderer, touched through GraphicalHandler. */
public class MainActivity extends Activity implements Handler.Callback {
    public static MainActivity instance;
    public AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;
        appSettings = new AppSettings(this);
        // The constructor sets StepControl.instance, so the object need not be kept here.
        new StepControl();
        GLSurfaceView view = new GLSurfaceView(this);
        // GLSurfaceView requires the client version to be set before setRenderer.
        view.setEGLContextClientVersion(2);
        // The handler, with its static instance set, exists before the renderer is created.
        GraphicalHandler handler = new GraphicalHandler(view, this);
        view.setRenderer(new Renderer());
        // Frames come only from requestRender, which is what GraphicalHandler.redraw calls.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.setOnTouchListener(handler);
        setContentView(view);
    }

    /** 2 shows its text; 1 writes the handler's picture as a PNG file in the pictures folder. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 2) {
            Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
        } else if (msg.what == 1) {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "deleo_" + System.currentTimeMillis() + ".png");
            String text = file.getPath();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value does not change the output.
                GraphicalHandler.instance.imgToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // On a write failure the toast shows the exception in place of the path.
                text = e.toString();
            }
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
