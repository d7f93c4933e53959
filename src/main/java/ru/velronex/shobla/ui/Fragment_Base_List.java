/*
 * Base for list screens that show a database cursor and page more rows in from the server. The
 * fragment registers on EventBus in onCreateView. A FeedLoadEvent whose URL matches the current
 * request path stops the refresh spinner and, on success, restarts the cursor; the loader callback
 * then swaps the new cursor into the adapter. Paging is switched on through loadFeedOnScroll,
 * which adds a footer and a scroll listener; reaching the end of a full page calls loadFromServer.
 * mWasrequestCompleted keeps the empty-feed view hidden until a request has finished.
 */
package ru.velronex.shobla.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ui.utils.EmptyListHelper;
import ru.velronex.shobla.ui.utils.adapters.BaseOrmliteCursorAdapter;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.events.FeedLoadEvent;
import ru.velronex.shobla.utils.internet.BackgroundService;

/**
 * <p/>
 * Базовый класс, от которого наследуются все фрагментв, содержащие списочный
 * вывод. Общие задачи фрагментов списочного вида находятся здесь
 */
public abstract class Fragment_Base_List extends Fragment_Base implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    /**
     * Default page size; pages are detected as whole multiples of it.
     */
    private static final int LIMIT = 10;

    protected EmptyListHelper mHelper;
    protected SwipeRefreshLayout mPullToRefreshView;
    protected View mFooterView;
	protected BaseOrmliteCursorAdapter<?> mAdapter;
	protected AbsListView mListView;
    protected int mLimit = LIMIT;
    /**
     * Written on the event path and read in onLoadFinished, both inside synchronized(this).
     */
    protected Boolean mWasrequestCompleted = false;

    /**
     * While the fragment is registered, EventBus delivers FeedLoadEvent to this method by its
     * name; subclasses change the matching through handleFeedLoadEvent.
     */
    public boolean onEvent(final FeedLoadEvent event) {
        return handleFeedLoadEvent(event);
    }

    protected boolean handleFeedLoadEvent(final FeedLoadEvent event) {
        boolean handled;
        // The path is rebuilt with applyScrollParams when the event arrives, so it matches only if
        // the limit, offset and footer state give the same URL the request used.
        if (event.getUrl().equals(applyScrollParams(getRequestPath()))) {
            handled = true;
            synchronized (this) {
                mWasrequestCompleted = true;
                // The view work runs on the UI thread; if the fragment is detached, runOnUiThread
                // drops it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);
                        // Success reloads the cursor from the database. Other states choose the
                        // helper view from the adapter's current contents.
                        if (event.getState() == BackgroundService.STATE_SUCCESS) {
                            restartCursor(getCursorId(), Fragment_Base_List.this.getClass().getName());
                            mHelper.postShowView(EmptyListHelper.VIEW_LIST);
                        } else {
                            if (mAdapter.getCursor() == null) {
                                mHelper.postShowView(EmptyListHelper.VIEW_EMPTY_FEED);
                            } else if (mAdapter.getCount() == 0) {
                                mHelper.postShowView(EmptyListHelper.VIEW_EMPTY_INTERNET);
                            } else if (mAdapter.getCount() > 0) {
                                mHelper.postShowView(EmptyListHelper.VIEW_LIST);
                            }
                        }
                    }
                });
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // Cleared before loading, so an empty local cursor does not show the empty-feed view
        // before the server answers.
        mWasrequestCompleted = false;
        loadData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        EventBus.getDefault().unregister(this);
		// Releases this fragment's loader by posting a CursorEvent with the DESTROY action.
		destroyCursor(getCursorId());
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        synchronized (this) {
            // A null or closed cursor is ignored, and the adapter keeps its old one.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    // A non-empty cursor is moved to its first row before it is swapped in, then
                    // the list appearance animation runs.
                    cursor.moveToFirst();
                    mAdapter.swapCursor(cursor);
                    animateList();
                } else {
                    // An empty cursor is still swapped in so the list clears. The empty-feed view
                    // appears only once the server request has completed.
                    mAdapter.swapCursor(cursor);
                    if (mWasrequestCompleted) {
                        mHelper.showView(EmptyListHelper.VIEW_EMPTY_FEED);
                    }
                }
            }
        }
    }

    private void removeFooterView() {
        if (mListView instanceof ListView) {
            ((ListView) mListView).removeFooterView(mFooterView);
        }
    }

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        if (mAdapter != null && mListView != null) {
            if (mListView instanceof ListView) {
                int count = mAdapter.getCount();
                int footerCount = ((ListView) mListView).getFooterViewsCount();
                Logger.e("scrolling... adapter.count() = " + count + ", footerCount = " + footerCount);
            }
        }

        if (mAdapter != null && mAdapter.getCount() > 0) {
            // Example with mLimit 10: with 20 rows and the last visible position at the end,
            // loadFromServer is called; with 25 rows it is not, because a count that is not a
            // whole number of pages stops paging.
            if ((view.getLastVisiblePosition() >= totalItemCount - 1) && (mAdapter.getCount() % mLimit == 0)) { // в самом конце
                loadFromServer();
            }
        }
	}

	@SuppressLint("NewApi")
	protected void disableOverScroll() {
		// setOverScrollMode exists only on releases after Froyo, hence the version check and the
		// lint suppression.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

    /**
     * Запуск анимации появления листа
     */
	public void animateList() {
		mHelper.animateList();
	}

    /**
     * Установка максимального количества загружаемых эвентов за раз
     */
	public void setLimit(int limit) {
        // Zero or negative limits are ignored, which also keeps the modulo checks from dividing by
        // zero.
        if (limit > 0) {
            mLimit = limit;
        }
	}

    /**
     * Применение параметров для прогрузки ленты
     * @param str - базовый Url запроса
     * @return - модифицированный Url (помимо исходного параметра добавляются limit и offset)
     */
    protected String applyScrollParams(String str) {
        // Without a footer, which means before loadFeedOnScroll has run, the path is returned
        // unchanged.
        if (mFooterView != null) {
            str = str + "?limit=" + mLimit;
            if (mAdapter != null) {
                // загружаем данные из сети в случае, если
                // отпохрвание не идет в данный момент
                // в базе существуют данные
                // размер кэша четно делится на размер листа
                if (!mPullToRefreshView.isRefreshing()) {
                    if (mAdapter.getCount() > 0) {
                        // Example with mLimit 10: 30 cached rows give "?limit=10&offset=30", while
                        // 25 rows or a refresh in progress give only "?limit=10", so the first
                        // page is fetched again.
                        if ((mAdapter.getCount() % mLimit) == 0) {
                            str = str + "&offset=" + (mAdapter.getCount());
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * Включение динамической загрузки ленты: в процессе прокрутки ленты
     * эвенты должны догужаться посредством проверки на лист!
     */
	public void loadFeedOnScroll() {
		// PauseOnScrollListener pauses image loading during scrolling and flinging and passes the
		// scroll callbacks on to this fragment, whose onScroll drives paging.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, this));
		addFooterView();
	}

    private void addFooterView() {
        if (mListView instanceof ListView) {
            // The footer is added only once, and it cannot be selected.
            if (((ListView) mListView).getFooterViewsCount() == 0) {
                ((ListView) mListView).addFooterView(getFooterView(mListView
                        .getContext()), null, false);
            }
        }
    }

    private View getFooterView(Context context) {
        // Inflated once and kept; because it exists, applyScrollParams adds the limit parameter
        // from then on.
        if (mFooterView == null) {
            mFooterView = LayoutInflater.from(context).inflate(
                    R.layout.view_footerview, null, true);
        }
        return mFooterView;
    }

	public void setRequestCompleted(boolean b) {
		mWasrequestCompleted = b;
	}

	/**
	 * Called with true from onRefresh.
	 */
	protected abstract void loadData(boolean needServerload);

	/**
	 * Identifies the loader that is started, restarted and destroyed through CursorEvent.
	 */
	protected abstract int getCursorId();

	/**
	 * Base URL that applyScrollParams extends; once those parameters are added, it must equal the
	 * URL carried by FeedLoadEvent.
	 */
	protected abstract String getRequestPath();

	protected abstract void loadFromServer();

}
