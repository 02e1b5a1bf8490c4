package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFResourceProvider;

/**
 * The resource provider of the Web Project editor, handed to the multi-editor framework; the
 * framework asks it for nothing beyond its type.
 */
final class WebProjectEditorResourceProvider implements IMFResourceProvider {
}
