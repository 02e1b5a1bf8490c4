/*
 * Holds an editable layout choice for one element: a layout path, a layout type, a unit type name
 * and a list of parameter values. setLayoutPath looks up the chosen layout, or the inherited one
 * when the path is empty, in the plugin's style model. It then rebuilds the parameter list from
 * that layout's declarations, passing the old list to each new parameter. Old non-empty values
 * that no declaration claims are kept as undeclared string parameters.
 */
package com.cyderex.ide.styles.core;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public class ElementLayoutInfo {
	private String layoutPath;
	private IElementLayout.Type layoutType;
	private String unitTypeName;
	private List<LayoutParameterInfo> params = new ArrayList<LayoutParameterInfo>();
	
	public ElementLayoutInfo(IElementLayout.Type layoutType, String unitTypeName) {
		this.layoutType = layoutType;
		this.unitTypeName = unitTypeName;
	}

	public ElementLayoutInfo(IElementLayout.Type layoutType, String unitTypeName, Collection<LayoutXMLPersister.LayoutParameterElement> layoutParameterElements) {
		this.layoutType = layoutType;
		this.unitTypeName = unitTypeName;
		
		for (LayoutXMLPersister.LayoutParameterElement storedParam : layoutParameterElements) {
			params.add(new LayoutParameterInfo(storedParam.name, storedParam.value));
		}
	}
	
	/**
	 * Deep copy: every parameter is copied too, so later edits on the copy do not change the
	 * source.
	 */
	public ElementLayoutInfo(ElementLayoutInfo layoutInfo) {
		this.layoutType = layoutInfo.layoutType;
		this.layoutPath = layoutInfo.layoutPath;
		this.unitTypeName = layoutInfo.unitTypeName;
		
		this.params = new ArrayList<LayoutParameterInfo>(layoutInfo.params.size());
		
		for (LayoutParameterInfo paramInfo : layoutInfo.params) {
			params.add(new LayoutParameterInfo(paramInfo));
		}
	}
	
	@Deprecated
	public ElementLayoutInfo(IElementLayout.Type layoutType, String unitTypeName, List<Pair<String, String>> storedParams) {
		this.layoutType = layoutType;
		this.unitTypeName = unitTypeName;
		
		for (Pair<String, String> storedParam : storedParams) {
			params.add(new LayoutParameterInfo(storedParam.first, storedParam.second));
		}
	}
	
	public IElementLayout.Type getLayoutType() {
		return layoutType;
	}
	
	public String getLayoutPath() {
		return layoutPath;
	}
	
	/**
	 * COMPONENT layouts are found by unit type name, all other types by layout type. When the path
	 * is null or empty the inherited path is used for the lookup but not stored: path "" with
	 * inherited "x" stores "" and looks up "x". A null type or no layout found gives empty
	 * declarations.
	 */
	public void setLayoutPath(String layoutPath, String inheritedLayoutPath, String styleNatureId, IProject[] referencedProjects) {
		this.layoutPath = layoutPath;
		
		List<ILayoutParameterDeclaration> declarations = Collections.emptyList();
		IElementLayout layout = null;
		
		if (layoutType != null) {
			if (layoutType.equals(IElementLayout.Type.COMPONENT)) {
				layout = StylesPlugin.getStyleModel().getUnitLayout(unitTypeName,
						StringUtils.defaultIfEmpty(layoutPath, inheritedLayoutPath), styleNatureId, referencedProjects);
			} else {
				layout = StylesPlugin.getStyleModel().getElementLayout(
						StringUtils.defaultIfEmpty(layoutPath, inheritedLayoutPath), layoutType, styleNatureId, referencedProjects);
			}
		}
		if (layout != null) {
			declarations = layout.getLayoutParameterDeclarations();
		}
		
		updateParameters(declarations);
	}

	/**
	 * The new list holds declared parameters first, in declaration order, followed by the leftover
	 * old ones.
	 */
	private void updateParameters(List<ILayoutParameterDeclaration> declarations) {
		List<LayoutParameterInfo> newParams = new ArrayList<LayoutParameterInfo>(declarations.size() + params.size());
		
		Set<String> declaredParamNames = new HashSet<String>(declarations.size());
		for (ILayoutParameterDeclaration declaration : declarations) {
			LayoutParameterInfo newParam = new LayoutParameterInfo(declaration);
			declaredParamNames.add(newParam.getName());
			newParam.update(params);
			
			newParams.add(newParam);
		}
		
		for (LayoutParameterInfo oldParam : params) {
			// Old parameters with an empty value and no declaration are dropped. The kept ones are
			// marked undeclared and typed STRING, since no declaration describes them any more.
			if (!oldParam.getValue().equals("") && !declaredParamNames.contains(oldParam.getName())) {
				oldParam.setDeclared(false);
				oldParam.setType(ILayoutParameterDeclaration.Type.STRING);
				newParams.add(oldParam);
			}
		}
		
		params = newParams;
	}

	public List<LayoutParameterInfo> getLayoutParameters() {
		return params;
	}

	/**
	 * Empty means no layout path and every parameter either removed or holding an empty value.
	 */
	public boolean isEmpty() {
		if (!StringUtils.isEmpty(layoutPath)) return false;
		
		for (LayoutParameterInfo param : params) {
			if (!param.isRemoved() && !param.getValue().equals("")) return false;
		}
		
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementLayoutInfo)) return false;
		
		ElementLayoutInfo otherInfo = (ElementLayoutInfo) obj;
		// Only the path and the parameter lists are compared; layoutType and unitTypeName do not
		// take part.
		if (layoutPath.equals(otherInfo.layoutPath) && params.equals(otherInfo.params)) return true;
		
		return false;
	}
}
