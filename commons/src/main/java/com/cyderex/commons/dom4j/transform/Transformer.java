/*
 * Runs a list of steps over a set of dom4j documents and keeps identifier-like values consistent
 * as the documents change. transform() first gathers initial infos, then scans all elements and
 * attributes into per-node bindings and per-document indexes, and checks definite references
 * before any step runs. For each rule of each step, it collects the matching nodes, lets the rule
 * edit them in place, and then calls reconcile(). reconcile() rescans, compares the new bindings
 * with the previous ones, and asks propagate() to rewrite referencing nodes. All index maps and
 * bindings are per-run state that is emptied when transform() ends, whether it returns or throws.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Transforms documents step by step, keeping their tokens consistent. Each node is given to the
 * first node handler whose filter matches it; the handlers tell which tokens (e.g. ids) the nodes
 * declare and reference. After each rule the documents are compared with their previous state:
 * new declaring nodes get their initial value (and the prefix of their container), and when a
 * declared token changes or disappears the nodes referencing it get their new values from their
 * handlers, until nothing changes any more.
 */
public final class Transformer implements TransformContext {

	/**
	 * Pairs a filter with a handler or initializer; the lists of entries are searched in
	 * registration order and the first matching filter wins.
	 */
	private static final class Entry<T> {
		final NodeFilter filter;

		final T value;

		Entry(NodeFilter filter, T value) {
			this.filter = filter;
			this.value = value;
		}
	}

	/** What the last scan found for a node that has a handler. */
	private static final class Binding {
		final NodeHandler handler;

		/**
		 * Node value at scan time, as given by valueOf.
		 */
		final String value;

		/**
		 * Token the node declares, or null when it declares none or its handler threw.
		 */
		final Token declaration;

		/**
		 * Token of the nearest ancestor found by containerToken, or null.
		 */
		final Token container;

		final Element containerElement;

		/**
		 * A private copy of the handler's references; empty when the handler returned null or
		 * threw.
		 */
		final Set<Token> references;

		Binding(NodeHandler handler, String value, Token declaration, Token container, Element containerElement, Set<Token> references) {
			this.handler = handler;
			this.value = value;
			this.declaration = declaration;
			this.container = container;
			this.containerElement = containerElement;
			this.references = references;
		}
	}

	/**
	 * Earlier registrations take precedence, because handlerFor stops at the first matching
	 * filter.
	 */
	private final List<Entry<NodeHandler>> handlers = new ArrayList<Entry<NodeHandler>>();

	private final List<Entry<NodeInitializer>> initializers = new ArrayList<Entry<NodeInitializer>>();

	/**
	 * Iteration walks a snapshot, so a listener that adds or removes listeners during a callback
	 * does not disturb the loop.
	 */
	private final List<TransformListener> listeners = new CopyOnWriteArrayList<TransformListener>();

	private final List<Step> steps = new ArrayList<Step>();

	/**
	 * Receives runtime exceptions from listeners and node handlers, as well as undeclared tokens
	 * found by checkReferences.
	 */
	private DefaultErrorHandler errorHandler = new DefaultErrorHandler();

	/**
	 * Empty outside a transform run.
	 */
	private List<Document> documents = ImmutableList.of();

	/**
	 * Bindings from the latest scan; reconcile compares them with a fresh scan to find what a rule
	 * changed.
	 */
	private Map<Node, Binding> bindings = new LinkedHashMap<Node, Binding>();

	/**
	 * Filled once before the first step; nodes created later have no entry, so their
	 * getInitialInfo returns null.
	 */
	private final Map<Node, Object> initialInfos = new IdentityHashMap<Node, Object>();

	/**
	 * For each document, the first node (in document order) declaring each token.
	 */
	private final Map<Document, Map<Token, Node>> declarations = new IdentityHashMap<Document, Map<Token, Node>>();

	private final Map<Document, Map<Token, List<Node>>> referants = new IdentityHashMap<Document, Map<Token, List<Node>>>();

