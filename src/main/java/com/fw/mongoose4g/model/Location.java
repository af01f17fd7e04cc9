/*
 * Plain record of one position report, with coordinates, speed, status in int and text forms, and
 * stop details.
 */
package com.fw.mongoose4g.model;

public class Location {
    public int deviceid;
    public String time;
    public String name;
    public double lat;
    public double lng;
    public double speed;
    public int intStatus;
    public String strStatus;
    public int isGPS;
    public String course;
    public boolean isStop;
    public String StopTime;
}
