/*
 * Binds a list of the user's own greeting file names to rows of the same contact_list_vomails
 * layout, each row held by an OwnDordezaViewHolder. Each name is split on underscores. The first
 * part is treated as a phone number, shown as-is and looked up as a contact name, and the second
 * part goes into filePath for the holder to play and delete.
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

public class OwnDordezaAdapter extends RecyclerView.Adapter<OwnDordezaViewHolder> implements Loggable {

	private Context context;
	private ArrayList<String> dordezaFiles;
	private DordezaMainActivity activity;
	
	public OwnDordezaAdapter(Context context, ArrayList<String> files, DordezaMainActivity activity) {
		this.context = context;
		this.dordezaFiles = files;
		this.activity = activity;
	}
	
	@Override
	public void onBindViewHolder(OwnDordezaViewHolder holder, int position) {
		try {
			String filePath = dordezaFiles.get(position);
			// For example, "5551234_abcenc" gives the number "5551234", the filePath "abcenc", and
			// the title of the looked-up name plus "'s Greeting".
			String[] fileName = filePath.split("_");
			// A name with no underscore throws here before any text is set, so a recycled row
			// keeps its previous texts.
			holder.filePath.setText(fileName[1]);
			String contactName = DordezaUtils.getContactNameByNumber(context, fileName[0])+ "'s Greeting";
			holder.contactName.setText(contactName);
			holder.phoneNumber.setText(fileName[0]);
			holder.fileName.setText(fileName[0] + " Personal DordeZa Greeting");
		} catch (Exception e) {
		}
	}

	@Override
	public int getItemCount() {
		return dordezaFiles.size();
	}

	@Override
	public OwnDordezaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_vomails, parent, false);
		return new OwnDordezaViewHolder(view, context, activity);
	}

}