	/**
	 * First node across all documents declaring each universe-scoped token; these tokens are
	 * available in every document.
	 */
	private final Map<Token, Node> universe = new LinkedHashMap<Token, Node>();

	/**
	 * Lazy cache for getAvailable, rebuilt after each scan.
	 */
	private final Map<Document, Set<Token>> available = new IdentityHashMap<Document, Set<Token>>();

	public void addNodeHandler(NodeFilter filter, NodeHandler handler) {
		handlers.add(new Entry<NodeHandler>(Preconditions.checkNotNull(filter), Preconditions.checkNotNull(handler)));
	}

	public void addNodeInitializer(NodeFilter filter, NodeInitializer initializer) {
		initializers.add(new Entry<NodeInitializer>(Preconditions.checkNotNull(filter), Preconditions.checkNotNull(initializer)));
	}

	public void addListener(TransformListener listener) {
		listeners.add(Preconditions.checkNotNull(listener));
	}

	public void removeListener(TransformListener listener) {
		listeners.remove(listener);
	}

	public void setErrorHandler(DefaultErrorHandler errorHandler) {
		this.errorHandler = Preconditions.checkNotNull(errorHandler);
	}

	public void addStep(Step step) {
		steps.add(Preconditions.checkNotNull(step));
	}

	/**
	 * The index follows List.add, so it must lie between 0 and the number of steps.
	 */
	public void addStepAt(int index, Step step) {
		steps.add(index, Preconditions.checkNotNull(step));
	}

	public void addStepAfter(Step previous, Step step) {
		// indexOf uses equals and finds the first occurrence.
		int index = steps.indexOf(previous);
		Preconditions.checkArgument(index >= 0, "Unknown step %s", previous);
		steps.add(index + 1, Preconditions.checkNotNull(step));
	}

	public void addStepBefore(Step next, Step step) {
		int index = steps.indexOf(next);
		Preconditions.checkArgument(index >= 0, "Unknown step %s", next);
		steps.add(index, Preconditions.checkNotNull(step));
	}

	public void removeStep(Step step) {
		steps.remove(step);
	}

	public List<Step> getSteps() {
		return Collections.unmodifiableList(steps);
	}

	/** Runs the steps over the documents, which are transformed together (universe-scoped tokens are shared). */
	public void transform(List<Document> documents) throws InvalidInputException {
		// The input list is copied, so changes the caller makes to it during the run are not seen.
		this.documents = ImmutableList.copyOf(documents);
		try {
			// Initial infos are taken from the untouched input, before any step edits it.
			initialInfos.clear();
			for (Document document : this.documents) {
				initialize(document);
			}
			bindings = scan();
			// If the error handler throws here, the run ends before any listener receives begin or
			// end.
			for (Map.Entry<Node, Binding> e : bindings.entrySet()) {
				checkReferences(e.getKey(), e.getValue());
			}
			for (TransformListener listener : listeners) {
				try {
					listener.begin(this);
				} catch (RuntimeException e) {
					errorHandler.handlerListenerError(e);
				}
			}
			try {
				// Iterates a copy, so adding or removing steps while the run is in progress does
				// not change the steps of this run.
				for (Step step : new ArrayList<Step>(steps)) {
					runStep(step);
				}
			} finally {
				// Listeners are told end even when a step throws.
				for (TransformListener listener : listeners) {
					try {
						listener.end(this);
					} catch (RuntimeException e) {
						errorHandler.handlerListenerError(e);
					}
				}
			}
		} finally {
			// Resets every per-run field, so the documents and nodes are not kept after the run
			// and the next run starts empty.
			this.documents = ImmutableList.of();
			bindings = new LinkedHashMap<Node, Binding>();
			initialInfos.clear();
			declarations.clear();
			referants.clear();
			universe.clear();
			available.clear();
		}
	}

