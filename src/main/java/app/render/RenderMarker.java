package app.render;

// Marker interface for render buffers and rasters.
public interface RenderMarker
   {
   }
