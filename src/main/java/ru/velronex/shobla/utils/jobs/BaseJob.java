/*
 * Base for the app's jobs: start() puts the job on the application's shared queue, so subclasses
 * supply only Params and their run logic.
 */
package ru.velronex.shobla.utils.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import ru.velronex.shobla.ShoblaApplication;

public abstract class BaseJob extends Job {
	public BaseJob(final Params params) {
		super(params);
	}

	public final void start() {
		ShoblaApplication.getInstance().addJobToQueue(this);
	}
}
