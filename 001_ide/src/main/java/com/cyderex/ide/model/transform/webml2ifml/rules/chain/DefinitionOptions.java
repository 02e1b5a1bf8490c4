/*
 * Mutable option holder for one definition: a transaction flag and a protected flag, both false
 * until set, plus a forced id info.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

final class DefinitionOptions
{

	public boolean isTransaction()
	{
		return fTransaction;
	}

	public void setTransaction(boolean isTransaction)
	{
		fTransaction = isTransaction;
	}

	public EntranceInfo.ForcedIdInfo getForcedId()
	{
		// Null until setForcedId is called. The setter rejects null with NullPointerException, so
		// once set, the value cannot be cleared.
		return fForcedIdInfo;
	}

	public boolean isProtected()
	{
		return fProtected;
	}

	public void setProtected(boolean isProtected)
	{
		fProtected = isProtected;
	}

	public void setForcedId(EntranceInfo.ForcedIdInfo forcedIdInfo)
	{
		fForcedIdInfo = Preconditions.checkNotNull(forcedIdInfo);
	}

	private boolean fTransaction;
	private boolean fProtected;
	private EntranceInfo.ForcedIdInfo fForcedIdInfo;
	
}
