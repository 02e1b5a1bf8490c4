/*
 * Generates a business-process web application. It builds a generation configuration and writes it
 * to .Temp~/GenerationConfig.xml, runs the generator on that file, copies extra resources into the
 * output folder and checks the recorded generation errors. The work total is 200 units for the
 * main sub-monitor plus one per copied resource. Each stage after the configuration file is
 * written is skipped once the monitor is cancelled.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.webapp.Generator;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.GenerationConfFactory;
import com.cyderex.ide.deploy.core.LaunchLogger;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class GenerateProcessArchiveJob extends
		AbstractDeploymentJob {
	/**
	 * Shared by all instances of this job and handed to the generator as its lock object.
	 */
	private static final Object GENERATION_LOCK = new Object();
	private boolean stopOnErrors;

	public GenerateProcessArchiveJob(DeployContext deployContext) {
		super(DeploymentTaskType.GENERATE_PROCESS_ARCHIVE,
				deployContext);
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		this.stopOnErrors = "true"
				.equals(properties
						.get("stopOnErrors"));
	}

	@Override
	protected String getStartName() {
		return "Generating business process";
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "Business process generation " + (succeded ? "done" : "error");
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int socketPort)
			throws CoreException {
		// The usage counter is incremented before any work, so it counts failed runs too.
		UsageStatisticsManager.UsageStatisticsType.WEB_GENERATION.increment();
		DeployContext deployContext = getDeployContext();
		try {
			monitor.beginTask("Generating",
					200 + deployContext.getResources().size());
			initMainMonitor(new SubProgressMonitor(monitor, 200));
			Document generationConfig = GenerationConfFactory.createNew(
					deployContext, socketPort);

			// Without a launch configuration, the process names come from the selected elements
			// whose root element is a BPMProject.
			String selectedProcesses = "";
			if (deployContext.getLaunchConfiguration() == null) {
				Set<String> tempDiagramNames = new HashSet<String>();
				for (IMFElement currentObject : deployContext.getSelectedElements()) {
					if ("BPMProject".equals(currentObject.getRootElement()
							.getQualifiedName())) {
						IFile bpmDiagram = MFPlugin.getDefault().getFile(
								currentObject.getRootElement());
						// Each name is the diagram file name without its extension. The set drops
						// duplicates when several selected elements share a diagram. For example,
						// Order.bpm and Invoice.bpm give "Order|Invoice" in HashSet order.
						tempDiagramNames
								.add(Files.getNameWithoutExtension(bpmDiagram
										.getName()));
					}
				}
				selectedProcesses = Joiner.on("|").join(tempDiagramNames);
			} else {
				// With a launch configuration, the pipe-joined list is read from its BPM selected
				// processes attribute instead.
				selectedProcesses = LaunchConfigurations
						.getString(
								DeployLaunchAttribute.BPM_SELECTED_PROCESSES,
								deployContext.getLaunchConfiguration());
			}

			org.dom4j.Element propertiesElement = (Element) generationConfig
					.getRootElement().selectSingleNode("Properties");
			// Expects the generated configuration to have a Properties child. A null selection is
			// written as an empty string.
			propertiesElement.addElement("Property")
					.addAttribute("name", "bpmSelectedProcesses")
					.setText(StringUtils.defaultString(selectedProcesses));

			IFolder tempFolder = deployContext.getProject().getFolder(".Temp~");
			if (!tempFolder.exists()) {
				tempFolder.create(true, true, new NullProgressMonitor());
			}
			IFile generationConfigFile = tempFolder
					.getFile("GenerationConfig.xml");
			String generationConfigXml = XMLUtils.serializeXML(
					generationConfig, false);
			if (generationConfigFile.exists()) {
				// Refreshing first brings the workspace copy in sync with disk, because
				// setContents without the FORCE flag fails on an out-of-sync resource.
				generationConfigFile.refreshLocal(1,
						new NullProgressMonitor());
				generationConfigFile.setContents(
						IOUtils.toInputStream(generationConfigXml),
						IResource.NONE, new NullProgressMonitor());
			} else {
				// An absent file is created with force set to true.
				generationConfigFile.create(
						IOUtils.toInputStream(generationConfigXml), true,
						new NullProgressMonitor());
			}
			// The generator reads the configuration from the file's file-system location, so the
			// file must be written before this call.
			Generator generator = Generator
					.createFromConfig(generationConfigFile.getLocation()
							.toFile());
			if (!monitor.isCanceled()) {
				generator.generateWebApp(Optional.of(GENERATION_LOCK));
			}

			if (!monitor.isCanceled()) {
				for (Map.Entry<String, File> resourceEntry : deployContext
						.getResources().entrySet()) {
					try {
						// Each map key is a path relative to the output folder. Missing parent
						// directories are created, and each copied file reports one unit of work.
						File targetFile = new File(
								deployContext.getOutputFolder(),
								resourceEntry.getKey());
						targetFile.getParentFile().mkdirs();
						Files.copy(resourceEntry.getValue(), targetFile);
						monitor.worked(1);
					} catch (Exception e) {
						// A failed copy stops the job with a message naming both the source file
						// and the target path.
						throw new CoreException(Statuses.getErrorStatus(e,
								"An error occurred copying the file '"
										+ resourceEntry.getValue()
										+ "' to '" + resourceEntry.getKey()
										+ "'", DeployCore.getDefault()
										.getBundle()));
					}
				}
			}

			if (!monitor.isCanceled()) {
				Element generationErrors = DeployHelper
						.getGenerationErrors(deployContext.getProject());
				// The error count is the number of Exception children. When no errors element is
				// returned, the count is zero.
				int errorCount = generationErrors == null ? 0
						: generationErrors.selectNodes("Exception").size();
				if (errorCount > 0) {
					String details = "See the Generation Errors view or the "
							+ deployContext.getProject().getName()
							+ "/.Temp~/Generation.xml file for more details.";
					// Either this job's own flag or the context-wide flag set by a plan turns
					// generation errors into a failure. Otherwise the run succeeds with a logged
					// warning.
					if (this.stopOnErrors
							|| deployContext.stopPlanOnGenerationErrors()) {
						throw new CoreException(Statuses.getErrorStatus(null,
								"Errors occurred generating the project "
										+ deployContext.getProject().getName()
										+ ".\n" + details,
								DeployCore.getDefault().getBundle()));
					} else {
						LaunchLogger.logWarn("Web application ("
								+ deployContext.getProject().getName()
								+ ") generated with " + errorCount
								+ " error(s). " + details, deployContext);
					}
				}
			}
		} catch (CoreException e) {
			// CoreExceptions pass through unchanged, and any other throwable is wrapped with the
			// project name.
			throw e;
		} catch (Throwable e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Unable to generate the application '"
							+ deployContext.getProject().getName()
									+ "'", DeployCore.getDefault()
									.getBundle()));
		}
	}

}
