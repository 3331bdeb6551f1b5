/*
 * Confines paths from outside to a base directory. The String overload parses the text with the
 * base's own file system and hands it to the Path overload. That overload makes the base absolute
 * and normalized, resolves and normalizes the result, and refuses anything that no longer starts
 * with the base.
 */
package egr.asotils.helper;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * A helper to resolve paths below a base directory.
 */
public abstract class PathHelper {
	/**
	 * Resolves a relative path against a base directory.
	 *
	 * @param baseDir  the directory the result must stay below
	 * @param relative the path to resolve
	 * @return the normalized, absolute path below (or equal to) `baseDir`
	 * @throws InvalidPathException     if `relative` is no valid path
	 * @throws IllegalArgumentException if the result is outside of `baseDir`
	 */
	public static Path secureResolvePath(Path baseDir, String relative) {
		// Parsing with the base's file system keeps both paths on one provider; text that provider
		// cannot parse throws InvalidPathException here.
		return secureResolvePath(baseDir, baseDir.getFileSystem().getPath(relative));
	}

	/**
	 * Resolves a relative path against a base directory.
	 *
	 * @param baseDir  the directory the result must stay below
	 * @param relative the path to resolve
	 * @return the normalized, absolute path below (or equal to) `baseDir`
	 * @throws IllegalArgumentException if the result is outside of `baseDir`
	 */
	public static Path secureResolvePath(Path baseDir, Path relative) {
		final Path base = baseDir.toAbsolutePath().normalize();
		// An absolute `relative` replaces the base and ".." may climb out: both end up outside.
		final Path resolved = base.resolve(relative).normalize();
		// Path.startsWith compares whole name elements, so with base /srv/data the result
		// /srv/database is refused while /srv/data/x and /srv/data itself pass.
		if (!resolved.startsWith(base)) {
			throw new IllegalArgumentException(String.format("The path `%s` is outside of `%s`", relative, base));
		}
		return resolved;
	}
}
