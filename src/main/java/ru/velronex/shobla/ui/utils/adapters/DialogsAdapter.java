/*
 * Shows a list of conversations from a database cursor. Each row shows the companion's bold name
 * and age, the last message body (blank when the dialog is hidden), an avatar, and the companion's
 * city found by reverse geocoding. swapCursor resets mLocations with a pending entry for every
 * companion in the new cursor and registers mGeocodeListener. bindView then either shows a stored
 * city or asks the location helper for one. The listener stores each answer and posts a list
 * refresh through the last bound row. A row stays highlighted while its dialog is new and its id
 * has not been passed to setWatched.
 */
package ru.velronex.shobla.ui.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.TextHelper;

public class DialogsAdapter extends BaseOrmliteCursorAdapter<Dialog> {

    private final static String BOLD_START = "<b>";
    private final static String BOLD_END = "</b>";
    private final static String DOT = ", ";
    /**
     * Ids passed to setWatched; a row whose dialog id is here loses the highlight even while
     * is_new stays true. Duplicates may be added, and contains scans every entry.
     */
    private ArrayList<Long> mWatchedDialogs = new ArrayList<Long>();
    /**
     * Maps companion id to city text. "" means pending and is written by initLocations. Geocode
     * results are stored only over an empty value.
     */
    private HashMap<Long, String> mLocations = new HashMap<Long, String>();
    /**
     * Accepts an answer only for a companion in the current map whose entry is still pending, so
     * answers for companions from an older cursor and repeat answers are dropped. The null check
     * covers answers that arrive after onDestroy.
     */
    private LocationHelper.GeocodeCompleteListener mGeocodeListener = new LocationHelper.GeocodeCompleteListener() {
        @Override
        public void onGeocodeComplete(long id, String text) {
            if (mLocations != null
                    && mLocations.containsKey(id)
                    && TextHelper.isEmpty(mLocations.get(id))) {
                if (TextHelper.isEmpty(text)) {
                    // An empty answer is stored as a single space, so the entry no longer equals
                    // the pending "" value.
                    mLocations.put(id, " ");
                } else {
                    mLocations.put(id, text);
                }
                notifyView();
            }
        }

        private final void notifyView() {
            if (mViewToNotify != null) {
                // View.post runs the refresh on the UI thread, whichever thread delivered the
                // callback. If no row has been bound yet, the first bind reads the stored text.
                mViewToNotify.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };
    /**
     * Highlight color for new, unwatched dialogs, read once from resources in the constructor.
     */
    private int mNewColor;
    private View mViewToNotify;

    public DialogsAdapter(Context context, PreparedQuery<Dialog> query) {
        super(context, null, query);
        mNewColor = context.getResources().getColor(R.color.color_pulltorefresh_theme);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.row_dialog, null, true);
        holder.mName = (TextView) convertView.findViewById(R.id.row_dialog_name);
        holder.mBody = (TextView) convertView.findViewById(R.id.row_dialog_body);
        holder.mCity = (TextView) convertView.findViewById(R.id.row_dialog_city);
        holder.mImage = (ImageView) convertView.findViewById(R.id.row_dialog_avatar);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Dialog dialog) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The last bound row only serves as a handle for posting refreshes from geocode callbacks.
        // It is set before a lookup starts, so an early answer still has a row to post to.
        mViewToNotify = view;
        if (dialog.is_new && !mWatchedDialogs.contains(dialog.id)) {
            view.setBackgroundColor(mNewColor);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        // Builds "<b>name</b>, age" as HTML with the name escaped, so markup characters in a name
        // show as text. For example, Ann aged 25 gives "<b>Ann</b>, 25", and with no age only the
        // bold name remains; a null name becomes the text "null".
        StringBuffer nameWithAge = new StringBuffer();
        nameWithAge.append(BOLD_START);
        nameWithAge.append(TextUtils.htmlEncode(String.valueOf(dialog.companion_name)));
        nameWithAge.append(BOLD_END);
        nameWithAge.append(TextHelper.isEmpty(dialog.companion_age) ? "" : (DOT + dialog.companion_age));
        // mLocations is null only after onDestroy.
        if (mLocations != null) {
            String location = mLocations.get(dialog.companion_id);
            if (!TextHelper.isEmpty(location)) {
                holder.mCity.setText(location);
            } else {
                // Coordinates 0,0 count as no location and get the " " entry without a lookup;
                // otherwise the city arrives later through mGeocodeListener.
                if (dialog.companion_latitude != 0 || dialog.companion_longitude != 0) {
                    ShoblaApplication.getInstance().getLocationHelper().geocodeLocation(
                            dialog.companion_id,
                            dialog.companion_latitude,
                            dialog.companion_longitude);
                } else {
                    mLocations.put(dialog.companion_id, " ");
                }
                // Blanked while pending so a recycled row doesn't keep another companion's city.
                holder.mCity.setText("");
            }
        } else {
            holder.mCity.setText("");
        }
        holder.mName.setText(Html.fromHtml(nameWithAge.toString()));
        if (dialog.is_hidden) {
            holder.mBody.setText("");
        } else {
            holder.mBody.setText(dialog.body);
        }
        ImageLoader.getInstance().displayImage(dialog.companion_photo, holder.mImage);
    }

    @Override
    public Object getItem(int position) {
        // Maps the raw cursor row at this position into a Dialog through the query's mapRow, using
        // the inherited mCache; any failure is printed and yields null.
        Cursor c = (Cursor) super.getItem(position);
        Dialog obj = null;
        try {
            obj = mQuery.mapRow(new AndroidDatabaseResults(c, mCache));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor c = super.swapCursor(cursor);
        // Runs after the swap because initLocations reads getCount and getItem from the new cursor.
        initLocations();
        ShoblaApplication.getInstance().getLocationHelper().addGeocodeListener(mGeocodeListener);
        return c;
    }

    /**
     * Rebuilds the map with a pending "" entry for each companion in the current cursor, so
     * earlier cities are discarded. Several dialogs with one companion share one entry. When the
     * cursor is empty the map is left as it was.
     */
    private final void initLocations() {
        if (!isEmpty()) {
            mLocations.clear();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                Dialog dialog = (Dialog) getItem(i);
                mLocations.put(dialog.companion_id, "");
            }
        }
    }

    /**
     * Marks a dialog as seen and redraws so its row loses the highlight.
     */
    public final void setWatched(long id) {
        mWatchedDialogs.add(id);
        notifyDataSetChanged();
    }

    /**
     * Removes the listener from the location helper, then clears and releases the shared maps and
     * the notify row.
     */
    public final void onDestroy() {
        ShoblaApplication.getInstance().getLocationHelper().removeGeocodeListener(mGeocodeListener);
        mGeocodeListener = null;
        mLocations.clear();
        mWatchedDialogs.clear();
        mWatchedDialogs = null;
        mLocations = null;
        mViewToNotify = null;
    }

    private static class ViewHolder {
        private TextView mName;
        private TextView mBody;
        private ImageView mImage;
        private TextView mCity;
    }
}
