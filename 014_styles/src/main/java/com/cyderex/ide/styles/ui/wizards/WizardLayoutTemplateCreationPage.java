/*
 * Runs the wizard page where the user picks template delimiters, an output-escaping content type
 * and, for page layouts, a document type and whether to prepare a stub, and then writes the new
 * layout template file from those choices. Every choice is kept in internalWizardContext under
 * string keys. The constructor seeds defaults, createControl builds widgets from them, widget
 * listeners write selections back, and validate copies the four delimiter texts in only when they
 * pass. createNewFile runs computeInitialContent inside a workspace operation. That method reads
 * the map and the LayoutTemplateWizard.Context (layout type, target project, component type) and
 * assembles text from a delimiter header, bundled resource files or a component's sample template
 * reprinted with the chosen delimiters.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplateFormat;
import com.cyderex.commons.transform.groovy.GroovyTemplateNode;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;
import com.cyderex.commons.transform.groovy.GroovyTemplatePrinter;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.model.layout.LayoutType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.FieldAssistColors;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * This class is meant to populate the layout template initial content
 */
final class WizardLayoutTemplateCreationPage extends WizardPage {

	/**
	 * Constant order matters: ordinal i pairs with EXPR_FILTERS[i], HTML at index 0 is the
	 * preselected radio, and indices 0 and 1 (HTML, XHTML) get the doc-type listener.
	 */
	enum ContentType {
		HTML("HTML"), XHTML("XHTML"), XML("XML"), JS("Javascript"), JSON("JSON"), JAVA("Java");

		/**
		 * Serves both as the radio text and as the value stored under "content.type", which
		 * computeInitialContent compares to tell HTML from XHTML.
		 */
		private final String label;

		private ContentType(String label) {
			this.label = label;
		}
	}
	/**
	 * Taken from the system property so every generated line ends with the host platform's
	 * separator.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Indexed by computeInitialContent: 0 is HTML Transitional, 1 is HTML otherwise, 2 is XHTML
	 * Transitional, 3 is XHTML otherwise, so the order must stay.
	 */
	private static final String[] DOC_TYPES_VALUES = new String[] { "<wr:Page type=\"HTML4_Transitional\"/>", //$NON-NLS-1$
			"<wr:Page type=\"HTML4\"/>", //$NON-NLS-1$
			"<wr:Page type=\"XHTML1_Transitional\"/>", //$NON-NLS-1$
			"<wr:Page type=\"XHTML1\"/>" }; //$NON-NLS-1$

	/**
	 * Read afresh on each use rather than cached, so changes made on other wizard pages are seen
	 * when this page is shown or the file is created.
	 */
	private final LayoutTemplateWizard.Context wizardContext;

	/**
	 * Parallel to ContentType by position, with six entries for six constants; XHTML (index 1) and
	 * XML (index 2) both map to setXMLOutput(), and a constant added without an entry here would
	 * overrun the array in initContentTypeSection.
	 */
	private static final String[] EXPR_FILTERS = new String[] { "setHTMLOutput()", "setXMLOutput()", "setXMLOutput()", //$NON-NLS-1$ //$NON-NLS-2$
			"setJSOutput()", "setJSONOutput()", "setJavaOutput()" };//$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Index 0 means no doc-type line is emitted, index 1 is the constructor default, and any value
	 * other than index 1 selects the non-transitional variant.
	 */
	private static final String[] DOC_TYPES = new String[] { "None", "Transitional", "Strict" };

	/**
	 * These tokens are replaced in the fully assembled text, so resource lines containing them
	 * come out with the user's delimiters.
	 */
	private static final String START_SCRIPT_PLACEHOLDER = "#SS#"; //$NON-NLS-1$

	private static final String END_SCRIPT_PLACEHOLDER = "#ES#"; //$NON-NLS-1$

	private static final String START_EXPR_PLACEHOLDER = "#SE#"; //$NON-NLS-1$

