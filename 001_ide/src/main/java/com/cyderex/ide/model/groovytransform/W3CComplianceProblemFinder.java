package com.cyderex.ide.model.groovytransform;

import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.TemplateProblemFinder;

import java.util.List;

/**
 * Problem finder for constructs that violate W3C standards. Currently the
 * only ones handled are tags whose shortcut cannot be used for opening/closing
 * tags, like &lt;button#&gt;.
 */
public class W3CComplianceProblemFinder implements TemplateProblemFinder {

	private final FixedTextProblemFinder finder = new FixedTextProblemFinder();
	
	public W3CComplianceProblemFinder() {
		// Only the literal text "button#" is flagged, and it is reported as an error.
		finder.addText("button#", GroovyProblem.Severity.ERROR, "The # character is no longer valid. Use a colon (:) instead.");
	}
	
	
	@Override
	public List<GroovyProblem> findTemplateProblems(String templateSource) {
		return finder.findProblems(templateSource);
	}

}
