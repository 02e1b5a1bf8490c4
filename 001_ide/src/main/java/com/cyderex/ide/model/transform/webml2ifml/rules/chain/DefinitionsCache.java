/*
 * Offers registration and candidate lookup of original-input definition infos by definition source
 * hash. The chain context holds one instance.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import java.util.Collection;

final class DefinitionsCache
{
	void register(DefinitionSourceCollectors.DefinitionSourceHash definitionSourceHash, IOriginalInputDefinitionInfo definition)
	{
		
	}

	Collection<IOriginalInputDefinitionInfo> getCandidates(DefinitionSourceCollectors.DefinitionSourceHash definitionSourceHash)
	{
		return null;
	}
}
