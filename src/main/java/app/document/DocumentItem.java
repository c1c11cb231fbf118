package app.document;

/**
 * One document of the applet's document list, as handed to the applet's DocumentCallback.
 */
public class DocumentItem
{
}
