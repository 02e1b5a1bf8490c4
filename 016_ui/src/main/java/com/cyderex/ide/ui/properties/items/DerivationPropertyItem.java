/*
 * A property-sheet item that shows an element's derivation query as read-only text, with one
 * hyperlink to edit it through a derivation wizard and one to clear it. The edit link calls edit,
 * which picks the target element, checks canContinue and then runs derive. derive builds a
 * SelectionWizard with createWizard, opens it in a dialog and turns the wizard's result into an
 * Info holding the query, type and content type, which goes to the property section's valueChanged
 * under this item's id. refresh validates and displays the stored query and keeps the model that
 * getValue later reads. clearLink is assigned only when createImageHyperlink runs with index 1,
 * and refresh dereferences it, so the hyperlinks must be created before any refresh.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyHyperlink;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage.WizardNode;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.DomainModelHelper.AttributeType;
import com.cyderex.ide.core.DomainModelHelper.DERIVATION_QUERY_PREFIX;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.SelectionDerivationWizardDialog;
import com.cyderex.ide.ui.jobs.FindProblemsJob.DerivedElementsCheck;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.AbstractDerivedElementWizardPage;
import com.cyderex.ide.ui.wizards.CalculatedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ConstantDerivedElementWizard;
import com.cyderex.ide.ui.wizards.DomainClassDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ImportedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ImportedRelationshipDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ManuallyDerivedElementWizard;
import com.cyderex.ide.ui.wizards.NewAssociationDerivedElementWizard;
import com.cyderex.ide.ui.wizards.SimpleCalculatedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.SimpleImportedAttributeDerivedElementWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class DerivationPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Key under which every change is reported to the property section; the one-name constructor
	 * makes it equal to attrName.
	 */
	private String id;

	/**
	 * Name of the model attribute, read as "@" + attrName, that holds the derivation query shown
	 * and edited here.
	 */
	public final String attrName;
	/**
	 * For an association, chooses which role is edited: role 1 when true, role 2 otherwise.
	 */
	private boolean direct;
	/**
	 * Enabled by refresh only while the stored query is non-empty.
	 */
	private ImageHyperlink clearLink;
	/**
	 * Last model passed to refresh; getValue reads from it, so it stays null until the first
	 * refresh.
	 */
	private IMFElement elem;

	/**
	 * Uses attrName as the id and passes direct as false, so associations resolve to their second
	 * role.
	 */
	public DerivationPropertyItem(final String attrName,
			final String labelText, final int externalEditorsCount) {
		this(attrName, attrName, labelText, false, externalEditorsCount);
	}

	public DerivationPropertyItem(final String id, final String attrName,
			final String labelText, final boolean direct,
			final int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.id = id;
		this.attrName = attrName;
		this.direct = direct;
	}

	/**
	 * Returns null when elem is null, when createWizard offers no derivation types for this kind
	 * of element, or when the dialog is not closed with OK. Otherwise it returns an Info built
	 * from the wizard's result.
	 */
	public final static Info derive(final IWebMLElement elem,
			final String attrName, final Shell parentShell,
			final boolean onlySimpleImportedAttribute) {
		if (elem == null)
			return null;
		final SelectionWizard wizard = createWizard(elem, attrName,
				onlySimpleImportedAttribute);
		if (wizard == null)
			return null;
		Map<String, Object> wizardContext = new HashMap<String, Object>();
		// The wizard context and the dialog receive the stored query with its type prefix removed;
		// derive adds the chosen type's prefix back after the dialog closes.
		final String derivationQuery = DomainModelHelper
				.removeQueryPrefix(elem.valueOf("" + '@' + attrName));
		AbstractDerivedElementWizardPage.initContext(derivationQuery, elem,
				wizardContext);
		// The subclass remembers the Back button so that, in simple-imported-attribute mode, it
		// can stop the user from returning to the skipped selection page.
		final SelectionDerivationWizardDialog dialog = new SelectionDerivationWizardDialog(
				parentShell, wizard, derivationQuery, wizardContext) {
			private Button bkBtn = null;

			@Override
			protected Button createButton(Composite parent, int id,
					String label, boolean defaultButton) {
				Button btn = super.createButton(parent, id, label,
						defaultButton);
				// The assert expects the Back button to be created only once per dialog.
				if (IDialogConstants.BACK_ID == id) {
					assert (bkBtn == null);
					bkBtn = btn;
				}
				return btn;
			}

			@Override
			public void updateButtons() {
				super.updateButtons();
				// Outside simple mode the usual button states from super.updateButtons are left
				// unchanged.
				if (!onlySimpleImportedAttribute) {
					return;
				}
				try {
					final IWizardPage previousPage = getCurrentPage()
							.getPreviousPage();
					if (previousPage == wizard.getSelectionWizardPage()) {
						// bkBtn is set only if the dialog created a Back button; the resulting
						// exception would be caught and logged below.
						bkBtn.setEnabled(false);
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		dialog.create();
		Info newInfo = null;
		if (dialog.open() == Window.OK) {
			// The wizard stores its result under "RESULT"; a missing or empty result becomes "",
			// which later clears the query.
			String query = StringUtils.defaultIfEmpty(
					(String) wizardContext.get("RESULT"),
					"");
			// A non-blank result is prefixed with the selected node's data, which createWizard
			// sets to that derivation type's prefix string. For example, prefix P and result "x"
			// give "Px".
			if (!StringUtils.isBlank(query)) {
				WizardNode selectedWizardNode = (WizardNode) wizard.getSelectedNode();
				final Object data = selectedWizardNode.getData();
				if (data instanceof String) {
					query = data + query;
				}
			}
			// Concatenating with "" means extraData is never null; a missing entry becomes the
			// text "null".
			final String extraData = wizardContext.get("EXTRA_DATA") + "";

			// perform additional check on attribute to see if the type
			// and the content type should be changed
			newInfo = new Info(query, null, null, null);
			// For non-attributes, newInfo carries only the query, with null type and content type.
			if (elem instanceof IAttribute) {
				// get old values for the derived attribute
				Info oldInfo = new Info((IAttribute)elem);

				// possible new values according to derived attribute
				Info preInfo = oldInfo; // default is that values are not changed
				// try to see if derivation query is derived from a given
				// attribute (extraData is an id!)
				final IMFElement importedAttr = elem.getElementById(extraData);
				if (importedAttr instanceof IAttribute) {
					preInfo = new Info( (IAttribute)importedAttr );
					// keep the new derivation query
					preInfo.setDerivationQuery(query);
				} // extra data has the following format: "$newType$" + type
				else if (extraData != null && extraData.startsWith("$newType$")) {
					// new type changing
					preInfo = new Info(query, extraData.substring("$newType$".length()), "", null);
				}
				// if the types differ, change them accordingly to the derivation query,
				// asking the user first unless only simple imported attributes are allowed
				if (!preInfo.compareTypes(oldInfo)) {
					// The values are normalised to "" so that the message compares and shows empty
					// text instead of null.
					String oldType = StringUtils.defaultIfEmpty(oldInfo.getType(),"");
					String preType = StringUtils.defaultIfEmpty(preInfo.getType(),"");
					String oldContentType = StringUtils.defaultIfEmpty(oldInfo.getContentType(),"");
					String preContentType = StringUtils.defaultIfEmpty(preInfo.getContentType(),"");
					// In simple mode the new types are applied without asking. Otherwise only the
					// Yes button (index 0, also the default) applies them.
					boolean changeAttrTypeFlag = onlySimpleImportedAttribute;
					if (!onlySimpleImportedAttribute) {
						MessageDialog msgDialog = new MessageDialog(parentShell, "Warning", null,
								"The type and/or content type of the derived attribute will be changed\n" + 
										(!oldType.equals(preType) ? "Type: from '" + oldType + "' to '" + preType + "'\n" : "") +
										(!oldContentType.equals(preContentType) ? "Content Type: from '" + oldContentType + "' to '" + preContentType + "'" : ""), 
										MessageDialog.WARNING,
										new String[] { IDialogConstants.YES_LABEL,
										IDialogConstants.NO_LABEL }, 0);
						changeAttrTypeFlag = (msgDialog.open() == 0);
					}
					if (changeAttrTypeFlag) {
						newInfo = preInfo;
					}
				}
			}
		}

		return newInfo;
	}

	/**
	 * forcedInput is the edit hyperlink's current input. When it is present it must be an Info,
	 * and it is applied directly without opening the wizard. canContinue is still checked first,
	 * so a refused warning or a locked class blocks both paths.
	 */
	private void edit(final MFPropertySection propSection,
			final Shell parentShell, final Object forcedInput) {
		final IWebMLElement elem = getWebMLElement(propSection);
		if (elem == null)
			return;

		if (!canContinue(elem, parentShell)) {
			return;
		}

		Info newInfo = null;
		if (forcedInput != null) {
			newInfo = (Info) forcedInput;
			propSection.valueChanged(id, newInfo, "Change "
					+ getLabelText());
			return;
		}
		newInfo = DerivationPropertyItem.derive(elem, attrName, parentShell, false);
		if (newInfo == null)
			return;
		propSection.valueChanged(id, newInfo, "Change "
				+ getLabelText());
	}

	/**
	 * Resolves the section's single selected model. An association maps to one of its roles
	 * according to direct; any other element is returned as is.
	 */
	private IWebMLElement getWebMLElement(final MFPropertySection propSection) {
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null)
			return null;
		if (elem instanceof IAssociation) {
			final IAssociation rel = (IAssociation) elem;
			if (direct) {
				return rel.getAssociationRole1();
			}
			return rel.getAssociationRole2();
		}
		return elem;
	}

	/**
	 * Returns null for elements that are not domain classes, attributes or association roles. The
	 * data of each WizardNode is a prefix string, used here to preselect a type and in derive to
	 * prefix the wizard's result.
	 */
	private final static SelectionWizard createWizard(final IWebMLElement elem,
			final String attrName,
			final boolean onlySimpleImportedAttribute) {
		final SelectionWizard wizard = new SelectionWizard(
				"Derivation Wizard") {
			@SuppressWarnings("deprecation")
			protected void fillFirstRow(final Composite comp) {
				final String derivationQuery = DerivationPropertyItem.getUserFriendlyDerivationQuery(
						elem, attrName).first;
				final Composite qComp = new Composite(comp, SWT.NONE);
				GridLayout gl = new GridLayout();
				gl.marginWidth = 0;
				gl.marginHeight = 0;
				gl.marginTop = 0;
				gl.marginBottom = 45;
				qComp.setLayout(gl);
				qComp.setLayoutData(new GridData(GridData.FILL_BOTH));

				final Label title = new Label(qComp, SWT.NONE);
				title.setFont(title.getParent().getFont());
				title.setText("Derivation Query:");
				title.setLayoutData(new GridData(GridData.FILL_BOTH));

				final Text textArea = new Text(qComp, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY
						| SWT.H_SCROLL | SWT.V_SCROLL);
				textArea.setFont(textArea.getParent().getFont());
				textArea.setText(derivationQuery);
				GridData gd = new GridData(GridData.FILL_BOTH);
				gd.heightHint = DialogUtils.convertHeightInCharsToPixels(textArea, 5);
				textArea.setLayoutData(gd);
			}

			@Override
			public void shown(Map<String,Object> wizardContext) {
				super.shown(wizardContext);
				if (!onlySimpleImportedAttribute) {
					return;
				}
				try {
					final SelectionDerivationWizardDialog container = (SelectionDerivationWizardDialog) getContainer();
					final Display display = container.getShell().getDisplay();
					// skip the selection page, only one derivation type is available
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							try {
								container.next();
							} catch (Throwable exception) {
								Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
							}
						}
					});
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		final List<WizardNode> wizards = new ArrayList<WizardNode>();
		// Preselection always reads the derivationQuery attribute, whatever attrName is.
		final String derivationQuery = elem.valueOf("@derivationQuery");
		if (elem instanceof IDomainClass) {
			wizards.add(new WizardNode(DomainClassDerivedElementWizard.class,
					"Derived Class", "",
					DERIVATION_QUERY_PREFIX.DERIVED_ENTITY.prefixStringMatch));
			wizards.add(new WizardNode(ManuallyDerivedElementWizard.class,
					"Manually Derived Class", "",
					DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
			wizard.init("Class Derivation",
					"Class Derivation - Step 1 - Choose derivation type",
					wizards, 0, "SelectionWizardPage");
		} else if (elem instanceof IAttribute) {
			// Simple mode restricts attributes to a single choice, the simple imported attribute.
			if (onlySimpleImportedAttribute) {
				wizards.add(new WizardNode(
						SimpleImportedAttributeDerivedElementWizard.class,
						"Simple Imported Attribute", "",
						DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch));
			} else {
			wizards.add(new WizardNode(ConstantDerivedElementWizard.class,
					"Constant Attribute", "",
					DERIVATION_QUERY_PREFIX.CONSTANT_ATTRIBUTE.prefixStringMatch));
			wizards.add(new WizardNode(
					SimpleImportedAttributeDerivedElementWizard.class,
					"Simple Imported Attribute", "",
					DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch));
			wizards.add(new WizardNode(
					ImportedAttributeDerivedElementWizard.class,
					"Complex Imported Attribute", "",
					DERIVATION_QUERY_PREFIX.IMPORTED_ATTRIBUTE.prefixStringMatch));
			wizards.add(new WizardNode(
					SimpleCalculatedAttributeDerivedElementWizard.class,
					"Simple Calculated Attribute", "",
					DERIVATION_QUERY_PREFIX.SIMPLE_CALCULATED_ATTRIBUTE.prefixStringMatch));
			wizards.add(new WizardNode(
					CalculatedAttributeDerivedElementWizard.class,
					"Complex Calculated Attribute", "",
					DERIVATION_QUERY_PREFIX.CALCULATED_ATTRIBUTE.prefixStringMatch));
			wizards.add(new WizardNode(ManuallyDerivedElementWizard.class,
					"Manually Derived Attribute", "",
					DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
			}
			wizard.init("Attribute Derivation",
					"Attribute Derivation  - Step 1 -  Choose derivation type",
					wizards, 0, "SelectionWizardPage");
		} else if (elem instanceof IAssociationRole) {
			wizards.add(new WizardNode(
					ImportedRelationshipDerivedElementWizard.class,
					"Imported Association", "",
					DERIVATION_QUERY_PREFIX.IMPORTED_RELATIONSHIP.prefixStringMatch));
			wizards.add(new WizardNode(
					NewAssociationDerivedElementWizard.class,
					"New Association", "",
					DERIVATION_QUERY_PREFIX.NEW_RELATIONSHIP.prefixStringMatch));
			wizards.add(new WizardNode(ManuallyDerivedElementWizard.class,
					"Manually Derived Association", "",
					DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
			wizard.init("Association Derivation",
					"Association Derivation - Step 1 - Choose derivation type",
					wizards, 0, "SelectionWizardPage");
		} else
			return null;

		// preselect wizard
		for (int i = 0; i < wizards.size(); ++i) {
			WizardNode wzNode = wizards.get(i);
			Object data = wzNode.getData();
			if (data instanceof String) {
				if (derivationQuery.startsWith((String) data)) {
					wizard.preselectWizard(i);
					break;
				}
			}
		}
		return wizard;
	}

	/**
	 * Returns false, blocking the edit, in two cases. For an association role whose inverse role
	 * already has a query, it returns false unless the user confirms the overwrite. For a domain
	 * class it returns false silently when the class has no generalization or is volatile without
	 * being a volatile database.
	 */
	private boolean canContinue(final IWebMLElement elem, final Shell parentShell) {

		if (elem instanceof IAssociationRole) {
			final IAssociationRole role = (IAssociationRole) elem;
			final IAssociationRole invRole = role.getInverseRole();
			final String invQuery = invRole.valueOf("" + '@' + attrName);

			if (!invQuery.equals("")) {
				final MessageDialog dialog = new MessageDialog(parentShell,
						"Warning", null,
						"The derivation query for the inverse association\n"
								+ "has already been defined and will be overridden.\n"
								+ "Continue anyway?", MessageDialog.WARNING,
						new String[] { IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL }, 1);
				if (dialog.open() == MessageDialog.OK) {
					return true;
				}
				return false;
			}
		} else if (elem instanceof IDomainClass) {
			if (((IDomainClass) elem).getGeneralization() == null
					|| (DomainModelHelper.isVolatile(elem) && !DomainModelHelper
							.isVolatileDatabase(elem))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The enabled state follows the same rules as canContinue for domain classes. Volatile
	 * non-database models are disabled, classes need a generalization, and every other model is
	 * enabled.
	 */
	public void refresh(final List<IMFElement> models, final IMFElement model,
			final IMFElement commonParent, final Object data) {
		this.elem = model;
		final boolean isVolatile = DomainModelHelper.isVolatile(model)
				&& !DomainModelHelper.isVolatileDatabase(model);
		if (isVolatile) {
			setEnabled(false);
		} else {
			if (model instanceof IDomainClass) {
				final IDomainClass entity = (IDomainClass) model;
				setEnabled(entity.getGeneralization() != null);
			} else {
				setEnabled(true);
			}
		}

		final Pair<String, String> pair = getUserFriendlyDerivationQuery(model, attrName);
		final String derivationQuery = pair.first;
		final String msg = pair.second;

		// msg is null when the query is blank or valid, which clears any earlier error.
		setErrorStatus(msg);
		String displayQuery = derivationQuery;
		// Abbreviation applies only when the configured width is positive. With width 20, a
		// 30-character query is shown as its first 17 characters plus "...". The clear link still
		// depends on the full query.
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			displayQuery = StringUtils.abbreviate(displayQuery,
					WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		setText(displayQuery);
		final boolean clearEnabled = !derivationQuery.equals("");
		clearLink.setEnabled(clearEnabled);
	}

	/**
	 * ctrl is the Text created by createPropertyControl.
	 */
	public void setText(final String value) {
		((Text) ctrl).setText(value);
	}

	/**
	 * Returns the query to display and an error message, or null if there is none. A null element
	 * gives "". A blank query is returned as read, with no conversion or check. A non-blank query
	 * is converted to its user-friendly form and then validated. A validation message is thrown as
	 * a DerivationException so that it shares the same error path. If the conversion itself fails,
	 * the raw query is kept and the message reads "Invalid derivation query" plus the exception's
	 * message and, when present, its cause.
	 */
	static final Pair<String, String> getUserFriendlyDerivationQuery(final IMFElement elem,
			final String attrName) {
		String derivationQuery = (elem != null) ? elem.valueOf(""
				+ '@' + attrName) : "";
		String msg = null;
		if (StringUtils.isNotBlank(derivationQuery)) {
			try {
		        derivationQuery = DerivationPlugin.getUserFriendlyDerivationQuery(elem);
		        
		        final String extraMsg = DerivedElementsCheck.validateDerivationQuery(elem);
		        if (!Strings.isNullOrEmpty(extraMsg)) {
		        	throw new DerivationException(extraMsg);
		        }
			} catch (DerivationException e) {
				final Throwable cause = e.getCause();
				final String extraMsg = (cause != null) ? ":\n"+cause.getMessage() : "";
				msg = "Invalid derivation query\n" + e.getMessage()+extraMsg;
			}
		}
		return new Pair<String, String>(derivationQuery, msg);
	}

	/**
	 * Value passed to valueChanged: the derivation query together with the attribute type, content
	 * type and blob storage type that go with it.
	 */
	public static class Info {
		private String derivationQuery;
		private String type;
		private String contentType;
		private String blobStorageType;
		
		public Info(String derivationQuery, String type, String contentType, String storageType) {
			this.setDerivationQuery(derivationQuery);
			this.type = type;
		    // derivationQuery must not be null, because indexOf runs on the raw argument. Any
		    // query containing "||" forces the type to the string type, whatever type was passed
		    // in.
		    if (derivationQuery.indexOf("||") != -1) {
		    	this.type = AttributeType.STRING.getName();
		    }
			this.contentType = contentType;
			this.blobStorageType = storageType;
		}
		
		public Info( IAttribute attr ) {
			this( attr.valueOf("@derivationQuery"), 
					attr.valueOf("@type"), attr.valueOf("@contentType"),
					attr.valueOf("@storageType") );
		}
		public String getDerivationQuery() {
			return derivationQuery;
		}
		private void setDerivationQuery(String derivationQuery) {
			// A null query becomes "", and surrounding whitespace is trimmed.
			this.derivationQuery = StringUtils.defaultIfEmpty(derivationQuery, "").trim();
		}
		public String getType() {
			return type;
		}
		public String getContentType() {
			return contentType;
		}
		public String getBlobStorageType() {
			return blobStorageType;
		}
		@Override
		public boolean equals(Object obj) {
			// The cast means that comparing with a non-Info object throws instead of returning
			// false.
			final Info other = (Info) obj;
		    String query1 = StringUtils.defaultIfEmpty(this.getDerivationQuery(), "").trim();
		    String query2 = StringUtils.defaultIfEmpty(other.getDerivationQuery(), "").trim();
		    if (!query1.equals(query2)) {
		      // derivation query is different
		      return false;
		    }
			// Equal queries then require equal type and content type as well.
			return compareTypes((Info)obj);
		}
		
		/**
		 * Treats null and empty as equal after trimming. blobStorageType and the query are not
		 * compared.
		 */
		private boolean compareTypes(Info extraInfo) {
			String type1 = StringUtils.defaultIfEmpty(this.getType(), "").trim();
			String type2 = StringUtils.defaultIfEmpty(extraInfo.getType(), "").trim();
			if (!type1.equals(type2)) {
				// plain type is different
				return false;
			}
			// compare contentType
		    String contentType1 = StringUtils.defaultIfEmpty(this.getContentType(), "").trim();
		    String contentType2 = StringUtils.defaultIfEmpty(extraInfo.getContentType(), "").trim();
		    if (!contentType1.equals(contentType2)) {
		      // content type is different
		      return false;
		    }
			return true;	
		}
		
		@Override
		public String toString() {
			return super.toString() + "derivationQuery='" + derivationQuery
					+ "' type='" + type + "' contentType='" + contentType + "'";
		}

	}

	/**
	 * Index 0 creates the edit link and index 1 the clear link; any other index adds no link.
	 */
	@Override
	protected final ImageHyperlink createImageHyperlink(
			final Composite parent, final MFPropertySection propSection,
			final int index) {
		if (index == 0) {
			final ImageHyperlink editLink = createEditHyperlink(parent,
					propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent e) {
					final Object forcedInput = ((PropertyHyperlink) editLink)
							.getCurrentInput();
					edit(propSection, editLink.getShell(), forcedInput);
				}
			});
			return editLink;
		} else if (index == 1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent e) {
					// Clearing sends an empty query with null types. The type is not forced,
					// because "" contains no "||".
					propSection.valueChanged(id, new Info("", null, null, null), "Clear Derivation Query");
				}
			});
			return clearLink;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		// The text starts empty, and refresh fills it.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Always passes false, so the text stays read-only and changes are made only through the
		// hyperlinks.
		super.setEnabledCtrl(false);
	}
	
	/**
	 * Reads the model stored by the last refresh, using fixed attribute names rather than
	 * attrName.
	 */
	public Object getValue() {
		return new Info(elem.valueOf("@derivationQuery"), elem.valueOf("@type"), 
				elem.valueOf("@contentType"), elem.valueOf("@storageType"));
	}
}
