package com.ibm.dv.client;

import start.jiViewONE;

/**
 * Declares no members of its own; all behaviour comes from jiViewONE.
 */
public class Viewer extends jiViewONE {

}
