/*
 * A single-method contract for objects that can hand out the ViewONE_AppletImpl they hold.
 */
package viewer.applet;

public abstract interface AppletProvider
{
   public ViewONE_AppletImpl getjiApplet();
}
