/*
 * Property-section filter that accepts a model only when the inherited bulk filter accepts it, the
 * model is an IWebComponent, and its usage equals the one fixed at construction. Subclasses choose
 * only the usage, because evaluateModel is final.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IWebComponent;

import javax.annotation.Nonnull;

abstract class AbstractWebComponentPropertySectionFilter
  extends WebMLBulkPropertySectionFilter
{
	@Nonnull
	private final IWebComponent.Usage fUsageFilter;

	AbstractWebComponentPropertySectionFilter(@Nonnull IWebComponent.Usage usageFilter )
  {
	  // A null usage throws NullPointerException and UNKNWON throws IllegalArgumentException, so
	  // fUsageFilter always holds a concrete usage.
	  this.fUsageFilter = Preconditions.checkNotNull( usageFilter );
	  Preconditions.checkArgument( IWebComponent.Usage.UNKNWON != usageFilter );
  }

	@Override
	public final boolean evaluateModel( IMFElement aModel,
	                                    ISectionDescriptor aSectionDescriptor )
	{
		if( !super.evaluateModel( aModel, aSectionDescriptor ) ) {
			return false;
		}
		if( !( aModel instanceof IWebComponent ) ) {
			return false;
		}
		IWebComponent aWebComponent = (IWebComponent) aModel;
		if( aWebComponent.getUsage( ) == fUsageFilter ) {
			return true;
		}
		return false;
	}
}
