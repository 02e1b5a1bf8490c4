/*
 * Supplies, for each element and attribute name, whether the attribute holds ID references, how
 * its value splits into tokens and which tokens are keywords.
 */
package com.cyderex.ide.model.transform;

import java.util.Set;

public interface IModelInfoProvider {

    boolean isIdRefAttribute(String elementName, String attributeName);

    SplitMatcher getIdRefAttributeSplitter(String elementName,
                                           String attributeName);

    Set<String> getIdRefAttributeKeywords(String elementName,
                                          String attributeName);

}
