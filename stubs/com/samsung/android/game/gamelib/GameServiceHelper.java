package com.samsung.android.game.gamelib;

import android.content.Context;

/**
 * Stand-in for the phone's game service library, which no registry serves. bind connects at once
 * by calling the registered BindListener back, and every other call answers success (0). The
 * Listener and ToTGPACallback registered on it are kept, so that a caller playing the phone can
 * send a heat level or a ToT string through them.
 */
public class GameServiceHelper {
    /** The listeners of the last registration, the phone's side of the link. */
    public static Listener listener;
    public static ToTGPACallback toTGPACallback;

    private BindListener bindListener;

    public interface Listener {
        void systemCallBack(int arg);

        void resultCallBack(int id, int result);
    }

    public interface BindListener {
        void bindCallBack();
    }

    public interface ToTGPACallback {
        void totgpa(String data);
    }

    public void registerBindListener(BindListener bindListener) {
        this.bindListener = bindListener;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void bind(Context context) {
        if (bindListener != null) {
            bindListener.bindCallBack();
        }
    }

    public int init() {
        return 0;
    }

    public int registerListener(Listener listener) {
        GameServiceHelper.listener = listener;
        return 0;
    }

    public int registerToTGPACallback(ToTGPACallback callback, float interval) {
        toTGPACallback = callback;
        return 0;
    }

    public int updateGameInfo(String info) {
        return 0;
    }
}
