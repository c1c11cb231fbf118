package app.filter;

import java.util.ArrayList;

/**
 * Returns name arrays and SearchHit lists; getRegions can be told its input is presorted.
 */
public interface TileSource {

	String[] getNames(int w, int h, int rasterType, int scaledType, int scalex100);

	ArrayList<SearchHit> getRegions(int l, int w, int h, int r, int s, boolean preSorted);

	ArrayList<SearchHit> getItems(int index);
}
