/*
 * Supplies one ViewPager page per drawable resource id, each page being an inflated pager_item
 * with its image set. The page object returned to the pager is the inflated view itself, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package dordeza.sts.com.dordeza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import dordeza.sts.com.dordeza.R;

public class ImagePagerAdapter extends PagerAdapter {
	private Context context;
	private int[] imageResIds;
	LayoutInflater inflater;
	
	public ImagePagerAdapter(Context context, int[] imageResIds) {
		this.context = context;
		// The inflater is fetched once here and reused for every page.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageResIds = imageResIds;
	}

	@Override
	public int getCount() {
		return imageResIds.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.pager_item, container, false);
		ImageView imageView = itemView.findViewById(R.id.imageView);
		// If setting the image or adding the view throws, the view is still returned but is never
		// attached to the container.
		try {

			imageView.setImageResource(imageResIds[position]);
			container.addView(itemView);
		} catch (Exception e) {
		}
		return itemView;

	}

	@Override 
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the view itself as the key.
		return view == object;
	}
	
}
