/*
 * Holds up to four vertex references for a face and derives a unit normal from the first three.
 */
package geometry;

public class Face extends Element
{
	public Vector3	vertex0;
	public Vector3	vertex1;
	public Vector3	vertex2;
	public Vector3	vertex3;
	public Vector3	normal;
	
	public Face()
	{
		super();
		
		type = ElementType.Face;
	}
	
	/**
	 * Crosses the edge vectors v0-v1 and v0-v2 through DxfLoader.crossProduct, then divides by the
	 * length; vertex3 is never read. Collinear or coincident first vertices give length 0 and NaN
	 * components.
	 */
	public void computeNormal()
	{
		Vector3	vecv01 = new Vector3(vertex0.xCoord-vertex1.xCoord, vertex0.yCoord-vertex1.yCoord, vertex0.zCoord-vertex1.zCoord);
		Vector3	vecv02 = new Vector3(vertex0.xCoord-vertex2.xCoord, vertex0.yCoord-vertex2.yCoord, vertex0.zCoord-vertex2.zCoord);
		Vector3	cross = DxfLoader.crossProduct(vecv01, vecv02);
		normal = new Vector3(cross.xCoord, cross.yCoord, cross.zCoord);
		
		float	length = (float)Math.sqrt(normal.xCoord*normal.xCoord+normal.yCoord*normal.yCoord+normal.zCoord*normal.zCoord);
		normal.xCoord /= length;
		normal.yCoord /= length;
		normal.zCoord /= length;
	}
}
