/*
 * Supplies a JFace tree of search results: the subclass's computeChildren gives the nodes under
 * the input and under its own result objects, containers expand to their hits, and hits are
 * leaves. getElements and hasChildren both go through getChildren, so every level of the tree is
 * decided in one place. A hit's parent is its container. The nested label provider names hits by
 * their label, marking indirect ones, and names containers by their workspace-relative file path.
 */
package com.cyderex.commons.mf.ui.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Tree of a search result: the part gives the children of its result objects
 * ({@link #computeChildren}, normally {@link SearchResultElementsContainer}s); the hits of a
 * container are its children.
 */
public abstract class AbstractSearchTreeProvider implements ITreeContentProvider {

	/** Labels hits and containers; parts extend it for their own nodes. */
	public abstract static class AbstractSearchTreeLabelProvider extends LabelProvider {

		/** The label provider decorated by the workbench decorators (problem markers ...). */
		public static ILabelProvider createLabelDecorator(ILabelProvider labelProvider) {
			// Outside a running workbench no decorator is fetched, and the plain provider is
			// returned unchanged.
			ILabelDecorator decorator = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator() : null;
			return decorator != null ? new DecoratingLabelProvider(labelProvider, decorator) : labelProvider;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof ISearchResultElement) {
				ISearchResultElement resultElement = (ISearchResultElement) element;
				String label = resultElement.getLabel() != null ? resultElement.getLabel() : "";
				// An indirect hit labelled "Foo" shows as "Foo (indirect)"; a null label becomes
				// empty first.
				return resultElement.isIndirect() ? label + " (indirect)" : label;
			}
			if (element instanceof SearchResultElementsContainer) {
				IFile file = ((SearchResultElementsContainer) element).getFile();
				// makeRelative drops the leading slash, so /proj/model.xml shows as
				// proj/model.xml.
				return file != null ? file.getFullPath().makeRelative().toString() : "";
			}
			return element != null ? String.valueOf(element) : "";
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof ISearchResultElement) {
				return ((ISearchResultElement) element).getImage();
			}
			// Containers get the shared file icon only while the workbench runs; otherwise, like
			// unknown elements, they get no image.
			if (element instanceof SearchResultElementsContainer && PlatformUI.isWorkbenchRunning()) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			}
			return null;
		}
	}

	/**
	 * One shared empty array serves leaves and null parents, so they allocate nothing.
	 */
	private static final Object[] NO_CHILDREN = new Object[0];

	/** The children of the part's own nodes (search results ...). */
	public abstract Object[] computeChildren(Object parentElement);

	public abstract ILabelProvider getLabelProvider();

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof SearchResultElementsContainer) {
			return ((SearchResultElementsContainer) parentElement).getResultElements().toArray();
		}
		// Hits are leaves, and a null input has no children.
		if (parentElement instanceof ISearchResultElement || parentElement == null) {
			return NO_CHILDREN;
		}
		// Anything else is the subclass's own node; a null answer from it is turned into no
		// children.
		Object[] children = computeChildren(parentElement);
		return children != null ? children : NO_CHILDREN;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof ISearchResultElement) {
			// Only hits know their parent; containers and subclass nodes report none.
			return ((ISearchResultElement) element).getContainer();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// The children are computed in full just to count them, so computeChildren runs again for
		// subclass nodes.
		return getChildren(element).length > 0;
	}
}
