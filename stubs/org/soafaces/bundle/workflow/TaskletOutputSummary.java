/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

import java.util.Date;

/**
 * How one tasklet of the job ended.
 */
public class TaskletOutputSummary {

	public static enum ExitState {
		PROCESSING, COMPLETED, FAILURE, DISABLED, TERMINATED, PENDING_APPROVAL;
	}

	public static enum ExitCondition {
		NA, NORMAL, EXIT_JOB, FAILURE_CONTINUE, FAILURE_EXIT_JOB, INTERNAL_ERROR, KILL_JOB, SYSTEM_SHUTDOWN;
	}

	private final String id;
	private final String name;
	private final Date startTime;
	private final Date endTime;
	private final ExitState exitState;
	private final ExitCondition exitCondition;
	private final boolean failure;
	private final boolean error;
	private final boolean warning;
	private final Integer customStatusCode;
	private final String customStatusMessage;

	public TaskletOutputSummary(String id, String name, Date startTime, Date endTime,
			ExitState exitState, ExitCondition exitCondition, boolean failure, boolean error,
			boolean warning, Integer customStatusCode, String customStatusMessage) {
		this.id = id;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.exitState = exitState;
		this.exitCondition = exitCondition;
		this.failure = failure;
		this.error = error;
		this.warning = warning;
		this.customStatusCode = customStatusCode;
		this.customStatusMessage = customStatusMessage;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public ExitState getExitState() {
		return exitState;
	}

	public ExitCondition getExitCondition() {
		return exitCondition;
	}

	public boolean isFailure() {
		return failure;
	}

	public boolean isError() {
		return error;
	}

	public boolean isWarning() {
		return warning;
	}

	/**
	 * @return the tasklet's custom status code, or null when none was set
	 */
	public Integer getCustomStatusCode() {
		return customStatusCode;
	}

	public String getCustomStatusMessage() {
		return customStatusMessage;
	}
}
