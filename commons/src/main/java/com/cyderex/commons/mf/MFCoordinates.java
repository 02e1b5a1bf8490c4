package com.cyderex.commons.mf;

/**
 * The diagram position (gr:x, gr:y) of an element.
 */
public final class MFCoordinates {

	public final int x;
	public final int y;

	public MFCoordinates(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * @return the position of the element, null if it has none (or not a numeric one).
	 */
	public static MFCoordinates of(IMFElement elem) {
		if (elem == null) {
			return null;
		}
		String x = elem.valueOf("@gr:x");
		String y = elem.valueOf("@gr:y");
		if (x.length() == 0 || y.length() == 0) {
			return null;
		}
		try {
			return new MFCoordinates(Integer.parseInt(x.trim()), Integer.parseInt(y.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MFCoordinates && ((MFCoordinates) obj).x == x && ((MFCoordinates) obj).y == y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
