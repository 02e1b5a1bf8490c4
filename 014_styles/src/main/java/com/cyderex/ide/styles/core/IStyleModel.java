/*
 * Declares lookups over style projects, element layouts, special pages and component types. Many
 * lookups take an application type, and most take the array of available projects the caller
 * passes. Two lookups map a workspace resource back to a model element. StyleInfo pairs a style
 * project's name with its absolute path; getStyleInfos returns these values.
 */
package com.cyderex.ide.styles.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Interface to access styles.
 */
public interface IStyleModel extends IStyleModelElement {
	List<IStyleProject> getStyleProjects(String applicationType, IProject[] availableProjects);
	
	List<String> getStyleProjectNames(String applicationType, IProject[] availableProjects);
	
	List<String> getElementLayoutNames(IElementLayout.Type layoutType, String applicationType, IProject[] availableProjects);

	List<String> getStylePageNames(com.cyderex.ide.styles.core.IStylePage.Type pageType, String applicationType, IProject[] availableProjects);

	List<String> getComponentLayoutNames(String mapping, String applicationType, IProject[] availableProjects);

	IStyleProject getStyleProject(String applicationType, String modelId, IProject[] availableProjects);

	IStyleModelElement getElementByResource(IResource resource);

	IElementLayout getElementLayout(String type, IElementLayout.Type layoutType, String layoutName, IProject[] availableProjects);

	IStylePage getStylePage(String type, com.cyderex.ide.styles.core.IStylePage.Type pageType, String layoutName, IProject[] availableProjects);
	
	IElementLayout getUnitLayout(String mapping, String componentUnitType, String layoutName, IProject[] availableProjects);

	IStyleComponentType getStyleUnitTypeByResource(IResource resource);

	Iterable<StyleInfo> getStyleInfos(String applicationType, IProject[] availableProjects);

	IStyleProject getStyleProjectByAbsolutePath(String absPath, IProject[] availableProjects);
	
	/**
	 * DTO used by {@link IStyleModel#getStyleInfos(String, IProject[])}
	 */
	public static final class StyleInfo {
		public final String name;
		
		public final String absolutePath;
		
		/**
		 * Private, so StyleInfo values are created only through of; checkNotNull throws
		 * NullPointerException when either the name or the absolute path is null.
		 */
		private StyleInfo(String name, String absolutePath) {
			this.name = Preconditions.checkNotNull(name);
			this.absolutePath = Preconditions.checkNotNull(absolutePath);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			// Two StyleInfo values are equal when both name and absolute path match; the
			// instanceof test also returns false for null.
			if (obj instanceof StyleInfo) {
				StyleInfo other = (StyleInfo)obj;
				return Objects.equal(name, other.name)
						&& Objects.equal(absolutePath, other.absolutePath);
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(name, absolutePath);
		}
		
		/**
		 * Copies the project's name and absolute path at call time; a null name or path makes the
		 * constructor throw.
		 */
		public static StyleInfo of(IStyleProject styleProject) {
			return new StyleInfo(styleProject.getName(), styleProject.getAbsolutePath());
		}
	}
}
