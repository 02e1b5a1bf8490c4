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

	/**
	 * A document that cannot be converted; it may carry what fills a replacement model and what
	 * handles the failure.
	 */
	class ModelConverterException extends Exception {
		private static final long serialVersionUID = 1L;

		/** Fills a document in place of the one that could not be converted. */
		public interface IModelFiller {
			void fill(Document doc) throws Exception;
		}

		private final transient IProject project;
		private final transient IModelFiller modelFiller;
		private final transient Object exceptionHandler;

		public ModelConverterException(String message) {
			this(message, null, null, null, null);
		}

		public ModelConverterException(String message, Throwable cause) {
			this(message, null, null, null, cause);
		}

		public ModelConverterException(Throwable cause) {
			this(cause != null ? cause.getMessage() : null, null, null, null, cause);
		}

		public ModelConverterException(String message, IProject project, IModelFiller modelFiller, Object exceptionHandler,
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

		public Object getExceptionHandler() {
			return exceptionHandler;
		}
	}
}
