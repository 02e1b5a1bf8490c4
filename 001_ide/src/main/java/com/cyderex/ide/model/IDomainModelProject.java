/*
 * Combines the root element contract with the domain model and adds no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IDomainModelProject extends IMFRootElement, IDomainModel {

}
