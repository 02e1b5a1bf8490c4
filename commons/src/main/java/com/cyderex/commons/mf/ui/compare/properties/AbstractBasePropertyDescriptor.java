/*
 * Holds the fixed settings that property descriptors share and gives them default behavior: no id
 * references, a plain label, a titled group for properties with larger controls, and a read-only
 * one-line text filled from getContent. Subclasses supply getContent and copy. When a subclass
 * returns a different control from createControls it also overrides updateControls, because the
 * base updateControls only fills a Text. The settings are set once in the constructor and never
 * change.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the property descriptors: id, label, enabled flag and compare manager; the property
 * is shown as a read-only text of its content.
 */
public abstract class AbstractBasePropertyDescriptor implements IPropertyDescriptor {

	private final String id;

	private final String labelText;

	private final boolean enabled;

	private final IMFCompareManager compareManager;

	protected AbstractBasePropertyDescriptor(String id, String labelText, boolean enabled,
			IMFCompareManager compareManager) {
		this.id = id;
		this.labelText = labelText;
		this.enabled = enabled;
		this.compareManager = compareManager;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getLabelText() {
		return labelText;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public IMFCompareManager getCompareManager() {
		return compareManager;
	}

	/**
	 * Returns a fresh empty list on each call, so a property refers to no ids unless a subclass
	 * overrides this.
	 */
	@Override
	public java.util.List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		return new java.util.ArrayList<String>();
	}

	/** The ids of an id list value (separated by blanks), in order; empty for null. */
	public static java.util.List<String> getLastIdRefsList(String value) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		if (value != null) {
			// Trimming first stops a leading blank from making an empty first token, and a blank
			// or empty value still splits into one empty token, which the check below drops; for
			// example " a  b " gives [a, b].
			for (String token : value.trim().split("\\s+")) {
				if (!token.isEmpty()) {
					ids.add(token);
				}
			}
		}
		return ids;
	}

	@Override
	public Control createLabel(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler) {
		// A null label is shown as empty text, and the label is registered so it turns red when
		// the property differs.
		Control label = toolkit.createLabel(parent, labelText == null ? "" : labelText);
		colorHandler.register(label);
		return label;
	}

	/** A titled group holding the controls of a property. */
	protected Composite createGroup(Composite parent, TabbedPropertySheetWidgetFactory toolkit, String title,
			PropertyColorPainterHandler colorHandler) {
		Group group = toolkit.createGroup(parent, title == null ? "" : title);
		group.setLayout(new GridLayout(1, false));
		// The group fills both ways and spans two columns of the parent's grid.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		colorHandler.register(group);
		return group;
	}

	@Override
	public Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton,
			MFContentMergeComposite.EditableType editableType) {
		Text text = toolkit.createText(parent, "", SWT.READ_ONLY | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	@Override
	public void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem,
			IProject secondaryProject) {
		// Other controls and disposed texts are left untouched, and a null elem clears the text.
		if (controls instanceof Text && !controls.isDisposed()) {
			((Text) controls).setText(elem == null ? "" : getContent(elem, project));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
