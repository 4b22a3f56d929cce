/*
 * Static helpers for splitting and joining 16-bit values, formatting hex and color text, showing
 * toasts and checking equality with nulls allowed.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

public class CommonUtils {
	
	public static byte lowByte(short v) {
		return (byte)(v & 0xff);
	}
	
    public static String toHex(byte val) {
        // Masking first prints a negative byte as two digits, so -1 gives FF.
        return String.format("%02X", val & 0xff).toUpperCase();
    }

	public static String colorToString(int color) {
		return "Color[" + Color.alpha(color) + ", " + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + "]";
	}
	
	/**
	 * Returns "null" for a null array and "[]" for an empty one; otherwise the bytes are hex
	 * separated by spaces, so {1, -1} gives [01 FF].
	 */
	public static String bytesToString(byte[] values) {
		if (values == null) {
			return "null";
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("[");
			for (int index = 0; index < values.length; index++) {
				stringBuilder.append(toHex(values[index]));
				stringBuilder.append((index < (values.length - 1)) ? " " : "");
			}
			stringBuilder.append("]");			
			
			return stringBuilder.toString();
		}
	}
	
	/**
	 * Masking lo keeps its sign from subtracting, so hi 0x01 with lo 0xFF gives 0x01FF, not
	 * 0x00FF; a negative hi gives a negative short.
	 */
	public static short bytesToShort(byte hi, byte lo) {
		return (short)((hi << 8) + (lo & 0xff));
	}

    public static int toUnsignedInt(byte x) {
        // Java byte is a signed integer [-128 ~ 127]; treat it as an unsigned value [0~255].
        return x & 0xff;
    }
    /**
     * Masks after the shift so the result stays within 0 to 65535; hi 0xFF with lo 0x01 gives
     * 65281.
     */
    public static int bytesToUnsignedInt(byte hi, byte lo) {

        int tempHi = 0x0000ffff & (int) hi;
        tempHi = (tempHi << 8) & 0x0000ff00;
        int tempLo = 0x000000ff & (int) lo;
        return tempHi | tempLo;
    }

	public static void showToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, CharSequence text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
    
    /**
     * Two nulls are equal, and a null against a non-null is unequal in either order.
     */
    public static boolean stringEquals(String s1, String s2) {
    	if (s1 == null && s2 == null) {
    		return true;
    	} else if (s1 == null) {
    		return false;
    	}
    	
    	return s1.equals(s2);
    }
    
    /**
     * The same reference, including both null, is equal and a single null is not; otherwise the
     * lengths are compared, then the bytes in order.
     */
    public static boolean arrayEquals(byte[] array1, byte[] array2) {
        if (array1 == array2)
            return true;
        
        if ((array1 == null && array2 != null) || (array1 != null && array2 == null))
        	return false;
        
        if (array1.length != array2.length)
            return false;

        for (int index = 0; index < array1.length; index++) {
        	if (array1[index] != array2[index])
        		return false;
        }
		
		return true;
    }

    /**
     * The cast keeps only bits 8 to 15, so 0x1234 gives 0x12.
     */
    public static byte highByte(short v) {
        return (byte)(v >> 8);
    }
}
