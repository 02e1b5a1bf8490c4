/*
 * A property-sheet combo item that picks the layout system for the selected model element and
 * edits that element's layout-manager parameters in a dialog. Refresh normalizes the selection and
 * caches it in the model field: a layout location becomes its single grid, a project becomes its
 * web model, and a child of a content module definition becomes the definition. The combo listener
 * and the parameters hyperlink both call the static changeLayoutManager. That method sets the
 * attribute and parameters, converts the affected pages automatically or after a user choice,
 * restores pages the user left out, runs a post-update, and pushes the resulting CompoundCommand
 * onto the editor's command stack. The compound's execute, undo and redo each schedule an
 * asynchronous refresh of the layout viewer.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.InvokePostUpdateCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.UpdateLayoutManagerParametersCommand;
import com.cyderex.ide.ui.dialogs.LayoutManagerConversionManuallyDialog;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.commands.SetLayoutManagerCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.properties.ContentPagePropertySectionFilter;
import com.cyderex.ide.ui.properties.TopLevelPagePropertySectionFilter;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Combo item bound to the "layout:layoutManager" attribute. Refresh reads the local value as '@'
 * followed by that id, and the combo listener compares the chosen value against it.
 */
public final class LayoutManagerPropertyItem extends ComboPropertyItem {
	/**
	 * Shared filters that changeLayoutManager uses to decide which collected elements count as
	 * pages whose layout system must be tracked and possibly converted.
	 */
	private static final TopLevelPagePropertySectionFilter PAGE_FILTER = new TopLevelPagePropertySectionFilter();
	private static final ContentPagePropertySectionFilter CONTENT_PAGE_FILTER = new ContentPagePropertySectionFilter();

	/**
	 * The count is passed through unchanged to ComboPropertyItem. The hyperlink at index 0 is
	 * replaced below by the layout-parameters link.
	 */
	public LayoutManagerPropertyItem(int externalEditorsCount) {
		super("layout:layoutManager", "Layout Manager", externalEditorsCount);
	}

	/**
	 * A layout location is swapped for the grid returned by GridHelper.getSingleGrid with its flag
	 * set to true. Any other element, including null, is returned unchanged because the instanceof
	 * test fails.
	 */
	private static final IMFElement computeModel(IMFElement model) {
		if(model instanceof ILayoutLocation) {
			ILayoutLocation layoutLocation = (ILayoutLocation)model;
			return GridHelper.getSingleGrid(layoutLocation, true);
		}
		return model;
	}
	
