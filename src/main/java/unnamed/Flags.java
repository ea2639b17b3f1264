/*
 * Holds one public static switch that any class can read or set.
 */
package unnamed;

public final class Flags {
	public static boolean enabled;
}
