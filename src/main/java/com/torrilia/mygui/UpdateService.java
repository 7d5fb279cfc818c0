/*
 * Downloads an app package from a URL kept in shared preferences and hands it to the system
 * installer. start() reads the URL, package name and destination from preferences, then deletes
 * any old file at the destination. It resets the progress bar and runs a background task that
 * calls doInBackground, which streams the HTTP body to the file and posts percentages through
 * setProgressNotification. On success install() launches the installer and ends the process; on
 * failure onError() shows an alert whose button ends the process. The static
 * getLastAvailableVersion separately fetches JSON with Volley and settles a promise with its
 * "data" object.
 */
package com.torrilia.mygui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService
{
    /**
     * Dialog holding the downloadBar view; setProgressNotification, install and onError all
     * dereference it, so it must hold a dialog before start reaches its progress call.
     */
    private MaterialDialog			mpDialog;
    /**
     * Set by start so a second call returns at once instead of launching a parallel download.
     */
    private boolean isRunning                   	= false;
    private boolean						mbAskStop				        = false;
    /**
     * Destination of the download; only its path part is used for the local File, while the whole
     * URI is passed to the installer intent.
     */
    private Uri						mUriDest;
    private int                 miProgress               = 0;
    private String mszUrl;
    private String mszPackageName;
    /**
     * Polled once per 4096-byte chunk; when true the download stops, the partial file is deleted
     * and doInBackground returns false. start clears it before each run.
     */
    private boolean mbCancel                   = false;
    static public int UNINSTALL_REQUEST_CODE     = 8;

    /**
     * Shows a short toast with the given text in the given context when run, so a message can be
     * posted from another thread.
     */
    private class MyRunnable implements Runnable
    {
        final String mszText;
        final Context mContext;

        public MyRunnable(Context pContext, String szText)
        {
            mszText = szText;
            mContext = pContext;
        }

        @Override
        public void run()
        {
            Toast.makeText(mContext, mszText, Toast.LENGTH_SHORT).show();
        }
    }

    int 							id_2 = 1;

    public UpdateService()
    {

    }


    public void start()
    {
        if (isRunning == true)
            return;

        isRunning = true;
        mbCancel = false;

        // PreferenceUtil reads through this static context, so it must be assigned before any
        // preference is read.
        PreferenceUtil.mpContext = ApplicationSingleton.getContext();
        PreferenceUtil.getSharedPreferenceString("update_app_name");

        mszUrl = PreferenceUtil.getSharedPreferenceString("update_url");
        mszPackageName = PreferenceUtil.getSharedPreferenceString("update_package");
        mUriDest = Uri.parse(PreferenceUtil.getSharedPreferenceString("update_download_path"));

        try
        {
            // The old file is removed so it cannot be mixed with the new download. The deletes run
            // in order: direct, via the canonical path, then through the app's private files by
            // name. An IOException from the canonical lookup is swallowed and start continues.
            File toFile = new File(mUriDest.getPath());
            if (toFile.exists())
            {
                toFile.delete();
                toFile.getCanonicalFile().delete();
                if (toFile.exists())
                    ApplicationSingleton.getContext().deleteFile(toFile.getName());
            }
        }
        catch (IOException e)
        {

        }

        showDialog();
        // Resets the bar to 0 of 100 before any bytes arrive.
        setProgressNotification(0, 100);
        // Runs the download and install off the UI thread; its String parameters and result are
        // unused because the URL and path come from the enclosing instance.
        class MyTask extends AsyncTask<String, String, String>
        {
            UpdateService mpService;
            public MyTask(UpdateService pService)
            {
                mpService = pService;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params)
            {
                // mszUrl and mUriDest were assigned earlier in start, before execute, so the task
                // sees this run's values.
                if (mpService.doInBackground(mszUrl, mUriDest) == true)
                {
                    mpService.install(mUriDest);
                }
                else
                {
                    // The error dialog is built and shown on the UI thread.
                    ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onError();
                        }
                    });
                }
                return null;
            }
        }

        // Started with no arguments, since the task reads everything from fields.
        new MyTask(this).execute();
    }

    /**
     * Called from the background task after a complete download. On API 24 and above it marks the
     * source as known, clears the task and grants read access to the URI. Older versions send a
     * plain view intent. Either way it then kills the current process.
     */
    protected boolean install(Uri obFile)
    {
        mpDialog.dismiss();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW, obFile);
            intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intentInstall.setDataAndType(obFile , "application/vnd.android.package-archive");
            // setFlags replaces every flag, so the read-permission grant must be added afterwards
            // or it would be wiped.
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ApplicationSingleton.getContext().startActivity(intentInstall);
        }
        else
        {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW);
            intentInstall.setDataAndType(obFile, "application/vnd.android.package-archive");
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationSingleton.getContext().startActivity(intentInstall);
        }
        Process.killProcess(Process.myPid());
        return false;
    }

    /**
     * Returns true only when the response is 200 and the whole body has been written. Any failure
     * or cancel deletes the partial file and returns false. The finally block closes both streams
     * and disconnects on every path, including early returns.
     */
    public boolean doInBackground(String szDownloadUrl, Uri obDestPath)
    {
        int count;
        OutputStream output = null;
        InputStream input = null;
        File toFile = null;
        HttpURLConnection urlConnection = null;

        try
        {
	        URL url = new URL(szDownloadUrl);
	        urlConnection = (HttpURLConnection)url.openConnection();
	        urlConnection.connect();

	        try
	        {
		        // If the destination cannot be created or opened, it returns before any body is
		        // read and removes what was made.
		        toFile = new File(obDestPath.getPath());
		        toFile.createNewFile();
				output = new FileOutputStream(toFile);
	        }
	        catch(IOException e)
	        {
		        if (Define.isset(output) == true)
			        output.close();

		        if (Define.isset(toFile) == true)
			        toFile.delete();
		        return false;
	        }

	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
		        String szMessage = "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
		        return false;
	        }


	        // this will be useful to display download percentage
	        // might be -1: server did not report the length
	        long total = 0;
	        int fileLength = urlConnection.getContentLength();

	        // download the file
	        input = urlConnection.getInputStream();
	        byte data[] = new byte[4096];
	        while ((count = input.read(data, 0, data.length)) != -1)
	        {
		        if (mbCancel == true)
		        {
			        urlConnection.disconnect();
			        input.close();
			        output.close();
			        toFile.delete();
			        return false;
		        }

		        int iProgress;
		        total += count;
		        // No progress is shown without a length
		        if (fileLength > 0)
		        {
			        // total is a long, so total*100 cannot overflow for large files; e.g.
			        // fileLength 2,000,000 and total 1,024,000 give 102,400,000/2,000,000 = 51.
			        iProgress = (int) (total * 100 / fileLength);
			        if (iProgress != miProgress)
				        setProgressNotification(iProgress, 100);
		        }

		        // Lets other threads run between chunks of the copy loop.
		        Thread.yield();
		        output.write(data, 0, count);
	        }
        }
        catch (EOFException e)
        {
	        String szMessage = e.getMessage();

	        // A truncated stream gets the same cleanup as any other failure: disconnect, close
	        // streams, delete the partial file, report false.
	        if (urlConnection != null)
		        urlConnection.disconnect();

	        try
	        {
		        if (output != null)
			        output.close();
		        if (input != null)
			        input.close();
	        }
	        catch (IOException ignored)
	        {

	        }

	        if (Define.isset(toFile) == true)
		        toFile.delete();
	        return false;
        }
        catch (Exception e)
        {
	        String szMessage = e.getMessage();

	        // Covers a bad URL, a connection failure and read or write errors alike.
	        if (urlConnection != null)
		        urlConnection.disconnect();

	        try
	        {
		        if (output != null)
			        output.close();
		        if (input != null)
			        input.close();
	        }
	        catch (IOException ignored)
	        {

	        }

	        if (Define.isset(toFile) == true)
		        toFile.delete();
            return false;
        }
        finally
        {
	        // Streams may already be closed by a catch block; IOExceptions from closing again are
	        // ignored.
	        try
	        {
		        if (output != null)
			        output.close();
		        if (input != null)
			        input.close();
	        }
	        catch (IOException ignored)
	        {

	        }

	        if (urlConnection != null)
		        urlConnection.disconnect();
        }

        // Reached only after read returns -1 with no cancel and no exception.
        return true;
    }

    /**
     * Called from the download thread, so the bar update is posted to the main activity's UI
     * thread. The maximum is set before the value, so e.g. (51, 100) shows 51%.
     */
    public void setProgressNotification(int progress, int total)
    {
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((ProgressBar) mpDialog.findViewById(R.id.downloadBar)).setMax(total);
                ((ProgressBar) mpDialog.findViewById(R.id.downloadBar)).setProgress(progress);
            }
        });
    }

    public void showDialog()
    {
    }

    /**
     * Runs on the UI thread through the task's post. It swaps the progress dialog for a
     * non-cancelable alert whose only button kills the process.
     */
    void onError()
    {
        mpDialog.dismiss();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ApplicationSingleton.getMainActivity()).setTitle(R.string.szError)
                .setMessage(R.string.szErrorDownload).setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Process.killProcess(Process.myPid());
                    }
                });

        alertDialog.show();
    }

    /**
     * Returns the promise at once; it is resolved later with the response's "data" object. It is
     * rejected with an empty string when "data" is absent or null, when the body is not JSON, or
     * when the request fails. Each call builds its own request queue.
     */
    static public Promise getLastAvailableVersion(String szUrl)
    {
        final DeferredObject pDeferred = new DeferredObject();

        PreferenceUtil.mpContext = ApplicationSingleton.getContext();
        RequestQueue queue = Volley.newRequestQueue(ApplicationSingleton.getContext());

        StringRequest pRequest;
        pRequest = new StringRequest(Request.Method.GET, szUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            JSONObject jObject = new JSONObject(response);
                            // isNull is true both when the key is missing and when it holds JSON
                            // null.
                            if (jObject.isNull("data") == false)
                            {
                                JSONObject prop = jObject.getJSONObject("data");
                                pDeferred.resolve(prop);
                            }
                            else
                            {
                                pDeferred.reject("");
                            }
                        }
                        catch (JSONException e)
                        {
                            pDeferred.reject("");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        pDeferred.reject("");
                    }
                });


        // Caching is off so every check reaches the server. The policy gives a 0 ms initial
        // timeout and one retry, with multiplier 1.0 keeping the retry's timeout unchanged.
        pRequest.setShouldCache(false);
        pRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        {
            queue.add(pRequest);
        }
        return pDeferred;
    }
}