	/**
	 * Normalized element from the last refresh, read by the combo listener and refreshButtons. It
	 * is null when nothing applicable is selected, and then the combo and buttons are disabled.
	 */
	private IMFElement model;

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first hyperlink slot gets the parameters link; every other index is delegated
		// to the superclass.
		if(index == 0) {
			final ImageHyperlink paramsLink = createImageHyperlink(parent, propSection, "Layout Parameters", StylesImages.get(StylesImages.Key.PARAMETER), null);
			paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						// The model is recomputed from the section at click time rather than taken
						// from the cached field. A failure in any later step, such as a null
						// model, ends in the catch-all below and is only logged.
						IMFElement model = computeModel(propSection.getSingleModel());
						// a project is edited through its web model, a content module child through the module definition
						if(model instanceof IWebProject) {
							model = ((IWebProject)model).getWebModel();
						} else {
							IMFElement parent = model.getParentElement();
							if(parent instanceof IContentModuleDefinition)model = parent;
						}
						ILayoutSystem layoutSystem = 
								LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(model);
						// A null layout system stops the handler here; the exception is logged by
						// the catch below and no dialog opens.
						Preconditions.checkNotNull(layoutSystem);
						Map<String, String> localValues = Maps.newHashMap();
						// Collects the model's own layoutManager-type parameters as name to value.
						// If two elements share a name, the later one in selection order
						// overwrites the earlier.
						for(IMFElement localParam : model.selectElements("layout:LayoutParameter[@type = 'layoutManager']")) {
							localValues.put(localParam.valueOf("@name"), localParam.valueOf("@value"));
						}
						// Each kept entry of the layout system's current parameters becomes one
						// dialog row, and its value is also passed to the dialog as the inherited
						// value.
						Map<String, String> params = layoutSystem.getCurrentParameters(model);
						List<LayoutParameterInfo> currentLayoutParams = Lists.newArrayList();
						// Holds a second LayoutParameterInfo built from each row before the dialog
						// opens. The equals check after the dialog compares against it so an
						// unchanged list issues no command.
						List<LayoutParameterInfo> bkLayoutParams = Lists.newArrayList();
						Map<String, String> inheritedParams = Maps.newHashMap();
						for(Map.Entry<String, String> entry : params.entrySet()) {
							String layoutParameterName = entry.getKey();
							// Entries whose name starts with '-' get neither a dialog row nor an
							// inherited value.
							if(layoutParameterName.startsWith("-")) continue;
							ILayoutParameterDeclaration declaration = layoutSystem.getLayoutParameterDeclaration(layoutParameterName);
							// A parameter without a declaration is logged and skipped, so the
							// dialog never shows it.
							if(declaration == null) {
								Logs.logError(new StringBuilder("Missing LayoutParameterDeclaration for ").append(layoutParameterName).toString(), WRUIPlugin.getDefault().getBundle());
								continue;
							}
							String currentValue = entry.getValue();
							inheritedParams.put(layoutParameterName, currentValue);
							// A parameter not set locally shows an empty value. For example, if
							// the current parameters hold width=12 and no local element exists,
							// the row value is "" while inheritedParams maps width to 12.
							String localValue = Strings.nullToEmpty(localValues.get(layoutParameterName));
							LayoutParameterInfo layoutParameterInfo = new LayoutParameterInfo(declaration);
							layoutParameterInfo.setValue(localValue);
							currentLayoutParams.add(layoutParameterInfo);
							bkLayoutParams.add(new LayoutParameterInfo(layoutParameterInfo));
						}
						// The root element is cast to IWebProject; any other root throws here and
						// is logged by the catch.
						IWebProject webProject = (IWebProject)model.getRootElement();
						IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
						String natureIdFilter = CydeRexNatures.getSupportedStyleProjectNature(project);
						// The inheritance flag and the nature filter from the project only
						// configure the dialog; they do not change the rows built above.
						boolean inheritParameters = ElementLayoutPropertyItem.computeInheritParametersValue(webProject);
						LayoutParametersDialog dialog = new LayoutParametersDialog(paramsLink.getShell(), currentLayoutParams, inheritedParams, null, inheritParameters, natureIdFilter);
						// Cancel, or OK with every row equal to its copy, ends the handler without
						// touching the model.
						if(dialog.open() != Window.OK)return;
						if(bkLayoutParams.equals(currentLayoutParams))return;
						Map<String,String> paramValues= Maps.newHashMap();
						for(LayoutParameterInfo paramInfo : currentLayoutParams) {
							// Rows that are removed or left empty are omitted. For example, a="1",
							// b="" and a removed c produce {a=1}.
							if(! paramInfo.isRemoved() && ! paramInfo.getValue().equals("")) {//removed parameters are ignored
								paramValues.put(paramInfo.getName(), paramInfo.getValue());
							}
						}
						// The current local layoutManager attribute is passed back unchanged, so
						// only the parameters change. Confirmations are on and conversion is not
						// forced.
						String layoutManagerValue = model.valueOf("@layout:layoutManager");
						changeLayoutManager(layoutManagerValue, paramValues, model, true, false);
					} catch (Throwable exception) {
						Logs.logError(exception , exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			return paramsLink;
		}
		return super.createImageHyperlink(parent, propSection, index);
	}

