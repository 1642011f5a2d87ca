/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

/**
 * Holds the custom status that a tasklet sets; the code is null until one is set.
 */
public class TaskletOutputContext {

	private Integer customStatusCode = null;
	private String customStatusMessage = null;

	public void setCustomStatus(int code, String message) {
		customStatusCode = code;
		customStatusMessage = message;
	}

	public Integer getCustomStatusCode() {
		return customStatusCode;
	}

	public String getCustomStatusMessage() {
		return customStatusMessage;
	}
}
