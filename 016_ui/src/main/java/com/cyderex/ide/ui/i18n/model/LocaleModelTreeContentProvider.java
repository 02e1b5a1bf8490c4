package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.components.core.ComponentsProjectType;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree of the localizable model elements of a project (the Model node of the localization
 * dialog), computed by LocalizableElementProvider with the cache of the bundle entry provider.
 */
public final class LocaleModelTreeContentProvider implements ITreeContentProvider {

	private final LocalizableElementProvider.ChildrenCache childrenCache;
	private final ComponentsProjectType componentsProjectType;

	public LocaleModelTreeContentProvider(LocalizableElementProvider.ChildrenCache childrenCache,
			ComponentsProjectType componentsProjectType) {
		this.childrenCache = childrenCache;
		this.componentsProjectType = componentsProjectType;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return LocalizableElementProvider.getChildren(parentElement, childrenCache, componentsProjectType);
	}

	@Override
	public Object getParent(Object element) {
		return LocalizableElementProvider.getParent(element);
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
