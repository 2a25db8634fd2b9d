/*
 * Holds the views of one received voicemail row and handles its play and delete actions. The
 * filePath text set by the adapter is the row's only link to its file: play and isDownloaded read
 * it back, and the delete button passes it to confirmDelete. Playing runs on a new thread, where
 * isDownloaded checks for the file and asks DordezaUtils to fetch it if it is absent. Deleting
 * goes through a confirmation dialog that removes the file and its preference entry, then asks the
 * activity to rebuild the list.
 */
package dordeza.sts.com.dordeza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Row for one received voicemail; the file name held in filePath is resolved under the music path
 * plus "/Dordeza/received" for both playing and deleting.
 */
public class ContactDordezaViewHolder extends RecyclerView.ViewHolder implements OnClickListener, Loggable{

    private static final String TAG = ContactDordezaViewHolder.class.getSimpleName(); 
	public TextView contactName, fileName, filePath;
	public ImageView playButton;
	public ImageButton deleteButton;
	public Context context;
	public DordezaMainActivity activity;
	
	/**
	 * Views are looked up once per holder. If any lookup or listener setup throws, the empty catch
	 * leaves the fields after that point null and their listeners unset.
	 */
	public ContactDordezaViewHolder(View itemView, final Context context, DordezaMainActivity activity) {
		super(itemView);
		try {
			this.context = context;
			this.activity = activity;
			ImageView contactImage = itemView.findViewById(R.id.vomaillist_contactImage);
			contactName = itemView.findViewById(R.id.vomaillist_contactname);
			fileName = itemView.findViewById(R.id.vomaillist_filename);
			filePath = itemView.findViewById(R.id.vomaillist_filepath);
			playButton = itemView.findViewById(R.id.vomaillist_playbutton);
			deleteButton = itemView.findViewById(R.id.vomaillist_imagebutton);
			playButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					play();
				}
			});
			
			// The text is read when the button is clicked, not when the holder is built, so a
			// recycled row deletes whatever name it is currently bound to.
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmDelete(filePath.getText().toString());
				}
			});
		// A tap anywhere on the row goes to onClick below, which plays just like the play button.
		itemView.setOnClickListener(this);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Returns true only when the file is already on disk. Otherwise it requests a download,
	 * passing an empty third argument, and returns false. An exception is logged and also yields
	 * false.
	 */
	public boolean isDownloaded() {
		boolean exists = false;
		try {
			File voiceMail = new File(DordezaUtils.getExternalMusicPath(context) + "/Dordeza/received" +"/"+ filePath.getText().toString().trim());
			if (voiceMail.exists()) {
				exists = true;
			} else {
				DordezaUtils.downloadReceivedVoicemail(context, filePath.getText().toString().trim(), "");
				exists = false;
			}
		} catch (Exception e) {
			logger.error(TAG, e.toString());
		}
		return exists;
	}
	
	public void play() {
		try {
			// The path is built on the calling thread from the current filePath text, so the
			// background thread uses the name as it was at the moment of the click.
			final String path = DordezaUtils.getExternalMusicPath(context) + "/Dordeza/received" +"/"+ filePath.getText().toString().trim();
			logger.debug(TAG, "dordeza to be played is " + path);
			// Off the main thread, isDownloaded downloads a missing file before it returns; the
			// file is played only once it is on disk.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// When isDownloaded returns false after requesting the download, the second
					// check on the same path still lets playback start if the file is now present.
					if(isDownloaded() || new File(path).exists()) {
						// playVoicemail is called from this background thread, not the main
						// thread.
						DordezaUtils.playVoicemail(context, path);
					}
				}
			}).start();
		} catch (Exception e) {
			logger.error(TAG, e.toString());
		}
	}
	
	/**
	 * The dialog is built on the activity, not on the stored context. OK deletes the named file
	 * under "/Dordeza/received", and CANCEL only cancels the dialog.
	 */
	public void confirmDelete(final String fileName) {
		try {
			final AlertDialog aDlg = new AlertDialog.Builder(activity).create();
	    	aDlg.setTitle(context.getResources().getString(R.string.homescreen_delete_popup_title));
	    	aDlg.setMessage(context.getResources().getString(R.string.homescreen_delete_popup_message));
			aDlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_OK),
				new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
						// Delete the file stored under download path.
						File f = new File(DordezaUtils.getExternalMusicPath(context) + "/Dordeza/received", "/"+ fileName);
						// The file is deleted and the "dordeza_fcmmessages" entry for this name
						// removed only when the file exists, and the list is rebuilt after both.
						if (f.exists()) {
							f.delete();
							logger.debug(TAG, "Dordeza deleted as " + fileName);
							DordezaUtils.removePref(context, "dordeza_fcmmessages", fileName);
							activity.setupDownloadsList();
						}
				   } });
			
			aDlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_CANCEL),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	aDlg.cancel();
				    } });
		
			aDlg.show();
		} catch (Exception e) {
			logger.error(TAG, e.toString());
		}
		
    }

	/**
	 * Row taps and the play button share this one path into play.
	 */
	@Override
	public void onClick(View v) {
		play();
	}
}
