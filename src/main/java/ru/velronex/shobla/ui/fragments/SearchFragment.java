/*
 * Shows a search screen: a list of user profiles read from a local database table, with a pager of
 * premium posts above it, and starts paid actions for adding a post or raising a profile. loadData
 * and loadPremiumData first show whatever rows are cached, then start BackgroundService with the
 * filter and search text as parameters. The service's completion event comes back through
 * handleFeedLoadEvent, which matches it by URL and restarts the matching cursor loader;
 * onLoadFinished then swaps the new cursor into the list adapter or the pager adapter. A paid
 * action goes through four steps in order: create an order on the server, run the Google Play
 * purchase flow with the order key, verify the purchase on the server, then consume it and delete
 * the saved order.
 */
package ru.velronex.shobla.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.LastSearchRequest;
import ru.velronex.shobla.model.Order;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.PostsServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.SearchedUsersServerResponse;
import ru.velronex.shobla.ui.TrackedListFragment;
import ru.velronex.shobla.ui.utils.EmptyListHelper;
import ru.velronex.shobla.ui.utils.PremiumBlockScroller;
import ru.velronex.shobla.ui.utils.adapters.ProfilesAdapter;
import ru.velronex.shobla.ui.utils.adapters.viewpager.PremiumPostsPagerAdapter;
import ru.velronex.shobla.ui.views.CustomScrollViewPager;
import ru.velronex.shobla.ui.views.SearchFilterView;
import ru.velronex.shobla.utils.PaymentsHelper;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.billing.IabHelper;
import ru.velronex.shobla.utils.billing.IabResult;
import ru.velronex.shobla.utils.billing.Inventory;
import ru.velronex.shobla.utils.billing.Purchase;
import ru.velronex.shobla.utils.db.Cursorable;
import ru.velronex.shobla.utils.db.CursorsConstants;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.db.orm.AndroidBaseDaoImpl;
import ru.velronex.shobla.utils.db.orm.OrmliteCursorLoader;
import ru.velronex.shobla.utils.events.FeedLoadEvent;
import ru.velronex.shobla.utils.events.ShowCompanionFragmentEvent;
import ru.velronex.shobla.utils.internet.BackgroundService;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * Implements Cursorable through getQuery, which supplies the unfiltered query over all Companion
 * rows. Filtering happens on the server, which refills the table.
 */
public class SearchFragment extends TrackedListFragment implements Cursorable<Companion> {
    /**
     * The search field's tag holds one of these three states. onClick reads the tag and moves it
     * forward one step on each tap of the field.
     */
    private static final int STATE_UNFOCUSED = 0;

    private static final int STATE_FOCUSED = 1;

    private static final int STATE_SHOW_KEYBOARD = 2;

    private SearchFilterView mFilterView;

    private EditText mSearchEditText;

    /**
     * When true, loadData starts the users cursor loader. It turns false once a non-empty cursor
     * arrives, and after applying a filter, because from then on handleFeedLoadEvent restarts the
     * running loader.
     */
    private boolean mNeedStartCursor = true;

    private PremiumBlockScroller mPremiumScroller;

    private ViewPager mPager;

    private View mPremiumReloadBtn;

    private View mPremiumLoader;

    private PremiumPostsPagerAdapter mPagerAdapter;

    private View mAddPostBtn;

    private View mCancelBtn;

    /**
     * Created in onViewCreated and restored from the saved bundle. onSaveInstanceState writes its
     * state back, and onDestroy disposes of it.
     */
    private PaymentsHelper mPaymentsHelper;

