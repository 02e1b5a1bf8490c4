package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Runs Groovy scripts with a set of bound variables, compiled through the shared registry.
 */
public class GroovyRunner {

	/** Adds variables to the binding of a script before it runs. */
	public interface BindingAugmenter {
		void augmentBinding(Binding binding, GroovyTemplate template);
	}

	private final Map<String, Object> variables = Maps.newLinkedHashMap();
	private final GroovyRegistry registry;
	private final ClassLoader classLoader;

	public GroovyRunner() {
		this(GroovyHelper.REGISTRY, GroovyHelper.CLASS_LOADER);
	}

	public GroovyRunner(GroovyRegistry registry, ClassLoader classLoader) {
		this.registry = registry;
		this.classLoader = classLoader;
	}

	/** Binds a variable for every script this runner evaluates. */
	public GroovyRunner bind(String name, Object value) {
		variables.put(name, value);
		return this;
	}

	public Evaluator scriptEvaluator(String scriptText) {
		return new Evaluator(scriptText);
	}

	/** The evaluation of one script. */
	public final class Evaluator {
		private final String scriptText;
		private final List<BindingAugmenter> augmenters = Lists.newArrayList();

		Evaluator(String scriptText) {
			this.scriptText = scriptText;
		}

		public Evaluator augmentWith(BindingAugmenter augmenter) {
			augmenters.add(augmenter);
			return this;
		}

		/**
		 * Runs the script and returns its value.
		 * 
		 * @throws TransformException when it cannot be compiled or fails
		 */
		public Object evaluate() throws TransformException {
			Class<? extends Script> cls = registry.getGroovyScript(scriptText, classLoader, null).getScriptClass();
			Binding binding = new Binding(Maps.newLinkedHashMap(variables));
			for (BindingAugmenter augmenter : augmenters) {
				augmenter.augmentBinding(binding, null);
			}
			try {
				return InvokerHelper.createScript(cls, binding).run();
			} catch (RuntimeException e) {
				throw new TransformException("Error evaluating script: " + e, e);
			}
		}
	}
}
