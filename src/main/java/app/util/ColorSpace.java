/*
 * Names three device color spaces: gray, RGB and CMYK.
 */
package app.util;

public enum ColorSpace {
	DeviceGray,
	
	DeviceRGB,
	
	DeviceCMYK;
}
