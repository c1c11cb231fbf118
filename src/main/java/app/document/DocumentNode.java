/*
 * Builds a tree of DocumentNode items for an ItemContainer view. Each node holds a NodeData that
 * supplies its label, kind, payload and value. create makes a root and stores the Document2, title
 * and tree model on it. Child-adding methods link new nodes through parent, and getTreeModel and
 * getRootTitle walk those links back to the root. A node's value is a ResourceKey or a NodeRef,
 * which loadImage turns into an image by reading a resource file or by rendering through
 * ImageOps.createImage. select tears a subtree down recursively.
 */
package app.document;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import ui.awt.ComponentUtils;
import ui.awt.Item;
import ui.awt.ItemContainer;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.SeekableInputStream;
import app.io.StreamFactory;
import ji.res.ImageOps;
import ji.res.Messages;
import valritor.logging.jiLogManager;

/**
 *A tree node in the Document structure tree.
 */


public class DocumentNode implements Item {
    /* Document this node belongs to */
    private Document2 document;
    /* Tree Model that give access to tree view */
    private ItemContainer treeModel;
    /* payload data of the node */
    private NodeData data;
    /* an expansion hint */
    private boolean expanded = false;
    /* parent of this node */
    private DocumentNode parent;
    /* list of immediate sub-nodes */
    private Vector children = new Vector();
    /**
     * Set only on the root by initialize; other nodes read it through getRootTitle.
     */
    private String title;
   
