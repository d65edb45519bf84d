package io.vov.vitamio;

public final class Manifest$permission_group {
	/**
	 * Full group name; it uses "permission-group", not "permission".
	 */
	public static final String TOOLS = "io.vov.vitamio.permission-group.TOOLS";
}
