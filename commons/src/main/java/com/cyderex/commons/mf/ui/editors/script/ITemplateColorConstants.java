package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.swt.graphics.RGB;

/**
 * The default colors of the parts of a template.
 */
public interface ITemplateColorConstants {

	RGB TEXT = new RGB(0, 0, 0);

	RGB SCRIPT = new RGB(128, 0, 64);

	RGB EXPR = new RGB(0, 0, 192);

	RGB STRING = new RGB(42, 0, 255);

	RGB ATTRIBUTE = new RGB(127, 0, 127);

	RGB DIRECTIVE = new RGB(63, 127, 95);

	RGB GENERATION_TAG = new RGB(0, 128, 128);

	RGB JSP_TAG = new RGB(128, 64, 0);
}
