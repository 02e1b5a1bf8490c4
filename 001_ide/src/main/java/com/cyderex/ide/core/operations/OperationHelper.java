package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helper for operations.
 * 
 */
public class OperationHelper {

    /**
     * Holds static helpers only, so it is not instantiated.
     */
    private OperationHelper() {
    }

    /**
     * Creates a new string with the landmarks attribute.
     * 
     * @param parent the parent element
     * @param value the landmark id
     * @param add true if the value must be added, false if it must be removed
     * @return the new attribute string
     */
    public static final String getNewLandmarksAttribute(IMFElement parent, String value, boolean add) {
        // Tokens are split on spaces, and runs of spaces collapse. For example, "u1  u2" plus
        // added "u3" gives "u1 u2 u3".
        String currentValue = parent.valueOf("@landmarks");
        List<String> tokens = new ArrayList<String>(Arrays.asList(StringUtils.split(currentValue, ' ')));
        // A value that is already present is not added again, but the result is still rejoined
        // with single spaces.
        if (tokens.contains(value) && add) {
            return StringUtils.join(tokens.iterator(), ' ');
        } else if (add) {
            // The id must be a direct child of parent, or sit under OperationGroup/OperationUnits,
            // OperationUnits or ContentUnits. Otherwise the original string comes back untouched.
            if (parent.selectSingleElement("*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else if (parent.selectSingleElement("OperationGroup/OperationUnits/*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else if (parent.selectSingleElement("OperationUnits/*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else if (parent.selectSingleElement("ContentUnits/*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else {
                return currentValue;
            }
        } else {
            // Only the first occurrence is removed. Removing an absent value just normalizes the
            // spacing.
            tokens.remove(value);
        }
        return StringUtils.join(tokens.iterator(), ' ');
    }

    /**
     * Creates a new string with the ordered list of unit id.
     * 
     * @param parent the parent element
     * @param qname the ordered attribute qualified name
     * @param value the unit id
     * @param add true if the value must be added, false if it must be removed
     * @return the new attribute string
     */
    public static final String getNewOrderAttribute(IMFElement parent, String qname, String value, boolean add) {
        // Same rules as getNewLandmarksAttribute, except that ids under
        // OperationGroup/OperationUnits are not looked up.
        String currentValue = parent.valueOf('@' + qname);
        List<String> tokens = new ArrayList<String>(Arrays.asList(StringUtils.split(currentValue, ' ')));
        if (tokens.contains(value) && add) {
            return StringUtils.join(tokens.iterator(), ' ');
        } else if (add) {
            if (parent.selectSingleElement("*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else if (parent.selectSingleElement("OperationUnits/*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else if (parent.selectSingleElement("ContentUnits/*[@id = '" + value + "']") != null) {
                tokens.add(value);
            } else {
                return currentValue;
            }
        } else {
            tokens.remove(value);
        }
        return StringUtils.join(tokens.iterator(), ' ');
    }
}
