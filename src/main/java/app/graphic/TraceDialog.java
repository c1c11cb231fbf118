/*
 * Shows a diagnostic report in a dialog and lets the user switch jiLogManager trace flags while it
 * is open. The constructor builds one StringBuilder from the initial text, the HTML parameters
 * that ViewerUtil formats, and the footer. That buffer feeds both the read-only text area and the
 * copy button. One checkbox is made for each trace index that is not a server trace, and each
 * toggle writes straight to jiLogManager and logs the change. The HTML button appends page text to
 * the same buffer once, and positionView defers scrolling to the event thread.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import app.util.UrlReader;
import app.util.ViewerUtil;

import ji.res.Messages;

import valritor.logging.jiLogManager;

public class TraceDialog extends JDialog implements ClipboardOwner {

        /**
         * Passed to Messages, ViewerUtil, UrlReader and the trace log, so every lookup uses the
         * same parameter set.
         */
        private final String params;
        private final String language;
        private final String description;
        /**
         * Shared by the text area and the copy button. It only grows, so a copy always includes
         * any HTML already appended.
         */
        private final StringBuilder content;
        /**
         * Guards the HTML append so the page text is added at most once, even if a click arrives
         * before the button is disabled.
         */
        private boolean htmlAppended = false;
        /**
         * Length of the initial text alone. For the initial text "abc" it is 3, the offset just
         * before the newline that starts the parameter section.
         */
        private final int initialCaret;
        private final JScrollPane textScroll;
        private final JTextArea textArea;
        
        public TraceDialog( final String aParams,
                            final String aLanguage,
                            final String aDescription,
                            final String aInitialText,
                            final String aFooterText,
                            final boolean aUseCaret ) {
            super();
            params = aParams;
            language = aLanguage;
            description = aDescription;
            // Need to load the initial text before setting up the components, as the text will be loaded in the text area
            content = new StringBuilder( aInitialText );
            // Measured before anything is appended, so the caret can later land at the end of the
            // caller's text rather than at the end of the whole report.
            initialCaret = content.length();
            content.append( '\n' );
            content.append( "HTML Parameters Loaded:\n\n" );
            content.append( ViewerUtil.getHtmlParams( params ) );
            content.append( '\n' );
            content.append( '\n' );
            content.append( aFooterText );
            // Escape disposes the dialog from anywhere inside the window, matching the Close
            // button.
            getRootPane().registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        dispose();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
            setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
            setTitle(language);
            setBounds(100, 100, 750, 500);
            getContentPane().setLayout(new BorderLayout());
            JPanel topPanel = new JPanel();
            topPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
            getContentPane().add(topPanel, BorderLayout.CENTER);
            topPanel.setLayout(new BorderLayout(0, 0));
            
            JSplitPane splitPane = new JSplitPane();
            // The left text side gets 30% of any extra width when the dialog is resized.
            splitPane.setResizeWeight( 0.3 );
            splitPane.setContinuousLayout( true );
            topPanel.add(splitPane);
            
            JPanel textPanel = new JPanel();
            splitPane.setLeftComponent( textPanel );
            textPanel.setLayout(new BorderLayout(0, 0));
            
            JLabel lblText = new JLabel(aDescription);
            lblText.setHorizontalAlignment(SwingConstants.CENTER);
            textPanel.add(lblText, BorderLayout.NORTH);
            
            textArea = new JTextArea();
            textArea.setEditable(false);
            textArea.setText( content.toString() );
            textScroll = new JScrollPane( textArea );
            // Must run after textArea and textScroll are assigned, because the deferred task reads
            // both fields.
            positionView( aUseCaret );
            textPanel.add( textScroll, BorderLayout.CENTER );
            
            JPanel optionsPanel = new JPanel();
            splitPane.setRightComponent(optionsPanel);
            optionsPanel.setLayout(new BorderLayout(0, 0));
            
            JPanel commonTracePanel = new JPanel();
            optionsPanel.add( commonTracePanel, BorderLayout.NORTH );
            // Row count for the GridLayout. It starts at 1 for the heading label and is
            // incremented for each common checkbox, so three common traces give four rows.
            int commRows = 1; // Add one for the heading label
            commonTracePanel.add( new JLabel( Messages.getText( 1863, aParams ) ) );
            
            final JScrollPane scrollPane = new JScrollPane();
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            optionsPanel.add(scrollPane, BorderLayout.CENTER);
            
            JPanel traceOptionsPanel = new JPanel();
            int row=1;
            traceOptionsPanel.add( new JLabel( Messages.getText( 1864, aParams ) ) );
            // Visits indexes 0 through 51 and skips server traces, so only the remaining traces
            // get checkboxes.
            for ( int i = 0; i < 52; i++ ) {
                if ( jiLogManager.isServerTrace( i ) ) {
                    continue;
                }
                final String traceName = jiLogManager.traceFriendlyName( i );
                // Copied into final locals so the anonymous listener can capture the index and the
                // display name.
                final int trace = i;
                JCheckBox chkTrace = new JCheckBox( traceName );
                chkTrace.setSelected( jiLogManager.isTrace( i ) );
                chkTrace.addItemListener( new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // A checkbox's getSelectedObjects returns null when it is unchecked, so a
                        // non-null result means the trace is being turned on.
                        final boolean turnOn = ( e.getItemSelectable().getSelectedObjects() != null );
                        jiLogManager.setTrace( trace, turnOn );
                        jiLogManager.logText(params, "Changing trace parameter: " + traceName + "=" + turnOn );
                    }
                });
                if ( jiLogManager.isCommonTraceOption( i ) ) {
                    commonTracePanel.add( chkTrace );
                    commRows++;
                } else {
                    traceOptionsPanel.add( chkTrace );
                    row++;
                }
             
            }
            // The layout is set after the loop because only then is the final row count known. One
            // column stacks the checkboxes vertically.
            commonTracePanel.setLayout(new GridLayout(commRows, 1, 0, 0));
            
            scrollPane.setViewportView(traceOptionsPanel);
            // Uses the same row counting as the common panel. Row starts at 1 for that panel's own
            // heading.
            traceOptionsPanel.setLayout(new GridLayout(row, 1, 0, 0));
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            JButton btnCopy = new JButton(Messages.getText( 946, aParams ).trim() );
            btnCopy.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Copies the whole buffer, not just what is selected in the text area. The
                    // dialog registers itself as the clipboard owner.
                    final StringSelection selection = new StringSelection( content.toString() );
                    final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipboard.setContents( selection, TraceDialog.this );
                }
            } );
            buttonPanel.add(btnCopy);
            
            final JButton btnHtml = new JButton( Messages.getText( 1865, aParams ) );
            btnHtml.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // On the first click, appends the text that UrlReader returns for params,
                    // refreshes the text area from the full buffer, and disables the button.
                    if ( !htmlAppended ) {
                        content.append( "\nHTML:\n\n" );
                        content.append( UrlReader.readUrlText(null, params ) );
                        content.append( "\n" );
                        textArea.setText( content.toString() );
                        btnHtml.setEnabled(false);
                    }
                    htmlAppended = true;
                }
            });
            buttonPanel.add(btnHtml);
            JButton btnClose = new JButton(Messages.getText( 232, aParams ).trim() );
            btnClose.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TraceDialog.this.setVisible( false );
                    TraceDialog.this.dispose();
                }
            });
            buttonPanel.add(btnClose);
            // Enter triggers Close, while Escape is handled by the root pane action registered
            // above.
            getRootPane().setDefaultButton( btnClose ); // Clicking Enter will close the dialog.
        }
        
       /**
        * The view is longer than the window and is initially placed at the top; it is either scrolled to the
        * end of the initial text or back to the top.
        * @param aUseCaret TRUE if using caret or FALSE if setting scroll back to top
        */
        public void positionView( final boolean aUseCaret ) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    if ( aUseCaret ) {
                        textArea.setCaretPosition( initialCaret );
                    } else {
                        textScroll.getVerticalScrollBar().setValue( 0 );
                    }
                    toFront();
                    repaint();
              }
            } );
        }


        /**
         * Called when another clipboard owner replaces the copied text. The dialog keeps no
         * clipboard state, so nothing needs releasing.
         */
        @Override
        public void lostOwnership(Clipboard clipboard, Transferable contents) {
        }
}