	private final void refreshButtons(List<IMFElement> models) {
		// The first hyperlink shows the defined-parameter image when the models carry
		// layoutManager parameters, and the plain image otherwise. An empty list is passed when
		// there is no model.
		if(ElementLayoutPropertyItem.isDefine(models, "layout:LayoutParameter[@type = 'layoutManager']")) {
			setHyperlinkImage(0, StylesImages.get(StylesImages.Key.DEFINED_PARAMETER));
		} else {
			setHyperlinkImage(0, StylesImages.get(StylesImages.Key.PARAMETER));
		}
		// Buttons need both the item enabled and a cached model.
		setEnabledBtns(isEnabled() && model != null);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// This is the same normalization as in the parameters link, but it is guarded against a
		// null model.
		model = computeModel(model);
		// a project is edited through its web model, a content module child through the module definition
		if(model instanceof IWebProject) {
			model = ((IWebProject)model).getWebModel();
		} else if(model != null) {
			IMFElement parent = model.getParentElement();
			if(parent instanceof IContentModuleDefinition)model = parent;
		}
		this.model = model;
		// A new list is built so that removing an entry does not alter the collection the manager
		// returns.
		List<ILayoutSystem> layoutSystems = Lists.newArrayList(LayoutSystemManager.INSTANCE.getAvailableLayoutSystems());
		layoutSystems.remove(LayoutSystemManager.INSTANCE.getLayoutSystemByName("mobile")); //the mobile layout system is not offered
		// Slot 0 holds an empty value and label and the layout systems follow. For example, three
		// remaining systems give arrays of length 4, with names at indices 1 to 3.
		String[] values = new String[layoutSystems.size()+1];
		String[] labels = new String[values.length];
		int i = 0;
		labels[i] = "";
		values[i] = "";
		i++;
		for(ILayoutSystem layoutSystem : layoutSystems) {
			values[i] = layoutSystem.getName();
			labels[i] = layoutSystem.getLabel();
			i++;
		}
		if(model != null) {
			// The inherited value is the name of the model's current layout system and is passed
			// to setItems alongside the local attribute value.
			String inheritedValue = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(model).getName();
			String localValue = model.valueOf(new StringBuilder(String.valueOf('@')).append(id).toString());
			setItems(values, labels, localValue, inheritedValue, "");
			boolean enabledCtrl = true;
			// A panel nested in another panel or in an alternative always gets a disabled combo.
			// Otherwise the combo is enabled only for the element kinds listed.
			if(( model instanceof IPanel 
					&& ((model.getParentElement()) instanceof IPanel || (model.getParentElement()) instanceof IAlternative))) {
				enabledCtrl = false;
			} else {
				enabledCtrl =  enabledCtrl && (model instanceof IArea
								|| model instanceof IModuleDefinition
								|| model instanceof IMasterContainer
								|| model instanceof IPanel
								|| model instanceof ICydeRexView
								|| model instanceof IWebModel);
			}
			setEnabledCtrl(enabledCtrl);
		} else {
			// With no model the combo is emptied and disabled.
			setItems(ArrayUtils.EMPTY_STRING_ARRAY, "", "", "");
			setEnabledCtrl(false);
		}
		List<IMFElement> refreshingButtonsModels = Lists.newArrayList();
		if(model != null) {
			refreshingButtonsModels.add(model);
		}
		refreshButtons(refreshingButtonsModels);
	}

