package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.modeldoc.IModelDocProperty;

/**
 * A descriptor that documents its attribute itself.
 */
public interface ICustomClipboardAttributeDescriptor extends IClipboardAttributeDescriptor {

	IModelDocProperty createModelDocProperty();
}
