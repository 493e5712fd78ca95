/*
 * Lists the two element kinds that subclass constructors store in Element.type.
 */
package geometry;

public enum ElementType {
	Line,
	Face	
}
