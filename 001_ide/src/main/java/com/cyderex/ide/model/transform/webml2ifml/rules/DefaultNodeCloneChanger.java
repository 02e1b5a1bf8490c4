/*
 * Renames a cloned declarer node by appending "Cln" to its final id; when a contributor is set, it
 * also inserts "F" and a running counter.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.commons.dom4j.transform.NodeEditor;
import com.cyderex.commons.mf.MFElementHelper;

public class DefaultNodeCloneChanger implements NodeChanger {

    private final String contributor;
    /**
     * Advances only on calls made with a non-empty contributor. With a final id "ab", successive
     * calls yield "abF0Cln" and then "abF1Cln".
     */
    int cnt = 0;

    public DefaultNodeCloneChanger(String contributor) {
        this.contributor = contributor;
    }

    public void changeClonedDeclarerNode(NodeEditor node) {
        final String oldFinalId = MFElementHelper.getFinalId(node.getValue());
        final String newValue;
        if (Strings.isNullOrEmpty(contributor)) {
            newValue = oldFinalId + "Cln";
        } else {
            newValue = oldFinalId + "F" + (cnt++) + "Cln";
        }
        node.setValue(newValue);
    }

}
