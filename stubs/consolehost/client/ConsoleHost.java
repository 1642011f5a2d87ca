/*
 * Stand-in host page: plays the container's web console (which can't be had here) for the
 * EMailAlertCustomizer weblet.
 */
package consolehost.client;

import java.util.Arrays;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import org.melmevio.emailalert.client.EMailAlertCustomizer;
import org.melmevio.emailalert.client.EMailAlertInput;
import org.soafaces.bundle.client.rpc.SuccessFailCallback;

/**
 * Hands the customizer a bean, shows it, and saves it with a Save button.
 */
public class ConsoleHost implements EntryPoint {

	public void onModuleLoad() {
		final EMailAlertInput bean = new EMailAlertInput();
		bean.setUseDefaultSMTPServer(false);
		bean.setMailHost("smtp.example.org");
		bean.setPort(3025);
		bean.setToAddress(new String[] { "ops@example.org", "dev@example.org" });
		bean.setSubject("Nightly load OK");
		final EMailAlertCustomizer customizer = new EMailAlertCustomizer();
		customizer.loadInputBean(bean);
		RootPanel.get().add(customizer);
		final Label result = new Label();
		RootPanel.get().add(new Button("Save", new ClickHandler() {
			public void onClick(ClickEvent event) {
				customizer.onSaveInputBean(new SuccessFailCallback() {
					public void returnSuccess() {
						result.setText("Saved: useDefaultSMTPServer=" + bean.isUseDefaultSMTPServer()
								+ ", sendEmailWhenErrorOnly=" + bean.isSendEmailWhenErrorOnly()
								+ ", sendEmailWhenErrorIsSourceTasklet=" + bean.isSendEmailWhenErrorIsSourceTasklet()
								+ ", sendTaskletReportSummary=" + bean.isSendTaskletReportSummary()
								+ ", mailHost=" + bean.getMailHost() + ", port=" + bean.getPort()
								+ ", securityType=" + bean.getSecurityType() + ", username=" + bean.getUsername()
								+ ", password=" + bean.getPassword() + ", fromAddress=" + bean.getFromAddress()
								+ ", toAddress=" + Arrays.toString(bean.getToAddress()) + ", subject=" + bean.getSubject()
								+ ", bodyText=" + bean.getBodyText() + ", subjectError=" + bean.getSubjectError()
								+ ", bodyTextError=" + bean.getBodyTextError());
					}

					public void returnFailure(String message) {
						result.setText("Save failed: " + message);
					}
				});
			}
		}));
		RootPanel.get().add(result);
	}
}
