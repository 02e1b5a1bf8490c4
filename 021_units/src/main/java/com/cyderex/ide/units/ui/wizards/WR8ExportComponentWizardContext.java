/*
 * Mutable state shared by the export wizard and its pages: the chosen project and component type,
 * target location and archive name, and the extra files with their archive paths. The collection
 * getters and getSelection return empty values instead of null; the other getters return whatever
 * was last set, possibly null.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

final class WR8ExportComponentWizardContext {

	private IProject project;
	private String location;
	private Collection<File> files;
	private Collection<String> paths;
	private String name;
	private ITopPluginType componentType;
	private IStructuredSelection selection;
	
	/**
	 * Null when no project is chosen; otherwise the type is looked up from the project.
	 */
	public ComponentsProjectType getComponentsProjectType() {
		if (getProject() == null) {
			return null;
		}
		return ComponentsProjectType.getByComponentsProject(getProject());
	}
	
	public IProject getProject() {
		return project;
	}

	public void setProject(final IProject project) {
		this.project = project;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}

	/**
	 * A read-only view of the stored collection, not a copy; the exporter pairs its order with
	 * getPaths by index, so both must be set in matching order.
	 */
	@Nonnull
	public Collection<File> getFiles() {
		if (files == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(files);
	}

	public void setFiles(final Collection<File> files) {
		this.files = files;
	}

	public Collection<String> getPaths() {
		if (paths == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(paths);
	}

	public void setPaths(final Collection<String> paths) {
		this.paths = paths;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public ITopPluginType getComponentType() {
		return componentType;
	}

	public void setComponentType(final ITopPluginType componentType) {
		this.componentType = componentType;
	}

	/**
	 * Falls back to StructuredSelection.EMPTY so callers can call size() without a null check.
	 */
	public IStructuredSelection getSelection() {
		if (selection == null) {
			return StructuredSelection.EMPTY;
		}
		return selection;
	}

	public void setSelection(final IStructuredSelection selection) {
		this.selection = selection;
	}

	
}
