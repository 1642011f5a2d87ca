/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

/**
 * A unit of work that the container runs inside a job.
 */
public interface Tasklet {

	void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext);
}
