package com.ibm.dv.util.dataobscurer;

import java.io.IOException;

/**
 * The decoder of obscured resources (app.io.PropertiesLoader reads an obscured properties
 * resource through it). The obscured format is not available in this build, so this class only
 * refuses: decode always throws, and the loader takes its failure path.
 */
public class DataObscurer
{
  /**
   * Refuses to decode.
   *
   * @throws IOException always: the obscured resource format is not available in this build
   */
  public byte[] decode(byte[] data) throws IOException
  {
    throw new IOException("The obscured resource format is not available in this build");
  }
}
