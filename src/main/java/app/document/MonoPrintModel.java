package app.document;

/**
 * The model a view prints in black and white from; a render context without a view (for example
 * com.ibm.dv.render.SimpleFilterContext) has none.
 */
public interface MonoPrintModel
{
}
