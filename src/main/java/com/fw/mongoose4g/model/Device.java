/*
 * Plain serializable record for one device; DeviceDBM fills _id, name, imei, mobile and devicetype
 * from the device table.
 */
package com.fw.mongoose4g.model;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 879791L;
    public int _id;
    public String name;
    public String imei;
    public String mobile;
    public int devicetype;
    public int sendtype;
    public String model;
    public int deviceId;

    /**
     * Sets only the four fields that DeviceDBM.add stores; the others keep their defaults.
     */
    public Device(String name, String imei, String mobile, int devicetype) {
        this.name = name;
        this.imei = imei;
        this.mobile = mobile;
        this.devicetype = devicetype;
    }

    public Device() {
    }
}
