/*
 * Shadows MediaSession, MediaController and its TransportControls so that they meet through one
 * static Session. A session becomes that static one when its callback is set. Its playback state,
 * metadata, queue and queue title are stored there and posted to every registered controller
 * callback on the main looper. Controllers read those stored values, and their transport controls
 * and media buttons are posted to the session's callback through its handler. Nothing reaches
 * either side until that looper runs, so tests idle after each change.
 */
package com.zalrirel.android.app.speaker;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media session service, which Robolectric leaves out: controllers read what the
 * app's session publishes, hear its changes, and their transport controls and media buttons reach
 * the session's callback. The app has one session; the newest one is the one controllers reach.
 * Registered for every test in robolectric.properties.
 */
public class MediaSessionHost {
    /**
     * The session whose callback was set last; every controller reads from it and sends to it,
     * whichever session the controller was built for.
     */
    private static Session session;

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);
    }

    /**
     * A controller notification captured as a lambda and run later on the main looper.
     */
    private interface Notice {
        void send(MediaController.Callback callback);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession real;
        private MediaSession.Callback callback;
        private Handler handler;
        private PlaybackState state;
        private MediaMetadata metadata;
        private List<MediaSession.QueueItem> queue;
        private CharSequence queueTitle;
        private final List<MediaController.Callback> controllers = new ArrayList<>();

        private void notifyControllers(final Notice notice) {
            // The list is copied at call time, so a callback registered or removed while notices
            // are pending does not change who receives this one. Each notice is posted rather than
            // called, and notices arrive in posting order when the main looper runs.
            for (final MediaController.Callback controller : new ArrayList<>(controllers)) {
                new Handler(Looper.getMainLooper()).post(() -> notice.send(controller));
            }
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            this.callback = callback;
            // With no handler given, commands run on the main looper, so dispatch always has a
            // handler to post to.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            // Setting a callback is what makes this the session that controllers reach; a session
            // with no callback is never reached.
            session = this;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Forwards to the framework first, then keeps its own copy for getPlaybackState and
            // notifies the controllers.
            reflector(SessionReflector.class, real).setPlaybackState(state);
            this.state = state;
            notifyControllers(c -> c.onPlaybackStateChanged(state));
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            notifyControllers(c -> c.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            this.queue = queue;
            notifyControllers(c -> c.onQueueChanged(queue));
        }

        @Implementation
        protected void setQueueTitle(CharSequence title) {
            this.queueTitle = title;
            notifyControllers(c -> c.onQueueTitleChanged(title));
        }

        private void dispatch(final Command command) {
            // Because the command is posted, a transport call returns before the callback runs;
            // the callback sees the command only when its handler's looper is idled.
            handler.post(() -> command.run(callback));
        }
    }

    private interface Command {
        void run(MediaSession.Callback callback);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected PlaybackState getPlaybackState() {
            return session.state;
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            return session.metadata;
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            return session.queue;
        }

        @Implementation
        protected CharSequence getQueueTitle() {
            return session.queueTitle;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            session.controllers.add(callback);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            session.controllers.remove(callback);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Wraps the key event in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the form
            // onMediaButtonEvent reads, and reports the event as handled whatever the callback
            // does.
            session.dispatch(c -> c.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            session.dispatch(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            session.dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            session.dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            session.dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // As the framework's session, extras arrive as a bundle, empty when none was sent.
            session.dispatch(c -> c.onPlayFromMediaId(mediaId, extras != null ? extras : new Bundle()));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // A null args bundle is replaced by an empty one, the same way as the extras above.
            session.dispatch(c -> c.onCustomAction(action, args != null ? args : new Bundle()));
        }
    }
}
