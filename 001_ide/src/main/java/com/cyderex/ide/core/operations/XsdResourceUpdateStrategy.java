/*
 * Inherits all behaviour from AbstractWebMLUpdateStrategy for XSD resources and adds none.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IXsdResource;

public final class XsdResourceUpdateStrategy extends
        AbstractWebMLUpdateStrategy<IXsdResource> {

}
