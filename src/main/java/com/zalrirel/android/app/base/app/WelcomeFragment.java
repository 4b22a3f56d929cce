/*
 * Splash screen shown full screen while started. On each start it posts a message that calls
 * onWelcomeTimeout on the host activity after getWelcomeDelay milliseconds. On stop it cancels
 * that message and leaves full screen, and the host activity must implement
 * WelcomeTimeoutListener.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class WelcomeFragment extends BaseFragmentLite {

    public interface WelcomeTimeoutListener {

        void onWelcomeTimeout();
    }

    /**
     * Static, so the handler holds no implicit reference to the fragment; it keeps only the
     * listener.
     */
    private static class WelcomeHandler extends Handler {

        private WelcomeTimeoutListener listener;

        WelcomeHandler(WelcomeTimeoutListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                listener.onWelcomeTimeout();
            }
        }
    }

    private Handler handler;

    /**
     * Each of the two methods clears the flag that the other one sets, so the window never keeps
     * both flags.
     */
    private void exitFullScreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void enterFullScreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_welcome, container, /*attachToRoot*/false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cast here, so a host that does not implement WelcomeTimeoutListener
        // fails with ClassCastException in onCreate.
        handler = new WelcomeHandler((WelcomeTimeoutListener) getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start waits the full delay again, because onStop removed any earlier message.
        handler.sendEmptyMessageDelayed(0, getWelcomeDelay());
        enterFullScreen();
    }

    @Override
    public void onStop() {
        super.onStop();

        exitFullScreen();
        handler.removeMessages(0);
    }

    protected abstract long getWelcomeDelay();
}
