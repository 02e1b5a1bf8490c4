/*
 * A boolean property item switches a layout component between automatic and manual listing of one
 * kind of part, chosen by the LayoutComponentPartType given at construction. A browse hyperlink
 * opens a checked-list dialog for picking which element ids are shown. Toggling goes through
 * applyChanges, and the link path goes showElementSelectionDialog, then chooseNewIds, with
 * TypeLabelProvider rendering the ids. Both paths end in one SetManualLayoutElementsCommand handed
 * to the property section under the same description. The type field supplies every attribute
 * name, the element query, the labels and the fallback images.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.units.SetManualLayoutElementsCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ManualLayoutElementsPropertyItem extends
		NewBooleanPropertyItem {
	/**
	 * Supplies the manual, order and reference attribute names, the child element name and the
	 * label text used throughout the item.
	 */
	protected final LayoutComponentPartType type;
	private String cmdDescr;
	private String label;
	


	public ManualLayoutElementsPropertyItem(LayoutComponentPartType type, int externalEditorsCount,IClipboardAttributeDescriptor attributeDescriptor
			) {
		super(type.manualAttributeName, attributeDescriptor.getLabel(),
				externalEditorsCount, "Automatic", "Manual", "Unknown");
		this.type = type;
		// Both strings come from the type label; a label of "Field" gives the description "Change
		// Manual Fields" and the dialog label "Fields".
		cmdDescr = "Change Manual " + type.label + "s";
		label = type.label + 's';
	}

	@Override
	protected boolean isNegative() {
		return true;
	}

	
	/**
	 * Does nothing when the section has no single model, and sends a command only when the user
	 * confirms a list that differs from the current one; that command always sets manual mode to
	 * true.
	 */
	private final void showElementSelectionDialog(Shell shell,
			MFPropertySection propSection) {
		ILayoutComponent layoutUnit = (ILayoutComponent) propSection
				.getSingleModel();
		if (layoutUnit == null) {
			return;
		}
		// Throws NullPointerException when the model's project has no supported components project
		// type, so the dialog is never opened in that case.
		ComponentsProjectType componentsProjectType = Preconditions
				.checkNotNull(ComponentsProjectType
						.getSupportedType(MFPlugin.getDefault().getFile(layoutUnit.getRootElement()).getProject()));

		List<String> availableIds = new ArrayList<String>();
		// If the lookup throws, nothing is added, and the dialog then offers only the current ids
		// still present in this empty list, which is none.
		try {
			availableIds.addAll(type.getAvailableElementsIds(layoutUnit,
					componentsProjectType));
		} catch (Throwable e) {
			// Ignore
		}

		List<String> dialogInput = new ArrayList<String>();
		List<String> currentIds = new ArrayList<String>();
		// In manual mode, current ids that are still available come first in stored order, then
		// the remaining available ids follow. Current ids that are no longer available stay
		// preselected but are not offered. For example, current [a, c] and available [b, a] give
		// input [a, b] with preselection [a, c].
		if ("true".equals(layoutUnit.valueOf("@" + type.manualAttributeName))) {
			currentIds.addAll(getCurrentElementIds(layoutUnit));
			for (String id : currentIds) {
				if (availableIds.remove(id)) {
					dialogInput.add(id);
				}
			}
			for (String id : availableIds) {
				dialogInput.add(id);
			}
		} else {
			// In automatic mode every available id is offered and preselected.
			currentIds.addAll(availableIds);
			dialogInput.addAll(availableIds);
		}

		List<String> choosenNewIds = chooseNewIds(shell, dialogInput,
				currentIds, new TypeLabelProvider(layoutUnit),
				layoutUnit.getRootElement());
		// List.equals compares order as well, so the same ids in a different order still produce a
		// command.
		if (choosenNewIds != null && !choosenNewIds.equals(currentIds)) {
			propSection.valueChanged("",	new SetManualLayoutElementsCommand(layoutUnit, type, choosenNewIds, true),cmdDescr);
		}
	}

	/**
	 * Returns null when the dialog is cancelled, and otherwise a list of the selected elements as
	 * strings with null entries skipped. That list may be empty.
	 */
	protected List<String> chooseNewIds(Shell shell, List<String> dialogInput,
			List<String> currentIds, TypeLabelProvider labelProvider,
			IMFRootElement rootElem) {
		CheckedListSelectionDialog<String> selDialog = new CheckedListSelectionDialog<String>(
				shell, dialogInput, true);

		selDialog
				.setHelpContextId("com.cyderex.ide.ui.ManualLayoutPropertyItemDialog");
		selDialog.setInitialElementSelections(currentIds);
		IViewComponent refElem = labelProvider.layoutComponent
				.getReferenceElement();
		selDialog.setLabelProvider(labelProvider);
		selDialog.setTitle("Shown " + label + " Selection");
		selDialog.setDescription("Choose shown " + label.toLowerCase() + " for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(refElem) + "':");

		if (selDialog.open() == Window.OK) {
			Object[] objs = selDialog.getResult();
			List<String> res = new ArrayList<String>();
			if (objs != null) {
				for (Object obj : objs) {
					if (obj != null) {
						res.add(obj.toString());
					}
				}
				return res;
			}
			return res;
		}
		return null;
	}

	/**
	 * Merges the space-separated order attribute with the reference ids of matching child
	 * elements, keeping the order-attribute ids first and skipping duplicates. For example, order
	 * "a b" plus children referencing b and c gives [a, b, c].
	 */
	private List<String> getCurrentElementIds(ILayoutComponent unit) {
		List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils
				.split(unit.valueOf("@" + type.orderAttributeName), ' ')));
		String attrXPath = '@' + type.referenceAttributeName;
		List<? extends IMFElement> elems = unit
				.selectElements(type.elementQualifiedName);
		for (IMFElement elem : elems) {
			String id = elem.valueOf(attrXPath);
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Labels ids by resolving them in the layout component and delegating to the shared element
	 * label provider. Ids that do not resolve fall back to a per-type image and to shortened text.
	 */
	protected final class TypeLabelProvider extends LabelProvider {
		protected ILayoutComponent layoutComponent;

		public TypeLabelProvider(ILayoutComponent layoutComponent) {
			this.layoutComponent = layoutComponent;
		}

		@Override
		public Image getImage(Object element) {
			String id = (String) element;
			IMFElement refElem = layoutComponent.getElementById(id);
			if (refElem != null) {
				return WebMLElementLabelProvider.INSTANCE.getImage(refElem);
			}

			if (type == LayoutComponentPartType.ATRIBUTE) {
				return WebMLImages.LAYOUT_ATTRIBUTE.get();
			}
			if (type == LayoutComponentPartType.FIELD) {
				return WebMLImages.LAYOUT_FIELD.get();
			}
			if (type == LayoutComponentPartType.EVENT) {
				return WebMLImages.LAYOUT_EVENT.get();
			}
			// Only the attribute, field and event part types have a fallback image, so any other
			// type fails here for an unresolved id.
			throw new RuntimeException("Unexpected type " + type);
		}

		@Override
		public String getText(Object element) {
			String id = (String) element;
			IMFElement refElem = layoutComponent.getElementById(id);
			if (refElem != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(refElem);
			}

			// Shows the part after the last path separator. When the separator is absent or the id
			// ends with it, the result is empty and the whole id is shown instead.
			return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(id,Constants.ID_SEPARATOR_PATH),id);
		}
	}

	final protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only slot 0 gets a link; every other slot returns null.
		if (index != 0) {
			return null;
		}
		ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				showElementSelectionDialog(editLink.getShell(), propSection);
			}
		});
		return editLink;

	}
	
	/**
	 * Switching to manual sends an empty id list. Switching to automatic sends the available ids,
	 * and that list stays empty if the lookup throws.
	 */
	@Override
	protected void applyChanges(boolean newValue,
			MFPropertySection propSection) {
		boolean manualFlg = newValue;
		ILayoutComponent layoutUnit = (ILayoutComponent) propSection
		.getSingleModel();
		if (layoutUnit == null) {
			return;
		}
		List<String> availableIds = new ArrayList<String>();
		if (!manualFlg) {
			ComponentsProjectType componentsProjectType = Preconditions
			.checkNotNull(ComponentsProjectType
					.getSupportedType(MFPlugin.getDefault().getFile(layoutUnit.getRootElement()).getProject()));
			try {
				availableIds = type.getAvailableElementsIds(layoutUnit,
						componentsProjectType);
			} catch (Throwable e) {
				// Ignore
			}
		}

		propSection.valueChanged("", new SetManualLayoutElementsCommand(layoutUnit, type, availableIds, manualFlg), cmdDescr);
	}

}
