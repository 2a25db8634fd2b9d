/*
 * Runs the contacts sync as a scheduled JobService. onStartJob hands the work to a new thread,
 * which reads the configured interval and then calls syncContacts. syncContacts passes the phone's
 * contacts to DordezaUtils.syncContacts only when a sync is due and the contacts terms were
 * accepted, then closes the job with jobFinished.
 */
package dordeza.sts.com.dordeza.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.logging.Loggable;

public class JobSyncDordezaContactsService extends JobService implements Loggable {

    private static final String logTag = JobSyncDordezaContactsService.class.getSimpleName();

    /**
     * Interval in minutes (1440 is one day). It holds only until onStartJob's thread replaces it
     * with the configured value.
     */
    public int syncIntervalMinutes = 1440;

    public void syncContacts(JobParameters params) {
        // Starts true, so a run that is not due, has no acceptance or throws finishes without a
        // retry. Only a false result from DordezaUtils.syncContacts makes it false.
        boolean synced = true;
        try {
            if (DordezaUtils.isSyncDue(getApplicationContext(), "synccontacts", syncIntervalMinutes)) {
                String contactEULA = DordezaUtils.getSetting(getApplicationContext(), "contactseulaaccepted");

                // Any value other than "true", in any letter case, skips the sync.
                if (contactEULA.equalsIgnoreCase("true")) {
                    synced = DordezaUtils.syncContacts(getApplicationContext(), DordezaUtils.getContactsWithPhones(getApplicationContext()));
                }
            }
        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }
        // Only a failed sync asks for a retry; a skipped or done one ends the job.
        jobFinished(params, !synced);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        logger.info(logTag, "Contacts Sync JOB Start: " + params.getJobId());
        new Thread(new Runnable() {
             @Override
             public void run() {
                 syncIntervalMinutes = DordezaUtils.getSyncContactsTime(getApplicationContext());
                 syncContacts(params);
                }
        }).start();
        // Returning true keeps the job open while the thread works, until syncContacts calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is not rescheduled from here.
        return false;
    }
}
