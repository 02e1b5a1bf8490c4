/*
 * Labels model elements of one kind. getText reads the element's @name attribute, falls back to
 * @id, and finally to a readable kind name built by getGenericText from the element's public type.
 * getGenericImage and getLabelProvider route back to this provider, and getIdRefsValue reuses the
 * @id attribute. The nested Wrapper forwards every query to a delegate so a subclass can override
 * single answers, but its dispose does nothing to the delegate.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Base label provider of the elements of a model kind: the text of an element is its name, else
 * its id, else the name of its kind.
 */
public abstract class AbstractMFElementLabelProvider extends LabelProvider implements IMFElementLabelProvider {

	private final String modelId;

	protected AbstractMFElementLabelProvider(String modelId) {
		this.modelId = modelId;
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IMFElement) {
			IMFElement e = (IMFElement) element;
			String name = e.valueOf("@name");
			// An empty name falls through to the id, not only a missing one.
			if (!name.isEmpty()) {
				return name;
			}
			String id = e.valueOf("@id");
			// With neither name nor id the kind name is shown, e.g. "Domain Class".
			return id.isEmpty() ? getGenericText(element) : id;
		}
		// Objects that are not elements get LabelProvider's default text.
		return super.getText(element);
	}

	@Override
	public void decorate(StyledString styledString, Object element) {
	}

	/** "IDomainClass" gives "Domain Class". */
	@Override
	public String getGenericText(Object object) {
		// The type comes from an element's public type or from a Class passed in directly; any
		// other object gets its runtime class's simple name, and null gets an empty string.
		Class<?> type = object instanceof IMFElement ? ((IMFElement) object).getPublicType()
				: object instanceof Class ? (Class<?>) object : null;
		if (type == null) {
			return object == null ? "" : object.getClass().getSimpleName();
		}
		String name = type.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A space goes before a capital only when a lowercase letter precedes it:
			// "DomainClass" gives "Domain Class", while "XMLNode" gets no space at all because
			// each capital follows another capital or starts the name.
			if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public Image getGenericImage(Object object) {
		// The kind image is the element's own image unless a subclass overrides this method.
		return getImage(object);
	}

	@Override
	public String getIdRefsValue(Object element) {
		return element instanceof IMFElement ? ((IMFElement) element).valueOf("@id") : "";
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return this;
	}

	/** Delegates everything to another provider; subclasses change single answers. */
	public static class Wrapper implements IMFElementLabelProvider {

		private final IMFElementLabelProvider delegate;

		public Wrapper(IMFElementLabelProvider delegate) {
			this.delegate = delegate;
		}

		@Override
		public Image getImage(Object element) {
			return delegate.getImage(element);
		}

		@Override
		public String getText(Object element) {
			return delegate.getText(element);
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
			delegate.addListener(listener);
		}

		/**
		 * Leaves the delegate undisposed, so the delegate stays usable after the wrapper is
		 * disposed.
		 */
		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return delegate.isLabelProperty(element, property);
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			delegate.removeListener(listener);
		}

		@Override
		public void decorate(StyledString styledString, Object element) {
			delegate.decorate(styledString, element);
		}

		@Override
		public String getGenericText(Object object) {
			return delegate.getGenericText(object);
		}

		@Override
		public Image getGenericImage(Object object) {
			return delegate.getGenericImage(object);
		}

		@Override
		public String getIdRefsValue(Object element) {
			return delegate.getIdRefsValue(element);
		}

		@Override
		public String getModelId() {
			return delegate.getModelId();
		}

		@Override
		public ILabelProvider getLabelProvider() {
			// Returns the wrapper, not the delegate, so callers that ask for the label provider
			// get the wrapper's overridden answers.
			return this;
		}
	}
}