	private static final String END_EXPR_PLACEHOLDER = "#EE#"; //$NON-NLS-1$

	private Button prepareCheck;

	/**
	 * Filled in initContentTypeSection and empty until createControl runs; setVisible uses it to
	 * reach the Java radio.
	 */
	private final Map<ContentType, Button> radioButtonByContentType = Maps.newHashMap();

	private Text startScriptlet;

	private Text endScriptlet;

	private Text startExpr;

	private Text endExpr;

	/**
	 * Holds the doc-type label and radios; prepareCheckChanged and the HTML/XHTML listener toggle
	 * its children, not the composite itself.
	 */
	private Composite docTypes;

	/**
	 * Values are Strings except "prepare.content", which is a Boolean; computeInitialContent casts
	 * each key accordingly.
	 */
	private final Map<String, Object> internalWizardContext = Maps.newHashMap();

	/**
	 * Wraps docTypes inside the prepare-check panel so setVisible can hide the whole doc-type area
	 * at once.
	 */
	private Composite docTypePanel;

	/**
	 * Holds the escaping label and one radio per ContentType; updateContentTypesStatus enables or
	 * disables it.
	 */
	private Composite contentTypes;

	public WizardLayoutTemplateCreationPage(LayoutTemplateWizard.Context wizardContext) {
		super(WizardLayoutTemplateCreationPage.class.getName());
		this.wizardContext = wizardContext;
		// Defaults match the initial widget state: the HTML label pairs with filter index 0 and
		// the first radio, which is preselected.
		internalWizardContext.put("content.type", ContentType.HTML.label);
		internalWizardContext.put("doc.type", DOC_TYPES[1]);
		internalWizardContext.put("expr.filter", EXPR_FILTERS[0]);
		internalWizardContext.put("prepare.content", true);
		// Empty preference values reach the text fields unchecked, because validate only runs from
		// modify listeners attached after the fields are filled.
		internalWizardContext.put("start.scriptlet",
				MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_SCRIPTLET_DELIMITER")); //$NON-NLS-1$
		internalWizardContext.put("end.scriptlet",
				MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_SCRIPTLET_DELIMITER")); //$NON-NLS-1$
		internalWizardContext.put("start.expression",
				MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_EXPRESSION_DELIMITER")); //$NON-NLS-1$
		internalWizardContext.put("end.expression",
				MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_EXPRESSION_DELIMITER")); //$NON-NLS-1$
		setTitle("Layout Template Content");
		setDescription("Configure the initial content of the new layout template.");
	}

	@Override
	public void createControl(Composite parent) {
		// Must come before the convert*InCharsToPixels calls below, which rely on the font metrics
		// it records.
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setFont(parent.getFont());
		// In the single-column grid the call order sets the vertical order: delimiters, then
		// content types, then the prepare panel.
		initContentSection(topLevel);
		initContentTypeSection(topLevel);
		// Label to drive layout blank line
		Label separator = new Label(topLevel, SWT.SEPARATOR | SWT.HORIZONTAL);
		// One character of height gives a blank line between sections.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = convertHeightInCharsToPixels(1);
		separator.setLayoutData(gd);
		Composite prepareCheckPanel = new Composite(topLevel, SWT.NONE);
		prepareCheckPanel.setFont(prepareCheckPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(prepareCheckPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
				.applyTo(prepareCheckPanel);
		prepareCheck = new Button(prepareCheckPanel, SWT.CHECK);
		prepareCheck.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();
				// Stores the Boolean before prepareCheckChanged so the map and the enabled
				// doc-type radios stay in step.
				internalWizardContext.put("prepare.content", b.getSelection());
				prepareCheckChanged();
			}

		});
		prepareCheck.setText("Prepare template stub");
		// Unboxes the Boolean seeded by the constructor to set the initial check state.
		Boolean prepare = (Boolean) internalWizardContext.get("prepare.content");
		prepareCheck.setSelection(prepare);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(prepareCheck);
		docTypePanel = new Composite(prepareCheckPanel, SWT.NONE);
		docTypePanel.setFont(docTypePanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).indent(12, 2)
				.applyTo(docTypePanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
				.applyTo(docTypePanel);
		// docTypes must exist before prepareCheckChanged, which iterates its children.
		initDocTypeSection(docTypePanel);
		prepareCheckChanged();
		updateContentTypesStatus();
		// The page starts complete without calling validate; the delimiters are the preference
		// values set in the constructor.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		// The help context id is the plugin prefix joined with this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.styles." + getClass().getSimpleName());
	}

	/**
	 * Doc-type radios are enabled only when the box is both checked and enabled; setVisible
	 * disables the box for layouts other than PAGE and SCREEN, which here also disables the
	 * radios.
	 */
	private void prepareCheckChanged() {
		boolean e = prepareCheck.getSelection() && prepareCheck.isEnabled();
		for (Control child : docTypes.getChildren())
			child.setEnabled(e);
	}

	/**
	 * The content-type radios are disabled whenever a sample component template resolves, whatever
	 * the layout type, because that template supplies its own content.
	 */
	private void updateContentTypesStatus() {

		String layoutStubComponentTemplate = null;
		// Any exception, such as a missing component type, leaves the template null, so the radios
		// stay enabled.
		try {
			IComponentType type = wizardContext.getViewComponentType();
			IProject targetProject = wizardContext.getTargetProject();
			layoutStubComponentTemplate = retrieveSampleLayoutTemplate(type, targetProject);
		} catch (Exception e) {
		}
		// Disabling a Composite does not change its children's own enabled state, hence the loop
		// that greys each child.
		contentTypes.setEnabled(layoutStubComponentTemplate == null);
		boolean e = contentTypes.isEnabled();
		for (Control child : contentTypes.getChildren())
			child.setEnabled(e);

	}

	private void initContentTypeSection(Composite comp) {
		// The array length sets the number of grid columns, so all radios sit in one row, and the
		// label spans that many columns.
		Button[] typeRadios = new Button[ContentType.values().length];
		// Overall Layout of this section
		contentTypes = new Composite(comp, SWT.NONE);
		contentTypes.setLayout(new GridLayout(typeRadios.length, false));
		contentTypes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		contentTypes.setFont(comp.getFont());
		// Label text
		Label typeLabel = new Label(contentTypes, SWT.LEFT);
		typeLabel.setFont(comp.getFont());
		typeLabel.setText("Choose the default output escaping for expressions:");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(typeRadios.length, 1)
				.applyTo(typeLabel);
		int i = 0;
		for (ContentType type : ContentType.values()) {
			// i walks EXPR_FILTERS in step with the enum ordinal; the final local and the loop
			// variable are captured per radio.
			final String exprFilter = EXPR_FILTERS[i];
			SelectionAdapter selectionlistener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Writes both keys without checking getSelection, so the pair always comes
					// from the same ContentType.
					internalWizardContext.put("content.type", type.label);
					internalWizardContext.put("expr.filter", exprFilter);
				}

			};
			Button btn = new Button(contentTypes, SWT.RADIO);
			btn.setSelection(false);
			btn.setText(type.label);
			btn.addSelectionListener(selectionlistener);
			typeRadios[i++] = btn;
			radioButtonByContentType.put(type, btn);
		}
		// Preselects HTML to match the constructor's "content.type" and "expr.filter" defaults.
		typeRadios[0].setSelection(true);
		// The document type choice only applies to HTML and XHTML content
		SelectionAdapter selectionlistener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio buttons also fire on deselection, so getSelection decides: switching from
				// HTML to JS fires on HTML with false and disables the doc types, and selecting
				// XHTML on a PAGE or SCREEN layout enables them.
				Button b = (Button) e.getSource();
				Control[] children = docTypes.getChildren();
				boolean isPanel = wizardContext.getLayoutType().equals(IElementLayout.Type.PAGE)
						|| wizardContext.getLayoutType().equals(IElementLayout.Type.SCREEN);
				for (int i = 0; i < children.length; i++) {
					children[i].setEnabled(isPanel && b.getSelection());
				}
			}

		};
		// Indices 0 and 1 are HTML and XHTML by enum order.
		typeRadios[0].addSelectionListener(selectionlistener);
		typeRadios[1].addSelectionListener(selectionlistener);
	}

