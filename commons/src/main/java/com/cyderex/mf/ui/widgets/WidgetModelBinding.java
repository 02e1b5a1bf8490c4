package com.cyderex.mf.ui.widgets;

import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.annotations.Namespace;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * The binding of a widget to a property of a model element: the widget shows the property and,
 * unless the binder is read-only, writes what the user enters in an update session of the
 * element's document. Property X of an element is its attribute "x".
 */
public abstract class WidgetModelBinding<W extends Control, B extends WidgetModelBinding<W, B>> {

	protected final WidgetModelBinder binder;

	protected final W widget;

	protected Class<? extends IModelProperty> property;

	protected IModelElement element;

	private IWidgetModelBindingEnabler enabler;

	private Control hiddenWithWidget;

	private boolean refreshing;

	protected WidgetModelBinding(WidgetModelBinder binder, W widget) {
		this.binder = binder;
		this.widget = widget;
	}

	@SuppressWarnings("unchecked")
	protected final B self() {
		return (B) this;
	}

	public B property(Class<? extends IModelProperty> property) {
		this.property = property;
		return self();
	}

	public B enabler(IWidgetModelBindingEnabler enabler) {
		this.enabler = enabler;
		return self();
	}

	/** label is hidden (and excluded from the layout) together with the widget when disabled. */
	public B hideDisabled(Control label) {
		this.hiddenWithWidget = label;
		return self();
	}

	/** Binds to elem (null: the element the binder is bound to) and shows its value. */
	public B bind(IModelElement elem) {
		this.element = elem;
		binder.register(this);
		hook();
		refresh();
		return self();
	}

	public IModelElement getElement() {
		return element != null ? element : binder.getElement();
	}

	public W getWidget() {
		return widget;
	}

	/** Listens to the widget to write the user's changes. */
	protected abstract void hook();

	/** Shows the bound value in the widget. */
	protected abstract void show(IModelElement elem);

	final void refresh() {
		if (widget.isDisposed()) {
			return;
		}
		refreshing = true;
		try {
			IModelElement elem = getElement();
			show(elem);
			boolean enabled = elem != null && (enabler == null || enabler.isEnabled(elem));
			widget.setEnabled(enabled && (!binder.isReadOnly() || !isEditing()));
			if (hiddenWithWidget != null && enabler != null) {
				setVisible(widget, enabled);
				setVisible(hiddenWithWidget, enabled);
			}
		} finally {
			refreshing = false;
		}
	}

	/** Whether the widget edits its value (read-only binders disable such widgets). */
	protected boolean isEditing() {
		return true;
	}

	private static void setVisible(Control c, boolean visible) {
		c.setVisible(visible);
		if (c.getLayoutData() instanceof GridData) {
			((GridData) c.getLayoutData()).exclude = !visible;
		}
	}

	protected final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * The attribute of the bound property on xml: "x" for property X; for a property in a
	 * namespace (e.g. LayoutFoo) the attribute whose prefix and name make it up (layout:foo).
	 */
	protected static Attribute findAttribute(Element xml, Class<? extends IModelProperty> property) {
		String simple = property.getSimpleName();
		String local = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
		boolean inNamespace = property.getAnnotation(Namespace.class) != null;
		for (Object o : xml.attributes()) {
			Attribute a = (Attribute) o;
			String prefix = a.getNamespacePrefix();
			if (!inNamespace && a.getName().equals(local) && (prefix == null || prefix.isEmpty())) {
				return a;
			}
			if (inNamespace && prefix != null && !prefix.isEmpty() && (prefix + Character.toUpperCase(a.getName().charAt(0))
					+ a.getName().substring(1)).equalsIgnoreCase(simple)) {
				return a;
			}
		}
		return null;
	}

	/** The value of the property of elem ("" when absent). */
	protected String readValue(IModelElement elem) {
		if (elem == null || property == null) {
			return "";
		}
		Attribute a = findAttribute(elem.getXmlElement(), property);
		return a == null ? "" : a.getValue();
	}

	/** Writes value to the property of the bound element (not while refreshing or read-only). */
	protected void writeValue(Object value) {
		IModelElement elem = getElement();
		if (refreshing || binder.isReadOnly() || elem == null || property == null) {
			return;
		}
		IModelDocument doc = elem.getDocument();
		IModelUpdateSession session = doc.startUpdate();
		try {
			session.setProperty(elem, property, value);
		} finally {
			doc.endUpdate();
		}
	}
}
