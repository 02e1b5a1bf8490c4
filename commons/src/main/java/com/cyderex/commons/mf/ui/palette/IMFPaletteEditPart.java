package com.cyderex.commons.mf.ui.palette;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.gef.palette.PaletteEntry;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/** An edit part of the editor's palette that shows only the entries available for the shown element. */
public interface IMFPaletteEditPart {

	/** Decides which palette entries are available for the kind of element the editor shows. */
	interface Tester {

		boolean computeIsAvailable(PaletteEntry paletteEntry, ISpecialInputElementType inputElementType,
				MFGraphEditor graphEditor);

		/** The kinds of shown element that restrict the palette. */
		Collection<ISpecialInputElementType> getSpecialInputElementTypes();

		boolean hasLeftToolBar(MFGraphEditor graphEditor);
	}

	/** Every entry is available, no special kinds, a left tool bar. */
	abstract class AbstractTester implements Tester {

		public boolean computeIsAvailable(PaletteEntry paletteEntry, ISpecialInputElementType inputElementType,
				MFGraphEditor graphEditor) {
			return true;
		}

		public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
			return Collections.emptySet();
		}

		public boolean hasLeftToolBar(MFGraphEditor graphEditor) {
			return true;
		}
	}

	Tester getTester();
}
