/*
 * Builds an appendix page with three cards, added in fixed order: project elements that carry a
 * custom descriptor, custom link propagation rules grouped by page, and the layout styles used in
 * the project. Each card is a titled div holding a "list" div with one "node" div per entry.
 * Elements and pages are ordered with the context's hierarchical comparator, and styles
 * alphabetically. The context must be an AbstractWebMLDocContext and its project root an
 * IWebProject, because both are cast without checks.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.ide.core.modeldoc.AbstractWebMLDocContext;
import com.cyderex.ide.core.modeldoc.CustomPropagationRulesManager;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReportPage extends WebMLDocAppendixPage {
	public ReportPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
        super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected void fill(AbstractContainer appendixContainer) {
		// The call order sets the order of the cards in the generated appendix.
		appendCustomDescriptorsCard(appendixContainer);
		appendCustomPropagationRulesCard(appendixContainer);
		appendUsedStylesCard(appendixContainer);
	}
	
    private void appendCustomDescriptorsCard(AbstractContainer appendixContainer) {
        Div mainDiv = appendixContainer.addDiv("CustomDescriptors");
        mainDiv.addTitle("Custom Descriptors");
        Div listDiv = mainDiv.addDiv("list");
        
        IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();
        // The XPath matches every element whose customDescriptor attribute is non-empty. The
        // result is copied into a list so it can be sorted.
        List<IMFElement> list = new ArrayList<IMFElement>(webProject.selectElements("//*[string(@customDescriptor) != '']")); 
        Collections.sort(list, modelDocContext.getHierarchicalElementComparator());
        
        for (IMFElement elem : list) {
            // Matches that are not IWebMLElement instances are skipped, so they produce no node.
            if (elem instanceof IWebMLElement) {
            	listDiv.addDiv("node").addFullPathElements(elem, true);
            } 
        }
        
    }

    private void appendCustomPropagationRulesCard(AbstractContainer appendixContainer) {
        Div mainDiv = appendixContainer.addDiv("CustomPropagationRules");
        mainDiv.addTitle("Custom Propagation Rules");
        Div listDiv = mainDiv.addDiv("list");
        
        // The cast throws ClassCastException if the context is any other IModelDocContext
        // implementation.
        CustomPropagationRulesManager cprMgr = ((AbstractWebMLDocContext) modelDocContext).getCustomPropagationRulesManager();
        Map<IPage, Set<ICustomLinkPropagations>> page2customLinkPropMap = cprMgr.getCustomLinkPropagationsMap();
        // The map keys are copied so the pages can be sorted rather than listed in the map's own
        // iteration order.
        List<IPage> pages = new ArrayList<IPage>(page2customLinkPropMap.keySet());
        Collections.sort(pages, modelDocContext.getHierarchicalElementComparator());
        
        for (IPage page : pages) {
        	Set<ICustomLinkPropagations> set = page2customLinkPropMap.get(page);
        	// A page whose set is null or empty gets no node, so the card lists only pages that
        	// have at least one rule.
        	if (set != null && !set.isEmpty()) {
        		List<ICustomLinkPropagations> clpList = new ArrayList<ICustomLinkPropagations>(set);
                Collections.sort(clpList, modelDocContext.getHierarchicalElementComparator());

                Div nodeDiv = listDiv.addDiv("node");
                nodeDiv.addDiv("page").addFullPathElements(page, true);
                Div rulesDiv = nodeDiv.addDiv("rules");
                for (ICustomLinkPropagations clp : clpList) {
                	Div progationDiv = rulesDiv.addDiv("progation");
                	progationDiv.addDiv("customLinkPropagation").addElementRef(clp, true, ModelDocSheet.STANDARD_SHEET_KIND);
                	
                	String navigatedLinkId = clp.valueOf("@navigatedLink");
                	// Blank ids and the two literal values "#default#" and "#nc-links#" are not
                	// looked up as element ids, so the rule gets no navigatedLink div.
                	if (!StringUtils.isBlank(navigatedLinkId) && !"#default#".equals(navigatedLinkId) && !"#nc-links#".equals(navigatedLinkId)) {
                		IMFElement navigatedLink = clp.getElementById(navigatedLinkId);
                		// The lookup result is shown only if it is an IInteractionFlow. A null
                		// result or any other type is silently dropped.
                		if (navigatedLink instanceof IInteractionFlow) {
                			progationDiv.addDiv("navigatedLink").addElementRef(navigatedLink, true, ModelDocSheet.STANDARD_SHEET_KIND);
                    	}
                	}
                	
                	// The link sequence is checked independently of the navigated link, so a rule
                	// can show either one, both or neither.
                	String linkSequenceId = clp.valueOf("@linkSequence");
                	if (!StringUtils.isBlank(linkSequenceId)) {
                		IMFElement linkSequence = clp.getElementById(linkSequenceId);
                		if (linkSequence instanceof ILinkSequence) {
                			progationDiv.addDiv("linkSequence").addElementRef(linkSequence, true, ModelDocSheet.STANDARD_SHEET_KIND);
                    	}
                	}
                }
        	}
        }
    }

    private void appendUsedStylesCard(AbstractContainer appendixContainer) {
        Div mainDiv = appendixContainer.addDiv("UsedStyles");
        mainDiv.addTitle("Used Styles");
        Div listDiv = mainDiv.addDiv("list");
        
        IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();
        List<IMFElement> list = new ArrayList<IMFElement>(webProject.selectElements("//*[string(@layout:style) != '']")); 
        
        Set<String> usedStyleSet = new HashSet<String>();
		// This is the default style project name for the given style nature. It is always listed
		// first, whether or not any element uses it.
		String defaultStyleName = StylesPlugin.getDefaultStyleProjectName("com.cyderex.ide.styles.wrstylenature"); 
		
        for (IMFElement elem : list) {
            if (elem instanceof IWebMLElement) {
            	// The set removes duplicates, so each style name appears once however many
            	// elements use it.
            	usedStyleSet.add(((IWebMLElement) elem).valueOf("@layout:style"));
            } 
        }
        // The default name is removed here and reinserted at index 0 after sorting, so it appears
        // exactly once and at the top. For example, {B, Default, A} becomes [A, B] and then
        // [Default, A, B].
        usedStyleSet.remove(defaultStyleName);
        
        List<String> usedStyleList = new ArrayList<String>(usedStyleSet);
        Collections.sort(usedStyleList);
        usedStyleList.add(0, defaultStyleName);
        for (String style : usedStyleList) {
        	listDiv.addDiv("node").addLabel(style);        	
        }
    }
}
