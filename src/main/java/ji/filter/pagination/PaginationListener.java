/*
 * Callback through which PaginationModel reports page and state changes to registered listeners.
 */
package ji.filter.pagination;

import java.util.EventListener;

public interface PaginationListener extends EventListener {

    void paginationChanged(PaginationEvent evt);

}
