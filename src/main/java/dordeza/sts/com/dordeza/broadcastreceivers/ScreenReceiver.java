/*
 * On a screen-on broadcast, stops and then restarts the contacts sync service and the voicemail
 * download/upload service, one after the other; other actions are only logged. Any exception, such
 * as a null action, is logged instead of propagating.
 */
package dordeza.sts.com.dordeza.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.SyncVoMailsDownloadUpload;
import dordeza.sts.com.dordeza.services.SyncDordezaContactsService;

public class ScreenReceiver extends BroadcastReceiver implements Loggable {
    private static String logTag = ScreenReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent pIntent) {
        try {

	        logger.info(logTag, "Screen intent is " + pIntent.getAction());
	        if (pIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

		        // Each service is stopped before its start command, and a new Intent is built for
		        // each call.
		        Intent intent1 = new Intent(context,SyncDordezaContactsService.class);
		        context.stopService(intent1);
		        intent1 = new Intent(context, SyncDordezaContactsService.class);
		        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		        context.startService(intent1);

		        intent1 = new Intent(context, SyncVoMailsDownloadUpload.class);
		        context.stopService(intent1);
		        intent1 = new Intent(context, SyncVoMailsDownloadUpload.class);
		        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		        context.startService(intent1);

	        }
        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }
    }
}
