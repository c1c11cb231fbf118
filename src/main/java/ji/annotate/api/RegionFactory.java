package ji.annotate.api;

import java.awt.Rectangle;

/**
 * RegionFactory
 *
 */
public interface RegionFactory {

	/**
	 * @param clipRect Rectangle - the rectangle to start with.
	 * @param clipName String
	 * @return DatedState
	 * @throws Exception
	 */
	public DatedState buildBase(Rectangle clipRect, String clipName) throws Exception;

	/**
	 * @param rectangle Rectangle
	 * @param clipName String
	 * @return DatedState
	 * @throws Exception
	 */
	public DatedState build(Rectangle rectangle, String clipName) throws Exception;

}
