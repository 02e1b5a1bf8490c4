package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings of a documentation generation: the output format and folder, the front matter,
 * the custom boolean preferences of the kind of model, the views left out and the filters of
 * the summary and details sections.
 */
public class GenerationSettings {

	/** Which children the summary or details sections list. */
	public enum SectionFilter {
		SHOW_ALL("Show all elements"), SHOW_ONLY_COMMENTED_ELEMENTS("Show only commented elements"), SHOW_NONE("Hide section");

		public final String label;

		SectionFilter(String label) {
			this.label = label;
		}
	}

	/** A yes/no preference of a kind of model (e.g. include layout properties). */
	public static final class CustomBooleanPref {
		public final String key;
		public final String label;
		public final boolean defaultValue;

		public CustomBooleanPref(String key, String label, boolean defaultValue) {
			this.key = key;
			this.label = label;
			this.defaultValue = defaultValue;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	private final IGenerationModeKindFactory generationModeKindFactory;
	private final List<CustomBooleanPref> customBooleanPrefList;
	private final Map<String, Boolean> customPrefs = new HashMap<String, Boolean>();
	private final String modelName;
	private final String styleName;
	private final GenerationDocInfo generationDocInfo;
	private IGenerationModeKindFactory.Kind kind = IGenerationModeKindFactory.Kind.MULTI_HTML;
	private String targetPath;
	private int maxDiagramWidth;
	private boolean deleteXMLFolder = true;
	private boolean openCreatedFile = true;
	private Set<String> xPathsToSkip = new HashSet<String>();
	private SectionFilter summaryFilter = SectionFilter.SHOW_ALL;
	private SectionFilter detailsFilter = SectionFilter.SHOW_ALL;

	/**
	 * @param modelName the name of the kind of model (e.g. "webml")
	 * @param styleName the name of the style folder
	 * @param bulk whether the generation runs without a user interface
	 */
	public GenerationSettings(IGenerationModeKindFactory generationModeKindFactory, int maxDiagramWidth,
			List<CustomBooleanPref> customBooleanPrefList, String modelName, String styleName, boolean bulk) {
		this.generationModeKindFactory = generationModeKindFactory;
		this.maxDiagramWidth = maxDiagramWidth;
		this.customBooleanPrefList = customBooleanPrefList != null ? customBooleanPrefList : Collections.<CustomBooleanPref>emptyList();
		this.modelName = modelName;
		this.styleName = styleName;
		this.generationDocInfo = new GenerationDocInfo(bulk);
	}

	public IGenerationModeKindFactory getGenerationModeKindFactory() {
		return generationModeKindFactory;
	}

	public List<CustomBooleanPref> getCustomBooleanPrefList() {
		return customBooleanPrefList;
	}

	/** The value of a preference (its default when not set). */
	public boolean getCustomBooleanValue(CustomBooleanPref pref) {
		Boolean value = customPrefs.get(pref.key);
		return value != null ? value.booleanValue() : pref.defaultValue;
	}

	public void setCustomPref(String key, boolean value) {
		customPrefs.put(key, value);
	}

	public void setCustomPref(CustomBooleanPref pref, boolean value) {
		setCustomPref(pref.key, value);
	}

	public String getModelName() {
		return modelName;
	}

	public String getStyleName() {
		return styleName;
	}

	public GenerationDocInfo getGenerationDocInfo() {
		return generationDocInfo;
	}

	public void setTitle(String title) {
		generationDocInfo.setTitle(title);
	}

	public void setAuthor(String author) {
		generationDocInfo.setAuthor(author);
	}

	public void setCompanyName(String companyName) {
		generationDocInfo.setCompanyName(companyName);
	}

	public void setLogoFilePath(String logoFilePath) {
		generationDocInfo.setLogoFilePath(logoFilePath);
	}

	public IGenerationModeKindFactory.Kind getKind() {
		return kind;
	}

	public void setKind(IGenerationModeKindFactory.Kind kind) {
		this.kind = kind;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public int getMaxDiagramWidth() {
		return maxDiagramWidth;
	}

	public void setMaxDiagramWidth(int maxDiagramWidth) {
		this.maxDiagramWidth = maxDiagramWidth;
	}

	public boolean isDeleteXMLFolder() {
		return deleteXMLFolder;
	}

	public void setDeleteXMLFolder(boolean deleteXMLFolder) {
		this.deleteXMLFolder = deleteXMLFolder;
	}

	public boolean isOpenCreatedFile() {
		return openCreatedFile;
	}

	public void setOpenCreatedFile(boolean openCreatedFile) {
		this.openCreatedFile = openCreatedFile;
	}

	/** The XPaths of the views left out of the documentation. */
	public Set<String> getXPathsToSkip() {
		return Collections.unmodifiableSet(xPathsToSkip);
	}

	public void setXPathsToSkip(Set<String> xPathsToSkip) {
		this.xPathsToSkip = xPathsToSkip != null ? new HashSet<String>(xPathsToSkip) : new HashSet<String>();
	}

	public SectionFilter getSummaryFilter() {
		return summaryFilter;
	}

	public void setSummaryFilter(SectionFilter summaryFilter) {
		this.summaryFilter = summaryFilter != null ? summaryFilter : SectionFilter.SHOW_ALL;
	}

	public SectionFilter getDetailsFilter() {
		return detailsFilter;
	}

	public void setDetailsFilter(SectionFilter detailsFilter) {
		this.detailsFilter = detailsFilter != null ? detailsFilter : SectionFilter.SHOW_ALL;
	}

	/** Sets the section configuration of the sheets from the filters (before a generation). */
	public void applySectionFilters() {
		ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL = summaryFilter == SectionFilter.SHOW_NONE;
		ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = summaryFilter == SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS;
		ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL = detailsFilter == SectionFilter.SHOW_NONE;
		ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = detailsFilter == SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS;
	}
}
