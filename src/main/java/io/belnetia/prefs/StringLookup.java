/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package io.belnetia.prefs;

public interface StringLookup {
}
