/*
 * Service that starts MediaPlayerService through a ServiceManager when it starts, and sends that
 * service message 97 when it is destroyed.
 */
package com.torrilia.www.mcast;

import android.os.Message;

import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.ServiceManager;
import com.torrilia.www.mcast.player.MediaPlayerService;

public class AliveService extends AbstractService {

    private ServiceManager mPlayerService;

    @Override
    public void onStartService() {
        mPlayerService = new ServiceManager(this, MediaPlayerService.class, null);
        mPlayerService.start();
    }

    @Override
    public void onDestroyService() {
        // Any failure to send, including mPlayerService never having been set, is swallowed so
        // destruction still completes.
        try {
            // 97: 플레이어 종료 메시지
            mPlayerService.send(Message.obtain(null, 97, 0, 0));
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceiveMessage(Message message) {

    }

    @Override
    public void onStopService() {

    }
}
