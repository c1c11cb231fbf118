/*
 * Combines a text input with a search button and a menu button, choosing a Swing JTextField or an
 * AWT TextField from options.isSwing(), which also decides which side the buttons sit on. Button
 * clicks and the Enter, Escape, Up and Down keys become NotifyEvents, which fireEvent passes to
 * every registered NotifyListener in the order they were added. Focus on the field clears
 * ViewerUtil's key flag, and losing focus sets it again. release restores the flag if focus is
 * still held, then detaches listeners and disposes the buttons. setBounds places the children by
 * hand on top of the BorderLayout.
 */
package ui.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.MouseTracker;
import ji.v1event.NotifyEvent;
import ji.v1event.NotifyListener;

import valritor.logging.jiLogManager;

/** A search field: a text input field with a search button and a search menu button,
 * notifying registered listeners on search, menu and up/down keys.
 */
public class SearchField2 extends Container implements FocusListener, ActionListener, ji.v1event.Named {
    private Component textField;
    private MouseTracker textController;
    private SearchButton searchButton;
    private SearchMenuButton menuButton;
    Panel innerPanel = new Panel();
    Panel buttonPanel = new Panel();
    private app.document.Document2 options;
    KeyHandler keyHandler;
    String name;
    
    /**
     * A raw Vector of NotifyListener; release sets it to null, after which adding and firing do
     * nothing.
     */
    Vector listeners = new Vector();
    /**
     * True while the text field has focus; release reads it to put the key flag back.
     */
    private AtomicBoolean focused = new AtomicBoolean(false);

    /**
     * Swing mode uses a right-aligned JTextField with the buttons on the West. AWT mode uses a
     * TextField with the buttons on the East. Inside the button panel, the search and menu buttons
     * also swap between Center and East.
     */
    public SearchField2( String name, app.document.Document2 options, boolean add_as_child) {
        this.name = name;   	
        // The handler takes this field's name for its log calls.
        this.keyHandler = new KeyHandler(this);
        this.keyHandler.name =  this.name;
        
        this.options = options;

        this.searchButton = new SearchButton(name, 1335, options);
        this.searchButton.addActionListener(this);
        
        if( options.isSwing() ) this.textField = new javax.swing.JTextField();                  
        else this.textField = new TextField();      
        this.textField.addFocusListener(this);
        this.textField.addKeyListener(this.keyHandler);
     
        if( options.isSwing() ) ((javax.swing.JTextField) this.textField).setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
      
        // Mouse activity on the text field is reported through MouseTracker to the options' event
        // listener.
        this.textController = new MouseTracker(  name, this.textField, this );
        this.textController.addListener(options.getEventListener());

        this.menuButton = new SearchMenuButton(name, 1340, options);
        this.menuButton.addActionListener(this);
       
        
        this.buttonPanel.setLayout(new BorderLayout());
        
        if( ! options.isSwing() ) {
	        this.buttonPanel.add( this.searchButton, "Center" );
	        this.buttonPanel.add( this.menuButton, "East" );
        }  else {
        this.buttonPanel.add( this.searchButton, "East" );
        this.buttonPanel.add( this.menuButton, "Center" );
        }
           
        this.setLayout(new BorderLayout());
        this.innerPanel.setLayout(new BorderLayout());
        
        if( ! options.isSwing() ) {
        this.innerPanel.add(this.textField, "Center");
        this.innerPanel.add(this.buttonPanel, "East");
        }
        else {
            this.innerPanel.add(this.buttonPanel, "West");
            this.innerPanel.add(this.textField, "Center");
        }
        
        this.add(this.innerPanel,"Center");

    }
    
    public void setVisible(boolean flag) {
        super.setVisible(flag);
        this.innerPanel.setVisible(flag);
        if (flag== true) {
            if (this.textField != null)
            this.textField.repaint();
            this.innerPanel.repaint();
        }
    }
    
