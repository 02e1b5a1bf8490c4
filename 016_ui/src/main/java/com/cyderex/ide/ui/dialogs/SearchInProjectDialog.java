/*
 * Shows a six-tab dialog (Model, Components, Events, Validation Rules, Styles, Files) and turns
 * what the user picks into one search query that runs in the background in the search result view.
 * A double-click in a tree launches a query at once and closes the dialog. OK launches one through
 * computeResult, which finds the active tab by comparing tab item identity. Every query is scoped
 * to the first entry of projectScope, which holds only the web project's workspace project. Two
 * tabs prepare data up front: the Styles tab shows a waiting card until its content provider
 * reports done, and the Files tab is built from a map of file path to elements that
 * searchReferencedFiles fills.
 */
package com.cyderex.ide.ui.dialogs;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.search.ComponentSearchQuery;
import com.cyderex.ide.ui.search.EventSearchQuery;
import com.cyderex.ide.ui.search.FilesSearchQuery;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.StyleSearchQuery;
import com.cyderex.ide.ui.search.ValidationRuleSearchQuery;
import com.cyderex.ide.ui.search.CydeRexSearchComposite;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider.ISearchStylesListener;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider.SearchDoneEvent;
import com.cyderex.ide.ui.viewers.SearchStylesLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.Explorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * computeResult does not record a selection result; it starts a search query directly, and
 * okPressed closes the dialog afterwards.
 */
public class SearchInProjectDialog extends SelectionStatusDialog {
  /**
   * Dialog settings key holding the state of the Styles tab check box. It is read when that tab is
   * built and written each time the box is toggled.
   */
  private static final String INCLUDE_INHERITED_STYLE_VALUES = "INCLUDE_INHERITED_STYLE_VALUES";

  private final IWebProject webProject;

  /**
   * Workspace project holding the web project's file; it is the one element of projectScope and
   * also selects the components type and style nature.
   */
  private final IProject project;

  /**
   * Null when WRContext yields no explorer; in that case the Styles tab gets no
   * SearchStylesContentProvider.
   */
  private final AbstractLayoutModelExplorer<?> layoutUtils;

  /**
   * Stays null when layoutUtils is null, so the check box listener tests it before use.
   */
  private SearchStylesContentProvider searchStylesContentProvider;

  /**
   * Switches between two cards: index 0 is the waiting text and index 1 is the panel with the
   * check box and styles tree.
   */
  private StackLayoutHelper searchStylesStackLayoutHelper;

  private TreeViewer componentsViewer;

  private TreeViewer eventsViewer;

  private TreeViewer validationRulesViewer;

  private TreeViewer stylesViewer;

  private Button useInheritedValuesButton;

  private TreeViewer filesViewer;

  /**
   * Maps each referenced file path (the raw attribute value) to the model elements that reference
   * it. It is built once when the Files tab is created and read by its double-click handler and by
   * computeResult.
   */
  private Map<String, Set<IMFElement>> filesMap;

  private TabFolder tabFolder;

  /**
   * Single-element array; every query reads element 0, and the search page adapter returns the
   * whole array as the search scope.
   */
  private IProject[] projectScope;

  /**
   * Handed to the search pattern data in computeResult before the tab branch, so it is set
   * whichever tab is active.
   */
  private IWebMLElement selection;

  private final CydeRexSearchComposite fSearchComposite;

  private final IDialogSettings fSettings;

  /**
   * Style project nature supported by the project, passed to the styles content provider as a
   * filter.
   */
  private final String fStyleNatureIdFilter;

  /**
   * Kept so computeResult can tell which tab is selected by reference equality; tab indices are
   * not used for that.
   */
  private TabItem fModelTabItem;

  private TabItem fComponentTabItem;

  private TabItem fEventTabItem;

  private TabItem fValidationRuleTabItem;

  private TabItem fStyleTabItem;

  private TabItem fFileTabItem;

