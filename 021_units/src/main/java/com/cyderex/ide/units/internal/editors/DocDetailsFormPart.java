/*
 * Implements an Eclipse Forms details page that edits the documentation of a dom4j element chosen
 * in a tree. newPage picks a subclass from a type string and hands it the editor page and tree
 * viewer. createContents builds a section, and the subclass fills it with widgets through
 * createTypeContents. selectionChanged stores the selected element in propElem, and adjustValues
 * then copies its values into the widgets. Key listeners on the widgets write edits back to
 * propElem through PluginTypeHelper and mark the editor page dirty, so propElem, text and
 * stringControls form the shared state.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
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
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class DocDetailsFormPart extends AbstractFormPart implements
		IDetailsPage {

	/**
	 * Keeps the description in a child "Description" element of the selected element, not in the
	 * element's own text.
	 */
	protected static final class DescriptionPage extends DocDetailsFormPart {
		protected void adjustValues() {		
			updateDescriptionText();
		}

		protected void createTypeContents(Composite parent) {
			createDescriptionTextField(parent);
		}

		protected String getDescription() {
			return "Description";
		}
	}
	/**
	 * Used for InputDescription and OutputDescription types: it edits the "name" attribute plus
	 * the text held directly in the selected element.
	 */
	protected static final class IODescriptionPage extends DocDetailsFormPart {
		protected void adjustValues() {
			updateStringField("name");
			updateIODescriptionText();
		}

		protected void createTypeContents(Composite parent) {
			createStringField(parent, "name", "Parameter Name*:");
			createIODescriptionTextField(parent);
		}

		protected String getDescription() {
			return "Description";
		}
	}
	
	/**
	 * Edits only the selected element's own text; unlike IODescriptionPage it has no name field.
	 */
	protected static final class BeanDescriptionPage extends DocDetailsFormPart {

		protected void adjustValues() {
			updateIODescriptionText();
		}

		protected void createTypeContents(Composite parent) {
			createIODescriptionTextField(parent);
		}

		protected String getDescription() {
			return "Description";
		}
	}

	
	/**
	 * Matching is exact and case-sensitive, so any other type string, such as "Bean", falls
	 * through to DescriptionPage; type must be non-null because equals is called on it.
	 */
	public static DocDetailsFormPart newPage(String type, AbstractEditorPage editorPage, TreeViewer treeViewer) {
		if (type.equals("InputDescription") || type.equals("OutputDescription")) {
			DocDetailsFormPart page =  new IODescriptionPage();
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
			return page;
		} else if (type.equals("BeanDescription")) {
			DocDetailsFormPart page =  new BeanDescriptionPage();
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
			return page;
		} else {
			DocDetailsFormPart page =  new DescriptionPage();
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
			return page;
		}
	}

	private void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	protected Map<String, Combo> comboControls;
	/**
	 * The element of the current single selection, which every listener and update method reads
	 * and writes.
	 */
	protected Element propElem;
	protected AbstractEditorPage editorPage;
	/**
	 * Maps an attribute name to its single-line field so updateStringField can find it; creating a
	 * second field for the same name replaces the entry.
	 */
	protected Map<String, Text> stringControls = new HashMap<String, Text>();
	protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();
	protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();
	/**
	 * The multi-line field made by whichever description method ran last; the two description
	 * methods both assign it, and the update methods read it.
	 */
	protected Text text;
	protected TreeViewer treeViewer;

	public DocDetailsFormPart() {
		comboControls = new HashMap<String, Combo>();
	}

	public void setEditorPage(AbstractEditorPage editorPage) {
		this.editorPage = editorPage;
	}

	/**
	 * The client gets two grid columns so a label and its field sit side by side, while the
	 * multi-line fields span both columns.
	 */
	public void createContents(Composite parent) {
		final FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText("Documentation");
		section.setDescription(getDescription());
		GridData gd = new GridData(GridData.FILL_BOTH);
		section.setLayoutData(gd);
		section.marginWidth = 3;

		final Composite client = toolkit.createComposite(section, SWT.NONE);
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
	 * Clearing the field detaches the "Description" child; typing into an empty model adds the
	 * child, and later edits go through PluginTypeHelper.setText, whose result decides whether the
	 * page turns dirty.
	 */
	protected void createDescriptionTextField(final Composite parent) {
		final FormToolkit toolkit = getManagedForm().getToolkit();
		text = toolkit.createText(parent, "", SWT.MULTI);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		text.setLayoutData(gd);
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				Element elem = propElem.element("Description");
				// Each key release after the field is cleared finds elem null, so only the first
				// one detaches the child and sets dirty.
				if (text.getText().equals("")) {
					if (elem != null) {
						elem.detach();
						editorPage.setDirty();
					}
				} else {
					if (elem == null) {
						elem = propElem.addElement("Description");
						// xml:space="preserve" is added so line breaks and spaces in the
						// multi-line text are kept in the XML.
						elem.addAttribute(DocumentHelper.createQName("space",
								Namespace.XML_NAMESPACE), "preserve");
						elem.setText(text.getText());
						editorPage.setDirty();
					} else {
						if (PluginTypeHelper.setText(elem, text.getText())) {
							elem.addAttribute(DocumentHelper.createQName("space",
							Namespace.XML_NAMESPACE), "preserve");
							editorPage.setDirty();
						}
					}
				}
			}
		});
		// Reads editorPage, so setEditorPage must run before createContents.
		text.setEditable(!editorPage.isReadOnly());
	}

	/**
	 * On each key release the attribute is written; only a reported change sets dirty and runs
	 * adjustValues, and a changed "label" also refreshes the tree so its node text follows.
	 */
	protected void createStringField(final Composite parent,
			final String attrName, final String label) {
		final FormToolkit toolkit = getManagedForm().getToolkit();
		toolkit.createLabel(parent, label).setForeground(
				toolkit.getColors().getColor(IFormColors.TITLE));
		final Text text = toolkit.createText(parent, "", SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (PluginTypeHelper.setAttribute(propElem, attrName,
						text.getText())) {
					editorPage.setDirty();
					adjustValues();
					if (attrName.equals("label")) {
						treeViewer.refresh();
					}
				}
			}
		});
		text.setEditable(!editorPage.isReadOnly());
		stringControls.put(attrName, text);
	}
	
	protected void createIODescriptionTextField(final Composite parent) {
		final FormToolkit toolkit = getManagedForm().getToolkit();
		text = toolkit.createText(parent, "", SWT.MULTI);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		text.setLayoutData(gd);
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Writes straight into propElem's own text instead of a child element.
				if (PluginTypeHelper.setText(propElem, text.getText())) {
					editorPage.setDirty();
				}
			}
		});
		text.setEditable(!editorPage.isReadOnly());
	}

	/**
	 * Copies the model into the field; when no "Description" child exists, the field shows an
	 * empty string.
	 */
	protected void updateDescriptionText() {
		Element elem = propElem.element("Description");
		String textValue = "";
		if (elem != null) {
			textValue = elem.getText();
		}
		// Skipping setText when the values already match leaves the field untouched after its own
		// listener has just written that value.
		if (!textValue.equals(text.getText())) {
			text.setText(textValue);
		}
	}
	
	protected void updateIODescriptionText() {
		String textValue = PluginTypeHelper.getText(propElem);
		if (!textValue.equals(text.getText())) {
			text.setText(textValue);
		}
	}

	/**
	 * attrName must have been registered with createStringField, or stringControls.get returns
	 * null here.
	 */
	protected void updateStringField(String attrName) {
		if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(
				stringControls.get(attrName).getText())) {
			stringControls.get(attrName).setText(
					PluginTypeHelper.getAttribute(propElem, attrName));
		}
	}

	/**
	 * Returns false because the page takes its content from selectionChanged, not from form input.
	 */
	public boolean setFormInput(Object input) {
		return false;
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
		// The cast assumes the tree sends a structured selection; only a selection of exactly one
		// item sets propElem.
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			propElem = (Element) sel.getFirstElement();
		} else {
			propElem = null;
		}
		adjustValues();
	}

}
