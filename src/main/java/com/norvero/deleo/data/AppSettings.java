/*
 * Loads the foreground and background layer choices from the settings preferences when
 * constructed. On each change it stores them back and tells the listeners which layer changed. The
 * fields are volatile so other threads see new values, and listeners run on whichever thread calls
 * setLayerImg.
 */
package com.norvero.deleo.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvero.deleo.Renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The project's layer choices, kept in SharedPreferences. A layer's image is a Uri string
 * (GALLERY), a file path (UNSPLASH) or a colour string such as "#336699" (COLOR).
 */
public class AppSettings {
    public static AppSettings instance;

    public enum ImgType {NONE, GALLERY, UNSPLASH, COLOR}

    public enum SettingName {FG_IMG, BG_IMG}

    public interface OnSettingChangeListener {
        void onSettingChange(AppSettings appSettings, SettingName settingName);
    }

    public volatile ImgType fgType;
    public volatile ImgType bgType;
    public volatile String fgImg;
    public volatile String bgImg;

    private final SharedPreferences prefs;
    /**
     * A listener added twice is held once, and iteration still works if a listener adds another
     * during a notification.
     */
    private final Set<OnSettingChangeListener> listeners = new CopyOnWriteArraySet<>();

    public AppSettings(Context context) {
        instance = this;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored name that is not an ImgType makes valueOf throw IllegalArgumentException.
        fgType = ImgType.valueOf(prefs.getString("fgType", ImgType.NONE.name()));
        bgType = ImgType.valueOf(prefs.getString("bgType", ImgType.NONE.name()));
        fgImg = prefs.getString("fgImg", "");
        bgImg = prefs.getString("bgImg", "");
    }

    public void setLayerImg(Renderer.ImageLayerName layer, ImgType type, String img) {
        SettingName name;
        // Every layer other than BACKGROUND is treated as the foreground.
        if (layer == Renderer.ImageLayerName.BACKGROUND) {
            bgType = type;
            bgImg = img;
            // apply writes the preferences in the background, while the fields change at once.
            prefs.edit().putString("bgType", type.name()).putString("bgImg", img).apply();
            name = SettingName.BG_IMG;
        } else {
            fgType = type;
            fgImg = img;
            prefs.edit().putString("fgType", type.name()).putString("fgImg", img).apply();
            name = SettingName.FG_IMG;
        }
        // Listeners run after both the fields and the preferences are updated.
        for (OnSettingChangeListener listener : listeners)
            listener.onSettingChange(this, name);
    }

    public void addOnSettingsChangeListener(OnSettingChangeListener listener) {
        listeners.add(listener);
    }
}
