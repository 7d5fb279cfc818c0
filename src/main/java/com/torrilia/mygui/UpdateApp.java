package com.torrilia.mygui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * Downloads the file at the first URL argument into the public Downloads folder through
 * DownloadManager. setContext must be called before execute, since every step uses the context.
 */
public class UpdateApp extends AsyncTask<String,Void,Void>
{
    private Context context;
    public void setContext(Context pContext)
    {
        context = pContext;
    }
    @Override
    protected Void doInBackground(String... aszUrl)
    {
        try
        {
            // The file name is guessed from the URL alone, with no content headers.
            String fileName = URLUtil.guessFileName(aszUrl[0], null, null);
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            destination += fileName;

            final Uri uri = Uri.parse("file://" + destination);

            //get url of the file to download
            String url = aszUrl[0];

            //set downloadmanager
            PreferenceUtil.mpContext=context;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(PreferenceUtil.getSharedPreferenceString("app_name_download"));
            request.setTitle(context.getString(R.string.szNewVersionDownload));

            //set destination
            request.setDestinationUri(uri);

            // get download service and enqueue file
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final long iDownloadId = manager.enqueue(request);

            //set BroadcastReceiver to notify when the download is complete
            BroadcastReceiver onComplete = new BroadcastReceiver()
            {
                // Runs on the download-complete broadcast of this download, then unregisters
                // itself so it fires only once.
                public void onReceive(Context ctxt, Intent intent)
                {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != iDownloadId)
                        return;
                    Toast.makeText(context,"ok",Toast.LENGTH_LONG).show();
                    context.unregisterReceiver(this);
                }
            };
            //register receiver for when download is complete
            context.registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        catch(Exception e )
        {
            // Any failure is only logged, and the task still ends normally with a null result.
            Log.e("UpdateAPP","Update error! " + e.getMessage());
        }

        return null;
    }
}
