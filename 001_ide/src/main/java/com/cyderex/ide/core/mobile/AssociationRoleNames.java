/*
 * Immutable pair of association role names, each with a flag telling whether its server property
 * is exposed. toString builds a readable form on first use and caches it.
 */
package com.cyderex.ide.core.mobile;

public final class AssociationRoleNames {

	public final String associationRoleName1;

	public final String associationRoleName2;

	public final boolean serverProperty1Exposed;

	public final boolean serverProperty2Exposed;

	/**
	 * Package-private, so only the mobile package builds instances. Each name argument is
	 * immediately followed by its own flag.
	 */
	AssociationRoleNames(String associationRoleName1,
			boolean serverProperty1Exposed, String associationRoleName2,
			boolean serverProperty2Exposed) {
		this.associationRoleName1 = associationRoleName1;
		this.associationRoleName2 = associationRoleName2;
		this.serverProperty1Exposed = serverProperty1Exposed;
		this.serverProperty2Exposed = serverProperty2Exposed;
	}

	private String asString;

	/**
	 * Example: names a and b with only the first exposed give "AssociationRoleNames 'a' (exposed)
	 * ; 'b'".
	 */
	private String computeAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" '");
		sb.append(associationRoleName1);
		sb.append("'");
		sb.append(serverProperty1Exposed ? " (exposed)" : "");
		sb.append(" ; '");
		sb.append(associationRoleName2);
		sb.append("'");
		sb.append(serverProperty2Exposed ? " (exposed)" : "");
		return sb.toString();
	}

	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

}
