/*
 * Matches only attribute nodes named "id"; elements and attributes with any other name are
 * rejected.
 */
package com.cyderex.ide.model.transform;

import org.dom4j.Node;
import org.dom4j.NodeFilter;

class IdAttributeFilter implements NodeFilter {
    public boolean matches(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE
            && "id".equals(node.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Node visibile to " + "project nodes";
    }
}
