/*
 * Shows one conversation in a ViewPager with a chat page and a profile page, built by
 * ChatPagerAdapter from the Dialog read out of the launching Intent's extras. The activity
 * registers with the EventBus in onCreate and unregisters in onDestroy; while it is registered, a
 * ShowProfileFragmentInChatEvent flips the pager to the profile page. The back button view and the
 * system back key both go through one handler, which first returns to the chat page and only then
 * finishes.
 */
package ru.velronex.shobla.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import de.greenrobot.event.EventBus;

import ru.velronex.shobla.R;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.ui.BaseActivity;
import ru.velronex.shobla.ui.utils.adapters.viewpager.ChatPagerAdapter;
import ru.velronex.shobla.utils.events.ShowProfileFragmentInChatEvent;

public class ChatContainerActivity extends BaseActivity implements View.OnClickListener {
    private Dialog mDialog;
    private ViewPager mPager;
    private ChatPagerAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_chat);
        // Without the Dialog extra, back handling runs while mPager is still null, so it goes
        // straight to finish().
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(Dialog.class.getName()))
            mDialog = (Dialog) Dialog.fromBundle(getIntent().getExtras(), Dialog.class);
        else
            onBackPressed();
        mPager = (ViewPager) findViewById(R.id.activity_chat_viewpager);
        mAdapter = new ChatPagerAdapter(getSupportFragmentManager(), mDialog);
        // Keeps up to two pages on each side of the current one alive, so switching between chat
        // and profile does not recreate their fragments.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        findViewById(R.id.activity_chat_btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.activity_chat_btn_back:
                handleBackPress();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Back first returns to the chat page and finishes only from the chat page.
     */
    private final void handleBackPress() {
        // the pager is not created yet when no dialog was passed
        if (mPager == null || mPager.getCurrentItem() == ChatPagerAdapter.POSITION_CHAT)
            finish();
        else
            mPager.setCurrentItem(ChatPagerAdapter.POSITION_CHAT);
    }

    /**
     * EventBus may deliver this on the posting thread, so the page switch is moved to the UI
     * thread; mPager is checked because onDestroy clears it.
     */
    public final void onEvent(final ShowProfileFragmentInChatEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPager != null)
                    mPager.setCurrentItem(ChatPagerAdapter.POSITION_PROFILE);
            }
        });

    }

    @Override
    protected int getPhoneOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected int getTabletOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Unregistering stops the bus from delivering events to this destroyed activity and from
     * holding a reference to it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mAdapter = null;
        mDialog = null;
        mPager = null;
    }
}
