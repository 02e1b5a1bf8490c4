/*
 * Edits a web project model while recording how to reverse each edit, so that restoreWebProject
 * can return the model to its earlier state. setAttribute, removeElement and addProperty run their
 * operations at once and put the inverse operation at the front of the undo list, so undo runs
 * newest first. Elements created here are registered instead of getting undo operations. On
 * restore they are deleted or detached first, and then the undo list is replayed.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Objects;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class WebProjectUpdater {
	private final IWebProject webProject;
	/**
	 * Counter for generating "propN" ids; it only grows.
	 */
	private int propIndex = 1;
	/**
	 * Seeded in the constructor with the ids of all existing Property elements, so that new ids do
	 * not clash with them.
	 */
	private final Set<String> propIds = new HashSet<>();
	private Set<IMFElement> addedMFElements = new HashSet<>();
	private Set<Element> addedElements = new HashSet<>();
	private List<IMFOperation> undoOperations = new ArrayList<>();

	public WebProjectUpdater(IWebProject webProject) {
		this.webProject = webProject;
		for (IMFElement prop : webProject.getElementsByQualifiedName("Property")) {
			this.propIds.add(prop.valueOf("@id"));
		}
	}

	public void setAttribute(IMFElement element, String attribute, String value) {
		// A null value means the attribute is left unchanged and no undo is recorded.
		if (value == null) {
			return;
		}
		String oldValue = element.valueOf("@" + attribute);
		if (!Objects.equal(oldValue, value)) {
			new SetAttributeMFOperation(element, attribute, value, webProject).execute();
			// No undo is recorded for elements created here, because restore removes those
			// elements entirely.
			if (!addedMFElements.contains(element)) {
				// Inserted at index 0 so that undo reverses edits in reverse order, restoring the
				// value read before the change.
				undoOperations.add(0, new SetAttributeMFOperation(element, attribute, oldValue, webProject));
			}
		}
	}

	public void removeElement(IMFElement element) {
		IMFElement parent = element.getParentElement();
		new DeleteMFOperation(element, webProject).execute();
		// The undo operation re-adds the deleted element under the parent it had before deletion.
		undoOperations.add(0, new AddChildMFOperation(element, parent, null, webProject));
	}

	public void addProperty(IMFElement parent, String name, String value) {
		IProperty newProp = (IProperty) new CreateMFOperation(IProperty.class, "webml").execute();
		registerAddedElement(newProp);
		String id = "prop" + propIndex;
		// If prop1 and prop2 exist and propIndex is 1, this tries prop2 and then prop3. propIndex
		// stays at 3, so the next call starts by skipping the now-taken prop3.
		while (propIds.contains(id)) {
			id = "prop" + (++propIndex);
		}
		propIds.add(id);
		
		// The new element is attached before its attributes are set; because it is registered,
		// those attribute changes record no undo.
		new AddChildMFOperation(newProp, parent, null, webProject).execute();
		setAttribute(newProp, "id", id);
		setAttribute(newProp, "name", name);
		setAttribute(newProp, "value", value);
	}
	
	public void registerAddedElement(Element element) {
		this.addedElements.add(element);
	}

	public void registerAddedElement(IMFElement element) {
		this.addedMFElements.add(element);
	}

	public void registerUndoOperations(List<IMFOperation> undoOperations) {
		// Appended at the end, so these run after every undo operation recorded by this class.
		this.undoOperations.addAll(undoOperations);
	}

	public void restoreWebProject() {
		for (IMFElement mfElement : addedMFElements) {
			IMFElement parent = mfElement.getParentElement();
			// Elements whose parent is a registered dom4j element leave with that parent when it
			// is detached below.
			if (parent == null || addedElements.contains(parent)) {
				// added elements are detached below
				continue;
			}
			new DeleteMFOperation(mfElement, webProject).execute();
		}
		for (Element element : addedElements) {
			if (element != null) {
				element.detach();
			}
		}
		// Undo operations run only after the added elements have been removed.
		for (IMFOperation op : undoOperations) {
			if (op != null) {
				op.execute();
			}
		}
	}
}
