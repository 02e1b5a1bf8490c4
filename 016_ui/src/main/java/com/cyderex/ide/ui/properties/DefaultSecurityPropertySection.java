/*
 * Builds the security properties tab of a web project: resource protection flags, digest settings
 * and module access, with the set of editors chosen by the nature id given to the constructor.
 * createControls must run before refresh, because it creates only the items that fit that nature
 * and leaves the rest null, and refresh checks each item for null before using it. For the
 * enterprise nature the digest editors bind to blob-prefixed attributes instead of the plain ones,
 * and every item gets an external editors count of 1 instead of 2. refresh reloads the items from
 * the model and fills the provider combo from a preference string. It then enables the digest
 * editors from the protection flags and locks everything when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.DigestAlgorithmPropertyItem;
import com.cyderex.ide.ui.properties.items.ModuleDomainNamePropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class DefaultSecurityPropertySection extends
		AbstractWebMLPropertySection {
	/**
	 * Created only for the wrprojectnature, WebModelNature and ModuleNature ids; stays null for
	 * any other id.
	 */
	private NewBooleanPropertyItem protectURLItem;

	/**
	 * Created only for the wrprojectnature and EnterpriseNature ids, so WebModelNature and
	 * ModuleNature sections show URL protection alone.
	 */
	private NewBooleanPropertyItem protectBLOBItem;

	/**
	 * Bound to "digestId", or to "blobDigestId" for the enterprise nature; this and the other four
	 * digest items stay null for a nature that matches neither branch.
	 */
	private TextFieldPropertyItem digestIdItem;

	private NewBooleanPropertyItem digestWithSessionIdItem;

	/**
	 * Offers "CRC" at index 0 and "provider" at index 1; refresh selects by these indexes rather
	 * than by value.
	 */
	private RadioPropertyItem digestTypeItem;

	private DigestAlgorithmPropertyItem digestAlgorithmItem;

	/**
	 * Its entries are rebuilt from the RUNTIME_DIGEST_PROVIDERS preference on every refresh, not
	 * when the control is created.
	 */
	private ComboPropertyItem digestProviderClassItem;

	private ModuleDomainNamePropertyItem moduleDomainNamePropertyItem;

	private NewBooleanPropertyItem strictModuleAccessPropertyItem;

	/**
	 * Decides which items createControls builds; refresh instead reads the natures of the actual
	 * project when deciding what to enable.
	 */
	private final String projectNatureId;

	public DefaultSecurityPropertySection() {
		// The wrprojectnature id matches every condition in createControls, so this constructor
		// builds all nine items.
		this("com.cyderex.ide.wrprojectnature");
	}

	protected DefaultSecurityPropertySection(String projectNatureId) {
		this.projectNatureId = projectNatureId;
		// A null id makes construction throw NullPointerException, so no instance ever holds a
		// null nature id.
		Preconditions.checkNotNull(projectNatureId);
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed to every item created below; only the enterprise nature lowers it to 1.
		int externalEditorsCount = 2;
		if ("com.cyderex.ide.EnterpriseNature".equals(projectNatureId)) {
			externalEditorsCount = 1;
		}

		new SeparatorPropertyItem("Resource Protection")
				.createControls(gridComposite, this);

		if ("com.cyderex.ide.wrprojectnature".equals(projectNatureId)
				|| "com.cyderex.ide.WebModelNature".equals(projectNatureId)
				|| "com.cyderex.ide.ModuleNature".equals(projectNatureId)) {
			protectURLItem = new NewBooleanPropertyItem("protectURL",
					"Protect URL", externalEditorsCount);
			protectURLItem.createControls(gridComposite, this);
		}

		if ("com.cyderex.ide.wrprojectnature".equals(projectNatureId)
				|| "com.cyderex.ide.EnterpriseNature".equals(projectNatureId)) {
			protectBLOBItem = new NewBooleanPropertyItem("protectBLOB",
					"Protect BLOB", externalEditorsCount);
			protectBLOBItem.createControls(gridComposite, this);
		}

		// Same five digest editors for the three web-like natures, bound to the plain attribute
		// names.
		if ("com.cyderex.ide.wrprojectnature".equals(projectNatureId)
				|| "com.cyderex.ide.WebModelNature".equals(projectNatureId)
				|| "com.cyderex.ide.ModuleNature".equals(projectNatureId)) {
			digestIdItem = new TextFieldPropertyItem("digestId", "Digest Id",
					false, externalEditorsCount);
			digestIdItem.createControls(gridComposite, this);

			digestWithSessionIdItem = new NewBooleanPropertyItem(
					"digestWithSessionId", "Digest with Session Id",
					externalEditorsCount);
			digestWithSessionIdItem.createControls(gridComposite, this);

			digestTypeItem = new RadioPropertyItem("digestType",
					"Digest Type", new String[] { "CRC", "provider" },
					externalEditorsCount);
			digestTypeItem.createControls(gridComposite, this);

			digestProviderClassItem = new ComboPropertyItem(
					"digestProviderClass", "Digest Provider",
					externalEditorsCount);
			digestProviderClassItem.createControls(gridComposite, this);

			digestAlgorithmItem = new DigestAlgorithmPropertyItem(
					"digestAlgorithm", "Digest Algorithm", false,
					externalEditorsCount);
			digestAlgorithmItem.createControls(gridComposite, this);
		} else if ("com.cyderex.ide.EnterpriseNature".equals(projectNatureId)) {
			digestIdItem = new TextFieldPropertyItem("blobDigestId",
					"Digest Id", false, externalEditorsCount);
			digestIdItem.createControls(gridComposite, this);

			digestWithSessionIdItem = new NewBooleanPropertyItem(
					"blobDigestWithSessionId", "Digest with Session Id",
					externalEditorsCount);
			digestWithSessionIdItem.createControls(gridComposite, this);

			digestTypeItem = new RadioPropertyItem("blobDigestType",
					"Digest Type", new String[] { "CRC", "provider" },
					externalEditorsCount);
			digestTypeItem.createControls(gridComposite, this);

			digestProviderClassItem = new ComboPropertyItem(
					"blobDigestProviderClass", "Digest Provider",
					externalEditorsCount);
			digestProviderClassItem.createControls(gridComposite, this);

			digestAlgorithmItem = new DigestAlgorithmPropertyItem(
					"blobDigestAlgorithm", "Digest Algorithm", false,
					externalEditorsCount);
			digestAlgorithmItem.createControls(gridComposite, this);
		}

		if ("com.cyderex.ide.wrprojectnature".equals(projectNatureId)
				|| "com.cyderex.ide.WebModelNature".equals(projectNatureId)
				|| "com.cyderex.ide.ModuleNature".equals(projectNatureId)) {
			new SeparatorPropertyItem("Authentication && Access")
					.createControls(gridComposite, this);

			// The authentication group exists only for the three web-like natures, so enterprise
			// sections have no module domain or strict access items.
			moduleDomainNamePropertyItem = new ModuleDomainNamePropertyItem(
					externalEditorsCount);
			moduleDomainNamePropertyItem.createControls(gridComposite, this);

			strictModuleAccessPropertyItem = new NewBooleanPropertyItem(
					"strictModuleAccess", "Strict Module Access",
					externalEditorsCount);
			strictModuleAccessPropertyItem.createControls(gridComposite, this);
		}
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The model must be an IWebProject; anything else throws IllegalArgumentException before
		// any item is touched.
		Preconditions.checkArgument(model instanceof IWebProject);
		// The project comes from the file that holds the root element, and its real natures drive
		// the enable rules below.
		IProject project = MFPlugin.getDefault().getFile(rootElement)
				.getProject();

		// Retrieve digest providers
		final IPreferenceStore prefStore = WRUIPlugin.getDefault()
				.getPreferenceStore();
		// The preference holds "|"-separated label=value pairs; an empty preference yields an
		// empty array, so the combo then has only the blank entry.
		String[] stringValues = StringUtils.split(prefStore
				.getString("RUNTIME_DIGEST_PROVIDERS"),
				"|");
		// Slot 0 is a blank entry so the provider can be left unset; for "A=x|B=y" labels become
		// ["", "A", "B"] and values ["", "x", "y"].
		String[] values = new String[stringValues.length + 1];
		String[] labels = new String[stringValues.length + 1];
		values[0] = "";
		labels[0] = "";
		for (int i = 0; i < stringValues.length; i++) {
			// Each entry is read as label=value, label first; an entry without "=" makes e[1]
			// throw ArrayIndexOutOfBoundsException.
			String[] e = stringValues[i].split("=");
			labels[i + 1] = e[0];
			values[i + 1] = e[1];
		}

		// Digest editors are usable only when a relevant protection flag is "true": either flag
		// for wrprojectnature projects, only protectBLOB for enterprise ones, only protectURL
		// otherwise.
		boolean enableDigest = false;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
			enableDigest = "true".equals(model.valueOf("@protectURL"))
					|| "true".equals(model.valueOf("@protectBLOB"));
		} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
			enableDigest = "true".equals(model.valueOf("@protectBLOB"));
		} else {
			enableDigest = "true".equals(model.valueOf("@protectURL"));
		}

		// Reads the attribute bound to the type item through its id, so "digestType" or
		// "blobDigestType"; false when no digest items were built.
		boolean providerEnabled = digestTypeItem != null
				&& "provider".equals(model.valueOf("@" + digestTypeItem.id));

		if (protectURLItem != null) {
			protectURLItem.refresh(models, model, commonParent, null);
		}

		if (protectBLOBItem != null) {
			protectBLOBItem.refresh(models, model, commonParent, null);
		}

		if (digestIdItem != null) {
			digestIdItem.refresh(models, model, commonParent, null);
		}

		if (digestWithSessionIdItem != null)
			digestWithSessionIdItem.refresh(models, model, commonParent, null);

		if (digestTypeItem != null) {
			// Index 1 is "provider"; any other stored value, including an empty one, shows "CRC".
			digestTypeItem.setSelection(providerEnabled ? 1 : 0);
		}

		if (digestProviderClassItem != null) {
			// The combo is refilled from the parsed preference and set to the value of the
			// attribute it is bound to.
			digestProviderClassItem.setItems(values, labels,
					model.valueOf("@" + digestProviderClassItem.id), "", "");
		}

		if (digestAlgorithmItem != null) {
			digestAlgorithmItem.refresh(models, model, commonParent, null);
		}

		if (moduleDomainNamePropertyItem != null)
			moduleDomainNamePropertyItem.refresh(models, model, commonParent,
					null);

		if (strictModuleAccessPropertyItem != null) {
			strictModuleAccessPropertyItem.refresh(models, model, commonParent,
					null);
		}

		// Enable states are applied after every item has been refreshed.
		if (digestIdItem != null)
			digestIdItem.setEnabled(enableDigest);

		if (digestWithSessionIdItem != null)
			digestWithSessionIdItem.setEnabled(enableDigest);

		if (digestTypeItem != null)
			digestTypeItem.setEnabled(enableDigest);

		// Provider class and algorithm need both protection and the provider type; with protectURL
		// "true" and type "CRC", id, session id and type are enabled but these two stay disabled.
		if (digestProviderClassItem != null)
			digestProviderClassItem.setEnabled(enableDigest && providerEnabled);

		if (digestAlgorithmItem != null) {
			digestAlgorithmItem.setEnabled(enableDigest && providerEnabled);
		}

		// Read-only projects lock every item that exists; the digest id and algorithm fields are
		// made read-only, and the algorithm is also set non-editable.
		if (!isEditableProject) {
			if (protectURLItem != null)
				protectURLItem.setEditable(false);

			if (protectBLOBItem != null)
				protectBLOBItem.setEditable(false);

			if (digestIdItem != null)
				digestIdItem.setReadOnly(true);

			if (digestWithSessionIdItem != null)
				digestWithSessionIdItem.setEditable(false);

			if (digestTypeItem != null)
				digestTypeItem.setEditable(false);

			if (digestProviderClassItem != null)
				digestProviderClassItem.setEditable(false);

			if (digestAlgorithmItem != null) {
				digestAlgorithmItem.setReadOnly(true);
				digestAlgorithmItem.setEditable(false);
			}

			if (moduleDomainNamePropertyItem != null) {
				moduleDomainNamePropertyItem.setEditable(false);
			}

			if (strictModuleAccessPropertyItem != null) {
				strictModuleAccessPropertyItem.setEditable(false);
			}
		}
	}
}
