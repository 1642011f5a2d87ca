/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

/**
 * What the container hands a tasklet: its settings bean, the job, and the state of the
 * association that leads to this tasklet.
 */
public class TaskletInputContext {

	private final Object inputBean;
	private final JobContext jobContext;
	private final boolean associationError;
	private final boolean associationWarning;
	private final boolean associationFailure;

	public TaskletInputContext(Object inputBean, JobContext jobContext, boolean associationError,
			boolean associationWarning, boolean associationFailure) {
		this.inputBean = inputBean;
		this.jobContext = jobContext;
		this.associationError = associationError;
		this.associationWarning = associationWarning;
		this.associationFailure = associationFailure;
	}

	public Object getInputBean() {
		return inputBean;
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public boolean isAssociationError() {
		return associationError;
	}

	public boolean isAssociationWarning() {
		return associationWarning;
	}

	public boolean isAssociationFailure() {
		return associationFailure;
	}
}
