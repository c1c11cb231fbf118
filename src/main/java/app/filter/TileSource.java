package app.filter;

import java.util.ArrayList;

/**
 * Returns name arrays and RegionItem lists; getRegions can be told its input is presorted.
 */
public interface TileSource {

	String[] getNames(int w, int h, int rasterType, int scaledType, int scalex100);

	ArrayList<RegionItem> getRegions(int l, int w, int h, int r, int s, boolean preSorted);

	ArrayList<RegionItem> getItems(int index);
}
