/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

/**
 * Thrown by a tasklet to mark its run as failed.
 */
public class TaskletFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskletFailureException(String message) {
		super(message);
	}
}