    /**
     * Width follows the text field, while height is fixed at 23 pixels whatever the field prefers.
     */
    public Dimension getPreferredSize() {
        Dimension d = this.textField.getPreferredSize();
        d.height =23;
        return d;
    }

    /**
     * Example in AWT mode, 200 by 23 with buttons 22 and 15 wide: the field gets x 0 and width
     * 163, buttonPanel gets x 163 and width 37, and the menu button sits at the search button's x
     * plus 22. Swing mode moves the field to x 37 and puts both buttonPanel and the menu button at
     * x 0.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.innerPanel.setBounds(0,0,width,height);
        
        // Button sizes come from their current bounds, so a missing button counts as zero width.
        Rectangle f_rect = new Rectangle(0,0,0,0),
            	  b_rect = f_rect;
	        
        if (this.searchButton != null) 
            f_rect = this.searchButton.getBounds();
        
        if (this.menuButton != null) 
            b_rect = this.menuButton.getBounds();
        
        int f_width = width - f_rect.width - b_rect.width,
            f_height = height;
        
        Rectangle bp_rect = buttonPanel.getBounds();
        bp_rect.width = f_rect.width + b_rect.width;
        // The panel height follows the search button, not the field.
        bp_rect.height = f_rect.height;        
        
        int field_tf_txt_x = 0;
        if(  ! options.isSwing() ) {
	        bp_rect.x = width - bp_rect.width;
	        b_rect.x = f_rect.x + f_rect.width;
        }
        else {
            field_tf_txt_x = bp_rect.width;
            bp_rect.x = 0;
            b_rect.x = 0;
        }
        
        if( textField != null ) textField.setBounds( field_tf_txt_x,0, f_width, f_height);
        
        if (this.searchButton != null) this.searchButton.setBounds( f_rect);
        if (this.menuButton != null) this.menuButton.setBounds( b_rect);
        
        this.buttonPanel.setBounds(bp_rect);
    }
    
    public void setText(String text) {
        if (this.textField != null) {
            if (this.textField instanceof TextField)
                ((TextField) this.textField).setText(text);
            else
                ((javax.swing.JTextField) this.textField).setText(text);
        }
    }
    
    /** The text field takes the keyboard focus. */
    public void requestFocus() {
        if (this.textField != null) ThreadUtil.setFocus(this.textField);
    }

    public void clearText() {
        if (this.textField != null) {
            if (this.textField instanceof TextField)
                ((TextField) this.textField).setText(null);
            else
                ((javax.swing.JTextField) this.textField).setText(null);
        }
    }
    
    
    /**
     * Puts the caret after the last character, then hands a ClearTask for the field to
     * ThreadUtil under this field's name.
     */
    public void moveCaretToEnd() {
        if (this.textField != null) {
            if (this.textField instanceof TextField)
                ((TextField) this.textField).setCaretPosition(this.getText().length());
            else
                ((javax.swing.JTextField) this.textField).setCaretPosition(this.getText().length());
            
            ui.awt.ThreadUtil.createThread( name, new ClearTask( this.textField ) );
        }
    }
    
    /**
     * Returns null only when there is no text field.
     */
    public String getText() {
        if (this.textField != null) {
            if (this.textField instanceof TextField)
                return ((TextField) this.textField).getText();
            else
                return ((javax.swing.JTextField) this.textField).getText();
        }
        return null;
    }
    
    public void release() {
        // The key flag goes back to true here because focusGained cleared it and the field is
        // being taken down while focused.
        if (this.focused.get()) {
            ViewerUtil.setKeyFlag(true);
        } 
        if (this.innerPanel != null) {
            this.innerPanel.remove(this.textField);
            this.remove(this.innerPanel);
            this.innerPanel = null;
        }
        if (this.textField != null) {
            this.textField.removeFocusListener(this);
            this.textField.removeKeyListener(keyHandler);
        }
        if (keyHandler != null) {
            keyHandler.release();
            keyHandler = null;
        }
        // Dropping the Vector turns later addSearchListener and fireEvent calls into no-ops
        // through their null checks.
        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
        
        if (this.searchButton != null) {
            this.searchButton.removeActionListener(this);
            this.searchButton.dispose();
            this.searchButton = null;
        }
        
        if (this.menuButton!= null) {
            this.menuButton.removeActionListener(this);
            this.menuButton.dispose();
            this.menuButton = null;
        }
      
    }

