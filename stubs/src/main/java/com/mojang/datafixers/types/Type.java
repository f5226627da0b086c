// Stand-in for DataFixerUpper: a data-fixer type (only passed around, as null, by block entity type builders).
package com.mojang.datafixers.types;

/**
 * Empty here, whereas DataFixerUpper's Type describes the structure of a type.
 */
public abstract class Type<A> {
}
