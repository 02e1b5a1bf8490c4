package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

/**
 * Edits a row of named values, one text field per header. OK is enabled while
 * {@link #invokeValidation(Map)} accepts the texts; the result (getFirstResult) is the map of
 * header to text, in header order.
 */
public class EditValuesDialog extends SelectionStatusDialog {

	private final boolean adding;
	private final List<String> headers;
	private final List<String> values;
	private final Map<String, Text> texts = new LinkedHashMap<String, Text>();

	public EditValuesDialog(Shell parent, boolean adding, List<String> headers, List<String> values) {
		super(parent);
		this.adding = adding;
		this.headers = headers;
		this.values = values;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Whether a new row is being added (rather than one edited). */
	public boolean isAdding() {
		return adding;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite fields = new Composite(area, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fields);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fields);
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			Label label = new Label(fields, SWT.NONE);
			label.setText(header + ":");
			Text text = new Text(fields, SWT.BORDER | SWT.SINGLE);
			text.setText(values != null && i < values.size() && values.get(i) != null ? values.get(i) : "");
			GridDataFactory.fillDefaults().grab(true, false).hint(Dialogs.charsToPixels(text, 50, 1).x, SWT.DEFAULT)
					.applyTo(text);
			text.addModifyListener(e -> validate());
			texts.put(header, text);
		}
		return area;
	}

	@Override
	public void create() {
		super.create();
		validate();
	}

	private void validate() {
		IStatus status = invokeValidation(texts);
		updateStatus(status != null ? status : new Status(IStatus.OK, CommonUIPlugin.PLUGIN_ID, ""));
	}

	/** Checks the texts (by header); an error status disables OK. Accepts everything by default. */
	protected IStatus invokeValidation(Map<String, Text> texts) {
		return new Status(IStatus.OK, CommonUIPlugin.PLUGIN_ID, "");
	}

	@Override
	protected void computeResult() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Text> entry : texts.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getText());
		}
		setSelectionResult(new Object[] { result });
	}
}
