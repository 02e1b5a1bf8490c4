/*
 * Runs one documentation generation as a background job, in a fixed order of subclass hooks. The
 * constructor rejects a blank target path, marks bulk runs as non-user jobs, then calls init. run
 * opens the log and hands over to generate, which calls fillParams, getGenerationMode,
 * createModelDocContext and then, when diagrams are asked for, createDiagrams. Between those calls
 * it builds sheets, document and output. Each phase checks for cancellation, and any failure is
 * written to the log and returned as an error status. params and createdFile are rewritten by each
 * run.
 */
package com.cyderex.commons.mf.ui.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;

/**
 * Generates the documentation of a model file into the target folder of the settings: the
 * subclass gives the document context (the elements documented, but those to skip), the
 * diagrams and the output mode; the job writes the documentation XML (into a temporary folder,
 * deleted afterwards when the settings ask), lets the mode write the output, and logs the run
 * into {@code log/<templates folder name>Generation.log} of the target folder. Jobs of the class
 * belong to the family of their class.
 */
public abstract class AbstractGenerateModelDocJob extends Job {

	private final IFile projectFile;

	private final DefaultGenerationSettings generationSettings;

	private final IMFRootElement rootElementProject;

	/**
	 * Never null: a null argument becomes an empty set, so subclasses and the context can iterate
	 * it without checks.
	 */
	private final Set<IMFElement> elementsToSkip;

	private final String xmlTempFolderName;

	private final String uiPluginId;

	private final String templatesFolderName;

	/**
	 * Cleared and refilled by fillParams at the start of each run, so it holds only the last run's
	 * parameters.
	 */
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	/**
	 * Set from the mode's write result; it stays null until a run reaches that step, and the mode
	 * may itself return null.
	 */
	private File createdFile;

	public AbstractGenerateModelDocJob(IFile projectFile, DefaultGenerationSettings generationSettings,
			IMFRootElement rootElementProject, Set<IMFElement> elementsToSkip, String xmlTempFolderName, String uiPluginId,
			String templatesFolderName) throws IOException {
		// projectFile must not be null, since the job name is built from its project before
		// anything else runs.
		super("Generating the documentation of " + projectFile.getProject().getName());
		// A null, empty or whitespace-only path such as "  " fails here, before any field is
		// assigned, so no job object is ever built without a target folder.
		if (generationSettings.getTargetPath() == null || generationSettings.getTargetPath().trim().isEmpty()) {
			throw new IOException("No target folder for the documentation");
		}
		this.projectFile = projectFile;
		this.generationSettings = generationSettings;
		this.rootElementProject = rootElementProject;
		this.elementsToSkip = elementsToSkip != null ? elementsToSkip : Collections.<IMFElement> emptySet();
		this.xmlTempFolderName = xmlTempFolderName;
		this.uiPluginId = uiPluginId;
		this.templatesFolderName = templatesFolderName;
		// Bulk runs are not user jobs, so Eclipse shows no progress dialog for each of them.
		setUser(!generationSettings.getGenerationDocInfo().isBulk());
		// Called after every field is set but while this constructor still runs, so subclass field
		// initializers have not executed yet; init should rely only on its argument and the fields
		// set above.
		init(generationSettings);
	}

	/** Prepares the generation from the settings (e.g. what the sheets leave out). */
	protected abstract void init(DefaultGenerationSettings generationSettings);

	/** The parameters of the output templates (e.g. folders of plug-ins). */
	protected abstract void fillParams(Map<String, Object> params);

	/**
	 * Exports the diagrams of the documented elements into tgDirPath, filling the maps: titles and
	 * coordinates of the figures by diagram, figure ids by diagram, and the file of each image.
	 */
	protected abstract void createDiagrams(IFile projectFile, String tgDirPath, Map<String, Map<String, String>> id2titleMaps,
			Map<String, Map<String, Set<String>>> id2coordMaps, Map<String, List<String>> idFigureMaps, IProgressMonitor monitor,
			Set<String> diagramIds, IModelDocContext modelDocContext, Map<String, String> imgId2fileRelPath,
			MFUIPlugin.ImageFormat imageFormat);

