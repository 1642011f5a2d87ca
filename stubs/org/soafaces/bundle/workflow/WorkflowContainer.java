/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.workflow;

import java.util.Properties;

import javax.mail.Session;

/**
 * The container itself, as far as a tasklet sees it: its own SMTP settings.
 */
public class WorkflowContainer {

	private final String smtpHost;
	private final int smtpPort;

	public WorkflowContainer(String smtpHost, int smtpPort) {
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
	}

	/**
	 * @return a new mail session on the container's SMTP host and port
	 */
	public Session getEmailSession() {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", smtpHost);
		props.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		return Session.getInstance(props);
	}
}
