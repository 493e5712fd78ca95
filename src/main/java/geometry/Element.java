/*
 * Holds the kind tag and index shared by Line and Face.
 */
package geometry;

public class Element {
	public ElementType	type;
	public int	index;
}
