package com.cyderex.commons.mf;

import org.eclipse.core.resources.IProject;
import org.osgi.framework.Bundle;

/**
 * Converts by hand (with the user) a project that is too old for the automatic conversion (see
 * {@link AbstractMFModelConverter.SubModelConverter#getManualConversionHandlerClassName()}).
 */
public interface IManualModelConversionHandler {

	String getModelId();

	/** What the user is told about the conversion. */
	String getMessage();

	/** Whether the user goes on with the conversion of the project. */
	boolean continueToConvert(IProject project);

	void convert(IProject project);

	/** Base of the handlers: a public (String modelId) constructor is required. */
	abstract class AbstractManualModelConversionHandler implements IManualModelConversionHandler {
		private final String modelId;

		protected AbstractManualModelConversionHandler(String modelId) {
			this.modelId = modelId;
		}

		public final String getModelId() {
			return modelId;
		}
	}

	/**
	 * Builds the handlers of a model from the bundle that holds their classes.
	 */
	abstract class AbstractManualModelConversionHandlerBuilder {
		private final String modelId;

		protected AbstractManualModelConversionHandlerBuilder(String modelId) {
			this.modelId = modelId;
		}

		public final String getModelId() {
			return modelId;
		}

		/** The bundle that loads the handler classes. */
		public abstract Bundle getBundle();

		/**
		 * @return the handler of that class name, built with the model id.
		 */
		public IManualModelConversionHandler build(String className) throws ReflectiveOperationException {
			Class<?> handlerClass = getBundle().loadClass(className);
			return (IManualModelConversionHandler) handlerClass.getConstructor(String.class).newInstance(modelId);
		}
	}
}
