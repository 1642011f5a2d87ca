/*
 * Sends e-mail alerts for a workflow job run. onExecute reads the input bean, stops with a logged
 * warning if no mail host or no recipient is given, and otherwise hands the settings to sendEmail.
 * sendEmail uses job-wide or this-tasklet error, warning and failure flags to decide whether to
 * send, and whether to use the normal or the error subject and body. It can wrap the body in an
 * HTML report of every tasklet summary in the job. sendMailNow then sends one message per
 * recipient, using either a session built by createSession or the container's default session.
 */
package org.melmevio.emailalert.workflow;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.melmevio.emailalert.client.EMailAlertInput;
import org.soafaces.bundle.workflow.Tasklet;
import org.soafaces.bundle.workflow.TaskletFailureException;
import org.soafaces.bundle.workflow.TaskletInputContext;
import org.soafaces.bundle.workflow.TaskletOutputContext;
import org.soafaces.bundle.workflow.TaskletOutputSummary;

/**
 * Tasklet runtime code that sends e-mail alerts about the job.
 */
public class EMailAlert implements Tasklet {
	
	/**
	 * Set by onExecute and read later by sendMailNow, getSmtpAuthenticator and SMTPAuthenticator,
	 * so onExecute must run before any of them.
	 */
	private EMailAlertInput inputBean = null;
	/**
	 * Kept so sendMailNow can reach the job's workflow container and its default e-mail session.
	 */
	private TaskletInputContext inputContext =null;
	
	public void onExecute(TaskletInputContext inputContext, TaskletOutputContext context) {
		inputBean = (EMailAlertInput) inputContext.getInputBean();
		this.inputContext = inputContext; 
		// A missing host or an empty recipient list only logs a warning and returns without an
		// exception. The host check runs even when the default SMTP server will be used.
		if(inputBean.getMailHost() == null) {
			Logger.getLogger("myLogger").log(Level.WARNING, "mail host not specified");
			return;
		}
		if(inputBean.getToAddress() == null || inputBean.getToAddress().length == 0) {
			Logger.getLogger("myLogger").log(Level.WARNING, "no email addresses specified");
			return;
		}
		
		// The custom status is set only after both checks pass, and before the send filters run,
		// so it is "OK" even when no mail ends up being sent.
		context.setCustomStatus(0, "OK");
		
		sendEmail(
				inputBean.getMailHost(),
				inputBean.getToAddress(),
				inputBean.getFromAddress(),
				inputBean.getSubject(),
				inputBean.getBodyText(),
				inputBean.getSubjectError(), 
				inputBean.getBodyTextError(),
				inputBean.isSendEmailWhenErrorOnly(), 
				inputBean.isSendEmailWhenErrorIsSourceTasklet(),
				inputBean.isSendTaskletReportSummary(),
				inputContext);
	}
	
	/**
	 * Filters first: with sendWhenError, mail goes only if the job has an error or warning.
	 * Otherwise, with sendWhenErrorTaskletSrc, it goes only if this tasklet's association has an
	 * error, warning or failure. With both flags false it always goes, and if both are true the
	 * job-wide test wins.
	 */
	private void sendEmail( String mailHost,String[] mailTo, String mailFrom, String subject, String body, 
			String subjectError, String bodyError, 
			boolean sendWhenError, boolean sendWhenErrorTaskletSrc, boolean sendTaskletStatHistory,
			TaskletInputContext context) {
		
		StringBuilder sb = new StringBuilder();  
		boolean isMsgBodyHTML = false;
		if(sendWhenError) {
			// send email only when error occurs anywhere in the job
			if((!context.getJobContext().isError()) && (!context.getJobContext().isWarning())) {
				return;
			}
		} else {
			// send email only when error occurs in this tasklet
			if(sendWhenErrorTaskletSrc && 
				!context.isAssociationError() &&
				!context.isAssociationWarning() &&
				!context.isAssociationFailure() 
				) {
				return;
			}
		}
		String mailSubject = subject;
		String mailBody = body;
		try {
			// The subject and body pick mirrors the filter. Example: both flags false and the job
			// carries a warning, so the else branch switches to subjectError and bodyError even
			// though the mail was not gated on errors.
			if(!sendWhenError && sendWhenErrorTaskletSrc) {
				if(
						context.isAssociationError() ||
						context.isAssociationWarning() ||
						context.isAssociationFailure()
					){
					mailSubject = subjectError;
					mailBody = bodyError;
				}
			} else {
				if(
						context.getJobContext().isError() ||
						context.getJobContext().isWarning() 
						) {
					mailSubject = subjectError;
					mailBody = bodyError;
				} 
			}
			// Report mode turns the whole body into HTML, so sendMailNow must label it text/html.
			if(sendTaskletStatHistory) {
				isMsgBodyHTML = true;
				sb.append(buildReport(mailBody, context));
			} else {
				sb.append(mailBody);
			}
		} catch(Exception ex) {
			Logger.getLogger("myLogger").log(Level.SEVERE, "Internal error", ex);
			// The cause is only logged; the failure exception carries an empty message.
			throw new TaskletFailureException("");
		}
		sendMailNow(mailHost,mailTo, mailFrom, mailSubject, sb.toString(), isMsgBodyHTML);
	}

