/*
 * Shows UserPhotoListItem rows from a cursor as square thumbnails with rounded borders. One of
 * them can be marked selected by position and gets a colored border. The square side is fixed once
 * in the constructor from the screen width. selectImage stores the position and redraws, so each
 * bindView compares the cursor's current position with it. getSelectedPhoto maps the row at that
 * position back to an item.
 */
package ru.velronex.shobla.ui.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.velronex.shobla.R;
import ru.velronex.shobla.model.UserPhotoListItem;

public class UserPhotoItemsAdapter extends BaseOrmliteCursorAdapter<UserPhotoListItem> {

    private RelativeLayout.LayoutParams mParams;
    /**
     * Border color of the selected thumbnail.
     */
    private static int BORDER_COLOR = Color.parseColor("#7b3dd1");
    /**
     * -1 means no selection. It stores a position, not an id, so after the cursor changes it
     * refers to whatever row sits there.
     */
    private int mSelectedItemPosition = -1;

    public UserPhotoItemsAdapter(Context context, PreparedQuery<UserPhotoListItem> query) {
        super(context, null, query);
        generateLayoutParams(context);
    }

    /**
     * A third of the screen width minus twice the default padding: width 1080 with padding 16
     * gives 360 - 32 = 328 px per side.
     */
    private final void generateLayoutParams(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = dm.widthPixels / 3 - context.getResources().getDimensionPixelOffset(R.dimen.padding_default) * 2;
        mParams = new RelativeLayout.LayoutParams(w, w);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.row_user_photo_item, null, true);
        holder.mImage = (RoundedImageView) convertView.findViewById(R.id.row_user_photo_item);
        holder.mImage.setLayoutParams(mParams);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, UserPhotoListItem photoListItem) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor's current position is taken as the position of the row being bound.
        int position = getCursor().getPosition();

        if (photoListItem.square != null) {
            holder.mImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(
                    photoListItem.square,
                    holder.mImage);
        } else {
            // An empty URI makes the loader replace the image of a recycled row.
            ImageLoader.getInstance().displayImage("", holder.mImage);
        }

        if (mSelectedItemPosition == position) {
            holder.mImage.setBorderColor(BORDER_COLOR);
        } else {
            // A transparent border removes a recycled row's selection border.
            holder.mImage.setBorderColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Object getItem(int position) {
        Cursor c = (Cursor) super.getItem(position);
        UserPhotoListItem photo = null;
        try {
            // Maps the row without an object cache; any failure is printed and yields null.
            photo = mQuery.mapRow(new AndroidDatabaseResults(c, null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Moves the border to the given position and redraws.
     */
    public final void selectImage(int position) {
        mSelectedItemPosition = position;
        notifyDataSetChanged();
    }

    public final int getSelectedPosition() {
        return mSelectedItemPosition;
    }

    /**
     * Maps the row at the stored selection position through getItem.
     */
    public final UserPhotoListItem getSelectedPhoto() {
        return (UserPhotoListItem) getItem(mSelectedItemPosition);
    }

    private static class ViewHolder {
        private RoundedImageView mImage;
    }
}
