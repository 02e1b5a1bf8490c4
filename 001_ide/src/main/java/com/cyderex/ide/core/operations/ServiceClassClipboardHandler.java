/*
 * Clipboard handler for service class elements, which carry no name attribute. It copies four
 * attributes: the domain class reference, the attribute and association-role id lists, and the
 * caching value. Service roles are its only child type. As a model-doc sheet provider it offers no
 * diagram and no sheet: createModelDocSheet and getDiagramChildren return null, and link display
 * follows hasDiagram, which returns false.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IServiceRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceClassClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

    /**
     * Id-reference descriptor for the domain class, stored in the class attribute; unlike the two
     * id-list descriptors below, it passes true as its third argument.
     */
    public final static IClipboardAttributeDescriptor DOMAIN_CLASS_PROPERTY = new ClipboardIdRefsAttributeDescriptor("class", "Class", true,
                                                                                                                     ModelDocAttributeType.GENERAL,
                                                                                                                     MFCommonPropertyGroup.GENERAL);

    /**
     * Id-reference descriptor for the attributes value, which ServiceClassPostUpdateStrategy
     * splits on spaces into individual attribute ids.
     */
    public final static IClipboardAttributeDescriptor ATTRIBUTES_PROPERTY        = new ClipboardIdRefsAttributeDescriptor("attributes", "Attributes",
                                                                                                                     false, ModelDocAttributeType.GENERAL,
                                                                                                                     MFCommonPropertyGroup.GENERAL);

    /**
     * Id-reference descriptor for the associationRoles attribute, labelled Associations.
     */
    public final static IClipboardAttributeDescriptor ASSOCIATION_ROLES_PROPERTY = new ClipboardIdRefsAttributeDescriptor("associationRoles", "Associations",
                                                                                                                     false, ModelDocAttributeType.GENERAL,
                                                                                                                     MFCommonPropertyGroup.GENERAL);

    /**
     * A plain attribute descriptor, not an id-reference one, for the dataServiceCaching value.
     */
    public final static IClipboardAttributeDescriptor DATA_SERVICE_CACHING_PROPERTY = new ClipboardAttributeDescriptor("dataServiceCaching", "Caching",
                                                                                                                 ModelDocAttributeType.GENERAL,
                                                                                                                 MFCommonPropertyGroup.GENERAL);

    public ServiceClassClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    protected boolean hasNameAttribute() {
        return false;
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> copyAttributeList) {
        copyAttributeList.add(DOMAIN_CLASS_PROPERTY);
        copyAttributeList.add(ATTRIBUTES_PROPERTY);
        copyAttributeList.add(ASSOCIATION_ROLES_PROPERTY);
        copyAttributeList.add(DATA_SERVICE_CACHING_PROPERTY);
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
        addChildNodeType(map, IServiceRole.class);
    }

    @Override
    protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
        super.fillCustomPublicTypes(publicTypes);
    }

    /**
     * Delegates to hasDiagram, so links stay hidden while hasDiagram returns false.
     */
    public boolean showLinksInDiagram(IMFElement elem) {
        return hasDiagram();
    }

    public boolean hasDiagram() {
        return false;
    }

    public boolean canContainOtherMainModel() {
        return false;
    }

    /**
     * Returns null rather than an empty collection, so callers must handle null.
     */
    public Collection<? extends IMFElement> getDiagramChildren(IMFElement sourceElem, IMFElement elem) {
        return null;
    }

    /**
     * No documentation sheet is produced for any sheet kind; null is returned.
     */
    public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
        return null;
    }
}
