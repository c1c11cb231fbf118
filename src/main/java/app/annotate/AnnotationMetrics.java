package app.annotate;

/**
 * Data class used for annotation metrics.
 */

public class AnnotationMetrics {
	/**
	 * A plain holder with no validation. Any value is stored as given, and fields never set read
	 * as 0 or false.
	 */
	private int pageIndex;
	private long startTime;
	private long endTime;
	private int zoom;
	private int rotation;
	private boolean visible;

	public int getPageIndex() {
		return this.pageIndex;
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	/**
 	* Returns the start time of the annotation
     */
    public long getStartTime() {
        return startTime;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	/**
	 * Returns the end time of the annotation
	 */
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	/**
	 * Returns the zoom
	 */
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int z) {
		zoom = z;
	}

	/**
	 * Returns the rotation angle of the content
	 */
	public int getRotation() {
		return rotation;
	}

	public void setRotation(int r) {
		rotation = r;
	}

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

	public boolean isVisible() {
		return visible;
	}

}
