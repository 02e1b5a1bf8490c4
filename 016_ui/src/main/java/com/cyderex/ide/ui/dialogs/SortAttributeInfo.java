/*
 * Holds one sort criterion: an attribute reference, the attribute it resolves to, and a direction
 * kept as text from ORDER_VALUES, where the empty string means no sorting. The int-based accessors
 * map the direction to and from its position in ORDER_VALUES, so a combo editor can work with
 * indexes.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.WRUIPlugin;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class SortAttributeInfo {

    /**
     * Index 0 means no order, and indexes 1 and 2 are the two directions; combo editors rely on
     * this order.
     */
    public static final String[] ORDER_VALUES = new String[]{ "", "ascending", "descending" };

    public final String          ref;

    public final IAttribute      attribute;

    private String               order;

    public SortAttributeInfo(String ref, IAttribute attribute, String order) {
        this.ref = ref;
        this.attribute = attribute;
        // The checks run after assignment: an empty or null ref throws IllegalArgumentException,
        // and a null attribute throws NullPointerException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(this.ref));
        Preconditions.checkNotNull(this.attribute);
        setOrder(order);
    }

    public SortAttributeInfo(SortAttributeInfo sortAttr) {
        this(sortAttr.ref, sortAttr.attribute, sortAttr.order);
    }

    public String getOrder() {
        return order;
    }

    public int getOrderIndex() {
        // Returns -1 when order holds a string that is not in ORDER_VALUES.
        return ArrayUtils.indexOf(ORDER_VALUES, order);
    }

    public void setOrder(String order) {
        // Null becomes "", so order is never null, which equals and hasOrder depend on.
        this.order = StringUtils.defaultString(order);
    }

    public void setOrder(int orderIndex) {
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        setOrder(ORDER_VALUES[orderIndex]);
    }

    public boolean hasOrder() {
        return !"".equals(order);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SortAttributeInfo)) {
            return false;
        }
        SortAttributeInfo info = (SortAttributeInfo) obj;
        if (!ref.equals(info.ref)) {
            return false;
        }
        if (!ObjectUtils.equals(attribute, info.attribute)) {
            // Two entries with the same ref but different attributes are logged as an error and
            // treated as unequal.
            Logs.logError(new RuntimeException("Invalid attributes!"), WRUIPlugin.getDefault().getBundle());
            return false;
        }
        if (!order.equals(info.order)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing uses only ref, which stays consistent with equals because equal entries always
        // share their ref.
        return ref.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "Ref='" + ref + "' order='" + getOrder() + "'";
    }
    
}
