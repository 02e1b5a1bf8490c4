/*
 * Presents two attributes of one element, a type and a sub-type id reference, as a single compare
 * property. getContent joins their values with a "|", and getContentPair splits that string back
 * into a pair. updateControls renders the pair using the sub-type's label, and copy writes both
 * attributes onto the target while collecting undo operations. The two attribute names come from
 * the plugin property's "typeAttributeName" and "subTypeAttributeName" entries.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.properties.AbstractBasePropertyDescriptor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.units.core.IPluginProperty;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class TypePropertyDescriptor extends AbstractBasePropertyDescriptor implements IUnitPropertyDescriptor {

    private String  typeAttributeName;
    private String  subTypeAttributeName;

	public TypePropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
		// The descriptor id is a fixed string rather than an attribute name, since the value spans
		// the two attributes held in the fields below.
		super("TypePropertyDescriptor", unitProp.getLabel()+":", true, compareManager);
    	this.typeAttributeName = unitProp.get("typeAttributeName");
    	this.subTypeAttributeName = unitProp.get("subTypeAttributeName");
	}
	
	@Override
    public String getContent(IMFElement elem, IProject project) {
		return elem.valueOf('@' + typeAttributeName) + "|" + elem.valueOf('@' + subTypeAttributeName);
	}
	
    private Pair<String, String> getContentPair(IMFElement elem, IProject project) {
    	// splitPreserveAllTokens keeps empty parts, so "|x" gives ["", "x"] and an empty type
    	// stays in first position; any missing part defaults to an empty string.
    	String[] v = StringUtils.splitPreserveAllTokens(getContent(elem, project), '|');
    	return new Pair<String, String>(v.length>0 ? v[0] : "", v.length>1 ? v[1] : "");
	}

	@Override
	public void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		Pair<String, String> value = getContentPair(elem, project);
    	String typeLabel = value.first;
    	String idRef = value.second;
    	// A non-empty id ref is shown as its label, or "-" when the label provider returns empty,
    	// followed by the id in brackets, e.g. "- [s1]"; an empty id ref gives an empty string.
    	String idRefLabel = !idRef.equals("") ? StringUtils.defaultIfEmpty(
    			getCompareManager().getCompareLabelProvider().getTextByIdRef(elem.getRootElement(), idRef, project), "-") + " [" + idRef + ']' : "";
    	String label = "";
    	// The separator appears only when both parts are non-empty: type "T" with sub-type "s1"
    	// labelled "Home" gives "T|Home [s1]", while an empty type gives just "Home [s1]".
    	if (!typeLabel.equals("") && !idRefLabel.equals("")) {
    		label = typeLabel + "|" + idRefLabel;
    	} else {
    		label = typeLabel + idRefLabel;
    	}
    	((Text)controls).setText(label);
	}
    
	@Override
    public final UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem, IProject targetProject) {
    	Pair<String, String> oldValue = getContentPair(targetElem, targetProject);
    	Pair<String, String> newValue = getContentPair(sourceElem, sourceProject);
        UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();
        // Nothing is written when the source and target pairs are equal, and the method then
        // returns null.
        if (!oldValue.equals(newValue)) {
            // The target is cast to MFElement because setAttribute is called on that concrete
            // type.
            MFElement tgElem = (MFElement) targetElem;
        	UndoManager.Operation op;
        	// The old value is read before setAttribute so that the undo operation can restore it.
        	String v = tgElem.valueOf('@' + typeAttributeName);
        	tgElem.setAttribute(typeAttributeName, newValue.first);
            op = UndoManager.Factory.getChangeAttributeOperation(tgElem, typeAttributeName, newValue.first, v);
            // The factory may return null, and only non-null operations are recorded.
            if (op != null) {
            	compOp.add(op);
            }
        	v = tgElem.valueOf('@' + subTypeAttributeName);
        	tgElem.setAttribute(subTypeAttributeName, newValue.second);
            op = UndoManager.Factory.getChangeAttributeOperation(tgElem, subTypeAttributeName, newValue.second, v);
            if (op != null) {
            	compOp.add(op);
            }
        }
        // Callers get null rather than an empty compound when no attribute changed.
        return compOp.isEmpty() ? null : compOp;
    }
}
