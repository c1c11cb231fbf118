/*
 * Shows a hierarchy of items in a Swing tree and tells registered listeners when items are added,
 * removed, updated, selected or deselected. Each item becomes a node that holds the item, is
 * labelled with the item's value and has child nodes built recursively from getItems; a hidden
 * root holds the top-level items. The model is reloaded after each structural change unless
 * beginUpdate was called, in which case endUpdate reloads it once. Listeners are notified from a
 * copy of the list taken under the lock, and icons are fetched from the image provider each time a
 * cell is drawn.
 */
package ji.awt.swing;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import app.document.Document2;
import ui.awt.ImageProvider;
import ui.awt.Item;
import ui.awt.ItemContainer;
import ui.awt.ItemListener2;
import valritor.logging.jiLogManager;

/**
 * Swing tree that shows Items (ItemPanel's native view): each item is a node labelled with its
 * value, its sub-items (getItems) are the node's children, and the icon of a node comes from the
 * image provider. Selecting a node selects its item and tells the listeners. getIndex gives the
 * height the tree needs, which ScrollPanel reads.
 */
public class ObjectTree extends JTree implements ItemContainer {

    private final String name;
    /**
     * The root holds no item and is never shown; findNode skips it and itemOf returns null for it.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final List<ItemListener2> listeners = new ArrayList<ItemListener2>();
    private ImageProvider imageProvider = null;
    /**
     * Set by beginUpdate and cleared by endUpdate; while set, changed and onItemUpdated skip
     * telling the model, and endUpdate makes up for it with one full reload.
     */
    private boolean updating = false;