	/**
	 * A null result makes the run fail with "No output mode".
	 */
	protected abstract IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind generationModeKind,
			IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir, Writer log);

	/**
	 * Receives a one-element list holding only the root element; the context decides everything
	 * else documented from it.
	 */
	protected abstract IModelDocContext createModelDocContext(List<IMFElement> selectedElements, Set<IMFElement> elementsToSkip,
			IFile projectFile, IGenerationMode mode, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Writer log,
			IProgressMonitor monitor, GenerationSettings generationSettings);

	public IFile getProjectFile() {
		return projectFile;
	}

	public DefaultGenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	/** The projects the documented project refers to. */
	public IProject[] getReferencedProjects() {
		return MFPlugin.getCurrentReferencedProjects(rootElementProject);
	}

	/** The bundle holding the output templates. */
	public Bundle getUIPluginBundle() {
		return Platform.getBundle(uiPluginId);
	}

	public String getTemplatesFolderName() {
		return templatesFolderName;
	}

	/** The template parameters filled by the subclass. */
	public Map<String, Object> getParams() {
		// A read-only view that reflects whatever the current or last run put into params.
		return Collections.unmodifiableMap(params);
	}

	/** The file the last run made (the one to open), null before. */
	public File getCreatedFile() {
		return createdFile;
	}

	/** The log of a run in the target folder. */
	public File getLogFile() {
		// For target "/out" and templates folder "html" this yields /out/log/htmlGeneration.log.
		return new File(new File(generationSettings.getTargetPath(), "log"), templatesFolderName + "Generation.log");
	}

	@Override
	public boolean belongsTo(Object family) {
		// Matching both the concrete class and this base class lets the job manager find, join or
		// cancel either one kind of generation or all of them.
		return family == getClass() || family == AbstractGenerateModelDocJob.class;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		File targetDir = new File(generationSettings.getTargetPath());
		File logFile = getLogFile();
		// The log folder must exist before the stream opens; the log is truncated at each run, not
		// appended.
		logFile.getParentFile().mkdirs();
		try (Writer log = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8)) {
			try {
				// Success, cancellation and failure all write to the same log before the
				// try-with-resources closes it.
				generate(targetDir, log, monitor);
				log.write("Documentation written to " + createdFile + "\n");
				return Status.OK_STATUS;
			} catch (OperationCanceledException e) {
				log.write("Cancelled\n");
				return Status.CANCEL_STATUS;
			} catch (Throwable t) {
				StringWriter trace = new StringWriter();
				t.printStackTrace(new PrintWriter(trace));
				log.write(trace.toString());
				return new Status(IStatus.ERROR, MFUIPlugin.PLUGIN_ID, "Unable to generate the documentation: " + t.getMessage(), t);
			}
		} catch (IOException e) {
			// Reached when the log cannot be opened, written by one of the handlers above, or
			// closed.
			return new Status(IStatus.ERROR, MFUIPlugin.PLUGIN_ID, "Unable to write " + logFile, e);
		}
	}

	private void generate(File targetDir, Writer log, IProgressMonitor monitor) throws IOException {
		// Four units, one per worked call: sheets, diagrams, XML, output.
		monitor.beginTask(getName(), 4);
		targetDir.mkdirs();
		params.clear();
		fillParams(params);
		IGenerationModeKindFactory kindFactory = generationSettings.getGenerationModeKindFactory();
		IGenerationMode mode = getGenerationMode(generationSettings.getKind(), kindFactory,
				generationSettings.getGenerationDocInfo(), targetDir, log);
		if (mode == null) {
			throw new IOException("No output mode for " + generationSettings.getKind());
		}
		// Read once and used both for the context and for the appendix step later, so the two
		// always agree.
		boolean appendix = generationSettings.getCustomBooleanValue(IGenerationSettingsFactory.GENERATE_APPENDIX);
		IModelDocContext context = createModelDocContext(Collections.<IMFElement> singletonList(rootElementProject),
				elementsToSkip, projectFile, mode, generationSettings.getDiagramFormat(), appendix, log, monitor,
				generationSettings);
		// Cancellation is honoured only at these checkpoints; a phase already running finishes
		// first.
		checkCanceled(monitor);
		List<ModelDocSheet> sheets = ModelDoc.createSheets(context);
		log.write(sheets.size() + " sheets\n");
		monitor.worked(1);
		if (generationSettings.getCustomBooleanValue(IGenerationSettingsFactory.GENERATE_DIAGRAMS)) {
			Set<String> diagramIds = new HashSet<String>();
			// Each sheet id names a diagram to draw, so only diagrams that have a sheet get an
			// image.
			for (ModelDocSheet sheet : sheets) {
				diagramIds.add(sheet.getId());
			}
			Map<String, String> imgId2fileRelPath = new HashMap<String, String>();
			// The title, coordinate and figure maps are fresh and discarded here; only the image
			// map is read, to log how many images were written.
			createDiagrams(projectFile, targetDir.getAbsolutePath(),
					new HashMap<String, Map<String, String>>(), new HashMap<String, Map<String, Set<String>>>(),
					new HashMap<String, List<String>>(), monitor, diagramIds, context, imgId2fileRelPath,
					generationSettings.getDiagramFormat());
			log.write(imgId2fileRelPath.size() + " diagrams\n");
		}
		checkCanceled(monitor);
		monitor.worked(1);
		ModelDocAppendix modelDocAppendix = null;
		if (appendix) {
			modelDocAppendix = context.createModelDocAppendix(
					new IModelDocContext.AppendixInfo(java.util.Arrays.asList(context.getAppendixInfoKindValues())));
		}
		Document document = ModelDoc.createDocument(context, sheets, modelDocAppendix);
		// Without a configured name the XML goes to "xml" under the target folder.
		File xmlFolder = new File(targetDir, xmlTempFolderName != null ? xmlTempFolderName : "xml");
		xmlFolder.mkdirs();
		XMLWriter writer = new XMLWriter(new FileOutputStream(new File(xmlFolder, "ModelDoc.xml")), OutputFormat.createPrettyPrint());
		try {
			writer.write(document);
		} finally {
			// Closing in finally releases the file even when writing the document fails.
			writer.close();
		}
		monitor.worked(1);
		// The XML file still exists while the mode writes its output; it is deleted only
		// afterwards.
		createdFile = mode.write(document);
		if (generationSettings.isDeleteXMLFolder()) {
			FileUtils.deleteQuietly(xmlFolder);
		}
		monitor.worked(1);
		// Opening is skipped in bulk runs and when no file or display is available.
		if (generationSettings.isOpenCreatedFile() && !generationSettings.getGenerationDocInfo().isBulk() && createdFile != null
				&& org.eclipse.swt.widgets.Display.getDefault() != null) {
			final String path = createdFile.getAbsolutePath();
			// The launch is posted to the UI thread because this code runs on a job thread; the
			// file opens with the program the system associates with it.
			org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> org.eclipse.swt.program.Program.launch(path));
		}
		monitor.done();
	}

	/**
	 * The exception thrown here is caught in run and turned into a cancel status.
	 */
	private static void checkCanceled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
