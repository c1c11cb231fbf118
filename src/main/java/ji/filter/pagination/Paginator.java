package ji.filter.pagination;

/**
 * Holds a current page and a run state. In PaginationModel, every change to either is reported to
 * the registered PaginationListeners.
 */
public interface Paginator {

    void addPaginationListener(PaginationListener l);
    void removePaginationListener(PaginationListener l);
    
    /**Return the current page */
    int getPage();
    
    /**
     * Sets the current page and notifies the listeners
     * @param page The page number
     * @param validatePage Flag passed on to the listeners with the event
     */
    void setPage(int page, boolean validatePage);
    
    enum PaginationState {RUNNING, SUCCESS, ERROR};
    
    void setState(PaginationState State);
}
