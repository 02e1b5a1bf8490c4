/*
 * Edits an attribute that holds a dot-separated chain of association role ids. On edit, the
 * current chain is resolved into initial selections. A tree dialog then opens, rooted at the
 * target domain class. Its top level lists the roles available for chaining from that class, and
 * under each role are the roles available from that role's source class. When a source class
 * expression is set, a predicate accepts a selection only if the chosen role starts from that
 * class or one of its ancestors. On OK the chosen roles' ids are joined with dots and written
 * back, but only when the string differs.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;

public class AssociationRoleChainPropertyItem extends WebMLIdRefPropertyItem {

	private final String attrName;
	private final String sourceClassIdExpr;
	private final String targetClassIdExpr;

	public AssociationRoleChainPropertyItem(String attrName,
			String sourceClassIdExpr, String targetClassIdExpr,
			String labelText, boolean enableClearLink, int externalEditorsCount) {
		super(attrName, labelText, "Choose a role", enableClearLink,
				externalEditorsCount);
		this.attrName = attrName;
		this.sourceClassIdExpr = sourceClassIdExpr;
		this.targetClassIdExpr = targetClassIdExpr;
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null)
			return;
		// The ids are read from last to first. For "a.b.c" the loop visits c, then b, then a, so
		// initialRoles holds the roles in reverse stored order. The first id that resolves to
		// nothing stops the scan, which drops it and every id before it.
		String idRefs = model.valueOf('@' + attrName);
		List<IAssociationRole> initialRoles = new ArrayList<IAssociationRole>();
		String[] idRefArray = StringUtils.split(idRefs, '.');
		for (int i = idRefArray.length - 1; i >= 0; i--) {
			String idRef = idRefArray[i];
			IAssociationRole role = (IAssociationRole) model
					.getElementById(idRef);
			if (role != null)
				initialRoles.add(role);
			else
				break;
		}
		// The bracket suffix gives the direction of navigation. Any model element first gets its
		// id. An IAssociationRole1 replaces that with "[source -> target]", and an
		// IAssociationRole2 with "[target -> source]". For example, a role2 on an association from
		// Order to Customer ends in "[Customer -> Order]".
		LabelProvider labelProvider = new LabelProvider() {
			
			@Override
			public Image getImage(Object element) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}

			@Override
			public String getText(Object element) {
				String s2 = "";
				if (element instanceof IMFElement) {
					s2 = "  [" + ((IMFElement)element).valueOf("@id")+ "]";
				}
				if (element instanceof IAssociationRole1) {
					IAssociation rel = ((IAssociationRole)element).getParentAssociation();
					s2 = "  [" + rel.getSourceDomainClass().valueOf("@name") + " -> " + rel.getTargetDomainClass().valueOf("@name") + "]";
				} else if (element instanceof IAssociationRole2) {
					IAssociation rel = ((IAssociationRole)element).getParentAssociation();
					s2 = "  [" + rel.getTargetDomainClass().valueOf("@name") + " -> " + rel.getSourceDomainClass().valueOf("@name") + "]";					
				}
				return WebMLElementLabelProvider.INSTANCE.getText(element) + s2;
			}
		};
		// The tree's root and dialog input; getChildren compares against it by reference.
		IMFElement targetDomainClass = getTargetDomainClass(model);
		ITreeContentProvider contentProvider = new ITreeContentProvider() {
			
			// Returns null for a null class, which hasChildren treats as a leaf. Otherwise it
			// copies the helper's list and removes at most the first role whose id equals
			// roleIdToExclude; a null or empty id removes none.
			private Object[] getRolesFor(IDomainClass entity, String roleIdToExclude) {
				if (entity == null)
					return null;
				List<IAssociationRole> roles = new ArrayList<IAssociationRole>(
						UnitHelper.getAvailableRolesForChain(entity));
				Iterator<IAssociationRole> i = roles.iterator();
				while (roleIdToExclude != null && !roleIdToExclude.equals("") && i.hasNext()) {
					IAssociationRole role = i.next();
					if (roleIdToExclude.equals(role.valueOf("@id"))) {
						i.remove();
						break;
					}
				}
				// The sort key is the full label including the bracket suffix, so two roles with
				// the same name are ordered by their class names.
				Collections.sort(roles, new Comparator<IAssociationRole>() {
					@Override
					public int compare(IAssociationRole o1, IAssociationRole o2) {
						String s1 = labelProvider.getText(o1);
						String s2 = labelProvider.getText(o2);
						return s1.compareToIgnoreCase(s2);
					}
					
				});
				return roles.toArray(new IAssociationRole[0]);
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				Object[] res = null;
				// Only the exact root object gets its roles here. Any other domain class falls
				// through to null and shows as a leaf.
				if (parentElement == targetDomainClass) {
					res =  getRolesFor((IDomainClass)parentElement, null);
				} else if (parentElement instanceof IAssociationRole) {
					IAssociationRole role = (IAssociationRole)parentElement;
					// Each role's children are the roles available from its source domain class,
					// so every tree level extends the chain by one role.
					res = getRolesFor(role.getSourceDomainClass(), null);
				}
				return res;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// Builds and sorts the full child list just to test emptiness, so each call costs
				// as much as getChildren.
				Object[] children = getChildren(element);
				if (children != null && children.length > 0) {
					return true;
				}
				return false;
			}

			// The dialog's input is targetDomainClass, so the root elements are that class's
			// roles.
			@Override
			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}
			
		};
		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), getTitleDialog(), getDescriptionDialog(model), labelProvider, contentProvider, targetDomainClass, initialRoles);
		selDialog.setFiltered(false);
		IMFElement sourceDomainClass = getSourceDomainClass(model);
		// A null predicate means no source class expression was given, and the dialog then gets no
		// validation.
		Predicate selectionValidation = createSelectionValidation(sourceDomainClass);
		if (selectionValidation != null) {
			selDialog.setSelectionValidation(selectionValidation);
		}
		selDialog.setHelpContextId(getHelpContextId());
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < res.length; i++) {
				if (i > 0) sb.append(".");
				sb.append(((IAssociationRole)res[i]).valueOf("@id"));
			}
			String newIdRefs = sb.toString().trim();
			// Comparing the strings avoids issuing a change when the same chain was confirmed. A
			// real change is described as "Change <label>".
			if (!idRefs.equals(newIdRefs))
				propSection.valueChanged(attrName, newIdRefs, "Change " + getLabelText());
		}
	}

	/**
	 * Unwraps a TreeSelection to its first element. It returns true only for a role whose source
	 * domain class is sourceDomainClass itself or one of its ancestors. Anything else, including a
	 * source element that is not an IDomainClass, is rejected.
	 */
	protected Predicate createSelectionValidation(final IMFElement sourceDomainClass) {
		if (sourceDomainClass == null)
			return null;
		return new Predicate() {
			
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof TreeSelection) {
					object = ((TreeSelection)object).getFirstElement();
				}
				if (object instanceof IAssociationRole && sourceDomainClass instanceof IDomainClass) {
					IDomainClass targetEntity = ((IAssociationRole)object).getSourceDomainClass();
					if (DomainClassHelper.getAncestorEntitiesAndSelf((IDomainClass)sourceDomainClass).contains(targetEntity)) 
						return true;
				}
				return false;
			}
		};
	}

	@Override
	protected String getHelpContextId() {
		return "com.cyderex.ide.ui.AssociationRoleChainSelectionDialog";
	}
	
	/**
	 * A blank expression yields null, which turns off selection validation. Otherwise the
	 * expression is spliced unquoted into id(...) and evaluated against the model.
	 */
	protected IMFElement getSourceDomainClass(IMFElement model) {
		if (StringUtils.isBlank(sourceClassIdExpr))
			return null;
		return model.selectSingleElement("id("+sourceClassIdExpr+")");
	}

	/**
	 * Unlike the source lookup, there is no blank check here, so the target expression is always
	 * evaluated.
	 */
	protected IMFElement getTargetDomainClass(IMFElement model) {
		return model.selectSingleElement("id("+targetClassIdExpr+")");
	}

	@Override
	protected String getTitleDialog() {
		return "Association Role Selection";
	}
	
	protected String getDescriptionDialog(IMFElement model) {
		return "Choose the sequence of association roles for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(model) + "':";
	}
}
