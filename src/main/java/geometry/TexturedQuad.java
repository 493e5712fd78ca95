/*
 * Holds 24 vertices: five faces of a 120-unit cube centred at the origin, plus a horizontal square
 * at y = -10 in place of the bottom face. It also holds their texture coordinates and two
 * triangles of indices per face, all copied by the constructor into direct native-order buffers.
 * draw sets texture and colour state from low_safety, binds textures[4] and issues an indexed draw
 * from those buffers.
 */
package geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexturedQuad {
	public float[]	vertices;
	public float[]	texCoords;
	public byte[]	indices;
	public FloatBuffer	vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public ByteBuffer indexBuffer;
	
	/**
	 * draw binds only textures[4], so that slot must hold a valid texture name before draw runs.
	 */
	public int[]	textures		= new int[6];
	
	public TexturedQuad()
	{
		vertices = new float[] {
				-60.0f, -60.0f, +60.0f,
				+60.0f, -60.0f, +60.0f,
				-60.0f, +60.0f, +60.0f,
				+60.0f, +60.0f, +60.0f,
				+60.0f, -60.0f, +60.0f,
				+60.0f, -60.0f, -60.0f,
				+60.0f, +60.0f, +60.0f,
				+60.0f, +60.0f, -60.0f,
				+60.0f, -60.0f, -60.0f,
				-60.0f, -60.0f, -60.0f,
				+60.0f, +60.0f, -60.0f,
				-60.0f, +60.0f, -60.0f,
				-60.0f, -60.0f, -60.0f,
				-60.0f, -60.0f, +60.0f,
				-60.0f, +60.0f, -60.0f,
				-60.0f, +60.0f, +60.0f,
				-60.0f, -10.0f, -60.0f,
				+60.0f, -10.0f, -60.0f,
				-60.0f, -10.0f, +60.0f,
				+60.0f, -10.0f, +60.0f,
				-60.0f, +60.0f, +60.0f,
				+60.0f, +60.0f, +60.0f,
				-60.0f, +60.0f, -60.0f,
				+60.0f, +60.0f, -60.0f,
				};
		
		texCoords = new float[]{
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
				
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
				
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
				
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
				
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
				
				0.0f,	0.0f,
				0.0f,	1.0f,
				1.0f,	0.0f,
				1.0f,	1.0f,
		};
		
		// Each group of six indexes quad k's corners 4k..4k+3 as the triangles (0,1,3) and
		// (0,3,2).
		indices = new byte[] {
				0, 1, 3, 0, 3, 2,
				4, 5, 7, 4, 7, 6,
				8, 9, 11, 8, 11, 10,
				12, 13, 15, 12, 15, 14,
				16, 17, 19, 16, 19, 18,
				20, 21, 23, 20, 23, 22,};
		
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length*4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		byteBuf = ByteBuffer.allocateDirect(texCoords.length*4);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		// No byte order is set here because every index is a single byte.
		indexBuffer = ByteBuffer.allocateDirect(indices.length);
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	
	public void draw(GL10 gl, float pitch, float yaw, float roll, float zoom, boolean low_safety)
	{
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// GL_BLEND mixes the texture with the red colour set below, while GL_REPLACE lets the
		// texture colour replace the vertex colour.
		if (low_safety)
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
		else
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glFrontFace(GL10.GL_CCW);
		
		if (low_safety)
			gl.glColor4f(0.9f, 0.2f, 0.2f, 1.0f);
		else
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// only the quad whose vertices start at vertex 16 is drawn
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.position(8*6));
		// The texture coordinate pointer starts at 0, so vertices 16..19 use texcoords 0..3, which
		// hold the same values as entries 16..19.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		// indices.length/6 is 6, so only the first two triangles are drawn, with indices counted
		// from the offset vertex pointer.
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length/6, GL10.GL_UNSIGNED_BYTE, indexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// Texturing is switched off again so later untextured draws are not affected.
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
