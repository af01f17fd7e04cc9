/*
 * Named zone record; radius, coordinates and creation time are strings.
 */
package com.fw.mongoose4g.model;

public class Zone {
    public int id;
    public String name;
    public String radius;
    public String lat;
    public String lng;
    public String createTime;
}
