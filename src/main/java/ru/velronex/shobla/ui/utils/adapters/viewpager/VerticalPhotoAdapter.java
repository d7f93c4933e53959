/*
 * Adapts a list of user photos for a list-style view in which each cell takes the parent's full
 * width and height, so one photo fills the view at a time. setPhotos replaces the list with the
 * current photo moved to the front. getView loads each item's main image into a reused or new
 * centre-cropped ImageView.
 */
package ru.velronex.shobla.ui.utils.adapters.viewpager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.velronex.shobla.model.UserPhotoListItem;

public class VerticalPhotoAdapter extends BaseAdapter {

	private ArrayList<UserPhotoListItem> mPhotos;

	public VerticalPhotoAdapter() {
		mPhotos = new ArrayList<UserPhotoListItem>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = new ImageView(parent.getContext());
			((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		UserPhotoListItem item = mPhotos.get(position);
		// Each bind copies the parent's current size into the cell; before layout both values are
		// 0.
		AbsListView.LayoutParams params = getParams(parent);

		view.setLayoutParams(params);
		ImageLoader.getInstance().displayImage(item.main, (ImageView) view);
		return view;
	}

	private final AbsListView.LayoutParams getParams(View parent) {
		return new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight());
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos == null || mPhotos.size() <= position ? null : mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final void setPhotos(ArrayList<UserPhotoListItem> photos) {
		if (photos != null) {

			sortPhotos(photos);

			mPhotos.clear();
			mPhotos.addAll(photos);
			notifyDataSetChanged();
		}
	}

	// ставит сразу текущую фотку в начало списка
	private final void sortPhotos(ArrayList<UserPhotoListItem> photos) {
		// Moves the first photo marked current to index 0, so [A, B*, C] becomes [B, A, C].
		// Breaking right after the change keeps the loop from iterating over a list it has just
		// modified.
		for (UserPhotoListItem pht : photos) {
			if (pht.is_current) {
				photos.remove(pht);
				photos.add(0, pht);
				break;
			}
		}
	}
}
