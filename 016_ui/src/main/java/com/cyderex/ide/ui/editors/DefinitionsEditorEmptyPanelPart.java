/*
 * Placeholder panel part for the definitions editor page. Its body is blank unless
 * MFDebugHelper.ENABLED is set, in which case it holds a scrollable multi-line text area. Each
 * update writes the input element into that text area and, for a definitions bag, every module
 * view of its web project under a framed header.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinitionContainer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

final class DefinitionsEditorEmptyPanelPart extends
		AbstractDefinitionsEditorPanelPart {

	private static final boolean DEBUG = MFDebugHelper.ENABLED;

	/**
	 * An 80-asterisk line plus a newline, used above and below the section header.
	 */
	private static String LINE = Strings.repeat("*", 80) + "\n";

	private Text fText;

	DefinitionsEditorEmptyPanelPart(
			DefinitionsEditorPagePart definitionsEditorPagePart) {
		super(definitionsEditorPagePart);
	}

	@Override
	protected Composite createControlPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.fillDefaults().applyTo(panel);
		// The text area exists only in debug mode, so in normal runs the panel stays empty.
		if (DEBUG) {
			fText = new Text(panel, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL);
			GridDataFactory.swtDefaults().align(SWT.FILL,
					SWT.FILL).grab(true, true).span(1, 1).applyTo(fText);
		}
		return panel;
	}

	@Override
	void doDispose() {
		fText = null;
	}

	@Override
	void doUpdate(IMFElement graphEditorInputElement, ISelection selection) {
		// fText is null when debug is off or after dispose, so the update then does nothing.
		if (fText == null)
			return;
		if (graphEditorInputElement == null) {
			fText.setText("");
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("" + graphEditorInputElement);
		if (graphEditorInputElement instanceof IDefinitionsBag) {
			sb.append("\n\n\n" + LINE);
			sb.append("Main packages:\n");
			sb.append(LINE);
			// Each module view is written with its toString, separated by blank lines.
			for (IModuleDefinitionContainer container : ((IDefinitionsBag) graphEditorInputElement)
					.getWebProject().getModuleViewList()) {
				sb.append("\n" + container + "\n\n");
			}
		}
		fText.setText("" + sb.toString());
	}

}
