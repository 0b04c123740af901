/*
 * Declares an empty final class with no fields, constants or methods.
 */
package com.brasafen;

public final class MmsEncodingValues {
}
