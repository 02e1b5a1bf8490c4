package com.cyderex.commons.mf.ui.properties;

/**
 * Marks a property section that also edits a multiple selection of homogeneous elements.
 */
public interface IBulkSection {
}
