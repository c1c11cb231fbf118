package com.ibm.dv.email;

/**
 * Body formats a message may carry; declaration order fixes each ordinal.
 */
public enum BodyFormat {
    UNDEFINED,
    MSG_RTF,
    MSG_RTF_HTML,
    HTML,
    PLAIN
}