	/**
	 * The values and id fields come from the superclass. An out-of-range index, or a choice equal
	 * to the current local attribute, does nothing. Any other choice calls changeLayoutManager
	 * with no parameter map, confirmations on and conversion not forced.
	 */
	protected SelectionListener createSelectionListener(final CCombo2 combo, MFPropertySection propSection) {
		SelectionListener comboListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				if(values == null)return;
				if(index < 0 || index >= values.length)return;
				String newValue = values[index];
				String oldValue = model.valueOf(new StringBuilder(String.valueOf('@')).append(id).toString());
				if(oldValue.equals(newValue))return;
				changeLayoutManager(newValue, null, model, true, false);
			}
		};
		return comboListener;
	}

	/**
	 * Returns null when nothing changed; otherwise it returns the compound, already run through
	 * the command stack when one exists. If the user declines the page-count question, it returns
	 * the still-empty compound. With showConfirmationDialogs false, parentShell is null, so the
	 * manual-conversion dialog and the failure report are skipped and every manually convertible
	 * page is restored to its old system. With forceConversion false, pages are examined only if
	 * setting the manager or its parameters actually changed something.
	 */
	public static CompoundCommand changeLayoutManager(String newSystemName, Map<String, String> paramValues, IMFElement model, final boolean showConfirmationDialogs, boolean forceConversion) {
		CommandStack cmdStack = MFUIPlugin.getDefault().getEditDomain(model).getCommandStack();
		final LayoutViewerEditorPart layoutViewerEditorPart = 
				GridViewHelper.retrieveLayoutViewerEditorPart(MFEditorHelper.getMFMultiEditorFor(model));
		// This check runs before the try block, so a missing layout viewer throws straight to the
		// caller.
		Preconditions.checkNotNull(layoutViewerEditorPart);
		ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getLayoutSystemByName(newSystemName);
		// Label used in the messages below; it becomes "Unknown" when no layout system has the
		// given name.
		final String mgrName = (layoutSystem == null ? "Unknown" : layoutSystem.getLabel());
		long t0 = System.currentTimeMillis();
		final Shell parentShell = (showConfirmationDialogs ? Workbenches.getActiveShell() : null);
		// Takes a snapshot of the viewed grid, its selection and its layout system before any
		// change, so the compound can later tell whether the grid's system moved and can reopen
		// the grid with the same selection.
		final CurrentGridViewSelection currentSelectionInfo = getCurrentGridViewSelection(layoutViewerEditorPart);
		final IGrid currentGridModel = (currentSelectionInfo != null ? currentSelectionInfo.grid : null);
		final IStructuredSelection currentSelection = (currentSelectionInfo != null ? currentSelectionInfo.selection : null);
		final ILayoutSystem oldLayoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(currentGridModel);
		Set<IMFElement> changedElements = Sets.newHashSet();
		// refreshes the layout view after execute, undo and redo
		CompoundCommand command = new CompoundCommand() {
			private boolean changeLayoutSystem;

			// When the grid's layout system is unchanged, the grid is reopened with the saved
			// selection. Otherwise the viewer's input page, if any, is reset. Both run
			// asynchronously on the display thread and only log their errors.
			private final void recomputeGridViewPage() {
				if(!this.changeLayoutSystem) {
					Displays.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							try {
								Preconditions.checkNotNull(currentGridModel);
								LayoutManagerPropertyItem.recomputeGridViewPage(currentGridModel, currentSelection, layoutViewerEditorPart);
							}catch(Throwable exception){
								Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
							}
						}
					});
				} else {
					Displays.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							try {
								IGenericPanelLike inputPage = layoutViewerEditorPart.getInputPage();
								if(inputPage != null) {
									layoutViewerEditorPart.resetCurrentInputPage();
								}
							}catch(Throwable exception){
								Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
							}
						}
					});
				}
			}
			
			@Override
			public void execute() {
				ILayoutSystem currentLayoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(currentGridModel);
				if("".equals("x")) {
					System.out.println("layoutSystem="+layoutSystem);
					System.out.println("currentLayoutSystem="+currentLayoutSystem);
					System.out.println("oldLayoutSystem="+oldLayoutSystem);
				}
				// True when no grid was being viewed, or when the grid's current layout system is
				// a different instance from the snapshot. Undo and redo reuse the value computed
				// here.
				this.changeLayoutSystem = (currentGridModel == null || currentLayoutSystem != oldLayoutSystem);
				recomputeGridViewPage();
			}

			@Override
			public void undo() {
				// GEF's CompoundCommand undoes its children in reverse order; the viewer is
				// refreshed afterwards.
				super.undo();
				recomputeGridViewPage();
			}

			@Override
			public void redo() {
				super.redo();
				recomputeGridViewPage();
			}
		};
		long deltaT0 = System.currentTimeMillis() - t0;
		List<IGenericPanelLike> convertedPages = Lists.newArrayList();
		try {
			//collect all pages and remember their current layout systems
			long t1 = System.currentTimeMillis();
			// Snapshot of each page's layout system taken before the new manager is set. It is
			// used to put back the pages the user declines to convert.
			Map<IGenericPanelLike, ILayoutSystem> oldLayoutSystems = Maps.newHashMap();
			Set<IMFElement> children = Sets.newHashSet();//to avoid duplicates
			// Candidates are the model itself, its top-level page (including a content page) and
			// its descendant pages, screens, toolbars, master containers and content module
			// definitions.
			children.add(model);
			IGenericPanelLike abstractPage = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(model);
			if(abstractPage!= null)children.add(abstractPage);
			children.addAll(model.selectElements(".//Page"));
			children.addAll(model.selectElements(".//Screen"));
			children.addAll(model.selectElements(".//Toolbar"));
			children.addAll(model.selectElements(".//MasterContainer"));
			children.addAll(model.selectElements(".//ContentModuleDefinition"));
			for(IMFElement child : children) {
				// A candidate counts only if it is panel-like and either passes one of the two
				// filters or is a content module definition, master container or screen.
				if(child instanceof IGenericPanelLike && 
						(PAGE_FILTER.evaluateModel(child, null) 
								|| CONTENT_PAGE_FILTER.evaluateModel(child, null) 
								|| (child instanceof IContentModuleDefinition)
								|| (child instanceof IMasterContainer)
								|| (child instanceof IScreen))) {
					IGenericPanelLike page = (IGenericPanelLike)child;
					oldLayoutSystems.put(page, LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page));				}
			}
			List<IGenericPanelLike> pages = Lists.newArrayList(oldLayoutSystems.keySet());
			long deltaT1 = System.currentTimeMillis() - t1;
			if(! pages.isEmpty()) {
				int pageCount = pages.size();
				// The count picks the plural. For example, 3 gives "on 3 pages?" and 1 gives "on 1
				// page?".
				if(! MessageDialog.openQuestion(parentShell, "Layout Manager", new StringBuilder("Are you sure you want to change the Layout Manager configuration on ").append(pageCount).append(" page").append((pageCount != 1 ? "s" : "")).append("?").toString())) {
					return command;
				}
			}
			//set model new layout manager...
			long t2 = System.currentTimeMillis();
			// Run immediately rather than through the stack, and added to the compound only if
			// executable, so that undoing the compound reverses it.
			SetLayoutManagerCommand setLayoutManagerCommand = new SetLayoutManagerCommand(model, newSystemName);
			if(setLayoutManagerCommand.canExecute()) {
				setLayoutManagerCommand.execute();
				command.add(setLayoutManagerCommand);
				changedElements.add(model);
			}
			// paramValues is null when the call comes from the combo listener.
			UpdateLayoutManagerParametersCommand updateLayoutManagerParametersCommand = new UpdateLayoutManagerParametersCommand(model, paramValues);
			if(updateLayoutManagerParametersCommand.canExecute()) {
				updateLayoutManagerParametersCommand.execute();
				command.add(updateLayoutManagerParametersCommand);
				changedElements.add(model);
			}
			// True only if the set command or the parameter command actually ran.
			boolean hasBeenChanged = (! command.isEmpty());
			//scan for pages to be converted
			List<IGenericPanelLike> convertedPagesAutomatically = Lists.newArrayList();
			List<IGenericPanelLike> pagesConvertableManually = Lists.newArrayList();
			Map<IGenericPanelLike, PageValidation> pages2problem = Maps.newHashMap();
			for(IGenericPanelLike page : pages) {
				if(!forceConversion && !hasBeenChanged)continue;
				// This first pass is unforced. It runs after the new manager is set, so each page
				// is validated against the system it now resolves to. READY pages get no command,
				// and manually convertible pages are set aside for the user.
				ConverterResult converterResult = getConverterCommand(page, false);
				if(converterResult == null)continue;
				if(converterResult.command != null) {
					// A converter command that cannot execute is dropped without notice.
					if (converterResult.command.canExecute()) {
						command.add(converterResult.command);
						convertedPages.add(page);
						convertedPagesAutomatically.add(page);
						changedElements.add(page);
					}
				} else if(converterResult.pageValidation.type == PageValidation.PageValidationType.CONVERTABLE_MANUALLY) {
					pagesConvertableManually.add(page);
					pages2problem.put(page, converterResult.pageValidation);
				}
			}
			long deltaT2 = System.currentTimeMillis() - t2;
			Collection<IGenericPanelLike> pagesToConvert = Sets.newHashSet();
			// Only with a shell can the user choose which manually convertible pages to force;
			// otherwise pagesToConvert stays empty.
			if(parentShell != null && ! pagesConvertableManually.isEmpty()) {
				int pagesCount = pagesConvertableManually.size();
				LayoutManagerConversionManuallyDialog dialog = 
						new LayoutManagerConversionManuallyDialog(
								parentShell, 
								"Layout Manager", 
								new StringBuilder(String.valueOf(pagesCount)).append(" page").append((pagesCount != 1 ? "s" : "")).append(" cannot be safely converted to the ").append(mgrName).append(" Layout Manager: you can force automatic conversion anyway by selecting them in the list below. Pages left out will need to be manually fixed and have conversion attempted again later.").toString(),
								pages2problem);
				dialog.open();
				pagesToConvert.addAll(dialog.getChosenPages());
			}
			long t3 = System.currentTimeMillis();
			List<IGenericPanelLike> failedPages = Lists.newArrayList();
			if (! pagesConvertableManually.isEmpty()) {
				for(IGenericPanelLike page : pagesConvertableManually) {
					if(pagesToConvert.contains(page)) {
						// The second pass forces conversion. A null result, a null command or a
						// command that cannot execute puts the page in the failure list.
						ConverterResult converterResult = getConverterCommand(page, true);
						if(converterResult != null && converterResult.command != null && converterResult.command.canExecute()) {
							command.add(converterResult.command);
							convertedPages.add(page);
							changedElements.add(page);
						} else {
							failedPages.add(page);
						}
					} else { //page not chosen for conversion: restore its old layout manager
						// Every page here came from the pages list, so it has a snapshot. The
						// attribute is rewritten only if the name differs. For example, a page
						// that was on X and now resolves to Y gets "X" written back.
						Preconditions.checkState(oldLayoutSystems.containsKey(page));
						ILayoutSystem currentLayoutSystem = oldLayoutSystems.get(page);
						Preconditions.checkNotNull(currentLayoutSystem);
						String newValue = currentLayoutSystem.getName();
						String oldValue = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page).getName();
						if(! oldValue.equals(newValue)) {
							SetAttributeCommand cmd = new SetAttributeCommand(page, "layout:layoutManager", newValue, "webml", null);
							if(cmd.canExecute()) {
								cmd.execute();
								command.add(cmd);
								changedElements.add(page);
							}
						}
					}
				}
			}
			long deltaT3 = System.currentTimeMillis() - t3;
			// Failed pages are reported only when confirmations are on. The outcome of the other
			// pages still goes onto the stack.
			if(parentShell != null && ! failedPages.isEmpty()) {
				int size  = failedPages.size();
				String msg = new StringBuilder("Panel conversion failed for ").append(size).append(" panel").append((size != 1 ? "s" : "")).toString();
				StringBuilder sb = new StringBuilder();
				for(IMFElement page : failedPages) {
					// Each line of the failure detail holds the element's type text, its label and
					// its id in brackets.
					sb.append(new StringBuilder(String.valueOf('\n')).append(WebMLElementLabelProvider.getGenericText(page.getPublicType())).append(" ").append(WebMLElementLabelProvider.INSTANCE.getText(page)).append(" [").append(page.valueOf("@id")).append("]").toString());
				}
				//the list of page labels is shown as the details of a wrapping exception
				Throwable cause = new RuntimeException(sb.toString());
				cause.setStackTrace(new StackTraceElement[0]); //in order to completely remove the stack trace!
				Throwable exc = new RuntimeException("", cause);
				exc.setStackTrace(new StackTraceElement[0]); //in order to completely remove the stack trace!
				ExceptionDialog.openException(Displays.getDisplay().getActiveShell(), "Failed", msg, exc, true, 4);
				
			}
			// Post-update runs once on the root for every element changed above, and it joins the
			// compound only if it performed operations.
			if(! changedElements.isEmpty()) {
				InvokePostUpdateCommand postUpdateCommand = new InvokePostUpdateCommand(
						model.getRootElement(), changedElements, 
						false, 
						false);
				postUpdateCommand.execute();
				if(postUpdateCommand.getOperationSize() > 0) {
					command.add(postUpdateCommand);
				}
			}
			long t4 = System.currentTimeMillis();
			// An empty compound becomes null and never reaches the stack. Otherwise the stack runs
			// the overridden execute, which only schedules the viewer refresh.
			if (command.isEmpty()) {
				command = null;
			} else if(cmdStack != null) {
				command.setLabel("Layout Manager");
				cmdStack.execute(command);
			}
			long l = System.currentTimeMillis() - t4;
			return command;
		} catch (Throwable exception) {
			// The error is logged, the compound built so far is put on the stack so that children
			// that have already run can be undone, and the method falls through to return it.
			Logs.logError(exception , exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			// The undo-command check keeps the compound from being pushed twice when the failure
			// happened after the stack had already executed it.
			if(command != null && ! command.isEmpty() && cmdStack != null && cmdStack.getUndoCommand() != command) {
				command.setLabel("Layout Manager");
				cmdStack.execute(command);
			}
		}finally {
			int convertedPageSize = convertedPages.size();
			if("".equals("xxx")) {
				if(parentShell != null && convertedPageSize > 0) {
					MessageDialog.openInformation(parentShell, "Layout Manager", new StringBuilder(String.valueOf(convertedPageSize)).append(" page").append((convertedPageSize != 1 ? "s" : "")).append(" have been converted to the ").append(mgrName).append(" Layout Manager.").toString());
				}
			}
		}
		// Reached only through the catch path, where it returns the compound as built so far.
		return command;
	}
	
	/**
	 * Returns a value only when the viewer shows a GrSys configuration whose root model is a grid.
	 * A null result makes the compound reset the input page instead of reopening a grid.
	 */
	private static final CurrentGridViewSelection getCurrentGridViewSelection(LayoutViewerEditorPart layoutViewerEditorPart) {
		AbstractViewPageConfiguration<?> currentConf = layoutViewerEditorPart.getCurrentConfiguration();
		if(currentConf instanceof GrSysViewPageConfiguration) {
			IMFElement currentGridRootModel = ((GrSysViewPageConfiguration)currentConf).getCurrentGridRootModel();
			if(currentGridRootModel instanceof IGrid) {
				IStructuredSelection sel = Selections.toStructuredSelection(layoutViewerEditorPart.getSelectionProvider().getSelection());
				return new CurrentGridViewSelection((IGrid)currentGridRootModel, sel);
			}
		}
		return null;
	}

	/**
	 * Immutable pair of the viewed grid and its selection, with equality and hash taken over both
	 * fields.
	 */
	private static final class CurrentGridViewSelection {
		private final IGrid grid;
		private final IStructuredSelection selection;
		
		private CurrentGridViewSelection(IGrid grid, IStructuredSelection selection) {
			this.grid= grid;
			this.selection= selection;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj instanceof CurrentGridViewSelection) {
				CurrentGridViewSelection other = (CurrentGridViewSelection)obj;
				if(Objects.equal(this.grid, other.grid) &&
						Objects.equal(this.selection, other.selection)) return true; else return false;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(this.grid, this.selection);
		}
	}
	
	/**
	 * First invalidates and recomputes the viewer. For a GrSys configuration with a grid, it then
	 * reopens that grid through UpGridAction so the grid is shown again after the change.
	 */
	static void recomputeGridViewPage(IGrid grid, IStructuredSelection sel, LayoutViewerEditorPart layoutViewerEditorPart) {
		layoutViewerEditorPart.forceInvalidAndRecompute();
		AbstractViewPageConfiguration<?> currentConf = layoutViewerEditorPart.getCurrentConfiguration();
		//reopen the grid so that its page is recomputed with the changed layout system
		if(currentConf instanceof GrSysViewPageConfiguration && grid != null) {
			UpGridAction.perform(grid, currentConf.getGraphEditor().getMultiEditor());
		}
	}
	
	/**
	 * The page validation is required to be non-null. The command is null when no conversion is
	 * needed or when a manual conversion was not forced.
	 */
	private static final class ConverterResult {
		public final PageValidation pageValidation;
		public final Command command;
		private ConverterResult(PageValidation pageValidation, Command command) {
			this.pageValidation = pageValidation;
			Preconditions.checkNotNull(pageValidation);
			this.command = command;
		}
	}
	
	/**
	 * Returns null when no UI layout system is registered under the name of the page's current
	 * system. A READY page, or a manually convertible page without forcing, gets a result with no
	 * command. Otherwise the UI layout system's convert is asked, and a null command is logged as
	 * a warning but still returned with its validation.
	 */
	private static ConverterResult getConverterCommand(IGenericPanelLike currentPage, boolean canBeAutomaticallyConverted) {
		String currentLayoutSystemName = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(currentPage).getName();
		IUILayoutSystem<?> uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(currentLayoutSystemName);
		if (currentPage != null && uiLayoutSystem != null) {
			PageValidation pageValidation = uiLayoutSystem.getLayoutSystem().getPageValidation(new GridHelper(currentPage), false);
			Preconditions.checkNotNull(pageValidation);
			if(pageValidation.type == PageValidation.PageValidationType.READY)return new ConverterResult(pageValidation, null); //ready page! no need for conversion
			if(! canBeAutomaticallyConverted && pageValidation.type == PageValidation.PageValidationType.CONVERTABLE_MANUALLY) //conversion impossible unless forced!
				return new ConverterResult(pageValidation, null);
			Command conveterCommand = uiLayoutSystem.convert(currentPage, canBeAutomaticallyConverted);
			if (conveterCommand == null) {
				Exception exc = new Exception("Cannot convert!");
				Logs.logWarning(exc, exc.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			return new ConverterResult(pageValidation,conveterCommand);
		}
		return null;
	}

}
