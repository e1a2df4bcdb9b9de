package com.tibco.tibjms;

//--------------------------------------------------------------------
// class Version
//--------------------------------------------------------------------

/** The TIBCO EMS Version class prints out version information
  */
public class version
{
    /**
      * One private constructor to avoid creating instance
      */
    private version()
    {
    }

    /**
      *  Prints out TIBCO EMS version information
      *
      *  @param args is ignored
      */
    public static void main(String[] args)
    {
        // The banner begins and ends with a newline, so it prints with blank lines around it.
        System.out.println(tibjms_id.banner);
    }
};
