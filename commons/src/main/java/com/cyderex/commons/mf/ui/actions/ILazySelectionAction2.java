package com.cyderex.commons.mf.ui.actions;

/**
 * Marks a lazy selection action whose enablement does not depend on the point of the context menu,
 * so the menu may reuse one instance for every location.
 */
public interface ILazySelectionAction2 {
}
