/*
 * Plain record of one sent command, mirroring the send table without _id.
 */
package com.fw.mongoose4g.model;

public class Send {
    public String imei;
    public String command;
    public String description;
    public String time;
    public int sendtype;
}
