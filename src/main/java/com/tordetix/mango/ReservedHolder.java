/*
 * An empty final class declaring no fields, methods or constructors.
 */
package com.tordetix.mango;

public final class ReservedHolder {
}
