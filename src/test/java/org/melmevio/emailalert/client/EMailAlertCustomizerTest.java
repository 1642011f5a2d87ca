/*
 * Builds the real customizer over a settings bean, walks its widget tree once into a list, and
 * finds widgets by their exact class and their position among widgets of that class. Each test
 * sets fields, calls save, and reads the same bean back to see what the customizer wrote into it.
 * The positions follow the order of the layout, so moving or adding a widget of a class shifts
 * every later index of that class.
 */
package org.melmevio.emailalert.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import org.soafaces.bundle.client.rpc.SuccessFailCallback;

/**
 * Drives the real customizer in HtmlUnit, as the console hosts it, reaching its widgets through the
 * widget tree.
 */
public class EMailAlertCustomizerTest extends GWTTestCase {

	/**
	 * The same object the customizer loaded; after save() the tests read it to see what the
	 * customizer wrote back.
	 */
	private EMailAlertInput bean;
	/**
	 * Refilled on each show(), in pre-order: each parent comes before its children, and the
	 * children follow their container's iterator order.
	 */
	private List<Widget> widgets;
	private EMailAlertCustomizer customizer;
	/**
	 * Cleared before each save and set by the callback, so a callback that never runs leaves null
	 * and fails the assertion in save().
	 */
	private String saved;

	public String getModuleName() {
		return "org.melmevio.emailalert.EMailAlert";
	}

	/**
	 * An anonymous subclass with an instance initializer can reach the protected getMainPanel().
	 * loadInputBean has to come first so the UI exists before collect walks it. The initializer
	 * runs after the superclass constructors.
	 */
	private void show(EMailAlertInput input) {
		bean = input;
		customizer = new EMailAlertCustomizer() {
			{
				loadInputBean(bean);
				widgets = new ArrayList<Widget>();
				collect(getMainPanel());
			}
		};
		RootPanel.get().add(customizer);
	}

	/**
	 * A widget that is not a HasWidgets is a leaf. Containers recurse into every child.
	 */
	private void collect(Widget widget) {
		widgets.add(widget);
		if (widget instanceof HasWidgets) {
			for (Iterator<Widget> it = ((HasWidgets) widget).iterator(); it.hasNext();) {
				collect(it.next());
			}
		}
	}

	/**
	 * Uses getClass() ==, so subclasses are not counted. In GWT PasswordTextBox extends TextBox
	 * and RadioButton extends CheckBox, so get(TextBox.class, i) skips the password box and
	 * get(CheckBox.class, 0) skips the three radio buttons. An index past the matches throws
	 * IndexOutOfBoundsException from List.get.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Widget> T get(Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		for (Widget widget : widgets) {
			if (widget.getClass() == type) {
				found.add((T) widget);
			}
		}
		return found.get(index);
	}

	private void save() {
		saved = null;
		// Assumes onSaveInputBean calls back before returning. A failure message then shows in the
		// assertion text as "failure: ...".
		customizer.onSaveInputBean(new SuccessFailCallback() {
			public void returnSuccess() {
				saved = "success";
			}

			public void returnFailure(String message) {
				saved = "failure: " + message;
			}
		});
		assertEquals("success", saved);
	}

	/**
	 * Climbs three levels from the first TextBox, the mail host field, to the panel that holds the
	 * custom server fields. It depends on that nesting depth.
	 */
	private Widget customPanel() {
		return get(TextBox.class, 0).getParent().getParent().getParent();
	}

	/**
	 * Each setting gets a distinct value, so every one can be spotted in its field. The server
	 * choice is left unset.
	 */
	private static EMailAlertInput filledBean() {
		EMailAlertInput input = new EMailAlertInput();
		input.setSendEmailWhenErrorIsSourceTasklet(true);
		input.setSendTaskletReportSummary(true);
		input.setMailHost("smtp.example.org");
		input.setPort(2525);
		input.setSecurityType(EMailAlertInput.SMTPSecurityType.SSL);
		input.setUsername("alice");
		input.setPassword("secret");
		input.setFromAddress("alerts@example.org");
		input.setToAddress(new String[] { "ops@example.org", "dev@example.org" });
		input.setSubject("OK");
		input.setBodyText("fine");
		input.setSubjectError("FAILED");
		input.setBodyTextError("broken");
		return input;
	}

