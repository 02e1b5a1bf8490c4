package com.cyderex.commons.eclipse.ui.viewers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import com.google.common.base.Function;

/**
 * Builds a label provider that hands each element of type T to the label supplier registered
 * for its type. The type of an element is given by the type function (by default its class);
 * when no supplier is registered for that type exactly, the first registered type the element
 * is an instance of is used, then the known types. Other elements get the plain LabelProvider
 * labels.
 */
public class LabelSupplierProviderBuilder<T> {

	private final Class<T> elementType;
	private final Set<Class<?>> types = new LinkedHashSet<Class<?>>();
	private final Map<Class<?>, ILabelSupplier<?>> suppliers = new LinkedHashMap<Class<?>, ILabelSupplier<?>>();
	private Function<? super T, ? extends Class<?>> typeFunction;

	public LabelSupplierProviderBuilder(Class<T> elementType) {
		this.elementType = elementType;
	}

	/** The types that elements may have, searched when an element's own type has no supplier. */
	public LabelSupplierProviderBuilder<T> types(Iterable<? extends Class<?>> types) {
		for (Class<?> type : types) {
			this.types.add(type);
		}
		return this;
	}

	public LabelSupplierProviderBuilder<T> typeFunction(Function<? super T, ? extends Class<?>> typeFunction) {
		this.typeFunction = typeFunction;
		return this;
	}

	public LabelSupplierProviderBuilder<T> register(Class<?> type, ILabelSupplier<?> supplier) {
		suppliers.put(type, supplier);
		return this;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	ILabelSupplier<Object> supplierFor(Object element) {
		if (!elementType.isInstance(element)) {
			return null;
		}
		Class<?> type = typeFunction != null ? typeFunction.apply(elementType.cast(element)) : element.getClass();
		ILabelSupplier supplier = type != null ? suppliers.get(type) : null;
		if (supplier == null) {
			for (Map.Entry<Class<?>, ILabelSupplier<?>> entry : suppliers.entrySet()) {
				if (entry.getKey().isInstance(element) || type != null && entry.getKey().isAssignableFrom(type)) {
					return (ILabelSupplier) entry.getValue();
				}
			}
		}
		return supplier;
	}

	public ILabelProvider build() {
		final LabelSupplierProviderBuilder<T> copy = new LabelSupplierProviderBuilder<T>(elementType);
		copy.types.addAll(types);
		copy.suppliers.putAll(suppliers);
		copy.typeFunction = typeFunction;
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				ILabelSupplier<Object> supplier = copy.supplierFor(element);
				return supplier != null ? supplier.getText(element) : super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				ILabelSupplier<Object> supplier = copy.supplierFor(element);
				return supplier != null ? supplier.getImage(element) : super.getImage(element);
			}
		};
	}
}
