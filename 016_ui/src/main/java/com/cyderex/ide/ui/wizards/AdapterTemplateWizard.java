/*
 * Collects three choices for generating an adapter template: the target file, the domain classes
 * with their chosen attributes, and the output styles. The file page appears only when no template
 * file was passed in, while the elements and style pages always appear. On finish the wizard
 * copies each page's result into its own fields, where the caller reads them after the wizard
 * closes. Subclasses supply the page descriptions and help ids.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * Classe base astratta per il wizard per la scelta di un template per le
 * pagine jsp di richiesta/risposta di un ws o di richiesta di un adapter.
 *
 */
public abstract class AdapterTemplateWizard extends Wizard implements IWorkbenchWizard {

	/**
	 * A style can depend on another; SOAP_ENVELOPE depends on XML, while the other three depend on
	 * nothing.
	 */
	public static enum AdapterTemplateStyle {
		INPUT("Input Parameters", null), OUTPUT("Output Parameters", null), XML("Class Canonical XML", null), SOAP_ENVELOPE("SOAP Envelope", XML);

		public final String label;
		public final AdapterTemplateStyle dependsOn;

		private AdapterTemplateStyle(String label, AdapterTemplateStyle dependsOn) {
			this.label = label;
			this.dependsOn = dependsOn;
		}
	}

	/**
	 * Evaluates to "com.cyderex.ide.ui.AdapterTemplateWizard".
	 */
	public final static String HELP_ID = new StringBuilder("com.cyderex.ide.ui.").append(AdapterTemplateWizard.class.getSimpleName())
	                                                                              .toString();
	/**
	 * Stays null when a template file was given to the constructor, since the page is then never
	 * created.
	 */
	private ChooseWebContentFileWizardPage chooseFileWzPage;
	private ChooseAdapterTemplateElementsWizardPage chooseEntityAttributesWzPage;
	private ChooseStyleWizardPage chooseStyleWizardPage;
	private final IFolder deployFolder;
	private final IDomainModel dataModel;
	private final AdapterTemplateStyle[] availableStyles;
	private final AdapterTemplateStyle defaultStyle;
	private IFile fileTemplate;
	private Map<IDomainClass, Set<IAttribute>> checkedElements;
	private Set<AdapterTemplateStyle> adapterTemplateStyles;

	public AdapterTemplateWizard(final String title, final IFolder deployFolder, final IFile fileTemplate, final IDomainModel dataModel,
			AdapterTemplateStyle[] availableStyles, AdapterTemplateStyle defaultStyle) {
		setWindowTitle(title);
		this.deployFolder = deployFolder;
		this.fileTemplate = fileTemplate;
		this.dataModel = dataModel;
		this.availableStyles = availableStyles;
		this.defaultStyle = defaultStyle;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {

		// The array needs at least three entries: index 0 for the file page, read only when that
		// page is shown, 1 for the elements page and 2 for the style page.
		final String[] helpIds = getPageHelpIds();

		if (fileTemplate == null) {
			chooseFileWzPage = new ChooseWebContentFileWizardPage(deployFolder, this, getWebContentFileWizardPageDescription(), helpIds[0]);
			addPage(chooseFileWzPage);
		}
		chooseEntityAttributesWzPage = new ChooseAdapterTemplateElementsWizardPage(dataModel, this,
		        getAdapterTemplateElementsWizardPageDescription(), helpIds[1]);
		chooseStyleWizardPage = new ChooseStyleWizardPage(availableStyles, defaultStyle, this, helpIds[2]);
		// Page order sets the flow: the file page first when present, then elements, then style.
		addPage(chooseEntityAttributesWzPage);
		addPage(chooseStyleWizardPage);
	}

	abstract public String getWebContentFileWizardPageDescription();

	abstract public String getAdapterTemplateElementsWizardPageDescription();

	abstract public String[] getPageHelpIds();

	@Override
	public boolean performFinish() {

		// A file given to the constructor wins; otherwise the one picked on the file page is
		// taken.
		if (fileTemplate == null) {
			fileTemplate = chooseFileWzPage.getFileTemplate();
		}
		checkedElements = chooseEntityAttributesWzPage.getCheckedElements();
		adapterTemplateStyles = chooseStyleWizardPage.getAdapterTemplateStyles();

		// Finishing fails when no file is known or no domain element is checked. The style set is
		// stored without any check, and the fields above are updated even when false is returned.
		if (fileTemplate == null || checkedElements == null || checkedElements.isEmpty()) {
			return false;
		}

		return true;
	}

	public IFile getFileTemplate() {
		return this.fileTemplate;
	}

	/**
	 * Filled in by performFinish; before it runs, this and the style set are null.
	 */
	public Map<IDomainClass, Set<IAttribute>> getCheckedElements() {
		return this.checkedElements;
	}

	public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
		return this.adapterTemplateStyles;
	}
}
