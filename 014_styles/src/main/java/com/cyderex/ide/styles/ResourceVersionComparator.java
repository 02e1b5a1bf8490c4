/*
 * Orders version strings made of dot-separated segments, and splits each segment into runs of
 * digits and letters. A null or empty version sorts below any non-empty one. Missing trailing
 * segments count as "0", so "3.0" equals "3". Digit runs compare as BigInteger and letter runs as
 * strings, and a number facing a letter run is compared as its decimal text. validate reuses the
 * same walk in a mode that keeps going past differences, so it fails only when a segment cannot be
 * parsed.
 */
package com.cyderex.ide.styles;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResourceVersionComparator implements Comparator<String> {

    /**
     * When true, compareParts and splitPart run extra state checks on run types and builder state.
     */
    private static final boolean DEBUG = "" //$NON-NLS-1$
	    .equals("x") //$NON-NLS-1$
	    || MFDebugHelper.ENABLED;

    /**
     * Single shared instance; the constructor is private.
     */
    public static final ResourceVersionComparator INSTANCE = new ResourceVersionComparator();

    private ResourceVersionComparator() {
	// nothing to do
    }

    /**
     * Any parse failure, such as an empty segment or a '-' character, is rethrown as a
     * RuntimeException naming both inputs.
     */
    @Override
    public int compare(String v1, String v2) {
	try {
	    return doCompare(v1, v2, false);
	} catch (Throwable e) {
	    throw new RuntimeException("Error comparing " + v1 + " and " + v2, e);
	}
    }

    private static int doCompare(String v1, String v2, boolean validating) {
	boolean empty1 = Strings.isNullOrEmpty(v1);
	boolean empty2 = Strings.isNullOrEmpty(v2);
	if (!empty1 && empty2) {
	    return 1;
	}
	if (empty1 && !empty2) {
	    return -1;
	}
	if (empty1 && empty2) {
	    return 0;
	}
	v1 = Strings.nullToEmpty(v1);
	v2 = Strings.nullToEmpty(v2);
	if (v1.equals(v2)) {
	    return 0;
	}
	// Splitter keeps empty pieces, so "1..2" yields an empty middle segment that splitPart
	// rejects.
	Iterator<String> iter1 = Splitter.on('.').split(v1).iterator();
	Iterator<String> iter2 = Splitter.on('.').split(v2).iterator();
	// Guard against runaway iteration: more than 9000 segments fails the state check.
	int loop = 9000;
	while (true) {
	    Preconditions.checkState(loop-- > 0, "Loop occurred");
	    boolean hasNext1 = iter1.hasNext();
	    boolean hasNext2 = iter2.hasNext();
	    if (!hasNext1 && !hasNext2) {
		return 0;
	    }
	    // The shorter version is padded with "0". For "1.2" vs "1", the second segment compares
	    // "2" with "0", giving a positive result.
	    String part1 = hasNext1 ? iter1.next() : "0";
	    String part2 = hasNext2 ? iter2.next() : "0";
	    int res = compareParts(part1, part2, validating);
	    if (res != 0) {
		// When validating, differences are ignored so that every segment of both strings gets
		// parsed. The loop then ends only when both are used up.
		if (validating) {
		    continue;
		}
		return res;
	    }
	}

    }

    /**
     * Compares two segments run by run and returns the first non-zero result. A missing run is
     * padded with "", so "0" vs "0a" compares [0] with [0, "a"], and "" vs "a" gives a negative
     * result.
     */
    private static int compareParts(String part1, String part2,
	    boolean validating) {
	Iterator<Object> iter1 = splitPart(part1).iterator();
	Iterator<Object> iter2 = splitPart(part2).iterator();
	int loop = 9000;
	while (true) {
	    Preconditions.checkState(loop-- > 0, "Loop occurred");
	    boolean hasNext1 = iter1.hasNext();
	    boolean hasNext2 = iter2.hasNext();
	    if (!hasNext1 && !hasNext2) {
		return 0;
	    }
	    Object obj1 = hasNext1 ? iter1.next() : "";
	    Object obj2 = hasNext2 ? iter2.next() : "";
	    // Mixed types compare as text. In "2.0" vs "2.b", 0 becomes "0", which sorts before "b",
	    // so the result is negative.
	    if (obj1 instanceof String && obj2 instanceof BigInteger) {
		obj2 = obj2.toString();
	    } else if (obj1 instanceof BigInteger && obj2 instanceof String) {
		obj1 = obj1.toString();
	    }
	    if (DEBUG) {
		Class<?> cl1 = obj1.getClass();
		Class<?> cl2 = obj2.getClass();
		Preconditions.checkState(cl1 == cl2, "Wrong classes " + cl1
			+ " vs " + cl2);
	    }
	    int res;
	    if (obj1 instanceof String) {
		String s1 = (String) obj1;
		String s2 = (String) obj2;
		res = s1.compareTo(s2);
	    } else if (obj1 instanceof BigInteger) {
		BigInteger i1 = (BigInteger) obj1;
		BigInteger i2 = (BigInteger) obj2;
		res = i1.compareTo(i2);
	    } else {
		throw new RuntimeException("Unexpected error");
	    }
	    if (res != 0) {
		if (validating) {
		    continue;
		}
		return res;
	    }
	}
    }

    /**
     * Splits a segment into alternating BigInteger and String runs, e.g. "3beta5" → [3, "beta", 5].
     * An empty segment, as in "1..2" or a trailing dot, fails the check. Any character that is
     * neither a letter nor a digit throws.
     */
    private static Iterable<Object> splitPart(String part) {
	Preconditions.checkState(!Strings.isNullOrEmpty(part));
	List<Object> result = Lists.newArrayList();
	char[] chars = part.toCharArray();
	BigInteger currentNumber = null;
	StringBuilder sb = null;
	Boolean isDigitState = null;
	for (char c : chars) {
	    boolean isDigit = Character.isDigit(c);
	    boolean isLetter = Character.isLetter(c);
	    if (!isDigit && !isLetter) {
		throw new RuntimeException("Unsupported char " + c);
	    }
	    // A switch between digit and letter flushes the pending run: at most one of currentNumber
	    // and sb is non-null at any time.
	    if (isDigitState != null && isDigitState != isDigit) {
		if (currentNumber != null) {
		    result.add(currentNumber);
		    currentNumber = null;
		    if (DEBUG) {
			Preconditions.checkState(isDigitState);
			Preconditions.checkState(sb == null);
		    }
		} else if (sb != null) {
		    result.add(sb.toString());
		    sb = null;
		    if (DEBUG) {
			Preconditions.checkState(!isDigitState);
			Preconditions.checkState(currentNumber == null);
		    }
		}
	    }
	    isDigitState = isDigit;
	    if (isDigit) {
		// The digit value is the offset from '0'. Each further digit shifts the number one decimal
		// place, so "100" builds 1, then 10, then 100, with no overflow limit.
		int i = (int) c;
		i -= 48;
		if (DEBUG) {
		    Preconditions
			    .checkState(i >= 0 && i <= 9,
				    "Wrong value %s != %s", c, i);
		}
		if (currentNumber == null) {
		    currentNumber = BigInteger.valueOf(i);
		} else {
		    currentNumber = currentNumber.multiply(BigInteger.TEN);
		    currentNumber = currentNumber.add(BigInteger.valueOf(i));
		}
	    } else {
		if (sb == null) {
		    sb = new StringBuilder();
		}
		sb.append(c);
	    }
	}
	// Flush the final run, which the loop leaves pending.
	if (currentNumber != null) {
	    result.add(currentNumber);
	    currentNumber = null;
	    if (DEBUG) {
		Preconditions.checkState(isDigitState);
		Preconditions.checkState(sb == null);
	    }
	} else if (sb != null) {
	    result.add(sb.toString());
	    sb = null;
	    if (DEBUG) {
		Preconditions.checkState(!isDigitState);
		Preconditions.checkState(currentNumber == null);
	    }
	}
	return result;
    }

    /**
     * Null or empty passes. Otherwise the version is compared with itself plus a letter suffix in
     * validating mode, so each segment is parsed, and any throw becomes an error status. For
     * example, "1.x-2" fails on '-'.
     */
    public static final IStatus validate(String version) {
	if (Strings.isNullOrEmpty(version)) {
	    return Status.OK_STATUS;
	}
	try {
	    doCompare(version, version + "wr", true);
	    return Status.OK_STATUS;
	} catch (Throwable e) {
	    return Statuses.getErrorStatus(null, "Invalid version " + version,
		    StylesPlugin.getDefault().getBundle());
	}
    }

    /**
     * Self-check of expected orderings; it throws on the first mismatch. For example, "4.100.2"
     * beats "4.99" because 100 > 99 as numbers, not as text.
     */
    public static void main(String[] args) {
	ResourceVersionComparator comparator = ResourceVersionComparator.INSTANCE;
	Preconditions.checkState(comparator.compare(null, null) == 0);
	Preconditions.checkState(comparator.compare("", null) == 0);
	Preconditions.checkState(comparator.compare("1", null) > 0);
	Preconditions.checkState(comparator.compare(null, "1") < 0);
	Preconditions.checkState(comparator.compare("1", "2") < 0);
	Preconditions.checkState(comparator.compare("1.2", "1") > 0);
	Preconditions.checkState(comparator.compare("2b", "2") > 0);
	Preconditions.checkState(comparator.compare("3.0", "3") == 0);
	Preconditions.checkState(comparator.compare("3.1", "3.1") == 0);
	Preconditions.checkState(comparator.compare("3.1a", "3.1") > 0);
	Preconditions.checkState(comparator.compare("4.100.2", "4.99") > 0);
	Preconditions.checkState(comparator.compare("2.0", "2.b") < 0);
	Preconditions.checkState(comparator.compare("2.0", "2.0a") < 0);
	Preconditions.checkState(comparator.compare("2.1c", "2.1b") > 0);
	Preconditions.checkState(comparator.compare("1.1.1", "1.2") < 0);
	Preconditions.checkState(comparator.compare("4.100.2", "4.100.2.b") < 0);
	Preconditions.checkState(comparator.compare("1.2", "1.3beta5") < 0);
    }

}
