/*
 * Returns the definition info for a source, reusing a cached one built from an equal source when
 * possible and otherwise building and caching a new one. Sources whose hash is null skip the
 * cache: they are always built fresh and never registered.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.DefinitionSource;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.DefinitionSourceHash;

final class ActionDefinitionRetriever {
	
	private ActionDefinitionRetriever() {
		// nothing to do
	}
	
	public static IOriginalInputDefinitionInfo get(
			DefinitionSource source, 
			ChainTransformationContext chainTransformationContext,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		
		DefinitionSourceHash definitionSourceHash = source.getDefinitionSourceHash();
		if(definitionSourceHash != null) {
		
			// reuse a cached definition built from an equal source
			for(IOriginalInputDefinitionInfo candidateDefinition : 
					chainTransformationContext.definitionsCache.getCandidates(definitionSourceHash)) {
				
				// The hash only narrows the candidates; equalsSource decides the actual match.
				if(candidateDefinition.equalsSource(source)) {
					return candidateDefinition;
				}
			}
		
		}
		
		IOriginalInputDefinitionInfo definition = DefinitionInfoBuilder.build(
				source, 
				chainTransformationContext, 
				converterHandler);
		
		if(definitionSourceHash != null) {
			chainTransformationContext.definitionsCache.register(
					definitionSourceHash,
					definition);
		}
		
		return definition;
	}

}
