/*
 * Stand-in runner: plays the workflow container's part (which can't be had here) and starts the
 * EMailAlert tasklet once, from a properties file.
 */
package alertrunner;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.melmevio.emailalert.client.EMailAlertInput;
import org.melmevio.emailalert.workflow.EMailAlert;
import org.soafaces.bundle.workflow.JobContext;
import org.soafaces.bundle.workflow.TaskletFailureException;
import org.soafaces.bundle.workflow.TaskletInputContext;
import org.soafaces.bundle.workflow.TaskletOutputContext;
import org.soafaces.bundle.workflow.TaskletOutputSummary;
import org.soafaces.bundle.workflow.WorkflowContainer;

/**
 * Usage: TaskletRunner FILE. The file holds the bean's settings under its own property names,
 * container.smtpHost and container.smtpPort, the job's state under job.* and association.*, and one
 * line a tasklet summary: tasklet.N = id|name|start|end|exitState|exitCondition|failure|error|warning|code|message
 * (times as yyyy-mm-dd hh:mm:ss, an empty code for none).
 */
public class TaskletRunner {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			p.load(reader);
		}
		EMailAlertInput bean = new EMailAlertInput();
		for (PropertyDescriptor d : Introspector.getBeanInfo(EMailAlertInput.class).getPropertyDescriptors()) {
			String value = p.getProperty(d.getName());
			if (value != null && d.getWriteMethod() != null) {
				d.getWriteMethod().invoke(bean, convert(d.getPropertyType(), value.trim()));
			}
		}
		List<TaskletOutputSummary> summaries = new ArrayList<TaskletOutputSummary>();
		for (int i = 1; p.getProperty("tasklet." + i) != null; i++) {
			String[] f = p.getProperty("tasklet." + i).split("\\|", -1);
			summaries.add(new TaskletOutputSummary(f[0], f[1], Timestamp.valueOf(f[2]), Timestamp.valueOf(f[3]),
					TaskletOutputSummary.ExitState.valueOf(f[4]), TaskletOutputSummary.ExitCondition.valueOf(f[5]),
					Boolean.parseBoolean(f[6]), Boolean.parseBoolean(f[7]), Boolean.parseBoolean(f[8]),
					code(f[9]), f[10]));
		}
		WorkflowContainer container = new WorkflowContainer(p.getProperty("container.smtpHost"),
				Integer.parseInt(p.getProperty("container.smtpPort")));
		JobContext job = new JobContext(container, p.getProperty("job.name"), p.getProperty("job.id"),
				p.getProperty("job.runID"), flag(p, "job.error"), flag(p, "job.warning"),
				code(p.getProperty("job.customStatusCode", "")), p.getProperty("job.customStatusMessage"),
				summaries);
		TaskletOutputContext output = new TaskletOutputContext();
		try {
			new EMailAlert().onExecute(new TaskletInputContext(bean, job, flag(p, "association.error"),
					flag(p, "association.warning"), flag(p, "association.failure")), output);
		} catch (TaskletFailureException e) {
			System.out.println("TaskletFailureException: " + e.getMessage());
			return;
		}
		if (output.getCustomStatusCode() == null) {
			System.out.println("No custom status set");
		} else {
			System.out.println("Custom status: " + output.getCustomStatusCode() + " " + output.getCustomStatusMessage());
		}
	}

	private static boolean flag(Properties p, String key) {
		return Boolean.parseBoolean(p.getProperty(key));
	}

	/**
	 * @return the custom status code, or null for an empty one
	 */
	private static Integer code(String value) {
		return value.isEmpty() ? null : Integer.valueOf(value);
	}

	private static Object convert(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.valueOf(value);
		} else if (type == boolean.class) {
			return Boolean.valueOf(value);
		} else if (type == String[].class) {
			return value.split("\\s*,\\s*");
		} else if (type == EMailAlertInput.SMTPSecurityType.class) {
			return EMailAlertInput.SMTPSecurityType.valueOf(value);
		}
		return value;
	}
}
