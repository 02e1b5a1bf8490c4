/*
 * Clipboard, diagram and documentation behaviour for packages. A package cannot be deleted when
 * its id is in the helper's unchangeable set, it can never be cut, and it can always be copied.
 * Pasting into any part of the system model is refused before the base check is consulted. The
 * copied attributes are the colour and the boolean flag that applies the colour only to classes. A
 * package's own diagram shows its direct sub-packages and domain classes, and only the standard
 * documentation sheet kind is provided.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.sheets.PackageDocSheet;
import com.cyderex.ide.model.IPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public final class PackageClipboardHandler extends AbstractWebMLElementClipboardHandler {
    /**
     * getInterfaces lists only the interfaces this class declares itself; the class declares none,
     * so the flag is false here.
     */
    public static final boolean ENABLE_STANDALONE = ArrayUtils.contains(PackageClipboardHandler.class.getInterfaces(), ModelDocSheetProvider.class);
    public static final String COLOR_ATTR_NAME = "gr:color";
    public static final String COLOR_ONLY_ENTITY_ATTR_NAME = "gr:colorOnlyOnEntity";
    /**
     * A mutable set that the static block fills with the same ids as SYSTEM_MODEL_IDS.
     */
    @Deprecated
    public static final Set<String> RESERVED_IDS = new HashSet<String>();
    public static final String SYSTEM_MODEL_ID = "SystemModel";
    public static final String HISTORY_ID = "History";
    public static final Set<String> SYSTEM_MODEL_IDS;
    
    static {
        // Assigns the immutable set {SystemModel, History} and copies both ids into RESERVED_IDS
        // in one expression.
        RESERVED_IDS.addAll(SYSTEM_MODEL_IDS = ImmutableSet.<String>builder().add(SYSTEM_MODEL_ID).add(HISTORY_ID).build());
    }
    
    public PackageClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }
    
    @Override
    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        // The rest of the selection is ignored; only the element's own id decides.
        return doCanDelete(elem);
    }
    
    private boolean doCanDelete(IMFElement elem) {
        // The id is read through the "@id" expression; a listed id blocks deletion.
        if(WebMLElementHelper.getUnchangeableIds().contains(elem.valueOf("@id"))) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        return false;
    }
    
    public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
        return true;
    }
    
    @Override
    public boolean canPaste(IMFElement targetElem, ClipboardElementSet copiedElements) {
        // A system-model target is rejected even when the inherited check would allow the paste.
        if(DomainModelHelper.isSystemModelPart(targetElem)) {
            return false;
        }
        
        return super.canPaste(targetElem, copiedElements);
    }
    
    /**
     * Left empty, so packages declare no child node types here.
     */
    @Override
    void fillChildNodeTypesMap(Map<String,Class<? extends IMFElement>> map) {
	}
    
    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The colour is copied as an appearance attribute; the flag below is copied as a general
		// boolean.
		list.add(new ClipboardAttributeDescriptor(COLOR_ATTR_NAME, "Color",
				ModelDocAttributeType.APPEARANCE, AbstractMFClipboardHandler.APPEARANCE_PROPERTY_TYPE));
		
		list.add(new ClipboardBooleanAttributeDescriptor(COLOR_ONLY_ENTITY_ATTR_NAME, "Apply Color to Classes",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    }
    
    public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
        // Any sheet kind other than the standard one yields null.
        if(!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
            return null;
        }
        return new PackageDocSheet(model, id, modelDocContext);
    }

    public final boolean canContainOtherMainModel() {
        return true;
    }
    
    public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, final IMFElement elem) {
    	Set<IMFElement> set = new HashSet<IMFElement>();
		// Children are returned only when the diagram is the package itself; otherwise the result
		// is an empty set. Duplicates collapse in the set, and the result is read-only.
		if ((elem instanceof IPackage) && (diagramElem == elem)) {
			IPackage model = (IPackage) elem;
			set.addAll(model.getPackageList());
			set.addAll(model.getDomainClassList());
		}
		return Collections.unmodifiableSet(set);
	}
    
    public final boolean hasDiagram() {
        return true;
    }
    
    public boolean showLinksInDiagram(IMFElement element) {
        return true;
    }

}
