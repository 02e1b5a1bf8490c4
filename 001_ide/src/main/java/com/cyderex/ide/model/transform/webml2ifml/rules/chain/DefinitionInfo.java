/*
 * Base for definition infos with a one-way lifecycle: done may run only once, and only afterwards
 * do getDefinition and equalsSource work. Calling either of them before done, or calling done
 * twice, throws IllegalStateException.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;

abstract class DefinitionInfo implements IDefinitionInfo
{

	protected DefinitionInfo(ActionDefinitionHandler definition)
	{
		this.definition = definition;
	}

	protected final void checkState(boolean done)
	{
		Preconditions.checkState(fDone == done);
	}
	
	@Override
	public final IDefinitionInfo done()
	{
		checkState(false);
		// The hook runs before the flag is set, so a call to getDefinition inside doDone throws.
		doDone();
		fDone = true;
		return this;
	}

	protected void doDone()
	{
	}

	@Override
	public final ActionDefinitionHandler getDefinition()
	{
		checkState(true);
		return definition;
	}
	
	private boolean doEqualsSource(DefinitionSourceCollectors.DefinitionSource source)
	{
		checkState(true);
		return false;
	}
	
	@Override
	public boolean equalsSource(DefinitionSourceCollectors.DefinitionSource source)
	{
		return doEqualsSource(source);
	}

	protected final ActionDefinitionHandler definition;
	private boolean fDone = false;

}
