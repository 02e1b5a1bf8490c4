/*
 * Descriptor type that marks an attribute as a style reference. A static lookup maps each element
 * tag of a model to its style-reference attribute names. The lookup is built by scanning the
 * clipboard handler of every public type in the model's factory, and it is cached by model id.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClipboardStyleRefAttributeDescriptor extends ClipboardAttributeDescriptor {

    public ClipboardStyleRefAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
        super(attributeName, label, docAttributeType, propertyGroup);
    }
    
    // style reference attribute names by element tag, cached per model id
    private static Map<String, Map<String, Collection<String>>> CACHE = new HashMap<String, Map<String, Collection<String>>>();

    /**
     * The first call for a model id builds the map; later calls return that same instance, since
     * nothing shown removes entries.
     */
    public static final Map<String, Collection<String>> getStyleRefAttrMap(IMFRootElement model) {
        String modelId = model.getModelId();
        Map<String, Collection<String>> styleRefAttrMap = CACHE.get(modelId);
        if (styleRefAttrMap == null) {
            styleRefAttrMap = createStyleRefAttrMap(model);
            CACHE.put(modelId, styleRefAttrMap);
        }
        return styleRefAttrMap;
    }
    
    private static Map<String, Collection<String>> createStyleRefAttrMap(IMFRootElement model) {
        Map<String, Collection<String>> styleRefAttrMap = new HashMap<String, Collection<String>>();
        String modelId = model.getModelId();
        IMFClipboardHandler modelClipboardHandler = model.getClipboardHandler();
        // Each public type in the model's factory is checked, keyed by its qualified tag name.
        for (Map.Entry<String, Class<? extends IMFElement>> entry : MFRegistry.getModelFactory(modelId).getPublicTypesByQualifiedName().entrySet()) {
            String tag = entry.getKey();
            Set<String> attrNames = new HashSet<String>();
            Class<? extends IMFElement> publicType = entry.getValue();
            // The cast assumes every type's clipboard handler extends AbstractMFClipboardHandler.
            AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) modelClipboardHandler.getClipboardHandler(publicType);
            for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {                
                // The instanceof test also catches subclasses of this descriptor.
                if (attrDescr instanceof ClipboardStyleRefAttributeDescriptor) {
                    attrNames.add( attrDescr.getAttributeName());
                }
            }
            // Tags without style-reference attributes are left out, so a lookup for them yields
            // null.
            if (!attrNames.isEmpty()) {
                styleRefAttrMap.put(tag, attrNames);
            }
        }
        // Only the outer map is wrapped as unmodifiable; the inner sets are plain HashSets.
        return Collections.unmodifiableMap(styleRefAttrMap);
    }

}
