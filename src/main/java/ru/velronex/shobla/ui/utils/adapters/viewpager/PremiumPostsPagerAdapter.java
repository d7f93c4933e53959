/*
 * Shows posts from a database cursor as pager pages. swapCursor supplies the rows. Each page
 * inflates a search-row layout, maps the row at its position to a Post through the ORMLite query,
 * and fills in name, text and photo. The page's view is itself the key object returned to the
 * pager, and its tag holds the position so the shared click listener can look the post up with
 * getItem.
 */
package ru.velronex.shobla.ui.utils.adapters.viewpager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.velronex.shobla.R;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.utils.TextHelper;

public class PremiumPostsPagerAdapter extends PagerAdapter {
	private static final String BOLD_START = "<b>";
	private static final String BOLD_END = "</b>";
	private static final String DOT = ", ";

	private Context mContext;
	private Cursor mCursor;
	private PreparedQuery<Post> mQuery;
	private View.OnClickListener mClickListener;

	public PremiumPostsPagerAdapter(Context context, PreparedQuery<Post> query) {
		mContext = context;
		mQuery = query;
	}

	public final void swapCursor(Cursor c) {
		mCursor = c;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.row_search_item, null, true);
		view.setOnClickListener(mClickListener);
		view.setTag(position);

		Post p = getItem(position);
		// The HTML-escaped name is made bold, and the age is appended after a comma when present:
		// name Anna with age 25 gives <b>Anna</b>, 25. A null name becomes the text null.
		StringBuilder sb = new StringBuilder(BOLD_START).append(TextUtils.htmlEncode(String.valueOf(p.user_name))).append(BOLD_END)
				.append(TextHelper.isEmpty(p.user_age) ? "" : (DOT + p.user_age));
		TextView view_name = (TextView) view.findViewById(R.id.row_search_item_name);
		view_name.setText(Html.fromHtml(sb.toString()));

		TextView view_about = (TextView) view.findViewById(R.id.row_search_item_about);
		view_about.setText(p.body);

		ImageView view_img = (ImageView) view.findViewById(R.id.row_search_item_image);
		ImageLoader.getInstance().displayImage(p.photo_list, view_img);

		container.addView(view);
		return view;
	}

	/**
	 * Moves the cursor to pos and maps that row. Returns null when there is no cursor or when the
	 * move or the mapping throws.
	 */
	public final Post getItem(int pos) {
		Post p = null;
		if (mCursor != null) {
			try {
				mCursor.moveToPosition(pos);
				p = mQuery.mapRow(new AndroidDatabaseResults(mCursor, null));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return p;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This match works because instantiateItem returns the view itself as the key.
		return view.equals(object);
	}

	public final void setOnItemClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}
}
