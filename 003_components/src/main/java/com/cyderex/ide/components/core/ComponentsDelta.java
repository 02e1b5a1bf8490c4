/*
 * Describes one change in the components model: the kind of change, the affected components
 * project and, depending on the constructor used, the validation element or the file concerned.
 * Fields not set by the chosen constructor stay null, so a project-only delta has neither element
 * nor file. The constructors do not check that the kind matches the subject passed.
 */
package com.cyderex.ide.components.core;

import com.cyderex.ide.components.core.model.validation.IValidationElement;

import org.eclipse.core.resources.IFile;

public final class ComponentsDelta {

	/**
	 * Kinds of change, grouped by subject: whole projects, validation rules and files.
	 */
	public static enum Type {
		PROJECT_ADDED,
		PROJECT_REMOVED,
		VALIDATION_RULE_ADDED,
		VALIDATION_RULE_CHANGED,
		VALIDATION_RULE_REMOVED,
		FILE_ADDED,
		FILE_CHANGED,
		FILE_REMOVED
	}

	/**
	 * These fields are set only in the constructors and have no setters, so a delta does not
	 * change after it is created.
	 */
	private IComponentsProject project;
	private IValidationElement elem;
	private IFile file;
	private Type type;

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * @param elem 
	 * @param project 
	 * @param type
	 */
	public ComponentsDelta(IValidationElement elem, IComponentsProject project, Type type) {
		// Leaves file null; no argument is checked, so nulls are stored as given.
		super();
		this.elem = elem;
		this.project = project;
		this.type = type;
	}

	/**
	 * Constructor
	 * @param project 
	 * @param type
	 */
	public ComponentsDelta(IComponentsProject project, Type type) {
		super();
		this.project = project;
		this.type = type;
	}

	/**
	 * Constructor
	 * @param file 
	 * @param project
	 * @param type
	 */
	public ComponentsDelta(IFile file, IComponentsProject project, Type type) {
		super();
		this.file = file;
		this.project = project;
		this.type = type;
	}
	////////////////////////////////////////////////////////////////////////////
	// ComponentsDelta methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the project
	 */
	public IComponentsProject getProject() {
		return this.project;
	}

	/**
	 * @return the element
	 */
	public IValidationElement getElement() {
		return this.elem;
	}

	/**
	 * @return the file
	 */
	public IFile getFile() {
		return this.file;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return this.type;
	}

}
