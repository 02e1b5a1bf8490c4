/*
 * Gives each of the six listener callbacks an empty body, so that a subclass overrides only the
 * transformation events it needs.
 */
package com.cyderex.commons.dom4j.transform;

import org.dom4j.Document;
import org.dom4j.Node;

/** A listener that does nothing; extend it. */
public class DefaultTransformListener implements TransformListener {

	@Override
	public void begin(TransformContext context) {
	}

	@Override
	public void beginStep(TransformContext context, Step step) {
	}

	@Override
	public void nodeTransformed(TransformContext context, Node node) {
	}

	/**
	 * A subclass that tracks changes to whole documents overrides this callback.
	 */
	@Override
	public void documentChanged(TransformContext context, Document document) {
	}

	@Override
	public void endStep(TransformContext context, Step step) {
	}

	@Override
	public void end(TransformContext context) {
	}
}
