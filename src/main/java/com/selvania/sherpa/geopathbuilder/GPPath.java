/*
 * Holds the descriptive fields and the UUID shared by path types such as GPTrack.
 */
package com.selvania.sherpa.geopathbuilder;

public class GPPath 
{
	public String  name;
	public String  comment;
	public String  description;
	public String  src;
	public String  url;
	public String  urlname;
	public String  type;
	public double  number;
	
	public String theUUID;
}
