/*
 * Runs a wizard that moves selected model elements out of a web model sub project: module views go
 * to a chosen module project, and other promotable element types go to the enterprise project the
 * source belongs to. notifyInitDone must run before doAddPages, because it fills every field the
 * pages read. It resolves the source and target projects, adds the elements the selection needs,
 * records which files under WebContent the moving subtrees reference, and finds moving elements
 * that elements left behind still use. doAddPages then builds pages from those fields.
 * doPerformFinish runs the enterprise promotion before the module promotion, through two import
 * contexts set up in the constructor that share one model modifier and one file mover.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.MessageDialogWithDetails;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseElementsPromoter;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.SearchInProjectDialog;
import com.cyderex.ide.ui.search.FilePropertySearchQuery;
import com.cyderex.ide.ui.search.FilePropertySearchResult;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.search.SearchResultModelBasedProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public final class PromoteEnterpriseElementsWizard extends AbstractEnterpriseProjectRefactoringWizard {
	/**
	 * Creates model elements from restored DOM clones in the model modifier. Together with the
	 * save processor and persister below, it serves the "webml" model kind that every model file
	 * here uses.
	 */
	private static final MFFactory MODEL_FACTORY = MFRegistry.getModelFactory("webml");
	
	private static final IMFSaveProcessor SAVE_PROCESSOR = MFRegistry.getSaveProcessor("webml");

	/**
	 * Reads each project's Model.wr in moveReferencedFiles and saves the projects whose attributes
	 * were rewritten there.
	 */
	private static final IModelPersister MODEL_PERSISTER =  MFRegistry.getModelPersister("webml");

	/**
	 * Ids of elements added to the move because selected elements need them, minus those that
	 * could not be registered. A page lists them only when the set is not empty.
	 */
	private Set<String> fOtherRequiredElementIds;

	/**
	 * Context for the enterprise-project promotion. Its sub project is the source project itself,
	 * so no new project is created.
	 */
	private final WebToEnterpriseImportProjectWizardContext contextToEnterpriseProject;
	
	/**
	 * Ids bound for the enterprise project. The companion list holds their public types, sorted by
	 * the promoting-type comparator, and that order is the order of the merging pages.
	 */
	private Set<String> fElementIdsToEnterpriseProject;
	private List<Class<? extends IMFElement>> fElementIdsToEnterpriseProjectTypes;
	
	/**
	 * Hidden element id mapped to its usages, for ids that are neither databases nor XSD providers
	 * and have at least one usage. These references cannot be restored, so a page warns about
	 * them.
	 */
	private Map<String, Set<String>> unresolvableHiddenElements2usagesMap;
	/**
	 * Moving element id mapped to the ids of non-moving elements in the source model that
	 * reference it, as computed by computeHiddenElements.
	 */
	private Map<String, Collection<String>> hiddenElements2usagesMap;
	/**
	 * DOM copies of hidden databases and XSD providers, taken before promotion. The model modifier
	 * re-adds a copy of them to the source model.
	 */
	private	Map<String, Element> hiddenElementsClones;

	/**
	 * Creates one selection part per public type, lazily, on the first getUnchecked.
	 * loadToEnterpriseProject walks asMap, so it only fills parts that page building already
	 * created.
	 */
	private final LoadingCache<Class<? extends IMFElement>, MergingElementsSelectionPart> mergingElementsSelectionParts = CacheBuilder.newBuilder().build(new CacheLoader<Class<? extends IMFElement>, MergingElementsSelectionPart>() {
	    public MergingElementsSelectionPart load(Class<? extends IMFElement> publicType) throws Exception {
	    	return new MergingElementsSelectionPart(false, publicType);
	    }
	});	
	
	/**
	 * Context for moving module views into a module project, within the same enterprise project as
	 * the other context.
	 */
	final WebToEnterpriseImportProjectWizardContext contextToModuleProject;
	
	private Set<String> fElementIdsToModuleProject;
	private Set<Class<? extends IMFElement>> fElementIdsToModuleProjectTypes;
	
	/**
	 * When set, the module project page selects this project every time it becomes visible.
	 */
	IProject fPreselectedModuleProject;
	
	/**
	 * When set, it replaces the project derived from the selected elements' model file as the
	 * source of both contexts.
	 */
	private IProject fPreselectedSourceProject;
	
	/**
	 * Referenced file path mapped to the locations (project plus XPath) of elements inside the
	 * moving subtrees that point at it. Both contexts pass it to moveReferencedFiles.
	 */
	private Map<String, Collection<ReferencingElementLocation>> fReferencingElementsByFile;
	
	/**
	 * Picks the parent element that receives copied elements. A double click on it acts like
	 * pressing Next.
	 */
	final ModuleProjectElementWizardPage moduleProjectElementWizardPage;
	
	private final EnterpriseElementsPromoter.ModelModifier modelModifier;
	
	public PromoteEnterpriseElementsWizard() {
		super();
		 moduleProjectElementWizardPage = new ModuleProjectElementWizardPage("Target Element", "Choose the destination of copied elements.", null) {
				@Override
				protected void mouseDoubleClickPressed() {
					nextPressed();
				}
			};
		this.modelModifier = new EnterpriseElementsPromoter.ModelModifier() {
			@SuppressWarnings("unused")
            protected void doProcess(IProject targetProject, IMFRootElement model, List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList) {
            	boolean debug = "".equals("x");
            	try {
					if (debug) System.out.println("targetProject=" + targetProject);
					Preconditions.checkNotNull(replaceIdInfoList);
					// Old ids whose clone has already been re-added. Several attributes may point
					// at the same database, but it is inserted only once.
					Set<String> set = Sets.newHashSet();
					for (WRImportMultiFileProjectContext.ReplaceIdInfo replaceIdInfo: replaceIdInfoList) {
						if ("id".equals(replaceIdInfo.attrName)) {
							continue;
						}
						String oldId = replaceIdInfo.oldValue;
						Element clone = hiddenElementsClones.get(oldId);
						if (clone == null) {
							continue;
						}
						// Copies the stored clone each time, so the map entry itself is never
						// attached to a model and stays usable for later entries.
						clone = MFElementHelper.createCopy(clone, "webml");
						Collection<String> usages = hiddenElements2usagesMap.get(oldId);
						if (usages == null) {
							continue;
						}
						String elemId = replaceIdInfo.elem.valueOf("@id");
						// Example: if usage element "u1" had attribute "db" changed from "A" to
						// "prj1#A", and "u1" is among the recorded usages of "A", the attribute is
						// set back to "A".
						if (!usages.contains(elemId)) {
							continue;
						}
						String currentValue = replaceIdInfo.elem.valueOf("@" + replaceIdInfo.attrName);
						if (replaceIdInfo.oldValue.equals(currentValue)) {
							continue;
						}
						
						if (debug) System.out.println("Restore elemId " + elemId + "  @" + replaceIdInfo.attrName + " " + replaceIdInfo.newValue + " => " + replaceIdInfo.oldValue);
						replaceIdInfo.elem.setAttribute(replaceIdInfo.attrName, replaceIdInfo.oldValue);
						
						if (set.contains(oldId)) {
							continue;
						}
						set.add(oldId);
						
						String tag = clone.getQualifiedName();
						String id = clone.attributeValue("id");
						// The clone must carry the same id as the reference being restored,
						// otherwise restoring would point at the wrong element.
						Preconditions.checkState(oldId.equals(id), "Invalid ids %s vs %s", oldId, id);
						IWebProject rootElement = (IWebProject) replaceIdInfo.elem.getRootElement();
						IMFElement parent = null;
						// Only XSD providers and databases have a known parent. Any other tag
						// throws, and the catch below logs it.
						if ("XsdProvider".equals(tag)) {
							parent = rootElement.getServiceDataProviders();
						} else if ("db:Database".equals(tag)) {
							parent = rootElement.getDomainModel();
						}
						if (parent == null) {
							throw new RuntimeException("Missing parent for clone " + clone.asXML()); 
						}
						IMFElement newElement = MODEL_FACTORY.createElement(clone);
						((MFElement) parent).addChild(newElement, null);
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
            }			
		};
		
		setWindowTitle("Make shared");
		setNeedsProgressMonitor(true);
		this.contextToEnterpriseProject = new WebToEnterpriseImportProjectWizardContext("Promote to Main Enterprise Project") {

			@Override
            public String getWebModelProjectName() {
	            throw new RuntimeException("Unsupported method");
            }
			
			protected boolean removeNoCheckedViews() {
				return false;
			}
			
			
			@Override
            protected IProject getOrCreateSubProject(IRunnableContext runnableContext) {
				return getSourceProject();
            }


			@Override
			protected boolean calculateBePromoted(Class<? extends IMFElement> publicType) {
				return false;
			}
			
			
			@Override
			protected List<? extends IMFElement> getElementsByPublicType(Class<? extends IMFElement> publicType, IWebProject webProject) {
				Set<String> availableIds = Sets.newHashSet(fElementIdsToEnterpriseProject);
				List<IMFElement> elements = Lists.newArrayList();
				for (IMFElement element: super.getElementsByPublicType(publicType, webProject)) {
					String elementId = element.valueOf("@id");
					if (availableIds.contains(elementId)) {
						elements.add(element);
						availableIds.remove(elementId);
					}
				}
				return elements;
			}
			
			@Override
			protected void fillImportingElementsIntoDataModelProject(
                        Set<IMFElement> elementsToImportIntoDataModelProject,
                        IWebProject srcWebProject) {
				for (String elementId: fElementIdsToEnterpriseProject) {
					IMFElement element = srcWebProject.getElementById(elementId);
					if (element != null) {
						if (!EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPES.contains(element.getPublicType())) {	
							elementsToImportIntoDataModelProject.add(element);
						}
					}
				}
            }
			
			// Before delegating to super, it marks each old element with its owner project, taken
			// from the prefix before '#' in the new id. "prj0" selects the enterprise project's
			// name, "prj1" selects the first data model project's name, and anything else throws.
			// Any element already carrying the new id is detached, so only the old element is left
			// for super to rename.
			protected void replaceIds(IWebProject srcWebProject, IProject srcProject, Map<String, String> oldId2newIdMap, String taskName) throws InvocationTargetException, InterruptedException {
				for (Map.Entry<String, String> entry : oldId2newIdMap.entrySet()) {
					String oldId = entry.getKey();
					String newId = entry.getValue();
					IMFElement oldElem = srcWebProject.getElementById(oldId);
					if (oldElem != null) {
		            	IEnterpriseProject enterpriseProject = getEnterpriseProject();
		            	int index = newId.indexOf('#');
		            	// index > 0 requires a non-empty prefix: "prj1#db7" gives "prj1", while
		            	// "#db7" or an id without '#' fails the check.
		            	Preconditions.checkState(index > 0, "Missing seperator char in %s", newId);
		            	String ownerProjectIdValue = newId.substring(0, index);
		            	String ownerProjectNameValue;
		            	if (ownerProjectIdValue.equals("prj0")) {
		            		ownerProjectNameValue = enterpriseProject.getName();
		            	} else if ("prj1".equals(ownerProjectIdValue)) {
		            		// Assumes the enterprise project has at least one data model project;
		            		// with none, next() throws.
		            		ownerProjectNameValue = enterpriseProject.getDataModelProjects().iterator().next().getName();
		                } else {
		                	throw new RuntimeException("Unexpected ids " + oldId + " => " + newId);
		                }
		            	EnterpriseProjectFiller.setOwnerProjectRefs((MFElement) oldElem, ownerProjectIdValue, ownerProjectNameValue);
					}
					IMFElement newElem = srcWebProject.getElementById(newId);
					if (newElem != null) {
						IMFElement parent = newElem.getParentElement();
						// A failed removal is ignored here, but the check below still throws if
						// the element remains attached.
						try {
							((MFElement) parent).removeChild(newElem);
						} catch (ModelAccessException exc) {
							// ignore
						}
						Preconditions.checkState(newElem.getParentElement() == null);
					}
				}
				super.replaceIds(srcWebProject, srcProject, oldId2newIdMap, taskName);
			}
			
			@Override
            protected EnterpriseProjectFiller createEnterpriseProjectFiller() {
                EnterpriseProjectFiller res = new EnterpriseProjectFiller() {
                	@Override
                	protected void manageSourceWebProject(EnterpriseProjectFillerInput input) {
                		try {
							// Writes the source web project back to its Model.wr. Runtime
							// exceptions pass through unchanged; checked ones are logged and
							// wrapped.
							EnterpriseSubProjectCreator.saveProject(input.srcWebProject, input.srcProject.getFile("Model.wr"));
						} catch (RuntimeException exception) {
							throw exception;
						} catch (Throwable exception) {
	                        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
	                        throw new RuntimeException(exception);
                        }
                	}
                };
                return res;
            }
			
			@Override
			public EnterpriseElementsPromoter.ModelModifier getModelModifier() {
				return modelModifier;
			}
			
			@Override
			protected void doCopyOtherResources(IProject destinationProject, IProject sourceProject) {
				// Moves or promotes the WEB-INF files that the moving elements reference, and
				// rewrites their references.
				moveReferencedFiles(this.getEnterpriseProject(), destinationProject, sourceProject, fReferencingElementsByFile);
			}
		};
		
		this.contextToModuleProject = new WebToEnterpriseImportProjectWizardContext("Promote to Module Project") {
			
			@Override
            public String getWebModelProjectName() {
	            throw new RuntimeException("Unsupported method");
            }
			
			@Override
			protected boolean removeNoCheckedViews() {
				return false;
			}
			
			@Override
			protected boolean calculateBePromoted(Class<? extends IMFElement> publicType) {
				// Throws, as the getElementsByPublicType override below does, so merging by public
				// type is never available for the module context.
				throw new RuntimeException("Unsupported method");
			}
			
			@Override
			protected List<? extends IMFElement> getElementsByPublicType(Class<? extends IMFElement> publicType, IWebProject webProject) {
				throw new RuntimeException("Unsupported method");
			}
			
			@Override
            protected IProject getOrCreateSubProject(IRunnableContext runnableContext) {
            	IProject webModelProject = null;
            	try {
            		webModelProject = Workspaces.getRoot().getProject(getModuleProjectName());
            		Preconditions.checkState(webModelProject.isAccessible());
            		return webModelProject;
                } catch (Throwable exception) {
                	throw new RuntimeException("Cannot create Module project " + webModelProject, exception);
                }
            }
           
            @Override
            protected String getDestinationParentElementXPath() {
            	return moduleProjectElementWizardPage.getDestinationParentElementXPath();
            }

            @Override
            protected void fillImportingElementsIntoModuleProject(Set<IMFElement> elementsToImportIntoModuleProject, IWebProject srcWebProject) {
            	for (String selectedElementId: fElementIdsToModuleProject) {
            		IMFElement element =srcWebProject.getElementById(selectedElementId);
            		Preconditions.checkNotNull(element, "Element not found by id %s", selectedElementId);
            		elementsToImportIntoModuleProject.add(element);
				}
            }
            
        	@Override
        	protected void replaceIds(IWebProject srcWebProject, IProject srcProject, Map<String, String> oldId2newIdMap, String taskName) throws InvocationTargetException, InterruptedException {
        		if (!oldId2newIdMap.isEmpty()) {
        			throw new RuntimeException("Unsupported method");
        		}
				super.replaceIds(srcWebProject, srcProject, oldId2newIdMap, taskName);
        	}
			
			@Override
            protected EnterpriseProjectFiller createEnterpriseProjectFiller() {
                EnterpriseProjectFiller res = new EnterpriseProjectFiller() {
                	@Override
                	protected void manageSourceWebProject(EnterpriseProjectFillerInput input) {
                		try {
							EnterpriseSubProjectCreator.saveProject(input.srcWebProject, input.srcProject.getFile("Model.wr"));
						} catch (RuntimeException exception) {
							throw exception;
						} catch (Throwable exception) {
	                        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
	                        throw new RuntimeException(exception);
                        }
                	}
                };
                return res;
            }
			
			@Override
			public EnterpriseElementsPromoter.ModelModifier getModelModifier() {
				return modelModifier;
			}
			
			@Override
			protected void doCopyOtherResources(IProject destinationProject, IProject sourceProject) {
				moveReferencedFiles(this.getEnterpriseProject(), destinationProject, sourceProject, fReferencingElementsByFile);
			}
		};
		

	}
	
	/**
	 * Assumes a module project has been chosen on the target page; with none chosen, getName fails
	 * on null.
	 */
	private String getModuleProjectName() {
	    return moduleProjectElementWizardPage.getModuleProject().getName();
    }
	
	@Override
	protected void doAddPages() {
		if (!fOtherRequiredElementIds.isEmpty()) {
			addPage(new ShowOtherRequiredMovingElementsWizardPage(
					getWindowTitle(),
					"The following elements will also be shared, since they are used by the selected elements.",
					this.fOtherRequiredElementIds, 
					this.contextToModuleProject.getSourceProject())
			);
		}
		
		// The null test covers the case where the hidden-elements step in notifyInitDone never
		// assigned this map.
		if (this.unresolvableHiddenElements2usagesMap != null && !this.unresolvableHiddenElements2usagesMap.isEmpty()) {
			addPage(new ShowBrokenReferencesPromotingElementsWizardPage(
					getWindowTitle(),
					"The following elements will have invalid references.", 
					this.unresolvableHiddenElements2usagesMap,
					this.contextToModuleProject.getSourceProject())
			);
		}
		
		if (!fElementIdsToEnterpriseProject.isEmpty()) {
			addPagesToEnterpriseProject();
		}
		
		if (!fElementIdsToModuleProject.isEmpty()) {
			addPagesToModuleProject();
		}
		
	}
		
	/**
	 * Adds one merging page per promoting public type, in the sorted order of the type list. Each
	 * page starts incomplete and becomes complete once started. Only the first page also loads the
	 * source model and fills every part, because one load serves all types.
	 */
	private void addPagesToEnterpriseProject() {
		boolean isFirst = true;
		for (final Class<? extends IMFElement> publicType: fElementIdsToEnterpriseProjectTypes) {
			if (!EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPES.contains(publicType)) {
				continue;
			}
			try {
				// Creates the part for this type on first use, so loadToEnterpriseProject later
				// finds exactly these types in the cache.
				MergingElementsSelectionPart part = this.mergingElementsSelectionParts.getUnchecked(publicType);
				Preconditions.checkNotNull(part);
		
				final MergingSelectionWizardPage page = MergingSelectionWizardPageFactory.INSTANCE.get(
															part, 
															"PublicTypePage#" + publicType
														);
				Preconditions.checkNotNull(page);
				page.setPageComplete(false);
				page.addListener(new MergingSelectionWizardPage.IListener() {
					@Override
					public void started(MergingSelectionWizardPage.StartedEvent event) {
						try {
							page.setPageComplete(true);
						} catch (Throwable exception) {
	                        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
                        }
					}
				});
				if (isFirst) {
					page.addListener(new MergingSelectionWizardPage.IListener() {
						@Override
						public void started(MergingSelectionWizardPage.StartedEvent event) {
							try {
								loadToEnterpriseProject();
							} catch (Throwable exception) {
		                        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
	                        }
						}
					});
			    	isFirst = false;
				}
				
				addPage(page);
			} catch (Throwable e) {
				throw new RuntimeException("Cannot add wizard page for public type " + publicType, e);
			}
		}
	}
	
	
	private void addPagesToModuleProject() {
		// Caches, per project, the name of its enterprise project. load throws for a project
		// without a sub project or for a shared one, and getUnchecked wraps that in
		// UncheckedExecutionException, which isAvailable treats as not available.
		final LoadingCache<IProject, String> parentEnterpriseProjectName = CacheBuilder.newBuilder().build(new CacheLoader<IProject, String>() {
			@Override
            public String load(IProject project) throws Exception {
				IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
				Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
				Preconditions.checkState(!epSubProject.isShared(), "Cannot use the shared project %s", project);
				return epSubProject.getRelativeEnterpriseProjectName();
            }
		});
		addPage(new AbstractProjectWizardPage(
				"Target Module Project",
				"Choose the Module Project where to move the selected elements.",
				"Select project:") {
			@Override
			protected void mouseDoubleClickPressed() {
				// Double click moves forward only when this is not the last page, because there is
				// no later page to go to.
				if (getPages()[getPages().length - 1] != this) {
					nextPressed();
				}
			}

			@Override
			boolean isAvailable(IProject prj) {
				if (prj == null || !prj.isAccessible()) {
					return false;
				}
				if (!ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature")) {
					return false;
				}
				try {
					return parentEnterpriseProjectName.getUnchecked(prj).equals(PromoteEnterpriseElementsWizard.this.contextToModuleProject.getTargetProject().getName());
				} catch (UncheckedExecutionException exception) {
					return false;
				}
			}
			

			@Override
			protected void notifySelecteProjectChanged(IProject selectedProject) {
				// Passes the selection to the element page, and lets the wizard continue only
				// while a project is selected.
				moduleProjectElementWizardPage.setModuleProject(selectedProject);
				setPageComplete(selectedProject != null);
			}
			
			@Override
			public void setVisible(boolean visible) {
				super.setVisible(visible);
				if (visible && fPreselectedModuleProject != null) {
					setSelectedProject(fPreselectedModuleProject);
				}
			}
			
			@Override
			protected void addExtraPanel(Composite parent) {
				// The toolkit lives as long as the form text, through the dispose listener. If
				// building the panel fails, it is disposed at once instead.
				FormToolkit toolkit = new FormToolkit(parent.getDisplay());
				try {
					FormText formText = toolkit.createFormText(parent, true);
					formText.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							toolkit.dispose();
						}
					});
			        formText.setFont(parent.getFont());
			        // The "defaultImage" key in the markup is bound to the add-module icon a few
			        // lines below.
			        formText.setText("<form><li style=\"image\" value=\"defaultImage\"><a href=\"\">Create new Module Project</a>: use this if you want to create a new Module Project.</li></form>", 
				                     true, 
				                     false);
			        formText.marginHeight = 2;
			        formText.marginWidth = 0;
			        formText.setBackground(null);
			        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(formText);
			        formText.setImage("defaultImage", WebMLImages.ADD_MODULE_PROJECT.get());
			        formText.addHyperlinkListener(new HyperlinkAdapter() {
			            public void linkActivated(HyperlinkEvent e) {
			                // Opens the module project wizard for the target enterprise project,
			                // then reloads the project list and selects the project it created.
			                try {
			                	IProject ep = contextToModuleProject.getTargetProject();
			             		List<IMFElement> selectedElements = getSelectedElements();
			                	IProject newModuleProject = createNewModuleProject(ep, selectedElements);
			                	resetInput();
			                	setSelectedProject(newModuleProject);
            				} catch (Throwable exception) {
            					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
                            }
			            }
			        });
		        } catch (Throwable exception) {
		        	Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
		        	toolkit.dispose();
		        }
			}
		});
		
		// The element page is added only when no module views are moved. Otherwise module views
		// must be the only type in the set.
		if (!fElementIdsToModuleProjectTypes.contains(IModuleView.class)) {
			// No initial dialog when importing views. 
			addPage(moduleProjectElementWizardPage);
		} else {
			Preconditions.checkState(fElementIdsToModuleProjectTypes.size() == 1, "Invalid state:%s", fElementIdsToModuleProjectTypes);
		}
	}	
	
	/**
	 * Sorts registered elements by destination and groups them by owning project and model root.
	 * It also collects every registered id for the hidden-usage check.
	 */
	private static final class PromotingElements {
		
		private final Set<String> elementIdsToEnterpriseProject = Sets.newHashSet();
		private final Set<Class<? extends IMFElement>> elementIdsToEnterpriseProjectTypes = Sets.newHashSet();
		private final Set<String> elementIdsToModuleProject = Sets.newHashSet();
		private final Set<Class<? extends IMFElement>> elementIdsToModuleProjectTypes = Sets.newHashSet();
		private final Set<String> allMainElementIdsToMove = Sets.newHashSet();
		private final Map<RootElementInfo, Set<IMFElement>> registeredElements = Maps.newHashMap();

		/**
		 * Module views go to the module project, promotable types go to the enterprise project,
		 * and any other type throws. notifyInitDone relies on that exception to drop elements it
		 * cannot move.
		 */
		public void register(IMFElement element, IProject ownerProject) {
			String elementId = element.valueOf("@id");
			// An element without an id cannot be tracked, so registration requires a non-empty id.
			Preconditions.checkState(!Strings.isNullOrEmpty(elementId));
			Class<? extends IMFElement> publicType = element.getPublicType();
			if (publicType == IModuleView.class) {
				elementIdsToModuleProject.add(elementId);
				elementIdsToModuleProjectTypes.add(publicType);
			} else if (EnterpriseProjectWizardsHelper.canBePromoted(publicType)) {
				elementIdsToEnterpriseProject.add(elementId);
				elementIdsToEnterpriseProjectTypes.add(publicType);
			} else {
				throw new RuntimeException("Unsupported element " + element);
			}
			// Equal project and root pairs share one entry, so each model is searched for
			// referenced files once.
			RootElementInfo rootElementInfo = new RootElementInfo(ownerProject, element.getRootElement());
			Set<IMFElement> elements = registeredElements.get(rootElementInfo);
			if (elements == null) {
				registeredElements.put(rootElementInfo, elements = Sets.newHashSet());
			}
			elements.add(element);
			allMainElementIdsToMove.add(elementId);
		}

		/**
		 * Map key made of a project and a model root, compared by both.
		 */
		private static final class RootElementInfo {
			private final IProject project;
			private final IMFRootElement rootElement;
			private String asString;

			private RootElementInfo(IProject project, IMFRootElement rootElement) {
				this.project = Preconditions.checkNotNull(project);
				this.rootElement = Preconditions.checkNotNull(rootElement);
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj instanceof RootElementInfo) {
					RootElementInfo other = (RootElementInfo) obj;
					if (Objects.equal(project, other.project) && Objects.equal(rootElement, other.rootElement)) {
						return true;
					}
					return false;
				}
				return false;
			}

			@Override
			public int hashCode() {
				return Objects.hashCode(project, rootElement);
			}

			private String computeAsString() {
				return RootElementInfo.class.getSimpleName() + "." + project.getName(); 
			}

			@Override
			public final String toString() {
				// Computes the text once and caches it. If computeAsString ever returned null, it
				// falls back to Object's form.
				if (asString == null) {
					asString = computeAsString();
				}
				if (asString == null) {
					asString = super.toString();
				}
				return asString;
			}

		}

	}
	
	/**
	 * Identifies an element by project and XPath, so it can be found again in a model reloaded
	 * from disk. The location must not be empty, and equality uses both fields.
	 */
	private static final class ReferencingElementLocation {
		private final IProject project;
		private final String location;
		private String asString;

		private ReferencingElementLocation(IProject project, String location) {
			this.project = Preconditions.checkNotNull(project);
			this.location = location;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(location));
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ReferencingElementLocation) {
				ReferencingElementLocation other = (ReferencingElementLocation) obj;
				if (Objects.equal(project, other.project) && Objects.equal(location, other.location)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(project, location);
		}

		private String computeAsString() {
			return ReferencingElementLocation.class.getSimpleName() + "." + project.getName() + " @ " + location;
		}

		@Override
		public final String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}
	
	@Override
	protected void notifyInitDone() {
		Collection<IMFElement> selectedElements = Collections.unmodifiableCollection(getSelectedElements());
		IMFRootElement rootElement = (selectedElements.iterator().next()).getRootElement();
		Preconditions.checkNotNull(rootElement);
		IProject sourceProject;
		if (fPreselectedSourceProject != null) {
			sourceProject = fPreselectedSourceProject;
		} else {
			// Without a preselected source project, the source is the project of the file that
			// holds the selected elements' model.
			sourceProject = MFPlugin.getDefault().getFile(rootElement).getProject();
		}
		Preconditions.checkNotNull(sourceProject);

		PromotingElements promotingElements = new PromotingElements();
		for (IMFElement element: selectedElements) {
			promotingElements.register(element, sourceProject);
		}

		// Copies the ids into a new set, because the loop below removes entries while iterating.
		Set<String> otherRequiredElementIds = Sets.newHashSet(computeOtherRequiredElementIds(selectedElements));
		Set<String> idsForHiddenElementsCheck = Sets.newHashSet();
		
		for (Iterator<String> i = otherRequiredElementIds.iterator(); i.hasNext();) {
			String elementId = i.next();
			try {
				IMFElement element = rootElement.getElementById(elementId);
				// A null element or an unsupported type throws here, which sends the id to the
				// catch below.
				promotingElements.register(element, sourceProject);
			} catch (Throwable e) {
				// Ids that cannot be registered are only checked for hidden usages
				i.remove();
				idsForHiddenElementsCheck.add(elementId);
			}
		}
		fOtherRequiredElementIds = Collections.unmodifiableSet(otherRequiredElementIds);
		fElementIdsToEnterpriseProject = Collections.unmodifiableSet(promotingElements.elementIdsToEnterpriseProject);
		fElementIdsToEnterpriseProjectTypes = Collections.unmodifiableList(Collections3.getSorted(promotingElements.elementIdsToEnterpriseProjectTypes, EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPE_COMPARATOR));
		fElementIdsToModuleProject = Collections.unmodifiableSet(promotingElements.elementIdsToModuleProject);
		fElementIdsToModuleProjectTypes = Collections.unmodifiableSet(promotingElements.elementIdsToModuleProjectTypes);
		
		Map<String, Collection<ReferencingElementLocation>> referencingElementsByFile = Maps.newHashMap();
		Map<String, Set<IMFElement>> fileToElementsMap = Maps.newHashMap();
		for (Map.Entry<PromotingElements.RootElementInfo, Set<IMFElement>> registeredEntry: promotingElements.registeredElements.entrySet()) {
			// Searches the files referenced from the whole model, then keeps only referencing
			// elements inside a registered subtree.
			SearchInProjectDialog.searchReferencedFiles(registeredEntry.getKey().rootElement, fileToElementsMap, ComponentsProjectType.WEB_OLD, null);
			for (Map.Entry<String, Set<IMFElement>> entry: fileToElementsMap.entrySet()) {
				for (IMFElement e: entry.getValue()) {
					if (!isDescendant(e, registeredEntry.getValue())) {
						continue;
					}
					String file = entry.getKey();
					Collection<ReferencingElementLocation> set = referencingElementsByFile.get(file);
					if (set == null) {
						referencingElementsByFile.put(file, set = Sets.newHashSet());
					}
					// Stores the element's XPath rather than the element, because
					// moveReferencedFiles resolves it again in freshly read models.
					set.add(new ReferencingElementLocation(registeredEntry.getKey().project, e.getXPath()));
				}
			}
		}
		fReferencingElementsByFile = Collections.unmodifiableMap(referencingElementsByFile);
		
		contextToModuleProject.setSourceProject(sourceProject);
		contextToEnterpriseProject.setSourceProject(sourceProject);
		
		// The source must be a non-shared sub project. Its enterprise project becomes the target
		// of both contexts.
		IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(sourceProject);
		Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", sourceProject);
		Preconditions.checkState(!epSubProject.isShared(), "Cannot use the shared project %s", sourceProject);
		IProject targetProject = epSubProject.getRelativeEnterpriseProject().getProject();
		Preconditions.checkState(targetProject != null && targetProject.isAccessible());
		contextToModuleProject.setTargetProject(targetProject);
		contextToEnterpriseProject.setTargetProject(targetProject);
		
		// Checks the main moving ids together with the required ids that could not be registered.
		idsForHiddenElementsCheck.addAll(promotingElements.allMainElementIdsToMove);
		hiddenElements2usagesMap = computeHiddenElements(idsForHiddenElementsCheck, rootElement, targetProject);
		if (hiddenElements2usagesMap != null) {
			hiddenElementsClones = Maps.newHashMap();
			Map<String, Set<String>> unresolvableHiddenElementsMap = Maps.newHashMap(); 
			for (String id: hiddenElements2usagesMap.keySet()) {
				IMFElement element = rootElement.getElementById(id);
				// Databases and XSD providers are copied for later restoration. Other hidden
				// elements with usages are reported as unresolvable.
				if (element instanceof IXsdProvider || element instanceof IDatabase) {
					Element elem = ((MFElement) element).getDOMElement();
					elem = MFElementHelper.createCopy(elem, "webml");
					hiddenElementsClones.put(id, elem);
				} else {
					// only databases and XSD providers can be restored, other usages stay broken
					Collection<String> set = hiddenElements2usagesMap.get(id);
					if (set != null) {
						if (!set.isEmpty()) {
							unresolvableHiddenElementsMap.put(id, Sets.newHashSet(set));
						}
					}
				}
			}
			unresolvableHiddenElements2usagesMap = Collections.unmodifiableMap(unresolvableHiddenElementsMap);
		}
		
	}

	
	/**
	 * Walks up the parent chain until it reaches an element in the set or runs past the root.
	 * Example: an element whose grandparent is registered returns true on the third check.
	 */
	private static boolean isDescendant(IMFElement e, Set<IMFElement> set) {
		if (set.contains(e)) {
			return true;
		}
		if (e != null && isDescendant(e.getParentElement(), set)) {
			return true;
		}
		return false;
	}

	
	
	
	/**
	 * Finds the usages that moving elements would lose. The ids are expanded to every descendant
	 * that has an id. Each element is searched for references across the enterprise project's web
	 * projects, unless it is not a database or XSD provider and is still visible to web model
	 * projects. Moving ids and ids outside the source root are dropped. The result maps each
	 * element id to its remaining usage ids.
	 */
	private static Map<String, Collection<String>> computeHiddenElements(Set<String> allMainElementIdsToMove, IMFRootElement rootElement, IProject targetProject) {
		String rootElementId = rootElement.valueOf("@id");
		ImmutableSetMultimap.Builder<String, String> hiddenElements2usagesBuilder = ImmutableSetMultimap.builder();
		Set<String> allElementIdsDeeplyToMove = Sets.newHashSet();
		for (String elementId: allMainElementIdsToMove) {
			allElementIdsDeeplyToMove.add(elementId);
			IMFElement element = rootElement.getElementById(elementId);
			Preconditions.checkNotNull(element, "Missing element for id %s", elementId);
			for (IMFElement child: element.selectElements(".//*")) {
				String childId = child.valueOf("@id");
				if (!Strings.isNullOrEmpty(childId) && !allElementIdsDeeplyToMove.contains(childId)) {
					allElementIdsDeeplyToMove.add(childId);
				}
			}
		}
		
		// search pattern in other projects
		EnterpriseProjectWizardsHelper.WebProjectsCache webProjectsCache = new EnterpriseProjectWizardsHelper.WebProjectsCache((IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(targetProject));
		for (String elementIdToMove: allElementIdsDeeplyToMove) {
			IMFElement element = rootElement.getElementById(elementIdToMove);
			Preconditions.checkNotNull(element, "Missing element for id %s", elementIdToMove);
			boolean isDBorXSDProv = element instanceof IDatabase || element instanceof IXsdProvider;
			if (!isDBorXSDProv) {
				Boolean canBeVisible = EnterpriseCore.canBeVisibleTo(element, "com.cyderex.ide.WebModelNature");
				// A null or true visibility means the element stays reachable, so it is skipped. A
				// hybrid module definition without a single layout is also skipped when auto
				// single layout is enabled.
				if (canBeVisible == null || canBeVisible || (EnterpriseProjectFiller.ENABLE_AUTO_SET_SINGLE_LAYOUT_TO_HYBRID_MODULE && element instanceof IHybridModuleDefinition && !"true".equals(element.valueOf("@layout:singleLayout")))) {
					continue;
				}
			}
			Set<String> notMovingInvolvedIds = Sets.newHashSet();
			StringBuilder searchRefPatternBuilder = new StringBuilder();
			SearchQueryEngine.appendPattern(element, searchRefPatternBuilder, false);
			EnterpriseProjectWizardsHelper.searchRecursiveReferences(notMovingInvolvedIds, webProjectsCache, searchRefPatternBuilder.toString());
			notMovingInvolvedIds.removeAll(allElementIdsDeeplyToMove);
			for (Iterator<String> i = notMovingInvolvedIds.iterator(); i.hasNext();) {
				String id = i.next();
				// Keeps only ids that begin with the source root element's id, so usages are
				// limited to the source model.
				if (!id.startsWith(rootElementId)) {
					i.remove();
				}
			}
			if (isDBorXSDProv && !notMovingInvolvedIds.isEmpty()) {
				// For databases and XSD providers only domain classes and associations are kept as usages.
				for (Iterator<String> i = notMovingInvolvedIds.iterator(); i.hasNext();) {
					String notMovingInvolvedId = i.next();
					IMFElement notMovingInvolvedElement = webProjectsCache.getElementById(notMovingInvolvedId);
					if (!(notMovingInvolvedElement instanceof IDomainClass) && !(notMovingInvolvedElement instanceof IAssociation)) {
						i.remove();
					}
				}
			}
			if (!notMovingInvolvedIds.isEmpty()) {
				hiddenElements2usagesBuilder.putAll(elementIdToMove, notMovingInvolvedIds);
			}
		}
		webProjectsCache.dispose();
		// Built from a set multimap, so every key in the returned map has at least one usage.
		return Collections.unmodifiableMap(hiddenElements2usagesBuilder.build().asMap());
	}
	
	
	/**
	 * Grows the selection until no more elements are needed. Each round adds required elements
	 * that belong to this project, then replaces any element inside a module view with the whole
	 * view. The loop stops when two rounds in a row give the same size. It returns the ids of
	 * collected elements that belong to this project and are neither selected nor below a selected
	 * element; null or empty input gives an empty set.
	 */
	private static Set<String> computeOtherRequiredElementIds(Collection<IMFElement> selectedElements) {
		if (selectedElements != null && !selectedElements.isEmpty()) {
			Collection<IMFElement> elements = Sets.newHashSet(selectedElements);
			IMFRootElement rootElement = elements.iterator().next().getRootElement();
			
			Integer oldSize = null;
			for (int loop = 0; ; loop++) {
				// Bounds the loop and throws instead of running forever if the set keeps changing.
				if (loop > 9000) {
					throw new RuntimeException("Loop occurred");
				}
				Set<String> newOtherRequiredElementIds = EnterpriseProjectWizardsHelper.computeOtherRequiredElementIds(elements);
				if (oldSize == null || !newOtherRequiredElementIds.isEmpty()) {
					for (String elementId: newOtherRequiredElementIds) {
						IMFElement element = rootElement.getElementById(elementId);
						if (element != null && !EnterpriseCore.belongsToOtherProject(element)) {
							elements.add(element);
						}
					}
				}
	
				Set<IMFElement> moduleViews = Sets.newHashSet();
				for (IMFElement element : elements) {
					IMFElement ancestorModuleView = element.selectSingleElement("ancestor-or-self::ModuleView");
					if (ancestorModuleView != null) {
						moduleViews.add(ancestorModuleView);
					}
				}

				for (IMFElement moduleView : moduleViews) {
					// A module view moves as a whole, so its descendants are dropped in favour of
					// the view itself.
					elements.removeAll(moduleView.selectElements(".//*"));
					elements.add(moduleView);
				}
				
				int newSize = elements.size();
				if (oldSize != null) {				
					if (newSize == oldSize) {
						break;
					}
				}
				oldSize = newSize;
			}
	
			
			Set<String> newIds = Sets.newHashSet();
			elements:
			for (IMFElement element : elements) {
				if (EnterpriseCore.belongsToOtherProject(element)) {
					continue elements;
				}
				
				boolean b = false;
				// Example: selected view V uses database D; D's id is returned, while V and
				// anything inside V are left out because they are already selected.
				for (IMFElement e = element; e != null && !b; e = e.getParentElement()) {
					b = selectedElements.contains(e);
				}
				if (b) {
					continue elements;
				}
				
				String id = element.valueOf("@id");
				newIds.add(id);
			}
			return newIds;
		}

		return Sets.newHashSet();
	}

	
	/**
	 * Loads the source model with a progress bar, then gives each created merging part the merging
	 * items of its public type. A failure names the type it occurred for.
	 */
	private void loadToEnterpriseProject() {
	    this.contextToEnterpriseProject.getSourceModelWithProgressBar();

	    for (Map.Entry<Class<? extends IMFElement>, MergingElementsSelectionPart> entry: mergingElementsSelectionParts.asMap().entrySet()) {
	    	Class<? extends IMFElement> publicType = entry.getKey();
	    	try {
	    		MergingElementsSelectionPart part = entry.getValue();
		    	Collection<MergingItems.AbstractMergingItem> input = this.contextToEnterpriseProject.getMergingItems(publicType);
		    	part.setInput(input);
	        } catch (Throwable e) {
	        	throw new RuntimeException("Cannot update wizard page for public type " + publicType, e);
	        }
	    }
    }

	/**
	 * Runs the enterprise import and returns the projects it involved. On failure it logs the
	 * error, shows an error dialog and returns null. The context is disposed in every case.
	 */
	private Collection<IProject> promoteToEnterpriseProject() {
		try {
			this.contextToEnterpriseProject.execute(getContainer());
			return this.contextToEnterpriseProject.getInvolvedProjects();
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            try {
	            ExceptionDialog.openException(getShell(), 
	                                          "Error", "Promotion of elements from " + (this.contextToEnterpriseProject.getSourceProject() != null ? this.contextToEnterpriseProject.getSourceProject().getName() : "-unknown-") + " to Enterprise Project " + (this.contextToEnterpriseProject.getTargetProject() != null ? this.contextToEnterpriseProject.getTargetProject().getName() : "-unknown-") + " failed.",
	                                          exception);
            } catch (Throwable exception2) {
	            Logs.logError(exception2, exception2.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
            return null;
        } finally {
        	try {
				this.contextToEnterpriseProject.dispose();
            } catch (Throwable exception2) {
                Logs.logError(exception2, exception2.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
        }
	}

	private Collection<IProject> promoteToModuleProject() {
		try {
			Set<IMFElement> unsharableElements = Sets.newHashSet();
			for (IMFElement selectedElement: getSelectedElements()) {
				EnterpriseProjectWizardsHelper.AccessibleChecker.findUnaccesibleElementsByProjectNature(selectedElement, unsharableElements, "com.cyderex.ide.WebModelNature");
			}
			
			// Keeps only the inaccessible definitions that module or action instance units outside
			// the selected elements refer to.
			for (Iterator<IMFElement> i = unsharableElements.iterator(); i.hasNext();) {
				IMFElement unsharableElement = i.next();
				String defId = unsharableElement.valueOf("@id");
				Set<IMFElement> moduleInstanceUnits = Sets.newHashSet();
				moduleInstanceUnits.addAll(unsharableElement.selectElements("key('actionsByDefinition','" + defId + "')"));
				moduleInstanceUnits.addAll(unsharableElement.selectElements("key('modulesByDefinition','" + defId + "')"));
				boolean belongsToExternalViews = false;
				for (IMFElement moduleInstanceUnit: Sets.newHashSet(moduleInstanceUnits)) {
					boolean descendentFromSelectedElements = false;
					for (IMFElement e = moduleInstanceUnit; e != null; e = e.getParentElement()) {
						if (getSelectedElements().contains(e)) {
							descendentFromSelectedElements = true;
							break;
						}
					}
					if (!descendentFromSelectedElements) {
						belongsToExternalViews = true;
						break;
					}
				}
				if (!belongsToExternalViews) {
					i.remove();
				}
			}

			if (!unsharableElements.isEmpty() && ("".equals("xxxx"))) {
				List<String> labels = Lists.newArrayList();
				for (IMFElement e: unsharableElements) {
					String label = WebMLElementLabelProvider.INSTANCE.getText(e);
					if (!labels.contains(label)) {
						labels.add(label);
					}
				}
				Collections.sort(labels);
				String detailsMsg = Joiner.on("\n").join(labels);
				int res = MessageDialogWithDetails.open(getShell(), 
						getWindowTitle(), 
						"After sharing the selected Module Definitions some Modules will be no longer accessible to the original Web Model Project.\nContinue anyway?", 
						4, 
						new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 
						1, 
						false, 
						true,
						detailsMsg);
				if (res != 0) {
					return null;
				}
			}

			// Runs the module import; failure handling and disposal follow the same pattern as the
			// enterprise promotion.
			this.contextToModuleProject.execute(getContainer());
			return this.contextToModuleProject.getInvolvedProjects();
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            try {
	            ExceptionDialog.openException(getShell(), 
	                                          "Error", "Promotion of elements from " + (this.contextToModuleProject.getSourceProject() != null ? this.contextToModuleProject.getSourceProject().getName() : "-unknown-") + " to Module Project " + getModuleProjectName() + " failed.",
	                                          exception);
            } catch (Throwable exception2) {
	            Logs.logError(exception2, exception2.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
            return null;
        } finally {
        	try {
				this.contextToModuleProject.dispose();
            } catch (Throwable exception2) {
                Logs.logError(exception2, exception2.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
        }
	}

	@Override
	public boolean doPerformFinish() {
		final Collection<IProject> involvedProjects = Sets.newHashSet();
		if (!fElementIdsToEnterpriseProject.isEmpty()) {
			Collection<IProject> prjs = promoteToEnterpriseProject();
			if (prjs != null) {
				involvedProjects.addAll(prjs);
			}
		}
		if (!fElementIdsToModuleProject.isEmpty()) {
			Collection<IProject> prjs = promoteToModuleProject();
			if (prjs != null) {
				involvedProjects.addAll(prjs);
			}
		}
		if (involvedProjects.isEmpty()) {
			return false;
		}
		
		final Display display = getShell().getDisplay();
		// asyncExec lets the question appear after finish processing has returned, instead of
		// blocking it.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (WebToEnterpriseImportProjectWizard.askConfirmToOpenProjects(involvedProjects)) {
						for (IProject prj: involvedProjects) {
							if (prj == null || !prj.isAccessible()) {
								continue;
							}
							IFile modelFile = prj.getFile("Model.wr");
							MFUIPlugin.openFile(modelFile, false, true, display);
						}
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		});
		return true;
	}
	
	public final void setPreselectedModuleProject(IProject preselectedModuleProject) {
		fPreselectedModuleProject = preselectedModuleProject;
	}
	
	public void setPreselectedSourceProject(IProject preselectedSourceProject) {
		this.fPreselectedSourceProject = preselectedSourceProject;
	}
	
	/**
	 * Opens the module project wizard modally, passing the enterprise project through the context
	 * map. It returns whatever the wizard stored under "NEW_PROJECT", which is null if nothing was
	 * stored.
	 */
	static IProject createNewModuleProject(IProject enterpriseProject, List<IMFElement> selectedElements) {
		ModuleProjectWizard moduleProjectWizard = new ModuleProjectWizard(false, 0);
		Map<String, Object> wizardContext = Maps.newHashMap();
		wizardContext.put("MAIN_EP", enterpriseProject);
		wizardContext.put("ALLOW_NEW_CONTAINER_NAME", false);
		moduleProjectWizard.setWizardContext(wizardContext);
		WizardDialog dialog = new WizardDialog(Workbenches.getActiveShell(), moduleProjectWizard);
		dialog.open();
		return (IProject) wizardContext.get("NEW_PROJECT");
	}

	
	private static Map<IPluginPropertyHolder<?, ?, ?>, Collection<IPluginProperty<?>>> FILE_COMPONENT_PROPERTIES;
	
	/**
	 * Computed on the first call and reused afterwards: the unit property holders whose properties
	 * are of file type.
	 */
	private static Map<IPluginPropertyHolder<?, ?, ?>, Collection<IPluginProperty<?>>> getFileComponentProperties() {
		if (FILE_COMPONENT_PROPERTIES == null) {
			FILE_COMPONENT_PROPERTIES = UnitHelper.getUnitProperyHoldersByPropertyType(IComponentProperty.Type.FILE, null, ComponentsProjectType.WEB_OLD);
		}
		return FILE_COMPONENT_PROPERTIES;
	}
	
	
	/**
	 * Runs the file property search synchronously. It returns null when there is no result or no
	 * result project.
	 */
	private static List<ISearchResultElement> searchReferencedFiles(IProject project, Set<String> valuesToSearch) {
		FilePropertySearchQuery query = new FilePropertySearchQuery(project, valuesToSearch);
        query.run(new NullProgressMonitor());
        FilePropertySearchResult searchResult = (FilePropertySearchResult) query.getSearchResult();
	    SearchResultModelBasedProject searchResultProject = searchResult != null ? searchResult.getResultProject() : null;
	    return searchResultProject != null ? searchResultProject.getResultElements() : null;
	}
	
	/**
	 * Relocates the files referenced by moving elements. It searches every project of the
	 * enterprise project for direct references to those paths, loads each project's model once,
	 * and records where each path is used. A file used outside the destination goes under the
	 * enterprise project's "<name>_Root.jar" folder; otherwise it goes to the destination's
	 * WEB-INF. Changed models are saved at the end.
	 */
	private static void moveReferencedFiles(IEnterpriseProject enterpriseProject, IProject destinationProject, IProject sourceProject, Map<String, Collection<ReferencingElementLocation>> referencingElementsByFile) {
		Set<String> valuesToSearch = Sets.newHashSet(referencingElementsByFile.keySet());
		Map<String, Collection<ReferencingElementLocation>> foundReferencingElementsByFile = Maps.newHashMap();
		Map<IProject, IMFRootElement> rootElementByProject = Maps.newHashMap();

		// Looks the enterprise project up again by name, so the project list comes from the
		// current workspace state.
		IProject epP = Workspaces.getRoot().getProject(enterpriseProject.getName());
		enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(epP);

		for (IProject project: enterpriseProject.getProjects()) {

			List<ISearchResultElement> resultElements = searchReferencedFiles(project, valuesToSearch);
	        if (resultElements != null && !resultElements.isEmpty()) {
	        	for (ISearchResultElement searchResultElement : resultElements) {
	        		if (searchResultElement.isIndirect()) {
	        			continue;
	        		}
	        		ReferencingElementLocation foundReferencingElementLocation = new ReferencingElementLocation(searchResultElement.getProject(), searchResultElement.getLocation());
	        		IMFRootElement rootElement = rootElementByProject.get(project);
	        		if (rootElement == null) {
	        			try {
	        				rootElement = MODEL_PERSISTER.readModel(project.getFile("Model.wr"), null).rootElement;
	        			} catch (Exception e) {
	        				throw new RuntimeException("Cannot load project " + project, e);
	        			}
	        			rootElementByProject.put(project, rootElement);
	        		}
	        		// Resolves the search hit's XPath in the model just read. A hit that cannot be
	        		// found throws instead of being skipped.
	        		IMFElement foundReferencingElement = rootElement.selectSingleElement(foundReferencingElementLocation.location);
	        		if (foundReferencingElement == null) {
	        			throw new RuntimeException("Not found: " + foundReferencingElementLocation);
	        		}
	        		Collection<SearchInProjectDialog.ReferencedFiles> files = SearchInProjectDialog.getReferencedFiles(foundReferencingElement, getFileComponentProperties(), ComponentsProjectType.WEB_OLD);
	        		if (files != null && !files.isEmpty()) {
	                	foundElem:
		        		for (SearchInProjectDialog.ReferencedFiles refFile: files) {
		        			// Only references to one of the searched paths are recorded; other
		        			// file properties of the same element are ignored.
		        			if (!valuesToSearch.contains(refFile.value)) {
		        				continue foundElem;
		        			}
		        			Collection<ReferencingElementLocation> set = foundReferencingElementsByFile.get(refFile.value);
		        			if (set == null) {
		        				foundReferencingElementsByFile.put(refFile.value, set = Sets.newHashSet());
		        			}
		        			set.add(foundReferencingElementLocation);
		        		}
	        		}
	        	}
	        }

		}
		
		Map<String, Collection<ReferencingElementLocation>> promotingFilesToEnterprise = Maps.newHashMap();
		Map<String, Collection<ReferencingElementLocation>> movingFilesToTargetProject =  Maps.newHashMap();
		for (String file: valuesToSearch) {
			
			Collection<ReferencingElementLocation> foundReferencingElements = foundReferencingElementsByFile.get(file);
			// isUsedInOtherProjects requires a non-empty collection, so each searched path must
			// have at least one direct reference found above.
			boolean isUsedByOtherElements = isUsedInOtherProjects(file, destinationProject, foundReferencingElements);	// true if referenced outside the destination project
		   
			Collection<ReferencingElementLocation> set = null;

			if (isUsedByOtherElements) {
				set = promotingFilesToEnterprise.get(file);
				if (set == null) {
					promotingFilesToEnterprise.put(file, set = Sets.newHashSet());
		    	}
			} else {
				set = movingFilesToTargetProject.get(file);
				if (set == null) {
					movingFilesToTargetProject.put(file, set = Sets.newHashSet());
		    	}
			}
			set.addAll(foundReferencingElements);
		}
		
		Collection<IProject> changedProjects = Sets.newHashSet();
		for (Map.Entry<String, Collection<ReferencingElementLocation>> entry: promotingFilesToEnterprise.entrySet()) {
			// Example: "WEB-INF/conf/a.xml" used from another project of enterprise project "EP"
			// becomes "EP_Root.jar/conf/a.xml" under EP's WebContent.
			moveWebInfFileProject(epP, epP.getName() + "_Root.jar", sourceProject, entry.getKey(), entry.getValue(), rootElementByProject, changedProjects);
		}

		for (Map.Entry<String, Collection<ReferencingElementLocation>> entry: movingFilesToTargetProject.entrySet()) {
			moveWebInfFileProject(destinationProject, "WEB-INF", sourceProject, entry.getKey(), entry.getValue(), rootElementByProject, changedProjects);
		}
		
		for (IProject project: changedProjects) {
			try {
	            MFUIPlugin.saveProject(rootElementByProject.get(project), SAVE_PROCESSOR, MODEL_PERSISTER, project.getFile("Model.wr"), null, false);
            } catch (Exception e) {
	            throw new RuntimeException("Cannot save project " + project, e);
            }
		}
				
	}


	/**
	 * Moves one file from the source's WebContent to the destination's and rewrites the references
	 * to it. It warns and does nothing when the source file is missing, lies outside WEB-INF, is
	 * WEB-INF itself, or the target already exists. Projects whose attributes changed are added to
	 * changedProjects so the caller saves them.
	 */
	private static void moveWebInfFileProject(IProject destinationProject, String webInfoReplacerToken, IProject sourceProject, String oldFile, Collection<ReferencingElementLocation> foundReferencingElements, Map<IProject, IMFRootElement> rootElementByProject, Collection<IProject> changedProjects) {
		IFile srcFile = sourceProject.getFile(new Path("WebContent/" + oldFile));
		if (!srcFile.isAccessible()) {
			Logs.logWarning("Missing file " + srcFile, WRUIPlugin.getDefault().getBundle());
			return;
		} 
		if (!oldFile.startsWith("WEB-INF/")) {
			Logs.logWarning("The moving file " + oldFile + " is not under WEB-INF folder", WRUIPlugin.getDefault().getBundle());
			return;
		} 
		// "WEB-INF/" has 8 characters, so a path of exactly that prefix names no file and is
		// rejected.
		if (oldFile.length() <= "WEB-INF/".length()) {
			Logs.logWarning("Invalid file " + oldFile, WRUIPlugin.getDefault().getBundle());
			return;
		} 
		// Swaps the WEB-INF prefix for the token: "WEB-INF/a.xml" with token "WEB-INF" stays the
		// same, so attribute rewriting is skipped.
		String newFile = webInfoReplacerToken + "/" + oldFile.substring("WEB-INF/".length());
		IFile tgxFile = destinationProject.getFile(new Path("WebContent/" + newFile));
		if (tgxFile.exists()) {
			Logs.logWarning("Destination file already exists: " + tgxFile, WRUIPlugin.getDefault().getBundle());
			return;
		}

		if (!oldFile.equals(newFile)) {
			for (ReferencingElementLocation referencingElement: foundReferencingElements) {
				// Uses the model loaded during the search, so the attribute changes land in the
				// same object graph that the caller later saves.
				IMFRootElement rootElement = rootElementByProject.get(referencingElement.project);
				IMFElement element = rootElement.selectSingleElement(referencingElement.location);
				
				boolean changed = false;
				Collection<SearchInProjectDialog.ReferencedFiles> refFiles = SearchInProjectDialog.getReferencedFiles(element, getFileComponentProperties(), ComponentsProjectType.WEB_OLD);
				if (refFiles != null) {
					for (SearchInProjectDialog.ReferencedFiles refFile: refFiles) {
						if (oldFile.equals(refFile.value)) {
							((MFElement) element).setAttribute(refFile.attributeValue, newFile);
							changed = true;
						}
					}
				}

				if (changed) {
					changedProjects.add(referencingElement.project);
				}
			}
		}
		
		try {
			// The new path always has a folder part under WebContent, so the parent is a folder;
			// it is created before the file is moved into it.
			Workspaces.createFolders((IFolder) tgxFile.getParent(), null);
	        srcFile.move(tgxFile.getFullPath(), true, null);
        } catch (Exception e) {
	        throw new RuntimeException("Cannot move from "+srcFile + " to " + tgxFile, e);
        }
    }


	/**
	 * Returns true as soon as one referencing location lies in a project other than the
	 * destination. An empty collection throws instead of returning false.
	 */
	private static boolean isUsedInOtherProjects(String file, IProject destinationProject, Collection<ReferencingElementLocation> foundReferencingElements) {
		Preconditions.checkArgument(!foundReferencingElements.isEmpty());
		for (ReferencingElementLocation foundReferencingElement: foundReferencingElements) {
			if (!destinationProject.equals(foundReferencingElement.project)) {
				return true;
			}
		}
		return false;
	}
	
	
}
