/*
 * Binds a list of received voicemail file names to rows inflated from contact_list_vomails, and
 * gives each row a ContactDordezaViewHolder that shares this adapter's context and activity. Each
 * name is split on underscores. The second part is looked up as a contact number, and the third
 * part, with ".mp4" removed, is formatted as a timestamp.
 */
package dordeza.sts.com.dordeza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

public class ContactDordezaAdapter extends RecyclerView.Adapter<ContactDordezaViewHolder> implements Loggable {

	private Context context;
	private ArrayList<String> dordezaFiles;
	private DordezaMainActivity activity;
	
	public ContactDordezaAdapter(Context context, ArrayList<String> files, DordezaMainActivity activity) {
		this.context = context;
		this.dordezaFiles = files;
		this.activity = activity;
	}
	
	@Override
	public void onBindViewHolder(ContactDordezaViewHolder holder, int position) {
		try {
			String filePath = dordezaFiles.get(position);
			// The full name goes into filePath, which the holder reads back to play or delete the
			// file.
			holder.filePath.setText(filePath);
			// For example, "vm_5551234_1700000000.mp4" gives ["vm", "5551234", "1700000000.mp4"].
			// A name with fewer than three parts throws here or below, and the catch leaves the
			// row with only filePath updated.
			String[] fileName = filePath.split("_");
			holder.contactName.setText(DordezaUtils.getContactNameByNumber(context, fileName[1]));
			String fileNameTxt = DordezaUtils.formatTimestamp(fileName[2].toString().replace(".mp4", ""));
			holder.fileName.setText(fileNameTxt);
			
		} catch (Exception e) {
		}
	}

	@Override
	public int getItemCount() {
		// One row per entry; the list is held by reference, not copied.
		return dordezaFiles.size();
	}

	@Override
	public ContactDordezaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_vomails, parent, false);
		return new ContactDordezaViewHolder(view, context, activity);
	}

}
