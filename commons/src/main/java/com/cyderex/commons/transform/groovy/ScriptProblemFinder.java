package com.cyderex.commons.transform.groovy;

import java.util.List;

/**
 * Finds problems in the source of a script, beyond those of its compilation.
 */
public interface ScriptProblemFinder {

	List<GroovyProblem> findScriptProblems(String scriptSource);
}
