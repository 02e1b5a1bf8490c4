/*
 * Builds Eclipse dialogs for picking an XSD type, either as a flat two-column list or as a
 * navigable tree. Both read the top-level objects of an XmlSchemaCollection and keep those that
 * XsdObjectType recognises, that have a QName and that pass the optional IXsdFilter. Each kept
 * object is wrapped as an Item. The tree dialog also walks complex types, complex-content
 * extensions and model groups to expose nested elements, linking each Item to its parent. A
 * current value string is parsed to preselect the matching item, and Item equality rests on the
 * path string built from those parent links.
 */
package com.cyderex.ide.xsd.ui.dialogs;

import com.google.common.base.Joiner;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class XsdTypeChooser {

	/**
	 * With a null collection the list holds every XsdBaseType as a simple type instead of schema
	 * contents; currentValue must be non-null because indexOf is called on it.
	 */
	public static SelectionStatusDialog createListDialog(
			XmlSchemaCollection schemas, String currentValue, String helpContextId,
			IXsdFilter filter) throws Throwable {

		List<Item> items = new ArrayList<Item>();
		if (schemas != null) {
			for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
				for (Iterator<?> iterator = xmlSchema.getItems().getIterator(); iterator
						.hasNext();) {
					XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
					XsdObjectType objecType = XsdObjectType.get(obj);
					if (objecType != null) {
						QName qName = XsdHelper.getQName(obj);
						if (qName != null
								&& (filter == null || filter.accept(obj,
										false, schemas))) {
							items.add(new Item(obj, qName, objecType, null));
						}
					}
				}
			}
		} else {
			for (XsdBaseType baseType : XsdBaseType.values()) {
				items.add(new Item(null, baseType.qName,
						XsdObjectType.SIMPLE_TYPE, null));
			}
		}
		// Sorting uses Item.compareTo, which orders by display label ignoring case.
		Collections.sort(items);
		Item currentItem = null;
		String qName = "";
		String type = XsdObjectType.SIMPLE_TYPE.name;
		// The value is split at its first "[" only when that is not the first character: "a:b [x]"
		// gives qName "a:b" and type "[x]". Any other value is taken whole as the qName, with the
		// simple type's name kept as the type.
		int index = currentValue.indexOf("[");
		if (index > 0) {
			qName = currentValue.substring(0, index).trim();
			type = currentValue.substring(index).trim();
		} else {
			qName = currentValue;
		}
		// QName.toString gives the "{namespace}local" form, so qName must be written that way to
		// match; the first match wins, and with none currentItem stays null.
		for (Item xsdType : items) {
			if (xsdType.qName.toString().equals(qName)
					&& xsdType.type.suffix.equals(type)) {
				currentItem = xsdType;
				break;
			}
		}
		String title = "XSD Type Selection";
		String descr = "Choose an XSD type:";
		ListSelectionDialog dialog = new ListSelectionDialog(
				Workbenches.getActiveShell(), items, true);
		dialog.setColumnHeaders(new String[] { "Local Name", "Namespace URI" });
		dialog.setColumnCount(2);
		ITableLabelProvider labelProvider = new TableLabelProvider();
		dialog.setTitle(title);
		dialog.setDescription(descr);
		// The array may hold a single null when nothing matched the current value.
		dialog.setInitialSelections(new Object[] { currentItem });
		dialog.setLabelProvider(labelProvider);
		dialog.setHelpContextId(helpContextId);
		return dialog;
	}

	/**
	 * XsdMapping.getQNames turns currentValue into a path of QNames. Each segment is looked up
	 * among the children of the previous match, starting from the collection, so initialSelection
	 * ends up holding the chain from root to deepest match.
	 */
	public static SelectionStatusDialog createTreeDialog(
			XmlSchemaCollection schemas, String currentValue, String helpContextId,
			IXsdFilter filter) throws Throwable {

		String title = "XSD Type Selection";
		String descr = "Choose an XSD type:";
		XSDTreeContentProvider contentProvider = new XSDTreeContentProvider(
				schemas, filter);
		List<Object> initialSelection = new ArrayList<Object>();
		List<QName> qNames = XsdMapping.getQNames(currentValue);
		Object parent = schemas;
		for (QName qName : qNames) {
			// A null collection stops the walk before getChildren would dereference it, leaving
			// nothing preselected.
			if (parent == null)
				break;
			Item[] children = contentProvider.getChildren(parent);
			if (children != null) {
				int i = 0;
				for (; i < children.length; i++) {
					if (qName.equals(children[i].qName)) {
						parent = children[i];
						initialSelection.add(parent);
						break;
					}
				}
				// no child matches this path segment
				if (i == children.length) {
					// A single unmatched segment discards all earlier matches, so a partly valid
					// path preselects nothing rather than an ancestor.
					initialSelection.clear();
					break;
				}
			}
		}
		// Icons follow the item's XsdObjectType, and text comes from Item.getLabel, so tree rows
		// show prefixes, namespaces and occurrence ranges.
		LabelProvider labelProvider = new LabelProvider() {
			public Image getImage(Object element) {
				if (element instanceof Item) {
					Item xsdType = (Item) element;
					if (xsdType.type == XsdObjectType.ELEMENT) {
						return XsdImages.get(XsdImages.Key.XSD_ELEMENT);
					} else if (xsdType.type == XsdObjectType.COMPLEX_TYPE) {
						return XsdImages.get(XsdImages.Key.XSD_COMPLEX_TYPE);
					} else if (xsdType.type == XsdObjectType.SIMPLE_TYPE) {
						return XsdImages.get(XsdImages.Key.XSD_SIMPLE_TYPE);
					}
				}
				return super.getImage(element);
			}

			public String getText(Object element) {
				if (element instanceof Item) {
					return ((Item) element).getLabel();
				}
				return super.getText(element);
			}
		};
		NavigateTreeSelectionDialog dialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), title, descr, labelProvider,
				contentProvider, schemas, initialSelection, false);
		dialog.setHelpContextId(helpContextId);
		return dialog;
	}

	/**
	 * Node shared by both dialogs: object is null for base types in the list dialog, and parent is
	 * null for every top-level item.
	 */
	private static class Item implements Comparable<Item> {
		public final QName qName;
		public final XsdObjectType type;
		public final XmlSchemaObject object;
		private final Item parent;

		private Item(XmlSchemaObject object, QName qName, XsdObjectType type,
				Item parent) {
			this.qName = qName;
			this.type = type;
			this.object = object;
			this.parent = parent;
		}

		/**
		 * Rebuilds the path from the root down, joining QNames with "/" and appending the type
		 * suffix. For example, parent {urn:a}order and child {urn:a}line give
		 * "{urn:a}order/{urn:a}line" followed by the suffix.
		 */
		public String toString() {
			List<QName> qNames = new ArrayList<QName>();
			Item parentItem = parent;
			while (parentItem != null) {
				qNames.add(0, parentItem.qName);
				parentItem = parentItem.parent;
			}
			qNames.add(qName);
			return Joiner.on("/").join(qNames) + type.suffix;
		}

		/**
		 * The namespace is shown in braces only when it is non-blank and differs from the
		 * parent's, so nested items in the same namespace stay short. A child element whose
		 * occurrence is not exactly 1..1 gets a range: minOccurs 0 and maxOccurs 5 give " [0..N]",
		 * and minOccurs 0 with maxOccurs 1 gives " [0..1]".
		 */
		public String getLabel() {
			String name = Strings2.defaultIfEmpty(qName.getPrefix(), "");
			if (!Strings2.isBlank(name))
				name += ":";
			name += qName.getLocalPart();
			if (!Strings2.isBlank(qName.getNamespaceURI())
					&& (parent == null || !qName.getNamespaceURI().equals(
							parent.qName.getNamespaceURI())))
				name += "  {" + qName.getNamespaceURI() + "}";

			if (parent != null && object instanceof XmlSchemaElement) {
				long minOccurs = ((XmlSchemaElement) object).getMinOccurs();
				long maxOccurs = ((XmlSchemaElement) object).getMaxOccurs();
				if (minOccurs != 1 || maxOccurs != 1) {
					name += " [" + minOccurs + ".." + (maxOccurs > 1 ? "N" : "1")
							+ "]";
				}
			}
			return name;
		}

		/**
		 * Ordering is by label only, so two items with equal labels compare as 0 even when their
		 * paths differ and equals is false.
		 */
		public int compareTo(Item o) {
			return getLabel().compareToIgnoreCase(o.getLabel());
		}

		/**
		 * Both hashCode and equals use the path string, so freshly rebuilt Items from separate
		 * getChildren calls still match each other in selections.
		 */
		public int hashCode() {
			return toString().hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (obj instanceof Item)
				return toString().equals(obj.toString());
			else
				return super.equals(obj);
		}

	}

	/**
	 * Column 0 shows the local part with a type icon and column 1 the namespace URI; any other
	 * column or non-Item element falls back to toString.
	 */
	private static class TableLabelProvider implements ITableLabelProvider,
			ILabelProvider {

		/**
		 * Listener and dispose methods do nothing because labels never change and no resources are
		 * held.
		 */
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * The plain ILabelProvider view reuses column 0, so single-column callers see the local
		 * name and icon.
		 */
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0 && element instanceof Item) {
				Item xsdType = (Item) element;
				if (xsdType.type == XsdObjectType.ELEMENT) {
					return XsdImages.get(XsdImages.Key.XSD_ELEMENT);
				} else if (xsdType.type == XsdObjectType.COMPLEX_TYPE) {
					return XsdImages.get(XsdImages.Key.XSD_COMPLEX_TYPE);
				} else if (xsdType.type == XsdObjectType.SIMPLE_TYPE) {
					return XsdImages.get(XsdImages.Key.XSD_SIMPLE_TYPE);
				}
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Item) {
				if (columnIndex == 0) {
					return ((Item) element).qName.getLocalPart();
				} else if (columnIndex == 1) {
					return ((Item) element).qName.getNamespaceURI();
				}
			}
			return element.toString();
		}

	}

	/**
	 * isChild is false for top-level schema items and true for nested elements reached through the
	 * tree, letting one filter treat the two levels differently.
	 */
	public interface IXsdFilter {
		boolean accept(XmlSchemaObject object, boolean isChild,
				XmlSchemaCollection schemas);
	}

	/**
	 * The tree's root is the collection itself; getElements ignores its argument and always
	 * returns the collection's top-level items.
	 */
	private static class XSDTreeContentProvider implements ITreeContentProvider {

		private final XmlSchemaCollection schemas;
		private final IXsdFilter filter;

		public XSDTreeContentProvider(XmlSchemaCollection schemas,
				IXsdFilter filter) {
			this.schemas = schemas;
			this.filter = filter;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(schemas);
		}

		/**
		 * Builds new Item objects on every call, filtered and sorted like the list dialog.
		 * Children of an Item come from the schema walk below and carry that Item as their parent.
		 */
		public Item[] getChildren(Object parentElement) {
			List<Item> items = new ArrayList<Item>();
			if (parentElement == schemas) {
				for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
					for (Iterator<?> iterator = xmlSchema.getItems()
							.getIterator(); iterator.hasNext();) {
						XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
						XsdObjectType objecType = XsdObjectType.get(obj);
						if (objecType != null) {
							QName qName = XsdHelper.getQName(obj);
							if (qName != null
									&& (filter == null || filter.accept(obj,
											false, schemas))) {
								items.add(new Item(obj, qName, objecType, null));
							}
						}
					}
				}
			} else if (parentElement instanceof Item) {
				Item parentItem = (Item) parentElement;
				for (XmlSchemaObject obj : getChildren(parentItem.object,
						schemas)) {
					XsdObjectType objecType = XsdObjectType.get(obj);
					if (objecType != null) {
						QName qName = XsdHelper.getQName(obj);
						if (qName != null
								&& (filter == null || filter.accept(obj, true,
										schemas))) {
							items.add(new Item(obj, qName, objecType,
									parentItem));
						}
					}
				}
			}
			Collections.sort(items);
			return items.toArray(new Item[0]);
		}

		/**
		 * Top-level items report the collection as parent, matching the root that getElements and
		 * createTreeDialog start from.
		 */
		public Object getParent(Object element) {
			if (element instanceof Item) {
				Item item = (Item) element;
				if (item.parent != null) {
					return item.parent;
				} else {
					return schemas;
				}
			}
			return null;
		}

		/**
		 * Computes the full filtered child list just to test emptiness, so each expansion check
		 * repeats the schema walk.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public void dispose() {
		}

		/**
		 * For a complex type without a direct particle but with a complex-content extension, the
		 * resolved base type's children come first and the extension's particle children after
		 * them. An element is resolved to its complex type through XsdHelper and then walked the
		 * same way. Any other object yields an empty list.
		 */
		private List<XmlSchemaObject> getChildren(XmlSchemaObject obj,
				XmlSchemaCollection schemas) {
			List<XmlSchemaObject> result = new ArrayList<XmlSchemaObject>();
			if (obj instanceof XmlSchemaComplexType) {
				XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
				XmlSchemaParticle particle = complexType.getParticle();
				if (particle == null
						&& complexType.getContentModel() instanceof XmlSchemaComplexContent) {
					XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) complexType
							.getContentModel();
					if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
						XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent
								.getContent();
						XmlSchemaType baseType = schemas.getTypeByQName(ext
								.getBaseTypeName());
						if (baseType instanceof XmlSchemaComplexType) {
							result
									.addAll(getChildren(
											(XmlSchemaComplexType) baseType,
											schemas));
						}
						// Replacing particle here lets the shared check below collect the
						// extension's own content.
						particle = ext.getParticle();
					}
				}
				if (particle != null) {
					result.addAll(getChildren(particle));
				}
			} else if (obj instanceof XmlSchemaElement) {
				XmlSchemaElement element = (XmlSchemaElement) obj;
				XmlSchemaComplexType complexType = XsdHelper.getComplextType(
						element, schemas);
				if (complexType != null) {
					result.addAll(getChildren(complexType, schemas));
				}
			}
			return result;
		}

		/**
		 * Flattens nested model groups into their element declarations; any child that is neither
		 * an element nor a group contributes nothing.
		 */
		private List<XmlSchemaObject> getChildren(XmlSchemaParticle particle) {
			List<XmlSchemaObject> result = new ArrayList<XmlSchemaObject>();
			if (particle instanceof XmlSchemaGroupBase) {
				for (Iterator<?> i = ((XmlSchemaGroupBase) particle).getItems()
						.getIterator(); i.hasNext();) {
					XmlSchemaObject child = (XmlSchemaObject) i.next();
					if (child instanceof XmlSchemaElement) {
						result.add(child);
					} else if (child instanceof XmlSchemaGroupBase) {
						result.addAll(getChildren((XmlSchemaParticle) child));
					}
				}
			}
			return result;
		}

	}

}
