package com.cyderex.commons.transform.groovy;

import java.util.List;

/**
 * Finds problems in the source of a template, beyond those of its compilation.
 */
public interface TemplateProblemFinder {

	List<GroovyProblem> findTemplateProblems(String templateSource);
}
