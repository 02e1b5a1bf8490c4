/*
 * Edits an attribute naming an XSD type, chosen in a schema type dialog. The disabled text shows
 * the value through computeText; the edit link (index 0) runs browse under a busy cursor, and the
 * clear link (index 1) empties the attribute. browse evaluates schemaExpr on the model and calls
 * chooseXSDType, which loads a schema collection from an XSD provider whose id matches the path or
 * else from a project file, opens a list or tree dialog with the optional filter and returns the
 * chosen type's string or null. XsdObjectTypeFilter accepts schema objects whose XsdObjectType is
 * in a given set.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.ide.xsd.ui.dialogs.XsdTypeChooser;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class XSDTypePropertyItem extends AbstractMFPropertyItem {

	
	/**
	 * A null or empty set accepts every object; the innerType and schemas arguments do not affect
	 * the result.
	 */
	public static final class XsdObjectTypeFilter implements XsdTypeChooser.IXsdFilter {
		private Set<XsdObjectType> types;

		public XsdObjectTypeFilter(Set<XsdObjectType> types) {
			this.types = types;
		}

		public boolean accept(XmlSchemaObject obj, boolean innerType, XmlSchemaCollection schemas) {
			return types==null || types.isEmpty() || types.contains(XsdObjectType.get(obj));
		}
	}

	/**
	 * Attribute name without the "@".
	 */
	private final String attrName;

	/**
	 * Expression evaluated on the model to get a provider id or schema path; when blank, no schema
	 * collection is loaded.
	 */
	public final String schemaExpr;

	private ImageHyperlink clearLink;

	/**
	 * Null until setFilter is called, and passed to the dialog as is.
	 */
	private XsdTypeChooser.IXsdFilter filter;

	/**
	 * Defaults to false, which selects the list dialog.
	 */
	private boolean useTreeSelectionDialog;

	public XSDTypePropertyItem(String attrName, String labelText,
			String schemaExpr, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.schemaExpr = schemaExpr;
	}

	public void setFilter(XsdTypeChooser.IXsdFilter filter) {
		this.filter = filter;
	}

	public XsdTypeChooser.IXsdFilter getFilter() {
		return filter;
	}

	public void setUseTreeSelectionDialog(boolean useTreeSelectionDialog) {
		this.useTreeSelectionDialog = useTreeSelectionDialog;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "");
		// Disabled from creation, and setEnabledCtrl keeps it so.
		text.setEnabled(false);
		return text;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(false);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Index 1 is the clear link and index 0 the edit link; other indexes get none.
		if (index == 1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		if (index == 0) {
			ImageHyperlink editLink = createEditHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					browse(propSection);
				}
			});
			return editLink;
		}
		return null;
	}

	private void browse(final MFPropertySection propSection) {
		// BusyIndicator.showWhile runs the runnable synchronously on the display thread, with a
		// busy cursor shown until the chooser closes.
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			
			@Override
			public void run() {
				try {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					String currentValue = model.valueOf("@"+attrName);
					// A blank schemaExpr yields a null path, so chooseXSDType opens the dialog
					// with no schema collection.
					String schemaFilePath = !StringUtils.isBlank(schemaExpr) ? model.valueOf(schemaExpr) : null;
					String xsdType = chooseXSDType(model.getRootElement(), schemaFilePath, currentValue, "com.cyderex.ide.ui.XSDTypePropertyItemDialog", useTreeSelectionDialog, filter);
					
					if (xsdType != null) {
						// A null result means cancel, no selection or an error already reported by
						// chooseXSDType, so nothing changes.
						propSection.valueChanged(attrName, xsdType.toString(),  "Change "+getLabelText());
					}
				} catch (Throwable e) {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "XSD Types Problem", "Unable to compute the XSD available types", e);
				}
			}
		});
	}

	/**
	 * Overload that always uses the list dialog.
	 */
	public static final String chooseXSDType(IMFRootElement rootElement, String schemaFilePath, String currentValue, String helpContextId,
			XsdTypeChooser.IXsdFilter filter) {
		return chooseXSDType(rootElement, schemaFilePath, currentValue, helpContextId, false, filter);
	}

	public static final String chooseXSDType(IMFRootElement rootElement, String schemaFilePath, String currentValue, String helpContextId,
			boolean treeSelectionDialog, XsdTypeChooser.IXsdFilter filter) {
		try {
			XmlSchemaCollection schemaCollection = null;
			if (!StringUtils.isBlank(schemaFilePath)) {
				// The path is first tried as the id of an element in the model.
				IXsdProvider xsdProvider = (IXsdProvider) rootElement
						.getElementById(schemaFilePath);
				if (xsdProvider != null) {
					schemaCollection = XsdProviderHelper
							.getSchemaCollection(xsdProvider);
				} else {
					// not a provider id: treat it as a project-relative schema file path
					IProject project = MFPlugin.getDefault().getFile(rootElement).getProject();
					schemaCollection = XsdProviderHelper.getSchemaCollection(
							rootElement, project.getFile(schemaFilePath));
				}
			}
			SelectionStatusDialog dialog = null;
			if (treeSelectionDialog) {
				dialog = XsdTypeChooser.createTreeDialog(schemaCollection,
					currentValue, helpContextId, filter);
			} else {
				dialog = XsdTypeChooser.createListDialog(schemaCollection,
					currentValue, helpContextId, filter);
			}
			// Cancel returns null without a value.
			if (dialog.open() != Window.OK) {
				return null;
			}
			Object xsdType = dialog.getFirstResult();
			if (xsdType == null) {
				return null;
			}
			return xsdType.toString();
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"XSD Types Problem",
					"Unable to compute the XSD available types", e);
		}
		return null;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object d) {
		// With no model the text is emptied through computeText("").
		String value=model!=null?model.valueOf("@"+attrName):"";
		((Text) ctrl).setText(computeText(value));
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// The clear link is enabled only while the item is editable and the text is not empty.
		final boolean clearEnabled = btnEditable && !((Text) ctrl).getText().equals("");
		if (clearLink != null) {
			clearLink.setEnabled(clearEnabled);
		}
	}

	/**
	 * Null becomes ""; two spaces go before the first "[" only if it is not the first character,
	 * e.g. "Order[1]" becomes "Order  [1]" while "[x]" is unchanged.
	 */
	public static final String computeText(String value) {
		value = Strings.nullToEmpty(value);
		int index = value.indexOf("[");
		if (index > 0) {
			value = value.substring(0, index) + "  " + value.substring(index);
		}
		return value;
	}

}
