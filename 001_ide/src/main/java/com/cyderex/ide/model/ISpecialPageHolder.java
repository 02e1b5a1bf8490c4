package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the features common to the IFML Elements which can hold in
 * its children used both in the definition of a presentational layout and in the aspect oriented magement of the
 * layout.
 * 
 *
 */
public interface ISpecialPageHolder extends IMFElement, ILayoutDecorationHolder {

}