	private void sendMailNow(String mailHost,String[] mailTo, String mailFrom, String mailSubject, 
			String mailBody, boolean isHTML) {
		Session session = null;
		// Maps the security enum to the integer code createSession expects: SSL becomes 1, TLS
		// becomes 2, and any other value stays 0.
		if(!inputBean.isUseDefaultSMTPServer()) {
			int type = 0;
			if(inputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.SSL) {
				type = 1;
			} else if(inputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.TLS) {
				type = 2;
			}
		    session = createSession(
		    		 mailHost, 
		    		 getSmtpAuthenticator(), 
		    		 inputBean.getPort(),
		    		 type
		    		 );
		} else {
			// The default path ignores host, port, security type and credentials from the input
			// bean.
			session = inputContext.getJobContext().getWorkflowContainer().getEmailSession();
		}
	    try{  
	     	// A separate message goes to each address, so no recipient sees the others. If one
	     	// address fails, the loop stops, earlier messages are already sent, and the tasklet
	     	// fails.
	     	for(int i = 0; i < mailTo.length; i++) {
	     		MimeMessage message = new MimeMessage(session);
	     		if(isHTML) {
	     			message.setContent(mailBody, "text/html");
	     		} else {
	     			message.setContent(mailBody, "text/plain");
	     		}
	     		InternetAddress[] addresses = new InternetAddress[1];
	     		addresses[0] = new InternetAddress(mailTo[i]);        
	        	message.setRecipients(Message.RecipientType.TO, addresses);
	        	// A blank sender or subject is left unset on the message rather than set to an
	        	// empty value.
	        	if(mailFrom != null && mailFrom.trim().length() > 0){
	        		message.setFrom(new InternetAddress(mailFrom));
	        	}
	        	if(mailSubject != null && mailSubject.trim().length() > 0){
	        		message.setSubject(mailSubject);
	        	}
	        	Transport.send(message);

	     	}
	    } catch (MessagingException e) {  
	    	Logger.getLogger("myLogger").log(Level.SEVERE, e.getMessage(), e);
			throw new TaskletFailureException(e.getMessage());
	    }
	}

	/**
	 * Builds an HTML page with a job header, then one table row per tasklet summary, then the
	 * job's custom exit value and message. The caller's body is placed inside a pre block at the
	 * end.
	 */
	private StringBuilder buildReport(String body, TaskletInputContext context) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append("<center>Job/Tasklet Run History Report</center>");
		sb.append("<div><b>Job Name: "+context.getJobContext().getName()+"</b></div>");
		sb.append("<div><b>Job ID: "+context.getJobContext().getID()+"</b></div>");
		sb.append("<div><b>Job RunID: "+context.getJobContext().getRunID()+"</b></div><br/>");

