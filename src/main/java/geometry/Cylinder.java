/*
 * Builds triangle lists for a prism and draws it with OpenGL ES 1.x vertex arrays. In the x-y
 * plane the prism is bounded by two quarter arcs of the given radius: one centred at y = +llen/2
 * sweeping 0 to PI/2, and one centred at y = -llen/2 sweeping 3PI/2 to 2PI. Straight edges near x
 * = 0 and at x = radius close the shape, which is extruded along z from 0 to length. build must
 * run first: buildFan fills the end faces and the corner fields its own cap triangles read, then
 * buildSides makes the curved walls, and build concatenates fan, cap and side floats into one
 * solid buffer, plus a matching normal buffer when generateNormals is set. Each draw method
 * returns until built is true, then pushes a transform, draws every vertex of the solid buffer as
 * GL_TRIANGLES and pops it.
 */
package geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Cylinder {
	
	/**
	 * Filled by build with the fan floats first, then the 72 cap floats, then each side segment in
	 * order. Every three floats are one vertex, and the draw methods draw capacity/3 vertices.
	 */
	public FloatBuffer     solidVertexBuffer;
	public FloatBuffer     solidNormalBuffer;
	
	/**
	 * Holds 18 floats per fan segment over 2*slices+2 segments; each segment is one triangle at z
	 * = 0 followed by the same triangle at z = length.
	 */
	public FloatBuffer     fanVertexBuffer;
	/**
	 * Holds one 18-float buffer per curved-wall segment, 2*slices in all, indexed the same way as
	 * sideNormalBuffers.
	 */
	public FloatBuffer[]   sideVertexBuffers;
	/**
	 * Holds 72 floats, which is 8 triangles of 3 vertices each.
	 */
	public FloatBuffer     capVertexBuffer;
	/**
	 * The normal buffers are assigned only when generateNormals is true; otherwise they stay null.
	 */
	public FloatBuffer     fanNormalBuffer;
	public FloatBuffer[]   sideNormalBuffers;
	public FloatBuffer     capNormalBuffer;
	/**
	 * Fixed at construction; it decides whether normal buffers are built and whether the draw
	 * methods enable GL_NORMAL_ARRAY.
	 */
	public boolean         generateNormals;

	public float radius;
	public float length;
	public float segs;
	public int   slices;
	public int   stacks;
	/**
	 * Corner points recorded by buildFan. For an arc A = llen/2, first is (radius, A), second is
	 * about (0, A+radius), third is about (0, -A) with thirdYTop = -A-radius, and last is about
	 * (radius, -A). Each is at z = length; the cap triangles reuse them with z = 0 for the near
	 * face.
	 */
	public float	firstX;
	public float	firstY;
	public float	firstZ;
	public float	secondX;
	public float	secondY;
	public float	secondZ;
	public float	thirdX;
	public float	thirdY;
	public float	thirdYTop;
	public float	thirdZ;
	public float	lastX;
	public float	lastY;
	public float	lastZ;
	
	/**
	 * Stays false until build finishes, so a draw call made before build does nothing instead of
	 * reading null buffers.
	 */
	public boolean			built;
	
	public Cylinder(boolean generateNormals)
	{
		this.generateNormals = generateNormals;
		
		built = false;
	}

	/**
	 * Passes its arguments straight to buildFan and buildSides: llen is the distance between the
	 * two arc centres along y, and slices is the number of segments per quarter arc. It does not
	 * set the radius, length or slices fields.
	 */
	public void build(
			float radius,
			float llen,
			float length,
			int slices)
	{
		buildFan(radius, llen, length, slices);

		buildSides(radius, llen, length, slices);
		
		// Each side buffer holds 18 floats, so vi ends at 36*slices. For slices = 4 that gives fan
		// 180 + cap 72 + sides 144 = 396 floats, which is 132 vertices.
		int	side, vi = 0;
		
		for (side = 0; side < slices*2; side++)
			vi += sideVertexBuffers[side].capacity();

		float[] vertices = new float[fanVertexBuffer.capacity()+capVertexBuffer.capacity()+vi];
		
		// This loop leaves vi equal to the fan capacity, which is where the cap floats start.
		for (vi = 0; vi < fanVertexBuffer.capacity(); vi++)
		vertices[vi] = fanVertexBuffer.get(vi);
		for (int i = 0; i < capVertexBuffer.capacity(); i++)
			vertices[vi+i] = capVertexBuffer.get(i);
		vi += capVertexBuffer.capacity();
		
		for (side = 0; side < slices*2; side++)
		{
			for (int i = 0; i < sideVertexBuffers[side].capacity(); i++)
			{
				// Offsetting by capacity*side works only because every side buffer has the same
				// 18-float capacity.
				vertices[vi+i+(sideVertexBuffers[side].capacity()*side)] = sideVertexBuffers[side].get(i);
			}
		}
		
		solidVertexBuffer = toFloatBuffer(vertices);
		
		// Without normals there are no normal buffers to merge; the solid is drawn from its vertices.
		if (!generateNormals)
		{
			built = true;
			return;
		}
		
		// The normal array mirrors the vertex layout (fan, cap, sides), so normal k belongs to
		// vertex k.
		vi = 0;
		
		for (side = 0; side < slices*2; side++)
			vi += sideNormalBuffers[side].capacity();

		float[] normals = new float[fanNormalBuffer.capacity()+capNormalBuffer.capacity()+vi];
		
		for (vi = 0; vi < fanNormalBuffer.capacity(); vi++)
			normals[vi] = fanNormalBuffer.get(vi);
	
		for (int i = 0; i < capNormalBuffer.capacity(); i++)
			normals[vi+i] = capNormalBuffer.get(i);
		vi += capNormalBuffer.capacity();

		for (side = 0; side < slices*2; side++)
		{
			for (int i = 0; i < sideNormalBuffers[side].capacity(); i++)
			{
				normals[vi+i+(sideNormalBuffers[side].capacity()*side)] = sideNormalBuffers[side].get(i);
			}
		}

		solidNormalBuffer = toFloatBuffer(normals);

		built = true;
	}
	
	/**
	 * Builds 2*slices wall segments of two triangles each (segmentFloats = 18 floats = 6 vertices). Segments
	 * 0..slices-1 sweep a quarter arc from 0 to PI/2, shifted by +llen/2 in y. The rest sweep
	 * 3PI/2 to 2PI, shifted by -llen/2.
	 */
	public final void buildSides(
			float radius,
			float llen,
			float length,
			int slices)
	{
		int   segmentFloats = 18;
		
		sideVertexBuffers = new FloatBuffer[slices*2];
		if (generateNormals)
			sideNormalBuffers = new FloatBuffer[slices*2];
		
		float	yOffset = llen/2.0f;
		
		for (int stack = 0; stack < slices*2; stack++)
		{
			// From the segment at index slices onward, the walls follow the lower arc, so the
			// offset flips to -llen/2.
			if (stack == slices)
				yOffset *= -1.f;
			
			float[] vertices = new float[segmentFloats];
			float[] normals = new float[segmentFloats];
			
			double phi0 = 0.0;
			double phi1 = 0.0;
			if (stack < slices)
			{
				phi0 = ((stack+0)*Math.PI/2.0) / slices;
				phi1 = ((stack+1)*Math.PI/2.0) / slices;
			}
			else
			{
				// For slices = 4, stack 4 gives phi0 = 12*PI/8 = 3PI/2 and stack 7 gives phi1 =
				// 16*PI/8 = 2PI.
				phi0 = (((slices*2+stack)+0)*Math.PI/2.0) / slices;
				phi1 = (((slices*2+stack)+1)*Math.PI/2.0) / slices;
			}
			
			float	sinPhi0 = (float)Math.sin(phi0);
			float	cosPhi0 = (float)Math.cos(phi0);
			float	sinPhi1 = (float)Math.sin(phi1);
			float	cosPhi1 = (float)Math.cos(phi1);
			
			// The two triangles (P1 at length, P1 at 0, P0 at length) and (P0 at length, P0 at 0,
			// P1 at 0) cover the wall quad between angles phi0 and phi1.
			VertexArrays.putVertex(vertices, 0, radius*cosPhi1, radius*sinPhi1+yOffset, length);
			VertexArrays.putVertex(vertices, 3, radius*cosPhi1, radius*sinPhi1+yOffset, 0.0f);
			VertexArrays.putVertex(vertices, 6, radius*cosPhi0, radius*sinPhi0+yOffset, length);
			
			VertexArrays.putVertex(vertices, 9, radius*cosPhi0, radius*sinPhi0+yOffset, length);
			VertexArrays.putVertex(vertices, 12, radius*cosPhi0, radius*sinPhi0+yOffset, 0.0f);
			VertexArrays.putVertex(vertices, 15, radius*cosPhi1, radius*sinPhi1+yOffset, 0.0f);
			
			if (generateNormals)
			{
				// Each vertex gets (length*cos, length*sin, radius) for its own angle, so
				// neighbouring segments share normals at shared edges.
				VertexArrays.putNormal(normals, 0, length*cosPhi1, length*sinPhi1, radius);
				VertexArrays.putNormal(normals, 3, length*cosPhi1, length*sinPhi1, radius);
				VertexArrays.putNormal(normals, 6, length*cosPhi0, length*sinPhi0, radius);
				
				VertexArrays.putNormal(normals, 9, length*cosPhi0, length*sinPhi0, radius);
				VertexArrays.putNormal(normals, 12, length*cosPhi0, length*sinPhi0, radius);
				VertexArrays.putNormal(normals, 15, length*cosPhi1, length*sinPhi1, radius);
			}
			
			sideVertexBuffers[stack] = toFloatBuffer(vertices);
			
			if (generateNormals)
			{
				sideNormalBuffers[stack] = toFloatBuffer(normals);
			}
		}
	}

	/**
	 * Returns null for an empty array. Otherwise it copies the floats into a direct buffer of 4
	 * bytes per float in native byte order, the form GL vertex pointers read, and rewinds it so
	 * reads start at the first float.
	 */
	public static FloatBuffer toFloatBuffer(float[] fa)
	{
		if (fa.length < 1)
			return null;
		
		ByteBuffer bb = ByteBuffer.allocateDirect(fa.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(fa);
		fb.position(0);
		
		return fb;
	}
	
	public final void buildFan(
			float radius,
			float llen,
			float length,
			int slices)
	{
		int   segmentFloats = 18;
		int   i = 0, j = 0;
		float yOffset = llen/2.0f;
		
		// Uses 2*slices+2 segments: i = 0..slices walks the upper arc and i = slices+1..2*slices+1
		// walks the lower arc.
		float[] vertices = new float[segmentFloats*(slices*2+2)];
		float[] normals = new float[segmentFloats*(slices*2+2)];
		float[] t = new float[(slices*2+2)*2];
		float   x0 = 0, y0 = 0, x1, y1;
		float   theta, slice_span;
		
		// For slices = 4 this is PI/8 per segment.
		slice_span = (float) ((Math.PI/2.0) / slices);
		for (i = 0; i <= slices*2+1; i++) {
			// The previous point resets to the arc centre at the start of each arc, so those two
			// segments have two identical vertices and cover no area.
			if (i == 0 || i == slices+1)
				x0 = y0 = 0.0f;
			if (i == slices+1)
				yOffset *= -1.0f;
			VertexArrays.putVertex(vertices, i*segmentFloats,    0.0f, yOffset, 0.0f);
			VertexArrays.putVertex(vertices, i*segmentFloats+3,  x0,   yOffset+y0, 0.0f);
			theta = i * slice_span;
			if (i <= slices) {
				x1 = radius * (float)Math.cos(theta);
				y1 = radius * (float)Math.sin(theta);
			} else {
				// For slices = 4, i = 5 gives (4+8)*PI/8 = 3PI/2 and i = 9 gives 16*PI/8 = 2PI.
				x1 = radius * (float)Math.cos( ((i-1)+(slices*2))*slice_span );
				y1 = radius * (float)Math.sin( ((i-1)+(slices*2))*slice_span );
			}
			VertexArrays.putVertex(vertices, i*segmentFloats+6,  x1,   yOffset+y1, 0.0f);
			VertexArrays.putVertex(vertices, i*segmentFloats+9,  0.0f, yOffset, length);
			VertexArrays.putVertex(vertices, i*segmentFloats+12, x0,   yOffset+y0, length);
			VertexArrays.putVertex(vertices, i*segmentFloats+15, x1,   yOffset+y1, length);
			// firstY uses y0, which is still 0 at i = 0, and thirdY likewise uses the reset y0, so
			// both sit on their arc's centre line.
			if (i == 0) {
				firstX = x1;
				firstY = yOffset+y0;
				firstZ = length;
			}
			else
		      if (i == slices) {
		    	  secondX = x1;
		    	  secondY = yOffset+y1;
		    	  secondZ = length;
		      }
		      else
			    if (i == slices+1) {
			    	thirdX = x1;
			    	thirdY = yOffset+y0;
			    	thirdYTop = yOffset+y1;
			    	thirdZ = length;
			    }
			    else
			      if (i == slices*2+1) {
			    	  lastX = x1;
			    	  lastY = yOffset+y1;
			    	  lastZ = length;
			      }
			// The current arc point becomes the previous point for the next segment.
			x0 = x1;
			y0 = y1;

			// Every fan normal is (0, 0, 1), including those of the triangles at z = 0.
			if (generateNormals) {
				VertexArrays.putNormal(normals, i*segmentFloats,    0.0f, 0.0f,  1.0f);
				VertexArrays.putNormal(normals, i*segmentFloats+3,  0.0f, 0.0f,  1.0f);
				VertexArrays.putNormal(normals, i*segmentFloats+6,  0.0f, 0.0f,  1.0f);
				VertexArrays.putNormal(normals, i*segmentFloats+9,  0.0f, 0.0f,  1.0f);
				VertexArrays.putNormal(normals, i*segmentFloats+12, 0.0f, 0.0f,  1.0f);
				VertexArrays.putNormal(normals, i*segmentFloats+15, 0.0f, 0.0f,  1.0f);
			}
		}
		
		fanVertexBuffer = toFloatBuffer(vertices);
		
		if (generateNormals) {
			fanNormalBuffer = toFloatBuffer(normals);
		}
		
		// These 72 floats hold 8 triangles that close the shape between and beside the two arcs.
		float[] capVertices = new float[72];
		float[] capNormals = new float[72];
		
		i = 0;
		j = 0;

		// This triangle and the next fill the rectangle from x near 0 to radius and y from -llen/2
		// to +llen/2 at z = length.
		VertexArrays.putVertex(capVertices, i,   firstX,  firstY,  firstZ);
		VertexArrays.putVertex(capVertices, i+3, secondX, firstY,  secondZ);
		VertexArrays.putVertex(capVertices, i+6, thirdX,  thirdY,  thirdZ);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		VertexArrays.putVertex(capVertices, i,   firstX, firstY, firstZ);
		VertexArrays.putVertex(capVertices, i+3, thirdX, thirdY, thirdZ);
		VertexArrays.putVertex(capVertices, i+6, lastX,  lastY,  lastZ);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		// These two triangles repeat that rectangle at z = 0.
		VertexArrays.putVertex(capVertices, i,   firstX,  firstY,  0.0f);
		VertexArrays.putVertex(capVertices, i+3, secondX, firstY,  0.0f);
		VertexArrays.putVertex(capVertices, i+6, thirdX,  thirdY,  0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		VertexArrays.putVertex(capVertices, i,   firstX, firstY,  0.0f);
		VertexArrays.putVertex(capVertices, i+3, thirdX, thirdY, 0.0f);
		VertexArrays.putVertex(capVertices, i+6, lastX,  lastY,  0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		// This triangle and the next span the flat wall at x = radius, between y = llen/2 and
		// -llen/2, from z = 0 to length.
		VertexArrays.putVertex(capVertices, i,   firstX, firstY, 0.0f);
		VertexArrays.putVertex(capVertices, i+3, lastX,  lastY,  lastZ);
		VertexArrays.putVertex(capVertices, i+6, lastX,  lastY,  0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		VertexArrays.putVertex(capVertices, i,   lastX,  lastY,  0.0f);
		VertexArrays.putVertex(capVertices, i+3, firstX, firstY, firstZ);
		VertexArrays.putVertex(capVertices, i+6, lastX, firstY,  0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		// This triangle and the next span the flat wall near x = 0, from y = llen/2+radius down to
		// -llen/2-radius.
		VertexArrays.putVertex(capVertices, i,   secondX, secondY, 0.0f);
		VertexArrays.putVertex(capVertices, i+3, thirdX,  thirdYTop, thirdZ);
		VertexArrays.putVertex(capVertices, i+6, thirdX,  thirdYTop, 0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		i += 9;
		j += 9;

		VertexArrays.putVertex(capVertices, i,   thirdX,  thirdYTop,  0.0f);
		VertexArrays.putVertex(capVertices, i+3, secondX, secondY, secondZ);
		VertexArrays.putVertex(capVertices, i+6, thirdX,  secondY, 0.0f);
		VertexArrays.putNormal(capNormals, j,    0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+3,  0.0f, 0.0f,  1.0f);
		VertexArrays.putNormal(capNormals, j+6,  0.0f, 0.0f,  1.0f);
		
		capVertexBuffer = toFloatBuffer(capVertices);
		
		// The cap normals are always written into capNormals but kept only when generateNormals is
		// true.
		if (generateNormals) {
			capNormalBuffer = toFloatBuffer(capNormals);
		}
	}
	
	/**
	 * GL post-multiplies these calls, so vertices are first shifted 0.2 along x, then turned 90°
	 * about x (which sends the extrusion axis z to -y), then 180° about y.
	 */
	public void drawFlipped(GL10 gl)
	{
		if (!built)
			return;
		
		// Push and pop keep the caller's modelview matrix unchanged.
		gl.glPushMatrix();
		gl.glRotatef(180.0f, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(.2f, 0.0f, 0.0f);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, solidVertexBuffer);
		if (generateNormals)
			gl.glNormalPointer(GL10.GL_FLOAT, 0, solidNormalBuffer);
		// The vertex count is floats/3, for example 132 when slices = 4.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, solidVertexBuffer.capacity()/3);
		// Disabling the arrays stops later draws from reading these pointers.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		gl.glPopMatrix();
	}

	/**
	 * Same as drawFlipped, except vertices are first scaled by 1.02 in x and y and 1.1 in z, then
	 * shifted -0.5 along z before the 0.2 x shift and the rotations.
	 */
	public void drawFlippedScaled(GL10 gl)
	{
		if (!built)
			return;
		
		gl.glPushMatrix();
		gl.glRotatef(180.0f, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(.2f, 0.0f, -0.5f);
		gl.glScalef(1.02f, 1.02f, 1.1f);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, solidVertexBuffer);
		if (generateNormals)
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		if (generateNormals)
			gl.glNormalPointer(GL10.GL_FLOAT, 0, solidNormalBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, solidVertexBuffer.capacity()/3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		gl.glPopMatrix();
	}

	/**
	 * Shifts vertices 0.2 along x and then turns them 90° about x, without the 180° turn about y.
	 */
	public void drawUpright(GL10 gl)
	{
		if (!built)
			return;
		
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(.2f, 0.0f, 0.0f);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, solidVertexBuffer);
		if (generateNormals)
			gl.glNormalPointer(GL10.GL_FLOAT, 0, solidNormalBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, solidVertexBuffer.capacity()/3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		gl.glPopMatrix();
	}

	/**
	 * Scales by 1.02, 1.02, 1.1 and shifts by (0.2, 0, -0.5) before the 90° turn about x.
	 */
	public void drawUprightScaled(GL10 gl)
	{
		if (!built)
			return;
		
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(.2f, 0.0f, -0.5f);
		gl.glScalef(1.02f, 1.02f, 1.1f);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, solidVertexBuffer);
		if (generateNormals)
			gl.glNormalPointer(GL10.GL_FLOAT, 0, solidNormalBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, solidVertexBuffer.capacity()/3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (generateNormals)
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		gl.glPopMatrix();
	}
}
