/*
 * Navigation sub project for the wrprojectnature whose view tags are SiteView and ModuleView. It
 * accepts any document path that WebModelProject or ModuleProject accepts. Its nested validator
 * and visibility provider throw UnsupportedOperationException on every call, while its attribute
 * filter allows every attribute in any project.
 */
package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.mf.IMFElement;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

final class IncludedWebProject extends AbstractNavigationProject {

	private static final String[] VIEW_TAGS = {
			"SiteView", "ModuleView",
	};
	
	IncludedWebProject(IProject project) {
		super(project, "com.cyderex.ide.wrprojectnature", VIEW_TAGS);
	}
	

	/**
	 * A path matches when either helper accepts it; WebModelProject is checked first.
	 */
	@Override
	boolean containsDocumentParts(@Nonnull String path) {
		if(WebModelProject.doContainsDocumentParts(path))
			return true;
		if(ModuleProject.doContainsDocumentParts(path))
			return true;
		return false;
	}
	
	static final class PropertiesValidator extends
	AbstractViewProject._PropertiesValidator {

		@Override
		public boolean acceptProperties(String tagPublicType,
				IMFElement model) {
			throw new UnsupportedOperationException();
		}

		
	}

	static final class WritingAttributeFilter implements
	WritingAttributeFilterProvider.IWritingAttributeFilter {

		@Override
		public boolean canBeWrittenInProject(Attribute attribute, IProject project) {
			return true;
		}
	}

	
	static final class ElementsVisibilityProvider extends
			ElementsVisibilityProviders.AbstractElementsVisibilityProvider {
		public ElementsVisibilityProvider() {
			super("com.cyderex.ide.wrprojectnature");
		}

		@Override
		public Boolean canMakeVisible(Element element) {
			throw new UnsupportedOperationException();
		}

	}


}
