/*
 * Supplies the component file builder for web component projects. It is a private subclass that
 * reports no dependency identifiers, treats no element as a script and leaves the pre-build,
 * post-build and process hooks empty.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.transform.groovy.ScriptProblemFinder;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;

public final class WebComponentsBuilder extends AbstractComponentsProjectBuilder {	
	public static final String ID = "com.cyderex.ide.units.webcomponentsbuilder";
	
	@Override AbstractComponentsProjectBuilder._ComponentFileBuilder createComponentFileBuilder() {
		return new _WebComponentFileBuilder();
	}
	
	private static final class _WebComponentFileBuilder extends _ComponentFileBuilder {
		@Override
		public Collection<String> getDependencyIdentifiers() {
			// Collections.emptySet is immutable, so a caller that tries to add to the returned set
			// gets UnsupportedOperationException.
			return Collections.emptySet();
		}
		
		@Override
		void postBuildComponent(IFile componentXMLFile) {
		}
		
		@Override
		void preBuildComponent(IFile componentXMLFile) {
		}
		
		@Override
		void process(Class<? extends ITopPluginType<?, ?, ?>> classType, Element element, IFile definitionXMLFile,
				Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
		}
		
		@Override
		boolean isScript(Element element) {
			// Unlike the units builder, no element is looked up in the common script names; every
			// element is a non-script here.
			return false;
		}
	}
}
