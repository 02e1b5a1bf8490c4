/*
 * Describes a layout component's manual-order attribute, which is a space-separated list of id
 * references. The type argument supplies the attribute name, the child element name and the
 * child's reference attribute. Children are returned in the listed order, with unlisted children
 * after them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ClipboardManualLayoutElementOrderAttributeDescriptor extends ClipboardOrderAttributeDescriptor implements IClipboardLayoutDirtyIdRefsAttributeDescriptor {
    
    private final LayoutComponentPartType type;
    
    public ClipboardManualLayoutElementOrderAttributeDescriptor(String label, LayoutComponentPartType type) {
        // The order attribute name comes from the part type; the null argument goes to the
        // parent's third parameter.
        super(type.orderAttributeName, label, null, WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);
        this.type = type;
    }
    
    public final LayoutComponentPartType getType() {
        return type;
    }
    
    @Override
    public List<IMFElement> getSortChildren(IMFElement element) {
        if (element instanceof ILayoutComponent) {
            return computeChildren((ILayoutComponent)element);
        }
        // Elements other than layout components have nothing to sort.
        return Collections.emptyList();
    }
    
    /**
     * Example: the order value is "b a" and the children are x (ref a), y (ref b) and z (ref c);
     * the result is y, x, z. A repeated id finds nothing the second time, because its children
     * have already been taken.
     */
    private List<IMFElement> computeChildren(ILayoutComponent unit) {
        List<IMFElement> list = new ArrayList<IMFElement>();
        List<String> idRefs = new ArrayList<String>(Arrays.asList(StringUtils.split(unit.valueOf('@' + getAttributeName()), ' ')));
        List<? extends IMFElement> elems = unit.selectElements(type.elementQualifiedName);
        for (String idRef : idRefs) {
            // A copy is iterated because matched children are removed from the selected list
            // during the loop.
            for (IMFElement elem : new ArrayList<IMFElement>(elems)) {
                String idRef2 = elem.valueOf('@' + type.referenceAttributeName);
                if (idRef.equals(idRef2)) {
                    elems.remove(elem);
                    list.add(elem);
                }
            }
        }
        // Children not named in the order attribute keep their document order at the end.
        list.addAll(elems);
        return list;
    }

}
