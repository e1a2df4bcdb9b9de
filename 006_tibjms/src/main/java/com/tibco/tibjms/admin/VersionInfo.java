package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 *Version information.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 *
 * @see TibjmsAdmin
 */
public class VersionInfo {

    int versionMajor;
    int versionMinor;
    int versionUpdate;
    int versionBuild;

    /**
     * The four parts are read independently from the vmajor, vminor, vupdate and vbuild keys.
     */
    protected VersionInfo(MapMessage msg) throws JMSException {
        this.versionMajor = AdminUtils.getInt(msg,
                                              "vmajor");
        this.versionMinor = AdminUtils.getInt(msg,
                                              "vminor");
        this.versionUpdate = AdminUtils.getInt(msg,
                                               "vupdate");
        this.versionBuild = AdminUtils.getInt(msg,
                                              "vbuild");
    }


    /**
     * Returns the server's major version.
     * @return the server's major version.
     */
    public int getVersionMajor()  {
        return versionMajor;
    }


    /**
     * Returns the server's minor version.
     * @return the server's minor version.
     */
    public int getVersionMinor() {
        return versionMinor;
    }


    /**
     * Returns the server's update version.
     * @return the server's update version.
     */
    public int getVersionUpdate() {
        return versionUpdate;
    }


    /**
     * Returns the server's build version.
     * @return the server's build version.
     */
    public int getVersionBuild() {
        return versionBuild;
    }

    /**
     * Returns the server's version information as string in form x.y.z.w.
     * @return the server's version string.
     */
    public String toString() {
        // The leading empty string makes the + operator build a string rather than add the ints.
        return "" + getVersionMajor() + "." + getVersionMinor() +
               "." + getVersionUpdate() + "." + getVersionBuild();
    }

    /**
       Hide the constructor.
    */
    VersionInfo() {}

    /**
     * Converts composite data to VersionInfo.
     * Used in client API for both the platform and open MBeans
     *
     *
     * @param data composite data
     * @return  VersionInfo
     */
    public static VersionInfo from(CompositeData data) {
        if (data == null) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        if (!data.getCompositeType().getTypeName().
            equals("com.tibco.tibjms.admin.VersionInfo")) {
            throw new IllegalArgumentException("composite data not of the right type");
        }
        VersionInfo vi = new VersionInfo();
        // Unboxing throws a NullPointerException if any version item is missing from the composite
        // data.
        vi.versionMajor = (Integer)data.get("versionMajor");
        vi.versionMinor = (Integer)data.get("versionMinor");
        vi.versionUpdate = (Integer)data.get("versionUpdate");
        vi.versionBuild = (Integer)data.get("versionBuild");
        return vi;
    }

}
