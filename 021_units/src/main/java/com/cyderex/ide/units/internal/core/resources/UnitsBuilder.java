/*
 * Supplies the component file builder for units projects. It is an anonymous builder whose
 * pre-build, post-build and process hooks do nothing, so its only behavior is deciding which
 * elements count as scripts.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.transform.groovy.ScriptProblemFinder;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;

public final class UnitsBuilder extends AbstractComponentsProjectBuilder {
	
	public static final String ID = "com.cyderex.ide.units.unitsbuilder";
	
	@Override AbstractComponentsProjectBuilder._ComponentFileBuilder createComponentFileBuilder() {
		return new _ComponentFileBuilder() {
			
			@Override void postBuildComponent(IFile componentXMLFile) {
				
			}
			
			@Override void preBuildComponent(IFile componentXMLFile) {
				
			}
			
			@Override void process(Class<? extends ITopPluginType<?, ?, ?>> classType, Element element, IFile definitionXMLFile,
					Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
			}
			
			// An element counts as a script only when its qualified name is in the inherited set
			// of common script names; dom4j qualified names include any namespace prefix, as in
			// prefix:name.
			@Override boolean isScript(Element element) {
				return COMMON_SCRIPT_QUALIFIED_NAMES.contains(element.getQualifiedName());
			}
		};
	}
	
	
}
