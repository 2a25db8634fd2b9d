package dordeza.sts.com.dordeza.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.logging.Loggable;

public class JobSyncVoMailsDownloadUpload extends JobService implements Loggable {

    private static final String logTag = JobSyncVoMailsDownloadUpload.class.getSimpleName();

    public void syncUploadsDownloads(JobParameters params) {
        try {
            if (DordezaUtils.isSyncDue(getApplicationContext(), "syncuploadsdownloads", 15)) {
                boolean synced = DordezaUtils.syncUploadsDownloads(getApplicationContext());
                if (synced) jobFinished(params, true);
            }
        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }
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
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
