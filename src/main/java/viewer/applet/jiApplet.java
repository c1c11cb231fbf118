/*
 * Exposes the imported Viewer class under the name jiApplet and adds nothing of its own.
 */
package viewer.applet;

import com.ibm.dv.client.Viewer;

public class jiApplet extends Viewer
{
}
