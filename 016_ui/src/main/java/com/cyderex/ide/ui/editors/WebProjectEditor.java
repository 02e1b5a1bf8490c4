/*
 * Defines the multi-page editor for the model with id "webml" by plugging model-specific helpers,
 * providers and actions into MFMultiEditor through overridden factory methods. getEditorInfos
 * reads the input model as an IWebProject and turns each of its sub-models into editor pages in a
 * fixed order. createGlobalActionHandlers builds per-part actions whose ids are their class names,
 * which are the same ids WebProjectEditorContributor gives its retarget actions. The nested
 * PropertyTab enum ties each WebML property group to an enabled and a disabled icon. It records
 * every tab id in the shared PROPERTY_TAB_IDS set to reject duplicates, and loads each icon into
 * the model's image registry on first use.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.actions.ShowToolTipAction;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.IMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IMFResourceProvider;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsDropDownAction;
import com.cyderex.ide.ui.actions.GenerateWebMLDocAction;
import com.cyderex.ide.ui.actions.HideAttributesAction;
import com.cyderex.ide.ui.actions.LocalizeGlobalAction;
import com.cyderex.ide.ui.actions.SearchInProjectAction;
import com.cyderex.ide.ui.actions.ShowAttributesAction;
import com.cyderex.ide.ui.actions.WRPrintAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;

public final class WebProjectEditor extends MFMultiEditor {
    private static final String MODEL_ID = "webml";
    /**
     * Part ids for which select-and-reveal is turned off. The set is wrapped unmodifiable, so
     * callers of getDisableSelectRevealPartIds cannot change it, even though every editor instance
     * hands out this one object.
     */
    private static final Set<String> DISABLE_SELECT_REVEAL_PART_IDS;
    /**
     * Ids of all PropertyTab constants, filled by the enum constructor. This field is set before
     * any constant is built, because a constructor reading it first triggers this class's static
     * block, and that block never touches the enum.
     */
    private static final Set<String> PROPERTY_TAB_IDS;

    static {
        Set<String> tempDisableSet = new HashSet<String>();
        tempDisableSet.add("com.cyderex.ide.ui.grid.views.GridView");
        DISABLE_SELECT_REVEAL_PART_IDS = Collections
                .unmodifiableSet(tempDisableSet);
        // Left modifiable, unlike the set above, because each PropertyTab constructor adds its id
        // here.
        PROPERTY_TAB_IDS = Sets.newHashSet();
    }

    @Override
    public final String getModelId() {
        return MODEL_ID;
    }

    @Override
    protected final IMFResourceProvider getResourceProvider() {
        return new WebProjectEditorResourceProvider();
    }

    @Override
    protected final IModelCreationPreChecker getModelCreationPreChecker() {
        return new WebProjectModelCreationPreChecker();
    }

    @Override
    protected final IPartListener2 createPartListener() {
        return new WebProjectEditorPartListener(this);
    }

    @Override
    protected final List<EditorInfo> getEditorInfos() {
        // The input model must be an IWebProject; any other type makes this cast throw
        // ClassCastException.
        IWebProject rootElem = (IWebProject) getInputModel();
        List<EditorInfo> infos = new ArrayList<EditorInfo>();

        // Pages are added in this order: project form, domain model, site views, web views, app
        // view, service views, definitions and layout viewer. Only the domain model passes an
        // extra-children provider; the other calls pass null.
        addEditorInfos(infos, rootElem.getGraphWebProject(), ProjectFormEditor.class, null);
        addEditorInfos(infos, rootElem.getGraphDomainModel(), DomainModelEditor.class, DomainModelExtraChildrenProvider.class);
        addEditorInfos(infos, rootElem.getSiteViewList(), SiteViewEditor.class, null);
        addEditorInfos(infos, rootElem.getWebViewList(), WebViewEditor.class, null);
        addEditorInfos(infos, rootElem.getAppView(), AppViewEditor.class, null);
        addEditorInfos(infos, rootElem.getServiceViewList(), ServiceViewEditor.class, null);
        addEditorInfos(infos, rootElem.getGraphDefinitionsBagList(), DefinitionsEditor.class, null);
        addEditorInfos(infos, rootElem.getGraphLayoutViewer(), LayoutViewerEditor.class, null);
        return infos;
    }

    @Override
    public List<IAction> createGlobalActionHandlers(IWorkbenchPart part) {
        // 6 is only the initial capacity; the superclass handlers appended at the end can grow the
        // list.
        List<IAction> actions = new ArrayList<IAction>(6);
        IAction action = null;

        action = new SearchInProjectAction(part);
        // The id is the action's class name, so it equals the id of the RetargetAction that
        // WebProjectEditorContributor.init creates for the same class.
        action.setId(SearchInProjectAction.class.getName());
        action.setText("Search in Project");
        action.setDescription("Search in Project");
        action.setImageDescriptor(WebMLImages.SEARCH.getDescriptor());
        actions.add(action);

        action = new FindModelProblemsDropDownAction(part);
        action.setId(FindModelProblemsDropDownAction.class.getName());
        // Empty text and description leave this action with only its icon.
        action.setText("");
        action.setDescription("");
        action.setImageDescriptor(WebMLImages.FIND_MODEL_PROBLEMS.getDescriptor());
        actions.add(action);

        action = new ShowAttributesAction(part);
        action.setId(ShowAttributesAction.class.getName());
        action.setText("Show All Attributes");
        action.setDescription("Show All Attributes");
        action.setImageDescriptor(WebMLImages.SHOW_ALL_ATTRIBUTES.getDescriptor());
        actions.add(action);

        action = new HideAttributesAction(part);
        action.setId(HideAttributesAction.class.getName());
        action.setText("Hide All Attributes");
        action.setDescription("Hide All Attributes");
        action.setImageDescriptor(WebMLImages.HIDE_ALL_ATTRIBUTES.getDescriptor());
        actions.add(action);

        action = new ShowToolTipAction(part);
        action.setId(ShowToolTipAction.class.getName());
        action.setText("Show Tooltips on Nodes and Connections");
        action.setDescription("Show Tooltips on Nodes and Connections");
        action.setImageDescriptor(WebMLImages.SHOW_TOOLTIP.getDescriptor());
        actions.add(action);

        action = new LocalizeGlobalAction(part);
        action.setId(LocalizeGlobalAction.class.getName());
        action.setText("Localize");
        action.setDescription("Localize");
        action.setImageDescriptor(WebMLImages.I18N.getDescriptor());
        actions.add(action);

        // The editor-specific actions stay ahead of the inherited ones in the returned list.
        actions.addAll(super.createGlobalActionHandlers(part));

        return actions;

    }

    @Override
    protected MFMultiEditorContributor getEditorContributor() {
        return new WebProjectEditorContributor();
    }

    public Set<String> getDisableSelectRevealPartIds() {
        return DISABLE_SELECT_REVEAL_PART_IDS;
    }

    @Override
    public ExportDiagramImageAction getExportDiagramImageAction() {
        return new ExportWebMLDiagramImageAction(this);
    }

    @Override
    public AbstractGenerateModelDocAction getGenerateModelDocAction() {
        return new GenerateWebMLDocAction();
    }

    @Override
    public MFPrintAction createPrintAction(IWorkbenchPart part) {
        return new WRPrintAction(part);
    }

    @Override
    protected MFNavigationLocationProvider createMFNavigationLocationProvider() {
        return new WebMLNavigationLocationProvider();
    }

    @Override
    protected IMFDebugLocationManager createMFDebugLocationManager() {
        return new WebMLDebugLocationManager();
    }

    @Override
    protected MFMultiEditorClipboardHelper createMFMultiEditorClipboardHelper() {
        return new WebMLMultiEditorClipboardHelper();
    }

    /**
     * Property tabs offered by this editor, one for each WebML property group. Each constant keeps
     * its two icon paths and caches the loaded images in its own fields. Enum constants are single
     * instances, so that cache is shared by every editor.
     */
    public enum PropertyTab implements IPropertyTab {
        GENERAL(WebMLPropertyGroup.GENERAL, "icons/full/elcl16/general.png",
                "icons/full/dlcl16/general.png"),
        /**
         * MOBILE reuses GENERAL's icon files, but their registry keys still differ because each
         * key contains the tab id.
         */
        MOBILE(WebMLPropertyGroup.MOBILE, "icons/full/elcl16/general.png",
                "icons/full/dlcl16/general.png"),
        MOBILEMAPPING(WebMLPropertyGroup.MOBILEMAPPING,
                "icons/full/elcl16/mapping.png",
                "icons/full/dlcl16/mapping.png"),
        MAPPING(WebMLPropertyGroup.MAPPING, "icons/full/elcl16/mapping.png",
                "icons/full/dlcl16/mapping.png"),
        XSD(WebMLPropertyGroup.XSD, "icons/full/elcl16/xsd.png",
                "icons/full/dlcl16/xsd.png"),
        BLOB(WebMLPropertyGroup.BLOB, "icons/full/elcl16/blob.png",
                "icons/full/dlcl16/blob.png"),
        ADVANCEDMAPPING(WebMLPropertyGroup.ADVANCEDMAPPING,
                "icons/full/elcl16/adv_mapping.png",
                "icons/full/dlcl16/adv_mapping.png"),
        RUNTIMEMAPPING(WebMLPropertyGroup.RUNTIMEMAPPING,
                "icons/full/elcl16/rt_mapping.png",
                "icons/full/dlcl16/rt_mapping.png"),
        LAYOUT(WebMLPropertyGroup.LAYOUT, "icons/full/elcl16/layout.png",
                "icons/full/dlcl16/layout.png"),
        AJAX(WebMLPropertyGroup.AJAX, "icons/full/elcl16/ajax.png",
                "icons/full/dlcl16/ajax.png"),
        VALIDATION(WebMLPropertyGroup.VALIDATION,
                "icons/full/elcl16/validation.png",
                "icons/full/dlcl16/validation.png"),
        CONDITION(WebMLPropertyGroup.CONDITION,
                "icons/full/elcl16/condition.png",
                "icons/full/dlcl16/condition.png"),
        SECURITY(WebMLPropertyGroup.SECURITY, "icons/full/elcl16/security.png",
                "icons/full/dlcl16/security.png"),
        SERVICES(WebMLPropertyGroup.SERVICES, "icons/full/elcl16/services.png",
                "icons/full/dlcl16/services.png"),
        LOCALIZATION(WebMLPropertyGroup.LOCALIZATION,
                "icons/full/elcl16/i18n.png", "icons/full/dlcl16/i18n.png"),
        DEPLOYMENT(WebMLPropertyGroup.DEPLOYMENT,
                "icons/full/elcl16/deployment.png",
                "icons/full/dlcl16/deployment.png"),
        STATISTICS(WebMLPropertyGroup.STATISTICS,
                "icons/full/elcl16/statistics.png",
                "icons/full/dlcl16/statistics.png"),
        APPEARANCE(WebMLPropertyGroup.APPEARANCE,
                "icons/full/elcl16/appearance.png",
                "icons/full/dlcl16/appearance.png"),
        BAM(WebMLPropertyGroup.BAM, "icons/full/elcl16/bam.png",
                "icons/full/dlcl16/bam.png"),
        COMMENT(WebMLPropertyGroup.COMMENT, "icons/full/elcl16/comment.png",
                "icons/full/dlcl16/comment.png"),
        XML(WebMLPropertyGroup.XML, "icons/full/elcl16/xml.png",
                "icons/full/dlcl16/xml.png");

        private final IPropertyGroup propertyGroup;
        private final String imagePath;
        private final String disabledImagePath;
        private Image image;
        private Image disabledImage;

        private PropertyTab(IPropertyGroup propertyGroup, String imagePath,
                String disabledImagePath) {
            // A null group fails with NullPointerException, and a null or empty icon path fails
            // with IllegalArgumentException. Either failure happens while the enum is being
            // initialised.
            this.propertyGroup = Preconditions.checkNotNull(propertyGroup);
            this.imagePath = checkArgument(imagePath);
            this.disabledImagePath = checkArgument(disabledImagePath);
            // If two constants have groups with the same id, this check throws and the
            // initialisation of the whole enum fails.
            Preconditions.checkArgument(!PROPERTY_TAB_IDS.contains(getId()),
                    "Already registered tab id %s", getId());
            PROPERTY_TAB_IDS.add(getId());
        }

        /**
         * Returns the path unchanged after rejecting null or empty values.
         */
        private static String checkArgument(String arg) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(arg));
            return arg;
        }

        public IPropertyGroup getPropertyGroup() {
            return Preconditions.checkNotNull(propertyGroup);
        }

        @Override
        public String getId() {
            return this.propertyGroup.getId();
        }

        @Override
        public String getLabel() {
            // The label is also the group id, so the tab shows its id text.
            return this.propertyGroup.getId();
        }

        /**
         * Resolves the image lazily. A non-null cached image is returned as is; otherwise the
         * image is registered and then looked up. The key is plugin id, simple class name and tab
         * id joined by dots, e.g. "com.cyderex.ide.ui.PropertyTab.<id>", with ".disabled" appended
         * for the disabled image.
         */
        private Image doGetImage(Image img, String path) {
            if (img != null) {
                return img;
            }
            String pluginId = "com.cyderex.ide.ui";
            String key = pluginId + "." + PropertyTab.class.getSimpleName()
                    + "." + getId()
                    + (path.equals(this.disabledImagePath) ? ".disabled" : "");
            MFUIRegistry.registerImage(pluginId, path, key,
                    MODEL_ID);
            ImageRegistry imageReg = MFUIRegistry.getImageRegistry(MODEL_ID);
            img = imageReg.get(key);
            return Preconditions.checkNotNull(img);
        }

        @Override
        public Image getImage() {
            // The result is stored back, so registration and lookup run only on the first call.
            // doGetImage never returns null, so one call fills the cache.
            this.image = doGetImage(this.image, this.imagePath);
            return image;
        }

        @Override
        public Image getDisabledImage() {
            // Same caching as getImage. The disabled path makes doGetImage build the ".disabled"
            // key.
            this.disabledImage = doGetImage(this.disabledImage,
                    this.disabledImagePath);
            return this.disabledImage;
        }
    }

    @Override
    protected int getZoomToolBarComboBoxPosition() {
        return 3;
    }

    @Override
    protected boolean isEnableLeftToolText() {
        return false;
    }

    @Override
    public int getFloatingMenuAlpha() {
        // In the 0 to 255 alpha range, 255 means fully opaque.
        return 255;
    }

    @Override
    protected IMFMultiEditorHelper createMFMultiEditorHelper() {
        return new WebProjectEditorHelper();
    }

}
