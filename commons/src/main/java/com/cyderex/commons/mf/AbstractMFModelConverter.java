package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.eclipse.core.resources.IProject;

/**
 * Converts documents step by step: the version of a document is in its processing instruction
 * (e.g. {@code <?webml version="8.6.0.0"?>}); each sub-converter newer than that version runs in
 * order, then the instruction gets the last version.
 */
public abstract class AbstractMFModelConverter implements IMFModelConverter {

	private static final Pattern VERSION_PATTERN = Pattern.compile("version\\s*=\\s*\"([^\"]*)\"");

	/**
	 * One conversion step, to its version.
	 */
	public abstract static class SubModelConverter {
		private final String version;

		protected SubModelConverter(String version) {
			this.version = version;
		}

		public final String getVersion() {
			return version;
		}

		public abstract void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion,
				String lastVersion) throws Throwable;

		/**
		 * The class of the {@link IManualModelConversionHandler} documents older than this step need
		 * (they cannot be converted automatically), null if none.
		 */
		public String getManualConversionHandlerClassName() {
			return null;
		}
	}

	/** A step that only raises the version. */
	public static class EmptyConverter extends SubModelConverter {
		public EmptyConverter(String version) {
			super(version);
		}

		@Override
		public void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion, String lastVersion) {
		}
	}

	private final String processingInstructionTarget;
	private final String modelId;
	private List<SubModelConverter> converters;
	private volatile boolean checkModifyAccessEnabled = true;

	protected AbstractMFModelConverter(String processingInstructionTarget, String modelId) {
		this.processingInstructionTarget = processingInstructionTarget;
		this.modelId = modelId;
	}

	public final String getModelId() {
		return modelId;
	}

	/** The steps, in ascending version order. */
	protected abstract List<SubModelConverter> createConverters();

	protected final synchronized List<SubModelConverter> getConverters() {
		if (converters == null) {
			converters = Collections.unmodifiableList(new ArrayList<SubModelConverter>(createConverters()));
		}
		return converters;
	}

	/** The version documents are converted to. */
	public final String getLastVersion() {
		List<SubModelConverter> steps = getConverters();
		return steps.isEmpty() ? "" : steps.get(steps.size() - 1).getVersion();
	}

	private ProcessingInstruction getProcessingInstruction(Document doc) {
		for (Object node : doc.content()) {
			if (node instanceof ProcessingInstruction
					&& processingInstructionTarget.equals(((ProcessingInstruction) node).getTarget())) {
				return (ProcessingInstruction) node;
			}
		}
		return null;
	}

	public String getVersion(Document doc) {
		ProcessingInstruction pi = getProcessingInstruction(doc);
		if (pi == null) {
			return "";
		}
		String version = pi.getValue("version");
		if (version == null || version.length() == 0) {
			Matcher matcher = VERSION_PATTERN.matcher(pi.getText());
			version = matcher.find() ? matcher.group(1) : "";
		}
		return version;
	}

	/** The version of the document for the converter. */
	protected static String getVersion(Document doc, AbstractMFModelConverter converter) {
		return converter.getVersion(doc);
	}

	public void setVersion(Document doc, String version) {
		ProcessingInstruction pi = getProcessingInstruction(doc);
		if (pi != null) {
			doc.remove(pi);
		}
		ProcessingInstruction newPi = org.dom4j.DocumentHelper.createProcessingInstruction(processingInstructionTarget,
				"version=\"" + version + "\"");
		List<Node> content = doc.content();
		content.add(0, newPi);
	}

	/**
	 * Compares dotted versions number by number ("4.2.10" is newer than "4.2.9"); missing numbers
	 * count as 0.
	 */
	public int compareVersions(String version1, String version2) {
		String[] parts1 = version1 == null || version1.length() == 0 ? new String[0] : version1.split("\\.");
		String[] parts2 = version2 == null || version2.length() == 0 ? new String[0] : version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int n1 = i < parts1.length ? number(parts1[i]) : 0;
			int n2 = i < parts2.length ? number(parts2[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isSupportedVersion(String version) {
		return compareVersions(version, getLastVersion()) <= 0;
	}

	/**
	 * Converts the document to the last version.
	 */
	public void convert(Document doc, IProject project) throws ModelConverterException {
		String version = getVersion(doc);
		if (version.length() == 0) {
			// a document without version is taken as written by this version
			version = getLastVersion();
		}
		if (!isSupportedVersion(version)) {
			throw new ModelConverterException("Unsupported version " + version + " (last is " + getLastVersion() + ")");
		}
		String lastVersion = getLastVersion();
		runSteps(doc, MFRegistry.getModelFactory(modelId), project, version, lastVersion);
		// a document without version gets it too: its files are saved with it
		if (lastVersion.length() > 0 && !lastVersion.equals(getVersion(doc))) {
			setVersion(doc, lastVersion);
		}
		postConvert(doc, project);
	}

	/**
	 * Converts the document only as far as lastVersion (the steps of versions up to it), and
	 * gives it the version of the last step run.
	 *
	 * @return the document
	 */
	public Document doConvertDocument(Document doc, MFFactory factory, IProject project, String lastVersion,
			org.eclipse.core.runtime.IProgressMonitor monitor) throws ModelConverterException {
		String version = getVersion(doc);
		if (version.length() == 0) {
			version = getLastVersion();
		}
		if (!isSupportedVersion(version)) {
			throw new ModelConverterException("Unsupported version " + version + " (last is " + getLastVersion() + ")");
		}
		String reached = runSteps(doc, factory != null ? factory : MFRegistry.getModelFactory(modelId), project,
				version, lastVersion);
		if (reached != null) {
			setVersion(doc, reached);
		}
		return doc;
	}

	/** Runs the steps newer than version up to lastVersion; returns the version of the last one run (null: none). */
	private String runSteps(Document doc, MFFactory factory, IProject project, String version, String lastVersion)
			throws ModelConverterException {
		String reached = null;
		for (SubModelConverter step : getConverters()) {
			if (compareVersions(step.getVersion(), version) > 0 && compareVersions(step.getVersion(), lastVersion) <= 0) {
				String manualHandler = step.getManualConversionHandlerClassName();
				if (manualHandler != null) {
					throw new ModelConverterException("The document (version " + version + ") must be converted by hand to "
							+ step.getVersion(), project, null, null, null).setManualConversionHandlerClassName(manualHandler);
				}
				try {
					step.subConvert(doc, factory, project, version, lastVersion);
				} catch (ModelConverterException e) {
					throw e;
				} catch (Throwable e) {
					throw new ModelConverterException("Conversion to " + step.getVersion() + " failed: " + e.getMessage(), e);
				}
				reached = step.getVersion();
			}
		}
		return reached;
	}

	/**
	 * Converts the document to the last version with the factory given: the steps only, as {@link #doConvertDocument}
	 * does; the post-conversion work of a model being loaded ({@link #postConvert}) is {@link #convert}'s.
	 *
	 * @return the document
	 */
	public Document convertDocument(Document doc, MFFactory factory, IProject project,
			org.eclipse.core.runtime.IProgressMonitor monitor) throws ModelConverterException {
		return doConvertDocument(doc, factory, project, getLastVersion(), monitor);
	}

	/** Runs after the steps. */
	protected void postConvert(Document doc, IProject project) throws ModelConverterException {
	}

	public final boolean isEnabledCheckModifyAccess() {
		return checkModifyAccessEnabled;
	}

	public final void setEnabledCheckModifyAccess(boolean enabled) {
		checkModifyAccessEnabled = enabled;
	}

	public final void checkModifyAccess(IMFElement element) {
		if (checkModifyAccessEnabled) {
			doCheckModifyAccess(element);
		}
	}

	/**
	 * Throws {@link ModelAccessException} when the element may not be modified (never by default).
	 */
	public void doCheckModifyAccess(IMFElement element) {
	}
}
