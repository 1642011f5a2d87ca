/*
 * Builds a form for editing an EMailAlertInput bean and moves values between the form and the bean
 * in both directions. buildUI lays out every widget, keeps a reference to the bean passed in, and
 * ends by calling populateGUI, which copies the bean's fields into the widgets. onSaveInputBean
 * later copies the widget values back into that same bean and reports the outcome through the
 * callback. The SMTP server choice is the exception: onChange writes it to the bean as soon as the
 * list selection changes, and also shows or hides the custom server panel.
 */
package org.melmevio.emailalert.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.soafaces.bundle.client.rpc.SuccessFailCallback;
import org.soafaces.bundle.client.ui.SimplePOJOWeblet;

/**
 * This is the UI logic that is responsible for presenting the user with a
 * means of editing the bean (EMailAlertInput) in the client tier with customized
 * UI.
 * 
 */
public class EMailAlertCustomizer extends SimplePOJOWeblet implements
		ChangeHandler {

	/*
	 * These allow the user to change the mail host, mail port, and mail
	 * username used to send the EMail.
	 */
	private TextBox _oMailHost = new TextBox();
	private TextBox _oMailPort = new TextBox();
	private TextBox _oUserNameTextBox = new TextBox();
	private PasswordTextBox _oPasswordTextBox = new PasswordTextBox();
	/**
	 * Single-selection list whose positions 0, 1 and 2 are added in buildUI as None, SSL and TLS;
	 * populateGUI and onSaveInputBean translate between these positions and SMTPSecurityType, so
	 * all three orders must stay in step.
	 */
	private ListBox _oSecurityListBox = new ListBox(false);
	/**
	 * Holds the host, port, security, username and password widgets; it is visible only while the
	 * second entry of _oEmailSendListBox is selected.
	 */
	private VerticalPanel _oCustomMailPropsPanel = new VerticalPanel();

	/**
	 * Accepts at most 20 addresses; its add button ignores input once the list holds 20 items or
	 * when the typed text is blank.
	 */
	private ListEditorBox _oToAddresses = new ListEditorBox("To Addresses", 20);

	private TextBox _oFromAddress = new TextBox();
	private TextBox _oSubjectField = new TextBox();
	private TextArea _oBodyText = new TextArea();

	/*
	 * These are for error messages EMails.
	 */
	private TextBox _oSubjectErrorField = new TextBox();
	private TextArea _oBodyErrorText = new TextArea();

	/*
	 * Here we keep a reference to the bean being edited.
	 */
	private EMailAlertInput _oMyInputBean = null;

	/**
	 * The three radio buttons share the group name emailgrp, so checking one unchecks the others;
	 * together they encode the bean's two error-only flags.
	 */
	private RadioButton _oSendEmailAllCasesBox = new RadioButton("emailgrp",
			"Always send EMail in all cases"); // default
	private RadioButton _oSendErrorEmailBox = new RadioButton("emailgrp",
			"Only send EMail if error/failure/warning (from any previously run Tasklets)");
	private RadioButton _oSendErrorEmailSourceBox = new RadioButton(
			"emailgrp",
			"Only send EMail if error/failure/warning (only from previously run SOURCE Tasklets)");
	private CheckBox _oSendTaskletReportSummary = new CheckBox(
			"Include Tasklet Report Summary in EMail");
	/**
	 * Index 0 means the default container server and index 1 a custom server; onChange and
	 * populateGUI both rely on that order.
	 */
	private ListBox _oEmailSendListBox = new ListBox(false);

	/**
	 * The argument is cast to EMailAlertInput, so any other type throws ClassCastException here.
	 * Widgets are added to the main panel in display order before populateGUI runs, because
	 * selecting list indexes needs the list items to exist already.
	 */
	protected void buildUI(IsSerializable oLastInputBean) {

		_oMyInputBean = (EMailAlertInput) oLastInputBean;

		VerticalPanel oTitlePanel = new VerticalPanel();
		oTitlePanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		Label oTitleLabel = new Label("Send EMail Alerts");
		oTitleLabel.setStyleName("emailalert-labelHeader");
		oTitlePanel.add(oTitleLabel);
		getMainPanel().add(oTitlePanel);

		VerticalPanel oRadioPanel = new VerticalPanel();
		oRadioPanel.add(new HTML("<div style='height:20'></div>"));
		oRadioPanel.add(_oSendEmailAllCasesBox);
		oRadioPanel.add(_oSendErrorEmailBox);
		oRadioPanel.add(_oSendErrorEmailSourceBox);
		oRadioPanel.add(new HTML("<div style='height:20'></div>"));
		oRadioPanel.add(_oSendTaskletReportSummary);
		getMainPanel().add(oRadioPanel);
		getMainPanel().add(new HTML("<div style='height:30'></div>"));

		getMainPanel().add(new Label("SMTP Server To Use:"));

		getMainPanel().add(_oEmailSendListBox);
		String[] sEmailSendOptions = { "Default Container SMTP Server",
				"Custom SMTP Server" };
		for (int i = 0; i < sEmailSendOptions.length; i++) {
			_oEmailSendListBox.addItem(sEmailSendOptions[i]);
		}
		// Routes selection changes to onChange, which toggles the custom server panel and updates
		// the bean at once.
		_oEmailSendListBox.addChangeHandler(this);

		getMainPanel().add(_oCustomMailPropsPanel);
		_oCustomMailPropsPanel.add(new HTML("<div style='height:30'></div>"));
		HorizontalPanel oServerPanel = new HorizontalPanel();
		_oCustomMailPropsPanel.add(oServerPanel);

		VerticalPanel oMailHostPanel = new VerticalPanel();
		oServerPanel.add(oMailHostPanel);
		Label oMailHostLabel = new Label("Outgoing SMTP Server");
		oMailHostPanel.add(oMailHostLabel);
		oMailHostPanel.add(_oMailHost);

		oServerPanel.add(new HTML("<div style='width:8'></div>"));

		VerticalPanel oMailPortPanel = new VerticalPanel();
		oServerPanel.add(oMailPortPanel);
		Label oMailPortLabel = new Label("Port (optional)");
		oMailPortPanel.add(oMailPortLabel);
		oMailPortPanel.add(_oMailPort);

		oServerPanel.add(new HTML("<div style='width:8'></div>"));

		VerticalPanel oSecurityPanel = new VerticalPanel();
		oServerPanel.add(oSecurityPanel);
		oSecurityPanel.add(new Label("Security"));
		oSecurityPanel.add(_oSecurityListBox);
		String[] sTypes = { "None", "SSL", "TLS" };
		for (int i = 0; i < sTypes.length; i++) {
			_oSecurityListBox.addItem(sTypes[i]);
		}

		_oCustomMailPropsPanel.add(new HTML("<div style='height:5'></div>"));
		HorizontalPanel oLoginPanel = new HorizontalPanel();
		_oCustomMailPropsPanel.add(oLoginPanel);

		VerticalPanel oUserNamePanel = new VerticalPanel();
		oLoginPanel.add(oUserNamePanel);
		Label oUserNameLabel = new Label("Username (optional)");
		oUserNamePanel.add(oUserNameLabel);
		oUserNamePanel.add(_oUserNameTextBox);

		oLoginPanel.add(new HTML("<div style='width:8'></div>"));

		VerticalPanel oPasswordPanel = new VerticalPanel();
		oLoginPanel.add(oPasswordPanel);
		Label oPasswordLabel = new Label("Password (optional)");
		oPasswordPanel.add(oPasswordLabel);
		oPasswordPanel.add(_oPasswordTextBox);

		getMainPanel().add(new HTML("<div style='height:17'></div>"));
		getMainPanel().add(new Label("From"));
		getMainPanel().add(_oFromAddress);

		getMainPanel().add(new HTML("<div style='height:10'></div>"));
		getMainPanel().add(_oToAddresses);

		getMainPanel().add(new HTML("<div style='height:25'></div>"));

		HorizontalPanel oMessagePanel = new HorizontalPanel();
		getMainPanel().add(oMessagePanel);

		VerticalPanel oSuccessMessagePanel = new VerticalPanel();
		oSuccessMessagePanel.add(new Label("Success Subject"));
		oSuccessMessagePanel.add(_oSubjectField);
		oSuccessMessagePanel.add(new HTML("<div style='height:10'></div>"));
		oSuccessMessagePanel.add(new Label("Success EMail Body"));
		oSuccessMessagePanel.add(_oBodyText);
		_oBodyText.setWidth("35em");

		oMessagePanel.add(oSuccessMessagePanel);
		oMessagePanel.add(new HTML("<div style='width:20'></div>"));

		VerticalPanel oErrorMessagePanel = new VerticalPanel();
		oErrorMessagePanel.add(new Label("Error Subject"));
		oErrorMessagePanel.add(_oSubjectErrorField);
		oErrorMessagePanel.add(new HTML("<div style='height:10'></div>"));
		oErrorMessagePanel.add(new Label("Error EMail Body"));
		oErrorMessagePanel.add(_oBodyErrorText);
		_oBodyErrorText.setWidth("35em");

		oMessagePanel.add(oErrorMessagePanel);

		// Runs last so that both list boxes already hold their items when populateGUI selects
		// indexes.
		populateGUI();
	}

	/**
	 * The error-only flag is tested first, so a bean with both flags true shows the any-Tasklet
	 * option; with neither flag set, the always-send option is checked.
	 */
	private void populateGUI() {
		if (_oMyInputBean.isSendEmailWhenErrorOnly()) {
			_oSendEmailAllCasesBox.setValue(false);
			_oSendErrorEmailBox.setValue(true);
			_oSendErrorEmailSourceBox.setValue(false);
		} else if (_oMyInputBean.isSendEmailWhenErrorIsSourceTasklet()) {
			_oSendEmailAllCasesBox.setValue(false);
			_oSendErrorEmailBox.setValue(false);
			_oSendErrorEmailSourceBox.setValue(true);
		} else {
			_oSendEmailAllCasesBox.setValue(true);
			_oSendErrorEmailBox.setValue(false);
			_oSendErrorEmailSourceBox.setValue(false);
		}
		if (_oMyInputBean.isSendTaskletReportSummary()) {
			_oSendTaskletReportSummary.setValue(true);
		} else {
			_oSendTaskletReportSummary.setValue(false);
		}
		_oMailHost.setText(_oMyInputBean.getMailHost());
		_oUserNameTextBox.setText(_oMyInputBean.getUsername());
		_oPasswordTextBox.setText(_oMyInputBean.getPassword());
		_oFromAddress.setText(_oMyInputBean.getFromAddress());
		// updateModel clears the list, refills it and resets the change flag, so isChange later
		// reports only edits made by the user.
		_oToAddresses.updateModel(_oMyInputBean.getToAddress());
		_oSubjectField.setText(_oMyInputBean.getSubject());
		_oBodyText.setText(_oMyInputBean.getBodyText());
		_oSubjectErrorField.setText(_oMyInputBean.getSubjectError());
		_oBodyErrorText.setText(_oMyInputBean.getBodyTextError());

		// A port of -1 or lower is shown as an empty field; for example -1 gives an empty box
		// while 587 gives "587".
		if (_oMyInputBean.getPort() <= -1) {
			_oMailPort.setText("");
		} else {
			_oMailPort.setText(String.valueOf(_oMyInputBean.getPort()));
		}

		// Any value other than NONE or SSL, including null, selects index 2, the TLS entry.
		if (_oMyInputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.NONE) {
			_oSecurityListBox.setSelectedIndex(0);
		} else {
			if (_oMyInputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.SSL) {
				_oSecurityListBox.setSelectedIndex(1);
			} else {
				_oSecurityListBox.setSelectedIndex(2);
			}
		}

		// Selecting an index in code does not raise onChange, so the panel visibility is set here
		// as well as in onChange.
		if (_oMyInputBean.isUseDefaultSMTPServer()) {
			_oEmailSendListBox.setSelectedIndex(0);
			_oCustomMailPropsPanel.setVisible(false);
		} else {
			_oEmailSendListBox.setSelectedIndex(1);
			_oCustomMailPropsPanel.setVisible(true);
		}
	}

	/**
	 * Copies each widget value back into the bean held since buildUI and calls returnSuccess only
	 * after every field is set; any Throwable thrown along the way goes to returnFailure as its
	 * message instead. Custom server fields are written even while the default server is selected.
	 */
	public void onSaveInputBean(SuccessFailCallback oCallBack) {

		try {
			if (_oSendEmailAllCasesBox.getValue()) {
				_oMyInputBean.setSendEmailWhenErrorOnly(false);
				_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(false);
			} else {
				// With neither the always nor the any-Tasklet option checked, the source-Tasklet
				// option is assumed, so at most one of the two flags ends up true.
				if (_oSendErrorEmailBox.getValue()) {
					_oMyInputBean.setSendEmailWhenErrorOnly(true);
					_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(false);
				} else {
					_oMyInputBean.setSendEmailWhenErrorOnly(false);
					_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(true);
				}
			}

			if (_oSendTaskletReportSummary.getValue()) {
				_oMyInputBean.setSendTaskletReportSummary(true);
			} else {
				_oMyInputBean.setSendTaskletReportSummary(false);
			}

			/*
			 * Update the bean with the values from the UI.
			 */
			_oMyInputBean.setMailHost(_oMailHost.getText());
			_oMyInputBean.setUsername(_oUserNameTextBox.getText());
			_oMyInputBean.setPassword(_oPasswordTextBox.getText());
			_oMyInputBean.setFromAddress(_oFromAddress.getText());
			_oMyInputBean.setSubject(_oSubjectField.getText());
			_oMyInputBean.setBodyText(_oBodyText.getText());
			_oMyInputBean.setSubjectError(_oSubjectErrorField.getText());
			_oMyInputBean.setBodyTextError(_oBodyErrorText.getText());
			// The To list is written back only after the user added or removed an entry; otherwise
			// the bean keeps its existing array untouched.
			if (_oToAddresses.isChange()) {
				_oMyInputBean.setToAddress(_oToAddresses.getAddresses());
			}

			// Positions follow the item order added in buildUI; any index other than 0 or 1
			// becomes TLS.
			if (_oSecurityListBox.getSelectedIndex() == 0) {
				_oMyInputBean.setSecurityType(EMailAlertInput.SMTPSecurityType.NONE);
			} else {
				if (_oSecurityListBox.getSelectedIndex() == 1) {
					_oMyInputBean.setSecurityType(EMailAlertInput.SMTPSecurityType.SSL);
				} else {
					_oMyInputBean.setSecurityType(EMailAlertInput.SMTPSecurityType.TLS);
				}
			}

			// -1 stands for no port. Blank text keeps -1; " 587 " is trimmed and parsed to 587;
			// "-5" is raised to -1; "abc" throws NumberFormatException, which clears the field and
			// leaves -1.
			int iPort = -1;
			if (_oMailPort.getText() != null
					&& _oMailPort.getText().trim().length() > 0) {
				try {
					iPort = Integer.parseInt(_oMailPort.getText().trim());
					if (iPort < -1) {
						iPort = -1;
					}
				} catch (NumberFormatException e) {
					_oMailPort.setText("");
				}
			}
			_oMyInputBean.setPort(iPort);

			oCallBack.returnSuccess();
		} catch (Throwable t) {
			oCallBack.returnFailure(t.getMessage());
		}
	}

	/*
	 * ChangeHandler methods.
	 */
	public void onChange(ChangeEvent oChangeEvent) {
		// Only changes from the SMTP server list are handled; this is the only place in the shown
		// code that writes useDefaultSMTPServer, and it does so before any save.
		if (oChangeEvent.getSource() == _oEmailSendListBox) {
			/*
			 * In this scenario, the user either selected default server or custom.
			 * And we also update the bean.
			 */
			boolean bDefaultSMTPServer = true;
			if (_oEmailSendListBox.getSelectedIndex() == 1) {
				bDefaultSMTPServer = false;
				_oCustomMailPropsPanel.setVisible(true);

			} else {
				_oCustomMailPropsPanel.setVisible(false);
			}
			_oMyInputBean.setUseDefaultSMTPServer(bDefaultSMTPServer);
		}
	}
}
