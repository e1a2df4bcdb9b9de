package com.tibco.tibrv;

public class tibrvjms_version {

    /**
    *   This class cannot be instantiated
    */

    private tibrvjms_version() {}

    /**
     * Prints the shared banner text, including its leading newline.
     */
    public static void main(String args[]) {
        System.out.println(tibrvjms_id.banner);
    }

}

/* end of file */
