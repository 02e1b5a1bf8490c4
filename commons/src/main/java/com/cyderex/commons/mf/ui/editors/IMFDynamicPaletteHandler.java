package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;

/**
 * Gives the palette drawers whose entries depend on the project (component types, events):
 * categories of tool entry groups, recomputed when the palette is shown.
 */
public interface IMFDynamicPaletteHandler {

	/** A creation factory that may refuse some kinds of shown element. */
	interface IValidatingCreationFactory extends CreationFactory {

		boolean validate(ISpecialInputElementType specialInputElementType);
	}

	/** Entries shown together. */
	final class ToolEntryGroup {

		public final List<ToolEntry> entries;

		public ToolEntryGroup(List<ToolEntry> entries) {
			this.entries = entries;
		}

		public ToolEntryGroup(ToolEntry[] entries) {
			this(java.util.Arrays.asList(entries));
		}
	}

	/** A palette entry added after the categories (e.g. getting more components). */
	abstract class DynamicExtraCategoryInfo {

		private final String label;

		protected DynamicExtraCategoryInfo(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public abstract ToolEntry createEntry();
	}

	MFGraphEditor getEditor();

	List<String> getCategoryKeys();

	String getCategoryLabel(String categoryKey);

	List<ToolEntryGroup> getCategoryToolEntryGroups(String categoryKey);

	List<DynamicExtraCategoryInfo> getExtraCategories(MFGraphEditor graphEditor);
}
