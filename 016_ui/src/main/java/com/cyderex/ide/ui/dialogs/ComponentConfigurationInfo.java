/*
 * Holds, for one component type, the layout path and layout parameters of each layout Key as one
 * ElementLayoutInfo per Key, together with the style nature and referenced projects used to
 * resolve those paths. It can be built from a stored component configuration, reading its
 * attributes and LayoutParameter children and resolving each inherited path from the element's
 * parent. It can also be built from a component type and a parent element, with empty own paths
 * and paths inherited from that element, or as a copy of another info. Each constructor fills all
 * six Keys, so the per-Key getters find an entry for every Key.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAttributeLayoutConfigurator;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IComponentLayoutConfigurator;
import com.cyderex.ide.model.IEventLayoutConfigurator;
import com.cyderex.ide.model.IFieldLayoutConfigurator;
import com.cyderex.ide.model.IFrameLayoutConfigurator;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public final class ComponentConfigurationInfo {
    /**
     * The six layout kinds, each with the attribute that stores its path, a display label, an icon
     * key and an element layout Type; STYLE has no Type, and the constructors handle it apart from
     * the others. Declaration order fixes the dialog's icon column order.
     */
    public enum Key {
        STYLE(AbstractWebMLElementClipboardHandler.STYLE_PROPERTY.getAttributeName(), 
        		 AbstractWebMLElementClipboardHandler.STYLE_PROPERTY.getLabel(), StylesImages.Key.STYLE, null), 
        COMPONENT_LAYOUT(IComponentLayoutConfigurator.COMPONENT_LAYOUT_ATTRIBUTE_NAME,
            "Component Layout", StylesImages.Key.UNIT_LAYOUT, Type.COMPONENT),
        FRAME_LAYOUT(IFrameLayoutConfigurator.FRAME_LAYOUT_ATTRIBUTE_NAME,
            "Frame Layout", StylesImages.Key.FRAME_LAYOUT, Type.FRAME),
        EVENT_LAYOUT(IEventLayoutConfigurator.EVENT_LAYOUT_ATTRIBUTE_NAME,
            "Event Layout", StylesImages.Key.EVENT_LAYOUT, Type.EVENT),
        ATTRIBUTE_LAYOUT(IAttributeLayoutConfigurator.ATTRIBUTE_LAYOUT_ATTRIBUTE_NAME,
            "Attribute Layout", StylesImages.Key.ATTRIBUTE_LAYOUT, Type.ATTRIBUTE),
        FIELD_LAYOUT(IFieldLayoutConfigurator.FIELD_LAYOUT_ATTRIBUTE_NAME,
            "Field Layout", StylesImages.Key.FIELD_LAYOUT, Type.FIELD);

        private String attrName;
        private String label;
        private StylesImages.Key imageKey;
        private Type type;

        Key(String attrName, String label, StylesImages.Key imageKey, Type type) {
            this.attrName = attrName;
            this.label = label;
            this.imageKey = imageKey;
            this.type = type;
        }

        public String getAttributeName() {
            return attrName;
        }

        public String getLabel() {
            return label;
        }

        public StylesImages.Key getImageKey() {
            return imageKey;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Orders by component type ignoring case, so "grid" and "Grid" compare as 0.
     */
    public static final Comparator<ComponentConfigurationInfo> COMPONENT_TYPE_COMPARATOR = new Comparator<ComponentConfigurationInfo>() {
        @Override
        public int compare(ComponentConfigurationInfo i1,
            ComponentConfigurationInfo i2) {
            return i1.getUnitType().compareToIgnoreCase(i2.getUnitType());
        }
    };
    private String componentType;
    /**
     * Filled for every Key by each constructor.
     */
    private Map<Key, ElementLayoutInfo> layoutInfos = new HashMap<Key, ElementLayoutInfo>();
    private final String styleNatureId;
    private final ComponentsProjectType componentsProjectType;
    private final IProject[] referencedProjects;

    public ComponentConfigurationInfo(IComponentConfiguration compConf,
        AbstractLayoutModelExplorer<?> layoutUtils,
        ComponentsProjectType componentsProjectType) {
        this.componentType = compConf.valueOf("@componentType");
        this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(
            compConf.getWebProject());
        this.styleNatureId = CydeRexNatures
            .getSupportedStyleProjectNature(MFPlugin.getDefault()
                .getFile(compConf.getRootElement()).getProject());
        this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
        for (Key key : Key.values()) {
            // STYLE takes its path from the attribute only, with no inherited path and no stored
            // parameters.
            if (key.equals(Key.STYLE)) {
            	ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), this.componentType);
                layoutInfo.setLayoutPath(compConf.valueOf(
                    "@" + key.getAttributeName()), "", this.styleNatureId,
                    this.referencedProjects);
                this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
            } else {
                // Collects the stored LayoutParameter children whose @type matches this Key's type
                // value, as name/value pairs.
                List<ILayoutParameter> storedParams = compConf.selectElements(
                    "layout:LayoutParameter[@type = '"
                        + key.getType().type.getTypeValue() + "']");
                List<Pair<String, String>> storedParamNamesValues = new ArrayList<Pair<String, String>>(
                    storedParams.size());
                for (ILayoutParameter storedParam : storedParams) {
                    storedParamNamesValues
                        .add(new Pair<String, String>(storedParam
                            .valueOf("@name"), storedParam.valueOf("@value")));
                }
                ElementLayoutInfo layoutInfo = new ElementLayoutInfo(
                    key.getType(), this.componentType, storedParamNamesValues);
                // The inherited path is resolved from the parent of the configuration's DOM
                // element; any exception leaves it empty, so a failed lookup yields no inherited
                // path rather than aborting construction.
                String inheritedLayoutPath = "";
                try {
                    inheritedLayoutPath = layoutUtils
                        .getLayout(((MFElement) compConf).getDOMElement()
                            .getParent(), key.getType().type, this.componentType)
                        .getPath();
                } catch (Exception e) {
                }
                // The own path comes from the Key's attribute, for example '@' plus the frame
                // layout attribute name for FRAME_LAYOUT.
                layoutInfo.setLayoutPath(compConf.valueOf('@'
                    + key.getAttributeName()), inheritedLayoutPath, 
                        styleNatureId, referencedProjects);
                // Stores a new ElementLayoutInfo built from the working one.
                this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
            }
        }
    }

    /**
     * Builds the info for a component type that has no stored configuration under parentElem:
     * every own path is empty, no stored parameters are passed, and inherited paths are resolved
     * from parentElem's own DOM element. Unlike the first constructor, referenced projects come
     * from the root element, and a failing layout lookup is not caught.
     */
    public ComponentConfigurationInfo(String componentType,
        IMFElement parentElem, AbstractLayoutModelExplorer<?> layoutUtils,
        ComponentsProjectType componentsProjectType) {
        this.componentType = componentType;
        this.styleNatureId = CydeRexNatures
            .getSupportedStyleProjectNature(MFPlugin.getDefault()
                .getFile(parentElem.getRootElement()).getProject());
        this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
        this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(
            parentElem.getRootElement());
        for (Key key : Key.values()) {
            if (key.equals(Key.STYLE)) {
            	ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), this.componentType);
                layoutInfo.setLayoutPath("", "", this.styleNatureId, this.referencedProjects);
                this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
            } else {
                ElementLayoutInfo layoutInfo = new ElementLayoutInfo(
                    key.getType(), this.componentType);
                String inheritedLayoutPath = layoutUtils
                    .getLayout(((MFElement) parentElem).getDOMElement(),
                        key.getType().type, this.componentType).getPath();
                layoutInfo.setLayoutPath("", inheritedLayoutPath, this.styleNatureId,
                    this.referencedProjects);
                this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
            }
        }
    }

    /**
     * Shares the referenced projects array and project type of info, but gives each Key a new
     * ElementLayoutInfo built from info's, in a separate map, so setLayoutInfo on either instance
     * does not affect the other.
     */
    public ComponentConfigurationInfo(ComponentConfigurationInfo info) {
        this.referencedProjects = info.referencedProjects;
        this.styleNatureId = info.styleNatureId;
        this.componentType = info.componentType;
        this.componentsProjectType = info.componentsProjectType;
        for (Key key : Key.values()) {
            ElementLayoutInfo layoutInfo = new ElementLayoutInfo(
                info.layoutInfos.get(key));
            this.layoutInfos.put(key, layoutInfo);
        }
    }

    public ComponentsProjectType getComponentsProjectType() {
        return componentsProjectType;
    }

    public String getStyleNatureId() {
        return styleNatureId;
    }

    public String getLayoutPath(Key key) {
        return this.layoutInfos.get(key).getLayoutPath();
    }

    public List<LayoutParameterInfo> getLayoutParameters(Key key) {
        return this.layoutInfos.get(key).getLayoutParameters();
    }

    /**
     * Updates the Key's existing info in place, reusing this instance's style nature and
     * referenced projects.
     */
    public void setLayoutPath(Key key, String layoutPath,
        String inheritedLayoutPath) {
        ElementLayoutInfo layoutInfo = this.layoutInfos.get(key);
        layoutInfo.setLayoutPath(layoutPath, inheritedLayoutPath, 
        		styleNatureId, referencedProjects);
    }

    public ElementLayoutInfo getLayoutInfo(Key key) {
        return this.layoutInfos.get(key);
    }
    
    /**
     * Stores the given object itself, replacing the Key's previous info.
     */
    public void setLayoutInfo(Key key, ElementLayoutInfo layoutInfo) {
        this.layoutInfos.put(key, layoutInfo);
    }

    public String getUnitType() {
        return this.componentType;
    }

    /**
     * True only when every Key's info reports empty; a single set Key makes it false.
     */
    public boolean isEmpty() {
        for (Key key : Key.values()) {
            if (!this.layoutInfos.get(key).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComponentConfigurationInfo)) {
            return false;
        }
        ComponentConfigurationInfo otherInfo = (ComponentConfigurationInfo) obj;
        if (!this.componentType.equals(otherInfo.componentType)) {
            return false;
        }
        for (Key key : Key.values()) {
            if (!this.layoutInfos.get(key)
                .equals(otherInfo.layoutInfos.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Based on component type only, which equal instances always share.
     */
    @Override
    public int hashCode() {
        return this.componentType == null ? 0 : this.componentType.hashCode();
    }
}