    private final TreeSelectionListener selectionHandler = new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // The event lists every path whose selection changed, both newly selected and newly
            // deselected; isAddedPath(i) tells which of the two each path is.
            TreePath[] paths = e.getPaths();
            for (int i = 0; i < paths.length; i++) {
                Item item = itemOf(paths[i].getLastPathComponent());
                if (item == null) {
                    continue;
                }
                // A failure for one path is logged and the loop goes on with the remaining paths.
                try {
                    if (e.isAddedPath(i)) {
                        item.select();
                        for (ItemListener2 l : listenersCopy()) {
                            l.onItemSelected(item);
                        }
                    } else {
                        for (ItemListener2 l : listenersCopy()) {
                            l.onItemDeselected(item);
                        }
                    }
                } catch (Exception x) {
                    jiLogManager.handleException(name, x);
                }
            }
        }
    };

    /** The tree view for a document. */
    public static ItemContainer create(Document2 document, String name) {
        return new ObjectTree(name);
    }

    public ObjectTree(String name) {
        this.name = name;
        setModel(model);
        // With the root hidden, the handles let each top-level item be expanded.
        setRootVisible(false);
        setShowsRootHandles(true);
        addTreeSelectionListener(selectionHandler);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                // The superclass sets the label from the node's toString and a default icon; that
                // icon stays when there is no provider or the provider returns null.
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                Item item = itemOf(value);
                if (item != null && imageProvider != null) {
                    Image image = imageProvider.loadImage(item);
                    if (image != null) {
                        setIcon(new ImageIcon(image));
                    }
                }
                return this;
            }
        });
    }

    /**
     * Returns null for the root and for any node whose user object is not an Item, so callers skip
     * such nodes.
     */
    private static Item itemOf(Object node) {
        if (node instanceof DefaultMutableTreeNode) {
            Object o = ((DefaultMutableTreeNode) node).getUserObject();
            if (o instanceof Item) {
                return (Item) o;
            }
        }
        return null;
    }

    /**
     * Iterating over a copy lets a listener register another listener while being notified; the
     * lock is the one addListener takes.
     */
    private synchronized List<ItemListener2> listenersCopy() {
        return new ArrayList<ItemListener2>(listeners);
    }

    /** A node for the item, labelled with its value, with a child for each sub-item. */
    private DefaultMutableTreeNode buildNode(Item item) {
        // The renderer labels a node by its toString, so this gives the item's current value, or
        // an empty label when the value is null.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(item) {
            @Override
            public String toString() {
                Object value = ((Item) getUserObject()).getValue();
                return value == null ? "" : value.toString();
            }
        };
        addChildren(node, item);
        return node;
    }

    private void addChildren(DefaultMutableTreeNode node, Item item) {
        Vector<?> children = item.getItems();
        if (children != null) {
            for (Object child : children) {
                // Entries of getItems that are not Items get no node.
                if (child instanceof Item) {
                    node.add(buildNode((Item) child));
                }
            }
        }
    }

    private DefaultMutableTreeNode findNode(Item item) {
        // Items are matched by identity, not equals; if one item is in the tree twice, the first
        // node found in depth-first order is returned.
        Enumeration<?> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            if (node != root && itemOf(node) == item) {
                return (DefaultMutableTreeNode) node;
            }
        }
        return null;
    }

    private void changed() {
        if (!updating) {
            model.reload();
        }
    }

    // ------------------------------------------------------------------ ItemContainer

    @Override
    public void addItem(Item item) {
        // New items go after the existing top-level items.
        root.add(buildNode(item));
        changed();
        for (ItemListener2 l : listenersCopy()) {
            l.onItemAdded(item);
        }
    }

    @Override
    public void removeItem(Item item) {
        // Removing an item that is not in the tree does nothing and notifies no one.
        DefaultMutableTreeNode node = findNode(item);
        if (node != null) {
            node.removeFromParent();
            changed();
            for (ItemListener2 l : listenersCopy()) {
                l.onItemRemoved(item);
            }
        }
    }

    @Override
    public void replaceItem(Item oldItem, Item newItem) {
        DefaultMutableTreeNode node = findNode(oldItem);
        // An unknown old item turns the replace into an add, so listeners then get onItemAdded; a
        // replace in place notifies no listener.
        if (node == null) {
            addItem(newItem);
            return;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        // The index is kept so the new node takes the old node's place among its siblings.
        int index = parent.getIndex(node);
        parent.remove(index);
        parent.insert(buildNode(newItem), index);
        changed();
    }

    @Override
    public void onItemUpdated(Item item) {
        DefaultMutableTreeNode node = findNode(item);
        if (node != null) {
            // The node stays in place and only its subtree is rebuilt from the item's current
            // sub-items.
            node.removeAllChildren();
            addChildren(node, item);
            if (!updating) {
                model.nodeStructureChanged(node);
            }
            for (ItemListener2 l : listenersCopy()) {
                l.onItemUpdated(item);
            }
        }
    }

    @Override
    public synchronized void addListener(ItemListener2 listener) {
        // A listener already registered (by equals) is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void setImageProvider(ImageProvider provider) {
        imageProvider = provider;
        // Repainting makes the renderer fetch icons from the new provider.
        repaint();
    }

    // ------------------------------------------------------------------ Viewable

    @Override
    public void makeVisible(int index) {
        // An index outside the rows shown is ignored.
        if (index >= 0 && index < getRowCount()) {
            scrollRowToVisible(index);
        }
    }

    @Override
    public int getRows() {
        return getRowCount();
    }

    @Override
    public Rectangle getRowBounds2(int index) {
        return getRowBounds(index);
    }

    @Override
    public void clear() {
        root.removeAllChildren();
        changed();
    }

    /** True while the tree is on screen. */
    @Override
    public boolean isActive() {
        return isShowing();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void beginUpdate() {
        updating = true;
    }

    @Override
    public void endUpdate() {
        updating = false;
        model.reload();
    }

    @Override
    public void dispose() {
        // The selection handler goes first, so any selection change caused by emptying the tree
        // below reaches no listener.
        removeTreeSelectionListener(selectionHandler);
        synchronized (this) {
            listeners.clear();
        }
        imageProvider = null;
        root.removeAllChildren();
        model.reload();
    }

    /** The height the tree needs to show all its rows. */
    @Override
    public int getIndex() {
        // The preferred height covers the rows currently shown, so it grows when nodes are
        // expanded.
        return getPreferredSize().height;
    }
}
