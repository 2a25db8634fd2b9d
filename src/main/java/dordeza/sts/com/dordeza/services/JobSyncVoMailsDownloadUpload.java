/*
 * Runs the voicemail upload/download sync as a scheduled JobService. onStartJob starts a thread
 * that calls syncUploadsDownloads. That method runs DordezaUtils.syncUploadsDownloads only when
 * the "syncuploadsdownloads" check reports a sync due, then reports the outcome through
 * jobFinished.
 */
package dordeza.sts.com.dordeza.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.logging.Loggable;

public class JobSyncVoMailsDownloadUpload extends JobService implements Loggable {

    private static final String logTag = JobSyncVoMailsDownloadUpload.class.getSimpleName();

    public void syncUploadsDownloads(JobParameters params) {
        // Stays true when the sync is not due or throws, so those runs end without a retry.
        boolean synced = true;
        try {
            // 15 is the interval in minutes that is handed to isSyncDue for this key.
            if (DordezaUtils.isSyncDue(getApplicationContext(), "syncuploadsdownloads", 15)) {
                synced = DordezaUtils.syncUploadsDownloads(getApplicationContext());
            }
        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }
        // Only a failed sync asks for a retry; a skipped or done one ends the job.
        jobFinished(params, !synced);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        logger.info(logTag, "Upload Download Sync JOB Start: " + params.getJobId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncUploadsDownloads(params);
            }
        }).start();
        // true keeps the job open until the worker thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped by the system is not rescheduled.
        return false;
    }
}
