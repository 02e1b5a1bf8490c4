/*
 * Supplies content-assist proposals for runtime templates of one content type. All loading happens
 * in the constructor, which gathers member, inner, outer and tag proposals; the tag proposals come
 * from two locations under the same "wr" prefix.
 */
package com.cyderex.ide.ui.editors.template;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import java.util.Set;

class RuntimeTemplateProposalProvider extends TemplateProposalProvider {

    /**
     * Holds the single prefix "wr:" and is returned directly by getGenerationTagPrefixes rather
     * than copied.
     */
    private static final Set<String> GENERATION_TAG_PREFIXES = Sets.newHashSet(
            "wr:");

    public RuntimeTemplateProposalProvider(String contentType) {
        // The script kind pairs the fixed kind "rtx" with the given content type.
        super(ScriptKind.of("rtx", contentType));

        loadMemberProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");
        loadInnerProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");
        loadOuterProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");

        // Tags are loaded first from a path inside the jar and then from a source-tree path, and
        // both register under "wr".
        loadTagProposals("com.cyderex.rtx",
                "com.cyderex.rtx.jar!com/cyderex/rtx/groovy/tags/wr", "wr");

        loadTagProposals("com.cyderex.rtx",
                "src/com/cyderex/rtx/groovy/tags/wr", "wr");

    }

    public static Set<String> getGenerationTagPrefixes() {
        return GENERATION_TAG_PREFIXES;
    }

}
