/*
 * Immutable event giving the page a paginator moved to and whether the change is forced;
 * PaginationModel passes its validatePage flag as that forced value.
 */
package ji.filter.pagination;

import java.util.EventObject;

public class PaginationEvent extends EventObject {

    private boolean forced;

    public PaginationEvent(Object source, int page, boolean forced) {
        super(source);
        this.page = page;
        this.forced = forced;
    }
//new page num
    private int page;

    public int getPage() {
        return page;
    }

    public boolean isForced() {
        return forced;
    }

}