	public void testEditingTheSettingsShowsAndSavesTheBean() {
		show(filledBean());
		assertFalse(get(RadioButton.class, 0).getValue());
		assertFalse(get(RadioButton.class, 1).getValue());
		// The third radio is checked because only sendEmailWhenErrorIsSourceTasklet is set.
		assertTrue(get(RadioButton.class, 2).getValue());
		assertTrue(get(CheckBox.class, 0).getValue());
		// TextBox order: host, port (2525 shown as text), username, from, the empty recipient
		// entry field, subject, error subject. The password box is not a TextBox by exact class.
		String[] texts = { "smtp.example.org", "2525", "alice", "alerts@example.org", "", "OK", "FAILED" };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], get(TextBox.class, i).getText());
		}
		assertEquals("secret", get(PasswordTextBox.class, 0).getText());
		assertEquals("fine", get(TextArea.class, 0).getText());
		assertEquals("broken", get(TextArea.class, 1).getText());
		// Index 0 is the default-server entry (see the change-event test), and the custom server
		// panel is hidden with it.
		assertEquals(0, get(ListBox.class, 0).getSelectedIndex());
		assertFalse(customPanel().isVisible());
		// SSL shows as index 1. Selecting index 2 below saves TLS.
		assertEquals(1, get(ListBox.class, 1).getSelectedIndex());
		assertEquals("dev@example.org", get(ListBox.class, 2).getItemText(1));

		get(CheckBox.class, 0).setValue(false);
		get(TextBox.class, 0).setText("mail.example.org");
		get(TextBox.class, 2).setText("bob");
		get(PasswordTextBox.class, 0).setText("pw");
		get(TextBox.class, 3).setText("from@example.org");
		get(TextBox.class, 5).setText("Good");
		get(TextArea.class, 0).setText("good body");
		get(TextBox.class, 6).setText("Bad");
		get(TextArea.class, 1).setText("bad body");
		get(ListBox.class, 1).setSelectedIndex(2);
		// setText and setSelectedIndex fire no events, so these edits reach the bean only when
		// save reads the fields.
		save();
		assertFalse(bean.isSendTaskletReportSummary());
		assertEquals("mail.example.org", bean.getMailHost());
		assertEquals("bob", bean.getUsername());
		assertEquals("pw", bean.getPassword());
		assertEquals("from@example.org", bean.getFromAddress());
		assertEquals("Good", bean.getSubject());
		assertEquals("good body", bean.getBodyText());
		assertEquals("Bad", bean.getSubjectError());
		assertEquals("bad body", bean.getBodyTextError());
		assertEquals(EMailAlertInput.SMTPSecurityType.TLS, bean.getSecurityType());

		// Row i holds the expected sendEmailWhenErrorOnly and sendEmailWhenErrorIsSourceTasklet
		// after choosing radio i. Radio 0 sets neither, radio 1 sets error-only, radio 2 sets
		// source-tasklet.
		boolean[][] flags = { { false, false }, { true, false }, { false, true } };
		for (int i = 0; i < 3; i++) {
			get(RadioButton.class, i).setValue(true);
			save();
			assertEquals(flags[i][0], bean.isSendEmailWhenErrorOnly());
			assertEquals(flags[i][1], bean.isSendEmailWhenErrorIsSourceTasklet());
		}
	}

	/**
	 * A bean port of -5 shows as an empty field.
	 */
	public void testPortRules() {
		EMailAlertInput input = new EMailAlertInput();
		input.setPort(-5);
		show(input);
		TextBox port = get(TextBox.class, 1);
		assertEquals("", port.getText());
		// Each case is typed text, the saved port, and the text left in the field. Empty and "abc"
		// save -1 and clear the field. "-5" saves -1 but keeps its text. "0" and "587" are kept as
		// typed.
		String[][] cases = { { "", "-1", "" }, { "abc", "-1", "" }, { "-5", "-1", "-5" }, { "0", "0", "0" },
				{ "587", "587", "587" } };
		for (String[] c : cases) {
			port.setText(c[0]);
			save();
			assertEquals(Integer.parseInt(c[1]), bean.getPort());
			assertEquals(c[2], port.getText());
		}
	}

	/**
	 * setSelectedIndex fires no change event, so one is fired by hand. The bean changes at once,
	 * with no save.
	 */
	public void testChoosingTheServerShowsThePanelAndSetsTheBeanAtOnce() {
		show(new EMailAlertInput());
		ListBox servers = get(ListBox.class, 0);
		servers.setSelectedIndex(1);
		DomEvent.fireNativeEvent(Document.get().createChangeEvent(), servers);
		assertTrue(customPanel().isVisible());
		assertFalse(bean.isUseDefaultSMTPServer());
		servers.setSelectedIndex(0);
		DomEvent.fireNativeEvent(Document.get().createChangeEvent(), servers);
		assertFalse(customPanel().isVisible());
		assertTrue(bean.isUseDefaultSMTPServer());
	}

	public void testRecipientListAddsRemovesAndSavesOnlyAChange() {
		EMailAlertInput input = filledBean();
		String[] original = input.getToAddress();
		show(input);
		ListBox list = get(ListBox.class, 2);
		TextBox field = get(TextBox.class, 4);
		Button add = get(Button.class, 0);
		Button remove = get(Button.class, 1);
		save();
		// Saving an unchanged list keeps the very same array object in the bean.
		assertSame(original, bean.getToAddress());

		list.setSelectedIndex(-1);
		remove.click();
		// With nothing selected, remove leaves both entries.
		assertEquals(2, list.getItemCount());
		field.setText("  ");
		add.click();
		// Whitespace-only text is not added.
		assertEquals(2, list.getItemCount());
		field.setText("qa@example.org");
		add.click();
		// A successful add empties the entry field.
		assertEquals("", field.getText());
		list.setSelectedIndex(0);
		remove.click();
		save();
		// Removing index 0 drops ops, and qa was appended at the end.
		assertEquals("[dev@example.org, qa@example.org]", Arrays.toString(bean.getToAddress()));

		// The list starts with 2 entries. i = 2..19 adds 18, reaching 20. The add for user20 is
		// refused, so its text stays in the field.
		for (int i = list.getItemCount(); i < 21; i++) {
			field.setText("user" + i + "@example.org");
			add.click();
		}
		assertEquals(20, list.getItemCount());
		assertEquals("user20@example.org", field.getText());
	}
}
