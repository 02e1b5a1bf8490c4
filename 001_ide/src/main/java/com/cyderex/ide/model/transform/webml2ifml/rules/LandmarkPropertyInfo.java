/*
 * Records a landmark element. get returns null unless the "landmark" attribute is exactly "true".
 * Otherwise it keeps the element's id as the old value and the element's parent as owner, skipping
 * one level when that parent is an Operations or Events container.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Strings;

import org.dom4j.Element;

public final class LandmarkPropertyInfo {
	
	private final String oldValue;
	private final Element owner;
	
	/**
	 * Private; the assertions require a non-empty id and an owner.
	 */
	private LandmarkPropertyInfo(String oldValue, Element owner) {
		this.oldValue = oldValue;
		this.owner = owner;
		assert !Strings.isNullOrEmpty(oldValue);
		assert owner != null;
	}
	
	public String getOldValue() {
	    return oldValue;
  }
	
	public Element getOwner() {
		return owner;
	}
	
	public static LandmarkPropertyInfo get(Element element){
		if(!"true".equals(element.attributeValue("landmark"))){
			return null;
		}
		Element parent = element.getParent();
		String parentQualifiedName = parent.getQualifiedName();
    // Operations and Events are only containers, so the owner becomes the element above them.
    if ("Operations".equals(parentQualifiedName) || 
    		"Events".equals(parentQualifiedName)) {
      parent = parent.getParent();
    }
    return new LandmarkPropertyInfo(element.attributeValue("id"), parent);
	}

}
