package geometry;

/**
 * Writes vertices and normals into flat float arrays, three floats each, starting at a float
 * index.
 */
public final class VertexArrays {

	private VertexArrays()
	{
	}

	/**
	 * Stores x, y, z in a[i], a[i+1], a[i+2].
	 */
	public static void putVertex(float[] a, int i, float x, float y, float z)
	{
		a[i] = x;
		a[i+1] = y;
		a[i+2] = z;
	}

	/**
	 * Stores the normal scaled to unit length in a[i], a[i+1], a[i+2]; the reflection map needs unit
	 * normals. A zero vector is stored as it is.
	 */
	public static void putNormal(float[] a, int i, float x, float y, float z)
	{
		float	length = (float)Math.sqrt(x*x+y*y+z*z);
		
		if (length > 0.0f)
		{
			x /= length;
			y /= length;
			z /= length;
		}
		putVertex(a, i, x, y, z);
	}
}
