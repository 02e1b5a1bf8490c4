/*
 * Defines a read-only store rating model in which each marker interface names a property, its
 * getter returns the value, and annotations set defaults, an XPath binding or helper-computed
 * logic.
 */
package com.cyderex.ide.store.core.model;

import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.XPath;

public interface IRating extends IModelElement
{
    /**
     * An unset Id reads as Integer.MIN_VALUE, unlike any ordinary positive id.
     */
    @DefaultIntegerValue(Integer.MIN_VALUE)
    public interface Id extends IModelProperty
    {
    }
    
    public int getId();
    
    @DefaultIntegerValue(0)
    public interface Vote extends IModelProperty
    {
    }
    
    public int getVote();
    
    public interface Review extends IModelProperty
    {
    }
    
    /**
     * Review text comes from the "Review" element.
     */
    @XPath("Review")
    public String getReview();
    
    public interface Timestamp extends IModelProperty
    {
    }
    
    /**
     * StoreModelHelper computes the timestamp.
     */
    @CustomMethod(StoreModelHelper.class)
    public java.sql.Timestamp getTimestamp();
    
    public interface UserId extends IModelProperty
    {
    }
    
    public String getUserId();
}
