/*
 * Base for IFML validation checks, bound to element names given as Strings or QNames. check
 * requires an IfmlCheckContext, skips elements that filterXMLElement rejects, and copies project,
 * query, fix and helper objects from the context into protected fields before the inherited check
 * runs. Exceptions whose causal chain holds a ProblemCue are passed to handleProblemCueException,
 * and any other exception is rethrown. The fields are reset in a finally block.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.ide.model.validation.checks.IfmlCheckHelper;
import com.cyderex.model.ProjectType;
import com.cyderex.model.problems.ProblemCue;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.Cache;

import java.io.File;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

public abstract class AbstractIfmlCheck extends AbstractXMLCheck {

	/**
	 * These fields are filled from the IFML context at the start of check and set back to null in
	 * its finally block, so subclasses can use them only while check is running.
	 */
	@Nullable
	protected ProjectType projectType;
	
	@Nullable
	protected File projectDir;

	@Nullable
	protected Explorer explorer;

	@Nullable
	protected GroovyRunner groovyRunner;

	@Nullable
	protected Cache cache;

	@Nullable
	protected IIfmlFixFactory fixFactory;

	@Nullable
	protected IfmlCheckHelper helper;

	protected AbstractIfmlCheck() {
	}

	protected AbstractIfmlCheck(String localName) {
		super(toQNames(localName));
	}

	protected AbstractIfmlCheck(QName qname) {
		super(toQNames(qname));
	}

	protected AbstractIfmlCheck(Set<QName> qnames) {
		super(qnames);
	}

	/**
	 * Whether the check runs on the element (one of its names); true unless a check narrows it.
	 */
	public boolean filterXMLElement(Element element) {
		return true;
	}

	/**
	 * Builds an immutable set from mixed String and QName arguments; duplicates collapse into one
	 * entry, and the first argument is required, so the set is never empty.
	 */
	protected static Set<QName> toQNames(Object qnameOrLocalName,
			Object... otherQNamesOrLocalNames) {
		ImmutableSet.Builder<QName> qnames = ImmutableSet.builder();
		qnames.add(toQName(qnameOrLocalName));
		for (Object o : otherQNamesOrLocalNames) {
			qnames.add(toQName(o));
		}
		return qnames.build();
	}

	private static QName toQName(Object qnameOrLocalName) {
		Preconditions.checkNotNull(qnameOrLocalName);
		Preconditions.checkArgument(qnameOrLocalName instanceof String
				|| qnameOrLocalName instanceof QName,
				"%s is neither a String nor a QName");
		if (qnameOrLocalName instanceof String) {
			// A plain String becomes a QName with that local name and no namespace.
			return QName.get((String) qnameOrLocalName);
		}
		else {
			return (QName) qnameOrLocalName;
		}
	}

	@Override
	public void check(ICheckContext<Element> checkContext) {
		// Only an IfmlCheckContext provides the model query context and the helper read below; any
		// other context throws IllegalArgumentException.
		Preconditions.checkArgument(checkContext instanceof IfmlCheckContext<?>,
				"IFML checks require an IFML check context");
		// Checks declared for every element narrow them here.
		if (!filterXMLElement(checkContext.getElement())) {
			return;
		}
		IfmlCheckContext<?> ifmlCheckContext = (IfmlCheckContext<?>) checkContext;
		projectType = ifmlCheckContext.getModelQueryContext().getProjectType();
		projectDir = ifmlCheckContext.getModelQueryContext().getProjectDir();
		explorer = ifmlCheckContext.getModelQueryContext().getExplorer();
		groovyRunner =
			ifmlCheckContext.getModelQueryContext().getDefaultGroovyRunner();
		cache = ifmlCheckContext.getModelQueryContext().getCache();
		fixFactory = ifmlCheckContext.getFixFactory();
		helper = ifmlCheckContext.getCheckHelper();
		try {
			super.check(checkContext);
		}
		catch (Exception e) {
			ProblemCue problemCue = null;
			// Searches the whole causal chain, so a ProblemCue wrapped in other exceptions is
			// still found; only the first one found is handled.
			for (Throwable t : Throwables.getCausalChain(e)) {
				if (t instanceof ProblemCue) {
					problemCue = (ProblemCue) t;
					break;
				}
			}
			if (problemCue != null) {
				handleProblemCueException(problemCue);
			}
			else {
				// Any other exception is rethrown, wrapped in a RuntimeException if it is checked.
				throw Throwables.propagate(e);
			}
		}
		finally {
			// Cleared even on failure, so no model objects from one call linger into the next or
			// stay reachable.
			projectType = null;
			projectDir = null;
			explorer = null;
			groovyRunner = null;
			cache = null;
			fixFactory = null;
			helper = null;
		}
	}

	/**
	 * A ProblemCue means the model could not be checked; by default it is only logged at debug
	 * level and not reported as a problem, and subclasses may override this.
	 */
	protected void handleProblemCueException(ProblemCue problemCue) {
		logDebug("Checking halted because of malformed model (%s)",
				problemCue.getMessage());
	}

	/**
	 * Checks whether two data classes have the same volatile scope and
	 * storage.
	 * 
	 * @param dClass1
	 *            the first data class
	 * @param dClass2
	 *            the second data class
	 * @return true if the two data classes have the same volatile scope and
	 *         storage, or if either of them is null
	 */
	protected final boolean isSameVolatileScope(Element dClass1,
			Element dClass2) {
		if (dClass1 == null || dClass2 == null) {
			return true;
		}
		// Missing attributes take defaults: scope "session" and empty storage. Example: a class
		// with no volatileScope and one with volatileScope="session" and no storage compare equal.
		String scope1 = dClass1.attributeValue("volatileScope", "session");
		String scope2 = dClass2.attributeValue("volatileScope", "session");
		String storage1 = dClass1.attributeValue("volatileStorage", "");
		String storage2 = dClass2.attributeValue("volatileStorage", "");
		return (scope1.equals(scope2) && storage1.equals(storage2));
	}

}
