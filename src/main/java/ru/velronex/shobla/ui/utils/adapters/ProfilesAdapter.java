/*
 * Shows Companion rows from a database cursor as search results. Each result shows a bold, escaped
 * name with an optional age, the about text, and an image from the companion's photo. The image
 * height is fixed once in the constructor: a quarter of the screen height left below the status
 * bar. getItem turns the cursor row at a position into a Companion, or into null when mapping
 * fails.
 */
package ru.velronex.shobla.ui.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.velronex.shobla.R;
import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;

public class ProfilesAdapter extends BaseOrmliteCursorAdapter<Companion> {

    private final static String BOLD_START = "<b>";
    private final static String BOLD_END = "</b>";
    private final static String DOT = ", ";
    /**
     * A single params object is set on the image of every row, so changing it affects all rows.
     */
    private RelativeLayout.LayoutParams mParams;

    public ProfilesAdapter(Context context, PreparedQuery<Companion> query) {
        super(context, null, query);
        generateLayoutParams(context);
    }

    /**
     * Example: screen height 1920 and status bar 75 give (1920 - 75) / 4 = 461 px with integer
     * division, at full row width.
     */
    private final void generateLayoutParams(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int h = (dm.heightPixels - Utils.getStatusBarHeight(context)) / 4;
        mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.row_search_item, null, true);
        holder.mName = (TextView) convertView.findViewById(R.id.row_search_item_name);
        holder.mAbout = (TextView) convertView.findViewById(R.id.row_search_item_about);
        holder.mImage = (ImageView) convertView.findViewById(R.id.row_search_item_image);
        holder.mImage.setLayoutParams(mParams);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Companion companion) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Same format as the dialog rows: "<b>name</b>, age", with markup in the name escaped and
        // the age part dropped when empty.
        StringBuffer nameWithAge = new StringBuffer();
        nameWithAge.append(BOLD_START);
        nameWithAge.append(TextUtils.htmlEncode(String.valueOf(companion.name)));
        nameWithAge.append(BOLD_END);
        nameWithAge.append(TextHelper.isEmpty(companion.age) ? "" : (DOT + companion.age));
        holder.mName.setText(Html.fromHtml(nameWithAge.toString()));
        holder.mAbout.setText(companion.about);
        // Without a photo, an empty URI makes the loader replace the image of a recycled row
        // instead of leaving a stale one.
        if (companion.photo != null) {
            ImageLoader.getInstance().displayImage(companion.photo.list, holder.mImage);
        } else {
            ImageLoader.getInstance().displayImage("", holder.mImage);
        }
    }

    @Override
    public Object getItem(int position) {
        // Maps the row without an object cache; any failure is printed and yields null.
        Cursor c = (Cursor) super.getItem(position);
        Companion obj = null;
        try {
            obj = mQuery.mapRow(new AndroidDatabaseResults(c, null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return obj;
    }

    private static class ViewHolder {
        private TextView mName;
        private TextView mAbout;
        private ImageView mImage;
    }
}
