/*
 * Declares an empty, deprecated, package-private class with no members.
 */
package com.cyderex.ide.styles.ui.actions;

@Deprecated
class NewTemplateAction  {
}
