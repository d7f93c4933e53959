/*
 * Shared priority levels passed to job Params, from LOW up to HIGH.
 */
package ru.velronex.shobla.utils.jobs;

public class Priority {
	public static int LOW = 0;
	public static int MID = 500;
	public static int HIGH = 1000;
}
