package com.cyderex.commons.mf;

import org.dom4j.Document;
import org.eclipse.core.resources.IProject;

/**
 * Converts model documents written by older versions to the current one.
 */
public interface IMFModelConverter {

	String getModelId();

	boolean isEnabledCheckModifyAccess();

	void setEnabledCheckModifyAccess(boolean enabled);

	/**
	 * Throws {@link ModelAccessException} when the element may not be modified.
	 */
	void checkModifyAccess(IMFElement element);

	/**
	 * @return the version of the document ("" if it has none).
	 */
	String getVersion(Document doc);

	int compareVersions(String version1, String version2);

	/** Whether documents of the version can be converted (it is not newer than the last one). */
	boolean isSupportedVersion(String version);

	/**
	 * A document that cannot be converted; it may carry what fills a replacement model and what
	 * handles the failure.
	 */
	class ModelConverterException extends Exception {
		private static final long serialVersionUID = 1L;

		/** Fills the (empty) model that is opened in place of the one that could not be converted. */
		public interface IModelFiller {
			void fill(IMFRootElement rootElement);
		}

		private final transient IProject project;
		private final transient IModelFiller modelFiller;
		private final transient String exceptionHandler;

		public ModelConverterException(String message) {
			this(message, null, null, null, null);
		}

		public ModelConverterException(String message, Throwable cause) {
			this(message, null, null, null, cause);
		}

		public ModelConverterException(Throwable cause) {
			this(cause != null ? cause.getMessage() : null, null, null, null, cause);
		}

		public ModelConverterException(String message, IProject project, IModelFiller modelFiller, String exceptionHandler,
				Throwable cause) {
			super(message, cause);
			this.project = project;
			this.modelFiller = modelFiller;
			this.exceptionHandler = exceptionHandler;
		}

		public IProject getProject() {
			return project;
		}

		public IModelFiller getModelFiller() {
			return modelFiller;
		}

		private String manualConversionHandlerClassName;

		/** The class of the {@link IManualModelConversionHandler} the document needs, or null. */
		public String getManualConversionHandlerClassName() {
			return manualConversionHandlerClassName;
		}

		public ModelConverterException setManualConversionHandlerClassName(String className) {
			this.manualConversionHandlerClassName = className;
			return this;
		}

		/** The class name of the UI handler of the exception, or null. */
		public String getExceptionHandler() {
			return exceptionHandler;
		}
	}
}
