/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

import java.util.List;

/**
 * The state of the running job as the container hands it to a tasklet.
 */
public class JobContext {

	private final WorkflowContainer workflowContainer;
	private final String name;
	private final String id;
	private final String runID;
	private final boolean error;
	private final boolean warning;
	private final Integer customStatusCode;
	private final String customStatusMessage;
	private final List<TaskletOutputSummary> taskletOutputSummaryList;

	public JobContext(WorkflowContainer workflowContainer, String name, String id, String runID,
			boolean error, boolean warning, Integer customStatusCode, String customStatusMessage,
			List<TaskletOutputSummary> taskletOutputSummaryList) {
		this.workflowContainer = workflowContainer;
		this.name = name;
		this.id = id;
		this.runID = runID;
		this.error = error;
		this.warning = warning;
		this.customStatusCode = customStatusCode;
		this.customStatusMessage = customStatusMessage;
		this.taskletOutputSummaryList = taskletOutputSummaryList;
	}

	public WorkflowContainer getWorkflowContainer() {
		return workflowContainer;
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public String getRunID() {
		return runID;
	}

	public boolean isError() {
		return error;
	}

	public boolean isWarning() {
		return warning;
	}

	/**
	 * @return the job's custom status code, or null when none was set
	 */
	public Integer getCustomStatusCode() {
		return customStatusCode;
	}

	public String getCustomStatusMessage() {
		return customStatusMessage;
	}

	public List<TaskletOutputSummary> getTaskletOutputSummaryList() {
		return taskletOutputSummaryList;
	}
}
