package com.renririx.util.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * An Office rendering engine as the viewer drives it: page count and sizes, waiting until a page
 * is laid out, and rendering a page.
 */
public interface Renderer
{
    /** Renders the area r of the page at the given scale into g; returns a status code. */
    int render(Graphics2D g, int page, float scale, Rectangle r) throws Exception;

    /** Waits until the page is laid out; returns a status code. */
    int blockForPage(int pageNumber) throws Exception;

    int getPageCount() throws Exception;

    float getPageWidth(int pageIdx) throws Exception;

    float getPageHeight(int pageIdx) throws Exception;
}
