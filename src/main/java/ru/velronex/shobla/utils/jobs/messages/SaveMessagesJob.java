/*
 * Job that writes a given list of messages to the local database at high priority. Messages
 * already stored are left as they are, and a null list does nothing.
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

public final class SaveMessagesJob extends BaseJob {

	private List<Message> mMessages;

	public SaveMessagesJob(final List<Message> messageList) {
		super(new Params(Priority.HIGH));
		// The list reference is kept as passed, so changes made to it before the job runs change
		// what is saved.
		mMessages = messageList;
	}

	@Override public void onRun() throws Throwable {
		if (mMessages != null) {
			final DbHelper db = ShoblaApplication.getInstance().getDb();
			final Dao<Message, Long> dao = db.getDao(Message.class);
			for (final Message message : mMessages) {
				// createIfNotExists inserts a message only when no row has its id. An existing row
				// is not updated with the new contents.
				dao.createIfNotExists(message);
			}
		}
	}

	@Override public void onAdded() {

	}

	@Override protected void onCancel() {

	}

	@Override protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		return false;
	}
}
