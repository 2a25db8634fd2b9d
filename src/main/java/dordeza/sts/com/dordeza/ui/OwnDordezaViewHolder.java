/*
 * Holds the views of one own-greeting row and acts on files under "/Dordeza/ownvoicemail" in the
 * external music path. The adapter sets filePath to the stored name and phoneNumber to the number.
 * Play strips "enc" from the name to find the file, and the delete button passes both texts to
 * confirmDelete. After confirmation, the stored and stripped files are deleted, the number's
 * preference entries are cleared, and the activity rebuilds the private voicemail list.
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

public class OwnDordezaViewHolder extends RecyclerView.ViewHolder implements OnClickListener, Loggable{

    private static final String TAG = OwnDordezaViewHolder.class.getSimpleName(); 
	public TextView contactName, fileName, filePath, phoneNumber;
	public ImageView playButton;
	public ImageButton deleteButton;
	public Context context;
	public DordezaMainActivity activity;
	
	/**
	 * Same lookups as the received row, plus phoneNumber. An exception partway through leaves
	 * later fields null and their listeners unset.
	 */
	public OwnDordezaViewHolder(View itemView, final Context context, DordezaMainActivity activity) {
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
			phoneNumber = itemView.findViewById(R.id.vomaillist_phoneno);
			
			playButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					play();
				}
			});
			
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both texts are read at click time, so they follow whatever the adapter last
					// bound to this row.
					confirmDelete(filePath.getText().toString(), phoneNumber.getText().toString());
				}
			});
		itemView.setOnClickListener(this);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Runs on the calling thread with no existence check or download, unlike the received row, so
	 * a missing file goes straight to playVoicemail.
	 */
	public void play() {
		try {
			// Every "enc" is removed from the stored name to get the file that is played, e.g.
			// "abcenc" becomes "abc", under "/Dordeza/ownvoicemail".
			String path = DordezaUtils.getExternalMusicPath(context) + "/Dordeza/ownvoicemail" +"/"+ filePath.getText().toString().trim().replaceAll("enc", "");
			logger.debug(TAG, "Path for playing is " + path);
			DordezaUtils.playVoicemail(context, path);
		} catch (Exception e) {
			logger.error(TAG, e.toString());
		}
	}
	
	/**
	 * The dialog uses the private-voicemail message string; OK removes the files and the
	 * preferences for this number, and CANCEL only cancels.
	 */
	public void confirmDelete(final String fileName, final String number) {
		try {
			final AlertDialog aDlg = new AlertDialog.Builder(activity).create();
	    	aDlg.setTitle(context.getResources().getString(R.string.homescreen_delete_popup_title));
	    	aDlg.setMessage(context.getResources().getString(R.string.homescreen_delete_popup_message_privatvomail));
			aDlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_OK),
				new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
						// Delete the file stored under download path.
						File storedFile = new File(DordezaUtils.getExternalMusicPath(context) + "/Dordeza/ownvoicemail", "/"+ fileName);
						// Delete the file stored under download path.
						File plainFile = new File(DordezaUtils.getExternalMusicPath(context) + "/Dordeza/ownvoicemail", "/"+ fileName.replaceAll("enc", ""));
						// Both files are deleted only when the stored name exists. When the name
						// holds no "enc", plainFile is the same file, so the second delete finds
						// nothing left.
						if (storedFile.exists()) {
							storedFile.delete();
							plainFile.delete();
							logger.debug(TAG, "Dordeza deleted as " + fileName);
						}
						// Unlike the received row, the preference entries are cleared even when
						// the file is already gone. For number "5551234", the entry is removed
						// from "dordeza_ownvoicemails" and "localpath_5551234" is cleared.
						DordezaUtils.removePref(context, "dordeza_ownvoicemails", number);
						DordezaUtils.clearPrefs(context, "localpath_" + number);
						// The list is rebuilt only after the preferences change, so it no longer
						// shows this number.
						activity.setupPrivateVoMailsList();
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
	 * A tap on the row plays the greeting, the same as the play button.
	 */
	@Override
	public void onClick(View v) {
		play();
	}
}