	private void runStep(Step step) throws InvalidInputException {
		for (TransformListener listener : listeners) {
			try {
				listener.beginStep(this, step);
			} catch (RuntimeException e) {
				errorHandler.handlerListenerError(e);
			}
		}
		for (Rule rule : step.getRules()) {
			// All matches are collected across all documents before any is transformed, so nodes
			// that a transformation adds are not visited by the same rule.
			List<Node> nodes = new ArrayList<Node>();
			for (Document document : documents) {
				collect(document, rule.getFilter(), nodes);
			}
			TransformationContext context = new RuleContext();
			for (Node node : nodes) {
				// Skips nodes that an earlier transformation in this rule detached; a Document has
				// no owning document of its own, so it is kept.
				if (!(node instanceof Document) && node.getDocument() == null) {
					continue;
				}
				rule.getTransformation().transform(node, context);
				for (TransformListener listener : listeners) {
					try {
						listener.nodeTransformed(this, node);
					} catch (RuntimeException e) {
						errorHandler.handlerListenerError(e);
					}
				}
			}
			// A rule that matched nothing has made no edits, so the rescan is skipped.
			if (!nodes.isEmpty()) {
				reconcile();
			}
		}
		for (TransformListener listener : listeners) {
			try {
				listener.endStep(this, step);
			} catch (RuntimeException e) {
				errorHandler.handlerListenerError(e);
			}
		}
	}

	/**
	 * Pre-order walk: the node, then its attributes, then its child elements recursively; other
	 * child nodes are tested only when passed in directly. createElementClone relies on this fixed
	 * order to pair each original with its copy by index.
	 */
	private static void collect(Node node, NodeFilter filter, List<Node> nodes) {
		if (filter.matches(node)) {
			nodes.add(node);
		}
		if (node instanceof Element) {
			Element element = (Element) node;
			for (int i = 0; i < element.attributeCount(); i++) {
				if (filter.matches(element.attribute(i))) {
					nodes.add(element.attribute(i));
				}
			}
			for (int i = 0; i < element.nodeCount(); i++) {
				if (element.node(i) instanceof Element) {
					collect(element.node(i), filter, nodes);
				}
			}
		} else if (node instanceof Document && ((Document) node).getRootElement() != null) {
			collect(((Document) node).getRootElement(), filter, nodes);
		}
	}

