package io.vov.vitamio;

public final class Manifest$permission {
	/**
	 * Full permission name, used as an exact string match.
	 */
	public static final String WRITE_PROVIDERS = "io.vov.vitamio.permission.WRITE_PROVIDERS";
}
