package com.cyderex.mf.core;

/**
 * The changes of a document between startUpdate and endUpdate.
 */
public interface IModelUpdateSession {

	/** Sets (null: removes) a property of an element. */
	void setProperty(IModelElement element, Class<? extends IModelProperty> property, Object value);

	void setText(IModelElement element, String text);

	void addChild(IModelElement parent, IModelElement child);

	void removeChild(IModelElement parent, IModelElement child);
}
