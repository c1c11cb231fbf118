package app.render;

/**
 * Settings of one region render that are not part of the render context: for now whether the
 * colour model keeps a transparent colour.
 */
public class RenderOptions
   {
   private boolean transparent;

   public void setTransparent(final boolean transparent)
      {
      this.transparent = transparent;
      }

   public boolean isTransparent()
      {
      return transparent;
      }
   }
