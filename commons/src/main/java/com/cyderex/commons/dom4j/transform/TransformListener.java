package com.cyderex.commons.dom4j.transform;

import org.dom4j.Document;
import org.dom4j.Node;

/** Told of the progress of a transformation. */
public interface TransformListener {

	void begin(TransformContext context);

	void beginStep(TransformContext context, Step step);

	/** A rule has been applied to the node. */
	void nodeTransformed(TransformContext context, Node node);

	/** The document was changed by the rules just applied. */
	void documentChanged(TransformContext context, Document document);

	void endStep(TransformContext context, Step step);

	void end(TransformContext context);
}
