/*
 * Holds the current page (0 until set) and run state of a pagination, and notifies
 * PaginationListeners kept in a Swing EventListenerList each time either is set.
 */
package ji.filter.pagination;

import javax.swing.event.EventListenerList;

public class PaginationModel implements Paginator {
    protected EventListenerList listeners = new EventListenerList();

    private int page;
    private PaginationState state = PaginationState.RUNNING;

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void setState(PaginationState state) {
        this.state = state;
        // The event carries only the current page with forced false; the new state itself is not
        // put in the event.
        firePaginationChanged(new PaginationEvent(this, page, false));
    }

    @Override
    public void addPaginationListener(PaginationListener l) {
        listeners.add(PaginationListener.class, l);
    }

    @Override
    public void removePaginationListener(PaginationListener l) {
        listeners.remove(PaginationListener.class, l);
    }

    /**
     * Walks the pair array from the end, so listeners hear the event in reverse order of
     * registration; entries registered under other classes are skipped.
     */
    protected void firePaginationChanged(PaginationEvent event) {

        Object[] listeners = this.listeners.getListenerList();
        //listeners.length-2 as 0 is class and 1 is instance
        
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            
            if (listeners[i] == PaginationListener.class) {
                ((PaginationListener) listeners[i + 1]).paginationChanged(event);
            }
        }

    }

    @Override
    public void setPage(int page, boolean validatePage) {
        // Fires even when the page is unchanged, e.g. setPage(3, true) twice sends two events for
        // page 3 with isForced() true.
        this.page = page;
        firePaginationChanged(new PaginationEvent(this, page, validatePage));
    }

}
