/*
 * WorkManager worker whose constructor starts GoogleCloudMessageIntentService with an intent that
 * carries no extras. doWork then reports success at once, so the worker's only effect happens when
 * WorkManager constructs it.
 */
package com.dalviro.customerportalapp.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BackupWorker extends Worker {

    private static final String TAG = "BackupWorker";

    @SuppressWarnings("WeakerAccess")
    public BackupWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        context.startService(new Intent(context, GoogleCloudMessageIntentService.class));
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }
}
