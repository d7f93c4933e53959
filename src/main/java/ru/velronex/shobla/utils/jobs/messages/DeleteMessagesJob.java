/*
 * Job that deletes every stored Message, across all dialogs, from the local database at high
 * priority, then logs how many rows were removed.
 */
package ru.velronex.shobla.utils.jobs.messages;

import com.j256.ormlite.dao.Dao;
import com.path.android.jobqueue.Params;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.jobs.BaseJob;
import ru.velronex.shobla.utils.jobs.Priority;

public final class DeleteMessagesJob extends BaseJob {

	public DeleteMessagesJob() {
		super(new Params(Priority.HIGH));
	}

	@Override public void onRun() throws Throwable {
		final DbHelper db = ShoblaApplication.getInstance().getDb();
		final Dao<Message, Long> dao = db.getDao(Message.class);
		// A delete builder with no where clause matches every row; count is the number removed, 0
		// on an empty table.
		int count = dao.deleteBuilder().delete();
		Logger.e("deleted count = " + count);
	}

	@Override public void onAdded() {

	}

	@Override protected void onCancel() {

	}

	@Override protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		// No retry, so a database error ends the job after one attempt.
		return false;
	}
}
