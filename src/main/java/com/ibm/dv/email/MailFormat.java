package com.ibm.dv.email;

import java.util.Locale;

public enum MailFormat {

    MSG, EML, MHT;

    /**
     * Parse a format name, defaulting to EML.
     */
    public static MailFormat fromString(String fmt) {
        if (fmt == null) {
            return EML;
        }
        if (fmt.length() > 1000) {
            return EML; // wrong value supplied
        }
        // Checked in this order, so a name containing both "eml" and "msg" gives EML. Null,
        // over-long or unmatched names also give EML.
        if (fmt.toLowerCase(Locale.ENGLISH).contains("eml")) {
            return EML;
        } else if (fmt.toLowerCase(Locale.ENGLISH).contains("msg")) {
            return MSG;
        } else if (fmt.toLowerCase(Locale.ENGLISH).contains("mht")) {
            return MHT;
        }
        return EML; // wrong value supplied
    }

}