		sb.append("<table border='1'><tbody><tr>");
			sb.append("<td>TaskletID</td>");
			sb.append("<td>TaskletName</td>");
			sb.append("<td>Started</td>");
			sb.append("<td>Completed</td>");
			sb.append("<td>Status</td>");
			sb.append("<td>Exit Condition</td>");
			sb.append("<td>Failure?</td>");
			sb.append("<td>Error?</td>");
			sb.append("<td>Warn?</td>");
			sb.append("<td>Exit Status</td>");
			sb.append("<td>Exit Msg</td>");
			sb.append("</tr>");
			TaskletOutputSummary taskletSummaryData = null;
			String exitStatus = null;
			String exitCondition = null;
			List<TaskletOutputSummary> list = context.getJobContext().getTaskletOutputSummaryList();
			for(int i=0; i < list.size(); i++) {
				taskletSummaryData = list.get(i);
				// Reset for each row so a state not listed in the switch shows as an empty cell
				// instead of the previous row's text.
				exitStatus = "";
				switch(taskletSummaryData.getExitState()) {
					case PROCESSING:
						exitStatus = "running";
						break;
					case COMPLETED:
						exitStatus = "completed";
						break;
					case FAILURE:
						exitStatus = "failure";
						break;
					case DISABLED:
						exitStatus = "disabled";
						break;
					case TERMINATED:
						exitStatus = "terminated";
						break;
					case PENDING_APPROVAL:
						exitStatus = "pending approval";
						break;
				}
				// Same reset for the exit condition, so an unlisted condition also shows an empty
				// cell.
				exitCondition = "";
				switch(taskletSummaryData.getExitCondition()) {
					case NA:
						exitCondition = "NA";
						break;
					case NORMAL:
						exitCondition = "normal";
						break;
					case EXIT_JOB:
						exitCondition = "exit request";
						break;
					case FAILURE_CONTINUE:
						exitCondition = "continue on failure";
						break;
					case FAILURE_EXIT_JOB:
						exitCondition = "exit on failure";
						break;
					case INTERNAL_ERROR:
						exitCondition = "exit on internal error";
						break;
					case KILL_JOB:
						exitCondition = "killed by user";
						break;
					case SYSTEM_SHUTDOWN:
						exitCondition = "system shutdown";
						break;
				}
				sb.append("<tr>");
				sb.append("<td>"+taskletSummaryData.getID()+"</td>");
				sb.append("<td>"+taskletSummaryData.getName()+"</td>");
				sb.append("<td>"+taskletSummaryData.getStartTime().toString()+"</td>");
				sb.append("<td>"+taskletSummaryData.getEndTime().toString()+"</td>");
				sb.append("<td>"+exitStatus+"</td>");
				sb.append("<td>"+exitCondition+"</td>");
				// The failure, error and warning columns show X when the flag is set and a blank
				// cell otherwise.
				if(taskletSummaryData.isFailure()) {
					sb.append("<td>X</td>");
				} else {
					sb.append("<td> </td>");
				}
				if(taskletSummaryData.isError()) {
					sb.append("<td>X</td>");
				} else {
					sb.append("<td> </td>");
				}
				if(taskletSummaryData.isWarning()) {
					sb.append("<td>X</td>");
				} else {
					sb.append("<td> </td>");
				}
				// A null status code becomes a blank cell. The status message is concatenated as
				// is, so a null message prints as "null".
				if(taskletSummaryData.getCustomStatusCode() == null) {				
					sb.append("<td> </td>");
				} else {
					sb.append("<td>"+taskletSummaryData.getCustomStatusCode()+"</td>");
				}
				sb.append("<td>"+taskletSummaryData.getCustomStatusMessage()+"</td>");
				sb.append("</tr>");
			}
		sb.append("</tbody></table>");
		// A single space keeps the line readable when the job has no custom status code.
		String customExitValue = " ";
		if(context.getJobContext().getCustomStatusCode() != null) {
			customExitValue = context.getJobContext().getCustomStatusCode().toString();
		}
		sb.append("<br/><div><b>Job Custom Exit Value: "+customExitValue+"</b></div>");
		sb.append("<div><b>Job Custom Exit Msg: "+context.getJobContext().getCustomStatusMessage()+"</b></div>");
		sb.append("<br/><div><b>Message Body:</b></div><pre>"+body+"</pre>");
		sb.append("</body></html>");

		return sb;
	}	
	
	/**
	 * Returns a new authenticator when both username and password are set, otherwise null.
	 * @return Authenticator
	 */
	public Authenticator getSmtpAuthenticator() {
		// A username or password made only of whitespace counts as absent. Either one missing
		// means no authenticator, and createSession then leaves SMTP auth off.
		if(this.inputBean.getUsername() == null || inputBean.getUsername().trim().length() == 0) {
			return null;
		}
		if(this.inputBean.getPassword() == null || inputBean.getPassword().trim().length() == 0) {
			return null;
		}
		return new SMTPAuthenticator();
	}
	
	/**
	 * Reads the credentials from inputBean each time the session asks for them, not when the
	 * authenticator is created.
	 */
	class SMTPAuthenticator extends Authenticator {
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(inputBean.getUsername(), inputBean.getPassword());
		}
	}
	/**
	 * Creates a mail session for the given host and port.
	 * Security type 1 uses an SSL socket factory, 2 enables STARTTLS when authenticating.
	 * @return Session, or null when no host is given
	 */
	public static Session createSession(
			String mailHost, 
			Authenticator authenticator, 
			int port, 
			int securityType 
			) {
		// With no usable host there is no session to build, so null is returned.
		if(mailHost == null || mailHost.trim().length() == 0) {
			return null;
		}
	    Properties props = new Properties();  
		props.setProperty("mail.transport.protocol", "smtp");
	    // Port 0 or a negative port falls back to 25 for plain and STARTTLS connections.
	    int portNumber = port > 0 ? port : 25;
		props.setProperty("mail.smtp.port", String.valueOf(portNumber));
		props.setProperty("mail.smtp.host", mailHost);
		if(authenticator != null) {
			// The STARTTLS and auth properties are set only with an authenticator, so security
			// type 2 without credentials connects without STARTTLS.
			boolean useStartTLS = securityType == 2;					
			props.setProperty("mail.smtp.starttls.enable", useStartTLS ? "true" : "false");		
			props.setProperty("mail.smtp.auth", "true");			
		}
			
		// SSL overrides the earlier port. Example: port 0 with type 1 first becomes 25, then 465,
		// and the socket factory uses 465 too. Fallback false stops a retry on a plain socket.
		if (securityType == 1) {	
			portNumber = port > 0 ? port: 465;
			props.setProperty("mail.smtp.port", String.valueOf(portNumber));
			props.setProperty("mail.smtp.socketFactory.port", String.valueOf(portNumber));
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.smtp.socketFactory.fallback", "false");
		}
	    // JavaMail reads this value in milliseconds, so 2000000 is about 33 minutes.
	    props.setProperty("mail.smtp.connectiontimeout", "2000000");
		// A new session is created on every call, built from these properties and the optional
		// authenticator.
		return Session.getInstance(props, authenticator);
	}	
	
		
	
}