    @Override
    protected boolean handleFeedLoadEvent(final FeedLoadEvent event) {
        boolean result = false;
        // Returns true only when the event's URL equals one of this fragment's two request paths
        // after applyScrollParams. Both paths must therefore be built exactly as loadFromServer
        // and loadPremiumFromServer send them.
        if ((result = event.getUrl().equals(applyScrollParams(getRequestPath()))
                || event.getUrl().equals(applyScrollParams(getRequestPathForPosts())))) {
            // Uses the same lock as onLoadFinished. Setting the completion flag and the later
            // cursor swap therefore do not interleave with a load that is finishing.
            synchronized (this) {
                // onLoadFinished reads this flag. On an empty result it hides the filter's
                // children only after the server answered, not for the first empty cache read.
                mWasrequestCompleted = true;

                // Events may arrive on a background thread, so all view changes below are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);
                        int state = event.getState();
                        // Success means fresh rows are in the database. Restarting the loader
                        // re-queries them, and onLoadFinished swaps the new cursor in.
                        if (state == BackgroundService.STATE_SUCCESS) {
                            if (event.getUrl().equals(applyScrollParams(getRequestPath()))) {
                                SearchFragment.this.restartCursor(getCursorId(),
                                        SearchFragment.this.getClass().getName());
                                mHelper.postShowView(EmptyListHelper.VIEW_LIST);
                            } else {
                                SearchFragment.this.restartCursor(CursorsConstants.CURSOR_POSTS_PREMIUM,
                                        SearchFragment.this.getClass().getName());
                                mPager.setVisibility(View.VISIBLE);
                                mPremiumReloadBtn.setVisibility(View.INVISIBLE);
                                mPremiumLoader.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (event.getUrl().equals(applyScrollParams(getRequestPath()))) {
                                // A failed load falls back to whatever is cached. The empty-feed
                                // view is shown when no cursor was ever delivered, the no-internet
                                // view when the cached table is empty, and the list when cached
                                // rows exist.
                                if (mAdapter.getCursor() == null) {
                                    mHelper.postShowView(EmptyListHelper.VIEW_EMPTY_FEED);
                                } else {
                                    if (mAdapter.getCount() == 0) {
                                        mHelper.postShowView(EmptyListHelper.VIEW_EMPTY_INTERNET);
                                    } else {
                                        if (mAdapter.getCount() > 0) {
                                            mHelper.postShowView(EmptyListHelper.VIEW_LIST);
                                        }
                                    }
                                }
                            } else {
                                // A failed premium load with no cached posts shows the reload
                                // button, which calls loadPremiumData again. With cached posts,
                                // those posts stay visible.
                                if (mPagerAdapter.getCount() == 0) {
                                    mPager.setVisibility(View.INVISIBLE);
                                    mPremiumReloadBtn.setVisibility(View.VISIBLE);
                                    mPremiumLoader.setVisibility(View.INVISIBLE);
                                } else {
                                    mPager.setVisibility(View.VISIBLE);
                                    mPremiumReloadBtn.setVisibility(View.INVISIBLE);
                                    mPremiumLoader.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                });
            }
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated without a parent. The view returned by the base class is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_search, null, true);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored before anything else so that a payment flow interrupted by recreation keeps its
        // selected item.
        mPaymentsHelper = new PaymentsHelper();
        mPaymentsHelper.restoreState(savedInstanceState);

        // add post btn
        mAddPostBtn = view.findViewById(R.id.fragment_search_add_post);
        // Clicks on this button toggle the premium buttons through the tag kept by
        // setPremiumVisibility.
        mAddPostBtn.setOnClickListener(this);

        // premium view btns
        initPremiumBtns();

        // cancel filter
        mCancelBtn = view.findViewById(R.id.fragment_search_cancel);
        mCancelBtn.setOnClickListener(this);

        // bottom space
        setProperBottomPadding((View)mAddPostBtn.getParent());

        // view pager
        initViewPager();

        // search
        initSearchView();

        // initializing views
        mPullToRefreshView = (SwipeRefreshLayout)view.findViewById(R.id.pull_to_refresh);
        // Now setting the refresh listener
        mPullToRefreshView.setOnRefreshListener(this);

        // List which will serve the actual response
        mListView = (ListView)view.findViewById(android.R.id.list);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        ((ListView)mListView).setDividerHeight(0);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows for the user's own profile are ignored. Any other row posts an event that
                // opens that companion's screen.
                Companion companion = (Companion)mAdapter.getItem(position);
                if (!companion.isMyProfile()) {
                    EventBus.getDefault()
                            .post(new ShowCompanionFragmentEvent(companion.toBundle()));
                }
            }
        });

