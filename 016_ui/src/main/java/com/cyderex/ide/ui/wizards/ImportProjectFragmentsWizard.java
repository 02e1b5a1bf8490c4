/*
 * Drives a multi-page import wizard that copies chosen model elements from one workspace project
 * into another. Every page holds the same ImportProjectFragmentsWizardResult, reads it when the
 * wizard moves onto the page, and writes the user's choices back into it. The wizard listens to
 * the dialog's page-changing and page-changed events: it calls updateActivating on the incoming
 * page before it appears and updateActivated after it is shown. Next and Back skip any page whose
 * computeIsUseless answers true, and that check runs again on every move. On Finish the shared
 * data registers couplings, ImportProjectFragmentsHelper performs the import inside the
 * container's progress context, and the data is disposed.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.ImportProjectFragmentsContext.TargetNode;
import com.cyderex.ide.ui.wizards.ImportProjectFragmentsHelper.RequiredId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The page order is fixed by addPages: source project, target project, target container, source
 * elements, missing modules, missing service data providers, then the preview. Passing a source
 * project to the constructor marks the wizard as opened from a contextual menu, which lets the two
 * source pages hide themselves once complete.
 */
public class ImportProjectFragmentsWizard extends MFWizard implements IImportWizard {

	/**
	 * Shows all missing databases, SMTP servers, web service providers and XSD providers together
	 * in one checkbox table. Each check or uncheck is written back into the shared data's chosen
	 * sets.
	 */
	static final class MissingRequiredDatabasesWizardPage extends
			AbstractWizardPage {

		/**
		 * Holds the list last handed to the table, so that activation can skip a rebuild, and the
		 * loss of the user's checks, when nothing has changed.
		 */
		private List<IMFElement> viewerInput;

		protected MissingRequiredDatabasesWizardPage(
				ImportProjectFragmentsWizardResult data) {
			// The title joins a fixed prefix with the generic label for service data providers.
			// The help id is a fixed prefix followed by the class's simple name.
			super(MissingRequiredDatabasesWizardPage.class.getSimpleName(), //
					"Missing Required "
							+ WebMLElementLabelProvider
									.getGenericText(IServiceDataProviders.class),//
					"", "com.cyderex.ide.ui."
							+ MissingRequiredDatabasesWizardPage.class
									.getSimpleName(), data);
		}

		/**
		 * The page is skipped only when all six missing-required collections are empty, including
		 * subtypes and context parameters, which this table does not list. Any exception is logged
		 * and the page then stays in the flow.
		 */
		@Override
		public boolean computeIsUseless() {
			try {
				if (data.getMissingRequiredSubTypes().isEmpty()
						&& data.getMissingRequiredContextParameters().isEmpty() //
						&& data.getMissingRequiredDatabases().isEmpty() //
						&& data.getMissingRequiredSMTPServers().isEmpty()
						&& data.getMissingRequiredWebProviders().isEmpty()
						&& data.getMissingRequiredXsdProviders().isEmpty()) {
					return true;
				}
			} catch (Throwable exception) {
				logException(exception);
			}
			return false;
		}

		/**
		 * Created in fillMainPanel. updateActivating relies on it, so the page's control must
		 * exist before the wizard first moves onto the page.
		 */
		private CheckboxTableViewer viewer;

		/**
		 * Each of the four categories is copied and sorted on its own, then appended in a fixed
		 * order: databases, SMTP servers, web providers, XSD providers. The table therefore shows
		 * the categories as blocks rather than one merged sort.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {

			// Fill viewer's input
			List<IMFElement> newViewerInputDBs = new ArrayList<IMFElement>(
					data.getMissingRequiredDatabases());
			Collections.sort(newViewerInputDBs,
					WebMLTreeChildrenComparator.INSTANCE);

			List<IMFElement> newViewerInputSMTPSs = new ArrayList<IMFElement>(
					data.getMissingRequiredSMTPServers());
			Collections.sort(newViewerInputSMTPSs,
					WebMLTreeChildrenComparator.INSTANCE);
			
			List<IMFElement> newViewerInputWSPs = new ArrayList<IMFElement>(
					data.getMissingRequiredWebProviders());
			Collections.sort(newViewerInputWSPs,
					WebMLTreeChildrenComparator.INSTANCE);
			
			List<IMFElement> newViewerInputXsdPs = new ArrayList<IMFElement>(
					data.getMissingRequiredXsdProviders());
			Collections.sort(newViewerInputXsdPs,
					WebMLTreeChildrenComparator.INSTANCE);

			List<IMFElement> newViewerInput = new ArrayList<IMFElement>();
			newViewerInput.addAll(newViewerInputDBs);
			newViewerInput.addAll(newViewerInputSMTPSs);
			newViewerInput.addAll(newViewerInputWSPs);
			newViewerInput.addAll(newViewerInputXsdPs);

			// The lists are equal only with the same elements in the same order. On the first
			// activation viewerInput is null and never equal, so the table is always filled once.
			if (ObjectUtils.equals(newViewerInput, viewerInput)) {
				return;
			}
			viewerInput = newViewerInput;
			viewer.setInput(viewerInput);

			updateViewerChecking();
		}

		/**
		 * Clears every check and gray mark, then checks the union of the four chosen sets. Using a
		 * HashSet means an element that appears in two sets is passed only once.
		 */
		final void updateViewerChecking() {
			viewer.setAllChecked(false);
			viewer.setAllGrayed(false);
			Collection<IMFElement> checkedElements = new HashSet<IMFElement>();

			checkedElements.addAll(data.getChosenMissingRequiredDatabases());
			checkedElements.addAll(data.getChosenMissingRequiredSMTPServers());
			checkedElements.addAll(data.getChosenMissingRequiredWebProviders());
			checkedElements.addAll(data.getChosenMissingRequiredXsdProviders());
			
			viewer.setCheckedElements(checkedElements.toArray());
		}

		@Override
		protected void fillMainPanel(Composite mainPanel) {

			// FIRST LABEL
			Label projectLabel = new Label(mainPanel, SWT.LEFT);
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the elements to import:");
			GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			// SPACE LABEL
			GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					false, false, 1, 1);
			spaceLabelGridData.heightHint = 6;
			new Label(mainPanel, SWT.LEFT)
					.setLayoutData(spaceLabelGridData);

			// TABLE
			Table table = DialogUtils.createTable(mainPanel, SWT.CHECK
					| SWT.V_SCROLL | SWT.H_SCROLL
					| SWT.MULTI | SWT.BORDER);
			table.setFont(JFaceResources.getDialogFont());
			GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			table.setLayoutData(tableGridData);

			viewer = new CheckboxTableViewer(table);
			viewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
			viewer.setContentProvider(new ArrayContentProvider());
			// The changed element and its new state go to all four update methods, whatever the
			// element's type. The finally block re-evaluates completeness on every page even when
			// an update throws.
			viewer.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					try {
						Object checkedElem = event.getElement();
						boolean checked = event.getChecked();
						data.updateChosenMissingRequiredDatabases(
								checkedElem, checked);
						data.updateChosenMissingRequiredSMTPServers(
								checkedElem, checked);
						data.updateChosenMissingRequiredWebProviders(
								checkedElem, checked);
						data.updateChosenMissingRequiredXsdProviders(
								checkedElem, checked);
					} catch (Throwable exception) {
						logException(exception);
					} finally {
						updateWizardComplete();
					}
				}
			});
		}
	}

	/**
	 * Builds a read-only tree that groups and counts everything the import will add, rebuilt each
	 * time the page is entered.
	 */
	static final class PreviewWizardPage extends AbstractWizardPage {

		private final PreviewTreeLabelProvider labelProvider = new PreviewTreeLabelProvider();

		private final PreviewTreeContentProvider contentProvider = new PreviewTreeContentProvider();

		private TreeViewer treeViewer;

		protected PreviewWizardPage(ImportProjectFragmentsWizardResult data) {
			super(PreviewWizardPage.class.getSimpleName(),
					"Preview Changes",//
					"",//
					"com.cyderex.ide.ui."
							+ PreviewWizardPage.class.getSimpleName(), data);
		}

		@Override
		public void updateActivating() throws MFException, CoreException {
			// recompute must run before setInput, because getRoot returns the node that recompute
			// has just built. Without it the tree would show the previous state or a null root.
			contentProvider.recompute();

			treeViewer.setInput(contentProvider.getRoot());
			treeViewer.setSelection(new StructuredSelection(contentProvider
					.getRoot()));
		}

		@Override
		protected void fillMainPanel(Composite mainPanel) {

			// FIRST LABEL
			Label projectLabel = new Label(mainPanel, SWT.LEFT);
			projectLabel.setFont(mainPanel.getFont());
			projectLabel
					.setText("The following elements are going to be imported:");
			GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			// SPACE LABEL
			GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					false, false, 1, 1);
			spaceLabelGridData.heightHint = 6;
			new Label(mainPanel, SWT.LEFT)
					.setLayoutData(spaceLabelGridData);

			// TREE
			treeViewer = new TreeViewer(mainPanel, SWT.SINGLE | SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.BORDER);
			Tree tree = treeViewer.getTree();
			GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			tree.setLayoutData(treeGridData);

			treeViewer.setLabelProvider(this.labelProvider);
			treeViewer.setContentProvider(this.contentProvider);
		}

		/**
		 * An immutable preview tree node. Its parent link is set by the parent's constructor, so a
		 * tree is built bottom-up: the children are created first, then the node that holds them.
		 */
		private static final class PreviewNode {

			public final String label;

			public final Image image;

			public final PreviewNode[] children;

			private PreviewNode parentNode;

			/**
			 * A leaf gets an empty list, so its children array has length zero and hasChildren
			 * reports false.
			 */
			public PreviewNode(String label, Image image) {
				this(label, image, new ArrayList<PreviewNode>());
			}

			public PreviewNode(String label, Image image,
					List<PreviewNode> childrenList) {
				super();
				this.label = label;
				this.image = image;
				// Copying to an array means later changes to the caller's list do not reach this
				// node.
				this.children = childrenList.toArray(new PreviewNode[0]);
				// The parent link is overwritten here. A node passed to two parents keeps only the
				// last one as its parent.
				for (PreviewNode child : this.children) {
					child.parentNode = this;
				}
			}

			public PreviewNode getParentNode() {
				return this.parentNode;
			}
		}

		private static final class PreviewTreeLabelProvider extends
				LabelProvider {

			@Override
			public Image getImage(Object element) {
				return ((PreviewNode) element).image;
			}

			@Override
			public String getText(Object element) {
				return ((PreviewNode) element).label;
			}

		}

		/**
		 * Represents the content provider of the preview tree.
		 */
		final class PreviewTreeContentProvider implements ITreeContentProvider {

			/**
			 * Null until recompute has run once. After that it is replaced by a new tree on every
			 * recompute.
			 */
			private PreviewNode root;

			/**
			 * Created lazily by recompute and reused across recomputes. It is released only in
			 * dispose.
			 */
			private ILabelProvider projectLabelProvider;

			private PreviewTreeContentProvider() {
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return ((PreviewNode) parentElement).children;
			}

			public PreviewNode getRoot() {
				return root;
			}

			@Override
			public Object getParent(Object element) {
				return ((PreviewNode) element).getParentNode();
			}

			@Override
			public boolean hasChildren(Object element) {
				return this.getChildren(element).length > 0;
			}

			/**
			 * The viewer input is the root node itself, so the top-level rows are the root's
			 * children and the root's own label never appears.
			 */
			@Override
			public Object[] getElements(Object inputElement) {
				return this.getChildren(inputElement);
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			/**
			 * Setting the field back to null lets a later recompute create a fresh provider
			 * instead of using a disposed one.
			 */
			@Override
			public void dispose() {
				if (projectLabelProvider != null) {
					projectLabelProvider.dispose();
					projectLabelProvider = null;
				}
			}

			/**
			 * Builds up to seven groups in this order: selected elements, referenced modules,
			 * domain model elements, service data providers, context parameters, localization,
			 * project dependencies. A group is added only when it has at least one row, and its
			 * label ends with the row count, e.g. "Referenced Modules (3)".
			 */
			@SuppressWarnings("unchecked")
			public void recompute() throws MFException, CoreException {
				ImportProjectFragmentsContext importProjectFragmentsContext = data
						.getImportProjectFragmentsContext();

				// Refreshes the missing projects and bundle entries in the context before the
				// localization and project groups read them further down.
				data.updateMissingRequiredProjectsAndBundles();

				List<PreviewNode> mainNodes = new ArrayList<PreviewNode>();

				List<IMFElement> sourceElementsToImport = new ArrayList<IMFElement>(
						data.getSourceElementsToImport());
				Collections.sort(sourceElementsToImport,
						WebMLTreeChildrenComparator.INSTANCE);
				List<PreviewNode> nodes = new ArrayList<PreviewNode>();
				for (IMFElement elem : sourceElementsToImport) {
					nodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				if (!nodes.isEmpty()) {
					mainNodes.add(new PreviewNode("Selected Elements ("
							+ nodes.size() + ")",
							WebMLImages.get(WebMLImages.Key.MODEL_WR), nodes));
				}

				// The map's keys are the modules that currently have a destination, since a
				// cleared destination removes the key. Any key that is not a module definition is
				// logged as a warning and left out of the preview.
				Map<IMFElement, String> targetMissingRequiredOtherElementsMap = data
						.getTargetMissingRequiredOtherElementsMap();
				List<IGenericModuleDefinition<?>> modules = Lists.newArrayList();
				for (IMFElement elem : targetMissingRequiredOtherElementsMap
						.keySet()) {
					if (elem instanceof IGenericModuleDefinition<?>) {
						modules.add((IGenericModuleDefinition<?>) elem);
					} else {
						Exception warning = new Exception("Unexpected element '" + (elem != null ? elem.getQName().getQualifiedName() : null)  + "'");
						Logs.logWarning(warning, WRUIPlugin.getDefault().getBundle());
					}
				}

				// Missing data model elements are keyed by id and resolved against the source
				// root. An id that is not found fails the Assert, and the resulting exception
				// leaves recompute without building a tree.
				List<IMFElement> dataModelElems = new ArrayList<IMFElement>();
				for (String missingDataModelElementId : data
						.getMissingDataModelElements().keySet()) {
					IMFElement missingDataModelElement = data
							.getImportProjectFragmentsContext()
							.getSourceRootElement()
							.getElementById(missingDataModelElementId);
					Assert.isNotNull(missingDataModelElement,
							"Element not found in source project by id='"
									+ missingDataModelElementId + "'");
					dataModelElems.add(missingDataModelElement);
				}

				// Chosen subtypes go into the same domain model group as the missing data model
				// elements and are sorted together with them.
				for (ISubType subType : data.getChosenMissingRequiredSubTypes()) {
					dataModelElems.add(subType);
				}

				Collections.sort(modules, WebMLTreeChildrenComparator.INSTANCE);
				List<PreviewNode> moduleNodes = new ArrayList<PreviewNode>();
				for (IMFElement elem : modules) {
					moduleNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				if (!moduleNodes.isEmpty()) {
					mainNodes.add(new PreviewNode("Referenced Modules ("
							+ moduleNodes.size() + ")",
							WebMLElementLabelProvider.INSTANCE
									.getGenericImage(IModuleView.class),
							moduleNodes));
				}

				Collections.sort(dataModelElems,
						WebMLTreeChildrenComparator.INSTANCE);
				List<PreviewNode> dataModelNodes = new ArrayList<PreviewNode>();
				for (IMFElement elem : dataModelElems) {
					dataModelNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				if (!dataModelNodes.isEmpty()) {
					mainNodes.add(new PreviewNode(
							WebMLElementLabelProvider
									.getGenericText(IDomainModel.class)
									+ " Elements (" + dataModelNodes.size()
									+ ")",
							WebMLElementLabelProvider.INSTANCE
									.getGenericImage(IDomainModel.class),
							dataModelNodes));
				}

				// The service data group joins four sub-lists, each sorted on its own, so its rows
				// run databases, SMTP servers, web providers, XSD providers. The group count is
				// the total of all four.
				List<PreviewNode> serviceDataNodes = new ArrayList<PreviewNode>();
				List<IDatabase> chosenMissingRequiredDatabases = new ArrayList<IDatabase>(
						data.getChosenMissingRequiredDatabases());

				Collections
						.sort(chosenMissingRequiredDatabases,
								WebMLTreeChildrenComparator.INSTANCE);
				for (IMFElement elem : chosenMissingRequiredDatabases) {
					serviceDataNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				
				List<ISMTPServer> chosenMissingRequiredSMTPServers = new ArrayList<ISMTPServer>(
						data.getChosenMissingRequiredSMTPServers());

				Collections
						.sort(chosenMissingRequiredSMTPServers,
								WebMLTreeChildrenComparator.INSTANCE);
				for (IMFElement elem : chosenMissingRequiredSMTPServers) {
					serviceDataNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				
				List<IWebServiceProvider> chosenMissingRequiredWebProviders = new ArrayList<IWebServiceProvider>(
						data.getChosenMissingRequiredWebProviders());

				Collections
						.sort(chosenMissingRequiredWebProviders,
								WebMLTreeChildrenComparator.INSTANCE);
				for (IMFElement elem : chosenMissingRequiredWebProviders) {
					serviceDataNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				
				List<IXsdProvider> chosenMissingRequiredXsdProviders = new ArrayList<IXsdProvider>(
						data.getChosenMissingRequiredXsdProviders());

				Collections
						.sort(chosenMissingRequiredXsdProviders,
								WebMLTreeChildrenComparator.INSTANCE);
				for (IMFElement elem : chosenMissingRequiredXsdProviders) {
					serviceDataNodes.add(new PreviewNode(
							WebMLElementLabelProvider.INSTANCE.getText(elem),
							WebMLElementLabelProvider.INSTANCE.getImage(elem)));
				}
				
				if (!serviceDataNodes.isEmpty()) {
					mainNodes
							.add(new PreviewNode(
									WebMLElementLabelProvider
											.getGenericText(IServiceDataProviders.class)
											+ " (" + serviceDataNodes.size()
											+ ")",
									WebMLElementLabelProvider.INSTANCE
											.getGenericImage(IServiceDataProviders.class),
									serviceDataNodes));
				}

				List<PreviewNode> contextParameterNodes = new ArrayList<PreviewNode>();
				List<IContextParameter> chosenMissingRequiredContextParameters = new ArrayList<IContextParameter>(
						data.getChosenMissingRequiredContextParameters());

				Collections
						.sort(chosenMissingRequiredContextParameters,
								WebMLTreeChildrenComparator.INSTANCE);
				for (IMFElement elem : chosenMissingRequiredContextParameters) {
					contextParameterNodes
							.add(new PreviewNode(
									WebMLElementLabelProvider.INSTANCE
											.getText(elem),
									WebMLElementLabelProvider.INSTANCE
											.getImage(elem)));
				}
				if (!contextParameterNodes.isEmpty()) {
					mainNodes.add(new PreviewNode("Context Parameters ("
							+ contextParameterNodes.size() + ")",
							WebMLElementLabelProvider.INSTANCE
									.getGenericImage(IWebModel.class),
							contextParameterNodes));
				}

				// Localization entries
				List<PreviewNode> localizationNodes = new ArrayList<PreviewNode>();
				// Maps each bundle file to a pair of entry collections. Only the second
				// collection, the missing entries, is read here.
				Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> missingBundleEntries = importProjectFragmentsContext
						.getMissingBundleEntries();
				// Sums the messages across files, so the group label counts messages, not files.
				int allMsgSize = 0;
				for (Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry : missingBundleEntries
						.entrySet()) {
					UnmodifiablePair<Collection<Element>, Collection<Element>> pair = entry
							.getValue();
					Collection<Element> missingEntries = pair.second;
					int msgSize = missingEntries.size();

					// Files with no missing entries get no row and add nothing to the total.
					if (msgSize > 0) {
						allMsgSize += msgSize;
						// The locale comes from the file name: drop the extension, split on
						// underscores, take part one as the language and part two, if present, as
						// the country. For example, "Messages_it_IT.properties" becomes
						// "Messages_it_IT", then ["Messages","it","IT"], then Locale("it","IT").
						// The name must have at least a base part and a language part.
						String fileName = StringUtils.substringBeforeLast(
								entry.getKey().getName(), ".");
						// StringUtils.split treats adjacent separators as one and drops empty
						// tokens, so "Messages__it" still yields the language "it" at index 1.
						String[] nameParts = StringUtils.split(fileName, "_");
						String language = nameParts[1];
						String country = nameParts.length > 2 ? nameParts[2]
								: "";
						Locale locale = new Locale(language, country);
						// A locale with no country has an empty English display country, so no
						// bracket is added. "Messages_en" gives "English", and "Messages_it_IT"
						// gives "Italian [Italy]".
						String countryName = locale.getDisplayCountry(
								Locale.ENGLISH).equals("") ? "" : " ["
								+ locale.getDisplayCountry(Locale.ENGLISH)
								+ "]";
						String label = locale.getDisplayLanguage(Locale.ENGLISH)
								+ countryName;
						// Only a count of exactly 1 drops the plural: 1 gives "1 message", while 0
						// cannot reach here and 2 gives "2 messages".
						localizationNodes.add(new PreviewNode(label + ": "
								+ msgSize + " message" + (msgSize != 1 ? "s"
								: ""), WebMLImages.get(WebMLImages.Key.I18N)));

					}
				}

				if (!localizationNodes.isEmpty()) {
					mainNodes.add(new PreviewNode("Localization (" + allMsgSize
							+ ")", WebMLImages.get(WebMLImages.Key.I18N),
							localizationNodes));
				}

				// Project dependencies entries
				List<PreviewNode> projectNodes = new ArrayList<PreviewNode>();
				// The decorating workbench provider supplies the same project labels and icons the
				// workbench shows.
				if (projectLabelProvider == null) {
					projectLabelProvider = WorkbenchLabelProvider
							.getDecoratingWorkbenchLabelProvider();
				}
				final ILabelProvider labelProvider = projectLabelProvider;
				List<IProject> missingRequiredProjects = new ArrayList<IProject>(
						importProjectFragmentsContext
								.getMissingRequiredProjects());

				// Projects are ordered by their displayed label. ObjectUtils.compare sorts a null
				// label before any non-null one.
				Collections.sort(missingRequiredProjects,
						new Comparator<IProject>() {
							@Override
							public int compare(IProject prj1, IProject prj2) {
								return ObjectUtils.compare(
										labelProvider.getText(prj1),
										labelProvider.getText(prj2));
							}
						});
				for (IProject prj : missingRequiredProjects) {
					projectNodes.add(new PreviewNode(labelProvider.getText(prj),
							labelProvider.getImage(prj)));
				}
				if (!projectNodes.isEmpty()) {
					mainNodes.add(new PreviewNode("Project Dependencies ("
							+ projectNodes.size() + ")",
							MFImages.get(MFImages.Key.PROJECT_OBJECT),
							projectNodes));
				}

				// The "Root" label is never shown, because getElements exposes only the root's
				// children.
				this.root = new PreviewNode("Root", null, mainNodes);
			}
		}

	}

	/**
	 * Invoked after the target element has changed; subclasses may react to
	 * the change.
	 */
	protected void targetIdChanged(
			SourceElementsWizardPage sourceElementsWizardPage) {
	}

	/**
	 * Represents the label provider of the target tree.
	 */
	private static final class TargetTreeLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			// The target tree's input and rows are TargetNode objects from the import context. Any
			// other element type fails the cast.
			return ((TargetNode) element).image;
		}

		@Override
		public String getText(Object element) {
			return ((TargetNode) element).label;
		}
	}

	/**
	 * Represents the content provider of the target tree.
	 */
	private static final class TargetTreeContentProvider implements
			ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			return ((TargetNode) parentElement).children;
		}

		@Override
		public Object getParent(Object element) {
			return ((TargetNode) element).getParentNode();
		}

		@Override
		public boolean hasChildren(Object element) {
			return this.getChildren(element).length > 0;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The root TargetNode is the viewer input, so the top-level rows are its children.
			return this.getChildren(inputElement);
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}
	}

	/**
	 * Lets the user pick the source project from the eligible workspace projects and stores it in
	 * the shared data.
	 */
	public final class SourceProjectWizardPage extends
			AbstractProjectWizardPage {

		protected SourceProjectWizardPage(ImportProjectFragmentsWizardResult data) {
			super(SourceProjectWizardPage.class.getSimpleName(),
					"Source Project",
					"",
					"Select the source project:",//
					"com.cyderex.ide.ui."
							+ SourceProjectWizardPage.class.getSimpleName(),
					data);
		}

		/**
		 * The page is skipped when the wizard was opened with a source project and the page is
		 * already complete, so the user starts on the target project.
		 */
		@Override
		public boolean computeIsUseless() {
			if (this.isPageComplete() && data.calledByContextualMenu()) {
				return true;
			}
			return false;
		}

		@Override
		protected IProject getCurrentProject() {
			return data.getSourceProject();
		}

		/**
		 * Only the presence of a source project decides completeness. The message always reads
		 * "Select a project", and any earlier error is cleared.
		 */
		@Override
		protected void doUpdatePageComplete() {
			this.setErrorMessage(null);
			this.setPageComplete(true);
			IProject sourceProject = data.getSourceProject();
			if (sourceProject != null) {
				this.setPageComplete(true);
			} else {
				this.setPageComplete(false);
			}
			this.setMessage("Select a project");
		}

		/**
		 * Re-selecting the stored project does nothing. Otherwise the new source is stored and,
		 * when init captured a project from the workbench selection, that project is set again as
		 * the target after every source change.
		 */
		@Override
		protected void fireSelectionChanged(IProject selectedProject) {
			if (ObjectUtils.equals(selectedProject, data.getSourceProject())) {
				return;
			}
			data.setSourceProject(selectedProject);
			if (selectedTargetProject != null) {
				data.setTargetProject(selectedTargetProject);
			}
		}
	}

	/**
	 * Represents the wizard page to choose the target project where to import
	 * the source elements.
	 */
	private final class TargetProjectWizardPage extends
			AbstractProjectWizardPage {

		protected TargetProjectWizardPage(ImportProjectFragmentsWizardResult data) {
			super(TargetProjectWizardPage.class.getSimpleName(),
					"Target Project",
					"",
					"Select the target project:",//
					"com.cyderex.ide.ui."
							+ TargetProjectWizardPage.class.getSimpleName(),
					data);
		}

		@Override
		protected IProject getCurrentProject() {
			return data.getTargetProject();
		}

		/**
		 * Filled from the shared data on activation and after a target project change. Every edit
		 * is copied back through the modify listener.
		 */
		private Text idPrefixText;

		/**
		 * The text is set before super recomputes completeness. setText fires the modify listener,
		 * which writes the same value back and refreshes every page.
		 */
		@Override
		public void updateActivated() {
			idPrefixText.setText(StringUtils.defaultString(data.getIdPrefix()));
			super.updateActivated();
		}

		/**
		 * The page is complete only when both projects exist, they differ, and the prefix is
		 * valid. The error is chosen in this order: no source, same projects, then a prefix error,
		 * which is shown only once a target exists. Otherwise just the prompt appears.
		 */
		@Override
		protected void doUpdatePageComplete() {
			IProject sourceProject = data.getSourceProject();
			IProject targetProject = data.getTargetProject();
			String idPrefix = data.getIdPrefix();
			String errorMsgIdPrefixValidation = validateIdPrefix(idPrefix);
			if (sourceProject != null
					&& targetProject != null
					&& !sourceProject.equals(targetProject)
					&& errorMsgIdPrefixValidation == null) {
				this.setPageComplete(true);
				this.setErrorMessage(null);
				this.setMessage("Select a project");
			} else {
				this.setPageComplete(false);
				if (sourceProject == null) {
					this.setErrorMessage("Select a source project");
				} else if (sourceProject.equals(targetProject)) {
					this.setErrorMessage("Source and target projects must be different.");
				} else if (targetProject != null
						&& errorMsgIdPrefixValidation != null) {
					this.setErrorMessage(errorMsgIdPrefixValidation);
				} else {
					this.setErrorMessage(null);
					this.setMessage("Select a project");
				}
			}
		}

		/**
		 * Returns null when the prefix is valid, else the message to show. For example, "" or "  "
		 * is blank, "ab c" contains a space, "ab1" is not letters only, and "àb" passes because
		 * isAlpha accepts any Unicode letter. The space check runs first so that prefix gets its
		 * own message.
		 */
		private final String validateIdPrefix(String idPrefix) {
			if (StringUtils.isBlank(idPrefix)) {
				return "Id prefix cannot be blank.";
			}
			if (idPrefix.indexOf(' ') >= 0) {
				return "Id prefix cannot contain space.";
			}
			if (!StringUtils.isAlpha(idPrefix)) {
				return "Id prefix must contain only unicode letters.";
			}
			return null;
		}

		/**
		 * Copies the text into the shared data and re-evaluates completeness on all pages. The
		 * event is never read, so the direct calls that pass null work the same way.
		 */
		private ModifyListener idPrefixTextModifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					data.setIdPrefix(idPrefixText.getText());
				} catch (Throwable exception) {
					logException(exception);
				} finally {
					updateWizardComplete();
				}
			}
		};

		@Override
		protected void fillMainPanel(Composite mainPanel) {
			super.fillMainPanel(mainPanel);

			// SPACE LABEL
			GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					false, false, 1, 1);
			spaceLabelGridData.heightHint = 6;
			new Label(mainPanel, SWT.LEFT)
					.setLayoutData(spaceLabelGridData);

			Composite idPrefixPanel = new Composite(mainPanel, SWT.NONE);
			idPrefixPanel.setFont(idPrefixPanel.getParent().getFont());
			GridData idPrefixPanelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			idPrefixPanel.setLayoutData(idPrefixPanelGridData);
			GridLayout idPrefixPanelGridLayout = new GridLayout(2, false);
			idPrefixPanelGridLayout.verticalSpacing = 5;
			idPrefixPanelGridLayout.horizontalSpacing = 5;
			idPrefixPanelGridLayout.marginHeight = 0;
			idPrefixPanelGridLayout.marginWidth = 0;
			idPrefixPanel.setLayout(idPrefixPanelGridLayout);
			idPrefixText = DialogUtils.createStringField(idPrefixPanel,
					"Id prefix :");
			idPrefixText.addModifyListener(idPrefixTextModifyListener);
			// Each key release runs the same update as a text modification.
			idPrefixText.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					idPrefixTextModifyListener.modifyText(null);
				};
			});

		}

		/**
		 * setTargetProject returns a suggested id prefix for the new target, and it replaces the
		 * text. The explicit listener call makes sure the data and every page's completeness
		 * reflect the new target and prefix.
		 */
		@Override
		protected void fireSelectionChanged(IProject selectedProject) {
			if (ObjectUtils.equals(selectedProject, data.getTargetProject())) {
				return;
			}
			String candidateIdPrefix = this.data
					.setTargetProject(selectedProject);
			idPrefixText.setText(candidateIdPrefix);
			idPrefixTextModifyListener.modifyText(null);
		}

	}

	/**
	 * Shows the import context's tree of possible destination elements in the target project. The
	 * selected node's full id and qualified name become the target in the shared data.
	 */
	private final class TargetContainerWizardPage extends AbstractWizardPage {

		/**
		 * Holds the tree last used as input. It is compared by identity, so the viewer is reset
		 * only when the context supplies a different tree object.
		 */
		private TargetNode targetNodes = null;

		private final TargetTreeLabelProvider labelProvider = new TargetTreeLabelProvider();

		private final TargetTreeContentProvider contentProvider = new TargetTreeContentProvider();

		private TreeViewer treeViewer;

		protected TargetContainerWizardPage(ImportProjectFragmentsWizardResult data) {
			super(TargetContainerWizardPage.class.getSimpleName(),//
					"Target Element",//
					"",//
					"com.cyderex.ide.ui."
							+ TargetContainerWizardPage.class.getSimpleName(), data);
		}

		@Override
		public void updateActivating() throws MFException, CoreException {
			TargetNode newTargetNodes = data
					.getImportProjectFragmentsContext().targetNodes;
			if (this.targetNodes == newTargetNodes) {
				return;
			}
			this.targetNodes = newTargetNodes;
			// Fails when the context has no destination tree. The failure is logged by the
			// page-changing handler.
			Assert.isNotNull(targetNodes);

			treeViewer.setInput(targetNodes);
			treeViewer.setSelection(new StructuredSelection(targetNodes));
		}

		@Override
		protected void doUpdatePageComplete() {
			// A blank target id, including one cleared by selecting a node without an id, keeps
			// the wizard from moving on.
			this.setPageComplete(!StringUtils.isBlank(data.getTargetId()));
		}

		@Override
		protected void fillMainPanel(Composite mainPanel) {
			Label projectLabel = new Label(mainPanel, SWT.LEFT);
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the destination element:");
			GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					false, false, 1, 1);
			spaceLabelGridData.heightHint = 6;
			new Label(mainPanel, SWT.LEFT)
					.setLayoutData(spaceLabelGridData);

			treeViewer = new TreeViewer(mainPanel, SWT.SINGLE | SWT.BORDER
					| SWT.V_SCROLL | SWT.H_SCROLL);
			Tree tree = treeViewer.getTree();
			GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			tree.setLayoutData(treeGridData);

			this.treeViewer.setLabelProvider(this.labelProvider);
			this.treeViewer.setContentProvider(this.contentProvider);
			this.treeViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							fireSelectionChanged();
						}
					});
			// A double-click first refreshes completeness, then moves on as if Next were pressed.
			this.treeViewer
					.addDoubleClickListener(new IDoubleClickListener() {
						public void doubleClick(DoubleClickEvent event) {
							try {
								updateWizardComplete();
								forceNextPressed();
							} catch (Throwable exception) {
								logException(exception);
							}
						}
					});

		}

		/**
		 * Reads the first selected node, or null when nothing is selected, and applies it. The
		 * completeness update is posted with asyncExec, so it runs on a later turn of the event
		 * loop, after this selection event has finished.
		 */
		private void fireSelectionChanged() {
			try {
				StructuredSelection selection = (StructuredSelection) treeViewer
						.getSelection();
				TargetNode selectedTargetNode = null;
				if (selection != null && !selection.isEmpty()) {
					selectedTargetNode = (TargetNode) selection
							.getFirstElement();
				}
				this.fireSelectionChanged(selectedTargetNode);
			} catch (Throwable exception) {
				logException(exception);
			} finally {
				this.getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							updateWizardComplete();
						} catch (Throwable exception) {
							logException(exception);
						}
					}
				});
			}
		}

		/**
		 * Selecting the node that is already the target does nothing. A node with a blank full id,
		 * or no node at all, clears the target. Otherwise the full id and qualified name are
		 * stored. Either way the targetIdChanged hook runs with the source elements page, and this
		 * page's completeness is refreshed.
		 */
		protected void fireSelectionChanged(TargetNode selectedTargetNode)
				throws MFException, CoreException {
			String currentTargetId = data.getTargetId();
			if (selectedTargetNode != null
					&& ObjectUtils.equals(selectedTargetNode.fullId,
							currentTargetId)) {
				return;
			}
			if (selectedTargetNode != null
					&& !StringUtils.isBlank(selectedTargetNode.fullId)) {
				data.setTargetId(selectedTargetNode.fullId,
						selectedTargetNode.qualifiedName);
			} else {
				data.clearTargetId();
			}
			targetIdChanged(sourceElementsWizardPage);
			this.doUpdatePageComplete();
		}

	}

	/**
	 * Shows the source project's elements as a checkbox tree. Elements that cannot be imported
	 * under the chosen target appear in gray, and the topmost fully checked elements are stored as
	 * the elements to import.
	 */
	public static final class SourceElementsWizardPage extends
			AbstractWizardPage {

		/**
		 * Together with targetId, records which source project and target the tree was last built
		 * for, so activation rebuilds only when either one changes.
		 */
		private IWebProject sourceWebProject;

		private String targetId;

		/**
		 * Represents the content provider of the source elements tree.
		 */
		final class SourceTreeContentProvider implements ITreeContentProvider {

			/**
			 * Maps each parent to its sorted children. While it is null, every element reports no
			 * children.
			 */
			private Map<IMFElement, IMFElement[]> content;

			/**
			 * Holds the elements that may be imported under the current target. The label provider
			 * grays all others, and setSourceElementsToImport drops them.
			 */
			Collection<IMFElement> availableElements;

			/**
			 * Starts as true so that the first inputChanged builds the content even when the old
			 * and new inputs are equal.
			 */
			private boolean invalid;

			{
				invalid = true;
			}

			private SourceTreeContentProvider() {
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (content == null) {
					return ArrayUtils.EMPTY_OBJECT_ARRAY;
				}
				// A project input is replaced by its web model, so the tree's top rows are the web
				// model's children.
				if (parentElement instanceof IWebProject) {
					parentElement = ((IWebProject) parentElement).getWebModel();
				}
				IMFElement[] children = content.get(parentElement);
				if (children == null) {
					return ArrayUtils.EMPTY_OBJECT_ARRAY;
				}
				return children;
			}

			@Override
			public Object getParent(Object element) {
				IMFElement parent = ((IMFElement) element).getParentElement();
				// Elements directly under the project or the web model report no parent, which
				// makes them top-level rows.
				if (parent instanceof IWebProject || parent instanceof IWebModel) {
					return null;
				}
				return parent;
			}

			@Override
			public boolean hasChildren(Object element) {
				return this.getChildren(element).length > 0;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return this.getChildren(inputElement);
			}

			/**
			 * Rebuilds when the content is marked invalid or the input changes, and ignores a null
			 * input. Availability is computed for the current target's qualified name. The finally
			 * block clears the flag even when the rebuild fails, so nothing retries until the
			 * content is invalidated again or the input changes.
			 */
			@SuppressWarnings("unchecked")
			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				try {
					if ((!invalid && ObjectUtils.equals(oldInput, newInput))
							|| newInput == null) {
						return;
					}

					ImportProjectFragmentsContext importProjectFragmentsContext = data
							.getImportProjectFragmentsContext();
					UnmodifiablePair<MultiValueMap, Collection<IMFElement>> pair = importProjectFragmentsContext
							.computeAvailableSourceElementsTree(data
									.getTargetQualifiedName());
					MultiValueMap inputMap = pair.first;
					Collection<IMFElement> availableElements = pair.second;
					recomputeContent(inputMap, availableElements);
				} catch (Throwable exception) {
					logException(exception);
				} finally {
					invalid = false;
				}
			}

			/**
			 * Entries with no children are skipped, so their keys report no children. Each
			 * remaining child list is sorted before it is stored as an array.
			 */
			@SuppressWarnings("unchecked")
			private void recomputeContent(MultiValueMap inputMap,
					Collection<IMFElement> availableElements) {
				this.availableElements = availableElements;
				content = new HashMap<IMFElement, IMFElement[]>();
				for (Object key : inputMap.keySet()) {
					Collection<IMFElement> set = inputMap.getCollection(key);
					if (set == null || set.isEmpty()) {
						continue;
					}
					List<IMFElement> list = new ArrayList<IMFElement>(set);
					Collections.sort(list,
							WebMLTreeChildrenComparator.INSTANCE);
					IMFElement[] children = list.toArray(new IMFElement[0]);
					content.put((IMFElement) key, children);
				}
			}

			@Override
			public void dispose() {
			}

			/**
			 * Setting this to true forces the next inputChanged to rebuild, even when the viewer
			 * is given the same input object.
			 */
			public void setInvalid(boolean invalid) {
				this.invalid = invalid;
			}

		}

		private final class SourceElementsLabelProvider extends LabelProvider
				implements IColorProvider {

			@Override
			public Image getImage(Object element) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}

			@Override
			public String getText(Object element) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}

			@Override
			public Color getBackground(Object element) {
				return null;
			}

			/**
			 * Elements outside the available set are drawn gray and available ones black. The
			 * check relies on inputChanged having filled availableElements.
			 */
			@Override
			public Color getForeground(Object element) {
				if (!treeContentProvider.availableElements.contains(element)) {
					return ColorConstants.gray;
				}
				return ColorConstants.black;
			}
		}

		/**
		 * The content provider of the source elements tree.
		 */
		final SourceTreeContentProvider treeContentProvider = new SourceTreeContentProvider();

		private final LabelProvider labelProvider = new SourceElementsLabelProvider();

		CheckboxTreeViewer treeViewer;

		/**
		 * First rebuilds the content for the current input so that availability matches the
		 * current target. It then resolves each id in the source project and keeps only elements
		 * that are available and have no ancestor also in the set. For example, ids for module M
		 * and its child page P store just {M}.
		 */
		public final void setSourceElementsToImport(
				Collection<String> sourceElementsToImportIds)
				throws MFException, CoreException {
			IWebProject newSourceWebProject = data
					.getImportProjectFragmentsContext().getSourceRootElement();
			this.treeContentProvider.inputChanged(treeViewer,
					treeViewer.getInput(), newSourceWebProject);
			Collection<IMFElement> sourceElementsToImport = new HashSet<IMFElement>();
			for (String id : sourceElementsToImportIds) {
				IMFElement elem = newSourceWebProject.getElementById(id);
				sourceElementsToImport.add(elem);
			}
			Collection<IMFElement> filteredElements = new HashSet<IMFElement>();
			for (IMFElement elem : sourceElementsToImport) {
				boolean skip = false;
				IMFElement parent = elem.getParentElement();
				while (parent != null && !skip) {
					if (sourceElementsToImport.contains(parent)) {
						skip = true;
					} else {
						parent = parent.getParentElement();
					}
				}
				if (!skip
						&& treeContentProvider.availableElements
								.contains(elem)) {
					filteredElements.add(elem);
				}
			}

			data.setSourceElementsToImport(filteredElements);
		}

		/**
		 * Pushes the new check state down to all descendants, then recollects the chosen elements.
		 * The finally block updates the data even when the push-down fails.
		 */
		private ICheckStateListener checkStateListener = new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				try {
					Object element = event.getElement();
					boolean checking = event.getChecked();
					updateTreeViewerCheckStates(treeViewer, element, checking);
				} catch (Throwable exception) {
					logException(exception);
				} finally {
					updateSourceElementsToImport();
				}
			}
		};

		/**
		 * False until the page has been shown once. Until then an empty selection raises no error
		 * and the page counts as complete.
		 */
		private boolean activated;

		{
			activated = false;
		}

		protected SourceElementsWizardPage(ImportProjectFragmentsWizardResult data) {
			super(SourceElementsWizardPage.class.getSimpleName(),
					"Source Elements", "",
					"com.cyderex.ide.ui."
							+ SourceElementsWizardPage.class.getSimpleName(), data);
		}

		/**
		 * A new source project, or a changed target id, resets the input. A target change also
		 * marks the content invalid, because setInput with the same project would otherwise skip
		 * the rebuild that availability depends on. Previously chosen elements are then checked
		 * again.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			IWebProject newSourceWebProject = data
					.getImportProjectFragmentsContext().getSourceRootElement();
			String newTargetId = data.getTargetId();
			boolean chagendTargetId = !ObjectUtils.equals(this.targetId,
					newTargetId);
			if (this.sourceWebProject != newSourceWebProject || chagendTargetId) {
				if (chagendTargetId) {
					treeContentProvider.setInvalid(true);
				}
				this.sourceWebProject = newSourceWebProject;
				this.targetId = newTargetId;
				Assert.isNotNull(this.sourceWebProject);
				treeViewer.setInput(this.sourceWebProject);
			}

			Collection<IMFElement> sourceElementsToImport = this.data
					.getSourceElementsToImport();
			if (sourceElementsToImport != null) {
				for (IMFElement elem : sourceElementsToImport) {
					treeViewer.setChecked(elem, true);
					// Replaying the listener gray-checks each chosen element's descendants and
					// rewrites the chosen set from the tree's check state.
					checkStateListener
							.checkStateChanged(new CheckStateChangedEvent(
									treeViewer, elem, true));
				}
			}
		}

		@Override
		public void updateActivated() {
			activated = true;
		}

		/**
		 * Before the first showing, an empty selection still counts as complete, so the page does
		 * not block navigation or its own skipping. After that, at least one element is required.
		 */
		@Override
		protected void doUpdatePageComplete() {
			Collection<IMFElement> chosenElements = this.data.getSourceElementsToImport();
			if (chosenElements == null || chosenElements.isEmpty()) {
				if (this.activated) {
					this.setErrorMessage("There are no elements currently selected for export.");
					this.setPageComplete(false);
				} else {
					this.setErrorMessage(null);
					this.setPageComplete(true);
				}
				return;
			}
			this.setErrorMessage(null);
			this.setPageComplete(true);
		}

		/**
		 * The page is skipped when the wizard was opened from a contextual menu and the page
		 * currently counts as complete.
		 */
		@Override
		public boolean computeIsUseless() {
			if (this.isPageComplete() && data.calledByContextualMenu()) {
				return true;
			}
			return false;
		}

		@Override
		protected void fillMainPanel(Composite mainPanel) {

			// FIRST LABEL
			Label projectLabel = new Label(mainPanel, SWT.LEFT);
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the elements to import:");
			GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			// SPACE LABEL
			GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
					false, false, 1, 1);
			spaceLabelGridData.heightHint = 6;
			new Label(mainPanel, SWT.LEFT)
					.setLayoutData(spaceLabelGridData);

			// TREE
			treeViewer = new CheckboxTreeViewer(mainPanel, SWT.CHECK
					| SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
			Tree tree = treeViewer.getTree();
			GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			tree.setLayoutData(treeGridData);

			this.treeViewer.setLabelProvider(this.labelProvider);
			this.treeViewer.setContentProvider(this.treeContentProvider);
			this.treeViewer.addCheckStateListener(this.checkStateListener);

			// Expand Actions
			MenuManager popupMenuManager = new MenuManager();
			popupMenuManager.add(SimpleTreeTableViewer
					.createExpandCollapseAction(treeViewer, true));
			popupMenuManager.add(SimpleTreeTableViewer
					.createExpandCollapseAction(treeViewer, false));
			Menu contextMenu = popupMenuManager.createContextMenu(tree);
			tree.setMenu(contextMenu);
		}

		/**
		 * Only items that are checked and not grayed count. Descendants of a checked item are
		 * gray-checked, so only the topmost picks are stored. For example, checking M with
		 * children P and Q gray-checks P and Q, and the data receives {M}.
		 */
		protected void updateSourceElementsToImport() {
			Collection<IMFElement> sourceElementsToImport = new HashSet<IMFElement>();
			for (Object checkedElement : treeViewer.getCheckedElements()) {
				if (!treeViewer.getGrayed(checkedElement)) {
					sourceElementsToImport.add((IMFElement) checkedElement);
				}
			}
			this.data.setSourceElementsToImport(sourceElementsToImport);
			updateWizardComplete();
		}

		/**
		 * Sets the checking state of all the descendants of the given element
		 * in the given tree viewer.
		 */
		static final void updateTreeViewerCheckStates(
				CheckboxTreeViewer treeViewer, Object element, boolean checking) {
			ITreeContentProvider treeContentProvider = (ITreeContentProvider) treeViewer
					.getContentProvider();
			// The clicked element is un-grayed so it counts as a real choice, while all its
			// descendants become gray-checked or fully unchecked.
			treeViewer.setGrayed(element, false);
			Collection<Object> allChildren = new HashSet<Object>();
			// Descendants come from the viewer's own content provider, so only elements present in
			// the current tree are affected.
			fillAllChildrenDeeply(element, treeContentProvider, allChildren);
			for (Object child : allChildren) {
				treeViewer.setGrayChecked(child, checking);
			}
		}

		/**
		 * Fills the set of all descendants of the the given element.
		 * 
		 * @param element
		 *            The reference element.
		 * @param treeContentProvider
		 *            The content provider of the reference tree.
		 * @param allChildren
		 *            The set where to add all descendants.
		 */
		private static void fillAllChildrenDeeply(Object element,
				ITreeContentProvider treeContentProvider,
				Collection<Object> allChildren) {
			// A leaf returns at once. Each child is added before its own subtree is walked, so the
			// set ends up holding every descendant at any depth.
			Object[] children = treeContentProvider.getChildren(element);
			if (children == null || children.length == 0) {
				return;
			}
			for (Object child : children) {
				allChildren.add(child);
				fillAllChildrenDeeply(child, treeContentProvider, allChildren);
			}
		}
	}

	/**
	 * Represents the wizard page to choose the destinations of the missing
	 * required modules.
	 */
	static final class MissingRequiredModulesWizardPage extends
			AbstractWizardPage {

		/**
		 * The column properties. The cell modifier compares them with ==, which works because the
		 * viewer passes back these same String objects.
		 */
		static final String[] PROPERTY_NAMES = { "Missing Module", //
				"Destination",//
				"SELECT_BTN",//
				"CLEAR_BTN" //
		};

		/**
		 * Column widths in characters for the module, destination, browse and clear columns. Their
		 * sum, 88, sets the table's width hint.
		 */
		private static final int[] PROPERTY_COLUMN_WIDTH = { //
		40, //
				40, //
				4, //
				4 //
		};

		/**
		 * The table viewer.
		 */
		TableViewer viewer;

		/**
		 * The table.
		 */
		private Table table;

		/**
		 * The tree of candidate destinations for missing modules, taken from the context on
		 * activation. While it is null, the destination column shows nothing.
		 */
		private TargetNode missingModulesTargetNodes = null;

		/**
		 * The common target selected for all the missing modules.
		 */
		String commonMissingModulesTargetId;

		private String commonMissingModulesTargetName;

		/**
		 * The set of missing modules last loaded from the data. An equal set on a later activation
		 * skips the reset of all destinations.
		 */
		private Collection<IGenericModuleDefinition> missingRequiredModules;

		private Button selectCommonTargetBtn;

		private Button clearCommonTargetBtn;

		/**
		 * The radio button to import all the missing modules into the common
		 * target.
		 */
		Button importAllBtn;

		/**
		 * The radio button to choose the target of each missing module.
		 */
		Button importSelectivelyBtn;

		private Text commonTargetField;

		protected MissingRequiredModulesWizardPage(
				ImportProjectFragmentsWizardResult data) {
			super(
					MissingRequiredModulesWizardPage.class.getSimpleName(),//
					"Missing Required Modules",
					"In order to import the selected elements the following referenced modules must also be imported.\nPlease select their destinations.",//
					"com.cyderex.ide.ui."
							+ MissingRequiredModulesWizardPage.class
									.getSimpleName(), data);

		}

		/**
		 * Becomes true on the first showing, and from then on the page is always complete.
		 */
		private boolean activated;

		{
			activated = false;
		}

		/**
		 * The page is complete once it has been shown, or when it would be skipped anyway. An
		 * exception makes it incomplete.
		 */
		@Override
		protected void doUpdatePageComplete() {
			try {
				this.setPageComplete(activated || this.computeIsUseless());
			} catch (Throwable e) {
				logException(e);
				setPageComplete(false);
			}
		}

		/**
		 * Runs only on the first showing. After the page is displayed, and if Import All is
		 * selected, the common destination is applied again to every module in the data's map.
		 */
		@Override
		public void updateActivated() {
			if (activated) {
				return;
			}
			activated = true;

			this.getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if (importAllBtn.getSelection()) {
							setCommonMissingModulesTargetId(
									commonMissingModulesTargetId,
									commonMissingModulesTargetName);
						}
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			});

		}

		/**
		 * Runs only when the set of missing modules has changed. It resets the common destination
		 * to the context's suggested default, which overwrites every module's entry, then reloads
		 * the table sorted and switches to Import All. Any per-module choices are therefore
		 * replaced.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			Set<IGenericModuleDefinition> missingRequiredModulesTemp = data
					.getMissingRequiredModules();

			if (ObjectUtils.equals(missingRequiredModules,
					missingRequiredModulesTemp)) {
				return;
			}

			missingRequiredModules = missingRequiredModulesTemp;

			try {
				ImportProjectFragmentsContext importProjectFragmentsContext = data
						.getImportProjectFragmentsContext();
				setCommonMissingModulesTargetId(
						importProjectFragmentsContext.candidatedNewDefaultMissingModulesTargetId,
						importProjectFragmentsContext.candidatedNewDefaultMissingModulesTargetName);

			} catch (Throwable e) {
				// Wraps any failure, checked ones included, so it leaves this method. The
				// page-changing handler logs it.
				throw new RuntimeException(e);
			}

			TargetNode newMissingModulesTargetNodes = data
					.getImportProjectFragmentsContext().missingModulesTargetNodes;
			if (missingModulesTargetNodes != newMissingModulesTargetNodes) {
				this.missingModulesTargetNodes = newMissingModulesTargetNodes;
				Assert.isNotNull(missingModulesTargetNodes);
			}

			List<IGenericModuleDefinition> input = new ArrayList<IGenericModuleDefinition>(
					missingRequiredModules);
			Collections.sort(input, WebMLTreeChildrenComparator.INSTANCE);
			viewer.setInput(input);

			chooseImportAll();

		}

		/**
		 * The page is skipped only when no modules are missing and both projects and a non-empty
		 * element selection exist. If any of those is absent, or the check throws, the page stays
		 * in the flow.
		 */
		@Override
		public boolean computeIsUseless() {
			try {
				if (data.hasMissingRequiredModules()) {
					return false;
				}
				if (data.getSourceProject() == null
						|| data.getTargetProject() == null) {
					return false;
				}
				if (data.getSourceElementsToImport() == null
						|| data.getSourceElementsToImport().isEmpty()) {
					return false;
				}
				return true;
			} catch (Throwable exception) {
				logException(exception);
				return false;
			}
		}

		/**
		 * Receives a chosen destination. A null id with an empty name means the destination was
		 * cleared.
		 */
		interface IButtonListener {

			void select(String targetId, String targetName);

		}

		/**
		 * Column 0 shows the module, column 1 its destination, and columns 2 and 3 only the browse
		 * and delete icons.
		 */
		final class TableViewerLabelProvider extends LabelProvider implements
				ITableLabelProvider {

			/**
			 * {@inheritDoc}
			 */
			public Image getColumnImage(Object element, int columnIndex) {

				IGenericModuleDefinition missingRequiredModule = (IGenericModuleDefinition) element;

				if (columnIndex == 0) {
					return WebMLElementLabelProvider.INSTANCE
							.getImage(missingRequiredModule);
				} else if (columnIndex == 1) {
					if (missingModulesTargetNodes == null) {
						return null;
					}
					String missingModulesTargetId = data
							.getTargetMissingRequiredOtherElementsMap().get(
									missingRequiredModule);
					// A module whose destination equals the common target, including both being
					// null, shows the generic module icon and the common target's name.
					if (ObjectUtils.equals(commonMissingModulesTargetId,
							missingModulesTargetId)) {
						return WebMLElementLabelProvider.INSTANCE
								.getGenericImage(IModuleView.class);
					}
					TargetNode targetNode = missingModulesTargetNodes
							.getTargetNodeByFullId(missingModulesTargetId);
					if (targetNode == null) {
						return null;
					}
					// The destination icon comes from the public model type that the registered
					// model factory finds for the target node's qualified name.
					Class<? extends IMFElement> publicType = MFRegistry
							.getModelFactory("webml").getPublicTypeByQualifiedName(targetNode.qualifiedName);
					return WebMLElementLabelProvider.INSTANCE
							.getGenericImage(publicType);
				} else if (columnIndex == 2) {
					return MFImages.get(MFImages.Key.BROWSE);
				} else if (columnIndex == 3) {
					return DELETE_IMAGE;
				}
				return null;
			}

			/**
			 * {@inheritDoc}
			 */
			public String getColumnText(Object element, int columnIndex) {

				IGenericModuleDefinition missingRequiredModule = (IGenericModuleDefinition) element;

				if (columnIndex == 0) {
					return WebMLElementLabelProvider.INSTANCE
							.getText(missingRequiredModule);
				} else if (columnIndex == 1) {
					if (missingModulesTargetNodes == null) {
						return null;
					}
					String missingModulesTargetId = data
							.getTargetMissingRequiredOtherElementsMap().get(
									missingRequiredModule);
					if (ObjectUtils.equals(commonMissingModulesTargetId,
							missingModulesTargetId)) {
						return commonMissingModulesTargetName;
					}
					TargetNode targetNode = missingModulesTargetNodes
							.getTargetNodeByFullId(missingModulesTargetId);
					if (targetNode != null) {
						return targetNode.label;
					}
					return "";
				} else {
					return null;
				}
			}
		}

		/**
		 * Applies one destination to every missing module. A null id removes each module's entry
		 * from the map, and any other id maps every module to it. Both missingRequiredModules and
		 * the page's controls must already exist.
		 */
		final void setCommonMissingModulesTargetId(
				String newCommonMissingModulesTargetId,
				String newCommonMissingModulesTargetName) {
			this.commonMissingModulesTargetId = newCommonMissingModulesTargetId;
			this.commonMissingModulesTargetName = newCommonMissingModulesTargetName;
			commonTargetField.setText(newCommonMissingModulesTargetName);
			for (IGenericModuleDefinition missingRequiredModule : missingRequiredModules) {
				if (commonMissingModulesTargetId == null) {
					data.getTargetMissingRequiredOtherElementsMap().remove(
							missingRequiredModule);
				} else {
					data.getTargetMissingRequiredOtherElementsMap().put(
							missingRequiredModule,
							commonMissingModulesTargetId);
				}
			}
			viewer.refresh();

		}

		/**
		 * Creates the button that opens the destination chooser and passes
		 * the chosen destination to the given listener.
		 */
		private final Button createSelectTargetButton(Composite parent,
				final IButtonListener buttonListener) {
			Button btn = new Button(parent, SWT.PUSH);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
			gd.horizontalIndent = 2;
			gd.widthHint = 22;
			gd.heightHint = 22;
			btn.setLayoutData(gd);
			btn.setImage(MFImages.get(MFImages.Key.BROWSE));
			btn.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				public void widgetSelected(SelectionEvent e) {
					try {
						// The dialog starts at the common destination only in Import All mode.
						String initialTargetId = importAllBtn.getSelection() ? commonMissingModulesTargetId
								: null;
						TargetNode newSelection = chooseTargetNode(initialTargetId);
						// A cancelled dialog, or a node with a blank full id, is passed on as a
						// null id with an empty name, which the listeners treat as clearing the
						// destination.
						String selectedTargetId = ((newSelection != null && !StringUtils
								.isBlank(newSelection.fullId)) ? newSelection.fullId
								: null);
						String selectedTargetName = (newSelection != null && !StringUtils
								.isBlank(newSelection.fullId)) ? newSelection.qualifiedName
								: "";
						buttonListener.select(selectedTargetId,
								selectedTargetName);
					} catch (Throwable e1) {
						logException(e1);
					}
				}
			});
			return btn;
		}

		/**
		 * Opens a dialog on the destination tree, preselecting the node for initialId when one is
		 * found. It returns the first chosen node on OK, and null on cancel.
		 */
		final TargetNode chooseTargetNode(String initialId) {
			List initialSelectionPath = new ArrayList();
			TargetNode initialTargetNode = missingModulesTargetNodes
					.getTargetNodeByFullId(initialId);
			if (initialTargetNode != null) {
				initialSelectionPath.add(initialTargetNode);
			}
			NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(//
					getContainer().getShell(), //
					"Target Selection", //
					"Select the destination:", //
					new TargetTreeLabelProvider(), //
					new TargetTreeContentProvider(), //
					missingModulesTargetNodes,//
					initialSelectionPath //
			);

			selDialog.setHelpAvailable(false);
			selDialog.setWidthChars(50);
			selDialog.setAutoExpandLevel(true);
			if (selDialog.open() == Window.OK) {
				Object[] res = selDialog.getResult();

				TargetNode newSelection = (TargetNode) res[0];
				return newSelection;
			}
			return null;
		}

		/**
		 * Creates the button that clears the destination by notifying the
		 * given listener.
		 */
		private static final Button createClearTargetButton(Composite parent,
				final IButtonListener buttonListener) {
			Button btn = new Button(parent, SWT.PUSH);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
			gd.widthHint = 22;
			gd.heightHint = 22;
			btn.setLayoutData(gd);
			btn.setImage(DELETE_IMAGE);
			btn.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				public void widgetSelected(SelectionEvent e) {
					try {
						// Clearing always sends a null id with an empty name.
						buttonListener.select(null, "");
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			return btn;
		}

		/**
		 * Import All enables the common destination field and its buttons and disables the
		 * per-module table, and Import Selectively does the reverse. The refresh redraws the
		 * destination column.
		 */
		private void enableControls() {

			boolean importAllSelected = importAllBtn.getSelection();

			commonTargetField.setEnabled(importAllSelected);
			selectCommonTargetBtn.setEnabled(importAllSelected);
			clearCommonTargetBtn.setEnabled(importAllSelected);
			table.setEnabled(!importAllSelected);

			viewer.refresh();
		}

		/**
		 * Applies the common destination to every module again, so choices made one module at a
		 * time are lost when the user returns to Import All.
		 */
		final void chooseImportAll() {
			this.importAllBtn.setSelection(true);
			this.importSelectivelyBtn.setSelection(false);
			enableControls();

			setCommonMissingModulesTargetId(commonMissingModulesTargetId,
					commonMissingModulesTargetName);
		}

		/**
		 * Leaves the map as it is, so each module starts from the common destination until it is
		 * changed in the table.
		 */
		final void chooseImportSelectively() {
			this.importSelectivelyBtn.setSelection(true);
			this.importAllBtn.setSelection(false);
			enableControls();
		}

		@Override
		protected void fillMainPanel(Composite mainPanel) {

			/******************* RADIO BUTTONS *********************/

			// create composite
			Composite radioPanel = new Composite(mainPanel, SWT.NONE);
			radioPanel.setFont(radioPanel.getParent().getFont());
			GridData radioPanelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, false, 1, 1);
			radioPanel.setLayoutData(radioPanelGridData);

			GridLayout radioPanelGridLayout = new GridLayout(2, false);
			radioPanel.setLayout(radioPanelGridLayout);

			// first radio button
			importAllBtn = DialogUtils.createRadioButton(radioPanel,
					"Import All");
			importAllBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL,
					false, false, 1, 1));
			importAllBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						chooseImportAll();
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			});

			// Import All Panel
			Composite commonTargetPanel = new Composite(radioPanel, SWT.NONE);
			commonTargetPanel.setFont(commonTargetPanel.getParent().getFont());
			GridData commonTargetPanelGridData = new GridData(SWT.FILL,
					SWT.CENTER, true, false, 1, 1);
			commonTargetPanel.setLayoutData(commonTargetPanelGridData);
			GridLayout commonTargetPanelGridLayout = new GridLayout(4, false);
			commonTargetPanelGridLayout.verticalSpacing = 0;
			commonTargetPanelGridLayout.horizontalSpacing = 0;
			commonTargetPanelGridLayout.marginHeight = 0;
			commonTargetPanelGridLayout.marginWidth = 0;
			commonTargetPanel.setLayout(commonTargetPanelGridLayout);

			// Common target label
			Label commonTargetLabel = new Label(commonTargetPanel, SWT.NONE);
			commonTargetLabel.setText("Destination: ");
			GridData commonTargetLabelGridData = new GridData(SWT.FILL,
					SWT.CENTER, false, false, 1, 1);
			commonTargetLabel.setLayoutData(commonTargetLabelGridData);

			// Common target field
			commonTargetField = new Text(commonTargetPanel, SWT.READ_ONLY
					| SWT.BORDER);
			GridData commonTargetFieldGridData = new GridData(SWT.FILL,
					SWT.FILL, true, false, 1, 1);
			commonTargetField.setLayoutData(commonTargetFieldGridData);
			commonTargetField.setBackground(Display.getCurrent()
					.getSystemColor(SWT.COLOR_LIST_BACKGROUND));

			// Common target buttons
			IButtonListener buttonListener = new IButtonListener() {
				public void select(String targetId, String targetName) {
					setCommonMissingModulesTargetId(targetId, targetName);
				}
			};

			selectCommonTargetBtn = createSelectTargetButton(commonTargetPanel,
					buttonListener);

			clearCommonTargetBtn = createClearTargetButton(commonTargetPanel,
					buttonListener);

			// second radio button
			importSelectivelyBtn = DialogUtils.createRadioButton(radioPanel,
					"Import Selectively");
			importSelectivelyBtn.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.FILL, false, false, 1, 1));
			importSelectivelyBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						chooseImportSelectively();
					} catch (Throwable e1) {
						logException(e1);
					}
				}
			});

			// Fills the second cell of the second row in the two-column radio grid, so the Import
			// Selectively button lines up under Import All.
			Control emptyPanel = new Label(radioPanel, SWT.NONE);
			emptyPanel.setFont(emptyPanel.getParent().getFont());
			GridData emptyPanelGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING,
					false, false, 1, 1);
			emptyPanelGridData.heightHint = commonTargetPanelGridData.heightHint;
			emptyPanel.setLayoutData(emptyPanelGridData);

			/************** TABLE ***************/

			// create a table
			this.table = DialogUtils.createTable(mainPanel, SWT.MULTI
					| SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.BORDER);
			this.table.setLinesVisible(true);
			this.table.setHeaderVisible(true);

			// create columns
			TableColumn column = null;
			int widthChars = 0;
			// Columns 2 and 3 have empty headers. Every column's character width is added into
			// widthChars for the table's width hint.
			for (int i = 0; i < MissingRequiredModulesWizardPage.PROPERTY_NAMES.length; i++) {
				column = new TableColumn(this.table, SWT.LEFT, i);
				if (i == 2 || i == 3) {
					column.setText("");
				} else {
					column.setText(PROPERTY_NAMES[i]);
				}
				widthChars += PROPERTY_COLUMN_WIDTH[i];
				column.setWidth(this
						.convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[i]));
			}

			// table layout data
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.widthHint = this.convertWidthInCharsToPixels(widthChars);
			gd.heightHint = this.convertHeightInCharsToPixels(20);
			this.table.setLayoutData(gd);

			this.viewer = new TableViewer(this.table);

			// The checkbox editors on columns 2 and 3 make a click on those cells call modify,
			// which makes them work like buttons. getValue always returns false for them.
			final CellEditor[] editors = new CellEditor[MissingRequiredModulesWizardPage.PROPERTY_NAMES.length];
			editors[0] = new TextCellEditor(this.table);
			editors[1] = new TextCellEditor(this.table);
			editors[2] = new CheckboxCellEditor(this.table);
			editors[3] = new CheckboxCellEditor(this.table);

			this.viewer
					.setColumnProperties(MissingRequiredModulesWizardPage.PROPERTY_NAMES);
			this.viewer.setCellEditors(editors);
			// Only the module column refuses editing.
			this.viewer.setCellModifier(new ICellModifier() {
				public boolean canModify(Object element, String property) {
					if (property == PROPERTY_NAMES[0]) {
						return false;
					}
					if (property == PROPERTY_NAMES[1]) {
						return true;
					}
					if (property == PROPERTY_NAMES[2]) {
						return true;
					}
					if (property == PROPERTY_NAMES[3]) {
						return true;
					}
					return true;
				}

				public Object getValue(Object element, String property) {
					if (property == PROPERTY_NAMES[0]) {
						return null;
					}
					if (property == PROPERTY_NAMES[1]) {
						return null;
					}
					if (property == PROPERTY_NAMES[2]) {
						return false;
					}
					if (property == PROPERTY_NAMES[3]) {
						return false;
					}
					return null;
				}

				// The modifier receives the TableItem, whose data is the module. Column 2 opens
				// the destination dialog, and column 3 clears the destination. In Import All mode
				// the result replaces the common destination for every module. Otherwise only this
				// module's entry changes, and a null id removes it.
				public void modify(Object element, String property, Object value) {
					try {
						if (!(element instanceof TableItem)) {
							return;
						}
						boolean targetChanged = false;
						TableItem item = (TableItem) element;
						if (!(item.getData() instanceof IGenericModuleDefinition)) {
							return;
						}
						IGenericModuleDefinition missingRequiredModule = (IGenericModuleDefinition) item
								.getData();
						if (property == PROPERTY_NAMES[0]) {

						} else if (property == PROPERTY_NAMES[1]) {

						} else if (property == PROPERTY_NAMES[2]) {
							String modulesTargetId = commonMissingModulesTargetId;
							String modulesTargetName = commonMissingModulesTargetName;
							TargetNode chooseTargetNode = chooseTargetNode(modulesTargetId);
							modulesTargetId = ((chooseTargetNode != null && !StringUtils
									.isBlank(chooseTargetNode.fullId)) ? chooseTargetNode.fullId
									: null);
							// On cancel the id becomes null while the name stays the current
							// common name.
							if (chooseTargetNode != null) {
								modulesTargetName = chooseTargetNode.qualifiedName;
							}
							targetChanged = true;
							if (importAllBtn.getSelection()) {
								setCommonMissingModulesTargetId(
										modulesTargetId, modulesTargetName);
							} else {
								if (modulesTargetId == null) {
									data.getTargetMissingRequiredOtherElementsMap().remove(
											missingRequiredModule);
								} else {
									data.getTargetMissingRequiredOtherElementsMap().put(
											missingRequiredModule,
											modulesTargetId);
								}
							}
						} else if (property == PROPERTY_NAMES[3]) {
							targetChanged = true;
							if (importAllBtn.getSelection()) {
								setCommonMissingModulesTargetId(null, "");
							} else {
								data.getTargetMissingRequiredOtherElementsMap().remove(
										missingRequiredModule);
							}
						}
						if (targetChanged) {
							viewer.refresh();
						}
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			});
			viewer.setLabelProvider(new TableViewerLabelProvider());
			viewer.setContentProvider(new ArrayContentProvider());
		}
	}

	/**
	 * A shared workbench image, so the workbench must be running when this class is first loaded.
	 */
	private static final Image DELETE_IMAGE;

	static {
		DELETE_IMAGE = PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_TOOL_DELETE");
	}

	/**
	 * The single result object that every page reads and writes. Its context drives the import in
	 * performFinish, and it is disposed afterwards.
	 */
	private final ImportProjectFragmentsWizardResult data;

	private final SourceProjectWizardPage sourceProjectWizardPage;

	private final TargetProjectWizardPage targetProjectWizardPage;

	private final TargetContainerWizardPage targetContainerWizardPage;

	private final SourceElementsWizardPage sourceElementsWizardPage;

	private final MissingRequiredModulesWizardPage missingRequiredModulesWizardPage;

	private final MissingRequiredDatabasesWizardPage missingRequiredDatabasesWizardPage;

	private final PreviewWizardPage previewWizardPage;

	/**
	 * Set on the first non-null container, so the page listeners are registered only once.
	 */
	private boolean containerSet;

	/**
	 * Opens the wizard without a source project, so the source project page is shown.
	 */
	public ImportProjectFragmentsWizard() {
		this(null);
	}

	/**
	 * Pages are constructed here, but JFace builds their controls later. When a source project is
	 * given it is stored only after all pages exist, and the contextual-menu flag lets the source
	 * pages skip themselves.
	 */
	public ImportProjectFragmentsWizard(IProject sourceProject) {
		super();
		this.setWindowTitle("Import Project Fragments");
		this.setNeedsProgressMonitor(true);
		this.setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(
				this.getClass().getSimpleName()));

		boolean calledByContextualMenu = sourceProject != null;
		this.data = new ImportProjectFragmentsWizardResult(calledByContextualMenu);
		this.sourceProjectWizardPage = new SourceProjectWizardPage(data);
		this.targetProjectWizardPage = new TargetProjectWizardPage(data);
		this.targetContainerWizardPage = new TargetContainerWizardPage(data);
		this.sourceElementsWizardPage = new SourceElementsWizardPage(data);
		this.missingRequiredModulesWizardPage = new MissingRequiredModulesWizardPage(
				data);
		this.missingRequiredDatabasesWizardPage = new MissingRequiredDatabasesWizardPage(
				data);
		this.previewWizardPage = new PreviewWizardPage(data);

		if (calledByContextualMenu) {
			data.setSourceProject(sourceProject);
		}
	}

	/**
	 * Sets the container. The given container is used only to listen to the
	 * page changing and page changed events.
	 */
	@Override
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		// A null container passes straight through. A second non-null one throws, so the listeners
		// can never be added twice. The container must be a WizardDialog for the casts below.
		if (wizardContainer == null) {
			return;
		}
		if (containerSet) {
			throw new RuntimeException("Container already set");
		}
		containerSet = true;
		((WizardDialog) wizardContainer)
				.addPageChangingListener(new IPageChangingListener() {
					@Override
					public void handlePageChanging(PageChangingEvent event) {
						try {
							// Only wizard pages of this family are handled. The current page is
							// null when the dialog is showing its first page.
							Object targetPageObj = event.getTargetPage();
							Object currentPageObj = event.getCurrentPage();
							if (!(targetPageObj instanceof AbstractWizardPage)) {
								return;
							}
							AbstractWizardPage targetPage = (AbstractWizardPage) targetPageObj;
							AbstractWizardPage currentPage = null;
							if (currentPageObj instanceof AbstractWizardPage) {
								currentPage = (AbstractWizardPage) currentPageObj;
							}
							// The incoming page is refreshed from the data before the dialog shows
							// it.
							ImportProjectFragmentsWizard.this.handlePageChanging(targetPage, currentPage);
						} catch (Throwable exception) {
							Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						}
					}
				});
		((WizardDialog) wizardContainer)
				.addPageChangedListener(new IPageChangedListener() {
					@Override
					public void pageChanged(PageChangedEvent event) {
						try {
							Object selectedPage = event.getSelectedPage();
							if (!(selectedPage instanceof AbstractWizardPage)) {
								return;
							}
							AbstractWizardPage currentPage = (AbstractWizardPage) selectedPage;
							handlePageChanged(currentPage);
						} catch (Throwable exception) {
							Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						}
					}
				});
	}

	/**
	 * Handles the page changing event.
	 */
	protected final void handlePageChanging(final AbstractWizardPage targetPage,
			final AbstractWizardPage currentPage) {
		try {
			/*
			 * Runs the handler method in the container's runnable context
			 * with a progress monitor.
			 */
			this.getContainer().run(false, false, new IRunnableWithProgress() {
				// Runs in the UI thread without cancelling, behind an indeterminate progress bar.
				// Each level logs its own errors, so a failure never blocks the page change.
				public void run(IProgressMonitor monitor) {
					try {
						monitor.beginTask("Page changing...",
								IProgressMonitor.UNKNOWN);
						try {
							doHandlePageChanging(targetPage, currentPage);
						} catch (Throwable exception) {
							Logs.logError(exception,
									WRUIPlugin.getDefault().getBundle());
						} finally {
							monitor.done();
						}
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Handles the page changing event.
	 */
	protected final void doHandlePageChanging(
			AbstractWizardPage targetPage, AbstractWizardPage currentPage) {
		// The target page reloads from the data first. Then updateWizardComplete, called on the
		// outgoing page, re-evaluates every page's completeness.
		try {
			targetPage.updateActivating();
			if (currentPage != null) {
				currentPage.updateWizardComplete();
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Handles the page changed event.
	 */
	protected final void handlePageChanged(final AbstractWizardPage currentPage) {
		try {
			/*
			 * Runs the handler method in the container's runnable context
			 * with a progress monitor.
			 */
			this.getContainer().run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						monitor.beginTask("Page changed...",
								IProgressMonitor.UNKNOWN);
						try {
							doHandlePageChanged(currentPage);
						} catch (Throwable exception) {
							Logs.logError(exception,
									WRUIPlugin.getDefault().getBundle());
						} finally {
							monitor.done();
						}
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Handles the page changed event.
	 */
	protected final void doHandlePageChanged(AbstractWizardPage currentPage) {
		try {
			// Lets a page do work that needs it to be visible, such as the deferred destination
			// refresh on the missing modules page.
			currentPage.updateActivated();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Disposes the data of this wizard
	 */
	public void disposeData() {
		// Releases resources held by the shared data. performFinish always calls it.
		data.dispose();
	}

	/**
	 * Performs the process after "Finish" is pressed
	 */
	@Override
	public boolean performFinish() {
		// Registers couplings, then imports when a context exists. Errors inside runImport are
		// logged there and do not reach this catch, so only failures before the import return
		// false. The data is disposed in every case.
		try {
			data.registerCouplings();
			ImportProjectFragmentsContext context = data.getImportProjectFragmentsContext();
			if (context != null) {
				this.runImport(context, data.getRequiredElementsAlreadyExisting());
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return false;
		} finally {
			disposeData();
		}
		return true;
	}

	protected final void runImport(final ImportProjectFragmentsContext context,
			final Collection<RequiredId> requiredElementsAlreadyExisting) {
		try {
			// The import runs in the UI thread without cancelling. Its errors are logged and the
			// monitor is always closed.
			this.getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					try {
						ImportProjectFragmentsHelper.importFragments(context, requiredElementsAlreadyExisting, monitor);
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						return;
					} finally {
						monitor.done();
					}
				}
			});
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void addPages() {
		// The cast is needed because isUseless is private to AbstractWizardPage. When opened with
		// a source project already set, that page is never added at all.
		if (!((AbstractWizardPage) this.sourceProjectWizardPage).isUseless()) {
			addPage(sourceProjectWizardPage);
		}
		addPage(targetProjectWizardPage);
		addPage(targetContainerWizardPage);
		addPage(sourceElementsWizardPage);
		addPage(missingRequiredModulesWizardPage);
		addPage(missingRequiredDatabasesWizardPage);
		addPage(previewWizardPage);
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		// Steps back past every page that is currently useless. The check is made at each move, so
		// the result depends on the data at that moment.
		IWizardPage previousPage = super.getPreviousPage(page);
		while (previousPage instanceof AbstractWizardPage
				&& ((AbstractWizardPage) previousPage).isUseless()) {
			previousPage = super.getPreviousPage(previousPage);
		}
		return previousPage;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Steps forward past useless pages. For example, with no missing modules and nothing
		// missing in service data, Next from the source elements page lands directly on the
		// preview.
		IWizardPage nextPage = super.getNextPage(page);
		while (nextPage instanceof AbstractWizardPage
				&& ((AbstractWizardPage) nextPage).isUseless()) {
			nextPage = super.getNextPage(nextPage);
		}
		return nextPage;
	}

	/**
	 * Base page for every page in this wizard. It is constructed, then createControl calls
	 * fillMainPanel, then updateActivating runs before each showing and updateActivated after.
	 */
	public abstract static class AbstractWizardPage extends WizardPage {

		protected final ImportProjectFragmentsWizardResult data;

		protected AbstractWizardPage(String name, String title,
				String description, String helpId,
				ImportProjectFragmentsWizardResult data) {
			super(name);
			this.setTitle(title);
			this.setDescription(description);

			this.data = data;

			Assert.isNotNull(this.data);

			// Runs before the wizard owns the page, so only this page is evaluated. Subclass
			// overrides of doUpdatePageComplete run before the subclass's own field initializers,
			// so at this point they can rely only on the shared data.
			this.updateWizardComplete();
		}

		/**
		 * Updates the page from the model. This method is invoked while the
		 * wizard is changing to this page, before it is shown to the user.
		 */
		public void updateActivating() throws MFException, CoreException {
		}

		/**
		 * Invoked after the page has been shown to the user. Subclasses could
		 * perform particular tasks overriding this method.
		 */
		public void updateActivated() {
		}

		/**
		 * Logs the given exception in the plug-in log.
		 */
		protected final void logException(Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}

		/**
		 * Re-evaluates every page of the wizard, because a change on one page can affect another
		 * page's completeness. Returns this page's own state.
		 */
		protected final boolean updateWizardComplete() {
			IWizardPage[] pages = null;
			if (this.getWizard() != null) {
				pages = this.getWizard().getPages();
			} else {
				pages = new IWizardPage[] { this };
			}
			for (IWizardPage page : pages) {
				if (page instanceof AbstractWizardPage) {
					((AbstractWizardPage) page).doUpdatePageComplete();
				}
			}
			return this.isPageComplete();
		}

		/**
		 * By default a page is always complete.
		 */
		protected void doUpdatePageComplete() {
			this.setPageComplete(true);
		}

		/**
		 * Completeness is refreshed first because several computeIsUseless overrides read
		 * isPageComplete.
		 */
		private final boolean isUseless() {
			doUpdatePageComplete();
			return computeIsUseless();
		}

		public boolean computeIsUseless() {
			return false;
		}

		/**
		 * Works only when the page belongs to this wizard class.
		 */
		protected final void forceNextPressed() {
			((ImportProjectFragmentsWizard) this.getWizard()).nextPressed();
		}

		/**
		 * Final, so subclasses add content only through fillMainPanel. Messages are cleared after
		 * the first completeness check, so the page first appears without an error. The help
		 * context uses the wizard's class name for all pages.
		 */
		@Override
		public final void createControl(Composite parent) {
			// Set the dialog units for calculations
			initializeDialogUnits(parent);

			// create the panel
			Composite mainPanel = new Composite(parent, SWT.NONE);
			mainPanel.setFont(mainPanel.getParent().getFont());

			// the panel fills all the available space
			GridData mainPanelGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			mainPanel.setLayoutData(mainPanelGridData);

			// No margins
			GridLayout mainPanelGridLayout = new GridLayout();
			mainPanelGridLayout.verticalSpacing = 0;
			mainPanelGridLayout.horizontalSpacing = 0;
			mainPanelGridLayout.marginHeight = 0;
			mainPanelGridLayout.marginWidth = 0;
			mainPanel.setLayout(mainPanelGridLayout);

			// IMPLEMENTATION
			this.fillMainPanel(mainPanel);
			updateWizardComplete();

			// Set the controls
			setErrorMessage(null);
			setMessage((String) null);
			setControl(mainPanel);

			// Attach help
			PlatformUI
					.getWorkbench()
					.getHelpSystem()
					.setHelp(
							mainPanel,
							"com.cyderex.ide.ui."
									+ ImportProjectFragmentsWizard.class
											.getSimpleName());
		}

		protected abstract void fillMainPanel(Composite mainPanel);

	}

	/**
	 * Lists the eligible workspace projects in a single-selection table. Subclasses decide which
	 * project in the data a selection sets.
	 */
	abstract static class AbstractProjectWizardPage extends
			AbstractWizardPage {

		private TableViewer projectsViewer;

		private String label;

		protected AbstractProjectWizardPage(String name, String title,
				String description, String label, String helpId,
				ImportProjectFragmentsWizardResult data) {
			super(name, title, description, helpId, data);
			this.label = StringUtils.defaultString(label);
		}

		/**
		 * Refreshes only this page's completeness, which also sets its message.
		 */
		@Override
		public void updateActivated() {
			this.doUpdatePageComplete();
		}

		@Override
		protected abstract void doUpdatePageComplete();

		/**
		 * When the data already holds a project, it is selected and revealed, and the selection
		 * handling is replayed. Subclasses ignore a repeated project, so the replay mainly
		 * refreshes completeness.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			IProject currentProject = getCurrentProject();
			if (currentProject != null) {
				projectsViewer.setSelection(new StructuredSelection(
						currentProject), true);
				this.fireSelectionChanged();
			}
		}

		protected abstract IProject getCurrentProject();

		@Override
		protected void fillMainPanel(Composite mainPanel) {
			if (!StringUtils.isBlank(label)) {
				Label projectLabel = new Label(mainPanel, SWT.LEFT);
				projectLabel.setFont(mainPanel.getFont());
				projectLabel.setText(label);
				GridData projectLabelGridData = new GridData(SWT.FILL,
						SWT.FILL, true, false, 1, 1);
				projectLabel.setLayoutData(projectLabelGridData);

				GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL,
						false, false, 1, 1);
				spaceLabelGridData.heightHint = 6;
				new Label(mainPanel, SWT.LEFT)
						.setLayoutData(spaceLabelGridData);
			}

			Table table = new Table(mainPanel, SWT.FULL_SELECTION
					| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			projectsViewer = new TableViewer(table);
			GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1);
			table.setLayoutData(tableGridData);

			// Fills the project viewer with the available projects of the
			// workspace
			projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
			// The project list is computed once when the control is built, so projects created
			// while the wizard is open do not appear.
			IProject[] input = computeAllAvailableProjects();
			projectsViewer.setContentProvider(new ArrayContentProvider() {
				@Override
				public Object[] getElements(Object inputElement) {
					return super.getElements(inputElement);
				}
			});
			projectsViewer.setInput(input);
			projectsViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							fireSelectionChanged();
						}
					});
			projectsViewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					try {
						forceNextPressed();
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			});
		}

		/**
		 * Passes the first selected project, or null when the selection is empty. Completeness of
		 * all pages is refreshed even if the handling throws.
		 */
		final void fireSelectionChanged() {
			try {
				StructuredSelection selection = (StructuredSelection) projectsViewer
						.getSelection();
				IProject selectedProject = null;
				if (selection != null && !selection.isEmpty()) {
					selectedProject = (IProject) selection.getFirstElement();
				}

				this.fireSelectionChanged(selectedProject);
			} catch (Throwable exception) {
				logException(exception);
			} finally {
				updateWizardComplete();
			}
		}

		/**
		 * Returns all the projects in the workspace that have the CydeRex
		 * project nature and contain a "Model.wr" file.
		 */
		private static final IProject[] computeAllAvailableProjects() {
			List<IProject> projectList = new ArrayList<IProject>();
			for (IProject prj : ResourcesPlugin.getWorkspace().getRoot()
					.getProjects()) {
				// A project qualifies only with the given nature and a file named Model.wr at its
				// root.
				if (ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")) {
					IFile modelFile = prj.getFile("Model.wr");
					if (modelFile != null && modelFile.exists()) {
						projectList.add(prj);
					}
				}
			}

			return projectList.toArray(new IProject[0]);
		}

		protected abstract void fireSelectionChanged(IProject selectedProject);
	}

	/**
	 * Takes the project of the single selected workbench resource, or null.
	 * SourceProjectWizardPage applies it as the target after each source change.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		IResource res = this.getSingleSelectedResource(selection);
		this.selectedTargetProject = res != null ? res.getProject() : null;
	}

	/**
	 * The preset target project captured by init. Null when the workbench selection did not
	 * resolve to a single resource.
	 */
	private IProject selectedTargetProject = null;

}
