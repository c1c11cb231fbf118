package app.filter;

/**
 * The control a caller hands down with a render request (for example to the decoder of embedded
 * images), kept with the viewer context for the renders it starts.
 */
public interface RenderControl {
}
