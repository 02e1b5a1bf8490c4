package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Base of the XML checks: {@link #doCheck(Element)} examines one element and reports what it
 * finds with {@link #createProblem(IProblemInfo.IType, String, Object...)}.
 */
public abstract class AbstractXMLCheck implements IXMLCheck {

	private static final Logger LOGGER = Logger.getLogger(AbstractXMLCheck.class.getName());

	private final Set<QName> qnames;

	private ICheckContext<Element> checkContext;

	/** A check of every element. */
	protected AbstractXMLCheck() {
		this(Collections.<QName> emptySet());
	}

	protected AbstractXMLCheck(Set<QName> qnames) {
		this.qnames = ImmutableSet.copyOf(qnames);
	}

	@Override
	public Set<QName> getQNames() {
		return qnames;
	}

	@Override
	public void check(ICheckContext<Element> checkContext) {
		this.checkContext = checkContext;
		try {
			doCheck(checkContext.getElement());
		} finally {
			this.checkContext = null;
		}
	}

	protected abstract void doCheck(Element element);

	/** The context of the running check. */
	protected ICheckContext<Element> getCheckContext() {
		if (checkContext == null) {
			throw new IllegalStateException("No check running");
		}
		return checkContext;
	}

	/** Starts a problem of type whose message is String.format(message, args). */
	protected Builder<Element> createProblem(IProblemInfo.IType type, String message, Object... args) {
		return new Builder<Element>(type, args == null || args.length == 0 ? message : String.format(message, args));
	}

	protected void logDebug(String message, Object... args) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(args == null || args.length == 0 ? message : String.format(message, args));
		}
	}

	/** Collects a problem's fixes and tab, then reports it. */
	public final class Builder<E extends Element> {

		private final IProblemInfo.IType type;

		private final String message;

		private final List<IFix<?>> fixes = new ArrayList<IFix<?>>();

		private String propertyTabId;

		Builder(IProblemInfo.IType type, String message) {
			this.type = type;
			this.message = message;
		}

		public Builder<E> withFix(IFix<?> fix) {
			if (fix != null) {
				fixes.add(fix);
			}
			return this;
		}

		public Builder<E> propertyTabId(String tabId) {
			this.propertyTabId = tabId;
			return this;
		}

		private IProblemInfo<Element> build() {
			final List<IFix<?>> fixList = ImmutableList.copyOf(fixes);
			final Optional<String> tab = Optional.fromNullable(propertyTabId);
			return new IProblemInfo<Element>() {
				@Override
				public IType getType() {
					return type;
				}

				@Override
				public String getMessage() {
					return message;
				}

				@Override
				public List<IFix<?>> getFixes() {
					return fixList;
				}

				@Override
				public Optional<String> getPropertyTabId() {
					return tab;
				}
			};
		}

		/** Reports the problem on the element checked. */
		public void add() {
			getCheckContext().addProblem(build());
		}

		/** Reports the problem on target, an element within the one checked. */
		public void addTo(Object target) {
			getCheckContext().addProblem(target, build());
		}
	}
}
