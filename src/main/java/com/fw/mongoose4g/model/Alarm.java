/*
 * Plain data holder for one alarm entry, with fields set directly.
 */
package com.fw.mongoose4g.model;

public class Alarm {
	public int id;
	public String deviceName;
	public String alarmType;
	public String time;
	public String reTime;
	public boolean read;
}
