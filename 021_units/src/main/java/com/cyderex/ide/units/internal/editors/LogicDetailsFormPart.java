/*
 * Shows and edits the script text of the script element selected in the logic tree. The master
 * block calls newPage with the element's name, and only the four script element names get a page
 * (a ScriptPage); setEditorPage must come before createContents, because building the viewer reads
 * the page's read-only flag. createContents builds a titled section and hands its two-column
 * client to createTypeContents. After that, selectionChanged stores the selected element in
 * propElem and calls adjustValues, which copies the element's text into the viewer. Key releases
 * in the viewer copy the text back into the element and mark the editor dirty.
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
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class LogicDetailsFormPart extends AbstractFormPart implements IDetailsPage {

	/**
	 * Element the controls currently read from and write to; set by selectionChanged, and null
	 * whenever the selection is not exactly one item.
	 */
	protected Element propElem;
	protected AbstractEditorPage editorPage;
	/**
	 * Text fields keyed by attribute name, filled by createStringField and looked up again by
	 * updateStringField.
	 */
	protected Map<String, Text> stringControls = new HashMap<String, Text>();
	protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();
	protected Map<String, Combo> comboControls = new HashMap<String, Combo>();
	protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();
	/**
	 * Created only by createScriptTextField; selectionChanged, updateScriptText, selectAndReveal
	 * and dispose all use it, so createContents must have run first.
	 */
	private ScriptViewer scriptText;
	protected TreeViewer treeViewer;

	/**
	 * Other names, such as "Component" or "Event", return null, so no details page is built for
	 * them; the tree viewer is passed on so string fields can refresh it.
	 */
	public static LogicDetailsFormPart newPage(String type,
			AbstractEditorPage editorPage, TreeViewer treeViewer) {
		if (type.equals("IsHistoryComponent")
				|| type.equals("IsContextFreeComponent")
				|| type.equals("IsMultiConditionComponent")
				|| type.equals("AutoExpand")) {

			LogicDetailsFormPart page = new ScriptPage();
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
			return page;

		}
		return null;
	}

	private void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public void setEditorPage(AbstractEditorPage editorPage) {
		this.editorPage = editorPage;
	}

	/**
	 * Needs a managed form to be attached, since the toolkit comes from getManagedForm(); the
	 * client grid has two columns so label and field pairs sit side by side.
	 */
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText("Logic Script");
		section.setDescription(getDescription());
		section.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_FILL));
		section.marginWidth = 3;
		Composite client = toolkit.createComposite(section, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		client.setLayout(gridLayout);
		section.setClient(client);

		toolkit.paintBordersFor(client);
		createTypeContents(client);

	}

	protected abstract String getDescription();

	protected abstract void createTypeContents(Composite parent);

	protected abstract void adjustValues();

	/**
	 * Each key release writes the field's text into the attribute; only when setAttribute reports
	 * a change does it mark the page dirty and re-sync the values, and a "label" change also
	 * refreshes the tree.
	 */
	protected void createStringField(Composite parent, final String attrName,
			String label) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		toolkit.createLabel(parent, label).setForeground(
				toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		final Text text = toolkit.createText(parent, "", SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (PluginTypeHelper.setAttribute(propElem, attrName,
						text.getText())) {
					editorPage.setDirty();
					adjustValues();
					if (attrName.equals("label"))
						treeViewer.refresh();
				}
			}
		});
		text.setEditable(!editorPage.isReadOnly());
		stringControls.put(attrName, text);
	}

	/**
	 * A read-only page gets a viewer without the proposal override; an editable one asks the
	 * editor for a fresh script proposal provider.
	 */
	protected void createScriptTextField(Composite parent) {
		if (editorPage.isReadOnly()) {
			scriptText = new ScriptViewer(false, true);
		} else {
			scriptText = new ScriptViewer(true, true) {
				protected IScriptProposalProvider getProposalProvider() {
					return editorPage.getEditor().createScriptProposalProvider();
				}
			};
		}
		scriptText.createControl(parent, SWT.BORDER);
		// Writes the whole script into the element on every key release, and marks dirty only when
		// setText reports a change.
		scriptText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (PluginTypeHelper
						.setText(propElem, scriptText.getScript()))
					editorPage.setDirty();
			}
		});
	}

	/**
	 * Compares before setting so the viewer is not reloaded when it already matches, which is the
	 * usual case right after the key listener wrote the same text.
	 */
	protected void updateScriptText() {
		String textValue = PluginTypeHelper.getText(propElem);
		if (!textValue.equals(scriptText.getScript()))
			scriptText.setScript(textValue);
	}

	/**
	 * The attribute must have had a field created by createStringField, otherwise the map lookup
	 * yields null.
	 */
	protected void updateStringField(String attrName) {
		if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(
				stringControls.get(attrName).getText()))
			stringControls.get(attrName).setText(
					PluginTypeHelper.getAttribute(propElem, attrName));
	}

	/**
	 * With one item selected, problem markers are tied to the element only when the input is a
	 * workspace file; adjustValues runs in both branches, so it must also cope with a null
	 * propElem.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			propElem = (Element) sel.getFirstElement();
			if (editorPage.getEditorInput() instanceof IFileEditorInput) {
				IFile file = ((IFileEditorInput) editorPage.getEditorInput())
						.getFile();
				scriptText.setProblemSource(file, new NodeSlot(propElem));
			}
		} else
			propElem = null;
		adjustValues();
	}

	/**
	 * Returns false: the page takes no form input and relies only on selection events.
	 */
	public boolean setFormInput(Object input) {
		return false;
	}

	/**
	 * A null marker is ignored; otherwise the viewer moves to the marker's position.
	 */
	public void selectAndReveal(IMarker marker) {
		if (marker != null)
			scriptText.gotoMarker(marker);
	}

	public LogicDetailsFormPart() {

	}

	/**
	 * Only concrete page: one script viewer, re-synced from the element on every adjust.
	 */
	protected static final class ScriptPage extends LogicDetailsFormPart {

		protected void createTypeContents(Composite parent) {
			createScriptTextField(parent);
		}

		protected void adjustValues() {
			updateScriptText();
		}

		protected String getDescription() {
			return "Script";
		}

	}

	/**
	 * Disposes the script viewer before the form part.
	 */
	public void dispose() {
		this.scriptText.dispose();
		
		super.dispose();
	}

}
