/*
 * Builds the property section for a user-services element. It holds a user-class picker limited to
 * user subclasses, an attribute list narrowed to the attributes allowed for that class, and the
 * association roles of that class. It also has a token-duration field and a services-configuration
 * item. createControls creates every item once, in order, on a shared grid; refresh must come
 * later, loading each item from the selection and turning editing off for non-editable projects.
 * getCommand swaps a chosen user class of "User" for null before the base class builds the edit
 * command, and the attributes item reads an empty userClass back as "User".
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.operations.UserServicesClipboardHandler;
import com.cyderex.ide.core.operations.UserServicesPostUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.GoToUserDomainClassAction;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.DomainClassPropertyItem;
import com.cyderex.ide.ui.properties.items.MultiUserServiceAssociationRolesPropertyItem;
import com.cyderex.ide.ui.properties.items.UserServicesPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;

public final class UserServicesPropertySection extends
                AbstractWebMLPropertySection {
        /**
         * Its anonymous subclass narrows the class list, jump action, display text and jump state
         * to user-services elements.
         */
        private DomainClassPropertyItem userClassItem;
        private TextFieldPropertyItem tokenDurationPropertyItem;
    private UserServicesPropertyItem userServicesPropertyItem;
    private AttributesPropertyItem attributesPropertyItem;
    private MultiUserServiceAssociationRolesPropertyItem associationRolesPropertyItem;
    
        @Override
        public void createControls(Composite parent,
                        TabbedPropertySheetPage aTabbedPropertySheetPage) {
                super.createControls(parent, aTabbedPropertySheetPage);
                Composite gridComposite = getWidgetHelper().createMainGridComposite(
                                parent);
                // The same count of two is passed to every item in this section.
                int externalEditorsCount = 2;
                userClassItem = new DomainClassPropertyItem(
                                UserServicesClipboardHandler.USER_CLASS_PROPERTY, true, false,
                                false, externalEditorsCount) {
                        @Override
                        protected GoToMFElementAction createAction(IWorkbenchPart part,
                                        IMFElement element) throws IllegalArgumentException,
                                        SecurityException, InstantiationException, IllegalAccessException,
                                        InvocationTargetException, NoSuchMethodException {
                                // Opens the user domain class of the selected element; the cast
                                // assumes every element shown here is an IUserServices.
                                return new GoToUserDomainClassAction(part, (IUserServices) element);
                        }
                        @Override
                        protected boolean computeJumpEnableState(List<IMFElement> models,
                                        IMFElement model, IMFElement commonParent, Object data) {
                                // Jumping is offered only when the userClass reference resolves to
                                // a domain class.
                                if (((IUserServices) model).getUserDomainClass() != null) {
                                        return true;
                                }
                                return false;
                        }
                        @Override
                        protected void fillDomainClassList(
                                        IDomainClassContainer domainClassContainer,
                                        List<IMFElement> children) {
                                // Only classes that UserServicesPostUpdateStrategy accepts as user
                                // subclasses are added; every other class in the container is left
                                // out of the list.
                                for (IDomainClass dClass : domainClassContainer.getDomainClassList()) {
                                        if (UserServicesPostUpdateStrategy.isUserSubClass(dClass)) {
                                                children.add(dClass);
                                        }
                                }
                        }
                        
                        @Override
                        protected String computeIdRefsAsText(IMFElement model) {
                                IUserServices userServices = (IUserServices) model;
                                IDomainClass dClass = userServices.getUserDomainClass();
                                // A resolved class shows its label. An unresolved reference shows
                                // the raw userClass value between question marks, so a stored
                                // value of Customer with no such class displays as ?Customer?.
                                if( dClass != null ) {
                                        return  WebMLElementLabelProvider.INSTANCE.getText(dClass);
                                }
                                else {
                                        return new StringBuilder("?").append(userServices.valueOf("@userClass")).append('?').toString();
                                }
                        }
                };
                // Returning null means the value is valid; otherwise the message is built from the
                // field label.
                userClassItem.setPropertyValidator(new IPropertyValidator() {
                        @Override
                        public String validate(List<IMFElement> models, IMFElement model,
                                        Object commonValue) {
                                IDomainClass dClass = ((IUserServices)model).getUserDomainClass();
                                // An unresolved class gives "<label> not found", while a class
                                // that resolves but is not a user subclass gives "Invalid
                                // <label>".
                                if( dClass == null ) {
                                        return  new StringBuilder(userClassItem.getLabelText()).append(" not found").toString();
                                }
                                else if(!UserServicesPostUpdateStrategy.isUserSubClass(dClass)){
                                        return  new StringBuilder("Invalid ").append(userClassItem.getLabelText()).toString();
                                }
                                else {
                                        return null;
                                }
                        }
                });
        userClassItem.createControls(gridComposite, this);
                // Attribute selector for the attributes property; its domain class is looked up
                // from the userClass attribute rather than taken from the picker item.
                attributesPropertyItem = new AttributesPropertyItem(UserServicesClipboardHandler.ATTRIBUTES_PROPERTY.getLabel(),
                        UserServicesClipboardHandler.ATTRIBUTES_PROPERTY.getAttributeName(),
                        null, null, false, false, false, null, false, externalEditorsCount) {
                        @Override
                        public IDomainClass getDomainClass(IMFElement element) {
                                String id = element.valueOf("@userClass");
                                // An empty or missing userClass falls back to the id "User". This
                                // matches getCommand, which stores null when "User" is picked.
                                if (Strings.isNullOrEmpty(id)) {
                                        id = "User";
                                }
                                return (IDomainClass) element.getElementById(id);
                        }
                        
                        @Override
                        protected Info computeInfo(IWebMLElement elem, String attrName,
                                        IDomainClass dClass, boolean includeDerived,
                                        boolean includeKeyAttributes,  boolean filterOutNonBindableAttributes,
                                        boolean enabledImportExtraAttributes,
                                        boolean sort, boolean enableSorting) {
                                
                                // The list starts from the base computation and is then pruned in
                                // place. Each available attribute whose id is not in the set
                                // UserServicesPostUpdateStrategy allows for this class is removed.
                                // Iterator.remove is used because removing inside a for-each loop
                                // would throw ConcurrentModificationException.
                                Info info = super.computeInfo(elem, attrName, dClass, includeDerived, includeKeyAttributes,
                                                filterOutNonBindableAttributes, enabledImportExtraAttributes, sort, enableSorting);
                                //filter out some attributes we need to ignore
                                Collection<String> availableAttributeIds = UserServicesPostUpdateStrategy.getAvailableAttributeIds(dClass);
                                Iterator<NavigationHelper.NavigatedAttributeInfo> i = info.availableAttributes.iterator();
                                while( i.hasNext() ) {
                                        NavigationHelper.NavigatedAttributeInfo j = i.next();
                                        if(! availableAttributeIds.contains(j.attributeId)){
                                                i.remove();
                                        }
                                }
                                return info;
                        }
                        // Sorting and derive buttons are hidden for this attribute list.
                        @Override
                        protected boolean supportSortingButtons() {
                                return false;
                        }
                        @Override
                        protected boolean supportDeriveButton(){
                                return false;
                        }
                };
                attributesPropertyItem.createControls(gridComposite, this);
                
                // While the checkbox's text field is empty, the paint listener draws a dark grey
                // "All" at x 3, y 0 over it. The field's actual text stays empty.
                final Text text = attributesPropertyItem.getCheckBox().getText();
                text.addPaintListener(new PaintListener() {
                        public void paintControl(PaintEvent e) {
                                try {
                                        if (Strings.isNullOrEmpty(text.getText())) {
                                                String txt ="All";
                                                if (!Strings.isNullOrEmpty(txt)) {
                                                        e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
                                                        e.gc.drawText(txt , 3, 0, true);
                                                }
                                                
                                        }
                                } catch (Exception exception) {
                                        Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                                }
                        }
                    });
                
                // Roles are offered for the user domain class of the selected element; when that
                // class does not resolve, the item receives null.
                associationRolesPropertyItem = new MultiUserServiceAssociationRolesPropertyItem(
                		UserServicesClipboardHandler.ASSOCIATION_ROLES_PROPERTY.getAttributeName(),
                		null, UserServicesClipboardHandler.ASSOCIATION_ROLES_PROPERTY.getLabel(), true, externalEditorsCount) {
                        @Override
                        protected IDomainClass getTargetDomainClass(IMFElement model) {
                        	return ((IUserServices) model).getUserDomainClass();
                        }
                };
                associationRolesPropertyItem.createControls(gridComposite, this);
                
                // Plain text field bound to the token duration property.
                tokenDurationPropertyItem = new TextFieldPropertyItem(
                				UserServicesClipboardHandler.TOKEN_DURATION_PROPERTY, false, 
                                externalEditorsCount);
                tokenDurationPropertyItem.createControls(gridComposite, this);
            
            // "Services Configuration" is the label shown for this item.
            userServicesPropertyItem = new UserServicesPropertyItem("Services Configuration", externalEditorsCount);
            userServicesPropertyItem.createControls(gridComposite, this);
        }
    
        /**
         * Each item is refreshed and then enabled. The editable check comes last, after every item
         * has been refreshed.
         */
        protected void refresh(List<IMFElement> models, IMFElement model,
                        IMFElement commonParent, boolean isEditableProject,
                        IMFRootElement rootElement, IProject[] referencedProjects) {
                userClassItem.refresh(models, model, commonParent, null);
                tokenDurationPropertyItem.refresh(models, model, commonParent, null);
                tokenDurationPropertyItem.setEnabled(true);
                  userServicesPropertyItem.refresh(models, model, commonParent, null);
              userServicesPropertyItem.setEnabled(true);
              attributesPropertyItem.refresh(models, model, commonParent, null);
              attributesPropertyItem.setEnabled(true);
              if( associationRolesPropertyItem != null ) {
            	  associationRolesPropertyItem.refresh(models, model, commonParent, null);
            	  associationRolesPropertyItem.setEnabled(true);
              }
                if( !isEditableProject ) {
                        userClassItem.setEditable(false);
                        tokenDurationPropertyItem.setEditable(false);
                        userServicesPropertyItem.setEditable(false);
                        attributesPropertyItem.setEditable(false);
                        if( associationRolesPropertyItem != null ) {
                        	associationRolesPropertyItem.setEditable(false);
                        }
                }
        }
        
        /**
         * Any other property, or any other value, passes through unchanged.
         */
        @Override
        public Command getCommand(String qname, IMFElement model, Object value, boolean isSingleModel) {
                // Picking "User" becomes null before the base command is built, so the default
                // class is recorded as no value. getDomainClass above maps that empty value back
                // to "User".
                if (UserServicesClipboardHandler.USER_CLASS_PROPERTY.getAttributeName()
                                        .equals(qname) && "User".equals(value)) {
                        //reset to empty for default User
                        value= null;
                }
                return super.getCommand(qname, model, value, isSingleModel);
        }
}
