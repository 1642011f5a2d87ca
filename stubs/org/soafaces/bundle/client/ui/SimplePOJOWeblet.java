/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.client.ui;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.soafaces.bundle.client.rpc.SuccessFailCallback;

/**
 * A console widget that edits one settings bean.
 */
public abstract class SimplePOJOWeblet extends Composite {

	private VerticalPanel mainPanel = new VerticalPanel();

	public SimplePOJOWeblet() {
		initWidget(mainPanel);
	}

	/**
	 * The console hands the weblet its bean here, and the weblet builds its UI for it.
	 */
	public void loadInputBean(IsSerializable inputBean) {
		buildUI(inputBean);
	}

	protected VerticalPanel getMainPanel() {
		return mainPanel;
	}

	protected abstract void buildUI(IsSerializable inputBean);

	public abstract void onSaveInputBean(SuccessFailCallback callback);
}
