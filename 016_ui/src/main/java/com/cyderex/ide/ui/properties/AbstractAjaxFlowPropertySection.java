/*
 * Builds and refreshes a property-sheet section that edits the AJAX attributes of a navigation
 * flow. The two constructor flags decide which control groups exist: the component-computations
 * item always exists, the enable, failure-callback and waiting-dialog items exist only with the
 * first flag, and the window items only with the second. createControls must run before refresh,
 * because refresh calls the items it built without checking for null, except in its final
 * read-only pass. refresh reads "true" strings from the model's attributes to enable or disable
 * dependent items. When the project is not editable, it then locks every item that was built.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.properties.items.ComponentComputationsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Subclasses fix the two flags through the constructor; any item field whose flag is off stays
 * null for the life of the section.
 */
abstract class AbstractAjaxFlowPropertySection extends
        AbstractWebMLPropertySection {

    /**
     * When true, the enable item, the failure-callback item and the waiting-dialog group are built
     * and refreshed.
     */
    private final boolean requiredWaintingDialog;

    /**
     * When true, the window group from the "Window" separator down to the two effect combos is
     * built and refreshed.
     */
    private final boolean requiredOpenWindow;

    /**
     * Built whatever the flags are, so refresh can use it without a null check.
     */
    private ComponentComputationsPropertyItem componentComputationsPropertyItem;

    /**
     * Non-null only when requiredWaintingDialog is true; the read-only pass in refresh checks it
     * for null for that reason.
     */
    private NewBooleanPropertyItem enabledItem;

    private TextFieldPropertyItem ajaxOnFailureCallbackItem;


    /**
     * The waiting-dialog fields from here down are all assigned together in one block of
     * createControls, so either all of them are null or none are.
     */
    private SeparatorPropertyItem waitingDialogSep;

    private NewBooleanPropertyItem openWaitingDialogItem;

    private TextFieldPropertyItem waitingDialogMessageItem;

    private TextFieldPropertyItem waitingDialogMinDurationItem;

    private TextFieldPropertyItem waitingDialogWidthItem;

    private TextFieldPropertyItem waitingDialogHeightItem;

    private TextFieldPropertyItem waitingDialogClassNameItem;


    /**
     * The window fields from here down are assigned together only when requiredOpenWindow is true.
     */
    private SeparatorPropertyItem windowSep;

    private NewBooleanPropertyItem openWindowItem;

    private NewBooleanPropertyItem replaceWindowItem;

    private NewBooleanPropertyItem useLinkTitleItem;

    private TextFieldPropertyItem windowTitleItem;

    private TextFieldPropertyItem windowWidthItem;

    private TextFieldPropertyItem windowHeightItem;

    private NewBooleanPropertyItem windowResizableItem;

    private NewBooleanPropertyItem windowAutoResizingItem;

    private NewBooleanPropertyItem windowClosableItem;

    private NewBooleanPropertyItem windowMaximizableItem;

    private NewBooleanPropertyItem windowMinimizableItem;

    private NewBooleanPropertyItem windowDraggableItem;

    private NewBooleanPropertyItem windowModalItem;

    private TextFieldPropertyItem windowClassNameItem;

    private ComboPropertyItem windowShowEffectItem;

    private ComboPropertyItem windowHideEffectItem;

    /**
     * Rejects a section with both flags false, which would show nothing but the
     * component-computations item; for example (false, false) throws, while (true, false) and
     * (false, true) succeed.
     */
    protected AbstractAjaxFlowPropertySection(boolean requiredWaintingDialog,
            boolean requiredOpenWindow) {
        this.requiredWaintingDialog = requiredWaintingDialog;
        this.requiredOpenWindow = requiredOpenWindow;
        if (!requiredWaintingDialog && !requiredOpenWindow) {
            throw new RuntimeException("Useless filter");
        }
    }

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite gridComposite = getWidgetHelper().createMainGridComposite(
                parent);

        // The same value is passed to every item, so all rows of the grid are laid out alike.
        int widthHint = 2;

        // Items appear in the grid in the order they are created: enable, component computations,
        // failure callback, then the window group, then the waiting-dialog group. Moving a block
        // therefore changes the visible order.
        if (requiredWaintingDialog) {
            enabledItem = new NewBooleanPropertyItem("ajaxEnabled",
                    "Enable AJAX", widthHint);
            enabledItem.createControls(gridComposite, this);
        }

        // Created between the two waiting-dialog-only items, so it sits second whenever the enable
        // item is present.
        componentComputationsPropertyItem = new ComponentComputationsPropertyItem(widthHint);
        componentComputationsPropertyItem.createControls(gridComposite, this);
        
        if (requiredWaintingDialog) {
            ajaxOnFailureCallbackItem = new TextFieldPropertyItem(
                    "ajaxOnFailureCallback", "On Failure Callback", false, widthHint);
            ajaxOnFailureCallbackItem.createControls(gridComposite, this);
        }

        if (requiredOpenWindow) {
            windowSep = new SeparatorPropertyItem("Window");
            windowSep.createControls(gridComposite, this);

            openWindowItem = new NewBooleanPropertyItem("ajaxOpenWindow",
                    "Open Window", widthHint);
            openWindowItem.createControls(gridComposite, this);

            replaceWindowItem = new NewBooleanPropertyItem("ajaxReplaceWindow",
                    "Replace Existing Window", widthHint);
            replaceWindowItem.createControls(gridComposite, this);

            useLinkTitleItem = new NewBooleanPropertyItem(
                    "ajaxWindowUseTitle", "Use Title", widthHint);
            useLinkTitleItem.createControls(gridComposite, this);

            windowTitleItem = new TextFieldPropertyItem("ajaxWindowTitle",
                    "Window Title", false, widthHint);
            windowTitleItem.createControls(gridComposite, this);

            windowWidthItem = new TextFieldPropertyItem("ajaxWindowWidth",
                    "Window Width", false, widthHint);
            windowWidthItem.createControls(gridComposite, this);

            windowHeightItem = new TextFieldPropertyItem("ajaxWindowHeight",
                    "Window Height", false, widthHint);
            windowHeightItem.createControls(gridComposite, this);

            windowResizableItem = new NewBooleanPropertyItem(
                    "ajaxWindowResizable", "Resizable", widthHint);
            windowResizableItem.createControls(gridComposite, this);

            windowAutoResizingItem = new NewBooleanPropertyItem(
                    "ajaxWindowAutoResizing", "Auto Resizing", widthHint);
            windowAutoResizingItem.createControls(gridComposite, this);

            windowClosableItem = new NewBooleanPropertyItem(
                    "ajaxWindowClosable", "Closable", widthHint);
            windowClosableItem.createControls(gridComposite, this);

            windowMaximizableItem = new NewBooleanPropertyItem(
                    "ajaxWindowMaximizable", "Maximizable", widthHint);
            windowMaximizableItem.createControls(gridComposite, this);

            windowMinimizableItem = new NewBooleanPropertyItem(
                    "ajaxWindowMinimizable", "Minimizable", widthHint);
            windowMinimizableItem.createControls(gridComposite, this);

            windowDraggableItem = new NewBooleanPropertyItem(
                    "ajaxWindowDraggable", "Draggable", widthHint);
            windowDraggableItem.createControls(gridComposite, this);

            windowModalItem = new NewBooleanPropertyItem("ajaxWindowModal",
                    "Modal", widthHint);
            windowModalItem.createControls(gridComposite, this);

            windowClassNameItem = new TextFieldPropertyItem(
                    "ajaxWindowClassName", "Class", false, widthHint);
            windowClassNameItem.createControls(gridComposite, this);

            windowShowEffectItem = new ComboPropertyItem("ajaxWindowShowEffect",
                    "Show Effect", widthHint, true);
            windowShowEffectItem.createControls(gridComposite, this);
            // Both effect combos are left enabled at creation; their choices are filled only
            // later, in refresh, through fillWindowEffectsItem.
            windowShowEffectItem.setEnabled(true);

            windowHideEffectItem = new ComboPropertyItem("ajaxWindowHideEffect",
                    "Hide Effect", widthHint, true);
            windowHideEffectItem.createControls(gridComposite, this);
            windowHideEffectItem.setEnabled(true);
        }

        // This group is built after the window group, even though its flag is also tested above,
        // so with both flags on it shows at the bottom.
        if (requiredWaintingDialog) {
            waitingDialogSep = new SeparatorPropertyItem("Waiting Dialog");
            waitingDialogSep.createControls(gridComposite, this);

            openWaitingDialogItem = new NewBooleanPropertyItem(
                    "ajaxOpenWaitingDialog", "Open Waiting Dialog", widthHint);
            openWaitingDialogItem.createControls(gridComposite, this);

            waitingDialogMessageItem = new TextFieldPropertyItem(
                    "ajaxWaitingDialogMessage", "Dialog Message", false,
                    widthHint);
            waitingDialogMessageItem.createControls(gridComposite, this);

            waitingDialogMinDurationItem = new TextFieldPropertyItem(
                    "ajaxWaitingDialogMinDuration", "Dialog Show Time", false,
                    widthHint);
            waitingDialogMinDurationItem.createControls(gridComposite, this);

            waitingDialogWidthItem = new TextFieldPropertyItem(
                    "ajaxWaitingDialogWidth", "Dialog Width", false, widthHint);
            waitingDialogWidthItem.createControls(gridComposite, this);

            waitingDialogHeightItem = new TextFieldPropertyItem(
                    "ajaxWaitingDialogHeight", "Dialog Height", false,
                    widthHint);
            waitingDialogHeightItem.createControls(gridComposite, this);

            waitingDialogClassNameItem = new TextFieldPropertyItem(
                    "ajaxWaitingDialogClassName", "Dialog Class Name", false,
                    widthHint);
            waitingDialogClassNameItem.createControls(gridComposite, this);
        }

    }

    /**
     * Refreshes every built item from the model, then sets which ones are enabled. The model is
     * cast to a navigation flow, so any other element type throws ClassCastException here.
     */
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {

        INavigationFlow flow = (INavigationFlow) model;

        // True only for the exact string "true"; a missing attribute or any other spelling gives
        // false.
        boolean enableAJAX = "true".equals(model.valueOf("@ajaxEnabled"));

        // With the waiting-dialog flag on and AJAX off, component computations are always
        // disabled. Otherwise they are enabled when the flow's target has a top-level panel-like
        // container. Failing that, a source inside a content page still enables them when the
        // logical target is an output port definition.
        boolean enabledComponentComputations;
        if (requiredWaintingDialog && !enableAJAX) {
            enabledComponentComputations = false;
        } else {
            IGenericPanelLike srcGenericPageLike = WebModelHelper
                    .getTopLevelGenericPanelLikeIncludingContentPage(flow
                            .getSourceElement());
            enabledComponentComputations = WebModelHelper
                    .getTopLevelGenericPanelLikeIncludingContentPage(flow
                            .getTargetElement()) != null;
            if (!enabledComponentComputations && srcGenericPageLike instanceof IPage && ((IPage)srcGenericPageLike).isContentPage()) {
            		enabledComponentComputations = flow.getTargetElementLogically() instanceof IOutputPortDefinition;
            }
        }

        // Each item is refreshed before its enabled state is set, the same order used for every
        // item below.
        componentComputationsPropertyItem.refresh(models, model, commonParent, null); 
        componentComputationsPropertyItem.setEnabled(enabledComponentComputations);

        // The enable and open-waiting-dialog check items are refreshed but never disabled here.
        // The failure callback follows the AJAX flag, and the dialog detail fields follow only
        // ajaxOpenWaitingDialog.
        if (requiredWaintingDialog) {
            enabledItem.refresh(models, model, commonParent, null);

            ajaxOnFailureCallbackItem.refresh(models, model, commonParent, null);
            ajaxOnFailureCallbackItem.setEnabled(enableAJAX);

            openWaitingDialogItem.refresh(models, model, commonParent, null);

            // Does not take enableAJAX into account, so with ajaxEnabled "false" and
            // ajaxOpenWaitingDialog "true" the dialog fields stay enabled while the failure
            // callback is disabled.
            boolean enabledopenWaitingDialogGroup = "true"
                    .equals(model.valueOf("@ajaxOpenWaitingDialog"));

            waitingDialogMessageItem.refresh(models, model, commonParent, null);
            waitingDialogMessageItem
                    .setEnabled(enabledopenWaitingDialogGroup);

            waitingDialogMinDurationItem.refresh(models, model, commonParent, null);
            waitingDialogMinDurationItem
                    .setEnabled(enabledopenWaitingDialogGroup);

            waitingDialogWidthItem.refresh(models, model, commonParent, null);
            waitingDialogWidthItem
                    .setEnabled(enabledopenWaitingDialogGroup);

            waitingDialogHeightItem.refresh(models, model, commonParent, null);
            waitingDialogHeightItem
                    .setEnabled(enabledopenWaitingDialogGroup);

            waitingDialogClassNameItem.refresh(models, model, commonParent, null);
            waitingDialogClassNameItem
                    .setEnabled(enabledopenWaitingDialogGroup);
        }

        // The open-window check item is always left enabled; every other window item depends on
        // the ajaxOpenWindow attribute.
        if (requiredOpenWindow) {

            openWindowItem.refresh(models, model, commonParent, null);

            boolean enabledWindowGroup = "true".equals(model
                    .valueOf("@ajaxOpenWindow"));

            useLinkTitleItem.refresh(models, model, commonParent, null);
            useLinkTitleItem.setEnabled(enabledWindowGroup);

            // The title field needs both attributes. For example, with ajaxOpenWindow "true" and
            // ajaxWindowUseTitle "false", the title is disabled while width and height stay
            // enabled.
            boolean useTitle = "true".equals(model
                    .valueOf("@ajaxWindowUseTitle"))
                    && enabledWindowGroup;

            windowTitleItem.refresh(models, model, commonParent, null);
            windowTitleItem.setEnabled(useTitle);

            windowWidthItem.refresh(models, model, commonParent, null);
            windowWidthItem.setEnabled(enabledWindowGroup);

            windowHeightItem.refresh(models, model, commonParent, null);
            windowHeightItem.setEnabled(enabledWindowGroup);

            windowResizableItem.refresh(models, model, commonParent, null);
            windowResizableItem.setEnabled(enabledWindowGroup);

            windowAutoResizingItem.refresh(models, model, commonParent, null);
            windowAutoResizingItem.setEnabled(enabledWindowGroup);

            windowClosableItem.refresh(models, model, commonParent, null);
            windowClosableItem.setEnabled(enabledWindowGroup);

            windowMaximizableItem.refresh(models, model, commonParent, null);
            windowMaximizableItem.setEnabled(enabledWindowGroup);

            windowMinimizableItem.refresh(models, model, commonParent, null);
            windowMinimizableItem.setEnabled(enabledWindowGroup);

            windowDraggableItem.refresh(models, model, commonParent, null);
            windowDraggableItem.setEnabled(enabledWindowGroup);

            windowModalItem.refresh(models, model, commonParent, null);
            windowModalItem.setEnabled(enabledWindowGroup);

            windowClassNameItem.refresh(models, model, commonParent, null);
            windowClassNameItem.setEnabled(enabledWindowGroup);

            replaceWindowItem.refresh(models, model, commonParent, null);
            // Reads ajaxOpenWindow again, giving the same result as enabledWindowGroup.
            replaceWindowItem.setEnabled("true".equals(model
                    .valueOf("@ajaxOpenWindow")));

            // The combos are filled before they are refreshed, so the model's stored value can be
            // matched against the available choices. This runs on every refresh.
            fillWindowEffectsItem(model);
            windowShowEffectItem.refresh(models, model, commonParent, null);
            windowShowEffectItem.setEnabled(enabledWindowGroup);

            windowHideEffectItem.refresh(models, model, commonParent, null);
            windowHideEffectItem.setEnabled(enabledWindowGroup);
        }

        // Enabled states set above are kept. Check and combo items are locked with
        // setEditable(false) and text fields with setReadOnly(true). The null checks skip items
        // whose group was not built for this section's flags.
        if (!isEditableProject) {
            if (enabledItem != null) {
                enabledItem.setEditable(false);
            }
            if (componentComputationsPropertyItem != null) {
                componentComputationsPropertyItem.setEditable(false);
            }
            if (ajaxOnFailureCallbackItem != null) {
                ajaxOnFailureCallbackItem.setReadOnly(true);
            }
            if (openWindowItem != null) {
                openWindowItem.setEditable(false);
            }
            if (useLinkTitleItem != null) {
                useLinkTitleItem.setEditable(false);
            }
            if (windowTitleItem != null) {
                windowTitleItem.setReadOnly(true);
            }
            if (windowWidthItem != null) {
                windowWidthItem.setReadOnly(true);
            }
            if (windowHeightItem != null) {
                windowHeightItem.setReadOnly(true);
            }
            if (windowResizableItem != null) {
                windowResizableItem.setEditable(false);
            }
            if (windowAutoResizingItem != null) {
                windowAutoResizingItem.setEditable(false);
            }
            if (windowClosableItem != null) {
                windowClosableItem.setEditable(false);
            }
            if (windowMaximizableItem != null) {
                windowMaximizableItem.setEditable(false);
            }
            if (windowMinimizableItem != null) {
                windowMinimizableItem.setEditable(false);
            }
            if (windowDraggableItem != null) {
                windowDraggableItem.setEditable(false);
            }
            if (windowModalItem != null) {
                windowModalItem.setEditable(false);
            }
            if (windowClassNameItem != null) {
                windowClassNameItem.setReadOnly(true);
            }
            if (windowShowEffectItem != null) {
                windowShowEffectItem.setEditable(false);
            }
            if (windowHideEffectItem != null) {
                windowHideEffectItem.setEditable(false);
            }
            if (replaceWindowItem != null) {
                replaceWindowItem.setEditable(false);
            }
            if (openWaitingDialogItem != null) {
                openWaitingDialogItem.setEditable(false);
            }
            if (waitingDialogMessageItem != null) {
                waitingDialogMessageItem.setReadOnly(true);
            }
            if (waitingDialogMinDurationItem != null) {
                waitingDialogMinDurationItem.setReadOnly(true);
            }
            if (waitingDialogWidthItem != null) {
                waitingDialogWidthItem.setReadOnly(true);
            }
            if (waitingDialogHeightItem != null) {
                waitingDialogHeightItem.setReadOnly(true);
            }
            if (waitingDialogClassNameItem != null) {
                waitingDialogClassNameItem.setReadOnly(true);
            }
        }
    }

    /**
     * Fills the two effect combos with parallel arrays, where labels[i] is shown for value
     * items[i]. The model parameter is not read.
     */
    private void fillWindowEffectsItem(IMFElement model) {

        String[] labels = new String[] { "None", "Appear", "BlindDown",
                "SlideDown", "Grow" };

        String[] items = new String[] {
                "Element.show",
                "",
                "Effect.BlindDown",
                "Effect.SlideDown",
                "Effect.Grow"};

        // items[1] is the empty string, so the preselected value is the one labelled "Appear".
        // "None" stands for the explicit "Element.show" value.
        windowShowEffectItem.setItems(items, labels, items[1], "",
                "<Undefined>");


        labels = new String[] { "None", "Fade", "BlindUp", "SlideUp",
                "Shrink" };

        items = new String[] {
                "Element.hide",
                "",
                "Effect.BlindUp",
                "Effect.SlideUp",
                "Effect.Shrink"};

        // Same layout as the show combo: items[1] is empty and labelled "Fade", and "None" maps to
        // "Element.hide".
        windowHideEffectItem.setItems(items, labels, items[1], "",
                "<Undefined>");
    }

}
