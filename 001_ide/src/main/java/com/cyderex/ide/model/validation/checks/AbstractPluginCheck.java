/*
 * Runs a Groovy script per checked element so that plugins can declare their own problems. doCheck
 * reads the script a subclass locates and evaluates it with a binding that holds addWarning and
 * addError functions plus mixins of the fix factory and the helper. Each script call to those
 * functions becomes a problem built through createProblem. Script failures of any kind surface as
 * RuntimeExceptions naming the script file.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.mixin.Mixin;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.ComponentProblem;
import com.cyderex.ide.model.validation.IIfmlFixFactory;
import com.cyderex.model.query.cache.Cache;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Base class for script-based problem declarations (plugins).
 */
abstract class AbstractPluginCheck extends AbstractIfmlCheck {

	/**
	 * Creates a new instance.
	 */
	protected AbstractPluginCheck() {
	}

	@Override
	protected void doCheck(final Element element) {
		final File scriptFile = getScriptFile(element);
		// A missing file, or a path that is not a regular file, is not an error: the element
		// simply has nothing to check.
		if (!scriptFile.isFile()) {
			logDebug("Script file %s not defined: nothing to check", scriptFile);
			return;
		}
		try {
			// The script is read with the platform default charset, so its encoding must match
			// that charset.
			String scriptText = Files.toString(scriptFile, Charset.defaultCharset());
			groovyRunner //
					.scriptEvaluator(scriptText) //
					.augmentWith(new GroovyRunner.BindingAugmenter() {
						@Override
						public void augmentBinding(Binding binding, GroovyTemplate template) {
							// Variables are declared while the binding is being augmented, and the
							// current element is passed along for subclasses that override
							// declareScriptVariables.
							declareScriptVariables(binding, element);
						}
					}) //
					.evaluate();
		} catch (IOException e) {
			throw new RuntimeException("Error reading problems script file " + scriptFile, e);
		} catch (TransformException e) {
			throw new RuntimeException("Error evaluating problems script read from " + scriptFile, e);
		} catch (Exception e) {
			throw new RuntimeException(e.getLocalizedMessage() + "\nScript file : " + scriptFile, e);
		}
	}

	/**
	 * Gets the script file declared by the given element.
	 * 
	 * @param element
	 *          the element
	 * @return the associated script file
	 */
	protected abstract File getScriptFile(Element element);

	/**
	 * Declares binding variables (problem reporting functions and mixins).
	 * 
	 * @param binding
	 *          the binding
	 * @param element
	 *          the declaring element
	 */
	protected void declareScriptVariables(Binding binding, Element element) {
		// An override should call super to keep the reporting functions and mixins in the binding.
		addScriptFunctions(binding);
	}

	private void addScriptFunctions(Binding binding) {
		AddProblemClosure addProblem = new AddProblemClosure();
		// addWarning reports MINOR_ISSUE and addError reports MAJOR_ISSUE; both delegate to one
		// shared AddProblemClosure.
		Closure<?> addWarning = new AddFixedGroupProblemClosure(addProblem, ComponentProblem.MINOR_ISSUE);
		Closure<?> addError = new AddFixedGroupProblemClosure(addProblem, ComponentProblem.MAJOR_ISSUE);
		binding.setVariable("addWarning", addWarning);
		binding.setVariable("addError", addError);
		getFixFactoryMixin().addTo(binding);
		getHelperMixin().addTo(binding);
	}

	/**
	 * Script function reporting problems of a fixed type.
	 */
	private final class AddFixedGroupProblemClosure extends Closure<Object> {
		private static final long	serialVersionUID	= 9077984964957710772L;
		private final AddProblemClosure		addProblemClosure;
		private final IProblemInfo.IType	type;		

		AddFixedGroupProblemClosure(AddProblemClosure addProblemClosure, IProblemInfo.IType type) {
			// No owner is given; the closure reaches check state through the enclosing instance
			// instead.
			super(null);
			this.addProblemClosure = Preconditions.checkNotNull(addProblemClosure);
			this.type = Preconditions.checkNotNull(type);
		}

		/**
		 * Groovy dispatches a script call such as addError(el, "msg", fix) to the matching doCall
		 * overload, which adds the fixed type and forwards the call.
		 */
		public void doCall(String message) {
			addProblemClosure.doCall(message, type);
		}

		public void doCall(String message, IFix<?>... fixes) {
			addProblemClosure.doCall(message, type, fixes);
		}

		public void doCall(Element targetElement, String message) {
			addProblemClosure.doCall(targetElement, message, type);
		}

		public void doCall(Element targetElement, String message, IFix<?>... fixes) {
			addProblemClosure.doCall(targetElement, message, type, fixes);
		}
	}

	/**
	 * Script function reporting problems of a given type.
	 */
	private final class AddProblemClosure extends Closure<Object> {
		private static final long	serialVersionUID	= 1403376658585971342L;

		AddProblemClosure() {
			super(null);
		}

		public void doCall(String message, IProblemInfo.IType type) {
			doAddProblem(null, message, type);
		}

		public void doCall(String message, IProblemInfo.IType type, IFix<?>... fixes) {
			doAddProblem(null, message, type, fixes);
		}

		public void doCall(Element targetElement, String message, IProblemInfo.IType type) {
			// A target is required in these overloads; a null one throws rather than falling back
			// to add() with no target.
			Preconditions.checkNotNull(targetElement);
			doAddProblem(targetElement, message, type);
		}

		public void doCall(Element targetElement, String message, IProblemInfo.IType type, IFix<?>... fixes) {
			Preconditions.checkNotNull(targetElement);
			doAddProblem(targetElement, message, type, fixes);
		}

		/**
		 * Fixes are attached in the order given; with a target the problem goes to that element
		 * through addTo, otherwise add() files it without an explicit target.
		 */
		private void doAddProblem(@Nullable Element targetElement, String message, IProblemInfo.IType type,
				IFix<?>... fixes) {
			AbstractXMLCheck.Builder<?> builder = createProblem(type, message);
			for (IFix<?> fix : fixes) {
				builder.withFix(fix);
			}
			if (targetElement != null) {
				builder.addTo(targetElement);
			} else {
				builder.add();
			}
		}
	}

	private Mixin getFixFactoryMixin() {
		// The Mixin is obtained through the shared cache keyed by the fix factory, with the
		// initializer wrapping the factory when the cache needs a value.
		return cache.get(fixFactory, new Cache.Initializer1<IIfmlFixFactory, Mixin>() {
			@Override
			public Mixin init(IIfmlFixFactory fixFactory) {
				return Mixin.ofObjects(fixFactory);
			}
		});
	}

	private Mixin getHelperMixin() {
		// Same lookup as above, keyed by the helper object.
		return cache.get(helper, new Cache.Initializer1<IfmlCheckHelper, Mixin>() {
			@Override
			public Mixin init(IfmlCheckHelper helper) {
				return Mixin.ofObjects(helper);
			}
		});
	}
}
