package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;

/**
 * The title presentation shared by the model's graph editors. The framework's presentation type
 * declares no members yet, so this one adds none.
 */
public final class WebMLTitlePresentation implements IMFTitlePresentation {
}
