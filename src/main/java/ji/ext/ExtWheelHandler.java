package ji.ext;

import ji.v1event.WheelHandler;

/**
 * A mouse-wheel handler supplied by an extension library (the extWheelHandler slot of
 * ji.v1event.MouseWheelHandler); the page views keep the ones attached to them.
 */
public interface ExtWheelHandler extends WheelHandler
{
}
