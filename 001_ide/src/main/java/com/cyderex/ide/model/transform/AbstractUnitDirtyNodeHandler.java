/*
 * Specializes the dirty-reference handler for values derived from one interaction element. The
 * subclass supplies the element's id, and the context built from it pairs the document, that id
 * and the project directory. The element is looked up lazily, once per context, and is kept only
 * when its parent is ViewComponents or Operations; otherwise no possible values are produced.
 * Subclasses compute the values from a UnitContext that exposes the element, a retriever for its
 * document and the project directory.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.model.ElementRetriever;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

abstract class AbstractUnitDirtyNodeHandler extends AbstractDirtyRefNodeHandler {

	private final ElementRetrieverProvider elementRetrieverProvider;

	protected AbstractUnitDirtyNodeHandler(InputRegistry inputRegistry,
			ElementRetrieverProvider elementRetrieverProvider) {
		super(inputRegistry);
		this.elementRetrieverProvider = Preconditions.checkNotNull(elementRetrieverProvider);
	}

	@Override
	protected final InteractionElementRef createComputeContext(Node node, Input input) {
		// A null id means the node names no element, so no context is created and getReferences
		// reports nothing for this node.
		String interactionElementId = getReferenceInteractionElementId(node); 
		if (interactionElementId == null) {
			return null;
		}
		File projectDir = input.getProject().getLocation().toFile().getAbsoluteFile();
		return new InteractionElementRef(input.getDocument(), interactionElementId, projectDir);
	}
	
	protected abstract String getReferenceInteractionElementId(Node node);

	protected final Element getElementById(Node contextNode, String id) {
		Preconditions.checkNotNull(contextNode);
		Preconditions.checkNotNull(id);
		ElementRetriever retriever = elementRetrieverProvider.getElementRetriever(contextNode .getDocument());
		return retriever.getById(id);
	}

	@Override
	protected final List<String> computePossibleDirtyValues(Object context) {
		InteractionElementRef unitRef = (InteractionElementRef) context;
		// init returns at once after its first call, so the lookup happens only once even though
		// the list is computed both before and after a change.
		unitRef.init();
		if (unitRef.unit != null) {
			return computePossibleValues(new UnitContext(unitRef));
		}
		return ImmutableList.of();
	}

	protected abstract List<String> computePossibleValues(UnitContext context);
	
	private final class InteractionElementRef {
		final Document document;
		final String interactionElementId;
		final File projectDir;
		boolean initd = false;
		Element unit = null;
		InteractionElementRef(Document document, String interactionElementId, File projectDir) {
			super();
			this.document = document;
			this.interactionElementId = interactionElementId;
			this.projectDir = projectDir;
		}
		void init() {
			if (initd) return;
			initd = true;
			unit = getElementById(document, interactionElementId);
			if (unit == null) {
				return;
			}
			String containerType = unit.getParent().getName();
			// Any other container clears unit, and computePossibleDirtyValues then returns an
			// empty list.
			if ("ViewComponents".equals(containerType) || "Operations".equals(containerType)) {
				return;
			}
			unit = null;
		}
		@Override
		public boolean equals(Object obj) {
			// Equality is the same document instance plus an equal id and project directory. This
			// is what lets nodes that refer to the same element share one cached list; hashCode
			// uses only the id, which stays consistent with that.
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof InteractionElementRef)) {
				return false;
			}
			InteractionElementRef that = (InteractionElementRef) obj;
			if ((this.document == that.document)
					&& (this.interactionElementId.equals(that.interactionElementId))
					&& (this.projectDir.equals(that.projectDir))) {
				return true;
			}
			return false;
		}
		@Override
		public int hashCode() {
			return interactionElementId.hashCode();
		}
	}
	
	protected final class UnitContext {
		
		private final InteractionElementRef unitRef;
		
		private UnitContext(InteractionElementRef unitRef) {
			assert unitRef != null;
			this.unitRef = unitRef;
		}

		public Element getUnit() {
			return unitRef.unit;
		}

		public ElementRetriever getElementRetriever() {
			// Needs a non-null unit, which computePossibleDirtyValues checks before it creates any
			// UnitContext.
			return elementRetrieverProvider.getElementRetriever(unitRef.unit.getDocument());
		}
		
		public File getProjectDir() {
			return unitRef.projectDir;
		}
		
	}
}
