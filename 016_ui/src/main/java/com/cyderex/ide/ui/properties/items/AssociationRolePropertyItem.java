/*
 * Abstract item for a single association role reference, where subclasses supply the candidate
 * roles. fill assigns the attribute automatically when it is empty and exactly one candidate
 * exists. Editing opens a three-column sortable list of role, source class and target class, and
 * the chosen role's id is written back. The static comparators are indexed by column, and the
 * table label provider decides which end of the association fills each class column from the
 * role's kind.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;

public abstract class AssociationRolePropertyItem extends WebMLIdRefPropertyItem {

    /**
     * Index i sorts by column i. Index 0 compares the providers' getText, which is column 0.
     * Indexes 1 and 2 break ties on the role name in column 0. For example, roles "owner" and
     * "items" that share source class "Order" sort as "items", "owner" under comparator 1. Both
     * custom comparators cast the viewer's label provider to ITableLabelProvider, so they only
     * work with a table-style provider such as TableLabelProvider.
     */
    private static final ViewerComparator[] COMPARATORS = new ViewerComparator[3];

	static {
        COMPARATORS[0] = new ViewerComparator(String.CASE_INSENSITIVE_ORDER);
        COMPARATORS[1] = new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer)
                        .getLabelProvider();
                int result = String.CASE_INSENSITIVE_ORDER.compare(
                        labelProvider.getColumnText(e1, 1),
                        labelProvider.getColumnText(e2, 1));
                if (result != 0) {
                    return result;
                }
                return String.CASE_INSENSITIVE_ORDER.compare(
                        labelProvider.getColumnText(e1, 0),
                        labelProvider.getColumnText(e2, 0));
            }
        };
        COMPARATORS[2] = new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer)
                        .getLabelProvider();
                int result = String.CASE_INSENSITIVE_ORDER.compare(
                        labelProvider.getColumnText(e1, 2),
                        labelProvider.getColumnText(e2, 2));
                if (result != 0) {
                    return result;
                }
                return String.CASE_INSENSITIVE_ORDER.compare(
                        labelProvider.getColumnText(e1, 0),
                        labelProvider.getColumnText(e2, 0));
            }
        };
    }

    private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		static private TableLabelProvider INSTANCE = new TableLabelProvider();

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/**
		 * For an IAssociationRole1, column 1 is the association's source class and column 2 its
		 * target. Any other role gets the two reversed.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			IAssociationRole relRole = (IAssociationRole) element;
			IAssociation rel = relRole.getParentAssociation();
			switch (columnIndex) {
			case 0:
				return WebMLElementLabelProvider.INSTANCE.getText(relRole);
			case 1:
				if (relRole instanceof IAssociationRole1) {
					return WebMLElementLabelProvider.INSTANCE.getText(rel
							.getSourceDomainClass());
				}
				return WebMLElementLabelProvider.INSTANCE.getText(rel
						.getTargetDomainClass());
			case 2:
				if (relRole instanceof IAssociationRole1) {
					return WebMLElementLabelProvider.INSTANCE.getText(rel
							.getTargetDomainClass());
				}
				return WebMLElementLabelProvider.INSTANCE.getText(rel
						.getSourceDomainClass());
			// Columns past 2 have no text or image.
			default:
				return null;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			IAssociationRole relRole = (IAssociationRole) element;
			IAssociation rel = relRole.getParentAssociation();
			switch (columnIndex) {
			case 0:
				return WebMLElementLabelProvider.INSTANCE.getImage(relRole);
			case 1:
				if (relRole instanceof IAssociationRole1) {
					return WebMLElementLabelProvider.INSTANCE.getImage(rel
							.getSourceDomainClass());
				}
				return WebMLElementLabelProvider.INSTANCE.getImage(rel
						.getTargetDomainClass());
			case 2:
				if (relRole instanceof IAssociationRole1) {
					return WebMLElementLabelProvider.INSTANCE.getImage(rel
							.getTargetDomainClass());
				}
				return WebMLElementLabelProvider.INSTANCE.getImage(rel
						.getSourceDomainClass());
			default:
				return null;
			}
		}
	}

	private final String attrName;

	public AssociationRolePropertyItem(String attrName, String labelText,
			boolean enableClearLink, int externalEditorsCount) {
		super(attrName, labelText, "Choose a role", enableClearLink,
				externalEditorsCount);
		this.attrName = attrName;
	}

	protected abstract List<IAssociationRole> getAvailableRoles(IWebMLElement model);

	/**
	 * Does nothing when the attribute already has a value. With exactly one candidate, its id is
	 * set directly on the element through MFElement rather than through a property section change.
	 * Zero or several candidates leave the attribute empty. checkArgument throws
	 * IllegalArgumentException if the single role has no id.
	 */
	public void fill(IMFElement element) {
		if (!Strings.isNullOrEmpty(element.valueOf('@' + getAttributeName())))
			// already set
			return;
		List<IAssociationRole> availableRoles = getAvailableRoles((IWebMLElement) element);
		if (availableRoles != null && availableRoles.size() == 1) {
			IMFElement singleElement = availableRoles.get(0);
			String value = singleElement.valueOf("@id");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
			((MFElement)element).setAttribute(getAttributeName(), value);
		}
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null)
			return;
		List<IAssociationRole> availableRoles = getAvailableRoles((IWebMLElement) model);
		ListSelectionDialog selDialog = new ListSelectionDialog(
				Workbenches.getActiveShell(), availableRoles, true);
		selDialog.setHelpContextId("com.cyderex.ide.ui.AssociationRolePropertyItemDialog");
		selDialog.setLabelProvider(TableLabelProvider.INSTANCE);
		selDialog.setColumnCount(3);
		selDialog.setColumnHeaders(new String[] { "Assoc. Role", "Source Class",
				"Target Class" });
		selDialog.setComparators(COMPARATORS);
		selDialog.setTitle("Association Role Selection");
		selDialog
				.setDescription("Choose an association role for '"
						+ WebMLElementLabelProvider.INSTANCE.getText(model)
						+ "':");
		// Preselects the role that the stored id currently resolves to.
		selDialog.setInitialSelections(new Object[] { model
				.getElementById(model.valueOf('@' + attrName)) });
		if (selDialog.open() == Window.OK) {
			// Only the first result is used, and a null result leaves the attribute unchanged.
			// Confirming the same role still calls valueChanged.
			IAssociationRole newRole = (IAssociationRole) selDialog.getFirstResult();
			if (newRole != null)
				propSection.valueChanged(attrName,
						newRole.valueOf("@id"),
						"Change " + getLabelText());
		}
	}
}
