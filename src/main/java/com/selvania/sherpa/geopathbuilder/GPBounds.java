package com.selvania.sherpa.geopathbuilder;

 	// Bounds struct - defines the rectangular bounding box used for the GPCollection
public class GPBounds 
{
    /**
     * All four edges stay 0 until updateBounds runs; an all-zero box is taken as "no points" and
     * the bounds tag is skipped.
     */
    public double north;
    public double south;
    public double east;
    public double west;
}
