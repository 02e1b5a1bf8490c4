package com.cyderex.commons.mf.ui.compare.comparators;

/**
 * A compared node whose differences are those of its property descriptors (getPropertyDescriptors),
 * read on its element.
 */
public interface IMFPropertyComparator extends IMFBaseComparator {
}