  /**
   * The order of steps matters: the explorer, project and search composite must exist before
   * createDialogArea builds the tabs, because createModelSearchTab and every query use them.
   */
  public SearchInProjectDialog(IWebProject webProject, IWebMLElement selection,
      Shell parent) {
    super(parent);

    setTitle("Search in Project");

    // Makes the dialog resizable; its size and position go to the section returned by
    // getDialogBoundsSettings.
    setShellStyle(getShellStyle() | SWT.RESIZE);

    this.webProject = webProject;

    Explorer explorer = new WRContext(this.webProject).getExplorer();
    // A null explorer leaves layoutUtils null, which later turns off styles content.
    layoutUtils = explorer != null ? explorer.layoutModel() : null;

    this.selection = selection;

    // Requires getFile to return a file for the web project; project is derived from it here and
    // again in the warning panel and the file icons.
    project = MFPlugin.getDefault().getFile(webProject).getProject();

    this.fStyleNatureIdFilter = CydeRexNatures.getSupportedStyleProjectNature(project);
    this.projectScope = new IProject[] {project};

    // Adapter that lets the search composite read the scope and the live tab index. getSelectedTab
    // dereferences tabFolder, so it works only after createSelectionComponent has created the
    // folder.
    CydeRexSearchComposite.ICydeRexSearchPage wrSearchPage = new CydeRexSearchComposite.ICydeRexSearchPage() {

      @Override
      public ISearchPageContainer getContainer() {
        return null;
      }

      @Override
      public IProject[] getSearchScope() {
        return projectScope;
      }

      @Override
      public int getSelectedTab() {
        return tabFolder.getSelectionIndex();
      }

    };

    fSearchComposite = new CydeRexSearchComposite(SearchInProjectDialog.class.getName(),
        wrSearchPage, true);

    // Separate settings section keyed by this class name; it holds only the inherited-templates
    // flag in this class.
    fSettings = WRUIPlugin.getDefault().retrieveDialogSettings(SearchInProjectDialog.class.getName());
  }

