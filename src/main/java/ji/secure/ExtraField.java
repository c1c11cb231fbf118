package ji.secure;

/**
 * One extra field of the viewer's annotation settings; CommonUtil keeps the array of them that
 * was last set.
 */
public class ExtraField
{
}
