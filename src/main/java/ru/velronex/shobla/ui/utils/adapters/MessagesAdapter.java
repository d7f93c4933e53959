/*
 * Holds chat messages in memory and draws each one as an outgoing or incoming row, chosen by
 * Message.isMyMessage. getView reuses a recycled row only when its holder subclass matches the
 * needed direction; otherwise it inflates a new row. Within a run of same-direction messages, the
 * avatar shows only on the first and the time only on the last. addMessage appends at the bottom,
 * addMessages inserts a batch at the top, and getLastIncomingMessage scans from the bottom.
 */
package ru.velronex.shobla.ui.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.model.Message;

public class MessagesAdapter extends BaseAdapter {

    private final static int TYPE_INCOMING = 0;
    private final static int TYPE_OUTCOMING = 1;
    /**
     * Display order, top to bottom; positions index this list directly.
     */
    private ArrayList<Message> mMessages = new ArrayList<Message>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The view type count is left at the BaseAdapter default of one, so a recycled row of the
        // other direction can arrive here. The holder's class tells which layout it has.
        if (getItemViewType(position) == TYPE_OUTCOMING) {
            if (convertView == null) {
                convertView = getOutcomingView(parent.getContext());
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder instanceof IncomingViewHolder) {
                    convertView = getOutcomingView(parent.getContext());
                    holder = (ViewHolder) convertView.getTag();
                }
            }
        } else {
            if (convertView == null) {
                convertView = getIncomingView(parent.getContext());
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder instanceof OutcomingViewHolder) {
                    convertView = getIncomingView(parent.getContext());
                    holder = (ViewHolder) convertView.getTag();
                }
            }
        }

        Message object = mMessages.get(position);
        holder.mBody.setText(object.body);
        // Runs after the holder matches this position, since both helpers compare the types of
        // neighbouring messages.
        collapseMessages(holder, position);
        manageTimeVisibility(holder, position);
        ImageLoader.getInstance().displayImage(object.from_photo, holder.mImage);
        holder.mTime.setText(object.created_at);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        Message object = getItem(position);
        if (object.isMyMessage()) {
            return TYPE_OUTCOMING;
        }
        return TYPE_INCOMING;
    }

    private final View getOutcomingView(Context context) {
        ViewHolder holder = new OutcomingViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.row_message_outcoming, null, true);

        holder.mBody = (TextView) convertView.findViewById(R.id.row_message_body);
        holder.mImage = (ImageView) convertView.findViewById(R.id.row_message_avatar);
        holder.mTime = (TextView) convertView.findViewById(R.id.row_message_time);
        convertView.setTag(holder);
        return convertView;
    }

    private final View getIncomingView(Context context) {
        ViewHolder holder = new IncomingViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.row_message_incoming, null, true);

        holder.mBody = (TextView) convertView.findViewById(R.id.row_message_body);
        holder.mImage = (ImageView) convertView.findViewById(R.id.row_message_avatar);
        holder.mTime = (TextView) convertView.findViewById(R.id.row_message_time);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Example: types in, in, out give avatars visible, invisible, visible. INVISIBLE keeps the
     * avatar's space, so bubbles in a run stay aligned.
     */
    private final void collapseMessages(ViewHolder holder, int position) {
        if (position == 0) {
            holder.mImage.setVisibility(View.VISIBLE);
        } else {
            int current = getItemViewType(position);
            int prev = getItemViewType(position - 1);

            if (prev == current) {
                holder.mImage.setVisibility(View.INVISIBLE);
            } else {
                holder.mImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: types in, in, out give time gone, visible, visible. GONE frees the space, and the
     * last row always shows its time.
     */
    private final void manageTimeVisibility(ViewHolder holder, int position) {
        if (position == getCount() - 1) {
            holder.mTime.setVisibility(View.VISIBLE);
        } else {
            int current = getItemViewType(position);
            int next = getItemViewType(position + 1);

            if (next == current) {
                holder.mTime.setVisibility(View.GONE);
            } else {
                holder.mTime.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    public final void addMessage(Message m) {
        mMessages.add(m);
        notifyDataSetChanged();
    }

    /**
     * The batch keeps its own order ahead of the existing entries: [c, d] plus [a, b] gives [a, b,
     * c, d].
     */
    public final void addMessages(List<Message> l) {
        mMessages.addAll(0, l);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it trigger no redraw.
     */
    public final List<Message> getMessages() {
        return mMessages;
    }

    public final void clear() {
        if (mMessages != null) {
            mMessages.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Walks from the newest message back and returns the first that is not the user's own, or null
     * when there is none or the list is empty.
     */
    public final Message getLastIncomingMessage() {
        int count = getCount();

        for (int i = count - 1; i >= 0; i--) {
            Message m = mMessages.get(i);

            if (!m.isMyMessage()) {
                return m;
            }
        }

        return null;
    }

    private static class ViewHolder {
        private TextView mBody;
        private TextView mTime;
        private ImageView mImage;
    }

    /**
     * Empty subclasses only record which layout a row was inflated from.
     */
    private static class IncomingViewHolder extends ViewHolder {
    }

    private static class OutcomingViewHolder extends ViewHolder {
    }
}
