/*
 * Shows the current user's conversation list from the local database through a cursor loader,
 * while a background service fetches the list again from the server. loadData is the one entry
 * point: it puts the EmptyListHelper into its loading state, builds the DialogsAdapter once,
 * restarts the cursor named by getCursorId, then calls loadFromServer. onCreateLoader supplies the
 * loader that runs getQuery, so the list shows whatever Dialog rows are stored. Tapping a row
 * marks it watched and opens ChatContainerActivity with that dialog's bundle. The retry buttons
 * and three dialog events all lead back to loadData(false).
 */
package ru.velronex.shobla.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.stmt.PreparedQuery;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.DialogsServerResponse;
import ru.velronex.shobla.ui.TrackedListFragment;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;
import ru.velronex.shobla.ui.utils.EmptyListHelper;
import ru.velronex.shobla.ui.utils.adapters.DialogsAdapter;
import ru.velronex.shobla.utils.db.Cursorable;
import ru.velronex.shobla.utils.db.CursorsConstants;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.db.orm.AndroidBaseDaoImpl;
import ru.velronex.shobla.utils.db.orm.OrmliteCursorLoader;
import ru.velronex.shobla.utils.events.ClearDialogHistoryEvent;
import ru.velronex.shobla.utils.events.DeleteDialogEvent;
import ru.velronex.shobla.utils.events.NewDialogEvent;
import ru.velronex.shobla.utils.internet.BackgroundService;

public class DialogsFragment extends TrackedListFragment implements Cursorable<Dialog> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dialogs, null, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe layout reports pull gestures to this fragment's refresh listener.
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(this);

        mListView = (ListView) view.findViewById(android.R.id.list);
        // Only top padding is set, two default paddings high, so the first row sits below the top
        // edge.
        mListView.setPadding(0,
                getAppResources().getDimensionPixelSize(R.dimen.padding_default_x2),
                0,
                0);
        // The transparent cache hint and the zero divider height leave all spacing between rows to
        // the row layouts.
        mListView.setCacheColorHint(Color.TRANSPARENT);
        ((ListView)mListView).setDividerHeight(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is marked watched and the list redrawn before the chat opens, so the
                // row's watched state is already drawn on return.
                Dialog item = (Dialog) mAdapter.getItem(position);
                ((DialogsAdapter) mAdapter).setWatched(item.id);
                mAdapter.notifyDataSetChanged();
                Intent intent = new Intent(getActivity(), ChatContainerActivity.class);
                // The chat screen receives, as intent extras, every field that Dialog.toBundle
                // writes.
                intent.putExtras(item.toBundle());
                startActivity(intent);
            }
        });

        // The helper wraps the swipe layout and takes this fragment for both listeners it needs.
        // The empty text is hidden, both buttons share one label and background, and animation is
        // off.
        mHelper = new EmptyListHelper(mPullToRefreshView, this, this);
        mHelper.setEmptyFeedTextVisibility(View.GONE);
        mHelper.setEmptyFeedButtonText(R.string.global_empty_feed_text_empty);
        mHelper.setInternetButtonText(R.string.global_empty_feed_text_empty);
        mHelper.setEmptyFeedButtonBackground(R.drawable.dialogs_btn_reload);
        mHelper.setInternetButtonBackground(R.drawable.dialogs_btn_reload);
        mHelper.setAnimationEnabled(false);

        // The first load passes false, so the loader view shows until data arrives.
        loadData(false);
    }

    @Override
    protected void loadData(boolean refreshed) {
        // A pull-to-refresh passes true and keeps the current list on screen. Every other caller
        // passes false, which swaps in the loader view and flags a first launch.
        if(!refreshed) {
            mHelper.showView(EmptyListHelper.VIEW_LOADER);
            mHelper.setIsFirstLaunch(true);
        }

        // Reset before each new server request, so the pending state starts over.
        mWasrequestCompleted = false;

        // The adapter is built once per fragment from getQuery and reused. Later loads only
        // restart the cursor and repeat the request.
        if(mAdapter == null) {
            mListView.setAdapter(mAdapter = new DialogsAdapter(ShoblaApplication.getInstance(), getQuery()));
            mAdapter.setCacheType(ShoblaApplication.getInstance().getDb().getCache());
        }

        // The cursor restarts before the server request, so rows already stored are shown without
        // waiting for the network.
        startCursor(getCursorId(), DialogsFragment.class.getName());
        loadFromServer();
    }

    @Override
    public PreparedQuery<Dialog> getQuery(String... value) {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        PreparedQuery<Dialog> query = null;
        try {
            query = db.getDao(Dialog.class).queryBuilder().prepare();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return query;
    }

    @Override
    protected void loadFromServer() {
        // Asks BackgroundService to fetch getRequestPath. It passes the response class name to
        // parse into and a clear_db flag set to true.
        Intent intent = new Intent(getActivity(), BackgroundService.class);
        intent.putExtra("clear_db", true);
        intent.putExtra("server_url", getRequestPath());
        intent.putExtra("class", DialogsServerResponse.class.getName());
        ShoblaApplication.getInstance().startService(intent);
    }

    @Override
    protected int getCursorId() {
        return CursorsConstants.CURSOR_DIALOGS;
    }

    @Override
	protected String getRequestPath() {
        // The path carries the current user's access token as a query parameter, so a signed-in
        // user is required here.
        User user = ShoblaApplication.getInstance().getCurrentUser();
		return "https://api.example/api/private_messages/companions?access_token=" + user.access_token;
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a loader for Dialog rows over the same query getQuery returns. The DAO is an
        // anonymous AndroidBaseDaoImpl subclass on the database helper's connection source. On any
        // failure the error is printed and null is returned.
        OrmliteCursorLoader<Dialog, Long> ret = null;
        try {
            DbHelper db = ShoblaApplication.getInstance().getDb();
            ret =
                    new OrmliteCursorLoader<Dialog, Long>(ShoblaApplication.getInstance(),
                            new AndroidBaseDaoImpl<Dialog, Long>(db.getConnectionSource(),
                                    Dialog.class) {
                            },
                            getQuery());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both android.R.id.button1 and button2 reload fully, with the loader view shown
            // again.
            case android.R.id.button1:
            case android.R.id.button2:
                loadData(false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        ((DialogsAdapter)mAdapter).onDestroy();
        // The adapter is shut down first, then the superclass runs its own teardown.
        super.onDestroy();
    }

    /**
     * A new, cleared or deleted dialog each triggers the same full reload as the first load,
     * loader view included.
     */
    public final void onEvent(NewDialogEvent event) {
        loadData(false);
    }

    public final void onEvent(ClearDialogHistoryEvent event) {
        loadData(false);
    }

    public final void onEvent(DeleteDialogEvent event) {
        loadData(false);
    }

    @Override
    public String getTitleForAnalytics() {
        return getAppResources().getString(R.string.analytics_screen_dialogs);
    }
}
