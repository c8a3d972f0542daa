/*
 * Holds an empty main method, so running it does nothing.
 */
package mx.com.oblanex.utils;

public class Test {

	public static void main(String[] args) {
	}
}
