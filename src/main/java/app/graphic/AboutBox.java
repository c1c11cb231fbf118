package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.applet.support.DebugLog;
import app.document.Document2;
import ji.res.Messages;
import ji.res.ResourceStrings;
import app.util.LayoutUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import valritor.res.SplashPanel;
import valritor.util.ProductInfo;
import valritor.util.TextUtil;

public class AboutBox extends BaseDialog
{
	private Button okButton;

	private Panel buttonPanel = new Panel();

	private SplashPanel logoPanel;

	/**
	 * Creates an about box owned by the given dialog or frame.
	 * 
	 * @param logKey
	 *            Application key.
	 * @param holder
	 *            Owner, a Dialog or a Frame.
	 * @param container
	 *            Document the dialog belongs to.
	 */
	public static final AboutBox create(String logKey, Component holder, Document2 container)
	{
		// The holder must be a Dialog or a Frame; any other component fails the Frame cast with a
		// ClassCastException.
		String text = ProductInfo.applyBranding("<productname>") + " " + ResourceStrings.getTitleText(logKey, ViewerUtil.isServerMode());
		if (holder instanceof Dialog)
		{
			return new AboutBox(logKey, (Dialog) holder, text, container);
		}
		else
		{
			return new AboutBox(logKey, (Frame) holder, text, container);
		}
	}

	private AboutBox(String logKey, Dialog holder, String text, Document2 container)
	{
		super(logKey, holder, text, true);
		initialize(holder, container);
	}

	private AboutBox(String logKey, Frame holder, String text, Document2 container)
	{
		super(logKey, holder, text, true);
		initialize(holder, container);
	}

	/**
	 * Initializes dialog contents.
	 */
	private void initialize(Component owner, Document2 container)
	{
		// The key flag is cleared while the dialog is open and set back only in requestClose.
		ViewerUtil.setKeyFlag(false);

		this.okButton = new Button(Messages.getMessage(232, super.appKey));

		// Alpha 0 gives the button a fully transparent background.
		this.okButton.setBackground(new Color(0, 0, 0, 0));

		logoPanel = new SplashPanel(false);

		logoPanel.setLines(ProductInfo.getProductName(), ResourceStrings.getTitleText(super.appKey, ViewerUtil.isServerMode()), ResourceStrings.getBodyText(super.appKey, ViewerUtil.isServerMode()), ProductInfo.getLicenseText());

		// Show OEM information only if a company name is set
		if (TextUtil.isEmpty(ProductInfo.getCompanyName()) == false)
		{
			logoPanel.setOemInfo(ProductInfo.getCompanyName(), ProductInfo.getSupportUrl(), ProductInfo.getSupportEmail());
		}

		this.buttonPanel.setBackground(new Color(255, 255, 255, 255));

		this.buttonPanel.add(this.okButton);
		ThreadUtil.setLabelKey(this.okButton, super.appKey);

		this.okButton.addActionListener(new OkAction());

		addWindowListener(new WindowCloser());
		setLayout(new BorderLayout());
		add(this.logoPanel);
		add(this.buttonPanel, BorderLayout.SOUTH);
		setResizable(false);
		// pack must run before the listener below, which takes half of the logo panel's packed
		// height.
		pack();

		// Keyboard and mouse handling for all parts of the dialog
		ActivationListener activationListener = new ActivationListener(container, this.logoPanel.getHeight() / 2, super.appKey, new OkAction());
		this.logoPanel.addMouseListener(activationListener);
		this.logoPanel.addKeyListener(activationListener);

		this.okButton.addKeyListener(activationListener);

		this.buttonPanel.addKeyListener(activationListener);

		this.addKeyListener(activationListener);
	}

	/**
	 * Calculates dialog dimensions and centres it on the screen.
	 */
	private void centerOnScreen()
	{
		Dimension size = this.getSize();
		// Extra room is added before centring, so the enlarged size is what gets centred. A
		// 400x300 dialog on a 1920x1080 screen becomes 400x305 at (760, 387).
		size.height += 5;

		if (LayoutUtil.needsWidth(super.appKey))
		{
			size.width += 30;
		}

		Dimension screenSize = this.getToolkit().getScreenSize();

		// Center by recomputing origin
		this.setBounds((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2, size.width, size.height);
	}

	@Override
	public void setBackground(Color color)
	{
		// Always white, whatever is requested
		super.setBackground(new Color(255, 255, 255));
	}

	/**
	 * Centres and displays the about box.
	 */
	@Override
	public void show()
	{
		centerOnScreen();

		super.showDialog(0);
	}

	/**
	 * Hides the about box if visible.
	 */
	private void requestClose()
	{
		DebugLog.log(super.appKey, "Requesting close of print range");

		// Only a visible dialog restores the key flag, so a repeated close request does nothing.
		if (isVisible())
		{
			ViewerUtil.setKeyFlag(true);
			setVisible(false);
		}
	}

	@Override
	public String getDialogName()
	{
		return "AboutBox";
	}

	@Override
	public void onDispose()
	{
		// Disposes directly, without the close steps in requestClose, so the key flag is left as
		// it is.
		super.dispose();
	}

	/**
	 * Closes the dialog when the window is closed.
	 */
	private class WindowCloser extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			requestClose();
		}
	}

	/**
	 * Closes the dialog when the OK button is pressed.
	 */
	private class OkAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			requestClose();
		}
	}
}
