package com.renririx.util.api;

/**
 * Progress events of an Office rendering engine: opening the document, paginating it and
 * rendering its pages.
 */
public interface StatusListener
{
    void docOpenStart();

    void docOpenEnd();

    void paginationStart(int page);

    void paginationEnd(int pageCount);

    void paginationError(int pageCount, int causeOfError);

    void renderingStart(int page);

    void renderingEnd(int page);

    void renderingError(int page, int error);

    /** The layout of the page changed after it was first reported. */
    void pageUpdate(int page);
}
