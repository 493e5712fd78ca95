/*
 * Line element holding two endpoint references; its constructor tags it ElementType.Line.
 */
package geometry;

public class Line extends Element
{
	public Vector3 vertex0;
	public Vector3 vertex1;
	
	public Line()
	{
		super();
		
		type = ElementType.Line;
	}
}
