/*
 * Reads a project's multi-file model into one dom4j Document converted by the "webml" model
 * converter, runs PreTransformer over it to update qualified names, and later writes each
 * converted document back as a single Model.wr file at version 8.0.0.0. Elements and attributes
 * are kept or dropped on the way out according to the project's nature. The Model folder is then
 * deleted. In EnterpriseProjectConverter, readInput is called for every project before
 * processElementQNames, whose collection info must already include the document. Each public step
 * runs inside an MFProgressMonitorDialog when a Shell is given, and with a NullProgressMonitor
 * otherwise.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.Input;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

final class DocumentPersisters {
	/**
	 * Shared by every read and save; the cast exposes doConvertDocument and setVersion, which the
	 * reading and saving code rely on.
	 */
	private static final AbstractMFModelConverter CONVERTER = (AbstractMFModelConverter) MFRegistry
			.getModelConverter("webml");
	static final MFFactory MODEL_FACTORY = MFRegistry.getModelFactory("webml");
	
	/**
	 * Array order matters: getSupportedNature returns the first nature in this list that the
	 * project has.
	 */
	private static final String[] SUPPORTED_NATURES = {
		"com.cyderex.ide.wrprojectnature", // web projects
		"com.cyderex.ide.EnterpriseNature",
		"com.cyderex.ide.DataModelNature",
		"com.cyderex.ide.WebModelNature",
		"com.cyderex.ide.ModuleNature"
	};

	private DocumentPersisters() {
		super();
	}

	/**
	 * Returns the converted document, or null when the read failed inside the dialog, because that
	 * failure is only logged there. Without a shell, a failure is rethrown through
	 * Throwables.propagate, unchecked.
	 */
	public static final Document readInput(final IProject project,
			final MultiFileProjectSaver.IProjectIdsReplacer projectIdsReplacer,
			final IProjectConverterHandler converterHandler, Shell shell) {
		try {
			// A one-element array lets the anonymous runnable hand back its result, since captured
			// locals must be effectively final.
			final Document[] docHolder = new Document[1];
			converterHandler
					.logInfo("read document of " + project.getName());
			if (shell != null) {
				new MFProgressMonitorDialog(shell).run(false, true,
						new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								try {
									docHolder[0] = doReadDocument(project,
											projectIdsReplacer, monitor);
								} catch (Throwable e) {
									converterHandler.logError(
											e.getLocalizedMessage(), e);
								} finally {
									SubProgressMonitorManager
											.checkCancelledMonitor(monitor);
									monitor.done();
								}
							}
						});
			} else {
				docHolder[0] = doReadDocument(project, projectIdsReplacer,
						new NullProgressMonitor());
			}
			return docHolder[0];
		} catch (Throwable e) {
			Throwables.propagate(e);
		}
		// Throwables.propagate always throws, so this return only satisfies the compiler.
		return null;
	}

	/**
	 * Looks up this document's LocalInfo in the shared collection info and passes it to
	 * PreTransformer together with the whole collection, so that collection must already include
	 * doc. Failures follow the same rule as readInput: logged inside the dialog, propagated
	 * without a shell.
	 */
	static void processElementQNames(final @Nonnull Document doc,
			final @Nonnull IProject project,
			final @Nonnull WebML2IFMLElementsCollectionInfo elementsCollectionInfo,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler,
			final Shell shell) {
		try {
			converterHandler.logInfo("update qualified names for project "
					+ project.getName());
			final WebML2IFMLElementsCollectionInfo.LocalInfo localInfo = elementsCollectionInfo
					.getLocalInfo(doc);
			if (shell != null) {
				new MFProgressMonitorDialog(shell).run(false, true,
						new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								try {
									PreTransformer.process(localInfo,
											elementsCollectionInfo, project,
											monitor);
								} catch (Throwable e) {
									converterHandler.logError(
											e.getLocalizedMessage(), e);
								} finally {
									SubProgressMonitorManager
											.checkCancelledMonitor(monitor);
									monitor.done();
								}
							}
						});
			} else {
				PreTransformer.process(localInfo, elementsCollectionInfo,
						project, new NullProgressMonitor());
			}
		} catch (Throwable e) {
			Throwables.propagate(e);
		}
	}

	private static Document doReadDocument(final IProject project,
			final MultiFileProjectSaver.IProjectIdsReplacer projectIdsReplacer,
			final IProgressMonitor monitor) throws MFException,
			IMFModelConverter.ModelConverterException, CoreException {
		// read model
		final MultiFileProjectLoader.ReaderContext readerContext = new MultiFileProjectLoader.ReaderContext(
				MultiFileProjectLoader.IValidation.NO_REQUIRED_UPDATER, projectIdsReplacer,
				monitor);
		Document doc = MultiFileProjectLoader.readModel(project, readerContext);

		// convert document
		doc = CONVERTER.doConvertDocument(doc, MODEL_FACTORY, project,
				"7.9.9.9", null);
		return doc;
	}

	/**
	 * Failures inside the dialog are only logged; without a shell they reach the caller as
	 * InvocationTargetException or unchecked exceptions.
	 */
	public static void saveDocuments(final Collection<Input> inputs,
			final IProjectConverterHandler converterHandler, final Shell shell)
			throws InvocationTargetException, InterruptedException {
		if (shell != null) {
			new MFProgressMonitorDialog(shell).run(false, false,
					new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								doSaveDocuments(inputs, converterHandler,
										monitor);
							} catch (Throwable e) {
								converterHandler.logError(
										e.getLocalizedMessage(), e);
							} finally {
								SubProgressMonitorManager
										.checkCancelledMonitor(monitor);
								monitor.done();
							}
						}
					});
		} else {
			doSaveDocuments(inputs, converterHandler, new NullProgressMonitor());
		}
	}

	/**
	 * Saves each input on its own and gives one progress unit per input. A failing project is
	 * logged and the loop moves on. Cancellation is checked only after a project finishes, so no
	 * save is left half done.
	 */
	private static void doSaveDocuments(
			final Collection<Input> inputs,
			final @Nonnull IProjectConverterHandler converterHandler,
			final IProgressMonitor monitor) throws InvocationTargetException {
		final SubMonitor sub = SubMonitor.convert(monitor, inputs.size());
		sub.setTaskName("Save project");

		try {
			for (Input input : inputs) {
				final IProject project = input.getProject();
				try {
					final Document doc = input.getDocument();

					// Write Model.wr
					converterHandler.logInfo("set version 8.0.0.0");
					// The version is set on the in-memory document before serialization, so the
					// written Model.wr carries 8.0.0.0.
					CONVERTER.setVersion(doc, "8.0.0.0");

					converterHandler.logInfo("save "
							+ project.getName() + " as single file");

					final IFile modelFile = project.getFile("Model.wr");
					final StringWriter stringWriter = new StringWriter();
					final OutputFormat outFormat = OutputFormat
							.createPrettyPrint();
					outFormat.setEncoding("UTF-8");
					final String projectNature = getSupportedNature(project);
					// A project with none of SUPPORTED_NATURES fails here with
					// IllegalStateException, which the per-input catch logs as "cannot save
					// project".
					Preconditions.checkState(!Strings.isNullOrEmpty(projectNature));
					// In dom4j, child elements are written through writeElement, so returning
					// early drops a rejected element together with its whole subtree.
					final XMLWriter xmlWriter = new XMLWriter(stringWriter,
							outFormat) {

						@Override
						protected void writeElement(Element element)
								throws IOException {
							if (!acceptElement(element, projectNature)) {
								return;
							}
							// Rejected attributes are removed from the Input's document itself,
							// not only left out of the output.
							removeTempAttributes(element);
							super.writeElement(element);
						}

						private void removeTempAttributes(Element element) {
							// Attributes are collected first and removed after the loop, so the
							// element is not modified while its attributes are being iterated. The
							// list is only allocated when something is removed.
							Collection<Attribute> attributesToRemove = null;
							Iterator<Attribute> i = Elements
									.attributeIterator(element);
							while (i.hasNext()) {
								Attribute attribute = i.next();
								if (!acceptAttribute(attribute, projectNature)) {
									if(attributesToRemove==null)
										attributesToRemove = Lists.newArrayList();
									attributesToRemove.add(attribute);
								}
							}
							if(attributesToRemove == null || attributesToRemove.isEmpty())
								return;
							for(Attribute attribute : attributesToRemove) {
								element.remove(attribute);
							}
						}
					};
					// Characters above 127 are written as numeric character references, so the
					// text stays within ASCII.
					xmlWriter.setMaximumAllowedCharacter(127);
					xmlWriter.write(doc);
					xmlWriter.flush();
					xmlWriter.close();

					final InputStream inputStream = IOUtils
							.toInputStream(stringWriter.toString());
					// The file is written or created before the Model folder is deleted, so if
					// writing fails an exception is thrown before the multi-file folder is
					// removed. The handler is notified only after both steps succeed.
					final WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
						public void execute(final IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								if (modelFile.exists()) {
									modelFile.setContents(inputStream,
											IFile.FORCE | IFile.KEEP_HISTORY,
											monitor);
								} else {
									modelFile.create(inputStream,
											IFile.FORCE | IFile.KEEP_HISTORY,
											monitor);
								}
								IFolder modelFolder = project
										.getFolder("Model");
								modelFolder.delete(true, null);
								converterHandler.notifyConverted(modelFile);
							} catch (Throwable e) {
								// Wrapping in InvocationTargetException lets the failure leave the
								// runnable context and reach the per-input catch, where it is
								// logged.
								InvocationTargetException exc = new InvocationTargetException(
										e);
								throw exc;
							} finally {
								monitor.done();
							}
						}
					};
					// In tests mode the operation is not forked and runs in the calling thread.
					final boolean fork = !RunningMode.isTestsMode();
					Workbenches.getActiveWindow().run(fork, false, op);
				} catch (Throwable e) {
					converterHandler.logError("cannot save project "
							+ project.getName(), e);
				}
				// Failed projects also count as worked, so progress still reaches inputs.size().
				sub.worked(1);
				if (sub.isCanceled()) {
					break;
				}
			}
		} finally {
			sub.done();
		}
	}

	/**
	 * Returns null when the project has none of the listed natures. Example: a project with both
	 * EnterpriseNature and ModuleNature yields EnterpriseNature, because it comes first in the
	 * array.
	 */
	private static String getSupportedNature(IProject project) {
		for(String natureId : SUPPORTED_NATURES) {
			if(ProjectNatures.hasNature(project, natureId)) {
				return natureId;
			}
		}
		return null;
	}

	/**
	 * Only logs; the returned value does not depend on the project.
	 */
	public static final String getIdSuffix(final IProject project,
			final IProjectConverterHandler converterHandler) {
		converterHandler.logInfo("retrieve id suffix");
		return "";
	}

	/**
	 * Rejects elements in the Temp namespace and any element with a non-empty ownerProjectId. It
	 * also rejects DomainModel in enterprise projects and SubProject under every other nature.
	 * Example: in a DataModelNature project SubProject is dropped and DomainModel is kept.
	 */
	private static boolean acceptElement(final @Nonnull Element element,
			String projectNature) {
		// temporary elements
		final String ns = element.getNamespaceURI();
		if ("http://www.cyderex.com/2006/WebML/Temp".equals(ns)) {
			return false;
		}

		// get owner project id
		final String ownerProjectId = element.attributeValue("ownerProjectId");
		if (!Strings.isNullOrEmpty(ownerProjectId)) {
			return false;
		}

		String tag = element.getQualifiedName();
		if ("com.cyderex.ide.EnterpriseNature".equals(projectNature)) {
			if ("DomainModel".equals(tag)) {
				return false;
			}
		} else {
			// subproject
			if ("SubProject".equals(tag)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Attributes in the Temp namespace are always dropped. Web projects keep every other
	 * attribute; for other natures, all four nature checks must accept it.
	 */
	private static boolean acceptAttribute(final @Nonnull Attribute attribute,
			String projectNature) {
		// temporary elements
		final String ns = attribute.getNamespaceURI();
		if ("http://www.cyderex.com/2006/WebML/Temp".equals(ns)) {
			return false;
		}
		
		if ("com.cyderex.ide.wrprojectnature".equals(projectNature)) {
			return true;
		}
		
		if (!acceptAttributeEnterpriseProjectAttribute(attribute, projectNature)) {
			return false;
		}
		if (!acceptAttributeDomainModelProjectAttribute(attribute, projectNature)) {
			return false;
		}
		if (!acceptAttributeWebModelProjectAttribute(attribute, projectNature)) {
			return false;
		} 
		if (!acceptAttributeModuleProjectAttribute(attribute, projectNature)) {
			return false;
		}
		return true;
	}

	/**
	 * Matched against qualified names, so the prefixed entries, such as "bpm:bpmBased", match only
	 * when written with that prefix.
	 */
	private static final Set<String> WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES = ImmutableSet.of(
			"adminArea",
			"adminCryptedPassword",
			"adminPassword",
			"adminPath",
			"adminUser",
			"blobDigestAlgorithm",
			"blobDigestId",
			"blobDigestProviderClass",
			"blobDigestType",
			"blobDigestWithSessionId",
			"bpm:bpmBased",
			"bpm:clusteredDeploy",
			"bpm:enableRESTServices",
			"bpm:enableSOAPServices",
			"bpm:localizedModel",
			"bpm:project",
			"bpm:protectRESTServices",
			"bpm:protectSOAPServices",
			"bpm:secureRESTServices",
			"bpm:secureSOAPServices",
			"bpm:smtpServer",
			"bundleStoreType",
			"db:bundleRefreshTimeout",
			"db:clusteredJobStore",
			"db:jobDatabase",
			"db:jobSchema",
			"db:jobTablePrefix",
			"defaultApplicationEncoding",
			"defaultCookieTimeout",
			"defaultServerEncoding",
			"enableBrowserIntegration",
			"enableInspectElements",
			"enableProjectDependencies",
			"firstLevelAreaKeywords",
			"httpPort",
			"httpsPort",
			"includeAreaKeywords",
			"includePageKeywords",
			"includeSiteViewKeywords",
			"jobGroupName",
			"jobStoreType",
			"localDeploy",
			"maxUploadFileSize",
			"name",
			"outputPath",
			"protectBLOB",
			"resourceServletPath",
			"runningProfile",
			"runningProfiles",
			"serverName",
			"sessionTimeout",
			"threadPoolSize",
			"useAbsoluteURL",
			"useDefaultURLEncoding",
			"wsEnableRestSummaryPage",
			"wsSoapBindingStyle",
			"wsSoapVersion",
			"wsTnsUri"
	);
	private static final Set<String> WEB_MODEL_RESERVED_ATTRIBUTE_NAMES = ImmutableSet.of(
			"defaultLocale"
	);

	/**
	 * currentEnterpriseProjectName on WebProject and id on SubProject are dropped under every
	 * non-web nature. Enterprise projects keep the rest. Other natures also lose the reserved
	 * WebProject settings and WebModel's defaultLocale. Example: WebProject@httpPort is dropped in
	 * a ModuleNature project but kept in an enterprise one.
	 */
	private static boolean acceptAttributeEnterpriseProjectAttribute(Attribute attribute, String projectNature) {
		String attrName = attribute.getQualifiedName();
		String parentTag = attribute.getParent().getQualifiedName();
		if("WebProject".equals(parentTag) && "currentEnterpriseProjectName".equals(attrName)) {
			return false;
		}
		if("SubProject".equals(parentTag) && "id".equals(attrName)) {
			return false;
		}
		if("com.cyderex.ide.EnterpriseNature".equals(projectNature)) {
			return true;
		}
		if("WebProject".equals(parentTag) && WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES.contains(attrName)) {
			return false;
		}
		if("WebModel".equals(parentTag) && WEB_MODEL_RESERVED_ATTRIBUTE_NAMES.contains(attrName)) {
			return false;
		}
		return true;
	}
	private static final Set<String> DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES = ImmutableSet.of(
			"name",
			"packageName",
			"usePureHibernateEntities",
			"useQualifiedEntities",
			"volatileApplicationConnectionCount",
			"volatileKeyPolicy",
			"volatileSessionConnectionCount"
	);

	/**
	 * Only DataModelNature projects keep the reserved DomainModel attributes; every other nature
	 * reaching this check drops them.
	 */
	private static boolean acceptAttributeDomainModelProjectAttribute(Attribute attribute, String projectNature) {
		if("com.cyderex.ide.DataModelNature".equals(projectNature)) {
			return true;
		}
		String parentTag = attribute.getParent().getQualifiedName();
		String attrName = attribute.getQualifiedName();
		if("DomainModel".equals(parentTag) && DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES.contains(attrName)) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts every attribute whatever the nature.
	 */
	private static boolean acceptAttributeWebModelProjectAttribute(Attribute attribute, String projectNature) {
		return true;
	}

	/**
	 * Accepts every attribute whatever the nature.
	 */
	private static boolean acceptAttributeModuleProjectAttribute(Attribute attribute, String projectNature) {
		return true;
	}

}
