/*
 * Edits an annotation's read, modify, delete and print rights in a modal AWT dialog whose four
 * checkboxes start from the annotation's SecureSettings. OK, Cancel and closing the window all end
 * in finish. On OK, finish copies the boxes into the settings, may switch the security model and
 * marks the annotation modified. It then records the outcome, hides the dialog and wakes any
 * thread in awaitResult. Call show, read the result with awaitResult, then call close to dispose
 * the window.
 */
package app.annotate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.document.Document2;
import app.net.DataSourceLoader;
import ji.annotate.api.Annotation;
import ji.secure.SecureSettings;
import ji.v1event.StatusListener2;

/**
 * The built-in dialog that edits the security of one annotation: who may read, modify, delete and
 * print it. OK writes the choices to the annotation's security settings; in a read-only view the
 * choices are shown but cannot be changed.
 */
class AnnotationSecurityDialog implements ActionListener
{
  private final Dialog dialog;
  private final Annotation annotation;
  private final AnnotationEditor editor;
  private final String logName;
  private final Checkbox read;
  private final Checkbox modify;
  private final Checkbox delete;
  private final Checkbox print;
  private final Button ok;
  private final Button cancel;
  /**
   * done and accepted are written in finish and read in awaitResult, both under this object's
   * lock.
   */
  private boolean done = false;
  private boolean accepted = false;

  AnnotationSecurityDialog(Frame owner, Annotation annotation, String logName, SecurityContext security, int mode,
      AnnotationEditor editor, DataSourceLoader loader, StatusListener2 listener, Document2 document,
      boolean readOnly, String documentKey)
  {
    this(new Dialog(owner, "", true), annotation, logName, editor, readOnly);
  }

  AnnotationSecurityDialog(Dialog owner, Annotation annotation, String logName, SecurityContext security, int mode,
      AnnotationEditor editor, DataSourceLoader loader, StatusListener2 listener, Document2 document,
      boolean readOnly, String documentKey)
  {
    this(new Dialog(owner, "", true), annotation, logName, editor, readOnly);
  }

  private AnnotationSecurityDialog(Dialog dialog, Annotation annotation, String logName, AnnotationEditor editor,
      boolean readOnly)
  {
    this.dialog = dialog;
    this.annotation = annotation;
    this.editor = editor;
    this.logName = logName;
    SecureSettings settings = annotation.getAttributes();
    // When the annotation has no settings, every right is shown as granted.
    read = new Checkbox("Read", settings == null || settings.isRead());
    modify = new Checkbox("Modify", settings == null || settings.isModify());
    delete = new Checkbox("Delete", settings == null || settings.isDelete());
    print = new Checkbox("Print", settings == null || settings.isPrint());
    Panel choices = new Panel(new GridLayout(4, 1));
    for (Checkbox box : new Checkbox[] {read, modify, delete, print})
    {
      // In a read-only view the boxes and OK are disabled, so only Cancel or closing the window
      // ends the dialog.
      box.setEnabled(!readOnly);
      choices.add(box);
    }
    ok = new Button("OK");
    cancel = new Button("Cancel");
    ok.setEnabled(!readOnly);
    ok.addActionListener(this);
    cancel.addActionListener(this);
    Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    dialog.setLayout(new BorderLayout());
    dialog.add(choices, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
    // Closing the window counts as Cancel and leaves the settings untouched.
    dialog.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        finish(false);
      }
    });
    dialog.pack();
    // The dialog is centred on its owner only when it has one.
    Window owner = dialog.getOwner();
    if (owner != null)
    {
      dialog.setLocationRelativeTo(owner);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Any other source, which here is only cancel, ends without applying.
    finish(e.getSource() == ok);
  }

  private synchronized void finish(boolean apply)
  {
    if (apply)
    {
      SecureSettings settings = annotation.getAttributes();
      if (settings != null)
      {
        settings.setRead(read.getState());
        settings.setModify(modify.getState());
        settings.setDelete(delete.getState());
        settings.setPrint(print.getState());
        // Model 1 saves only EDIT (modify and delete as one) and VIEW: rights it cannot tell take model 2.
        if (annotation.getSecurityModel() == 1
            && !(read.getState() && print.getState() && modify.getState() == delete.getState()))
        {
          // For example, read and print on with modify on and delete off makes the condition true,
          // so the model becomes 2. With all four boxes on, model 1 is kept.
          annotation.setSecurityModel(2);
        }
      }
      annotation.setModified(true);
    }
    accepted = apply;
    done = true;
    // Hiding ends the modal show, and notifyAll then wakes a waiting awaitResult.
    dialog.setVisible(false);
    notifyAll();
  }

  /**
   * Shows the dialog; it is modal, so this returns once the dialog is closed.
   */
  void show()
  {
    dialog.setVisible(true);
  }

  /**
   * Waits until the dialog is closed.
   *
   * @return true when the changes were accepted
   */
  synchronized boolean awaitResult()
  {
    // Waits in 200 ms steps until finish has run or the dialog is no longer visible. If it was
    // hidden without finish, accepted stays false.
    while (!done && dialog.isVisible())
    {
      try
      {
        wait(200);
      }
      catch (InterruptedException e)
      {
        // Keeps the interrupt flag set and returns whatever accepted holds so far.
        Thread.currentThread().interrupt();
        break;
      }
    }
    return accepted;
  }

  void close()
  {
    dialog.dispose();
  }
}