  @Override
  protected IDialogSettings getDialogBoundsSettings() {
    // Bounds go under their own key, here "DialogBounds_SearchInProjectDialog", so they are kept
    // apart from the search options section.
    return WRUIPlugin.getDefault().retrieveDialogSettings(
        "DialogBounds_" + getClass().getSimpleName());
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite)super.createDialogArea(parent);
    // The tab area fills the dialog area in both directions.
    Composite selComponent = createSelectionComponent(area);

    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);

    return area;
  }

  /**
   * Tabs are appended at getItemCount, so creation order fixes their indices: Model 0, Components
   * 1, Events 2, Validation Rules 3, Styles 4, Files 5.
   */
  private Composite createSelectionComponent(Composite parent) {
    Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    composite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;
    // Minimum height of 20 character rows in the dialog font.
    gd.heightHint = convertHeightInCharsToPixels(20);
    composite.setLayoutData(gd);

    tabFolder = new TabFolder(composite, SWT.NONE);
    tabFolder.setLayoutData(gd);

    fModelTabItem = createModelSearchTab(tabFolder);
    fComponentTabItem = createComponentSearchTab(tabFolder);
    fEventTabItem = createEventSearchTab(tabFolder);
    fValidationRuleTabItem = createValidationRuleSearchTab(tabFolder);
    fStyleTabItem = createStyleSearchTab(tabFolder);
    fFileTabItem = createFileSearchTab(tabFolder);
    // Runs after all six tabs exist, so a stored index from 0 to 5 maps to a real tab.
    tabFolder.setSelection(fSearchComposite.getSelectedTab());

    // Help context id is the plugin prefix plus the simple class name, giving
    // "com.cyderex.ide.ui.SearchInProjectDialog".
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."
        + getClass().getSimpleName());
    return composite;

  }

  /**
   * The Model tab's content comes entirely from the search composite; its query is built from the
   * composite's pattern data in computeResult.
   */
  private TabItem createModelSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Model");
    tabItem.setImage(WebMLImages.WEB_MODEL.get());
    Composite comp = fSearchComposite.createComposite(tabFolder);

    tabItem.setControl(comp);

    // Puts keyboard focus in the search string field of the composite just created.
    fSearchComposite.setSearchStringFocus();

    return tabItem;
  }

  /**
   * Adds a warning row (icon plus read-only text naming the project) only when the project is
   * non-null, accessible and has none of the four listed natures. Otherwise it adds nothing.
   */
  private static final void addEnterpriseProjectWarningPanelWhenRequired(Composite panel,
      IWebProject webProject) {
    IProject project = MFPlugin.getDefault().getFile(webProject).getProject();

    if (null != project && project.isAccessible()
        && !ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")
        && !ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
        && !ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")
        && !ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
      Composite warningPanel = new Composite(panel, SWT.NONE);
      warningPanel.setFont(warningPanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(
          warningPanel);
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(5, 0).margins(
          0, 0).applyTo(warningPanel);

      Label iconLabel = new Label(warningPanel, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(
          iconLabel);
      iconLabel.setImage(CommonImage.WARNING.get());

      Text text = new Text(warningPanel, SWT.NONE);
      // A read-only Text with the panel's background looks like a label, but its message can still
      // be selected.
      text.setBackground(warningPanel.getBackground());
      text.setEditable(false);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(
          text);
      text.setText("Search will be limited to the " + project.getName() + " sub-project");
    }
  }

  /**
   * Lists component types for the project's supported components type. A double-click on a
   * component type searches that type; on a unit project it searches all of that project's top
   * plugin types that are component types.
   */
  private TabItem createComponentSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Components");
    tabItem.setImage(ComponentsImages.COMPONENTS.get());

    Composite panel = new Composite(tabFolder, SWT.NONE);
    panel.setBackground(panel.getParent().getBackground());
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        panel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(panel);

    ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
    // getSupportedType may return null; then there is no plugin model and the viewer gets a plain
    // placeholder input.
    IPluginModel pluginModel = componentsProjectType != null
        ? UnitsPlugin.getUnitModel(componentsProjectType)
        : null;

    componentsViewer = new TreeViewer(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        componentsViewer.getControl());
    componentsViewer.setContentProvider(new SearchComponentsContentProvider(
        webProject, componentsProjectType));
    componentsViewer.setLabelProvider(new PluginElementsLabelProvider());
    // A placeholder Object keeps the viewer input non-null when no plugin model exists; the
    // content provider decides what, if anything, appears.
    componentsViewer.setInput(pluginModel != null ? pluginModel : new Object());
    componentsViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (!(event.getSelection() instanceof IStructuredSelection)) {
          return;
        }
        // Only the first selected element is used on double-click; computeResult handles
        // multi-selection.
        Object sel = ((IStructuredSelection)event.getSelection()).getFirstElement();
        List<IComponentType> selection = Lists.newArrayList();
        if (sel instanceof IComponentType) {
          selection.add((IComponentType)sel);
        } else if (sel instanceof IUnitProject) {
          for (ITopPluginType<?, ?, ?> type : ((IUnitProject)sel).getTopPluginTypes()) {
            if (type instanceof IComponentType) {
              selection.add((IComponentType)type);
            }
          }
        }
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        ComponentSearchQuery query = new ComponentSearchQuery(selection,
            projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        // Closing right after the query launch keeps OK's computeResult from running a second
        // search.
        close();
      }
    });

    addEnterpriseProjectWarningPanelWhenRequired(panel, webProject);

    tabItem.setControl(panel);

    return tabItem;
  }

  /**
   * Same structure as the Components tab, except only IEventType entries are collected and an
   * EventSearchQuery is run.
   */
  private TabItem createEventSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Events");
    tabItem.setImage(WebMLImages.EVENTS.get());

    Composite panel = new Composite(tabFolder, SWT.NONE);
    panel.setBackground(panel.getParent().getBackground());
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        panel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(panel);

    ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
    IPluginModel pluginModel = componentsProjectType != null
        ? UnitsPlugin.getUnitModel(componentsProjectType)
        : null;

    eventsViewer = new TreeViewer(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        eventsViewer.getControl());
    eventsViewer.setContentProvider(new SearchEventsContentProvider(webProject,
        componentsProjectType));
    eventsViewer.setLabelProvider(new PluginElementsLabelProvider());
    eventsViewer.setInput(pluginModel != null ? pluginModel : new Object());
    eventsViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (!(event.getSelection() instanceof IStructuredSelection)) {
          return;
        }
        Object sel = ((IStructuredSelection)event.getSelection()).getFirstElement();
        List<IEventType> selection = Lists.newArrayList();
        if (sel instanceof IEventType) {
          selection.add((IEventType)sel);
        } else if (sel instanceof IUnitProject) {
          for (ITopPluginType<?, ?, ?> type : ((IUnitProject)sel).getTopPluginTypes()) {
            if (type instanceof IEventType) {
              selection.add((IEventType)type);
            }
          }
        }
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        EventSearchQuery query = new EventSearchQuery(selection, projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        close();
      }
    });

    addEnterpriseProjectWarningPanelWhenRequired(panel, webProject);

    tabItem.setControl(panel);

    return tabItem;
  }

  /**
   * Two-level tree of components projects and their validation rules, limited to rules referenced
   * from this project.
   */
  private TabItem createValidationRuleSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Validation Rules");
    tabItem.setImage(ValidationImage.VALIDATION_RULE.get());

    Composite panel = new Composite(tabFolder, SWT.NONE);
    panel.setBackground(panel.getParent().getBackground());
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        panel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(panel);

    validationRulesViewer = new TreeViewer(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        validationRulesViewer.getControl());
    validationRulesViewer.setContentProvider(new ValidationRulesContentProvider(
        webProject, project));
    validationRulesViewer.setLabelProvider(ValidationRulesLabelProvider.INSTANCE);
    // The root input is the ComponentsCore singleton, which is the element the content provider
    // recognizes for the top level.
    validationRulesViewer.setInput(ComponentsCore.getDefault());
    validationRulesViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        // Selections.getFirstElement is used instead of a cast, so non-structured selections need
        // no separate check here.
        Object sel = Selections.getFirstElement(event.getSelection());
        List<IValidationRule> validationRules = Lists.newArrayList();
        if (sel instanceof IComponentsProject) {
          Iterables.addAll(validationRules, ((IComponentsProject)sel).getValidationRules());
        } else if (sel instanceof IValidationRule) {
          validationRules.add((IValidationRule)sel);
        }
        // Unlike the Components and Events tabs, an empty rule list (for example a double-click on
        // an unrecognized node) returns without searching or closing.
        if (validationRules.isEmpty()) {
          return;
        }
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        ValidationRuleSearchQuery query = new ValidationRuleSearchQuery(validationRules,
            projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        close();
      }
    });

    addEnterpriseProjectWarningPanelWhenRequired(panel, webProject);

    tabItem.setControl(panel);

    return tabItem;
  }

  /**
   * Builds a two-card stack: a waiting message while the styles search runs, then the check box
   * and styles tree. The order cards are added in fixes card indices 0 and 1.
   */
  private TabItem createStyleSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Styles");
    tabItem.setImage(StylesImages.get(StylesImages.Key.STYLE));

    Composite stylePanel = new Composite(tabFolder, SWT.NONE);
    stylePanel.setFont(stylePanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(
        stylePanel);

    List<Composite> cards = Lists.newArrayList();

    Composite waitingPanel = new Composite(stylePanel, SWT.NONE);
    waitingPanel.setBackground(waitingPanel.getParent().getBackground());
    waitingPanel.setFont(waitingPanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(
        waitingPanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).applyTo(
        waitingPanel);
    cards.add(waitingPanel);
    Text waitingText = new Text(waitingPanel, SWT.BORDER);
    waitingText.setText("Searching used layout styles ...");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(
        waitingText);

    Composite internalStylePanel = new Composite(stylePanel, SWT.NONE);
    internalStylePanel.setBackground(internalStylePanel.getParent().getBackground());
    internalStylePanel.setFont(internalStylePanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        internalStylePanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(
        internalStylePanel);
    cards.add(internalStylePanel);

    useInheritedValuesButton = new Button(internalStylePanel, SWT.CHECK);
    useInheritedValuesButton.setText("Include inherited templates");
    useInheritedValuesButton.setToolTipText(useInheritedValuesButton.getText());
    // Initial state comes from the settings section; getBoolean yields false when the key has
    // never been stored.
    useInheritedValuesButton.setSelection(fSettings.getBoolean(INCLUDE_INHERITED_STYLE_VALUES));
    useInheritedValuesButton.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Each toggle is persisted at once, and when a provider exists it refilters through
        // setInheritedFlag followed by a viewer refresh.
        boolean flag = useInheritedValuesButton.getSelection();
        fSettings.put(INCLUDE_INHERITED_STYLE_VALUES, flag);
        if (searchStylesContentProvider != null) {
          searchStylesContentProvider.setInheritedFlag(flag);
          stylesViewer.refresh();
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // Default selection (for example Enter on the check box) behaves like a normal toggle.
        widgetSelected(e);
      }

    });
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(
        useInheritedValuesButton);

    stylesViewer = new TreeViewer(internalStylePanel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL
        | SWT.H_SCROLL);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        stylesViewer.getControl());

    if (layoutUtils != null) {
      // The initial inherited flag is the restored check box state, so the first tree already
      // matches the stored setting.
      searchStylesContentProvider = new SearchStylesContentProvider(
          webProject, layoutUtils, useInheritedValuesButton.getSelection(), true, fStyleNatureIdFilter);
      searchStylesContentProvider.addSearchStylesListener(new ISearchStylesListener() {

        @Override
        public void searchDone(SearchDoneEvent event) {
          // The listener is triggered by the provider's own search and may run off the UI thread,
          // which is why searchStylesDone posts its work with asyncExec.
          searchStylesDone();
        }
      });
      stylesViewer.setContentProvider(searchStylesContentProvider);
    }
    // The label provider is given the projects referenced from the web project's root element.
    stylesViewer.setLabelProvider(new SearchStylesLabelProvider(MFPlugin.getDefault().getReferencedProjects(
        webProject.getRootElement())));
    stylesViewer.setComparator(new ViewerComparator() {

      // Group nodes sort by their own category first; all other elements use the default category
      // of the comparator.
      public int category(Object element) {
        if (element instanceof ElementLayoutGroupNode) {
          return ((ElementLayoutGroupNode)element).getCategory();
        }
        return super.category(element);
      }
    });
    stylesViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        // A null query (empty selection) leaves the dialog open.
        StyleSearchQuery query = buildStyleSearchQuery();
        if (query == null) {
          return;
        }
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        NewSearchUI.runQueryInBackground(query, view);
        close();

      }

    });

    searchStylesStackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
    // Starts on the waiting card; turnCard(1) later shows the tree.
    searchStylesStackLayoutHelper.turnCard(0);
    // Covers a provider that already reports isDone when the tab is built, so the tree is shown
    // without waiting for a listener call.
    if (searchStylesContentProvider != null && searchStylesContentProvider.isDone()) {
      searchStylesDone();
    }

    // The warning row goes inside the tree card, so it is hidden while the waiting card shows.
    addEnterpriseProjectWarningPanelWhenRequired(internalStylePanel, webProject);

    tabItem.setControl(stylePanel);
    return tabItem;
  }

  /**
   * Switches the Styles tab to its results on the UI thread. The disposal check skips the update
   * if the dialog closed before the posted runnable ran, and any throwable is logged rather than
   * allowed to escape the event loop.
   */
  private void searchStylesDone() {
    Displays.getDisplay().asyncExec(new Runnable() {

      @Override
      public void run() {
        try {
          final Control ctrl = stylesViewer.getControl();
          if (ctrl.isDisposed()) {
            return;
          }
          // Input is set only now, after the search finished, so the tree is populated from
          // completed results.
          stylesViewer.setInput(StylesPlugin.getStyleModel());
          stylesViewer.refresh();
          searchStylesStackLayoutHelper.turnCard(1);
        } catch (Throwable exception) {
          Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
      }
    });

  }

  /**
   * Collects referenced files synchronously while the tab is built, sorts their paths
   * alphabetically, and shows them as a flat tree. A double-click searches the elements that
   * reference the clicked path.
   */
  private TabItem createFileSearchTab(TabFolder tabFolder) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    tabItem.setText("Files");
    tabItem.setImage(ComponentsImages.FILE_TYPE.get());

    Composite panel = new Composite(tabFolder, SWT.NONE);
    panel.setBackground(panel.getParent().getBackground());
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        panel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(panel);

    filesMap = Maps.newHashMap();
    ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
    // Referenced projects of the web project supply the file-type properties that
    // searchReferencedFiles scans.
    searchReferencedFiles(webProject, filesMap, componentsProjectType,
        MFPlugin.getDefault().getReferencedProjects(webProject));

    // Example: keys "b/x.js" and "a.css" are shown as "a.css", then "b/x.js".
    List<String> files = new ArrayList<String>(filesMap.keySet());
    Collections.sort(files);

    filesViewer = new TreeViewer(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(
        filesViewer.getControl());
    // The same list instance is passed to the provider and as input, because the provider
    // recognizes the root by identity.
    filesViewer.setContentProvider(new FilesTreeContentProvider(files));
    filesViewer.setLabelProvider(new FileLabelProvider());
    filesViewer.setInput(files);
    filesViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (!(event.getSelection() instanceof IStructuredSelection)) {
          return;
        }
        Object sel = ((IStructuredSelection)event.getSelection()).getFirstElement();
        if (!(sel instanceof String)) {
          return;
        }
        String file = (String)sel;
        Set<IMFElement> elements = filesMap.get(file);
        // Paths with no recorded elements start no search and leave the dialog open.
        if (elements == null || elements.isEmpty()) {
          return;
        }
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        FilesSearchQuery query = new FilesSearchQuery(Collections.singleton(file),
            elements, projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        close();
      }
    });

    addEnterpriseProjectWarningPanelWhenRequired(panel, webProject);

    tabItem.setControl(panel);

    return tabItem;
  }

  /**
   * Adds entries to the caller's map without clearing it, and throws NullPointerException for a
   * null map. Holders come from UnitHelper for FILE-type properties across referenced projects.
   * For each property with a non-blank attributeName, every element with the holder's qualified
   * name contributes its non-blank attribute value as a key. Example: attributeName "template" and
   * an element with template="page.vm" add that element under "page.vm". Sets keep each element
   * once per path, and one element can appear under several paths.
   */
  public static void searchReferencedFiles(IMFRootElement rootElement,
      Map<String, Set<IMFElement>> fileToElementsMap,
      ComponentsProjectType componentsProjectType, IProject[] referencedProjects) {
    checkNotNull(fileToElementsMap);

    Map<IPluginPropertyHolder<?, ?, ?>, Collection<IPluginProperty<?>>> fileComponentProperties = UnitHelper.getUnitProperyHoldersByPropertyType(
        IComponentProperty.Type.FILE, referencedProjects, componentsProjectType);
    for (Entry<IPluginPropertyHolder<?, ?, ?>, Collection<IPluginProperty<?>>> entry : fileComponentProperties.entrySet()) {
      IPluginPropertyHolder<?, ?, ?> filePropHolder = entry.getKey();
      String tag = UnitHelper.getQualifiedName(filePropHolder);
      for (IPluginProperty<?> fileProp : entry.getValue()) {
        String attrName = fileProp.get("attributeName");
        if (StringUtils.isBlank(attrName)) {
          continue;
        }
        for (IMFElement element : rootElement.getElementsByQualifiedName(tag)) {
          // valueOf with "@" + name reads the attribute; blank or missing values are skipped, so
          // empty paths never become keys.
          String value = element.valueOf("@" + attrName);
          if (StringUtils.isBlank(value)) {
            continue;
          }
          Set<IMFElement> values = fileToElementsMap.get(value);
          if (values == null) {
            // The assignment inside put creates the set and keeps a reference to it in one step,
            // so the add below targets the stored set.
            fileToElementsMap.put(value, values = Sets.newHashSet());
          }
          values.add(element);
        }
      }
    }
    // Condition expressions are handled apart from plugin properties: their scriptFile attribute
    // is a file reference no matter which components type applies.
    for (IMFElement element : rootElement.getElementsByQualifiedName("ConditionExpression")) {
      String value = element.valueOf("@scriptFile");
      if (StringUtils.isBlank(value)) {
        continue;
      }
      Set<IMFElement> values = fileToElementsMap.get(value);
      if (values == null) {
        fileToElementsMap.put(value, values = Sets.newHashSet());
      }
      values.add(element);
    }
  }

  /**
   * Per-element counterpart of searchReferencedFiles, using a property map that the caller has
   * already computed. It returns null when a ConditionExpression has a blank scriptFile or when
   * the element's holder has no file properties. Otherwise it returns a set that is empty if every
   * attribute is blank. Example: scriptFile="check.js" gives one entry ("scriptFile", "check.js").
   */
  public static Collection<ReferencedFiles> getReferencedFiles(IMFElement element,
      Map<IPluginPropertyHolder<?, ?, ?>, Collection<IPluginProperty<?>>> fileComponentProperties,
      ComponentsProjectType componentsProjectType) {
    String qualifiedName = element.getQualifiedName();
    if ("ConditionExpression".equals(qualifiedName)) {
      String value = element.valueOf("@scriptFile");
      if (StringUtils.isBlank(value)) {
        return null;
      }
      return Sets.newHashSet(new ReferencedFiles("scriptFile", value));
    }
    // The element's holder is looked up and used as the key into the caller's property map; a
    // holder absent from the map yields null.
    IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getPluginPropertyHolder(
        element, componentsProjectType);
    Collection<IPluginProperty<?>> properties = fileComponentProperties.get(propertyHolder);
    if (properties == null || properties.isEmpty()) {
      return null;
    }
    Collection<ReferencedFiles> result = Sets.newHashSet();
    for (IPluginProperty<?> fileProp : properties) {
      String attrName = fileProp.get("attributeName");
      if (StringUtils.isBlank(attrName)) {
        continue;
      }
      String value = element.valueOf("@" + attrName);
      if (StringUtils.isBlank(value)) {
        continue;
      }
      result.add(new ReferencedFiles(attrName, value));
    }
    return result;
  }

  /**
   * Immutable pair of attribute name (the constructor puts the attribute name, such as
   * "scriptFile", into attributeValue) and the referenced path. Both are non-null, enforced with
   * checkNotNull.
   */
  public static final class ReferencedFiles {

    public final String attributeValue;

    public final String value;

    private ReferencedFiles(String attributeValue, String value) {
      this.attributeValue = checkNotNull(attributeValue);
      this.value = checkNotNull(value);
    }

    /**
     * Value equality on both fields lets HashSet in getReferencedFiles collapse identical pairs.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof ReferencedFiles) {
        ReferencedFiles other = (ReferencedFiles)obj;
        if (Objects.equal(attributeValue, other.attributeValue)
            && Objects.equal(value, other.value)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Combines the same two fields used by equals, keeping hash-based sets consistent.
      return Objects.hashCode(attributeValue, value);
    }

  }

  /**
   * Icons for Files entries. A path is resolved under the project's WebContent folder, and if that
   * file is accessible the workbench icon for its type is used; otherwise the generic file type
   * image is shown. Text comes from toString via the base LabelProvider.
   */
  private final class FileLabelProvider extends LabelProvider {

    /**
     * Owned by this provider and released in dispose.
     */
    private ILabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();

    @Override
    public Image getImage(Object element) {
      IProject wsProject = MFPlugin.getDefault().getFile(webProject).getProject();
      IFile file = wsProject.getFile(new Path("WebContent/"
          + element.toString()));
      if (file.isAccessible()) {
        return workbenchLabelProvider.getImage(file);
      }
      return ComponentsImages.FILE_TYPE.get();
    }

    @Override
    public void dispose() {
      workbenchLabelProvider.dispose();
      super.dispose();
    }

  }

  /**
   * Flat content for the files tree; the root is recognized only by identity with the list it was
   * built from.
   */
  private static final class FilesTreeContentProvider implements ITreeContentProvider {

    private final List<String> files;

    public FilesTreeContentProvider(List<String> files) {
      this.files = files;
    }

    public Object[] getChildren(Object parentElement) {
      if (parentElement == files) {
        // Returns path strings as the tree's only level; any other parent, such as a path string,
        // gets null.
        return files.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
      }
      return null;
    }

    public Object getParent(Object element) {
      // Every element reports the list as parent, which matches the single-level shape.
      return files;
    }

    public boolean hasChildren(Object element) {
      if (element == files && !files.isEmpty()) {
        return true;
      }
      return false;
    }

    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public void dispose() {}

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
  }

  /**
   * Computes the referenced rules once in the constructor, then derives the set of their owning
   * components projects for the top level.
   */
  private static final class ValidationRulesContentProvider extends
      AbstractTreeContentProvider {

    private Set<IComponentsProject> componentProjects;

    private Set<IValidationRule> projectValidationRules;

    public ValidationRulesContentProvider(IWebProject webProject, IProject project) {
      projectValidationRules = VRuleHelper.getReferencedValidationRules(
          webProject, project);
      componentProjects = Sets.newHashSet();
      for (IValidationRule validationRule : projectValidationRules) {
        componentProjects.add(validationRule.getProject());
      }
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof ComponentsCore) {
        return Iterables.toArray(componentProjects, Object.class);
      }
      if (parentElement instanceof IComponentsProject) {
        // A copy of the project's rules is made before retainAll, so the project's own collection
        // is not changed. Example: project rules {A, B, C} with referenced {A, C} show A and C.
        Set<IValidationRule> compValidationRules = Sets.newHashSet(((IComponentsProject)parentElement).getValidationRules());
        compValidationRules.retainAll(projectValidationRules);
        return Iterables.toArray(compValidationRules, Object.class);

      }
      // Rules themselves and any other element have no children.
      return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
      // No parent mapping is kept, so getParent answers null for every element.
      return null;
    }

  }

  /**
   * Shared stateless instance. When another rule in the same components project has the same base
   * label, a suffix says whether the rule is on a property or an object.
   */
  private static final class ValidationRulesLabelProvider extends BasicLabelProvider {

    private static final ILabelProvider INSTANCE = new ValidationRulesLabelProvider();

    public String getText(Object element) {
      if (element instanceof IValidationRule) {
        IValidationRule validationRule = (IValidationRule)element;
        // Example: two rules both labeled "Required", one of single-property type, show as
        // "Required - on property" and "Required - on object".
        if (hasSiblingWithSameLabel(validationRule)) {
          boolean isForSingleProperty = IValidationRule.Type.Value.SINGLE_PROPERTY.get().equals(
              validationRule.getType());
          return ComponentsViewers.LABEL_PROVIDER.getText(element) + " - on "
              + (isForSingleProperty ? "property" : "object");
        }
      }
      return ComponentsViewers.LABEL_PROVIDER.getText(element);
    }

    private boolean hasSiblingWithSameLabel(IValidationRule validationRule) {
      IComponentsProject project = validationRule.getProject();
      // Compares against all rules of the components project, including ones filtered out of the
      // tree, and uses reference inequality to skip the rule itself.
      for (IValidationRule other : project.getValidationRules()) {
        if (validationRule == other) {
          continue;
        }
        String label1 = ComponentsViewers.LABEL_PROVIDER.getText(validationRule);
        String label2 = ComponentsViewers.LABEL_PROVIDER.getText(other);

        if (label1.equals(label2)) {
          return true;
        }
      }
      return false;
    }

    public Image getImage(Object element) {
      return ComponentsViewers.LABEL_PROVIDER.getImage(element);
    }

  }

  /**
   * Builds the query for the active tab and launches it. Tabs with an empty selection return
   * early, which also skips storeSettings, although okPressed still closes the dialog. checkState
   * requires exactly one selected tab item, and a tab matching none of the six branches throws
   * RuntimeException.
   */
  @Override
  protected void computeResult() {
    ISearchQuery query = null;
    SearchPatternData searchPatternData = fSearchComposite.getSearchPatternData();

    searchPatternData.setSelectedElement(selection);
    TabItem[] selectedTabItems = tabFolder.getSelection();
    checkState(selectedTabItems != null && selectedTabItems.length == 1);
    if (fModelTabItem == selectedTabItems[0]) {
      query = new SearchQuery(searchPatternData);
    } else if (fComponentTabItem == selectedTabItems[0]) {
      IStructuredSelection viewerSelection = (IStructuredSelection)componentsViewer.getSelection();
      if (viewerSelection.size() <= 0) {
        return;
      }
      List<IComponentType> selection = Lists.newArrayList();
      // Unlike the double-click handlers, every selected element is expanded, so several types and
      // unit projects can be combined into one query.
      for (Object sel : viewerSelection.toArray()) {
        if (sel instanceof IComponentType) {
          selection.add((IComponentType)sel);
        } else if (sel instanceof IUnitProject) {
          for (ITopPluginType<?, ?, ?> type : ((IUnitProject)sel).getTopPluginTypes()) {
            if (type instanceof IComponentType) {
              selection.add((IComponentType)type);
            }
          }
        }
      }
      query = new ComponentSearchQuery(selection, projectScope[0]);
    } else if (fEventTabItem == selectedTabItems[0]) {
      IStructuredSelection viewerSelection = (IStructuredSelection)eventsViewer.getSelection();
      if (viewerSelection.size() <= 0) {
        return;
      }
      List<IEventType> selection = Lists.newArrayList();
      for (Object sel : viewerSelection.toArray()) {
        if (sel instanceof IEventType) {
          selection.add((IEventType)sel);
        } else if (sel instanceof IUnitProject) {
          for (ITopPluginType<?, ?, ?> type : ((IUnitProject)sel).getTopPluginTypes()) {
            if (type instanceof IEventType) {
              selection.add((IEventType)type);
            }
          }
        }
      }
      query = new EventSearchQuery(selection, projectScope[0]);
    } else if (fValidationRuleTabItem == selectedTabItems[0]) {
      // Selections.toStructuredSelection is used because the viewer's selection is not cast here
      // as in the other tabs.
      IStructuredSelection viewerSelection = Selections.toStructuredSelection(validationRulesViewer.getSelection());
      if (viewerSelection.size() <= 0) {
        return;
      }
      List<IValidationRule> validationRules = Lists.newArrayList();
      for (Object sel : viewerSelection.toArray()) {
        if (sel instanceof IComponentsProject) {
          Iterables.addAll(validationRules, ((IComponentsProject)sel).getValidationRules());
        } else if (sel instanceof IValidationRule) {
          validationRules.add((IValidationRule)sel);
        }
      }
      query = new ValidationRuleSearchQuery(validationRules, projectScope[0]);
    } else if (fStyleTabItem == selectedTabItems[0]) {
      query = buildStyleSearchQuery();
      if (query == null) {
        return;
      }
    } else if (fFileTabItem == selectedTabItems[0]) {
      IStructuredSelection viewerSelection = (IStructuredSelection)filesViewer.getSelection();
      if (viewerSelection.size() <= 0) {
        return;
      }
      Set<String> files = new HashSet<String>();
      Set<IMFElement> set = new HashSet<IMFElement>();
      for (Object sel : viewerSelection.toArray()) {
        // Selected paths that are missing from filesMap are left out of both the path set and the
        // element set.
        if (sel instanceof String) {
          String file = (String)sel;
          Set<IMFElement> elements = filesMap.get(file);
          if (elements != null) {
            set.addAll(elements);
            files.add(file);
          }
        }
      }
      query = new FilesSearchQuery(files, set, projectScope[0]);
    } else {
      throw new RuntimeException();
    }

    NewSearchUI.activateSearchResultView();
    ISearchResultViewPart view = NewSearchUI.getSearchResultView();
    NewSearchUI.runQueryInBackground(query, view);
    // Search composite settings are stored only after a query has been launched.
    fSearchComposite.storeSettings();
  }

  /**
   * Returns null when nothing is selected. Otherwise it expands every selected object into the
   * provider's matching nodes and builds the query with the current check box state. It needs
   * searchStylesContentProvider to be set, which happens only when layoutUtils was available.
   */
  private StyleSearchQuery buildStyleSearchQuery() {
    IStructuredSelection viewerSelection = (IStructuredSelection)stylesViewer.getSelection();
    if (viewerSelection.isEmpty()) {
      return null;
    }
    // A set keeps each node once when a parent and its child are both selected.
    Set<SearchStylesContentProvider.Node> nodes = Sets.newHashSet();
    for (Object node : viewerSelection.toArray()) {
      findElementLayouts(node, nodes, searchStylesContentProvider);
    }
    return new StyleSearchQuery(nodes, projectScope[0],
        useInheritedValuesButton.getSelection(), searchStylesContentProvider);
  }

  /**
   * For a style project, element layout or style page, adds every provider node that matches it,
   * skipping inherited nodes while the inherited flag is off and nodes already collected. It then
   * recurses into all of the object's children from the provider, so selecting a style project
   * gathers nodes for its pages and layouts too.
   */
  private static void findElementLayouts(Object object,
      Set<SearchStylesContentProvider.Node> nodes, SearchStylesContentProvider provider) {
    if (object instanceof IStyleProject || object instanceof IElementLayout
        || object instanceof IStylePage) {
      for (SearchStylesContentProvider.Node node : provider.getNodes()) {
        if (!provider.isInheritedFlag() && node.styleSearchValue.isInherited) {
          continue;
        }
        if (nodes.contains(node)) {
          continue;
        }
        if (!node.match(object)) {
          continue;
        }
        nodes.add(node);
      }
    }
    for (Object child : provider.getChildren(object)) {
      findElementLayouts(child, nodes, provider);
    }
  }

  /**
   * Closes even when computeResult returned early without a query, for example when the active
   * tree has no selection.
   */
  @Override
  protected void okPressed() {
    computeResult();

    close();
  }

}
