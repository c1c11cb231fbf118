/*
 * Handles events by showing each non-null event's text in a tooltip, first passing it through the
 * placeholder resolver when one was given.
 */
package app.annotate;

import app.graphic.Tooltip;
import app.util.PlaceholderResolver;
import ji.v1event.EventMessage;

public class TextOutputListener implements EventMessage.EventCallback
{
  private PlaceholderResolver resolver;
  private Tooltip target;


  public TextOutputListener(PlaceholderResolver resolver,Tooltip output)
  {
    this.resolver=resolver;
    this.target=output;
  }


  @Override
  public void handleEvent(Object data)
  {
    // Null data is ignored and leaves the tooltip message unchanged.
    if (data != null)
    {
      if (resolver == null) target.setMessage(data.toString());
      else target.setMessage(resolver.resolve(data.toString()));
    }
  }
}
