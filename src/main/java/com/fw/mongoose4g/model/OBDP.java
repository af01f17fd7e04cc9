/*
 * Holds a title, key and value as public strings.
 */
package com.fw.mongoose4g.model;

public class OBDP {

	public String title;
	public String key;
	public String value;
}