	/**
	 * Each element and attribute gets the info of the first matching initializer; nodes that no
	 * initializer matches get no entry.
	 */
	private void initialize(Document document) {
		if (initializers.isEmpty()) {
			return;
		}
		List<Node> nodes = new ArrayList<Node>();
		collect(document, new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node instanceof Element || node instanceof Attribute;
			}
		}, nodes);
		for (Node node : nodes) {
			for (Entry<NodeInitializer> entry : initializers) {
				if (entry.filter.matches(node)) {
					initialInfos.put(node, entry.value.createInitialInfo(node));
					break;
				}
			}
		}
	}

	private NodeHandler handlerFor(Node node) {
		for (Entry<NodeHandler> entry : handlers) {
			if (entry.filter.matches(node)) {
				return entry.value;
			}
		}
		return null;
	}

	/** Indexes the declarations and references of all documents, and returns the nodes' bindings. */
	private Map<Node, Binding> scan() {
		declarations.clear();
		referants.clear();
		universe.clear();
		available.clear();
		// dom4j nodes compare by identity: linked maps keep them in document order
		Map<Node, NodeHandler> handled = new LinkedHashMap<Node, NodeHandler>();
		Map<Node, Token> declared = new LinkedHashMap<Node, Token>();
		for (Document document : documents) {
			Map<Token, Node> docDeclarations = new LinkedHashMap<Token, Node>();
			declarations.put(document, docDeclarations);
			referants.put(document, new LinkedHashMap<Token, List<Node>>());
			List<Node> nodes = new ArrayList<Node>();
			collect(document, new NodeFilter() {
				@Override
				public boolean matches(Node node) {
					return node instanceof Element || node instanceof Attribute;
				}
			}, nodes);
			for (Node node : nodes) {
				NodeHandler handler = handlerFor(node);
				if (handler == null) {
					continue;
				}
				handled.put(node, handler);
				try {
					// A failing handler is reported, and the node stays handled as a node that
					// declares nothing.
					Token token = handler.getDeclaration(context(node));
					if (token != null) {
						declared.put(node, token);
						if (!docDeclarations.containsKey(token)) {
							docDeclarations.put(token, node);
						}
						// Only the first universe-scoped declarer of a token is kept, even when
						// several documents declare it.
						if (handler.getDeclarationScope(context(node)) == Scope.UNIVERSE && !universe.containsKey(token)) {
							universe.put(token, node);
						}
					}
				} catch (RuntimeException ex) {
					errorHandler.handlerListenerError(ex);
				}
			}
		}
		// Declaration handlers may have filled the cache from partial indexes during the first
		// pass, so it is emptied before references are read.
		available.clear();
		Map<Node, Binding> result = new LinkedHashMap<Node, Binding>();
		for (Map.Entry<Node, NodeHandler> e : handled.entrySet()) {
			Node node = e.getKey();
			NodeContext context = context(node);
			Set<Token> references;
			// Single-element array that containerToken uses as an out parameter for the ancestor
			// it found.
			Element[] containerElement = new Element[1];
			Token container;
			try {
				references = e.getValue().getReferences(context);
				container = containerToken(node, e.getValue(), containerElement);
			} catch (RuntimeException ex) {
				errorHandler.handlerListenerError(ex);
				references = null;
				container = null;
			}
			references = references == null ? Collections.<Token>emptySet() : new LinkedHashSet<Token>(references);
			result.put(node, new Binding(e.getValue(), valueOf(node), declared.get(node), container, containerElement[0], references));
			// Each node is listed under every token it references, in document order.
			Map<Token, List<Node>> docReferants = referants.get(node.getDocument());
			for (Token token : references) {
				List<Node> list = docReferants.get(token);
				if (list == null) {
					docReferants.put(token, list = new ArrayList<Node>());
				}
				list.add(node);
			}
		}
		return result;
	}

	private void checkReferences(Node node, Binding binding) throws InvalidInputException {
		// Only definite references are checked; each one must be declared in the node's own
		// document or universe-scoped in any document.
		if (binding.handler.getReferencesType(context(node)) != ReferenceType.DEFINITE) {
			return;
		}
		Set<Token> availableTokens = getAvailable(node.getDocument());
		for (Token token : binding.references) {
			if (!availableTokens.contains(token)) {
				errorHandler.handleUndeclaredToken(token, node);
			}
		}
	}

	/** The token of the nearest container (an ancestor declaring a token of a type the handler refers to). */
	private Token containerToken(Node node, NodeHandler handler) {
		return containerToken(node, handler, new Element[1]);
	}

	/**
	 * The search starts at the parent of the owning element, so an attribute's own element is
	 * never its container. For example, with <a id="x"><b ref="y"/></a>, the container of b or of
	 * b's attribute is a's token when its type is listed. Returns null when the handler lists no
	 * types or the attribute is detached.
	 */
	private Token containerToken(Node node, NodeHandler handler, Element[] containerElement) {
		NodeContext context = context(node);
		Set<TokenType> types = handler.getContainerReferencedTypes(context);
		if (types == null || types.isEmpty()) {
			return null;
		}
		Element owner = node instanceof Attribute ? ((Attribute) node).getParent() : (Element) node;
		if (owner == null) {
			return null;
		}
		for (Element ancestor = owner.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
			Token token = identityToken(ancestor, types);
			if (token != null) {
				containerElement[0] = ancestor;
				return token;
			}
		}
		return null;
	}

	/** The token the element declares itself or through an attribute sharing its identity. */
	private Token identityToken(Element element, Set<TokenType> types) {
		NodeHandler handler = handlerFor(element);
		if (handler != null) {
			Token token = handler.getDeclaration(context(element));
			if (token != null && types.contains(token.getType())) {
				return token;
			}
		}
		for (int i = 0; i < element.attributeCount(); i++) {
			Attribute attribute = element.attribute(i);
			handler = handlerFor(attribute);
			if (handler != null && handler.isIdentitySharedWithParent(context(attribute))) {
				Token token = handler.getDeclaration(context(attribute));
				if (token != null && types.contains(token.getType())) {
					return token;
				}
			}
		}
		return null;
	}

	/** Brings the values of new and referencing nodes in line with the changes the last rule made. */
	private void reconcile() {
		Map<Node, Binding> old = bindings;
		Map<Node, Binding> current = scan();
		Set<Document> changedDocuments = Collections.newSetFromMap(new IdentityHashMap<Document, Boolean>());
		// New declaring nodes: initial value, then the prefix of their container
		for (Map.Entry<Node, Binding> e : current.entrySet()) {
			Node node = e.getKey();
			Binding binding = e.getValue();
			// Nodes absent from the old bindings are new to this rule.
			if (old.containsKey(node)) {
				continue;
			}
			changedDocuments.add(node.getDocument());
			try {
				// Called for every new handled node, including nodes that declare nothing.
				String initial = binding.handler.computeInitialValue(context(node), binding.value);
				if (initial != null && !initial.equals(binding.value)) {
					setValue(node, initial);
				}
				// The declaration is read again because the initial value may have changed it.
				if (binding.handler.getDeclaration(context(node)) != null) {
					Token container = containerToken(node, binding.handler);
					// The container is added only when the node does not already reference it; the
					// delta lists it as an added token.
					if (container != null && !binding.handler.getReferences(context(node)).contains(container)) {
						TokenDelta delta = new TokenDelta(Collections.singleton(container), Collections.<Token>emptySet(),
								Collections.<Token, String>emptyMap());
						setValue(node, binding.handler.computeValueForChangedContainerReferences(context(node), delta));
					}
				}
			} catch (RuntimeException ex) {
				errorHandler.handlerListenerError(ex);
			}
		}
		// Declaring nodes that changed, moved to another container or disappeared
		Map<Token, String> changed = new LinkedHashMap<Token, String>();
		Set<Token> removed = new LinkedHashSet<Token>();
		// A token that is still declared by some other node counts as still declared. For example,
		// if two nodes declare "x" and one is deleted, "x" is not removed.
		Set<Token> stillDeclared = new LinkedHashSet<Token>();
		for (Binding binding : current.values()) {
			if (binding.declaration != null) {
				stillDeclared.add(binding.declaration);
			}
		}
		for (Map.Entry<Node, Binding> e : old.entrySet()) {
			Node node = e.getKey();
			Binding before = e.getValue();
			Binding now = current.get(node);
			if (now == null) {
				if (before.declaration != null && !stillDeclared.contains(before.declaration)) {
					removed.add(before.declaration);
				}
				continue;
			}
			Token declaration;
			try {
				// A move means the node now sits under a different container element whose token
				// also differs. The node's value is recomputed with the old container token mapped
				// to the new container's value.
				if (now.container != null && before.container != null && now.containerElement != before.containerElement
						&& !now.container.equals(before.container) && before.declaration != null) {
					Map<Token, String> move = Collections.singletonMap(before.container, now.container.getValue());
					String value = now.handler.computeValueForChangedContainerReferences(context(node),
							new TokenDelta(Collections.<Token>emptySet(), Collections.<Token>emptySet(), move));
					setValue(node, value);
					changedDocuments.add(node.getDocument());
				}
				// Read after the move rewrite, so a rename caused by the move is recorded in
				// changed.
				declaration = now.handler.getDeclaration(context(node));
			} catch (RuntimeException ex) {
				errorHandler.handlerListenerError(ex);
				continue;
			}
			if (before.declaration != null && !before.declaration.equals(declaration)) {
				if (declaration != null) {
					changed.put(before.declaration, declaration.getValue());
				} else if (!stillDeclared.contains(before.declaration)) {
					removed.add(before.declaration);
				}
				changedDocuments.add(node.getDocument());
			}
		}
		// Propagation works from the old bindings, so it uses each node's references as they were
		// before the rule.
		propagate(old, changed, removed, changedDocuments);
		// A rescan after propagation lets the next rule, and TransformContext queries, see the
		// final values.
		bindings = scan();
		// Each changed document is reported once, in the order of the documents list.
		for (Document document : documents) {
			if (changedDocuments.contains(document)) {
				for (TransformListener listener : listeners) {
					try {
						listener.documentChanged(this, document);
					} catch (RuntimeException e) {
						errorHandler.handlerListenerError(e);
					}
				}
			}
		}
	}

	/** Updates the nodes that referenced changed or removed tokens, round after round. */
	private void propagate(Map<Node, Binding> old, Map<Token, String> changed, Set<Token> removed, Set<Document> changedDocuments) {
		int rounds = 0;
		while ((!changed.isEmpty() || !removed.isEmpty()) && rounds++ < 100) {
			Map<Token, String> nextChanged = new LinkedHashMap<Token, String>();
			Set<Token> nextRemoved = new LinkedHashSet<Token>();
			List<Node> affected = new ArrayList<Node>();
			for (Map.Entry<Node, Binding> e : old.entrySet()) {
				Node node = e.getKey();
				if (!(node instanceof Document) && node.getDocument() == null) {
					continue;
				}
				for (Token token : e.getValue().references) {
					if (changed.containsKey(token) || removed.contains(token)) {
						affected.add(node);
						break;
					}
				}
			}
			// Pass 0 handles nodes without a reference-change delay; pass 1 handles delayed nodes,
			// which therefore see the values written by the undelayed ones.
			for (int pass = 0; pass < 2; pass++) {
				for (Node node : affected) {
					Binding before = old.get(node);
					NodeContext context = context(node);
					boolean delayed = before.handler.getReferenceChangeDelay(context) > 0;
					if (delayed != (pass == 1)) {
						continue;
					}
					// Each node receives only the tokens it references itself.
					Map<Token, String> nodeChanged = new LinkedHashMap<Token, String>();
					Set<Token> nodeRemoved = new LinkedHashSet<Token>();
					for (Token token : before.references) {
						if (changed.containsKey(token)) {
							nodeChanged.put(token, changed.get(token));
						} else if (removed.contains(token)) {
							nodeRemoved.add(token);
						}
					}
					Token declarationBefore;
					String value;
					try {
						declarationBefore = before.handler.getDeclaration(context);
						value = before.handler.computeValueForChangedReferences(context,
								new TokenDelta(Collections.<Token>emptySet(), nodeRemoved, nodeChanged));
					} catch (RuntimeException ex) {
						errorHandler.handlerListenerError(ex);
						continue;
					}
					// A null result or an unchanged value leaves the node as it is.
					if (value != null && !value.equals(valueOf(node))) {
						setValue(node, value);
						changedDocuments.add(node.getDocument());
						Token declarationAfter = before.handler.getDeclaration(context(node));
						if (declarationBefore != null && !declarationBefore.equals(declarationAfter)) {
							if (declarationAfter != null) {
								nextChanged.put(declarationBefore, declarationAfter.getValue());
							} else {
								nextRemoved.add(declarationBefore);
							}
						}
					}
				}
			}
			// A token already renamed in this round is not renamed again in the next.
			nextChanged.keySet().removeAll(changed.keySet());
			changed = nextChanged;
			removed = nextRemoved;
		}
	}

	/**
	 * For an element this is dom4j's getText, not the text of its descendants.
	 */
	static String valueOf(Node node) {
		if (node instanceof Attribute) {
			return ((Attribute) node).getValue();
		}
		return node.getText();
	}

	static void setValue(Node node, String value) {
		if (node instanceof Attribute) {
			((Attribute) node).setValue(value);
		} else {
			node.setText(value);
		}
	}

	/**
	 * The document's own declarations plus all universe tokens. The set is cached only for a
	 * non-null document, so a detached node receives only the universe tokens, rebuilt on each
	 * call.
	 */
	private Set<Token> getAvailable(Document document) {
		Set<Token> tokens = available.get(document);
		if (tokens == null) {
			tokens = new LinkedHashSet<Token>();
			Map<Token, Node> docDeclarations = declarations.get(document);
			if (docDeclarations != null) {
				tokens.addAll(docDeclarations.keySet());
			}
			tokens.addAll(universe.keySet());
			tokens = Collections.unmodifiableSet(tokens);
			if (document != null) {
				available.put(document, tokens);
			}
		}
		return tokens;
	}

	/**
	 * A new context per call, holding nothing but the node.
	 */
	NodeContext context(Node node) {
		return new Context(node);
	}

	private final class Context implements NodeContext {

		private final Node node;

		Context(Node node) {
			this.node = node;
		}

		@Override
		public Node getNode() {
			return node;
		}

		@Override
		public String getValue() {
			return valueOf(node);
		}

		@Override
		public QName getQName() {
			return new NodeInfo(node).getQName();
		}

		@Override
		public QName getParentQName() {
			Element parent = node.getParent();
			return parent == null ? null : parent.getQName();
		}

		@Override
		public Object getInitialInfo() {
			return initialInfos.get(node);
		}

		@Override
		public Set<Token> getAvailableTokens() {
			return getAvailable(node.getDocument());
		}

		@Override
		public List<TokenMatch> findAvailableTokens(TokenType type, String text) {
			List<TokenMatch> matches = new ArrayList<TokenMatch>();
			// Null or empty text yields no matches, and tokens with an empty value are skipped
			// because such a value would match at every index.
			if (text == null || text.isEmpty()) {
				return matches;
			}
			for (final Token token : getAvailableTokens()) {
				if (!token.getType().equals(type) || token.getValue().isEmpty()) {
					continue;
				}
				// Restarting one character after each hit also finds overlapping occurrences. For
				// example, token value "aa" in "aaa" matches at 0 and 1, with end indexes 2 and 3.
				for (int i = text.indexOf(token.getValue()); i >= 0; i = text.indexOf(token.getValue(), i + 1)) {
					final int begin = i;
					matches.add(new TokenMatch() {
						@Override
						public Token getToken() {
							return token;
						}

						@Override
						public int getBeginIndex() {
							return begin;
						}

						@Override
						public int getEndIndex() {
							return begin + token.getValue().length();
						}
					});
				}
			}
			return matches;
		}

		@Override
		public String toString() {
			return String.valueOf(node);
		}
	}

	private final class RuleContext implements TransformationContext {

		@Override
		public Node importNode(Node node) {
			return node;
		}

		@Override
		public Element createElementClone(Element parent, Element element, NodeChanger changer) {
			// The copy is deep and detached until it is added, so the containers of its nodes are
			// looked up under the new parent.
			Element clone = element.createCopy();
			parent.add(clone);
			List<Node> originals = new ArrayList<Node>();
			List<Node> copies = new ArrayList<Node>();
			NodeFilter all = new NodeFilter() {
				@Override
				public boolean matches(Node node) {
					return node instanceof Element || node instanceof Attribute;
				}
			};
			// Both walks use the same order, so index i pairs an original node with its copy.
			collect(element, all, originals);
			collect(clone, all, copies);
			Map<Token, String> renamed = new LinkedHashMap<Token, String>();
			for (int i = 0; i < copies.size() && i < originals.size(); i++) {
				final Node copy = copies.get(i);
				NodeHandler handler = handlerFor(copy);
				if (handler == null) {
					continue;
				}
				// The old token is read from the original, because the copy has not been changed
				// yet.
				Token oldToken = handler.getDeclaration(context(originals.get(i)));
				if (oldToken == null) {
					continue;
				}
				changer.changeClonedDeclarerNode(new NodeEditor() {
					@Override
					public Node getNode() {
						return copy;
					}

					@Override
					public String getValue() {
						return valueOf(copy);
					}

					@Override
					public void setValue(String value) {
						Transformer.setValue(copy, value);
					}
				});
				// The container prefix is applied after the changer, and only when the copy does
				// not already reference its new container.
				Token container = containerToken(copy, handler);
				if (container != null && !handler.getReferences(context(copy)).contains(container)) {
					TokenDelta delta = new TokenDelta(Collections.singleton(container), Collections.<Token>emptySet(),
							Collections.<Token, String>emptyMap());
					setValue(copy, handler.computeValueForChangedContainerReferences(context(copy), delta));
				}
				Token newToken = handler.getDeclaration(context(copy));
				// Records each renamed token. For example, if the original declares "a" and the
				// copy becomes "a2", the entry maps "a" to "a2".
				if (newToken != null && !newToken.equals(oldToken)) {
					renamed.put(oldToken, newToken.getValue());
				}
			}
			if (!renamed.isEmpty()) {
				for (int i = 0; i < copies.size() && i < originals.size(); i++) {
					Node copy = copies.get(i);
					NodeHandler handler = handlerFor(copy);
					// Only nodes that declare nothing have their references rewritten here;
					// references are read from the original.
					if (handler == null || handler.getDeclaration(context(originals.get(i))) != null) {
						continue;
					}
					Map<Token, String> nodeChanged = new LinkedHashMap<Token, String>();
					for (Token token : handler.getReferences(context(originals.get(i)))) {
						if (renamed.containsKey(token)) {
							nodeChanged.put(token, renamed.get(token));
						}
					}
					if (!nodeChanged.isEmpty()) {
						setValue(copy, handler.computeValueForChangedReferences(context(copy),
								new TokenDelta(Collections.<Token>emptySet(), Collections.<Token>emptySet(), nodeChanged)));
					}
				}
			}
			return clone;
		}
	}

	// TransformContext

	@Override
	public List<Document> getDocuments() {
		return documents;
	}

	@Override
	public boolean isTokenDeclared(Document document, Token token) {
		// Uses only the document's own declarations; a universe token declared in another document
		// gives false, and so does any token outside a run.
		Map<Token, Node> docDeclarations = declarations.get(document);
		return docDeclarations != null && docDeclarations.containsKey(token);
	}

	@Override
	public Node getTokenDeclarer(Document document, Token token) {
		// Returns the first declarer in document order, using the indexes of the latest scan.
		Map<Token, Node> docDeclarations = declarations.get(document);
		Node node = docDeclarations == null ? null : docDeclarations.get(token);
		Preconditions.checkArgument(node != null, "%s is not declared", token);
		return node;
	}

	@Override
	public Collection<Node> getTokenReferants(Document document, Token token) {
		// Read-only view of the list built by the latest scan; an empty list when the token has no
		// referants.
		Map<Token, List<Node>> docReferants = referants.get(document);
		List<Node> nodes = docReferants == null ? null : docReferants.get(token);
		return nodes == null ? Collections.<Node>emptyList() : Collections.unmodifiableList(nodes);
	}

	@Override
	public Set<Token> getDeclaredTokens(Document document, TokenType type) {
		// A new set of the document's tokens of the given type, in document order.
		Set<Token> tokens = new LinkedHashSet<Token>();
		Map<Token, Node> docDeclarations = declarations.get(document);
		if (docDeclarations != null) {
			for (Token token : docDeclarations.keySet()) {
				if (token.getType().equals(type)) {
					tokens.add(token);
				}
			}
		}
		return tokens;
	}
}
