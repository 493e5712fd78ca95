package geometry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads the 3DFACE and LINE entities of an ASCII DXF file and builds the meshes the scene draws.
 *
 * <p>The models are written in GL axes: y is up, and a pallet's radial axis is +x with its inner
 * edge at x = 0. Only the ENTITIES section is read. A 3DFACE is a quad, or a triangle when its
 * fourth corner is left out or repeats the third. Faces are wound counter-clockwise seen from
 * outside. Meshes are GL_TRIANGLES lists of x, y, z floats; the quads are four vertices in the
 * order of the texture coordinates (0,0), (0,1), (1,0), (1,1).</p>
 */
public class DxfLoader {

	/** Faces and lines in file order; Element.index is that order. */
	public ArrayList<Element>	elements = new ArrayList<Element>();
	/** Bounds of all face corners, set by finishLoad. */
	public Vector3	min = new Vector3();
	public Vector3	max = new Vector3();

	public DxfLoader()
	{
		super();
	}

	/**
	 * Replaces the content with the file's. Returns false when the file cannot be read, a group
	 * code or coordinate is not a number, or no 3DFACE was found.
	 */
	public boolean load(Reader in)
	{
		elements.clear();
		
		BufferedReader	reader = new BufferedReader(in);
		boolean	sectionStart = false;
		boolean	inEntities = false;
		Element	current = null;
		boolean	faceFound = false;
		Tag	tag;
		
		try
		{
			while ((tag = readTag(reader)) != null)
			{
				if (tag.index == 0)
				{
					current = null;
					sectionStart = tag.label.equals("SECTION");
					if (tag.label.equals("EOF"))
						break;
					if (tag.label.equals("ENDSEC"))
						inEntities = false;
					else if (inEntities && tag.label.equals("3DFACE"))
					{
						Face	face = new Face();
						face.vertex0 = new Vector3();
						face.vertex1 = new Vector3();
						face.vertex2 = new Vector3();
						current = face;
						faceFound = true;
					}
					else if (inEntities && tag.label.equals("LINE"))
					{
						Line	line = new Line();
						line.vertex0 = new Vector3();
						line.vertex1 = new Vector3();
						current = line;
					}
					if (current != null)
					{
						current.index = elements.size();
						elements.add(current);
					}
				}
				else if (tag.index == 2 && sectionStart)
				{
					inEntities = tag.label.equals("ENTITIES");
					sectionStart = false;
				}
				else if (current != null && tag.index >= 10 && tag.index <= 33 && tag.index % 10 <= 3)
				{
					setCoordinate(current, tag.index % 10, tag.index / 10, Float.parseFloat(tag.label));
				}
			}
		}
		catch (IOException e)
		{
			return false;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		return faceFound;
	}

	/**
	 * One group code line and its value line; null at the end of the file.
	 */
	private Tag readTag(BufferedReader reader) throws IOException
	{
		String	code = reader.readLine();
		String	value = reader.readLine();
		
		if (code == null || value == null)
			return null;
		
		Tag	tag = new Tag();
		tag.index = Integer.parseInt(code.trim());
		tag.label = value.trim();
		return tag;
	}

	/**
	 * corner 0..3 from the code's last digit, axis 1..3 (x, y, z) from its first digit.
	 */
	private void setCoordinate(Element element, int corner, int axis, float value)
	{
		Vector3	v = null;
		
		if (element.type == ElementType.Face)
		{
			Face	face = (Face)element;
			if (corner == 0)
				v = face.vertex0;
			else if (corner == 1)
				v = face.vertex1;
			else if (corner == 2)
				v = face.vertex2;
			else
			{
				if (face.vertex3 == null)
					face.vertex3 = new Vector3();
				v = face.vertex3;
			}
		}
		else if (corner == 0)
			v = ((Line)element).vertex0;
		else if (corner == 1)
			v = ((Line)element).vertex1;
		
		if (v == null)
			return;
		if (axis == 1)
			v.xCoord = value;
		else if (axis == 2)
			v.yCoord = value;
		else
			v.zCoord = value;
	}

	/**
	 * Gives triangles their fourth corner (the third), computes the face normals and the bounds.
	 */
	public void finishLoad()
	{
		boolean	first = true;
		
		for (Element element : elements)
		{
			if (element.type != ElementType.Face)
				continue;
			Face	face = (Face)element;
			if (face.vertex3 == null)
				face.vertex3 = face.vertex2;
			face.computeNormal();
			for (Vector3 v : new Vector3[]{face.vertex0, face.vertex1, face.vertex2, face.vertex3})
			{
				if (first)
				{
					min = new Vector3(v.xCoord, v.yCoord, v.zCoord);
					max = new Vector3(v.xCoord, v.yCoord, v.zCoord);
					first = false;
				}
				min.xCoord = Math.min(min.xCoord, v.xCoord);
				min.yCoord = Math.min(min.yCoord, v.yCoord);
				min.zCoord = Math.min(min.zCoord, v.zCoord);
				max.xCoord = Math.max(max.xCoord, v.xCoord);
				max.yCoord = Math.max(max.yCoord, v.yCoord);
				max.zCoord = Math.max(max.zCoord, v.zCoord);
			}
		}
	}

	public static Vector3 crossProduct(Vector3 a, Vector3 b)
	{
		return new Vector3(
				a.yCoord*b.zCoord-a.zCoord*b.yCoord,
				a.zCoord*b.xCoord-a.xCoord*b.zCoord,
				a.xCoord*b.yCoord-a.yCoord*b.xCoord);
	}

	/**
	 * The faces as triangle corners: v0 v1 v2, and v0 v2 v3 unless the face is a triangle.
	 */
	private ArrayList<Vector3> triangleCorners(ArrayList<Vector3> normals)
	{
		ArrayList<Vector3>	corners = new ArrayList<Vector3>();
		
		for (Element element : elements)
		{
			if (element.type != ElementType.Face)
				continue;
			Face	face = (Face)element;
			int	count = sameCorner(face.vertex2, face.vertex3) ? 3 : 6;
			corners.add(face.vertex0);
			corners.add(face.vertex1);
			corners.add(face.vertex2);
			if (count == 6)
			{
				corners.add(face.vertex0);
				corners.add(face.vertex2);
				corners.add(face.vertex3);
			}
			if (normals != null)
				for (int i = 0; i < count; i++)
					normals.add(face.normal);
		}
		return corners;
	}

	private static boolean sameCorner(Vector3 a, Vector3 b)
	{
		return a.xCoord == b.xCoord && a.yCoord == b.yCoord && a.zCoord == b.zCoord;
	}

	/**
	 * One normal per triangle corner, in the order of buildMarker and buildPaletteMain.
	 */
	public float[] buildNormals()
	{
		ArrayList<Vector3>	normals = new ArrayList<Vector3>();
		triangleCorners(normals);
		
		float[]	a = new float[normals.size()*3];
		for (int i = 0; i < normals.size(); i++)
			VertexArrays.putNormal(a, i*3, normals.get(i).xCoord, normals.get(i).yCoord, normals.get(i).zCoord);
		return a;
	}

	/**
	 * The model scaled by scale about the origin and by a further layer percent (the halo shells),
	 * then moved by offset along z.
	 */
	public float[] buildMarker(float scale, float offset, float layer)
	{
		ArrayList<Vector3>	corners = triangleCorners(null);
		float	f = scale*(1.0f+layer/100.0f);
		
		float[]	a = new float[corners.size()*3];
		for (int i = 0; i < corners.size(); i++)
		{
			Vector3	v = corners.get(i);
			VertexArrays.putVertex(a, i*3, v.xCoord*f, v.yCoord*f, v.zCoord*f+offset);
		}
		return a;
	}

	/**
	 * The pallet scaled by sx, sy, sz and moved out along +x by dist.
	 */
	public float[] buildPaletteMain(float dist, float sx, float sy, float sz)
	{
		return buildPaletteStep(0.0f, dist, 0.0f, sx, sy, sz);
	}

	/**
	 * The pallet of buildPaletteMain grown about its own centre by (1 + grow) and a further layer
	 * percent: a halo shell with the same corners.
	 */
	public float[] buildPaletteStep(float grow, float dist, float layer, float sx, float sy, float sz)
	{
		ArrayList<Vector3>	corners = triangleCorners(null);
		float	f = (1.0f+grow)*(1.0f+layer/100.0f);
		float	cx = (min.xCoord+max.xCoord)/2.0f*sx+dist;
		float	cy = (min.yCoord+max.yCoord)/2.0f*sy;
		float	cz = (min.zCoord+max.zCoord)/2.0f*sz;
		
		float[]	a = new float[corners.size()*3];
		for (int i = 0; i < corners.size(); i++)
		{
			Vector3	v = corners.get(i);
			VertexArrays.putVertex(a, i*3,
					cx+(v.xCoord*sx+dist-cx)*f,
					cy+(v.yCoord*sy-cy)*f,
					cz+(v.zCoord*sz-cz)*f);
		}
		return a;
	}

	/**
	 * A quad on the pallet top: t runs along -x (t = 0 at xT0) and s along -z, so a label reads
	 * upright on the pallet in front of the viewer.
	 */
	private float[] topQuad(float xT0, float xT1, float zS0, float zS1)
	{
		float	y = max.yCoord+0.02f;
		float[]	a = new float[12];
		
		VertexArrays.putVertex(a, 0, xT0, y, zS0);
		VertexArrays.putVertex(a, 3, xT1, y, zS0);
		VertexArrays.putVertex(a, 6, xT0, y, zS1);
		VertexArrays.putVertex(a, 9, xT1, y, zS1);
		return a;
	}

	/**
	 * The function icon: a 2 x 2 square centred 6.3 beyond dist.
	 */
	public float[] buildPaletteCfg(float dist)
	{
		return topQuad(dist+5.3f, dist+7.3f, 1.0f, -1.0f);
	}

	/**
	 * The 4:1 label: 6 x xScale across the pallet, 1.5 x yScale deep, from dist + shift outwards.
	 */
	public float[] buildStationStrokes(float dist, float shift, float xScale, float yScale)
	{
		return topQuad(dist+shift, dist+shift+1.5f*yScale, 3.0f*xScale, -3.0f*xScale);
	}

	/**
	 * A 1.6 x 1.6 square centred 1.5 beyond dist and sideOffset along z.
	 */
	public float[] buildPaletteNr(float dist, float sideOffset)
	{
		return topQuad(dist+0.7f, dist+2.3f, sideOffset+0.8f, sideOffset-0.8f);
	}

	/**
	 * A plate across z from zFrom to zTo with one edge at x = pos and height y, reaching depth
	 * towards -x and rising there by the tilt angle (radians); t = 0 at the edge at pos.
	 */
	public float[] buildStrip(float zFrom, float zTo, float depth, float tilt, float pos, float y)
	{
		float	xFar = pos-depth*(float)Math.cos(tilt);
		float	yFar = y+depth*(float)Math.sin(tilt);
		float[]	a = new float[12];
		
		VertexArrays.putVertex(a, 0, pos, y, zTo);
		VertexArrays.putVertex(a, 3, xFar, yFar, zTo);
		VertexArrays.putVertex(a, 6, pos, y, zFrom);
		VertexArrays.putVertex(a, 9, xFar, yFar, zFrom);
		return a;
	}
}
