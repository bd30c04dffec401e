/*
 * Declares an empty type with no fields or methods.
 */
package com.selvania.sherpa.geopathbuilder;

public class GPGPXLoader
{
}
