/*
 * Holds a permission name and a permission-group name as string constants, for code to refer to.
 */
package io.vov.vitamio;

public final class Manifest {
	public static final class permission {
		public static final String WRITE_PROVIDERS = "io.vov.vitamio.permission.WRITE_PROVIDERS";
	}

	public static final class permission_group {
		public static final String TOOLS = "io.vov.vitamio.permission-group.TOOLS";
	}
}
