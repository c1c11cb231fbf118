package app.io;

/**
 * A resource of the viewer's input and output (the applet keeps one in a field; nothing in the
 * tree calls a member of it).
 */
public interface IoResource
{
}
