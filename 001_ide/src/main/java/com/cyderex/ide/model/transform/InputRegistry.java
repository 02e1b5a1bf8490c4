package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.dom4j.Document;

/**
 * Keeps track of the {@link Input} instances that are being used by pending transformations.
 */
public final class InputRegistry {
	/** A map in which keys are documents, and values are their corresponding inputs. */
	private final Map<Document, Input> inputs;
	
	public InputRegistry() {
		super();
		// Identity map: lookup needs the same Document instance that was added, and two distinct
		// documents that compare equal still get separate entries.
		this.inputs = Maps.newIdentityHashMap();
	}
	
	/**
	 * Adds <code>input</code> to this {@link InputRegistry}.
	 * 
	 * @param input
	 *            The input to be added.
	 */
	void add(final Input input) {
		// A document can be registered only once at a time; a second add before its remove fails
		// with IllegalStateException.
		Preconditions.checkState(!this.inputs.containsKey(input.getDocument()),
				"Document %s is being transformed concurrently", input.getDocument());
		this.inputs.put(input.getDocument(), input);
	}
	
	/**
	 * Removes <code>input</code> from this {@link InputRegistry}.
	 * 
	 * @param input
	 *            The input to be removed.
	 */
	void remove(final Input input) {
		// Removing an input whose document was never added does nothing.
		this.inputs.remove(input.getDocument());
	}
	
	/**
	 * Returns the {@link Input} for the given document.
	 * 
	 * @param document
	 *            The document which {@link Input} has to be returned.
	 * @return The {@link Input} for the given document. Throws an
	 *         {@link IllegalArgumentException} if <code>document</code> doesn't have an associated
	 *         {@link Input} in this registry.
	 */
	Input getInputByDocument(final Document document) {
		Preconditions.checkNotNull(document);
		final Input input = this.inputs.get(document);
		// An unregistered document fails here with IllegalArgumentException instead of returning
		// null.
		Preconditions.checkArgument(input != null, "Unknown document %s", document);
		return input;
	}
}
