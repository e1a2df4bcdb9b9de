/*
 * Reads an expiry date from a properties resource on the classpath and returns it as epoch
 * milliseconds, printing a notice either way. The reader and the notice builder share the static
 * fields it fills: the raw date text and the parsed time.
 */
package com.tibco.tibjms;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

class TibjmsxBetaCheck {
    private static final String EXPIRE_RESOURCE = "/beta_expire.txt";
    private static final String EXPIRE_PROPERTY = "beta_expire";
    /**
     * Stays 0 when the resource is absent; invalidate sets it to 1, the earliest possible instant,
     * so a missing or unreadable date counts as already expired.
     */
    private static long expireTime = 0;
    private static String expireProperty = null;

    static long expireTimeMillis() {
	InputStream is = TibjmsxBetaCheck.class.getResourceAsStream(EXPIRE_RESOURCE);

		if (is != null){
	    try {
		Properties prop = new Properties();

		prop.load(is);
		expireProperty = prop.getProperty(EXPIRE_PROPERTY);

		if (expireProperty == null) {
		    invalidate();
		}
		else {
		    // The pattern reads year-month-day with single-digit fields allowed, e.g. "2020-3-7".
		    SimpleDateFormat sdf = new SimpleDateFormat("y-M-d", Locale.US);

		    Date expire = sdf.parse(expireProperty);
		    expireTime = expire.getTime();
		    System.out.println("This is BETA code and will expire on: " + expireProperty + "\n");
		}

		is.close();
	    }
	    catch (Exception e) {
		// Covers load, parse and close failures; on a parse error the stream is left unclosed.
		invalidate();
	    }
	}

	return expireTime;
    }

    static String betaExpireString() {
	String sExpire = "";
	if (expireProperty != null) {
	    sExpire = " on " + expireProperty;
	}

	return "NOTICE: This Beta software expired" + sExpire + ".\n" +
	    "Please contact Acme Vendor Corp. to obtain a replacement.\n\n";
    }

    private static void invalidate() {
	expireTime = 1;

	System.out.println(betaExpireString());
    }
}
