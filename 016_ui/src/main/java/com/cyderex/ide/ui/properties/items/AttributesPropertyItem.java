/*
 * Edits a model element's attribute that holds a space-separated list of attribute ids, optionally
 * paired with a boolean "all attributes" flag attribute. Info reads the stored tokens, resolves
 * them against the domain class named by the id expression, and builds the dialog list with
 * checked entries first and the rest sorted after them. The hyperlink opens
 * AttributesSelectionDialog. Derived attributes created there are attached to the class at once,
 * then wrapped in AddAttributeCommands on OK or removed again on cancel. On OK the selection is
 * joined back into tokens and written by a command only when it differs from the stored tokens;
 * the checkbox writes the flag, and refresh shows either the all-attributes label or the resolved
 * names.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CheckBox2;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.INavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AddAttributeCommand;
import com.cyderex.ide.ui.commands.SetDerivationQueryCommand;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.ExtraAttributesProvider;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.NavigatedAttributeLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class AttributesPropertyItem extends AbstractMFPropertyItem {
	/**
	 * Name of the model attribute holding the id list; it is read as '@' + attrName and written by
	 * the set-attribute commands.
	 */
	protected final String attrName;

	/**
	 * Null is turned into "" so the equals("") checks work; an empty name means no flag checkbox
	 * and plain SetAttributeCommands.
	 */
	private final String booleanAttrName;
	private final String allAttributesLabel;

	protected final boolean includeDerived;
	protected final boolean includeKeyAttributes;
	/**
	 * Expression placed inside "id(...)" by getDomainClass to find the domain class whose
	 * attributes are offered.
	 */
	private String fDefaultDomainClassIdExpr;
	protected final boolean enabledImportExtraAttributes;
	protected final boolean filterOutNonBindableAttributes;
	/**
	 * Created in createPropertyControl; setEnabledCtrl, refresh and setText dereference it, so
	 * they rely on that method having run first.
	 */
	private CheckBox2 checkBox;

	public AttributesPropertyItem(String labelText, String attrName, String booleanAttrName, String allAttributesLabel, boolean includeDerived, boolean includeKeyAttributes,
			boolean filterOutNonBindableAttributes, String domainClassIdExpr, boolean enabledImportExtraAttributes, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.booleanAttrName = StringUtils.defaultString(booleanAttrName);
		this.allAttributesLabel = StringUtils.defaultString(allAttributesLabel);
		this.includeDerived = includeDerived;
		this.includeKeyAttributes = includeKeyAttributes;
		this.enabledImportExtraAttributes = enabledImportExtraAttributes;
		this.fDefaultDomainClassIdExpr = domainClassIdExpr;
		this.filterOutNonBindableAttributes = filterOutNonBindableAttributes;
	}

	/**
	 * For an expression e the query is "id(e)" evaluated relative to element; the result is cast
	 * to IDomainClass and may be null, which callers treat as nothing to edit.
	 */
	public IDomainClass getDomainClass(IMFElement element) {
		return (IDomainClass) element.selectSingleElement("id(" + fDefaultDomainClassIdExpr + ")");
	}

	/**
	 * Builds the dialog input in one pass in the constructor; with a null domain class all three
	 * lists stay empty.
	 */
	public static class Info {
		public final List<NavigatedAttributeInfo> availableAttributes = new ArrayList<NavigatedAttributeInfo>();
		/**
		 * Resolved infos for the stored tokens, kept in stored order and used as the dialog's
		 * initial checked selection.
		 */
		final List<NavigatedAttributeInfo> checkedAtts = new ArrayList<NavigatedAttributeInfo>();
		/**
		 * Every raw stored token, including ones that fail to resolve or are key attributes, so
		 * the OK handler can tell whether anything changed.
		 */
		final List<String> oldCheckedAttrIds = new ArrayList<String>();

		Info(IWebMLElement elem, String attrName, IDomainClass dClass, boolean includeDerived,
			boolean includeKeyAttributes, boolean filterOutNonBindableAttributes, boolean enabledImportExtraAttributes, 
			boolean enableSorting) {
			NavigatedAttributeLabelProvider labelProvider = new NavigatedAttributeLabelProvider(!enabledImportExtraAttributes, enableSorting);
			if (dClass != null) {
				IMFRootElement rootElem = dClass.getRootElement();
				List<String> checkedIds = Lists.newArrayList();
				// Splitting on ' ' drops empty tokens, so "a  b" yields just a and b.
				String[] tokens = StringUtils.split(elem.valueOf('@' + attrName), ' ');
				CollectionUtils.addAll(checkedIds, tokens);
				Set<String> localCheckedAttrIds = new HashSet<String>();
				for (String checkedId : checkedIds) {
					oldCheckedAttrIds.add(checkedId);
					// A null result means the token does not resolve; it is then skipped for
					// checking but stays in oldCheckedAttrIds.
					NavigatedAttributeInfo navInfo = NavigatedAttributeInfo.getNavigatedAttributeInfo(rootElem, checkedId, dClass, true);
					// When key attributes are excluded, a stored key attribute is dropped as if it
					// did not resolve.
					if (navInfo != null && !includeKeyAttributes) {
						IAttribute attribute = (IAttribute) rootElem.getElementById(navInfo.attributeId);
						if (attribute != null && attribute.isKey()) {
							navInfo = null;
						}
					}
					if (navInfo != null) {
						checkedAtts.add(navInfo);
						Aggregate aggregate = navInfo.getAggregate();
						// Only plain local ids (not imported, no aggregate or SELF) are recorded,
						// so the full list below skips them; imported or aggregated checked
						// entries do not suppress the plain attribute from also being listed
						// unchecked.
						if (!navInfo.isImported() && (aggregate == null || aggregate == Aggregate.SELF)) {
							localCheckedAttrIds.add(navInfo.attributeId);
						}
					}
				}
				List<NavigatedAttributeInfo> uncheckedAtts = new ArrayList<NavigatedAttributeInfo>();
				// Only NavigatedAttributeInfo children of the container are used; the same
				// key-attribute filter as above is applied.
				for (INavigatedAttributeInfo info : NavigatedAttributeInfo.getNavigatedAttributeInfoContainer(dClass, includeDerived, enabledImportExtraAttributes, false, filterOutNonBindableAttributes).getChildren()) {
					if (info instanceof NavigatedAttributeInfo) {
						NavigatedAttributeInfo navInfo=(NavigatedAttributeInfo)info;
						if (navInfo!=null && !includeKeyAttributes) {
							IAttribute attribute=(IAttribute)rootElem.getElementById(navInfo.attributeId);
							if (attribute!=null && attribute.isKey()) {
								navInfo = null;
							}
						}
						if (navInfo != null) {
							if (!localCheckedAttrIds.contains(navInfo.attributeId)) {
								uncheckedAtts.add(navInfo);
							}
						}
					}
				}
				// Only the unchecked part is sorted, with the label provider's comparator; checked
				// entries keep stored order and come first.
				Collections.sort(uncheckedAtts, labelProvider.internalComparator);
				availableAttributes.addAll(checkedAtts);
				availableAttributes.addAll(uncheckedAtts);
			}

		}
	}

	/**
	 * With sort set, the whole list is re-sorted in natural order, which undoes the checked-first
	 * arrangement built by Info.
	 */
	public static final Info getInfo(IWebMLElement elem, String attrName, IDomainClass dClass, boolean includeDerived, boolean includeKeyAttributes, boolean filterOutNonBindableAttributes, boolean enabledImportExtraAttributes, boolean sort,
		boolean enableSorting) {
		Info info=new Info(elem, attrName, dClass, includeDerived, includeKeyAttributes, filterOutNonBindableAttributes, enabledImportExtraAttributes, enableSorting);
		if(sort) {
			sortNavigatedAttributeInfos(info.availableAttributes);
		}
		return info;
	}
	
	/**
	 * Hook for subclasses to build a different Info; the hyperlink calls it with sort false.
	 */
	protected Info computeInfo(IWebMLElement elem, String attrName, IDomainClass dClass, boolean includeDerived, boolean includeKeyAttributes, boolean filterOutNonBindableAttributes, boolean enabledImportExtraAttributes, boolean sort, boolean enableSorting) {
		return getInfo(elem, attrName, dClass, includeDerived, includeKeyAttributes, filterOutNonBindableAttributes, enabledImportExtraAttributes, sort, enableSorting);
	}
	

	public static final void sortNavigatedAttributeInfos(List<NavigatedAttributeInfo> attributes) {
		Collections.sort(attributes, new Comparator<NavigatedAttributeInfo>() {
			public int compare(NavigatedAttributeInfo attr1, NavigatedAttributeInfo attr2) {
				return AttributesSelectionDialog.compareNaturalNavigatedAttributeOrder(attr1, attr2);
			}
		});
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only the first external editor slot gets the select link; every other index gets no
		// link.
		if (index != 0) {
			return null;
		}
		ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
				// Nothing opens without a single model that is attached to a root element.
				if (elem == null || elem.getRootElement() == null) {
					return;
				}
				IDomainClass dClass = getDomainClass(elem);
				if (dClass == null) {
					return;
				}
				Info info = computeInfo(elem, AttributesPropertyItem.this.attrName, dClass, includeDerived, includeKeyAttributes, filterOutNonBindableAttributes, enabledImportExtraAttributes, false, supportSortingButtons());
				List<NavigatedAttributeInfo> dialogInput = info.availableAttributes;
				List<NavigatedAttributeInfo> checkedAtts = info.checkedAtts;
				final List<String> oldCheckedAttrIds = info.oldCheckedAttrIds;
				/**
				 * checks whether the attribute belongs to the system package
				 * or is assigned to another project.
				 * In this case, derivation queries must be disabled.
				 */
				IFile modelFile = MFPlugin.getDefault().getFile(elem.getRootElement());
				IProject project = modelFile != null ? modelFile.getProject() : null;
				// On projects with this nature the derive button is not offered and the extra
				// attributes provider is built with its last flag false.
				boolean isMobile=ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature");
				// A volatile class that is not a volatile database gets neither the extra
				// attributes provider nor the derive button.
				final boolean isVolatile = DomainModelHelper.isVolatile(dClass) && !DomainModelHelper.isVolatileDatabase(dClass);
				final ExtraAttributesProvider extraAttributesProvider = 
					(enabledImportExtraAttributes && !isVolatile) ?
						new ExtraAttributesProvider(dClass,
						includeDerived,filterOutNonBindableAttributes, true, supportSortingButtons(), !isMobile) : null;
				/**
				 * The following holds (at least the) attributes that were derived
				 * through this selection dialog.
				 */
				final List<IAttribute> createdDerivedAttributes = new ArrayList<IAttribute>();
				// Stays null, which gives the dialog no class to derive into, unless derivation is
				// supported and the class belongs to this project and is not part of the system
				// model.
				IDomainClass dClassOfAttributesToDerive=null;
				if(supportDeriveButton() && !isVolatile && !isMobile) {
					dClassOfAttributesToDerive=dClass;
					if(dClassOfAttributesToDerive!=null && EnterpriseCore.belongsToOtherProject(dClassOfAttributesToDerive)) {
						dClassOfAttributesToDerive=null;
					}
					if(dClassOfAttributesToDerive!=null && DomainModelHelper.isSystemModelPart(dClassOfAttributesToDerive)) {
						dClassOfAttributesToDerive=null;
					}
				}
				AttributesSelectionDialog selDialog = new AttributesSelectionDialog(editLink.getShell(), dialogInput, extraAttributesProvider, dClassOfAttributesToDerive, supportSortingButtons()) {
					// The attribute returned here is already a child of the class; recording it
					// lets OK wrap it in a command and cancel remove it. The list is then
					// re-sorted in natural order, reset as input, and the new entry checked and
					// selected.
					protected final void runDeriveAttributeButton(IDomainClass entityOfAttributesToDerive, List<NavigatedAttributeInfo> dialogInput) {
						IAttribute attr = AttributesPropertyItem.doRunDeriveAttributeButton(entityOfAttributesToDerive, dialogInput, getShell());
						if (attr == null) {
							return;
						}

						Assert.isTrue(attr != null && !createdDerivedAttributes.contains(attr));
						createdDerivedAttributes.add(attr);
						NavigatedAttributeInfo newAttributeInfo = new NavigatedAttributeInfo(attr, false);
						dialogInput.add(newAttributeInfo);
						AttributesPropertyItem.sortNavigatedAttributeInfos(dialogInput);
						setInputElements(dialogInput);
						getViewer().setChecked(newAttributeInfo, true);
						getViewer().setSelection(new StructuredSelection(newAttributeInfo), true);
					}
				};
				selDialog.setHelpContextId("com.cyderex.ide.ui.AttributesPropertyItemDialog");
				selDialog.setInitialElementSelections(checkedAtts);
				selDialog.setTitle(getLabelText() + " Selection");
				selDialog.setDescription("Choose attributes for '" + WebMLElementLabelProvider.INSTANCE.getText(dClass) + "':");
				MFEditorHelper.workaroundBug8205(selDialog);
				if (selDialog.open() == Window.OK) {
					// Groups the attribute additions and the list change so they are applied as
					// one change.
					CompoundCommand compCmd = new CompoundCommand("Change " + getLabelText());
					if (!createdDerivedAttributes.isEmpty()) {
						for (final IAttribute addedAttr: createdDerivedAttributes) {
							// preExecute hands the command the attribute instance created in the
							// dialog, so the command works with that object rather than a new one.
							compCmd.add(new AddAttributeCommand(dClass) {
								protected void preExecute() {
									super.preExecute();
									setNewAttribute(addedAttr);
								}
							});
						}
					}
					Object[] newCheckedAtts = selDialog.getResult();
					// Without sorting buttons the result is sorted by id string for a stable
					// order; with them the order chosen in the dialog is kept.
					if(!supportSortingButtons()) {
						List<Object> list=Lists.newArrayList(newCheckedAtts);
						Collections.sort(list, new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								NavigatedAttributeInfo n1=(NavigatedAttributeInfo)o1;
								NavigatedAttributeInfo n2=(NavigatedAttributeInfo)o2;
								return n1.getId().compareTo(n2.getId());
							}
						});
						newCheckedAtts=list.toArray(new Object[] {});
					}
					List<String> newCheckedAttrIds = new ArrayList<String>();
					Set<String> addedTokens=new HashSet<String>();
					// With aggregate value v and id a1 the token becomes "v(a1)"; without an
					// aggregate it is just "a1". A second occurrence of a token leaves the builder
					// empty, so an empty entry is added.
					for (int i = 0; i < newCheckedAtts.length; i++) {
						NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) newCheckedAtts[i];
						StringBuilder sb = new StringBuilder();
						Aggregate aggregate = navigatedAttributeInfo.getAggregate();
						String aggregateValue = aggregate != null ? aggregate.value : "";
						String token = navigatedAttributeInfo.getId();
						if (!StringUtils.isBlank(aggregateValue)) {
							token = aggregateValue + '(' + token + ')';
						}
						if(!addedTokens.contains(token)) {
							sb.append(token);
							addedTokens.add(token);
						}
						newCheckedAttrIds.add(sb.toString());
					}
					// List equality is order-sensitive, so a reorder alone counts as a change, and
					// so does dropping a token that never resolved.
					if (!newCheckedAttrIds.equals(oldCheckedAttrIds)) {
						Command cmd = null;
						// With a flag attribute, the pair command sets the list on attrName and
						// passes null as the value for booleanAttrName.
						if (!booleanAttrName.equals("")) {
							cmd = new SetAttributePairCommand(elem,
									attrName,
									booleanAttrName,
									StringUtils.join(newCheckedAttrIds.iterator(), ' '),
									null,
									elem.getModelId(),
									propSection.getEditPartViewer());
						} else {
							cmd = new SetAttributeCommand(elem,
									attrName,
									StringUtils.join(newCheckedAttrIds.iterator(), ' '),
									elem.getModelId(),
									propSection.getEditPartViewer());
						}
						compCmd.add(cmd);
					}
					// The compound is empty, and nothing is posted, when no attribute was derived
					// and the list is unchanged.
					if (!compCmd.isEmpty()) {
						propSection.valueChanged(attrName, compCmd, compCmd.getLabel());
					}
				} else {
					// Cancel detaches every attribute the derive button attached; each removal has
					// its own try so one failure does not stop the rest, and errors are only
					// logged.
					try {
						for (IAttribute attrToRemove : createdDerivedAttributes) {
							try {
								MFElement parent = (MFElement)attrToRemove.getParentDomainClass();
								assert parent != null;
								parent.removeChild(attrToRemove);
							} catch (Throwable exception) {
								Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
							}
						}
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			}
		});
		return editLink;
	}

	/**
	 * Subclass hook; the result is passed to the dialog, the extra provider and Info, and false
	 * makes OK sort the result by id.
	 */
	protected boolean supportSortingButtons() {
		return true;
	}

	/**
	 * Subclass hook; false leaves dClassOfAttributesToDerive null for the dialog.
	 */
	protected boolean supportDeriveButton() {
		return true;
	}

	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		// The checkbox exists only when a flag attribute is configured; the text part is always
		// disabled, so the list changes only through the hyperlink dialog.
		boolean needCheckBox = !booleanAttrName.equals("");
		checkBox = CheckBox2.createCheckBox2(parent, propSection.getWidgetFactory(), needCheckBox);
		if (needCheckBox) {
			SelectionListener checkboxListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					Command cmd = null;
					boolean newFlagValue = Boolean.valueOf(checkBox.getCheckbox().getSelection());
					IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
					if (elem == null) {
						return;
					}
					// Checking sets the flag to "true" and passes null for attrName in the same
					// pair command; unchecking only clears the flag and leaves the list as stored.
					if (newFlagValue) {
						cmd = new SetAttributePairCommand(elem,
								booleanAttrName,
								attrName,
								"true",
								null,
								elem.getModelId(),
								propSection.getEditPartViewer());
					} else {
						cmd = new SetAttributeCommand(elem,
								booleanAttrName,
								null,
								elem.getModelId(),
								propSection.getEditPartViewer());
					}
					// The change is reported under attrName even though the flag attribute is what
					// changes.
					propSection.valueChanged(attrName, cmd, "Change " + getLabelText());
				}
			};
			checkBox.getCheckbox().addSelectionListener(checkboxListener);
		}
		checkBox.getText().setEnabled(false);
		return checkBox;
	}

	public final CheckBox2 getCheckBox() {
		return checkBox;
	}

	protected void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(ctrlEditable);
		// getCheckbox is null when CheckBox2 was created without a checkbox, that is when no flag
		// attribute is configured.
		if (checkBox.getCheckbox() != null) {
			checkBox.getCheckbox().setEnabled(ctrlEditable);
		}
	}

	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		String txt = "";
		// The flag counts as set only for the exact string "true"; then the configured
		// all-attributes label is shown instead of the list.
		boolean allAttributes = !booleanAttrName.equals("") && model != null && "true".equals(model.valueOf('@' + booleanAttrName));
		if (allAttributes) {
			txt = StringUtils.defaultIfEmpty(allAttributesLabel, "");
		} else if (model != null) {
			// Stored ids are turned into display text through the label provider; a null model
			// leaves the text empty.
			txt = WebMLElementLabelProvider.INSTANCE.getIdRefsValueAsText(model.getRootElement(), model.valueOf('@' + attrName), null, true);
		}
		setText(txt, allAttributes);
	}

	private void setText(String s, boolean checked) {
		if (checkBox.getCheckbox() != null) {
			checkBox.getCheckbox().setSelection(checked);
		}
		checkBox.getText().setText(s);
	}

	/**
	 * Creates a new attribute, asks for its name with the default name prefilled, attaches it to
	 * the class and runs the derivation dialog on it. The attribute is kept and returned only when
	 * derivation yields a command that executes; on cancel of either dialog, no command, or an
	 * exception, null is returned and an attached attribute is removed again.
	 */
	protected final static IAttribute doRunDeriveAttributeButton(IDomainClass dClassOfAttributesToDerive, List<NavigatedAttributeInfo> dialogInput, Shell shell) {
		IAttribute attr = AddAttributeCommand.createNewAttribute(dClassOfAttributesToDerive, false);
		// A null validator accepts any name; a null result is stored as "" by the next line.
		InputDialog inputDialog = new InputDialog(shell, "Add Derived Attribute", "Name:", attr.valueOf("@name"), null);
		if (inputDialog.open() != Window.OK) {
			return null;
		}
		((MFElement)attr).setAttribute("name", StringUtils.defaultString(inputDialog.getValue()));
		boolean removeAttr = true;
		try {
			((MFElement) dClassOfAttributesToDerive).addChild(attr, null);
			Command derivationCmd = deriveNow(attr, shell);
			if (derivationCmd != null) {
				derivationCmd.execute();
				removeAttr = false;
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return attr;
		} finally {
			if (removeAttr) {
				try {
					((MFElement) dClassOfAttributesToDerive).removeChild(attr);
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
				return null;
			}
		}
		return attr;
	}

	/**
	 * Returns null when DerivationPropertyItem.derive yields no info; otherwise wraps that info in
	 * a SetDerivationQueryCommand built with a null viewer, which the caller executes directly.
	 */
	private final static Command deriveNow(IAttribute attr, Shell shell) {
		DerivationPropertyItem.Info newInfo = DerivationPropertyItem.derive(attr, "derivationQuery", shell, true);
		if (newInfo == null) {
			return null;
		}
		return new SetDerivationQueryCommand(attr, newInfo, attr.getModelId(), null);
	}
}
