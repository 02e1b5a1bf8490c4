/*
 * Restores default references after a paste. A copied element may have been the value of its
 * parent's home, login, default or contentPage attribute; if so, the paste target gets that
 * attribute pointing at the pasted copy. fillInfoSet reads the clipboard elements and records one
 * Info per matching attribute. fix then turns each Info into a pair of redo and undo SetAttribute
 * operations. HomePageInfo and LoginPanelInfo choose which element receives the attribute, while
 * DefaultInfo always uses the paste target itself.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.ISiteView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public class DefaultClipboardHandlerContributor implements
        IMFClipboardHandlerContributor {
    private static final boolean ENABLE_SYSOUT_FOR_BUG_FIX_528 = false;

    /**
     * Parent attribute names that can hold the id of a default child; fillInfoSet and doFix both
     * scan them in this order.
     */
    private final static String[] AVAILABLE_ATTRS = {
        "home",
        "login",
        "default",
        "contentPage"
    };
    
    /**
     * Sets the default attribute directly on the paste target.
     */
    private static final class DefaultInfo extends AbstractDefaultInfo {
        public DefaultInfo(String defaultId, String attributeName) {
            super(defaultId, attributeName);
        }

        @Override
        public IMFElement getAffectedElem(IMFElement targetElem) {
            return targetElem;
        }
    }

    /**
     * For home, the attribute goes on the target's nearest ancestor-or-self view when that view is
     * an ISiteView; otherwise it goes on the target itself.
     */
    private static final class HomePageInfo extends AbstractDefaultInfo {
        public HomePageInfo(String defaultId, String attributeName) {
            super(defaultId, attributeName);
        }

        @Override
        public IMFElement getAffectedElem(IMFElement targetElem) {
            IMFElement context = WebModelHelper.getAncestorOrSelfCydeRexView(targetElem);
            if (context instanceof ISiteView) {
                return context;
            }
            return targetElem;
        }
    }

    /**
     * For login, the attribute goes on the nearest ancestor-or-self view when that view is an
     * IAppView; otherwise it goes on the target itself.
     */
    private static final class LoginPanelInfo extends AbstractDefaultInfo {
        public LoginPanelInfo(String defaultId, String attributeName) {
            super(defaultId, attributeName);
        }

        @Override
        public IMFElement getAffectedElem(IMFElement targetElem) {
            IMFElement context = WebModelHelper.getAncestorOrSelfCydeRexView(targetElem);
            if (context instanceof IAppView) {
                return context;
            }
            return targetElem;
        }
    }
    
    /**
     * Single shared instance; the constructor is private.
     */
    public static final DefaultClipboardHandlerContributor INSTANCE = new DefaultClipboardHandlerContributor();
    
    private DefaultClipboardHandlerContributor() {
    }
    
    /**
     * Example: a copied element with id "p1" whose parent had home="p1" and default="p1" yields a
     * HomePageInfo and a DefaultInfo, both carrying "p1". Elements with no id or no parent
     * attribute map are skipped. Each element is cast to WRClipboardElement, so any other element
     * type fails with ClassCastException.
     */
    public void fillInfoSet(Set<Info> contributorsInfoSet, ClipboardElementSet clipboardElementSet, IProject[] referencedProjects) {
        for (ClipboardElement clipElem : clipboardElementSet.elements) {
            WRClipboardElement wrClipElem = (WRClipboardElement)clipElem;
            if (wrClipElem.id == null || wrClipElem.parentAttributesMap == null) {
                continue;
            }
            for (String attrName : AVAILABLE_ATTRS) {
                if (wrClipElem.id.equals(wrClipElem.parentAttributesMap.get(attrName))) {
                    Info info;
                    // Home and login get their own Info types because their attribute may belong
                    // to an enclosing view rather than to the target.
                    if ("home".equals(attrName)) {
                        info = new HomePageInfo(wrClipElem.id, attrName);
                    } else if ("login".equals(attrName)) {
                        info = new LoginPanelInfo(wrClipElem.id, attrName);
                    } else {
                        info = new DefaultInfo(wrClipElem.id, attrName);
                    }
                    contributorsInfoSet.add(info);
                }
            }
            // Only the first element with an id and parent attributes is considered
            return;
        }
    }
    
    @Override
    public void fix(Set<Info> contributorsInfoSet, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, ClipboardContext clipboardContext) {
        // The context must be a WRClipboardContext. Infos from other contributors in the same set
        // are skipped by the instanceof test.
        WRClipboardContext wrClipboardContext = (WRClipboardContext)clipboardContext;
        for (final Info info : contributorsInfoSet) {
            if (info instanceof AbstractDefaultInfo){
                AbstractDefaultInfo defaultInfo = (AbstractDefaultInfo)info;
                doFix(defaultInfo, redoOperations, undoOperations, wrClipboardContext);
            }
        }
    }

    /**
     * Adds at most one redo and one undo operation per call.
     */
    private void doFix(AbstractDefaultInfo defaultInfo, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, WRClipboardContext clipboardContext) {
        // With no main paste target there is nothing to set, so the info is dropped.
        final IMFElement targetElem = clipboardContext.getMainTargetElem();
        if (targetElem == null || defaultInfo == null) {
            return;
        }
        IMFElement affectedElem = defaultInfo.getAffectedElem(targetElem);
        // Only handlers derived from AbstractWebMLElementClipboardHandler expose the
        // copied-attribute list used to confirm that the attribute exists on this element type.
        IMFClipboardHandler clipboardHandler = affectedElem.getClipboardHandler();
        if (!(clipboardHandler instanceof AbstractWebMLElementClipboardHandler)) {
            return;
        }
        Iterator<IClipboardAttributeDescriptor> iter = 
            ((AbstractWebMLElementClipboardHandler)clipboardHandler).getAttributesToCopy().iterator();
        
        while (iter.hasNext()) {
            IClipboardAttributeDescriptor attrDesc = iter.next();
            // The attribute must be an id-reference attribute of the affected element and carry
            // the info's name; otherwise nothing is set.
            if (!attrDesc.isIdRefsType()) {
                continue;
            }
            String attrName = attrDesc.getAttributeName();
            if (!attrName.equals(defaultInfo.attributeName)) {
                continue;
            }
            // Check if we need to set the default attribute
            for (String attr : AVAILABLE_ATTRS) {
                // If any of the four default attributes already has a non-blank value on the
                // affected element, the method returns. A paste therefore never replaces an
                // existing default of any kind.
                if (!StringUtils.isBlank(affectedElem.valueOf(new StringBuilder().append('@').append(attr)
                        .toString()))) {
                    return;
                }
            }
            
            // The new value is computed from the copied id and a clone of the old-to-new id map,
            // with a space as the separator.
            final char[] separators = new char[] {' '};
            String newDefaultValue = MFAbstractClipboardContext.computeNewValue(defaultInfo.defaultId, separators,
                    clipboardContext.getOldId2newIdMapCloned());
            redoOperations.add(new SetAttributeMFOperation(affectedElem , defaultInfo.attributeName, newDefaultValue, clipboardContext.getRootElement()));
            // Undo sets the attribute to null; the check above means it held no non-blank value
            // before the paste.
            undoOperations.add(new SetAttributeMFOperation(affectedElem , defaultInfo.attributeName, null, clipboardContext.getRootElement()));
            // Stops after the first matching descriptor, so the attribute is set only once.
            break;
        }
    }
    
    /**
     * Carries the copied element's id and the parent attribute it filled. Subclasses differ only
     * in which element receives that attribute on paste.
     */
    private static abstract class AbstractDefaultInfo implements
            IMFClipboardHandlerContributor.Info {
        public final String defaultId;
        public final String attributeName;

        public AbstractDefaultInfo(String defaultId, String attributeName) {
            this.defaultId = defaultId;
            this.attributeName = attributeName;
        }

        public abstract IMFElement getAffectedElem(IMFElement targetElem);
    }
}
