/*
 * Background service that reads a file path from the start intent's "filePath" extra and passes
 * that file to VideoResolutionChanger.changeResolution on the IntentService worker thread. It
 * reports the outcome in a local broadcast with the COMPRESS_FINISH action. On success the
 * COMPRESS_RESULT extra holds the returned file's path; on any Throwable it holds the literal
 * "ERROR". onCreate gets the broadcast manager before any intent is handled.
 */
package com.calteno.classes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

public class VideoResolutionChangerService extends IntentService
{
    private LocalBroadcastManager broadcastManager;

    public VideoResolutionChangerService()
    {
        // The name given here labels the worker thread.
        super(VideoResolutionChangerService.class.getName());
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process get this. A null path
     * sends the action without the result extra.
     */
    public void broadcastResult(String pathToReEncodedFile)
    {
        Intent broadcast = new Intent("com.calteno.VideoResolutionChangerService.COMPRESS_FINISH");
        if (pathToReEncodedFile != null)
        {
            broadcast.putExtra("com.calteno.VideoResolutionChangerService.COMPRESS_RESULT", pathToReEncodedFile);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        String filePath = extras.getString("filePath");

        try
        {
            // If "filePath" is missing, new File(null) throws NullPointerException, which the
            // catch reports as ERROR.
            String pathToReEncodedFile = new VideoResolutionChanger().changeResolution(new File(filePath));

            Log.d("COMPRESS", "BEFORE: " + new File(filePath).length());
            Log.d("COMPRESS", "AFTER: " + new File(pathToReEncodedFile).length());
            Log.d("COMPRESS", "AFTER pathToReEncodedFile: " + new File(pathToReEncodedFile).getPath());
            broadcastResult(new File(pathToReEncodedFile).getPath());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // The catch takes Throwable, so errors as well as exceptions end in an ERROR broadcast
            // instead of stopping the worker.
            broadcastResult("ERROR");
        }
    }
}