    /**
     * While the field has focus the key flag is false; focusLost sets it back to true.
     */
    public void focusGained(FocusEvent e) {
        this.focused.set( true );
        ViewerUtil.setKeyFlag(false);
    }
    public void focusLost(FocusEvent e) {
        this.focused.set( false);
        ViewerUtil.setKeyFlag(true);
    }
    /**
     * registers a listener
     * 
     * @param listener
     */
    public void addSearchListener( NotifyListener listener) {
        // A listener already present, by equals, is not added twice, and nothing is added after
        // release.
        if (listeners != null && !this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }
    
    /**
     * The menu button sends code 4 with its screen location. The search button sends the field
     * text even when it is empty, unlike Enter. Any other source leaves the event null, and
     * fireEvent ignores it.
     */
    public void actionPerformed(ActionEvent e) {
        // fires a notification
        NotifyEvent ne = null;
        if (e.getSource() == menuButton) {
            ne = new NotifyEvent(this, 4, menuButton.getLocationOnScreen());
        } else if (e.getSource() == searchButton) {
            String text = null;
            if (textField != null) {
                text = this.getText();
            }
            ne = new NotifyEvent(this, text);
        }
        fireEvent(ne);
    }
    
    private void fireEvent(NotifyEvent event) {
        if (event != null && listeners != null) {
            // Listeners run one after another on the calling thread, in the order they were added.
            for (int i = 0; i < listeners.size(); i++) {
                ((NotifyListener) listeners.elementAt(i)).onNotify(event);
            }
        }
    }
    
    /**
     * Turns keys pressed in the text field into events for the owner; name is used only for
     * logging.
     */
    class KeyHandler implements KeyListener {
        String name;
        SearchField2 owner;
        
        public KeyHandler(SearchField2 owner) {
            this.owner = owner;
        }
        
        public void keyPressed(KeyEvent e) {
            if( SearchField2.this.textField != null) {
                try {
                    // Enter fires a search only for text that ViewerUtil does not count as empty,
                    // but the key is consumed either way.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        if (SearchField2.this.textField != null) {
                            if( ! ViewerUtil.isEmptyText( SearchField2.this.getText())) {
                                NotifyEvent ne = new NotifyEvent(owner,SearchField2.this.getText());
                                SearchField2.this.fireEvent(ne);
                            } 
                        }
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Escape empties the field without firing any event.
                        if (SearchField2.this.textField != null) {
                            SearchField2.this.setText(null);
                        }
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        // Down and Up send codes 2 and 3 with true on press; keyReleased sends the
                        // same codes with false, so listeners see both the press and the release.
                        NotifyEvent ne = new NotifyEvent(owner, 2, true);
                        SearchField2.this.fireEvent(ne);
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                        NotifyEvent ne = new NotifyEvent(owner, 3, true);
                        SearchField2.this.fireEvent(ne);
                        e.consume();
                    }                        
                } catch( Exception m_error) {
                	// Errors are logged under the handler's name and are not rethrown.
                	jiLogManager.handleException(name, m_error );
                }
            }
        }
        public void keyReleased(KeyEvent e) {
            try {
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    NotifyEvent ne = new NotifyEvent(owner, 2, false);
                    SearchField2.this.fireEvent(ne);
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    NotifyEvent ne = new NotifyEvent(owner, 3, false);
                    SearchField2.this.fireEvent(ne);
                    e.consume();
                }
            } catch( Exception m_error) {
            	// Errors on release go to the trace log rather than to the exception handler.
            	jiLogManager.logTraceStackTrace(name, m_error);
            }
        }
        public void keyTyped(KeyEvent e) { }
        public void release() { }
    }
    
    /**
     * Draws a magnifier icon as its image, sized to the button's current size.
     */
    class SearchButton extends ImageButtonBase {
        private String name;
        private app.graphic.Border icon = new app.graphic.Border();
        
        public SearchButton( String name, int id, app.document.Document2 options ) {
            super( "searchbutton", name, id, options );
            this.name = name;
        }
        public Dimension getPreferredSize() {
            return new Dimension(22, 20);
        }
        public void paint(Graphics g) {
            super.paint(g);
            
        }

        public void setBounds(Rectangle  r) {
            super.setBounds(r);
        }
        
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
        }
        
        private Image drawSearchIcon(Color lowerColor, Color higherColor, boolean roundedCorners) {
            int w = this.getSize().width;
            int h = this.getSize().height;
            // No image is made while the button has no height, as before its first layout.
            if( h < 1) return null;
            
            Image image = createBuffer(w,h);
            Graphics g = image.getGraphics();

            int os=0,ow ,oh;
            ow=w;
            oh=h;
            
            ComponentUtils.enableAntialiasing( g, this.name );
            
            // For a 22 by 20 button, l_ob is 5, the lens diameter l_oa is 12 and the lens sits at
            // (6, 2). The handle runs from the lens centre (12, 8) down to (4, 16) and is drawn
            // twice, one pixel apart, for a 2-pixel stroke.
            int l_ob  = w/4;
            int l_oa  = w- 2 * l_ob;
            int x = os+ l_ob +1 ;
            int y = os+ (oh -l_oa)/2 - 2;
            
            int l_x1 = x + l_oa/2;
            int l_y1 = y + l_oa/2;
            int l_x2 = os + l_ob - 1;  
            int l_y2 = oh -4;
            
            g.setColor( Color.black );
            g.drawLine( l_x1, l_y1, l_x2, l_y2);
            g.drawLine( l_x1, l_y1-1, l_x2, l_y2-1);
            
            g.setColor( Color.black );
            // A black disc with a light grey disc inset by 2 pixels leaves a 2-pixel black ring.
            g.fillOval( x, y, l_oa ,l_oa);
            g.setColor(Color.lightGray); 
            g.fillOval( x+2, y+2 ,l_oa-4  ,l_oa-4);
           
            g.dispose();
            return this.makeTransparent(image, ThreadUtil.getTransparentColor());
        }
       
        /**
         * Theme colours are looked up by this button's name on each call.
         */
        protected Image createImage2() {
            return drawSearchIcon( ThreadUtil.getTheme(name).getColor(name), ThreadUtil.getTheme(name).getAccentColor(), true);
        }
    }
    
    class SearchMenuButton extends ImageButtonBase {
        
        public SearchMenuButton( String name, int id, app.document.Document2 options ) {
            super( "searchmenubutton", name, id, options );
        }
        
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.width = 15;
            return d;
        }
        
        protected Image createImage2() {
            // Uses the theme looked up by the outer field's name.
            return this.drawArrow( ThreadUtil.getTheme(SearchField2.this.name).getColor(SearchField2.this.name), ThreadUtil.getTheme(SearchField2.this.name).getAccentColor(), 180, false, true ); 
        }
    }
    
    /**
     * moveCaretToEnd hands this task to ThreadUtil.createThread; when run, it passes the field to
     * ThreadUtil.clearComponent.
     */
    private class ClearTask implements Runnable {
        private Component component;
        ClearTask( Component component ) {
        	this.component = component;
        }
        public void run() {
        	ThreadUtil.clearComponent(this.component);
        }
    }
    
    /**
     * Returns a localised label only in wizard mode, and null otherwise.
     */
    public String getDisplayName() {
        
        if( this.options._as_wizard() ) {        
            return ji.res.Messages.getString(1817, this.name);
        }
        return null;
        
    }
    
    
    
}
