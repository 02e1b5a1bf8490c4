/*
 * Root-element variant of IDataModel, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IDataModelProject extends IMFRootElement, IDataModel {

}