	private void initDocTypeSection(Composite topComp) {
		// Overall Layout of this group
		docTypes = new Composite(topComp, SWT.NONE);
		docTypes.setLayout(new GridLayout(1, true));
		docTypes.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		docTypes.setFont(topComp.getFont());
		// Label text
		Label typeLabel = new Label(docTypes, SWT.LEFT);
		typeLabel.setFont(docTypes.getFont());
		typeLabel.setText("Choose the document type to use:");
		// Preselects the radio whose label equals the stored doc type, "Transitional" unless a
		// choice was already made.
		String defDocType = (String) internalWizardContext.get("doc.type");
		Button[] docTypeRadioButtons = new Button[DOC_TYPES.length];
		for (int i = 0; i < DOC_TYPES.length; i++) {
			final String docType = DOC_TYPES[i];
			docTypeRadioButtons[i] = new Button(docTypes, SWT.RADIO);
			docTypeRadioButtons[i].setSelection(defDocType.equals(docType));
			docTypeRadioButtons[i].setText(docType);
			docTypeRadioButtons[i].addSelectionListener(new SelectionAdapter() {

				/**
				 * Store the doc type information in the wizard context
				 */
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Each listener stores its own captured label, one of the DOC_TYPES strings
					// that computeInitialContent compares against.
					internalWizardContext.put("doc.type", docType);
				}

			});
		}
	}

	/**
	 * Lays out four label and text pairs in a two-column grid, one per delimiter, followed by a
	 * separator.
	 */
	private void initContentSection(Composite topComp) {
		GridData gd = null;
		// Label text
		Label typeLabel = new Label(topComp, SWT.LEFT);
		typeLabel.setFont(topComp.getFont());
		typeLabel.setText("Delimiters:");
		// Overall layout of this group
		Composite comp2 = new Composite(topComp, SWT.NONE);
		comp2.setLayout(new GridLayout(2, false));
		comp2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		comp2.setFont(topComp.getFont());
		// Label and text for the scriptlet start delimiter
		Label label = new Label(comp2, SWT.LEFT);
		label.setFont(comp2.getFont());
		label.setText("Start scriptlet:");
		startScriptlet = new Text(comp2, SWT.BORDER);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		// Each field is sized for about ten characters of the dialog font.
		gd.widthHint = convertWidthInCharsToPixels(10);
		startScriptlet.setLayoutData(gd);
		// Label and text for the scriptlet end delimiter
		label = new Label(comp2, SWT.LEFT);
		label.setFont(comp2.getFont());
		label.setText("End scriptlet:");
		endScriptlet = new Text(comp2, SWT.BORDER);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		gd.widthHint = convertWidthInCharsToPixels(10);
		endScriptlet.setLayoutData(gd);
		// Label and text for expression start delimiter
		label = new Label(comp2, SWT.LEFT);
		label.setFont(comp2.getFont());
		label.setText("Start expression:");
		startExpr = new Text(comp2, SWT.BORDER);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		gd.widthHint = convertWidthInCharsToPixels(10);
		startExpr.setLayoutData(gd);
		// Label and text for expression end delimiter
		label = new Label(comp2, SWT.LEFT);
		label.setFont(comp2.getFont());
		label.setText("End expression:");
		endExpr = new Text(comp2, SWT.BORDER);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		gd.widthHint = convertWidthInCharsToPixels(10);
		endExpr.setLayoutData(gd);
		// Filled before the modify listeners are attached, so filling does not trigger validation.
		startScriptlet.setText((String) internalWizardContext.get("start.scriptlet")); //$NON-NLS-1$
		endScriptlet.setText((String) internalWizardContext.get("end.scriptlet")); //$NON-NLS-1$
		startExpr.setText((String) internalWizardContext.get("start.expression")); //$NON-NLS-1$
		endExpr.setText((String) internalWizardContext.get("end.expression")); //$NON-NLS-1$
		Label separator = new Label(topComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = convertHeightInCharsToPixels(1);
		separator.setLayoutData(gd);
		// Every edit revalidates; on failure the page turns incomplete while the map keeps the
		// last valid delimiters.
		startScriptlet.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				WizardLayoutTemplateCreationPage.this.setPageComplete(WizardLayoutTemplateCreationPage.this.validate());
			}

		});
		endScriptlet.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				WizardLayoutTemplateCreationPage.this.setPageComplete(WizardLayoutTemplateCreationPage.this.validate());
			}
		});
		startExpr.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				WizardLayoutTemplateCreationPage.this.setPageComplete(WizardLayoutTemplateCreationPage.this.validate());
			}
		});
		endExpr.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				WizardLayoutTemplateCreationPage.this.setPageComplete(WizardLayoutTemplateCreationPage.this.validate());
			}

		});
		// Marks all four fields with the required-field background, taken once from the first
		// field.
		startScriptlet.setBackground(FieldAssistColors.getRequiredFieldBackgroundColor(startScriptlet));
		endScriptlet.setBackground(startScriptlet.getBackground());
		startExpr.setBackground(startScriptlet.getBackground());
		endExpr.setBackground(startScriptlet.getBackground());
	}

	/**
	 * Reports only the first failing rule. Distinctness fails only when both pairs match:
	 * "<%","%>" against "<%","%>" is rejected, but "<%","%>" against "<%=","%>" passes.
	 */
	public boolean validate() {
		String startScriptletDel = startScriptlet.getText();
		String endScriptletDel = endScriptlet.getText();
		String startExprDel = startExpr.getText();
		String endExprDel = endExpr.getText();
		if (startScriptletDel == null || startScriptletDel.equals("")) { //$NON-NLS-1$
			setErrorMessage("Define the start scriptlet delimiter.");
		} else if (endScriptletDel == null || endScriptletDel.equals("")) { //$NON-NLS-1$
			setErrorMessage("Define the end scriptlet delimiter.");
		} else if (startExprDel == null || startExprDel.equals("")) { //$NON-NLS-1$
			setErrorMessage("Define the start expression delimiter.");
		} else if (endExprDel == null || endExprDel.equals("")) { //$NON-NLS-1$
			setErrorMessage("Define the end expression delimiter.");
		} else if (startScriptletDel.equals(startExprDel) && endScriptletDel.equals(endExprDel)) {
			setErrorMessage("The delimiters for scriptlets and expressions must be different.");
		} else {
			// Only a fully valid set reaches the map, so computeInitialContent never sees a
			// partial edit.
			internalWizardContext.put("start.scriptlet", startScriptletDel); //$NON-NLS-1$
			internalWizardContext.put("end.scriptlet", endScriptletDel); //$NON-NLS-1$
			internalWizardContext.put("start.expression", startExprDel); //$NON-NLS-1$
			internalWizardContext.put("end.expression", endExprDel); //$NON-NLS-1$
			setErrorMessage(null);
			return true;
		}
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			boolean isPanel = wizardContext.getLayoutType().equals(IElementLayout.Type.PAGE)
					|| wizardContext.getLayoutType().equals(IElementLayout.Type.SCREEN);
			// The prepare stub option applies only to PAGE and SCREEN layouts; prepareCheckChanged
			// then syncs the doc-type radios.
			prepareCheck.setEnabled(isPanel);
			prepareCheckChanged();
			updateContentTypesStatus();
			IProject taregetProject = wizardContext.getTargetProject();
			// Both style natures get the same treatment: the Java radio and the doc-type panel are
			// hidden; any other project shows both.
			if (ProjectNatures.hasNature(taregetProject, "com.cyderex.ide.styles.mobilestylenature")) {
				radioButtonByContentType.get(ContentType.JAVA).setVisible(false);
				docTypePanel.setVisible(false);
			} else if (ProjectNatures.hasNature(taregetProject, "com.cyderex.ide.styles.webstylenature")) {
				radioButtonByContentType.get(ContentType.JAVA).setVisible(false);
				docTypePanel.setVisible(false);
			} else {
				radioButtonByContentType.get(ContentType.JAVA).setVisible(true);
				docTypePanel.setVisible(true);
			}
		}
	}

	/**
	 * The method computes the initial content of the new layout template.
	 * 
	 * @return The computed content.
	 * @throws Exception
	 */
	private String computeInitialContent() throws Exception {
		IElementLayout.Type type = wizardContext.getLayoutType();
		String exprFilter = (String) internalWizardContext.get("expr.filter");
		String startScript = (String) internalWizardContext.get("start.scriptlet"); //$NON-NLS-1$
		String endScript = (String) internalWizardContext.get("end.scriptlet"); //$NON-NLS-1$
		String startExpr = (String) internalWizardContext.get("start.expression"); //$NON-NLS-1$
		String endExpr = (String) internalWizardContext.get("end.expression"); //$NON-NLS-1$
		StringBuffer buffer = new StringBuffer();
		// The header declares the four delimiters in order; with "<%", "%>", "<%=", "%>" it reads
		// "#?delimiters <%, %>, <%=, %>".
		String delimiters = "#?delimiters " + startScript + ", " + endScript + ", " + startExpr + ", " + endExpr; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		buffer.append(delimiters);
		buffer.append(LINE_SEPARATOR);
		IProject targetProject = wizardContext.getTargetProject();
		// A project without a style nature fails here with an IllegalStateException, which
		// createNewFile logs before returning null.
		Preconditions.checkState(!Strings.isNullOrEmpty(StylesPlugin.getStyleProjecNature(targetProject)),
				"Unexpected style nature for project " + targetProject);

		if (IElementLayout.Type.PAGE == type) {
			String docType = (String) internalWizardContext.get("doc.type");
			String contentType = (String) internalWizardContext.get("content.type");
			boolean isHTML = contentType.equals(ContentType.HTML.label) || contentType.equals(ContentType.XHTML.label);
			boolean prepareContent = (Boolean) internalWizardContext.get("prepare.content");
			// The first body line is a scriptlet calling the output filter, for example
			// "<%setHTMLOutput()%>" with those delimiters.
			buffer.append(startScript + exprFilter + endScript + LINE_SEPARATOR);
			// A doc-type line is written only for HTML or XHTML and a type other than "None"; for
			// example, XHTML with "Strict" appends DOC_TYPES_VALUES[3].
			if (isHTML && docType != null && !docType.equals(DOC_TYPES[0])) {
				if (contentType.equals(ContentType.HTML.label)) {
					if (docType.equals(DOC_TYPES[1])) {
						buffer.append(DOC_TYPES_VALUES[0]);
					} else {
						buffer.append(DOC_TYPES_VALUES[1]);
					}
				} else if (contentType.equals(ContentType.XHTML.label)) {
					if (docType.equals(DOC_TYPES[1])) {
						buffer.append(DOC_TYPES_VALUES[2]);
					} else {
						buffer.append(DOC_TYPES_VALUES[3]);
					}
				}
			}
			// The stub resource prefix depends on the project nature, and a project with neither
			// nature throws a RuntimeException, which createNewFile catches and logs.
			if (isHTML && prepareContent) {
				String templateName;
				if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.mobilestylenature")) {
					templateName = "MobileDefault";
				} else if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.wrstylenature")) {
					templateName = "WebDefault";
				} else {
					// Neither a mobile nor a web style project
					throw new RuntimeException();
				}
				if (contentType.equals(ContentType.HTML.label)) {
					appendContent(buffer, templateName + ".html");
				} else if (contentType.equals(ContentType.XHTML.label)) {
					appendContent(buffer, templateName + ".xhtml");
				}
			}
		} else if (IElementLayout.Type.SCREEN == type) {
			buffer.append(startScript + exprFilter + endScript + LINE_SEPARATOR);
		} else if (IElementLayout.Type.ATTRIBUTE == type || IElementLayout.Type.FIELD == type) {
			// Wraps the filter call and the type's resource lines in one scriptlet block: start
			// delimiter, filter, resource lines, end delimiter.
			buffer.append(startScript);
			buffer.append(LINE_SEPARATOR);
			buffer.append(exprFilter);
			// A project with neither nature gets only the filter call inside the block.
			if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.mobilestylenature")) {
				appendContent(buffer, "Mobile" + type.label + ".txt");
			} else if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.wrstylenature")) {
				appendContent(buffer, type.label + ".txt");
			}
			buffer.append(endScript);
			buffer.append(LINE_SEPARATOR);
		} else if (IElementLayout.Type.COMPONENT == type) {
			IComponentType unitType = wizardContext.getViewComponentType();
			// A resolved sample template is returned at once with its delimiters rewritten,
			// skipping the header and placeholder replacement; otherwise a single filter line
			// follows the header.
			String layoutStubComponentTemplate = retrieveSampleLayoutTemplate(unitType, targetProject);
			if (layoutStubComponentTemplate != null) {
				layoutStubComponentTemplate = setDelimiters(layoutStubComponentTemplate, startScript, endScript,
						startExpr, endExpr);
				return layoutStubComponentTemplate;
			} else {
				buffer.append(startScript);
				buffer.append(exprFilter);
				buffer.append(endScript);
				buffer.append(LINE_SEPARATOR);
			}
		} else if (IElementLayout.Type.EVENT == type) {
			// Event layouts get the same block as attributes, but only mobile projects add
			// resource lines; wr projects just add a line break.
			buffer.append(startScript);
			buffer.append(LINE_SEPARATOR);
			buffer.append(exprFilter);
			if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.mobilestylenature")) {
				appendContent(buffer, "Mobile" + type.label + ".txt");
				buffer.append(LINE_SEPARATOR);
			} else if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.wrstylenature")) {
				buffer.append(LINE_SEPARATOR);
			}
			buffer.append(endScript);
			buffer.append(LINE_SEPARATOR);
		} else {
			// Any other layout type falls back to the header and one filter line.
			buffer.append(startScript + exprFilter + endScript + LINE_SEPARATOR);
		}
		String template = buffer.toString();
		// StringUtils.replace replaces every occurrence across the whole buffer, header and
		// resource lines included.
		template = StringUtils.replace(template, START_SCRIPT_PLACEHOLDER, startScript);
		template = StringUtils.replace(template, END_SCRIPT_PLACEHOLDER, endScript);
		template = StringUtils.replace(template, START_EXPR_PLACEHOLDER, startExpr);
		template = StringUtils.replace(template, END_EXPR_PLACEHOLDER, endExpr);
		return template;
	}

	/**
	 * Parses the sample template into Groovy template nodes and prints them back through a format
	 * carrying the chosen delimiters, so only the delimiter syntax changes; parse or print
	 * failures propagate to the caller.
	 */
	private static String setDelimiters(String layoutStubComponentTemplate, String startScript, String endScript,
			String startExpr, String endExpr) throws Exception {
		GroovyTemplateParser parser = new GroovyTemplateParser(new GroovyRegistry());
		GroovyTemplateNode[] nodes = parser.parseNodes(new StringReader(layoutStubComponentTemplate),
				GroovyHelper.CLASS_LOADER, null, null, null);
		GroovyTemplateFormat format = new GroovyTemplateFormat();
		format.setDelimiters(startScript, endScript, startExpr, endExpr);
		StringWriter stringWriter = new StringWriter();
		GroovyTemplatePrinter.print(nodes, stringWriter, format);
		return stringWriter.toString();
	}

	/**
	 * The component type's own stub wins when non-empty, since emptyToNull maps "" to null;
	 * otherwise the generator bundle matching the project's nature supplies its COMPONENT sample,
	 * and the result is null when neither nature is present.
	 */
	private static String retrieveSampleLayoutTemplate(IComponentType type, IProject targetProject) throws IOException {
		String layoutStubComponentTemplate = Strings.emptyToNull(type.getLayoutStubComponentTemplate());
		if (layoutStubComponentTemplate != null) {
			return layoutStubComponentTemplate;
		} else {
			if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.mobilestylenature")) {
				File mobilePluginDir = Bundles.getDirectory(Platform.getBundle("com.cyderex.generator.mobile"));
				layoutStubComponentTemplate = Generator.retrieveSampleLayoutTemplate(mobilePluginDir,
						LayoutType.COMPONENT);
			} else if (ProjectNatures.hasNature(targetProject, "com.cyderex.ide.styles.wrstylenature")) {
				File webappPluginDir = Bundles.getDirectory(Platform.getBundle("com.cyderex.generator.webapp"));
				layoutStubComponentTemplate = com.cyderex.generator.webapp.Generator
						.retrieveSampleLayoutTemplate(webappPluginDir, LayoutType.COMPONENT);
			}
			return layoutStubComponentTemplate;
		}
	}

	/**
	 * Starts with a line separator so the resource begins on a new line, then copies it line by
	 * line, relative to this class's package and in the default charset; on an IOException the
	 * stack trace is printed and the lines read so far stay in the buffer.
	 */
	private static void appendContent(StringBuffer buffer, String resource) {
		buffer.append(LINE_SEPARATOR);
		InputStream in = null;
		BufferedReader input = null;
		try {
			in = WizardLayoutTemplateCreationPage.class.getResourceAsStream(resource);
			input = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = input.readLine()) != null) {
				buffer.append(line);
				buffer.append(LINE_SEPARATOR);
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null) {
					// Closing the reader also closes the wrapped resource stream.
					input.close();
				}
			} catch (IOException ex) {
			}
		}

	}

	/**
	 * This method is meant to create a default template content and to instantiate a new file inside a
	 * container stub with the default content.
	 * 
	 * @param file
	 * @return The file, or null if the operation was interrupted or failed.
	 */
	public final IFile createNewFile(final IFile file) {
		// A one-element array lets the anonymous operation report a failure back to this method.
		final boolean[] failed = new boolean[] { false };
		WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				try {
					// 3000 units in total: 1000 for creating folders and 2000 for creating the
					// file.
					monitor.beginTask("Creating", 3000);
					IContainer parent = file.getParent();
					// Parent folder creation
					if (parent instanceof IFolder) {
						// Only folder parents are created; a parent that is a project is not.
						mkdirs((IFolder) parent);
					}
					monitor.worked(1000);
					try {
						// Exceptions from computing or writing the content are logged here and not
						// rethrown; createNewFile then returns null.
						file.create(IOUtils.toInputStream(computeInitialContent()), true, monitor);
					} catch (Exception e) {
						Logs.logError(e, StylesPlugin.getDefault().getBundle());
						failed[0] = true;
					}
					monitor.worked(2000);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Runs forked and cancelable through the wizard container's progress monitor.
			getContainer().run(true, true, op);
		} catch (InterruptedException e1) {
			// Cancellation is reported to the caller as null, like a failure.
			return null;
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			return null;
		}
		if (failed[0]) {
			return null;
		}
		return file;
	}

	/**
	 * Create a container stub for a file.
	 * 
	 * @param folder
	 * @throws CoreException
	 */
	protected void mkdirs(IFolder folder) throws CoreException {
		if (folder.exists()) {
			return;
		}
		IContainer container = folder.getParent();
		if (!container.exists()) {
			mkdirs((IFolder) container);
		}
		folder.create(true, true, null);
	}
}
