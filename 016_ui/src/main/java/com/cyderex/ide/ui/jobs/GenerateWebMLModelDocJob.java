/*
 * Configures and runs model documentation generation for WebML projects, on top of a generic
 * generate-model-doc base job. Before a run, init turns three boolean custom settings into
 * process-wide switches on ModelDocSheet: a page-layout flag and a shared set of hidden attribute
 * types. fillParams passes the base job the unit and style folders of the referenced projects, as
 * pipe-joined strings. The diagram, generation-mode and document-context hooks each hand their
 * inputs to a WebML-specific helper, adding this job, its bundle and templates folder, or the
 * tree-children comparator.
 */
package com.cyderex.ide.ui.jobs;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.core.modeldoc.sections.DomainModelSummarySection;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocContext;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLGenerationModeFactory;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLModelDocDiagramCreator;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public final class GenerateWebMLModelDocJob extends AbstractGenerateModelDocJob {
    public GenerateWebMLModelDocJob(IFile projectFile, DefaultGenerationSettings generationSettings,
            IMFRootElement rootElementProject, Set<IMFElement> elementsToSkip, String xmlTempFolderName)
            throws IOException {
        // The two fixed strings go to the base job unchanged; every other argument is passed
        // straight through.
        super(projectFile, generationSettings, rootElementProject, elementsToSkip, xmlTempFolderName,
                "com.cyderex.ide.ui", "CydeRexDoc");
    }

    /**
     * This changes static ModelDocSheet settings. A page-layout flag or hidden attribute type set by
     * an earlier run is reset when a later run in the same session enables that option again.
     */
    protected final void init(DefaultGenerationSettings generationSettings) {
        // Each option sets its switch in both branches, so the static state always matches the
        // current settings, whatever a run with different settings left behind.
        if (!generationSettings.getCustomBooleanValue(WebMLGenerationSettingsFactory.GENERATE_LAYOUT)) {
            // Layout is the only option with its own flag besides the hidden-type entry, and both
            // are flipped together.
            ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION = true;
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(WebMLDocAttributeType.LAYOUT);
        } else {
            ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION = false;
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.remove(WebMLDocAttributeType.LAYOUT);
        }

        // The AJAX option only adds or removes its attribute type in the hidden set; it has no
        // separate flag.
        if (!generationSettings.getCustomBooleanValue(WebMLGenerationSettingsFactory.GENERATE_AJAX)) {
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(WebMLDocAttributeType.AJAX);
        } else {
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.remove(WebMLDocAttributeType.AJAX);
        }

        // The mapping option hides or shows a whole group of attribute types at once, taken from
        // the domain model summary section.
        if (!generationSettings.getCustomBooleanValue(WebMLGenerationSettingsFactory.GENERATE_MAPPING)) {
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.addAll(DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES);
        } else {
            ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.removeAll(DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES);
        }
    }

    protected final void fillParams(Map<String, Object> params) {
        // Unit folders come from the WEB_OLD unit model for the referenced projects and are joined
        // with '|' into one string.
        params.put("unitPluginDirs",
                StringUtils.join(UnitsPlugin.getUnitModel(ComponentsProjectType.WEB_OLD).getAbsolutePaths(getReferencedProjects()), '|'));

        // Flattened name/path pairs: styles A at /x and B at /y give "A|/x|B|/y". They are
        // collected for each style project nature in turn, and duplicates are kept.
        List<String> list = Lists.newArrayList();
        for (String n : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
            for (IStyleModel.StyleInfo styleInfo : StylesPlugin.getStyleModel().getStyleInfos(n, getReferencedProjects())) {
                list.add(styleInfo.name);
                list.add(styleInfo.absolutePath);
            }
        }
        params.put("stylePluginDirs", StringUtils.join(list, '|'));
    }

    protected final void createDiagrams(IFile projectFile, String tgDirPath, Map<String, Map<String, String>> id2titleMaps,
            Map<String, Map<String, Set<String>>> id2coordMaps, Map<String, List<String>> idFigureMaps, IProgressMonitor monitor,
            Set<String> diagramIds, IModelDocContext modelDocContext, Map<String, String> imgId2fileRelPath, MFUIPlugin.ImageFormat imageFormat) {
        // A new diagram creator is built on every call; all arguments are forwarded as given.
        new WebMLModelDocDiagramCreator().createDiagrams(projectFile, tgDirPath, id2titleMaps, id2coordMaps, idFigureMaps, monitor,
                diagramIds, modelDocContext, imgId2fileRelPath, imageFormat);
    }

    protected final IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind generationModeKind, IGenerationModeKindFactory generationModeKindFactory,
            GenerationDocInfo generationDocInfo, File targetDir, Writer log) {
        // Besides the caller's arguments, the shared mode factory receives this job, the UI plugin
        // bundle and the templates folder name from the base class.
        return WebMLGenerationModeFactory.INSTANCE.getGenerationMode(generationModeKind, generationModeKindFactory, generationDocInfo, targetDir,
                this, getUIPluginBundle(), getTemplatesFolderName(), log);
    }

    protected final IModelDocContext createModelDocContext(List<IMFElement> selectedElements, Set<IMFElement> elementsToSkip, IFile projectFile,
            IGenerationMode mode, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Writer log, IProgressMonitor monitor,
            GenerationSettings generationSettings) {
        // The context gets the shared WebML tree-children comparator, which it uses to order child
        // elements; the argument order differs from this method's own parameter list.
        return WebMLDocContext.createWebMLDocContext(selectedElements, elementsToSkip, projectFile, mode, generationSettings, imageFormat,
                generateAppendix, WebMLTreeChildrenComparator.INSTANCE, log, monitor);
    }
}
