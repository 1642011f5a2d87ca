package org.melmevio.emailalert.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * This is a UI box that allows the user to type in and add List items to a
 * List/Combo box.
 */
public class ListEditorBox extends VerticalPanel implements ClickHandler {

	private String _stTitle = null;
	private int _iMaxSize = 0;
	private ListBox _oAlertEmailBox = new ListBox();
	private TextBox _oAddAlertField = new TextBox();
	private Button _oAddAlertBtn = new Button("<-- Add");
	private Button _oRmvAlertBtn = new Button("Remove");
	private boolean _bIsChange = false;

	/**
	 * Not usable from outside; instances must come from the constructor that takes a title and a
	 * maximum size.
	 */
	private ListEditorBox() {
		/*
		 * A title and maximum size are required.
		 */
	}

	public ListEditorBox(String title, int maxSize) {
		_stTitle = title;
		// maxSize caps how many entries Add will accept, and half of it, rounded down, sets the
		// visible rows: 20 gives 10 rows.
		_iMaxSize = maxSize;
		createWidgets();
	}

	/*
	 * ClickHandler methods.
	 */
	public void onClick(ClickEvent oClickEvent) {
		if (oClickEvent.getSource() == _oAddAlertBtn) {
			/*
			 * In this scenario the user has selected to add a List item into this list.
			 * Check that the maximum has not been reached then make the change.
			 */
			if (_oAlertEmailBox.getItemCount() >= _iMaxSize) {
				return;
			}
			String stAddValue = _oAddAlertField.getText();
			// Blank or whitespace-only input is ignored, but text that is not blank is added
			// untrimmed and without any duplicate check.
			if (stAddValue == null || stAddValue.trim().equals("")) {
				return;
			}
			_oAlertEmailBox.addItem(stAddValue);
			_oAddAlertField.setText("");
			_bIsChange = true;
		} else if (oClickEvent.getSource() == _oRmvAlertBtn) {
			/*
			 * In this scenario the user selected an item and has selected to delete
			 * it. Delete it only if an item is selected.
			 */
			int iSelectedIndex = _oAlertEmailBox.getSelectedIndex();
			if (iSelectedIndex == -1) {
				return;
			}
			_oAlertEmailBox.removeItem(iSelectedIndex);
			_bIsChange = true;
		}
	}

	/**
	 * Replaces every entry with the given array and treats the result as unchanged. A null array
	 * leaves the list empty, and in that case the change flag is not reset.
	 */
	public void updateModel(String[] oAddresses) {
		_oAlertEmailBox.clear();
		if (oAddresses == null) {
			return;
		}
		for (int i = 0; i < oAddresses.length; i++) {
			_oAlertEmailBox.addItem(oAddresses[i]);
		}
		_bIsChange = false;
	}

	private void createWidgets() {
		_oAddAlertField.setWidth("15em");
		_oAlertEmailBox.setVisibleItemCount(_iMaxSize / 2);
		_oAlertEmailBox.setWidth("30em");
		Grid oWidgetGrid = new Grid(2, 2);

		add(oWidgetGrid);
		oWidgetGrid.setCellSpacing(5);
		oWidgetGrid.setWidget(0, 0, new Label(_stTitle));
		oWidgetGrid.setWidget(1, 0, _oAlertEmailBox);

		VerticalPanel oButtonPanel = new VerticalPanel();
		HorizontalPanel oAddButtonPanel = new HorizontalPanel();
		oButtonPanel.add(oAddButtonPanel);
		oWidgetGrid.setWidget(1, 1, oButtonPanel);

		oAddButtonPanel.add(_oAddAlertBtn);
		oAddButtonPanel.add(_oAddAlertField);
		oButtonPanel.add(_oRmvAlertBtn);
		_oRmvAlertBtn.addClickHandler(this);
		_oAddAlertBtn.addClickHandler(this);
	}

	/**
	 * Returns a new array in list order; it is empty rather than null when there are no entries.
	 */
	public String[] getAddresses() {
		int iItemCount = _oAlertEmailBox.getItemCount();
		String[] stListValues = new String[iItemCount];

		for (int i = 0; i < iItemCount; i++) {
			stListValues[i] = _oAlertEmailBox.getItemText(i);
		}
		return stListValues;
	}

	public boolean isChange() {
		return _bIsChange;
	}
}
