/*
 * An id-reference property item edits an attribute that holds space-separated chains of
 * association role ids, with each chain joined by dots. The edit link parses the stored chains
 * into initial tree paths and opens a multi-selection tree dialog rooted at the target domain
 * class. In that tree, each role's children are the roles available from the role's target class.
 * The dialog result is serialized back into the same format, and the value is changed only when
 * the resulting string differs.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeMultiSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.UserServicesPostUpdateStrategy;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;

public class MultiUserServiceAssociationRolesPropertyItem extends WebMLIdRefPropertyItem {

	private final String attrName;
	private final String targetClassIdExpr; 
	
	public MultiUserServiceAssociationRolesPropertyItem(String attrName, String targetClassIdExpr, String labelText, boolean enableClearLink, int externalEditorsCount){
		super(attrName, labelText, "Choose a role", enableClearLink, externalEditorsCount);
		this.attrName = attrName;
		this.targetClassIdExpr = targetClassIdExpr;
	}
	
	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		
		String idRefs = model.valueOf("@" + attrName);
		// For example, "r1.r2 r3" yields the chains [r1, r2] and [r3].
		String[] idRefsPathArrays = StringUtils.split(idRefs, ' ');






		
		final List<TreePath> initTreePaths = Lists.newArrayList();
		
		for (String idRefPathArray : idRefsPathArrays) {
			String[] idRefArray = StringUtils.split(idRefPathArray,'.');
			List<IAssociationRole> initialRoles = new ArrayList<IAssociationRole>();
			
			// Resolution stops at the first id with no element, so a path keeps only its resolved
			// prefix; a chain whose first id fails becomes an empty path.
			for (String idRef : idRefArray) {
				IAssociationRole role = (IAssociationRole) model.getElementById(idRef);
				if (role != null) {
					initialRoles.add(role);
				} else{
					break;
				}
			}
			
			initTreePaths.add(new TreePath(initialRoles.toArray()));
		}

		// Text is the shared label plus a bracketed suffix: the element id for model elements,
		// replaced for roles by class names in navigation direction. For an association from Order
		// to Customer, a first role reads "[Order -> Customer]" and a second role reads "[Customer
		// -> Order]".
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}

			@Override
			public String getText(Object element) {
				String suffix = "";
				if (element instanceof IMFElement) {
					suffix = new StringBuilder("  [").append(((IMFElement) element).valueOf("@id")).append("]").toString();
				}
				if(element instanceof IAssociationRole1){
					IAssociation rel = ((IAssociationRole)element).getParentAssociation();
					suffix = new StringBuilder("  [")
					.append(rel.getSourceDomainClass().valueOf("@name")).append(" -> ").append(rel.getTargetDomainClass().valueOf("@name"))
					.append("]").toString();
				}else if(element instanceof IAssociationRole2){
					IAssociation rel = ((IAssociationRole)element).getParentAssociation();
					suffix = new StringBuilder("  [")
					.append(rel.getTargetDomainClass().valueOf("@name")).append(" -> ").append(rel.getSourceDomainClass().valueOf("@name"))
					.append("]").toString();
				}

				return new StringBuilder(
				String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(element))
				).append(suffix).toString();
			}

		};
		
		// May be null when the expression does not resolve, and getRolesFor then returns null, so
		// the tree has no elements.
		final IDomainClass root = getTargetDomainClass(model);
		
		ITreeContentProvider contentProvider = new ITreeContentProvider() {

			// Roles are sorted case-insensitively by the label text shown in the dialog.
			private Object[] getRolesFor(IDomainClass domainClass){
				if(domainClass == null){
					return null;
				}
				List<IAssociationRole> roles = Lists.newArrayList(UserServicesPostUpdateStrategy.getAvailableAssociationRolesForChain(domainClass));
				
				Collections.sort(roles, new Comparator<IAssociationRole>() {
					@Override
					public int compare(IAssociationRole o1, IAssociationRole o2) {
						String text1 = labelProvider.getText(o1);
						String text2 = labelProvider.getText(o2);
						return text1.compareToIgnoreCase(text2);
					}
				});
				return roles.toArray(new IAssociationRole[0]);
			}
			
			// Only the root class, compared by identity, and roles have children; any other
			// element yields null.
			public Object[] getChildren(Object parentElement) {
				Object[] res = null;
				if(parentElement == root){
					res = getRolesFor((IDomainClass)parentElement);
				}else if(parentElement instanceof IAssociationRole){
					IAssociationRole role = (IAssociationRole)parentElement;
					res = getRolesFor(role.getTargetDomainClass());
				}
				return res;
			}

			// Always null, so the viewer cannot walk upward from an element.
			public Object getParent(Object element) {
				return null;
			}

			
			
			// Each call builds and sorts the full child list just to test whether it is empty.
			public boolean hasChildren(Object element) {
				Object[] children = getChildren(element);
				if(children!=null && children.length>0){
					return true;
				}
				return false;
			}

			// The dialog input is the root class, so the top level lists the roles available from
			// it.
			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			public void dispose() {
				// nop
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// nop
			}
		};
		
		
		
		
		NavigateTreeMultiSelectionDialog selDialog = new NavigateTreeMultiSelectionDialog(
				Workbenches.getActiveShell(),
			"Association Roles Selection", 
			"Choose the sequence of association roles for '" + WebMLElementLabelProvider.INSTANCE.getText(model) + "':", 
			labelProvider,
			contentProvider,
			root,
			initTreePaths,
			true,
			false,
			false);

		selDialog.setHelpAvailable(false);

		// The result is a flat array in which the string "|" separates paths. Each segment's roles
		// are inserted at the front, which reverses their order. For example, [r2, r1, "|", r3]
		// becomes "r1.r2 r3", and empty segments are skipped.
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			List<String> mainList = Lists.newArrayList();
			List<String> list = null;
			for (int i = 0; i < res.length; i++) {
				if("|".equals(res[i])){
					if(list!=null){
						mainList.add(Joiner.on('.').join(list));
					}
					list = null;
				}else {
					if(list==null){
						list = Lists.newArrayList();
					}
					list.add(0,((IAssociationRole) res[i]).valueOf("@id"));
				}
			}
			if(list!=null){
				mainList.add(Joiner.on('.').join(list));
			}
			String newIdRefs = Joiner.on(' ').join(mainList);
			if(!idRefs.equals(newIdRefs)){
				propSection.valueChanged(attrName, newIdRefs, "Change " + getLabelText());
			}
		}
	}
	
	
	protected IDomainClass getTargetDomainClass(IMFElement model){
		// Resolves the target class with the XPath id() function applied to the configured
		// expression.
		return (IDomainClass) model.selectSingleElement("id("+targetClassIdExpr+")");
	}


}
