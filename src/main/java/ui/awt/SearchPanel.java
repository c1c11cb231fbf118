package ui.awt;

import java.awt.BorderLayout;
import java.util.Vector;

import app.document.Document2;
import app.filter.search.SearchListener;
import ji.v1base.JiPanel;
import ji.v1event.NavigationEvent;
import ji.v1event.NotifyEvent;
import ji.v1event.NotifyListener;
import ji.v1event.StateListener;
import valritor.logging.jiLogManager;

/**
 * Search bar of a document: a search field (SearchField2) whose text is searched on all pages of
 * the document when the user presses its search button or a caller asks for it; the results go
 * to the search listeners. Navigation listeners hear of every search started. The zoom level,
 * expanded state and the visibility of the navigator and of the suggestions are kept for the
 * owner; a change of the last three lays the panel out again.
 */
public class SearchPanel extends JiPanel implements NotifyListener {

    private final Document2 document;
    private SearchField2 field;
    private final Vector<SearchListener> searchListeners = new Vector<SearchListener>();
    private final Vector<StateListener> navigationListeners = new Vector<StateListener>();
    private int zoomLevel;
    private boolean expanded;
    private boolean suggestionsVisible;
    private boolean navigatorVisible;

    public SearchPanel(String parentId, Document2 document) {
        super(parentId, new BorderLayout());
        this.document = document;
        field = new SearchField2(parentId, document, true);
        field.addSearchListener(this);
        add(field, BorderLayout.CENTER);
    }

    public void addSearchListener(SearchListener listener) {
        if (listener != null && !searchListeners.contains(listener)) {
            searchListeners.addElement(listener);
        }
    }

    /** Puts term into the search field; searches for it when search is set. */
    public void setSearchText(String term, boolean search) {
        if (field != null) {
            field.setText(term);
            if (search) {
                performSearch();
            }
        }
    }

    /** The search field takes the keyboard focus. */
    @Override
    public void requestFocus() {
        if (field != null) {
            field.requestFocus();
        }
    }

    /** Searches all pages for the text of the search field; an empty field starts nothing. */
    public void performSearch() {
        String text = field == null ? null : field.getText();
        if (text == null || text.length() == 0 || document == null) {
            return;
        }
        try {
            for (int i = 0; i < searchListeners.size(); i++) {
                // the document's own search (find, or the next match of a text found) marks its matches; other listeners hear them as marked text
                if (searchListeners.elementAt(i) == document) {
                    document.searchNext(false, text, false);
                } else {
                    document.markTextOnAllPages(searchListeners.elementAt(i), text, null, null, null, null);
                }
            }
            NavigationEvent evt = new NavigationEvent(this);
            for (int i = 0; i < navigationListeners.size(); i++) {
                navigationListeners.elementAt(i).onStateChanged(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * The search button and Enter (an event with a text) search, or move to the next match when the
     * text was searched already; Down and Up (types 2 and 3, on the press) move to the next and the
     * previous match.
     */
    public void onNotify(NotifyEvent evt) {
        if (evt != null && evt.getType() == 1) {
            performSearch();
        } else if (evt != null && (evt.getType() == 2 || evt.getType() == 3) && Boolean.TRUE.equals(evt.getValue())) {
            document.searchNext(evt.getType() == 3, null, false);
        }
    }

    public void setZoomLevel(int level) {
        zoomLevel = level;
    }

    public void setExpanded(boolean flag) {
        if (expanded != flag) {
            expanded = flag;
            invalidate();
        }
    }

    public void setSuggestionsVisible(boolean flag) {
        if (suggestionsVisible != flag) {
            suggestionsVisible = flag;
            invalidate();
        }
    }

    public boolean isSuggestionVisible() {
        return suggestionsVisible;
    }

    public void setNavigatorVisible(boolean flag) {
        if (navigatorVisible != flag) {
            navigatorVisible = flag;
            invalidate();
        }
    }

    public void addNavigationListener(StateListener listener) {
        if (listener != null && !navigationListeners.contains(listener)) {
            navigationListeners.addElement(listener);
        }
    }

    public void removeNavigationListener(StateListener listener) {
        navigationListeners.removeElement(listener);
    }

    @Override
    public void flush() {
        if (field != null) {
            remove(field);
            field.release();
            field = null;
        }
        searchListeners.removeAllElements();
        navigationListeners.removeAllElements();
        super.flush();
    }
}
