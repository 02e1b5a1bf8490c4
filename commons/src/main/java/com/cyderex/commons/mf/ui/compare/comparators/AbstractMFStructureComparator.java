/*
 * Base of the compare nodes, each standing for an element. getChildren asks the manager's
 * comparator factory for a node per child element, links each back to this node as parent, and
 * caches the array until setElement is called again. A node's identity is its key: the manager's
 * key composite for the element, then '#', then the subclass's computeKey; equals and hashCode
 * both use that key. Its content is one id=content line per property descriptor. By default there
 * is one descriptor per attribute the element's clipboard handler copies.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.IdRefsPropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the compare nodes: a node stands for an element, its children are the nodes of
 * {@link #getChildElements()}, its content is the text of its compared properties, and two nodes
 * match when they are of the same class and have equal keys.
 */
public abstract class AbstractMFStructureComparator implements IMFStructureComparator, IMFPropertyComparator {

	private final IMFCompareManager compareManager;

	private IMFElement element;

	private IProject project;

	private IMFStructureComparator parent;

	private Object[] children;

	protected AbstractMFStructureComparator(IMFCompareManager compareManager) {
		this.compareManager = compareManager;
	}

	@Override
	public void setElement(IMFElement elem, IProject project) {
		this.element = elem;
		this.project = project;
		// Clearing the cache makes the next getChildren rebuild the child nodes for the new
		// element.
		this.children = null;
	}

	@Override
	public IMFElement getElement() {
		return element;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public IMFCompareManager getCompareManager() {
		return compareManager;
	}

	@Override
	public IMFStructureComparator getParentComparator() {
		return parent;
	}

	@Override
	public void setParentComparator(IMFStructureComparator parent) {
		this.parent = parent;
	}

	@Override
	public AbstractMFClipboardHandler getHandler() {
		IMFClipboardHandler handler = element != null ? element.getClipboardHandler() : null;
		// A handler of any other kind counts as none, so such nodes get no property descriptors
		// from the base class.
		return handler instanceof AbstractMFClipboardHandler ? (AbstractMFClipboardHandler) handler : null;
	}

	@Override
	public List<IMFElement> getChildElements() {
		// Returns a copy, so subclasses may filter or reorder the list without changing the
		// element's own children.
		return element == null ? new ArrayList<IMFElement>() : new ArrayList<IMFElement>(element.getChildren());
	}

	@Override
	public Object[] getChildren() {
		if (children == null) {
			List<Object> list = new ArrayList<Object>();
			for (IMFElement child : getChildElements()) {
				IMFStructureComparator node = compareManager.getComparatorFactory().createComparator(child, project);
				// A null node from the factory just leaves that child out of the tree.
				if (node != null) {
					node.setParentComparator(this);
					list.add(node);
				}
			}
			children = list.toArray();
		}
		return children;
	}

	/** The element's attributes, as its clipboard handler describes them. */
	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
		AbstractMFClipboardHandler handler = getHandler();
		if (handler == null) {
			return list;
		}
		IMFPropertyDescriptorFactory factory = compareManager.getPropertyDescriptorFactory();
		for (IClipboardAttributeDescriptor d : handler.getAttributesToCopy()) {
			String label = d.getLabel() + ':';
			// Attributes holding id references get an IdRefsPropertyDescriptor bound to the
			// compare manager; the others come from the manager's factory. Each label gets a
			// trailing colon, e.g. "Name" becomes "Name:".
			list.add(d.isIdRefsType() ? new IdRefsPropertyDescriptor(d.getAttributeName(), label, true, compareManager)
					: factory.createAttributeDescriptor(d.getAttributeName(), label, true));
		}
		return list;
	}

	@Override
	public boolean hasPropertyDescriptors() {
		return !getPropertyDescriptors().isEmpty();
	}

	/** The descriptors of descriptors whose ids are in ids, in the order of ids. */
	protected static List<IPropertyDescriptor> getPropertyDescriptorsByIds(List<IPropertyDescriptor> descriptors,
			Collection<String> ids) {
		List<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>();
		// Ids with no matching descriptor are skipped, and for a repeated descriptor id only the
		// first is taken; e.g. ids [b, a] over descriptors a, b, c give b, a.
		for (String id : ids) {
			for (IPropertyDescriptor d : descriptors) {
				if (id.equals(d.getId())) {
					result.add(d);
					break;
				}
			}
		}
		return result;
	}

	/** What identifies the node among its siblings, after the kind. */
	protected abstract String computeKey();

	@Override
	public String getKey() {
		// E.g. a key composite "K" and a computeKey of "x|" give "K#x|".
		return compareManager.getKeyComposite(element) + '#' + computeKey();
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match, so nodes of two different subclasses never pair even with
		// equal keys.
		if (!(obj instanceof AbstractMFStructureComparator) || obj.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(getKey(), ((AbstractMFStructureComparator) obj).getKey());
	}

	@Override
	public int hashCode() {
		// Hashing the same key as equals keeps equal nodes in the same hash bucket.
		return Objects.hashCode(getKey());
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getName() {
		IMFCompareLabelProvider<IMFElement> lp = compareManager.getCompareLabelProvider();
		// Without a label provider the name attribute is used, so element must already be set
		// here.
		return lp != null ? lp.getText(element, project) : element.valueOf("@name");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Image getImage() {
		IMFCompareLabelProvider<IMFElement> lp = compareManager.getCompareLabelProvider();
		return lp != null ? lp.getImage(element, project) : null;
	}

	@Override
	public String getType() {
		return compareManager.getFileExtension();
	}

	/** The compared properties as "id=content" lines. */
	public String getContentText() {
		StringBuilder sb = new StringBuilder();
		for (IPropertyDescriptor d : getPropertyDescriptors()) {
			// Each line reads like "name=Foo", in the order getPropertyDescriptors returns.
			sb.append(d.getId()).append('=').append(d.getContent(element, project)).append('\n');
		}
		return sb.toString();
	}

	@Override
	public InputStream getContents() {
		// The text is encoded as UTF-8 bytes.
		return new ByteArrayInputStream(getContentText().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getKey() + "]";
	}
}
