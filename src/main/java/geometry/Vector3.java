/*
 * Mutable 3D point or direction; the no-argument constructor leaves all coordinates at 0.
 */
package geometry;

public class Vector3 {
	
	public float xCoord = 0.0f;
	public float yCoord = 0.0f;
	public float zCoord = 0.0f;
	
	public Vector3()
	{
		super();
	}
	
	public Vector3(float x, float y, float z)
	{
		super();
		
		xCoord = x;
		yCoord = y;
		zCoord = z;
	}

}
