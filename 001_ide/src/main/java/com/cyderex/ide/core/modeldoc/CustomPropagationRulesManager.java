/*
 * Indexes a web project's custom link propagation elements once, in the constructor, into two
 * maps: each page to the propagation elements it holds, and each navigated link to its link
 * sequence. Later calls only read these maps, so changes to the model after construction are not
 * seen.
 */
package com.cyderex.ide.core.modeldoc;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class CustomPropagationRulesManager {
    
    private final Map<IInteractionFlow, ILinkSequence> link2linkSequenceMap;
    
    private final Map<IPage, Set<ICustomLinkPropagations>> page2customLinkPropMap;
    
    public CustomPropagationRulesManager(IWebProject webProject) {
        this.link2linkSequenceMap = Maps.newHashMap();
        this.page2customLinkPropMap = new HashMap<IPage,Set<ICustomLinkPropagations>>();
        
        // Every element found under the qualified name "CustomLinkPropagations" is examined; only
        // those that pass the checks below are indexed.
        Set<IMFElement> customLinkPropagationsSet = webProject.getElementsByQualifiedName("CustomLinkPropagations");
        for (IMFElement clp : customLinkPropagationsSet) {
            IMFElement parent = clp.getParentElement();
            // Only propagation elements that sit directly under a page are kept.
            if (!(clp instanceof ICustomLinkPropagations) || !(parent instanceof IPage)) continue;
            
            String navigatedLinkId = clp.valueOf("@navigatedLink");
            String linkSequenceId = clp.valueOf("@linkSequence");
            // Both ids are required; if either is blank the element is left out of both maps, not
            // only the link map.
            if (StringUtils.isBlank(navigatedLinkId) || StringUtils.isBlank(linkSequenceId)) {
                continue;
            }
            
            IPage page = (IPage)parent;
            Set<ICustomLinkPropagations> set = page2customLinkPropMap.get(page);
            if(set == null){
                set = new HashSet<ICustomLinkPropagations>();
                page2customLinkPropMap.put(page, set);
            }
            set.add((ICustomLinkPropagations)clp);
            // These two special ids do not name a link, so the element stays in the page map but
            // adds no link-to-sequence entry.
            if("#default#".equals(navigatedLinkId) || "#nc-links#".equals(navigatedLinkId))
                continue;
            IMFElement navigatedLink = webProject.getElementById(navigatedLinkId);
            IMFElement linkSequence = webProject.getElementById(linkSequenceId);
            // Ids that do not resolve to a flow and a link sequence respectively are ignored.
            if (!(navigatedLink instanceof IInteractionFlow) || !(linkSequence instanceof ILinkSequence)) {
                continue;
            }
            
            // If two elements name the same link, the one seen later replaces the earlier entry.
            link2linkSequenceMap.put((IInteractionFlow)navigatedLink, (ILinkSequence) linkSequence);
        }
    }
    
    public Map<IPage, Set<ICustomLinkPropagations>> getCustomLinkPropagationsMap(){
        // The returned map cannot be modified, but the sets it holds are the manager's own sets.
        return Collections.unmodifiableMap(page2customLinkPropMap);
    }
    
    public ILinkSequence getLinkSequence(IInteractionFlow link) {
        // A null link gives null, and so does a link with no recorded sequence.
        return link != null ? link2linkSequenceMap.get(link) : null;
    }
}
