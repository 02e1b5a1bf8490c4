/*
 * Provides details pages for a master/details form over layout elements. newPage picks a subclass
 * by the selected node's type name, and createContents builds a titled section whose inner widgets
 * the subclass creates. When the master selection changes, selectionChanged stores the single
 * selected dom4j element in propElem, or null, and calls adjustValues to push that element's
 * values into the widgets. Key listeners on those widgets write edits back through
 * PluginTypeHelper and mark the editor page dirty. setEditorPage must run before createContents,
 * which reads editorPage, and the script field must exist before selectionChanged, selectAndReveal
 * or dispose run.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Abstract base class for details pages
 * 
 * @see AbstractFormPart
 */
public abstract class LayoutDetailsFormPart extends AbstractFormPart implements IDetailsPage {

	/**
	 * The element being edited. It is null when the selection does not hold exactly one item.
	 */
	protected Element propElem;

	protected AbstractEditorPage editorPage;

	/**
	 * Text fields keyed by attribute name, filled by createStringField and looked up by
	 * updateStringField.
	 */
	protected Map<String, Text> stringControls;

	protected Map<String, Button> checkBoxControls;

	protected Map<String, Combo> comboControls;

	protected Map<String, Label> normalizedLabelControls;

	private ScriptViewer scriptText;

	protected TreeViewer treeViewer;

	/**
	 * Returns a ScriptPage wired to the given editor page and tree viewer for the six listed type
	 * names, and null for any other name. For example, "LayoutEvents" yields a ScriptPage. A null
	 * type throws NullPointerException at the first equals call.
	 */
	public static LayoutDetailsFormPart newPage(String type, AbstractEditorPage editorPage, TreeViewer treeViewer) {
		LayoutDetailsFormPart page = null;
		if (type.equals("LayoutAttributes") || type.equals("LayoutAttributeItem") || type.equals("LayoutFields")
				|| type.equals("LayoutEvents") || type.equals("I18NLabels") || type.equals("SubmitLinkIds")) {
			page = new ScriptPage() ;
		}
		if (page != null) {
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
		}
		return page;
	}

	private void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public LayoutDetailsFormPart() {
		stringControls = new HashMap<String, Text>();
		checkBoxControls = new HashMap<String, Button>();
		normalizedLabelControls = new HashMap<String, Label>();
		comboControls = new HashMap<String, Combo>();
	}

	public void setEditorPage(AbstractEditorPage editorPage) {
		this.editorPage = editorPage;
	}

	/**
	 * Creates the contents
	 * 
	 * @param parent
	 *            The parent composite
	 */

	public void createContents(Composite parent) {
		// getManagedForm is only available after the managed form has initialized this part, so
		// createContents must not be called earlier.
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout gridLayout = new GridLayout();
		// Zero margins let the section fill the parent composite up to its edges.
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		// Info section
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText("Layout Script");
		section.setDescription(getDescription());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.marginWidth = 3;
		Composite client = toolkit.createComposite(section, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		client.setLayout(gridLayout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		// The subclass adds its widgets to the two-column client inside the section.
		createTypeContents(client);
	}

	protected abstract String getDescription();

	protected abstract void createTypeContents(Composite client);

	protected abstract void adjustValues();

	/**
	 * Creates a new String field for the editor. Fields are stored by name for later access.
	 * 
	 * @param parent
	 *            The parent
	 * @param attrName
	 *            The attribute name
	 * @param label
	 *            The text
	 */

	protected void createStringField(Composite parent, final String attrName, String label) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		toolkit.createLabel(parent, label).setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		final Text text = toolkit.createText(parent, "", SWT.SINGLE);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only a true result from setAttribute marks the page dirty and re-syncs the
				// widgets. An edit to "label" also refreshes the master tree viewer.
				if (PluginTypeHelper.setAttribute(propElem, attrName, text.getText())) {
					editorPage.setDirty();
					adjustValues();
					if (attrName.equals("label")) {
						treeViewer.refresh();
					}

				}

			}
		});
		text.setEditable(!editorPage.isReadOnly());
		// A second field with the same attribute name replaces the first in the map, so
		// updateStringField syncs only the later one.
		stringControls.put(attrName, text);

	}

	protected void createScriptTextField(Composite parent) {
		// Read-only pages get a plain viewer. Editable pages override getProposalProvider so
		// content assist comes from the editor's createScriptProposalProvider.
		if (editorPage.isReadOnly()) {
			scriptText = new ScriptViewer(false, true);
		} else {
			scriptText = new ScriptViewer(true, true) {
				@Override
				protected IScriptProposalProvider getProposalProvider() {
					return editorPage.getEditor().createScriptProposalProvider();
				}
			};
		}
		scriptText.createControl(parent, SWT.BORDER);
		scriptText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Every key release writes the whole script into the element's text. Only a
				// reported change marks the page dirty.
				if (PluginTypeHelper.setText(propElem, scriptText.getScript()))
					editorPage.setDirty();

			}
		});
	}

	protected void updateScriptText() {
		String textValue = PluginTypeHelper.getText(propElem);
		// The script is set only when it differs from the model, so typing in the viewer is not
		// interrupted by a reset.
		if (!textValue.equals(scriptText.getScript())) {
			scriptText.setScript(textValue);
		}

	}

	protected void updateStringField(String attrName) {
		// Throws NullPointerException when no text control was registered for attrName.
		if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(stringControls.get(attrName).getText())) {
			stringControls.get(attrName).setText(PluginTypeHelper.getAttribute(propElem, attrName));
		}
	}

	/**
	 * @see org.eclipse.ui.forms.IPartSelectionListener#selectionChanged(IFormPart, ISelection)
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		// The cast assumes the master part always sends a structured selection.
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			propElem = (Element) sel.getFirstElement();

			if (editorPage.getEditorInput() instanceof IFileEditorInput) {
				IFile file = ((IFileEditorInput) editorPage.getEditorInput()).getFile();
				// Problems are tied to the selected node through a NodeSlot on the edited file,
				// and only for file-based editor input.
				scriptText.setProblemSource(file, new NodeSlot(propElem));
			}
		} else {
			propElem = null;
		}
		adjustValues();
	}

	@Override
	public boolean setFormInput(Object input) {
		// Returning false tells the managed form that this part ignores form input; its data
		// arrives through selectionChanged instead.
		return false;
	}

	/**
	 * Selects and reveals the given marker.
	 * 
	 * @param marker
	 *            The marker to select
	 */
	public void selectAndReveal(IMarker marker) {
		if (marker != null)
			scriptText.gotoMarker(marker);
	}

	@Override
	public void dispose() {
		// scriptText is assigned only in createScriptTextField, so disposing requires that the
		// script field was created.
		scriptText.dispose();
		super.dispose();
	}

	/**
	 * Page for editing scripts to calculate the property
	 */

	protected final static class ScriptPage extends LayoutDetailsFormPart {

		@Override
		protected void createTypeContents(Composite client) {
			createScriptTextField(client);
		}

		@Override
		protected void adjustValues() {
			// For a ScriptPage, re-syncing only reloads the script viewer from propElem's text.
			updateScriptText();
		}

		@Override
		protected String getDescription() {
			return "Script";
		}
	}
}
