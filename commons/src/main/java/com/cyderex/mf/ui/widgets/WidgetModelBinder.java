/*
 * Creates widget bindings and keeps those that have been bound, so they can be refreshed together.
 * Each on method makes a binding, and the binding joins this binder's list only when bind is
 * called on it. Bindings without an element of their own read the binder's element, so rebindAll
 * changes what they show and refreshes them. modelChanged refreshes only the bindings whose
 * element is among those changed.
 */
package com.cyderex.mf.ui.widgets;

import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Binds widgets to the properties of model elements: each binding shows its element's property
 * and writes the user's changes (unless the binder is read-only). Bindings made with a null
 * element follow the element given to {@link #rebindAll(IModelElement)}.
 */
public class WidgetModelBinder {

	private final boolean readOnly;

	private final List<WidgetModelBinding<?, ?>> bindings = new ArrayList<WidgetModelBinding<?, ?>>();

	private IModelElement element;

	public WidgetModelBinder(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public IModelElement getElement() {
		return element;
	}

	/**
	 * Called from bind; the contains check keeps a binding that is bound twice from being
	 * refreshed twice per pass.
	 */
	void register(WidgetModelBinding<?, ?> binding) {
		if (!bindings.contains(binding)) {
			bindings.add(binding);
		}
	}

	public TextModelBinding on(Text text) {
		return new TextModelBinding(this, text);
	}

	public HyperlinkModelBinding on(Hyperlink link) {
		return new HyperlinkModelBinding(this, link);
	}

	public LabelModelBinding on(Label label) {
		return new LabelModelBinding(this, label);
	}

	/**
	 * ComboModelBinding expects exactly one of its two combos to be non-null, so this passes null
	 * for the CCombo, and the next method passes null for the Combo.
	 */
	public ComboModelBinding on(Combo combo) {
		return new ComboModelBinding(this, combo, null);
	}

	public ComboModelBinding on(CCombo combo) {
		return new ComboModelBinding(this, null, combo);
	}

	public SourceViewerModelBinding on(ITextViewer viewer) {
		return new SourceViewerModelBinding(this, viewer);
	}

	public CheckboxModelBinding onCheckbox(Button button) {
		return new CheckboxModelBinding(this, button);
	}

	public RadioModelBinding onRadio(Button button) {
		return new RadioModelBinding(this, button);
	}

	/** The bindings without an element of their own now show elem. */
	public void rebindAll(IModelElement elem) {
		this.element = elem;
		refreshAll();
	}

	/**
	 * Only clears the element and refreshes nothing, so widgets keep their old values until the
	 * next refresh disables those that have no element of their own.
	 */
	public void unbindAll() {
		this.element = null;
	}

	public void refreshAll() {
		// Iterates over a copy because disposed bindings are removed from the list inside this
		// loop.
		for (WidgetModelBinding<?, ?> b : new ArrayList<WidgetModelBinding<?, ?>>(bindings)) {
			if (b.getWidget().isDisposed()) {
				bindings.remove(b);
			} else {
				b.refresh();
			}
		}
	}

	/** Refreshes the bindings of the elements changed. */
	public void modelChanged(ModelChangedEvent event) {
		for (WidgetModelBinding<?, ?> b : new ArrayList<WidgetModelBinding<?, ?>>(bindings)) {
			// A null event refreshes every live binding. Otherwise the binding's effective
			// element, its own or the binder's, must be among the changed elements.
			if (!b.getWidget().isDisposed() && (event == null || event.getElements().contains(b.getElement()))) {
				b.refresh();
			}
		}
	}

	/** A label showing a property, or what a function computes from the element. */
	public static class LabelModelBinding extends WidgetModelBinding<Label, LabelModelBinding> {

		private Function<IModelElement, String> function;

		LabelModelBinding(WidgetModelBinder binder, Label label) {
			super(binder, label);
		}

		public LabelModelBinding function(Function<IModelElement, String> function) {
			this.function = function;
			return this;
		}

		@Override
		protected void hook() {
		}

		@Override
		protected boolean isEditing() {
			return false;
		}

		@Override
		protected void show(IModelElement elem) {
			// With a function, a null element shows "" rather than calling it, and a null result
			// also shows as "".
			String v = function != null ? (elem == null ? "" : function.apply(elem)) : readValue(elem);
			widget.setText(v == null ? "" : v);
		}
	}

	/** A read-only combo choosing the property among the values supplied. */
	public static class ComboModelBinding extends WidgetModelBinding<Control, ComboModelBinding> {

		private final Combo combo;

		private final CCombo ccombo;

		private Supplier<? extends List<String>> valuesSupplier;

		ComboModelBinding(WidgetModelBinder binder, Combo combo, CCombo ccombo) {
			// The superclass gets whichever combo is non-null, so enabling, disposal and listener
			// hooking use that control.
			super(binder, combo != null ? combo : ccombo);
			this.combo = combo;
			this.ccombo = ccombo;
		}

		public ComboModelBinding valuesSupplier(Supplier<? extends List<String>> valuesSupplier) {
			this.valuesSupplier = valuesSupplier;
			return this;
		}

		private List<String> values() {
			// The supplier is asked on every show and every selection. Without one the combo has
			// no items and never writes.
			return valuesSupplier == null ? new ArrayList<String>() : valuesSupplier.get();
		}

		@Override
		protected void hook() {
			widget.addListener(SWT.Selection, e -> {
				int i = combo != null ? combo.getSelectionIndex() : ccombo.getSelectionIndex();
				List<String> values = values();
				// Index -1, meaning no selection, or an index past the current values writes
				// nothing.
				if (i >= 0 && i < values.size()) {
					writeValue(values.get(i));
				}
			});
		}

		@Override
		protected void show(IModelElement elem) {
			List<String> values = values();
			String[] items = values.toArray(new String[values.size()]);
			// An absent or unknown value gives -1, so after setItems the combo shows nothing
			// selected.
			int index = values.indexOf(readValue(elem));
			if (combo != null) {
				combo.setItems(items);
				combo.select(index);
			} else {
				ccombo.setItems(items);
				ccombo.select(index);
			}
		}
	}

	/** A check box: checked for the true values, writes the first true or false value. */
	public static class CheckboxModelBinding extends WidgetModelBinding<Button, CheckboxModelBinding> {

		/**
		 * By default "true" checks the box, while "false" or an absent attribute ("") leaves it
		 * unchecked; unchecking writes "false".
		 */
		private List<String> trueValues = Arrays.asList("true");

		private List<String> falseValues = Arrays.asList("false", "");

		CheckboxModelBinding(WidgetModelBinder binder, Button button) {
			super(binder, button);
		}

		public CheckboxModelBinding trueValues(String[] values) {
			this.trueValues = Arrays.asList(values);
			return this;
		}

		public CheckboxModelBinding falseValues(String[] values) {
			this.falseValues = Arrays.asList(values);
			return this;
		}

		@Override
		protected void hook() {
			// Only the first entry of each list is written, so both lists must have at least one
			// entry.
			widget.addListener(SWT.Selection, e -> writeValue(widget.getSelection() ? trueValues.get(0) : falseValues.get(0)));
		}

		@Override
		protected void show(IModelElement elem) {
			widget.setSelection(trueValues.contains(readValue(elem)));
		}
	}

	/** A radio button selected when the property has its value, which it writes when chosen. */
	public static class RadioModelBinding extends WidgetModelBinding<Button, RadioModelBinding> {

		private Object value;

		RadioModelBinding(WidgetModelBinder binder, Button button) {
			super(binder, button);
		}

		public RadioModelBinding values(Object value) {
			this.value = value;
			return this;
		}

		private String text() {
			// Enums compare by their lower-case name, for example ApplicationType.WEB_CLIENT gives
			// "web_client"; other values use String.valueOf.
			return value instanceof Enum ? ((Enum<?>) value).name().toLowerCase() : String.valueOf(value);
		}

		@Override
		protected void hook() {
			widget.addListener(SWT.Selection, e -> {
				if (widget.getSelection()) {
					// The value is written as given, while show matches it by its text, ignoring
					// case.
					writeValue(value);
				}
			});
		}

		@Override
		protected void show(IModelElement elem) {
			String v = readValue(elem);
			widget.setSelection(v.equalsIgnoreCase(text()) || (value instanceof Enum && v.equalsIgnoreCase(((Enum<?>) value).name())));
		}
	}

	/** A text viewer showing the text of the element (or of its child of a type). */
	public static class SourceViewerModelBinding extends WidgetModelBinding<Control, SourceViewerModelBinding> {

		private final ITextViewer viewer;

		private Class<? extends IModelElement> textType;

		SourceViewerModelBinding(WidgetModelBinder binder, ITextViewer viewer) {
			super(binder, viewer.getTextWidget());
			this.viewer = viewer;
			// A viewer without a document gets an empty one, because hook attaches its listener to
			// the document.
			if (viewer.getDocument() == null) {
				viewer.setDocument(new Document());
			}
		}

		public SourceViewerModelBinding textType(Class<? extends IModelElement> textType) {
			this.textType = textType;
			return this;
		}

		private IModelElement target(IModelElement elem) {
			// Without textType, the element itself holds the text. Otherwise the text sits in the
			// first child whose public type is assignable to textType, or there is none (null).
			if (elem == null || textType == null) {
				return elem;
			}
			for (IModelElement child : elem.getChildren()) {
				if (textType.isAssignableFrom(child.getPublicType())) {
					return child;
				}
			}
			return null;
		}

		@Override
		protected void hook() {
			viewer.setEditable(!binder.isReadOnly());
			viewer.getDocument().addDocumentListener(new org.eclipse.jface.text.IDocumentListener() {
				@Override
				public void documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent event) {
				}

				@Override
				public void documentChanged(org.eclipse.jface.text.DocumentEvent event) {
					IModelElement elem = getElement();
					IModelElement t = target(elem);
					// Document changes made by show during a refresh are not written back.
					if (isRefreshing() || binder.isReadOnly() || elem == null) {
						return;
					}
					String text = viewer.getDocument().get();
					com.cyderex.mf.core.IModelDocument doc = elem.getDocument();
					com.cyderex.mf.core.IModelUpdateSession session = doc.startUpdate();
					try {
						// If the element has no child of textType yet, the first edit creates one
						// and adds it in the same update session as the text.
						if (t == null && textType != null) {
							t = doc.create(textType);
							session.addChild(elem, t);
						}
						session.setText(t, text);
					} finally {
						// endUpdate runs in finally, so the session is closed even when create or
						// setText throws.
						doc.endUpdate();
					}
				}
			});
		}

		@Override
		protected boolean isEditing() {
			return false;
		}

		@Override
		protected void show(IModelElement elem) {
			IModelElement t = target(elem);
			String text = t == null ? "" : t.getText();
			// Comparing first avoids resetting an unchanged document; when a new text is set, the
			// resulting documentChanged happens while refreshing and is ignored.
			if (!viewer.getDocument().get().equals(text)) {
				viewer.getDocument().set(text);
			}
		}
	}
}
