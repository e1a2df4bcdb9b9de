package com.tibco.tibjms.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Generic class for server configuration.
 *
 */
public class Configuration
{
    /**
     * Operation codes for configuration changes.
     */
    static final int ADD = 1;
    static final int REMOVE = 2;
    static final int MODIFY = 3;
    static final int SYNC = 4;

    private byte[] configBytes;

    Configuration(MapMessage msg, MessengerUtil m)
    	throws JMSException
    {
        // The configuration is carried in the "xml" bytes field of the message.
        configBytes = AdminUtils.getBytes(msg, "xml");
    }

    Configuration(MessengerUtil m)
    {
	configBytes = null;
    }

    /**
     * Retrieves the configuration data as an array of bytes.
     * @return the configuration data 
     */
    public byte[] getAsBytes()
    {
	return configBytes;
    }

    /**
     * Retrieves the configuration data as a string.
     * @return the configuration data 
     */
    public String getAsString()
    {
	// Decodes with the platform default charset, the same one set(String) uses to encode. Throws
	// NullPointerException if no data has been set.
	return new String(getAsBytes());
    }

    /**
     * Sets the configuration data with the supplied string.
     * @param str the configuration data 
     */
    public void set(String str)
    {
        set(str.getBytes());
    }

    /**
     * Sets the configuration data with the supplied array of bytes.
     * @param data the configuration data 
     */
    public void set(byte[] data)
    {
	configBytes = data;
    }

    /**
     * Loads configuration data from the named file.
     * @param fileName the name of the file 
     * @throws IOException if the file cannot be read.
     */
    public void loadFromFile(String fileName)
        throws TibjmsAdminException, FileNotFoundException, IOException
    {
        if (fileName == null)
            throw new IllegalArgumentException("File name cannot be null.");

        File file = new File(fileName);
        // The file length is narrowed to int, so a file over 2 GB gives a wrong or negative size.
        int length = (int) file.length();

        configBytes = new byte[length];

        FileInputStream in = new FileInputStream(file);
        // A single read may return fewer bytes than requested. The stream is not closed if the
        // read throws.
        in.read(configBytes);
        in.close();
    }

    /**
     * Writes configuration data to the named file.
     * @param fileName the name of the file 
     * @throws Exception if the file cannot be written.
     */
    public void writeToFile(String fileName)
        throws Exception
    {
        if (fileName == null)
            throw new IllegalArgumentException("File name cannot be null.");

        File file = new File(fileName);
        FileOutputStream out = new FileOutputStream(file);
        // Writes nothing useful if no data is set: a null array makes the write throw.
        out.write(getAsBytes());
        out.close();
    }

}
