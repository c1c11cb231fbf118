package com.renririx.io.afp;

/**
 * Object representing a record in an afp document
 */
public class AfpRecord
{
    /**
     * The length is the value read from the header; readRecord skips length minus 6 bytes after
     * it.
     */
    private int length;
    private String name;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
