package ji.v1event;

/**
 * Status event carrying the page count of a document being loaded: type 10 while the count may
 * still grow, 11 once it is final, 12 when one page was updated.
 * The page index (-1 when the event is not about one page) is not kept.
 */
public class PageCountEvent extends StatusEvent {

    private final int pageCount;

    public PageCountEvent(Object source, int type, int pageCount, int pageIndex) {
        super(source, type, String.valueOf(pageCount), pageCount);
        this.pageCount = pageCount;
    }

    public int getPageCount() {
        return pageCount;
    }
}
