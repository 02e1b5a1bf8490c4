package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A property compared on the elements of a node: its content on one side, the controls showing
 * it in the content merge view, and the copy of its value from one side to the other.
 */
public interface IPropertyDescriptor {

	/** Paints the controls of a property whose content differs on the two sides. */
	class PropertyColorPainterHandler {

		private final List<Control> controls = new ArrayList<Control>();

		private boolean changed;

		public void register(Control control) {
			if (control != null) {
				controls.add(control);
				paint(control);
			}
		}

		public void setChanged(boolean changed) {
			this.changed = changed;
			for (Control c : controls) {
				paint(c);
			}
		}

		public boolean isChanged() {
			return changed;
		}

		private void paint(Control c) {
			if (!c.isDisposed()) {
				Color color = changed ? c.getDisplay().getSystemColor(SWT.COLOR_RED) : null;
				c.setForeground(color);
			}
		}
	}

	String getId();

	String getLabelText();

	boolean isEnabled();

	/** The ids the property of elem refers to (empty when it refers to none). */
	List<String> getLastIdRefsList(IMFElement elem, IProject project);

	/** The content of the property on elem (compared as text). */
	String getContent(IMFElement elem, IProject project);

	Control createLabel(Composite parent, TabbedPropertySheetWidgetFactory toolkit, PropertyColorPainterHandler colorHandler);

	Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton,
			MFContentMergeComposite.EditableType editableType);

	/** Shows the property of elem (secondaryElem is the element of the other side). */
	void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem,
			IProject secondaryProject);

	/** Copies the property from sourceElem to targetElem; the changes made, or null for none. */
	UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject);
}
