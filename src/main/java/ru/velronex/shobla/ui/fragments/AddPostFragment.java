/*
 * Screen for writing a post: it shows the current user's photo, HTML-built name and age line, and
 * geocoded city above a three-column grid of at most three of the user's photos from the local
 * database. The user picks one photo, types text, and sends both with the last known location.
 * loadData installs the adapter, starts a cursor loader on getQuery and asks BackgroundService to
 * fetch the photo list from the server. onLoadFinished swaps in the cursor and reveals the blocks
 * hidden during the first load. Photos uploaded through PhotoPicker are inserted into the database
 * by a queued job, which restarts the cursor so the grid reloads.
 */
package ru.velronex.shobla.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.net.URLEncoder;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.UserPhotoItemServerResponse;
import ru.velronex.shobla.ui.TrackedListFragment;
import ru.velronex.shobla.ui.utils.EmptyListHelper;
import ru.velronex.shobla.ui.utils.PhotoPicker;
import ru.velronex.shobla.ui.utils.adapters.UserPhotoItemsAdapter;
import com.soundcloud.android.crop.Crop;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.db.Cursorable;
import ru.velronex.shobla.utils.db.CursorsConstants;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.db.orm.AndroidBaseDaoImpl;
import ru.velronex.shobla.utils.db.orm.OrmliteCursorLoader;
import ru.velronex.shobla.utils.internet.BackgroundService;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;
import ru.velronex.shobla.utils.jobs.Priority;

public class AddPostFragment extends TrackedListFragment implements Cursorable<UserPhotoListItem> {

  /**
   * Row cap used by getQuery, so the grid never holds more than three photos.
   */
  private static final long LIMIT_PHOTOS = 3;
  private PhotoPicker mPhotoPicker;
  private EditText mPostBodyEditText;

  private static final String BOLD_START = "<b>";
  private static final String BOLD_END = "</b>";
  private static final String DOT = ", ";

  /**
   * Grid position of the chosen photo, or -1 when none is chosen; createPost does nothing while it
   * is -1. It is set by grid clicks and restored from saved state.
   */
  private int mSelectedPhoto = -1;

