/*
 * Pairs a text label with an index that holds -1 until assigned.
 */
package geometry;

public class Tag {
	
	public String label;
	public int    index = -1;
}
