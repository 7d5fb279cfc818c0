/*
 * handleIntent accepts only the first key-down of a media-button intent and maps its key code to a
 * command word. It then starts a service with that word as its action. The media session callback
 * in MediaPlayerService calls it too, with the service as the context.
 */
package com.torrilia.www.mcast.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns a media button (headset, Bluetooth, lock screen) into the matching service action.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // abortBroadcast is only allowed on ordered broadcasts, so it is skipped for normal ones.
        if (handleIntent(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    public static boolean handleIntent(Context context, Intent intent) {
        // Returning false tells the caller the event was not used, so the media session can handle
        // it.
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return false;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-ups and auto-repeats are ignored, so one press toggles only once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return false;
        }

        String szCommand;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK: szCommand = "togglepause"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: szCommand = "play"; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: szCommand = "pause"; break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: szCommand = "skip"; break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: szCommand = "rewind"; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: szCommand = "stop"; break;
            // Other keys are left unhandled.
            default: return false;
        }

        // A service whose media session got the button (CastService) handles it itself, with the
        // actions of its own package ("com.torrilia.www.mcast.cast.skip"); a broadcast goes to
        // MediaPlayerService ("com.torrilia.www.mcast.skip").
        boolean bOwnService = context instanceof Service && !(context instanceof MediaPlayerService);
        // From MediaPlayerService or a non-service context, such as this receiver, the intent goes
        // to MediaPlayerService. Its action then matches that class's ACTION_ constants, for
        // example ACTION_SKIP.
        Intent serviceIntent = new Intent(context, bOwnService ? context.getClass() : MediaPlayerService.class);
        serviceIntent.setAction((bOwnService ? context.getClass().getPackage().getName() : MediaPlayerService.MUSIC_PACKAGE_NAME) + "." + szCommand);
        context.startService(serviceIntent);
        return true;
    }
}
