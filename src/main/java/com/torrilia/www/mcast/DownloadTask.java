package com.torrilia.www.mcast;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.PowerManager;

import androidx.documentfile.provider.DocumentFile;

import com.torrilia.mygui.Timer;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads mszUrl into mTargetFile or mTargetDocument and reports progress and the end to
 * MusicDownloadManager under miId. mszUrl, miId and a target must be set before the task is
 * executed.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    String mszUrl;
    int miId;
    File mTargetFile;
    DocumentFile mTargetDocument;
    HttpURLConnection mConnection;
    boolean mbAskStop;

    public DownloadTask(Context context) {
        this.context = context;
        mTargetFile = null;
        mTargetDocument = null;
        mConnection = null;
        mbAskStop = false;
    }

    /**
     * Stops the transfer, connected or not. mbAskStop is set before cancel so the finally block
     * deletes the partial target.
     */
    public void stop() {
        mbAskStop = true;
        cancel(true);
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        String szError = "";
        boolean bError = false;
        Timer tTimer = new Timer();
        try {
            URL url = new URL (mszUrl);
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.connect();
            // The target is opened before the response code is checked, so a non-200 reply is a
            // failure: the finally block deletes the target and reports it once, as TRANSFERT_ERROR.
            if(mTargetDocument!=null) {
                output = context.getContentResolver().openOutputStream(mTargetDocument.getUri());
            }
            if(mTargetFile!=null)
                output = new FileOutputStream(mTargetFile);

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                szError = "Server returned HTTP " + mConnection.getResponseCode()
                        + " " + mConnection.getResponseMessage();
                bError = true;
                return null;
            }

            // download the file
            input = mConnection.getInputStream();
            long lTotal = 0;
            MusicDownloadManager.getSingleton().onUpdateDownload(miId, lTotal);



            byte[] data = new byte[4096];
            int count;
            // read returns -1 only at end of stream; a 0-byte read just loops again.
            while ((count = input.read(data,0,4096)) != -1) {
                // stop when the task was cancelled
                if (isCancelled()) {
                    input.close();
                    // TRANSFERT_ASKSTOP marks a download cancelled mid-stream.
                    MusicDownloadManager.getSingleton().onEndDownload(miId, MusicDownloadManager.TRANSFERT_ASKSTOP);
                    return null;
                }
                lTotal+=count;
                Thread.yield();
                // Progress is reported at most once per timer period over 5 seconds, and not after
                // a stop or cancel request, so the manager is not flooded with updates.
                if(tTimer.getSeconds()>5 && !isCancelled() && !mbAskStop) {
                    MusicDownloadManager.getSingleton().onUpdateDownload(miId, lTotal);
                    tTimer.reset();
                }
                output.write(data,0,count);
            }
        } catch (EOFException e) {
            szError = e.getMessage();
            bError = true;
        } catch (Exception e) {
            szError = e.getMessage();
            bError = true;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (mConnection != null)
                mConnection.disconnect();
            // a failed or stopped download leaves no partial file behind
            if(mbAskStop || bError) {
                if(mTargetDocument!=null)
                    mTargetDocument.delete();
                if(mTargetFile!=null)
                    mTargetFile.delete();
            }
            else if(mTargetFile!=null) {

                MediaScannerConnection.scanFile(MusicDownloadManager.getSingleton().getBaseContext(), new String[]{mTargetFile.getPath()}, null, null);

            }
            // Reports TRANSFERT_ERROR after an exception, otherwise TRANSFERT_DONE, with szError empty
            // on success; a cancelled task has already reported TRANSFERT_ASKSTOP (or was stopped by
            // its ended transfer) and reports nothing.
            if (!isCancelled())
                MusicDownloadManager.getSingleton().onEndDownload(miId, bError ? MusicDownloadManager.TRANSFERT_ERROR : MusicDownloadManager.TRANSFERT_DONE,szError);
        }
        return null;
    }

    /**
     * A task stopped before doInBackground ran (no connection made) leaves the document made for
     * it: it is deleted here.
     */
    @Override
    protected void onCancelled() {
        if(mConnection==null && mTargetDocument!=null)
            mTargetDocument.delete();
    }
}
