/*
 * Job that reads from the local database every Message whose dialog_id column equals the given
 * dialog id, then hands the list to a callback. It runs at high priority and does not retry.
 */
package ru.velronex.shobla.utils.jobs.messages;

import com.j256.ormlite.dao.Dao;
import com.path.android.jobqueue.Params;

import java.util.List;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.jobs.BaseJob;
import ru.velronex.shobla.utils.jobs.Priority;

public final class LoadMessagesJob extends BaseJob {

	/**
	 * Called from onRun, so it runs on the thread the job queue uses and not necessarily on the UI
	 * thread.
	 */
	public static interface MessagesLoadedCallback {
		public void onMessagesLoaded(List<Message> messages);
	}

	private MessagesLoadedCallback mCallback;
	private long mDialogId;

	public LoadMessagesJob(final long dialogId, final MessagesLoadedCallback callback) {
		super(new Params(Priority.HIGH));
		mDialogId = dialogId;
		mCallback = callback;
	}

	@Override public void onRun() throws Throwable {
		final DbHelper db = ShoblaApplication.getInstance().getDb();
		final Dao<Message, Long> dao = db.getDao(Message.class);
		// No match gives an empty list, which is still delivered. Example: dialog 7 with no stored
		// messages leads to onMessagesLoaded with an empty list.
		final List<Message> result = dao.query(dao.queryBuilder().where().eq("dialog_id", mDialogId).prepare());
		// With a null callback the query still runs and its result is dropped.
		if (mCallback != null) {
			mCallback.onMessagesLoaded(result);
		}
	}

	@Override public void onAdded() {

	}

	@Override protected void onCancel() {

	}

	@Override protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		// On a failed query the callback is never called, and there is no retry.
		return false;
	}
}
