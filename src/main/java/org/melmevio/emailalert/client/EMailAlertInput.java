/*
 * Holds the settings for an EMail alert as plain fields with getters and setters, and is marked
 * IsSerializable so GWT RPC can pass it between client and server. The customizer reads it in
 * populateGUI and writes it back in onSaveInputBean. The defaults mean no host or credentials, no
 * security, no port, no recipients, mail in all cases and the container's default SMTP server.
 */
package org.melmevio.emailalert.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * This is the bean that holds the settings for sending EMail Alerts.
 */
public class EMailAlertInput implements IsSerializable {

	/**
	 * Constant order matches the None, SSL, TLS list the customizer shows, which maps list
	 * positions to these values.
	 */
	public static enum SMTPSecurityType implements IsSerializable {
		NONE, SSL, TLS;
	}

	private String mailHost = null;
	private SMTPSecurityType securityType = SMTPSecurityType.NONE;
	private String username = null;
	private String password = null;
	/**
	 * -1 means no port was given; the customizer shows it as an empty field and stores -1 for
	 * blank, negative or unparsable input.
	 */
	private int port = -1;
	private String[] toAddress = null;
	private String fromAddress = null;
	private String subject = null;
	private String bodyText = null;
	private String subjectError = null;
	private String bodyTextError = null;

	/**
	 * With both this and sendEmailWhenErrorIsSourceTasklet false, mail is sent in all cases; the
	 * customizer sets at most one of them true.
	 */
	private boolean sendEmailWhenErrorOnly = false;

	private boolean sendEmailWhenErrorIsSourceTasklet = false;

	private boolean sendTaskletReportSummary = false;

	/**
	 * True by default, so a new bean uses the container's SMTP server and the customizer starts
	 * with the custom server panel hidden.
	 */
	private boolean useDefaultSMTPServer = true;

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the securityType
	 */
	public SMTPSecurityType getSecurityType() {
		return securityType;
	}

	/**
	 * @param securityType
	 *            the securityType to set
	 */
	public void setSecurityType(SMTPSecurityType securityType) {
		this.securityType = securityType;
	}

	public boolean isUseDefaultSMTPServer() {
		return useDefaultSMTPServer;
	}

	public void setUseDefaultSMTPServer(boolean useDefaultSMTPServer) {
		this.useDefaultSMTPServer = useDefaultSMTPServer;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String oMailHost) {
		mailHost = oMailHost;
	}

	public String[] getToAddress() {
		return toAddress;
	}

	/**
	 * Stores the given array reference itself, so later changes to that array show through here.
	 */
	public void setToAddress(String[] oToAddress) {
		toAddress = oToAddress;
	}

	/**
	 * Concatenates the current recipients with the new ones into a fresh array. If no array is
	 * held yet, the argument reference is stored as is, null included; if the argument is null,
	 * nothing changes. For example, two held addresses plus three new ones give a five-element
	 * array with the held ones first.
	 */
	public void setToAddressAppend(String[] oToAddress) {
		if (toAddress == null) {
			toAddress = oToAddress;
		} else {
			if (oToAddress == null) {
				return;
			}
			String[] oNewAddresses = new String[toAddress.length
					+ oToAddress.length];
			int count = 0;
			for (count = 0; count < toAddress.length; count++) {
				oNewAddresses[count] = toAddress[count];
			}
			for (int i = 0; i < oToAddress.length; i++) {
				oNewAddresses[count++] = oToAddress[i];
			}

			toAddress = oNewAddresses;
		}
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String oFromAddress) {
		fromAddress = oFromAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String oSubject) {
		subject = oSubject;
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String oBodyText) {
		bodyText = oBodyText;
	}

	public boolean isSendEmailWhenErrorOnly() {
		return sendEmailWhenErrorOnly;
	}

	public void setSendEmailWhenErrorOnly(boolean bIsSendEmailError) {
		this.sendEmailWhenErrorOnly = bIsSendEmailError;
	}

	public String getBodyTextError() {
		return bodyTextError;
	}

	public void setBodyTextError(String oBodyTextError) {
		bodyTextError = oBodyTextError;
	}

	public String getSubjectError() {
		return subjectError;
	}

	public void setSubjectError(String oSubjectError) {
		subjectError = oSubjectError;
	}

	public boolean isSendTaskletReportSummary() {
		return sendTaskletReportSummary;
	}

	public void setSendTaskletReportSummary(boolean bSendTaskletReportSummary) {
		sendTaskletReportSummary = bSendTaskletReportSummary;
	}

	public boolean isSendEmailWhenErrorIsSourceTasklet() {
		return sendEmailWhenErrorIsSourceTasklet;
	}

	public void setSendEmailWhenErrorIsSourceTasklet(
			boolean bSendEmailWhenErrorIsSourceTasklet) {
		this.sendEmailWhenErrorIsSourceTasklet = bSendEmailWhenErrorIsSourceTasklet;
	}
}