    /**
     * Returns null for data that is neither a ResourceKey nor a NodeRef, and for a ResourceKey
     * whose resolved path is null or whose file does not exist.
     */
    public static final Image loadImage(Object data, Document2 d, Color c, String caller) {
        if (data instanceof ResourceKey) {
            ResourceKey key = (ResourceKey)data;
            String path = ImageOps.resolvePath(d, caller,key.resourceName, key.resourceType, 1, false);
            if (path!=null && FileUtils.exists(path, caller)) {
                DataSink source = null;
                try {
                    source = StreamFactory.getInstance().openFile(path, false, false, 0 , true, caller);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                
                int length = 0;
                
                try {
                    // The buffer size comes from the source length cast to int.
                    length = (int)source.length();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                byte[] bytes = new byte[length];
                
                SeekableInputStream stream = new SeekableInputStream(source);
                try {
                    try {
                        int off = 0, n;
                        // A read may return fewer bytes than asked, so the loop continues until
                        // the buffer is full or read returns 0 or less. A short read leaves the
                        // rest of the buffer zero.
                        while (off < bytes.length && (n = stream.read(bytes, off, bytes.length - off)) > 0) {
                            off += n;
                        }
                    } catch (IOException e) {
                        jiLogManager.handleException(caller, e);
                    }
                }
                finally {
                    // Close errors are ignored so that decoding still proceeds.
                    try {stream.close();}catch(IOException e){}
                }
                
               Image image = null;
            
                try {
                    image = ImageOps.decodeImage(d, c, caller,bytes);
                    if (image!=null) {
                        // Waits until the decoded image has loaded, so the caller gets a complete
                        // image.
                        ComponentUtils.waitForImage(d, image);
                    }
                } catch(Exception e) {
                    jiLogManager.handleException(caller, e);
                }
              
                return image;

            }
        }
        else if (data instanceof NodeRef) {
            NodeRef nref = (NodeRef)data;
            try {
                // Renders from the NodeRef's slot and page with fixed further arguments. Any
                // exception is logged and the method returns null.
                return ImageOps.createImage(nref.slot, nref.page, 0, 15, 14, d, null, null, caller);
            } catch (Exception e) {
                jiLogManager.handleException(caller, e);
                return null;
            }
        }
        
        return null;
        
    }

    /**
     * Constructors are private: roots come from create, and other nodes come from the child-adding
     * methods.
     */
    private DocumentNode(String text, Object key, String resourceName, String resourceType) {
        this.data = new ObjectData(key, text, resourceName, resourceType);
    }

    private DocumentNode(NodeData data) {
        this.data = data;
    }
    
    public ItemContainer getTreeModel() {
        // Recurses to the root, because only the root's treeModel is set.
        if (parent!=null) {
            return parent.getTreeModel();
        }
        return treeModel;
    }
    
    public String getLabel() {
        if (this.data!=null) {
            return this.data.getText();
        }
        return null;
    }

    /**
     * After removing the node, the tree model is told through replaceItem. The removed node's
     * select then clears its whole subtree and links.
     */
    public void removeChild(DocumentNode node) {
        if (children.contains(node)) {
            children.remove(node);
            this.getTreeModel().replaceItem(this, node);
            node.select();
        }
    }
    
    @Override
    public Vector getItems() {
        return children;
    }

    @Override
    public int getCount() {
        return children.size();
    }
    
    @Override
    public String toString() {
        return getLabel();
    }
    
    public static final DocumentNode create(String text,Object key, String resourceName, String resourceType, Document2 d, String title, ItemContainer model) {
        DocumentNode node = new DocumentNode(text, key, resourceName, resourceType);
        node.initialize(d, title, model);
        return node;
    }

    /**
     * On a fresh node from create, parent is null, so the fields land on this node. Otherwise the
     * call is forwarded up until it reaches the root.
     */
    private void initialize(Document2 d, String t, ItemContainer tm) {
        if (parent==null) {
            document = d;
            title = t;
            treeModel = tm;
        }
        else {
            parent.initialize(d, t, tm);
        }
    }
    
    private String getRootTitle() {
        return parent != null ? parent.getRootTitle() : title;
    }

    /**
     * title is set only on the root, so the message takes the root's title. The same
     * holds for addLeaf.
     */
    public DocumentNode addSection() {
        // ReferenceData takes (text, slot, page), so a section gets slot 2 and page 16, and its
        // label is message 315 with the root title. The expansion hint is set at once.
        ReferenceData data = new ReferenceData(Messages.getString(315, getRootTitle()), 2, 16);
        DocumentNode node = new DocumentNode(data);
        node.setExpanded();
        this.attachChild(node);
        return node;
    }
    
    public DocumentNode addLeaf() {
        // A leaf gets no expansion hint, so isSelected stays false until it has a child.
        ReferenceData data =new ReferenceData(Messages.getString(1384, getRootTitle()), 2, 15);
        DocumentNode node = new DocumentNode(data);
        attachChild(node);
        return node;
    }
    
    public DocumentNode addGroup(String text) {
        ReferenceData data =new ReferenceData(text, 2, 17);
        DocumentNode node = new DocumentNode(data);
        node.setExpanded();
        attachChild(node);
        return node;
    }
    
    /**
     * Setting parent is what lets getTreeModel and getRootTitle reach the root. Children keep
     * insertion order.
     */
    private void attachChild(DocumentNode child) {
        child.parent = this;
        children.add(child);
    }
    
    public DocumentNode addFromDocument(ImageRef item) {
        // The single-argument ItemData has kind 1 and is labelled with the item's displayName.
        ItemData data = new ItemData(item);
        DocumentNode node = new DocumentNode(data);
        attachChild(node);
        return node;
    }
    
    public DocumentNode copyWith(String name, Object key, String resourceName, String resourceType, int type, boolean plainTopLevel) {
        NodeData source = ((NodeData)this.getData());
        NodeData copy = null;
        
        if (source instanceof ObjectData) {
            ObjectData dMod = (ObjectData)source;
            // The copy reuses the source's payload and keys, and takes the given name, type and
            // plainTopLevel flag.
            copy = new ObjectData(dMod.payload,type, name, null, dMod.keyPrimary, dMod.keySecondary, plainTopLevel);
        }
        else
        if (source instanceof ItemData) {
            ItemData dMod = (ItemData)source;
            copy = new ItemData(dMod.item, name,type, plainTopLevel);
        }
        
        // When the source is ReferenceData, neither branch matches. The new node then carries null
        // data, and its label and value are null.
        DocumentNode node = new DocumentNode(copy);
        node.setExpanded();
        attachChild(node);
        return node;
    }
    
    public void setExpanded() {
        expanded = true;
    }
    
    @Override
    public boolean isSelected() {
        // True when the node has any child or carries the expansion hint.
        return (children.size() > 0)||expanded;
    }
    
    public Object getData() {
        return data;
    }
    
    @Override
    public final Object getValue() {
        if (data!=null) {
            return data.getKey();
        }
        return null;
    }

    @Override
    public void select() {
        // Recurses into every child first. Afterwards children is null, and the parent, document
        // and title links are gone.
        if (children != null) {
            Enumeration e = children.elements();
            while(e.hasMoreElements()) {
                DocumentNode node = (DocumentNode)e.nextElement();
                node.select();
            }
            children.clear();
        }
        children = null;
        parent =null;
        document = null;
        title = null;
    }
    
    /**
     * Interface for data elements contained within a tree node
     *
     */
    interface NodeData {
        public Object getPayload();
        public String getText();
        /**
         * The value exposed through getValue, and the object that loadImage accepts.
         */
        public Object getKey();
        public int getKind();
    }
    
    /**
     * Label plus a slot and page pair. getKind always returns 1.
     */
    class ReferenceData implements NodeData {
        private String text;
        private int page;
        private int slot;
        
        private NodeRef cachedRef = null;
        
        public ReferenceData(String text, int slot, int page) {
            this.text = text;
            this.page = page;
            this.slot = slot;
        }
        
        @Override
        public Object getKey() {
            // Built once and cached, so repeated getValue calls on a node return the same NodeRef.
            if (cachedRef==null) {
                cachedRef = new NodeRef();
                cachedRef.slot = slot;
                cachedRef.page = page;
            }
            return cachedRef;
        }
        @Override
        public Object getPayload() {
            return getText();
        }
        
        @Override
        public String getText() {
            return text;
        }
        
        @Override
        public int getKind() {
            return 1;
        }
    }

    class ObjectData implements NodeData {
        private String name;
        private Object payload;
        private int kind;
        private boolean custom = false;
        private boolean plain;
        private String keyPrimary;
        private String keySecondary;
       
        private ResourceKey key = null;
        
        /**
         * This form leaves custom and plain false. getKey therefore builds a ResourceKey, and
         * getText indents the name.
         */
        ObjectData(Object payload, String name, String keyPrimary, String keySecondary) {
            this.payload = payload;
            this.name = name;
            this.keyPrimary = keyPrimary;
            this.keySecondary = keySecondary;
        }
        
       ObjectData(Object payload, int kind, String name, String description, String keyPrimary, String keySecondary, boolean newEntry) {
           this(payload, name, keyPrimary, keySecondary);
           this.kind = kind;
           custom = true;
           plain = newEntry;
           
       }
        
        @Override
        public Object getKey() {
            // When custom is true and plain is false, key stays null. Every call checks again and
            // returns null.
            if (key==null) {
                if (!custom) {
                    key = new ResourceKey();
                    key.resourceName = keyPrimary;
                    key.resourceType = keySecondary;
                }
                else {
                    if (this.plain) {
                        key = new ResourceKey();
                        key.resourceName = keyPrimary;
                        key.resourceType = keySecondary;
                    }
                }
            }
            return key;
        }
        @Override
        public Object getPayload() {
            return payload;
        }
        
        @Override
        public String getText() {
            // For example, a name of "Intro" with plain false gives "  Intro".
            if (!plain) {
                return "  " + name;
            }
            return name;
        }
        
        @Override
        public int getKind() {
            return kind;
        }
    }
    
    /**
     * Unlike ObjectData, the non-custom form is labelled with the item's displayName without
     * indentation.
     */
    class ItemData implements NodeData {
        private ImageRef item;
        private String label;
        private int kind;
        private boolean custom = false;
        private boolean plain;
        
        private DocumentNode.ResourceKey key = null;

        
        private ItemData(ImageRef item) {
            this.item = item;
            this.kind = 1;
        }
        
        private ItemData(ImageRef item, String label, int kind, boolean newEntry) {
            this.item = item;
            this.kind = kind;
            this.label = label;
            custom = true;
            plain = newEntry;
        }

        @Override
        public Object getKey() {
            // The key pairs the item's mimeType as resourceName with its tag as resourceType. A
            // custom item that is not plain has no key and returns null.
            if (key!=null) {
                return key;
            }
            else
            if (!custom) {
                key = new ResourceKey();
                key.resourceName = item.mimeType;
                key.resourceType = item.tag;
                return key;
            }
            else {
                if (plain) {
                    key = new ResourceKey();
                    key.resourceName = item.mimeType;
                    key.resourceType = item.tag;
                    return key;
                }
            }
            
            return null;
        }
        
        @Override
        public Object getPayload() {
            // The payload is the item's URL, not the item itself.
            return item.getUrl();
        }
        
        @Override
        public String getText() {
            if (custom) {
                if (!plain) {
                    return  "  " + label;
                }
                return label;
                
            }
            return item.displayName;
        }
        
        @Override
        public int getKind() {
            return kind;
        }
    }
    
    /**
     * Equality and hash use both fields, and a null equals a null. Two keys with the same name and
     * type are therefore interchangeable as map keys.
     */
    private class ResourceKey {
        public String resourceName;
        public String resourceType;
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((resourceType == null) ? 0 : resourceType.hashCode());
            result = prime * result + ((resourceName == null) ? 0 : resourceName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final ResourceKey other = (ResourceKey) obj;
            
            if (resourceType == null) {
                if (other.resourceType != null)
                    return false;
            } else if (!resourceType.equals(other.resourceType))
                return false;
            
            if (resourceName == null) {
                if (other.resourceName != null)
                    return false;
            } else if (!resourceName.equals(other.resourceName))
                return false;
            
            return true;
        }
    }
    
    /**
     * Equality includes the enclosing DocumentNode. For refs made by ReferenceData, that node is
     * the one whose addSection, addLeaf or addGroup created the data, that is, the parent. Refs
     * with the same slot and page under different parents are unequal.
     */
    public class NodeRef {
        private int slot;
        private int page;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // DocumentNode does not override hashCode, so the owner's part of the hash is its
            // identity hash.
            result = prime * result + getOwner().hashCode();
            result = prime * result + page;
            result = prime * result + slot;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final NodeRef other = (NodeRef) obj;
            if (!getOwner().equals(other.getOwner()))
                return false;
            if (page != other.page)
                return false;
            if (slot != other.slot)
                return false;
            return true;
        }

        private DocumentNode getOwner() {
            return DocumentNode.this;
        }
    }
}
