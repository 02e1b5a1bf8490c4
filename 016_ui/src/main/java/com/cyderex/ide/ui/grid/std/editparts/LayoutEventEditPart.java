/*
 * Adds nothing; all behaviour comes from AbstractLayoutElementEditPart.
 */
package com.cyderex.ide.ui.grid.std.editparts;

final class LayoutEventEditPart extends AbstractLayoutElementEditPart {
}
