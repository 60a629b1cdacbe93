/*
 * Declares an empty interface with no members or behavior.
 */
package app.render;

public interface Flags {
}
