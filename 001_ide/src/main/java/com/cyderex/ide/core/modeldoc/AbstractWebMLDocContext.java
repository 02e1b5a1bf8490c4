/*
 * Base context for generating documentation of a web project's model. The static getElements walks
 * the selected element trees depth-first and returns the documentable elements in visit order,
 * plus those whose sheet shows a diagram; its result has the shape of the list and set the
 * constructor takes. The constructor hands everything to the generic context and then builds a
 * CustomPropagationRulesManager from the project root element, which it casts to a web project.
 * Subclasses supply couplings and unit parameters, while this class fixes the appendix kinds, the
 * sheet kinds and which element types are identified by qualified name.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public abstract class AbstractWebMLDocContext extends AbstractModelDocContext {

    /**
     * Appendix kinds that getAppendixInfoKindValues returns, in the order statistics, report,
     * localization.
     */
    protected static final AppendixInfoKind I18N = new AppendixInfoKind("Localization");
    
    protected static final AppendixInfoKind REPORT = new AppendixInfoKind("Report");

    protected static final AppendixInfoKind STATISTICS = new AppendixInfoKind("Statistics");
    
    /**
     * Built once in the constructor from the project root and shared with subclasses only through
     * the final getter.
     */
    private final CustomPropagationRulesManager customPropagationRulesManager;

    /**
     * The elements documented for the selected ones: each element under them whose clipboard
     * handler gives it a sheet, in document order (children sorted with the comparator), without
     * the elements to skip and what they hold; and, second, those whose sheet shows a diagram.
     */
    public static Pair<List<IMFElement>, Set<IMFElement>> getElements(List<IMFElement> selectedElements,
            Set<IMFElement> elementsToSkip, Comparator<Object> comparator) {
        // Elements in the order they are first reached; the LinkedHashSet below keeps the diagram
        // elements in that same order.
        List<IMFElement> models = new ArrayList<IMFElement>();
        Set<IMFElement> diagramModels = new LinkedHashSet<IMFElement>();
        // Shared across all selected roots, so an element reached twice is listed once; selecting
        // A and then its child B gives A, B and not A, B, B.
        Set<IMFElement> visited = new HashSet<IMFElement>();
        for (IMFElement element : selectedElements) {
            collectElements(element, elementsToSkip, comparator, visited, models, diagramModels);
        }
        return new Pair<List<IMFElement>, Set<IMFElement>>(models, diagramModels);
    }

    private static void collectElements(IMFElement element, Set<IMFElement> elementsToSkip, Comparator<Object> comparator,
            Set<IMFElement> visited, List<IMFElement> models, Set<IMFElement> diagramModels) {
        // A skipped element ends the descent, so nothing beneath it is collected either;
        // visited.add returns false for an element already seen, which also stops cycles.
        if (element == null || (elementsToSkip != null && elementsToSkip.contains(element)) || !visited.add(element)) {
            return;
        }
        Object handler = element.getClipboardHandler();
        if (handler instanceof ModelDocSheetProvider) {
            models.add(element);
            if (((ModelDocSheetProvider) handler).hasDiagram()) {
                diagramModels.add(element);
            }
        }
        // The children are copied into a new list so the sort below works on this method's own
        // list.
        List<IMFElement> children = new ArrayList<IMFElement>(element.<IMFElement>selectElements("*"));
        // With a null comparator the children keep the order selectElements gave them.
        if (comparator != null) {
            Collections.sort(children, comparator);
        }
        for (IMFElement child : children) {
            collectElements(child, elementsToSkip, comparator, visited, models, diagramModels);
        }
    }
    
    public AbstractWebMLDocContext(
            List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile,
            IGenerationMode mode, GenerationSettings generationSettings,
            MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log) {

        super(models,
                diagramModels,
                projectFile,
                mode,
                generationSettings,
                imageFormat, generateAppendix, baseObjectComparator, log);

        // Runs after the superclass constructor has set up the project root; a root that is not an
        // IWebProject throws ClassCastException here.
        this.customPropagationRulesManager = new CustomPropagationRulesManager((IWebProject)this.getProjectRootElement());
    }
    
    public final CustomPropagationRulesManager getCustomPropagationRulesManager() {
        return customPropagationRulesManager;
    }

    public abstract Set<WebMLDocCoupling> getCouplings(IWebMLElement webMLElement, boolean next);

    public abstract WebMLDocCoupling.UnitParameter getUnitParameter(IPluginComponent<?> plugin, String parameterID);

    @Override
    protected final boolean useQNameAsIdentified(IMFElement element) {
        return element instanceof IWebProject
          || element instanceof IDomainModel
          || element instanceof IWebModel 
          || element instanceof IServiceDataProviders
          || element instanceof IBPMResources
          || element instanceof IRunningProfiles;
    }

    @Override
    public final AppendixInfoKind[] getAppendixInfoKindValues() {
        return new AppendixInfoKind[]{
                STATISTICS,
                REPORT,
                I18N
        };
    }

    @Override
    public final DocSheetKind[] getAvailableDocSheetKinds() {

        // When the global flag turns off page-layout generation, only the standard sheet kind is
        // offered.
        if (ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
            return new DocSheetKind[] {ModelDocSheet.STANDARD_SHEET_KIND};
        }
        else {
            return new DocSheetKind[] { ModelDocSheet.STANDARD_SHEET_KIND,
                    LayoutDocSheet.SHEET_KIND };
        }
    }
}