        // state changer
        mHelper = new EmptyListHelper(mPullToRefreshView, this, this);
        // The helper must exist before loadData below, which calls showView on it.
        mHelper.setAnimationEnabled(false);
        // Both empty-state buttons get the same reload text and background. Their clicks reach
        // onClick as reload actions.
        mHelper.setEmptyFeedTextVisibility(View.GONE);
        mHelper.setEmptyFeedButtonText(R.string.global_empty_feed_text_empty);
        mHelper.setInternetButtonText(R.string.global_empty_feed_text_empty);
        mHelper.setEmptyFeedButtonBackground(R.drawable.dialogs_btn_reload);
        mHelper.setInternetButtonBackground(R.drawable.dialogs_btn_reload);

        // loading data
        loadPremiumData();
        loadData(false);

        // Load google play helper
        mPaymentsHelper.initPurchaseHelper(getActivity());
    }

    private final void initPremiumBtns() {
        // The two purchase buttons, for creating a premium post and raising the profile, send
        // their clicks to onClick.
        getView().findViewById(R.id.fragment_payments_btn_premium).setOnClickListener(this);
        final View btn = getView().findViewById(R.id.fragment_payments_btn_up);
        btn.setOnClickListener(this);

        btn.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first call, so the height is set only once and the new
                        // layout params do not retrigger the listener.
                        btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams)btn.getLayoutParams();
                        DisplayMetrics metrics =
                                getAppResources().getDisplayMetrics();

                        int height = metrics.heightPixels;
                        int statusBarHeight = Utils.getStatusBarHeight(mPager.getContext());

                        // The button takes a quarter of the screen height below the status bar,
                        // the same height as the premium pager. For example, (1920 - 75) / 4 = 461
                        // px with integer division.
                        height = (height - statusBarHeight) / 4;

                        params.height = height;
                        btn.setLayoutParams(params);
                    }
                });
    }

    private final void initViewPager() {
        mPager = (ViewPager)getView().findViewById(R.id.fragment_search_premium_posts_pager);
        ((CustomScrollViewPager)mPager).setScrollDurationFactor(5);
        // The scroller drives automatic paging. onLoadFinished restarts its timer after each new
        // premium cursor, and onDestroy disposes of it.
        mPremiumScroller = new PremiumBlockScroller(mPager);
        // Keeps every page in memory instead of recreating pages as they scroll off screen.
        mPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        mPager.setAdapter(mPagerAdapter = new PremiumPostsPagerAdapter(getView().getContext(),
                getPostsQuery()));
        mPagerAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter must tag each page's clickable view with its Integer position,
                // otherwise this cast fails. Posts that are null or that belong to the current
                // user open nothing.
                int position = (Integer)v.getTag();
                Post post = mPagerAdapter.getItem(position);
                if (post != null && !post.isMyPost()) {
                    EventBus.getDefault()
                            .post(new ShowCompanionFragmentEvent(post.toBundle()));
                }
            }
        });

        // setting the size of pager
        DisplayMetrics metrics = getAppResources().getDisplayMetrics();
        int statusBarHeight = Utils.getStatusBarHeight(mPager.getContext());
        int height = metrics.heightPixels;
        // Same quarter-screen formula as the up button in initPremiumBtns, so the pager and that
        // button line up.
        height = (height - statusBarHeight) / 4;
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        height);
        mPager.setLayoutParams(params);

        mPremiumLoader = getView().findViewById(R.id.fragment_search_premium_loader);
        mPremiumReloadBtn = getView().findViewById(R.id.fragment_search_premium_reload);
        mPremiumReloadBtn.setOnClickListener(this);
    }

    private final void initSearchView() {
        mFilterView = (SearchFilterView)getView().findViewById(R.id.fragment_search_filter);
        // Clicks on the filter's apply button come back to onClick as
        // fragment_search_apply_filter.
        mFilterView.setOnfilterApplyListener(this);
        mSearchEditText = (EditText)getView().findViewById(R.id.fragment_search_field_search);
        mSearchEditText.setOnClickListener(this);
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field starts unfocusable, so the first tap only opens the filter panel. onClick
        // makes it focusable on the second tap.
        mSearchEditText.setFocusable(false);

        // Brings back the text saved by saveLastSearchQuery in onDestroy. An empty saved query
        // leaves the field as the layout defines it.
        LastSearchRequest lastRequest = LastSearchRequest.restore();
        if (!TextHelper.isEmpty(lastRequest.query)) {
            mSearchEditText.setText(lastRequest.query);
        }
    }

    private final void setProperBottomPadding(View view) {
        int padding = 0;
        // From Lollipop on the drawable is resolved with the activity theme. Older versions use
        // the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            padding =
                    getAppResources().getDrawable(R.drawable.main_message_on,
                            getActivity().getTheme()).getIntrinsicHeight();
        } else {
            padding =
                    getAppResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
        }
        // The padding is the button drawable's height plus two of the doubled default padding. For
        // example, a 100 px drawable and a 16 px offset give 100 + 32 = 132 px.
        padding += (getAppResources()
                .getDimensionPixelOffset(R.dimen.padding_default_x2) * 2);
        view.setPadding(0, 0, 0, padding);
    }

    @Override
    protected void loadData(boolean refreshed) {
        // A pull-to-refresh shows the swipe indicator, so only a first or explicit load switches
        // the helper to the full loader.
        if (!refreshed) {
            mHelper.showView(EmptyListHelper.VIEW_LOADER);
            mHelper.setIsFirstLaunch(true);
        }
        mWasrequestCompleted = false;
        // The adapter is created once with the unfiltered query. Later calls keep it and only swap
        // cursors.
        if (mAdapter == null) {
            mListView.setAdapter(mAdapter =
                    new ProfilesAdapter(ShoblaApplication.getInstance(), getQuery()));
            mAdapter.setCacheType(ShoblaApplication.getInstance().getDb().getCache());
        }
        if (mNeedStartCursor) {
            startCursor(getCursorId(), SearchFragment.class.getName());
        }

        // Waits two seconds before asking the server, so cached rows loaded by the cursor appear
        // first. onTick does nothing because the tick interval equals the total time.
        new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                loadFromServer();
            }

        }.start();
    }

    protected void loadPremiumData() {
        // Shows only the loader until handleFeedLoadEvent or onLoadFinished reveals the pager or
        // the reload button.
        mPremiumLoader.setVisibility(View.VISIBLE);
        mPremiumReloadBtn.setVisibility(View.INVISIBLE);
        mPager.setVisibility(View.INVISIBLE);
        loadPremiumFromServer();
    }

    @Override
    public PreparedQuery<Companion> getQuery(String... params) {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        PreparedQuery<Companion> preparedQuery = null;
        try {
            Dao<Companion, Long> dao =
                    db.getDao(Companion.class);
            // Selects every row. Returns null if the DAO or the query cannot be built, and the
            // error is only printed.
            preparedQuery = dao.queryBuilder().prepare();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return preparedQuery;
    }

    public PreparedQuery<Post> getPostsQuery(String... params) {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        PreparedQuery<Post> preparedQuery = null;
        try {
            Dao<Post, Long> dao =
                    db.getDao(Post.class);
            // Same as getQuery but over the Post table, used by the premium pager and its loader.
            preparedQuery = dao.queryBuilder().prepare();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return preparedQuery;
    }

    @Override
    protected void loadFromServer() {
        // Nothing is sent once the fragment is detached from its activity.
        if (getActivity() != null) {
            Intent i = new Intent(getActivity(), BackgroundService.class);
            // The service is asked to clear the table before storing the response. The table
            // therefore holds only the latest search result, which is why the local query needs no
            // filter.
            i.putExtra("clear_db", true);
            i.putExtra("server_url", getRequestPath());
            i.putExtra("class",
                    SearchedUsersServerResponse.class.getName());
            if (mFilterView != null) {
                HashMap<String, String> params = mFilterView.getRequestParams();
                EditText editText = (EditText)getView().findViewById(R.id.fragment_search_field_search);
                String query = editText.getText().toString();
                // The typed text is sent URL-encoded as by_about. Empty text adds no parameter, so
                // only the filter values are sent.
                if (!TextHelper.isEmpty(query)) {
                    params.put("by_about", URLEncoder.encode(query));
                }
                i.putExtra("params", params);
            }
            // Started through the application context. The result comes back only as a
            // FeedLoadEvent matched in handleFeedLoadEvent.
            ShoblaApplication.getInstance().startService(i);
        }
    }

    /**
     * Builds the same filter and text parameters as loadFromServer, but requests posts parsed as
     * PostsServerResponse.
     */
    protected void loadPremiumFromServer() {
        Intent i = new Intent(getActivity(), BackgroundService.class);
        i.putExtra("clear_db", true);
        i.putExtra("server_url", getRequestPathForPosts());
        i.putExtra("class", PostsServerResponse.class.getName());
        if (mFilterView != null) {
            HashMap<String, String> params = mFilterView.getRequestParams();
            EditText editText = (EditText)getView().findViewById(R.id.fragment_search_field_search);
            String query = editText.getText().toString();
            if (!TextHelper.isEmpty(query)) {
                params.put("by_about", URLEncoder.encode(query));
            }
            i.putExtra("params", params);
        }
        ShoblaApplication.getInstance().startService(i);
    }

    @Override
    protected int getCursorId() {
        // onCreateLoader and onLoadFinished use this id to tell the users loader from the
        // CURSOR_POSTS_PREMIUM loader.
        return CursorsConstants.CURSOR_POSTS;
    }

    @Override
    protected String getRequestPath() {
        User user = ShoblaApplication.getInstance().getCurrentUser();
        // Besides being the request URL, this string is the key that handleFeedLoadEvent compares
        // events against.
        return "https://api.example/api/users?access_token=" + user.access_token;
    }

    private final String getRequestPathForPosts() {
        User user = ShoblaApplication.getInstance().getCurrentUser();
        return "https://api.example/api/posts?access_token=" + user.access_token;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        OrmliteCursorLoader<Companion, Long> loader = null;
        try {
            DbHelper db = ShoblaApplication.getInstance().getDb();
            // The users id gets a Companion loader. Any other id, in practice the premium id, gets
            // a Post loader.
            if (id == getCursorId()) {
                loader =
                        new OrmliteCursorLoader<Companion, Long>(ShoblaApplication
                                .getInstance(),
                                new AndroidBaseDaoImpl<Companion, Long>(db
                                        .getConnectionSource(), Companion.class) {
                                },
                                getQuery());
            } else {
                // A raw cast, because the local variable is typed for Companion while this branch
                // builds a Post loader.
                loader =
                        (OrmliteCursorLoader)new OrmliteCursorLoader<Post, Long>(
                                ShoblaApplication.getInstance(),
                                new AndroidBaseDaoImpl<Post, Long>(db.getConnectionSource(),
                                        Post.class) {
                                }, getPostsQuery());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If building the loader threw, null is returned.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The add-post button appears after any load finishes, whichever of the two cursors it is.
        mAddPostBtn.setVisibility(View.VISIBLE);
        if (loader.getId() == getCursorId()) {
            synchronized (this) {
                // A null or already closed cursor is ignored, leaving the adapter's current cursor
                // in place.
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        // A non-empty result means later loadData calls no longer need to start
                        // the loader, since handleFeedLoadEvent restarts it.
                        mNeedStartCursor = false;
                        cursor.moveToFirst();
                        mAdapter.swapCursor(cursor);
                        animateList();
                        mFilterView.setChildrenVisibility(View.VISIBLE);
                    } else {
                        // An empty cursor is still swapped in so the list clears. Whether the
                        // filter's children are hidden depends on the server having already
                        // answered.
                        mAdapter.swapCursor(cursor);
                        if (mWasrequestCompleted) {
                            mFilterView.setChildrenVisibility(View.INVISIBLE);
                            mFilterView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            // Detaching and reattaching the adapter makes the pager rebuild every page from the
            // new cursor instead of keeping stale pages.
            mPager.setAdapter(null);
            mPagerAdapter.swapCursor(cursor);
            mPager.setAdapter(mPagerAdapter);
            mPager.setVisibility(View.VISIBLE);
            mPremiumScroller.restartTimer();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_search_field_search:
                setPremiumVisibility(View.INVISIBLE);
                // The field's tag must already hold a state number, since toString is called on
                // it. Integer and String tags both parse here.
                int currentState = Integer.valueOf(v.getTag().toString());
                if (currentState == STATE_UNFOCUSED) {
                    // First tap: the field stays unfocusable so no keyboard opens. The filter
                    // panel is shown and the add-post button hidden.
                    mSearchEditText.setTag(STATE_FOCUSED);
                    mSearchEditText.setFocusable(false);
                    mSearchEditText.setFocusableInTouchMode(false);
                    ((View)v.getParent())
                            .setBackgroundColor(getAppResources().getColor(
                                    R.color.color_pulltorefresh_theme));
                    mFilterView.setChildrenVisibility(View.VISIBLE);
                    mFilterView.setVisibility(View.VISIBLE);
                    mAddPostBtn.setVisibility(View.INVISIBLE);
                    // hide btn
                } else {
                    if (currentState == STATE_FOCUSED) {
                        // Second tap: the field becomes focusable and the keyboard is forced open.
                        // A tap in the SHOW_KEYBOARD state matches neither branch and only hides
                        // the premium buttons.
                        mSearchEditText.setTag(STATE_SHOW_KEYBOARD);
                        mSearchEditText.setFocusable(true);
                        mSearchEditText.setFocusableInTouchMode(true);
                        mSearchEditText.setCursorVisible(true);
                        mSearchEditText.requestFocus();
                        InputMethodManager imm =
                                (InputMethodManager)v.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
                break;
            case R.id.fragment_search_cancel:
                // Clears the text and the filter before applying, so the reload below requests the
                // unfiltered list and posts.
                mSearchEditText.setText("");
                mSearchEditText.setFocusable(false);
                mSearchEditText.setFocusableInTouchMode(false);
                ((View)mSearchEditText.getParent()).setBackgroundColor(getAppResources()
                        .getColor(android.R.color.black));
                mFilterView.setVisibility(View.INVISIBLE);
                mFilterView.dropSearchToBaseValues();
                mAddPostBtn.setVisibility(View.VISIBLE);

                // Resets the state so the next tap on the field opens the filter panel again.
                mSearchEditText.setTag(STATE_UNFOCUSED);
                InputMethodManager imm =
                        (InputMethodManager)v.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

                hideFilterViewAndApplyFilter();
                loadPremiumData();
                break;
            case R.id.fragment_search_apply_filter:
                hideFilterViewAndApplyFilter();
                loadPremiumData();
                break;
            case R.id.fragment_search_premium_reload:
                loadPremiumData();
                break;
            case R.id.fragment_payments_btn_up:
                upProfile();
                break;
            case R.id.fragment_payments_btn_premium:
                createPost();
                break;
            case android.R.id.button1:
            case android.R.id.button2:
                // Reload from the empty-state buttons. The flag is set so loadData starts the
                // users cursor again, alongside the loader view.
                mNeedStartCursor = true;
                loadData(false);
                break;
            case R.id.fragment_search_add_post:
                // The tag holds the visibility last set by setPremiumVisibility, so each tap
                // toggles the premium buttons.
                if (v.getTag() == Integer.valueOf(View.VISIBLE)) {
                    setPremiumVisibility(View.INVISIBLE);
                } else {
                    setPremiumVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private final void setPremiumVisibility(int visibility) {
        getView().findViewById(R.id.fragment_payments_btn_up).setVisibility(visibility);
        getView().findViewById(R.id.fragment_payments_btn_premium).setVisibility(visibility);
        // Stores the visibility for the add-post toggle in onClick. While the premium buttons
        // show, the cancel button is hidden and the add-post button shows a different image.
        mAddPostBtn.setTag(visibility);
        if (visibility == View.VISIBLE) {
            mAddPostBtn.setBackgroundResource(R.drawable.profile_photo_delete);
            mCancelBtn.setVisibility(View.INVISIBLE);
        } else {
            mCancelBtn.setVisibility(View.VISIBLE);
            mAddPostBtn.setBackgroundResource(R.drawable.search_btn_add_post);
        }
    }

    private final void hideFilterViewAndApplyFilter() {
        mAddPostBtn.setVisibility(View.INVISIBLE);
        mSearchEditText.setFocusable(false);
        mSearchEditText.setFocusableInTouchMode(false);
        ((View)mSearchEditText.getParent()).setBackgroundColor(getAppResources()
                .getColor(android.R.color.black));
        mFilterView.setVisibility(View.INVISIBLE);
        mSearchEditText.setTag(STATE_UNFOCUSED);
        TextHelper.hideKeyBoard(mSearchEditText);
        // The loader is not started again here. The running loader is restarted by
        // handleFeedLoadEvent once the filtered request succeeds.
        mNeedStartCursor = false;
        loadData(false);
    }

    private final void createPost() {
        final Dialog dialog = Utils.showProgressDialog(getActivity());
        final User user = ShoblaApplication.getInstance().getCurrentUser();
        String url =
                "https://api.example/api/users/current/can_send_post?access_token="
                        + user.access_token;
        ShoblaRequest<BaseServerResponse> canSendPostRequest =
                new ShoblaRequest<BaseServerResponse>(Request.Method.GET,
                        url, null, new JacksonRequestListener<BaseServerResponse>() {

                    @Override
                    public void onResponse(BaseServerResponse response, int statusCode,
                            VolleyError error) {
                        Utils.closeDialog(getActivity(), dialog);
                        // Only a successful body together with status 200 lets the user post for
                        // free. Any other answer, including a network error, starts the paid
                        // add_post purchase.
                        if (response != null && response.success && statusCode == 200) {
                            showFragment(AddPostFragment.class.getName(), false);
                        } else {
                            purchase("add_post");
                        }
                    }

                    @Override
                    public JavaType getReturnType() {
                        return SimpleType.construct(BaseServerResponse.class);
                    }
                });

        ShoblaApplication.getInstance().addToRequestQueue(canSendPostRequest);
    }

    private final void upProfile() {
        purchase("upvote_profile");
    }

    private final void purchase(final String type) {
        final Dialog dialog = Utils.showProgressDialog(getActivity());
        // Stored so that getOwnedPurchase can find this item if Google Play reports it as already
        // owned.
        mPaymentsHelper.setSelectedSku(type);
        final User user = ShoblaApplication.getInstance().getCurrentUser();
        String url = "https://api.example/api/orders?access_token=" + user.access_token;
        ShoblaRequest<Order> orderRequest = new ShoblaRequest<Order>(Request.Method.POST,
                url, null, new JacksonRequestListener<Order>() {

            @Override
            public void onResponse(Order response, int statusCode, VolleyError error) {
                Utils.closeDialog(getActivity(), dialog);
                // The server must return an order key. It is saved locally and passed into the
                // purchase flow, and deleteOrder later matches it against the purchase's developer
                // payload. A null response or empty key silently closes the dialog.
                if (response != null && !TextHelper.isEmpty(response.key)) {
                    saveOrder(response);
                    if (mHelper != null) {
                        // Errors from starting the purchase flow are only printed, so the user
                        // sees no message.
                        try {
                            mPaymentsHelper.flagEndAsync();
                            mPaymentsHelper.launchPurchaseFlow(getActivity(),
                                    mPurchaseListener, response.key);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public JavaType getReturnType() {
                return SimpleType.construct(Order.class);
            }
        });

        ShoblaApplication.getInstance().addToRequestQueue(orderRequest);
    }

    private final void saveOrder(Order order) {
        try {
            DbHelper db = ShoblaApplication.getInstance().getDb();
            db.getDao(Order.class).create(order);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private final Purchase getOwnedPurchase() {
        Purchase result = null;

        try {
            List<String> ownedSkus = new ArrayList<String>();
            // Queries ownership of these three items without item details. The purchase for the
            // selected item is returned, or null when it is not owned or the query fails.
            ownedSkus.add("android.test.purchased");
            ownedSkus.add("add_post");
            ownedSkus.add("upvote_profile");

            Inventory inv = mPaymentsHelper.queryInventory(false, ownedSkus);
            if (inv != null) {
                result = inv.getPurchase(mPaymentsHelper.getSelectedSku());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseListener =
            new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result != null && result.isSuccess()) {
                        sendPurchaseDataToServer(info);
                    } else {
                        // 7: item already owned
                        if (result != null && result.getResponse() == 7) {
                            if (info == null) {
                                info = getOwnedPurchase();
                            }
                            sendPurchaseDataToServer(info);
                        } else {
                            Utils.showError(
                                    getActivity(),
                                    getAppResources().getString(R.string.error_internet_connection));
                        }
                    }
                }
            };

    private final void sendPurchaseDataToServer(final Purchase purchase) {
        // test purchases come without a signature
        if (purchase != null && purchase.getSku().equals("android.test.purchased")) {
            // The test item gets a fixed signature string so it passes the non-empty check below.
            purchase.setSignature("afdfdafdf");
        }

        // A null purchase, or one without signature or original JSON, is dropped without a dialog
        // or an error.
        if (purchase != null && !TextHelper.isEmpty(purchase.getSignature())
                && !TextHelper.isEmpty(purchase.getOriginalJson())) {
            final Dialog dialog = Utils.showProgressDialog(getActivity());
            HashMap<String, String> params = new HashMap<String, String>();
            // The server checks the purchase's original JSON against its signature.
            params.put("data", purchase.getOriginalJson());
            params.put("signature", purchase.getSignature());

            User user = ShoblaApplication.getInstance().getCurrentUser();
            String url =
                    "https://api.example/api/orders/verify?access_token="
                            + user.access_token;
            ShoblaRequest<BaseServerResponse> purchaseRequest =
                    new ShoblaRequest<BaseServerResponse>(Request.Method.POST,
                            url, params,
                            new JacksonRequestListener<BaseServerResponse>() {

                                @Override
                                public void onResponse(BaseServerResponse response, int statusCode,
                                        VolleyError error) {
                                    Utils.closeDialog(getActivity(), dialog);
                                    if (response != null && response.success) {
                                        if (mHelper != null) {
                                            // Consuming the purchase lets the same item be bought
                                            // again. Then the saved order is deleted, and for
                                            // add_post the post editor opens.
                                            mPaymentsHelper.consumeAsync(purchase);
                                        }
                                        deleteOrder(purchase.getDeveloperPayload());
                                        if ("add_post".equals(purchase.getSku())) {
                                            showFragment(AddPostFragment.class.getName(), false);
                                        }
                                    } else {
                                        // On failure only the test item is consumed. A real
                                        // purchase stays owned, so the next attempt returns the
                                        // already-owned result and sends it again through
                                        // getOwnedPurchase.
                                        if (mHelper != null) {
                                            if (purchase.getSku().equals("android.test.purchased")) {
                                                mPaymentsHelper.consumeAsync(purchase);
                                            }
                                        }

                                        Utils.showError(
                                                getActivity(),
                                                getAppResources().getString(
                                                        R.string.error_internet_connection));
                                    }
                                }

                                @Override
                                public JavaType getReturnType() {
                                    return SimpleType.construct(BaseServerResponse.class);
                                }
                            });

            ShoblaApplication.getInstance().addToRequestQueue(purchaseRequest);
        }
    }

    private final void deleteOrder(String key) {
        try {
            DbHelper db = ShoblaApplication.getInstance().getDb();
            Dao dao = db.getDao(Order.class);
            // Deletes every saved order whose key column equals the given key. Errors are only
            // printed.
            dao.delete((PreparedDelete) dao.deleteBuilder().where().eq("key", key).prepare());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPaymentsHelper == null
                || mPaymentsHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPaymentsHelper != null) {
            // Pairs with restoreState in onViewCreated.
            mPaymentsHelper.saveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        // Must run before the fields below are nulled, because it reads mFilterView and
        // mSearchEditText.
        saveLastSearchQuery();
        super.onDestroy();
        mPremiumScroller.dispose();
        mPremiumScroller = null;
        mSearchEditText = null;
        // The adapter is detached from the pager before the references are dropped.
        mPager.setAdapter(null);
        mPagerAdapter = null;
        mPager = null;
        mPremiumReloadBtn = null;
        mPremiumLoader = null;
        mAddPostBtn = null;
        if (mFilterView != null) {
            mFilterView.onDestroy();
        }
        mFilterView = null;
        mCancelBtn = null;
        if (mPaymentsHelper != null) {
            mPaymentsHelper.dispose();
        }
        mPaymentsHelper = null;
    }

    private final void saveLastSearchQuery() {
        LastSearchRequest lastRequest = mFilterView.getLastSearchRequest();
        // With a logged-in user, the filter values and the typed text are saved for initSearchView
        // to restore. Without one, the saved request is reset.
        if (ShoblaApplication.getInstance().getCurrentUser() != null) {
            lastRequest.query = mSearchEditText.getText().toString();
            lastRequest.save();
        } else {
            lastRequest.reset();
        }
    }

    @Override
    public String getTitleForAnalytics() {
        return getAppResources().getString(R.string.analytics_screen_search);
    }
}