  private TextView mLocationTextView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The view returned by super is discarded. With a null parent, the attachToRoot flag has no
    // effect and the inflated layout root itself is returned.
    return inflater.inflate(R.layout.fragment_add_post, null, true);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mPhotoPicker = new PhotoPicker();
    mPhotoPicker.setCategory(PhotoPicker.CATEGORY_POST);
    mPhotoPicker.restoreState(savedInstanceState);
    mPhotoPicker.setListener(new JacksonRequestListener<UserPhotoListItem>() {
      @Override
      public void onResponse(final UserPhotoListItem response, int statusCode, VolleyError error) {
        // Only a 200 response carrying a positive id is stored; any other upload result is dropped
        // without feedback.
        if (statusCode == 200 && response != null && response.id > 0) {
          runJobToInsertPhoto(response);
        }
      }

      private void runJobToInsertPhoto(final UserPhotoListItem photo) {
        // The insert runs as a high-priority queued job rather than inside the callback.
        // Restarting the cursor afterwards makes the loader requery, so the new photo can appear
        // in the grid.
        ShoblaApplication.getInstance().addJobToQueue(new Job(new Params(Priority.HIGH)) {
          @Override
          public void onAdded() {

          }

          @Override
          public void onRun() throws Throwable {
            DbHelper db = ShoblaApplication.getInstance().getDb();
            db.getDao(UserPhotoListItem.class).create(photo);
            restartCursor(getCursorId(), AddPostFragment.class.getName());
          }

          @Override
          protected void onCancel() {

          }

          @Override
          protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // Returning false means a failed insert is not retried.
            return false;
          }
        });
      }

      @Override
      public JavaType getReturnType() {
        return SimpleType.construct(UserPhotoListItem.class);
      }
    });

    // Restores the selection saved by onSaveInstanceState under the same key; -1 if absent.
    if (savedInstanceState != null && savedInstanceState.containsKey(UserPhotoListItem.class.getName())) {
      mSelectedPhoto = savedInstanceState.getInt(UserPhotoListItem.class.getName(), -1);
    }

    initUserBlock(view, savedInstanceState);
    ShoblaApplication.getInstance().getLocationHelper().addGeocodeListener(mGeocodeListener);

    View btn = view.findViewById(R.id.fragment_add_post_create);
    btn.setOnClickListener(this);

    // The button's parent gets bottom padding sized by setProperBottomPadding.
    setProperBottomPadding((View) btn.getParent());

    view.findViewById(R.id.fragment_add_post_btn_back).setOnClickListener(this);
    view.findViewById(R.id.fragment_add_post_take_photo).setOnClickListener(this);
    view.findViewById(R.id.fragment_add_post_from_library).setOnClickListener(this);

    mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh);
    mPullToRefreshView.setOnRefreshListener(this);

    // The list is a GridView here; the casts below and in the click handler rely on this layout.
    mListView = (GridView) view.findViewById(android.R.id.list);

    ((GridView) mListView).setVerticalSpacing(5);
    ((GridView) mListView).setHorizontalSpacing(5);
    ((GridView) mListView).setNumColumns(3);

    disableOverScroll();

    mListView.setCacheColorHint(Color.TRANSPARENT);

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is kept both here, where it gates createPost, and in the adapter, which
        // supplies the photo object and highlights it.
        mSelectedPhoto = position;
        ((UserPhotoItemsAdapter) mAdapter).selectImage(position);
      }
    });

    mHelper = new EmptyListHelper(mPullToRefreshView, this, this);
    mHelper.setAnimationEnabled(false);

    // Initial load: not a refresh, so the loader view shows and the content blocks stay hidden
    // until data arrives.
    loadData(false);
  }

  private final void initUserBlock(View content, Bundle state) {
    ImageView imageView = (ImageView) content.findViewById(R.id.fragment_add_post_user_image);

    DisplayMetrics metrics = getAppResources().getDisplayMetrics();
    // Ratio of screen height to width. Dividing the width by it gives width²/height, e.g.
    // 1080x1920 gives 1080 / 1.777… ≈ 607 px of image height.
    float ratio=((float)metrics.heightPixels/(float)metrics.widthPixels);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        (int) (metrics.widthPixels / ratio) );

    imageView.setLayoutParams(params);

    User user = ShoblaApplication.getInstance().getCurrentUser();
    if (user.photo != null) {
      ImageLoader.getInstance().displayImage(user.photo.list, imageView);
    }

    // The name is HTML-escaped before being wrapped in bold tags, so markup in it shows as text.
    // The age follows a ", " separator only when non-empty: name "Ann", age "25" gives
    // "<b>Ann</b>, 25". A null name becomes the text "null".
    String infoText = BOLD_START + TextUtils.htmlEncode(String.valueOf(user.name)) + BOLD_END + (TextHelper.isEmpty(user.age) ? "" : DOT + user.age);

    TextView tv = (TextView) content.findViewById(R.id.fragment_add_post_user_name);
    tv.setText(Html.fromHtml(infoText));

    mPostBodyEditText = (EditText) getView().findViewById(R.id.fragment_add_post_text);
    if (state != null && state.containsKey(EditText.class.getName())) {
      String text = state.getString(EditText.class.getName());
      mPostBodyEditText.setText(text);
      // Puts the caret at the end of the restored text.
      mPostBodyEditText.setSelection(text.length());
    }

    mLocationTextView = (TextView) getView().findViewById(R.id.fragment_add_post_user_city);
    // The city name arrives asynchronously through mGeocodeListener, which writes it into
    // mLocationTextView.
    ShoblaApplication.getInstance().getLocationHelper().geocodeLastLocation();
  }

  private final void setProperBottomPadding(View view) {
    int drawableHeigth;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on, getActivity().getTheme()).getIntrinsicHeight();
    } else {
      drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
    }

    // Padding is the icon's intrinsic height plus twice the padding_default_x2 dimension, e.g. a
    // 48 px icon with 16 px gives 80 px.
    drawableHeigth += getAppResources().getDimensionPixelOffset(R.dimen.padding_default_x2) * 2;
    view.setPadding(0, 0, 0, drawableHeigth);
  }

  @Override
  protected void loadData(boolean refreshed) {
    // On a refresh the blocks stay visible; only the first load hides them, and onLoadFinished
    // shows them again.
    if (!refreshed) {
      mHelper.showView(EmptyListHelper.VIEW_LOADER);
      mHelper.setIsFirstLaunch(true);
      getView().findViewById(R.id.fragment_add_post_user_block).setVisibility(View.INVISIBLE);
      getView().findViewById(R.id.fragment_add_post_create_container).setVisibility(View.INVISIBLE);
      getView().findViewById(R.id.fragment_add_post_image_select_container).setVisibility(View.INVISIBLE);
    }

    mWasrequestCompleted = false;

    // The adapter is created once and reused by later loads. The restored selection is pushed into
    // it right away.
    if (mAdapter == null) {
      mListView.setAdapter(mAdapter = new UserPhotoItemsAdapter(ShoblaApplication.getInstance(), getQuery()));
      mAdapter.setCacheType(ShoblaApplication.getInstance().getDb().getCache());
      ((UserPhotoItemsAdapter) mAdapter).selectImage(mSelectedPhoto);
    }

    // Local rows are shown through the cursor first; the server fetch then runs in the background
    // service.
    startCursor(getCursorId(), AddPostFragment.class.getName());

    loadFromServer();
  }

  @Override
  public PreparedQuery<UserPhotoListItem> getQuery(String... args) {
    DbHelper db = ShoblaApplication.getInstance().getDb();
    PreparedQuery<UserPhotoListItem> query = null;

    try {
      // No ordering is set, so which three rows appear depends on the database's row order. If
      // building the query fails, the error is printed and null is returned.
      query = db.getDao(UserPhotoListItem.class).queryBuilder().limit(LIMIT_PHOTOS).prepare();
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return query;
  }

  @Override
  protected void loadFromServer() {
    Intent intent = new Intent(getActivity(), BackgroundService.class);

    // The service receives the request URL and the response class name as extras, plus a clear_db
    // flag set to true.
    intent.putExtra("clear_db", true);
    intent.putExtra("server_url", getRequestPath());
    intent.putExtra("class", UserPhotoItemServerResponse.class.getName());
    ShoblaApplication.getInstance().startService(intent);
  }

  @Override
  protected int getCursorId() {
    return CursorsConstants.CURSOR_MY_PHOTO;
  }

  @Override
  protected String getRequestPath() {
    User user = ShoblaApplication.getInstance().getCurrentUser();
    // The request is scoped to the current user's id and carries the user's access token as a
    // query parameter.
    return String.format("https://api-stage.example/api/photos?by_user_id=%d",
        user.id) + "&access_token=" + user.access_token;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // If DAO or loader construction throws, null is returned as the loader.
    OrmliteCursorLoader cursorLoader = null;
    try {
      DbHelper db = ShoblaApplication.getInstance().getDb();
      cursorLoader = new OrmliteCursorLoader(ShoblaApplication.getInstance(),
          new AndroidBaseDaoImpl<UserPhotoListItem, Long>(db.getConnectionSource(), UserPhotoListItem.class) {
          }, getQuery());
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Locks on the fragment instance while swapping the cursor and revealing the views.
    synchronized (this) {
      if (cursor != null && !cursor.isClosed()) {
        // The cursor is positioned at its first row before the adapter takes it.
        cursor.moveToFirst();
        mAdapter.swapCursor(cursor);

        animateList();

        getView().findViewById(R.id.fragment_add_post_user_block).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.fragment_add_post_create_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.fragment_add_post_image_select_container).setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case android.R.id.button1:
      // Both button ids restart a full, non-refresh load.
      case android.R.id.button2:
        loadData(false);
        break;

      case R.id.fragment_add_post_btn_back:
        onBackPressed();
        break;

      case R.id.fragment_add_post_create:
        createPost();
        break;

      case R.id.fragment_add_post_take_photo:
        mPhotoPicker.dispatchTakePictureIntent(getActivity());
        break;

      case R.id.fragment_add_post_from_library:
        Crop.pickImage(getActivity());
        break;

      default:
        break;
    }
  }

  private final void createPost() {
    // Returns silently unless a photo is selected and the text is non-empty.
    if (mSelectedPhoto == -1 || (mPostBodyEditText != null && TextHelper.isEmpty(mPostBodyEditText.getText().toString()))) {
      return;
    }

    final Dialog dialog = Utils.showProgressDialog(getActivity());

    // The body is URL-encoded because it is sent inside the query string.
    String postContent = URLEncoder.encode(mPostBodyEditText.getText().toString());
    long photoId = ((UserPhotoItemsAdapter) mAdapter).getSelectedPhoto().id;
    User user = ShoblaApplication.getInstance().getCurrentUser();
    Location location = ShoblaApplication.getInstance().getLocationHelper().getLastLocation();

    // Without a last known location, the progress dialog is closed and no request is sent.
    if(location==null){
      Utils.closeDialog(getActivity(), dialog);
      return;
    }

    // Every post field, including the token and coordinates, travels in the URL's query string of
    // a POST request.
    String url = "https://api-stage.example/api/posts?access_token=" + user.access_token + "&post[body]=" + postContent + "&post[photo_id]=" + photoId + "&post[latitude]=" + location.getLatitude() + "&post[longitude]=" + location.getLongitude();
    ShoblaRequest<BaseServerResponse> createPostRequest = new ShoblaRequest<BaseServerResponse>(Request.Method.POST, url, new JacksonRequestListener<BaseServerResponse>() {
      @Override
      public void onResponse(BaseServerResponse response, int statusCode, VolleyError error) {
        Utils.closeDialog(getActivity(), dialog);
        // The dialog always closes; only a 200 response leaves the screen, and any other outcome
        // keeps the draft in place.
        if (statusCode == 200) {
          onBackPressed();
        }
      }

      @Override
      public JavaType getReturnType() {
        return SimpleType.construct(BaseServerResponse.class);
      }
    });

    ShoblaApplication.getInstance().addToRequestQueue(createPostRequest);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (mPhotoPicker != null) {
      // Camera and gallery/crop results are forwarded so the picker can finish its upload, which
      // ends in the listener set in onViewCreated.
      mPhotoPicker.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (mPhotoPicker != null) {
      mPhotoPicker.saveState(outState);
    }

    outState.putString(EditText.class.getName(), mPostBodyEditText.getText().toString());
    // The adapter's selected position is saved under the key that onViewCreated reads back into
    // mSelectedPhoto.
    outState.putInt(UserPhotoListItem.class.getName(), ((UserPhotoItemsAdapter) mAdapter).getSelectedPosition());

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    mSelectedPhoto = -1;
    mPostBodyEditText = null;
    // The location helper is held by the application object, so the listener must be removed here
    // to stop callbacks into this fragment.
    ShoblaApplication.getInstance().getLocationHelper().removeGeocodeListener(mGeocodeListener);
    mGeocodeListener = null;
    mLocationTextView = null;

    if (mPhotoPicker != null) {
      // The picker is released before its reference is cleared.
      mPhotoPicker.release();
    }

    mPhotoPicker = null;
  }

  @Override
  public String getTitleForAnalytics() {
    return getAppResources().getString(R.string.analytics_screen_add_post);
  }

  private LocationHelper.GeocodeCompleteListener mGeocodeListener = new LocationHelper.
      GeocodeCompleteListener() {
    @Override
    public void onGeocodeComplete(final long userId, final String geocodeResult) {
      // Results for users rejected by canGeocodeForMe are ignored. Accepted text is set on the UI
      // thread, and only if the view has not yet been cleared by onDestroy.
      if (LocationHelper.canGeocodeForMe(userId)) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mLocationTextView != null) {
              mLocationTextView.setText(geocodeResult);
            }
          }
        });
      }
    }
  };
}
