/*
 * Parses a small DXF model held as text and checks what DxfLoader builds from it. dxf() joins
 * group-code and value lines with newlines. load() must succeed before finishLoad(), and the mesh
 * and normal builders are called only after both. The second test checks that load() returns false
 * for a file with no faces and for one with a number that cannot be parsed.
 */
package geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class DxfLoaderTest {
    private static String dxf(String... pairs) {
        // The trailing newline lets the reader treat the last value as a complete line.
        return String.join("\n", pairs) + "\n";
    }

    /** A quad in BLOCKS (skipped), then in ENTITIES a triangle, a LINE and a quad. */
    private static final String MODEL = dxf(
            "0", "SECTION", "2", "BLOCKS",
            "0", "3DFACE", "10", "9", "20", "9", "30", "9", "11", "9", "21", "9", "31", "8", "12", "8", "22", "9", "32", "8",
            "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "3DFACE", "8", "0", "10", "0", "20", "0", "30", "0", "11", "1", "21", "0", "31", "1", "12", "0", "22", "0", "32", "1",
            "0", "LINE", "10", "0", "20", "0", "30", "0", "11", "5", "21", "5", "31", "5",
            "0", "3DFACE", "10", "0", "20", "1", "30", "0", "11", "0", "21", "1", "31", "1", "12", "2", "22", "1", "32", "1",
            "13", "2", "23", "1", "33", "0",
            "0", "ENDSEC", "0", "EOF");

    @Test
    public void readsEntityFacesAsTrianglesWithTheirNormals() {
        DxfLoader loader = new DxfLoader();
        assertTrue(loader.load(new StringReader(MODEL)));
        loader.finishLoad();
        // Only ENTITIES count: triangle, line and quad give 3 elements, and the face in BLOCKS is
        // skipped.
        assertEquals(3, loader.elements.size());
        assertEquals(ElementType.Line, loader.elements.get(1).type);
        Face triangle = (Face) loader.elements.get(0);
        // The first face gives no 13/23/33 corner, and the test expects its last two vertices to
        // be equal, which is what makes it a triangle.
        assertEquals(triangle.vertex2, triangle.vertex3);

        // 1 + 2 triangles, one normal per corner; the triangle faces down, the quad up.
        float[] mesh = loader.buildPaletteMain(10, 1, 1, 1);
        float[] normals = loader.buildNormals();
        // The triangle gives 1 triangle and the quad gives 2, at 3 corners of 3 floats each: 3 × 3
        // × 3 = 27 floats, with nothing from the LINE.
        assertEquals(9 * 3, mesh.length);
        assertEquals(mesh.length, normals.length);
        // The triangle's corners (0,0,0), (1,0,1) and (0,0,1) all have y = 0, so its normal lies
        // along y, and it points to -y.
        assertArrayEquals(new float[] { 0, -1, 0 }, new float[] { normals[0], normals[1], normals[2] }, 1e-6f);
        // Floats 24..26 belong to the ninth corner, the last corner of the quad's second triangle;
        // the quad lies in the plane y = 1 and faces +y.
        assertArrayEquals(new float[] { 0, 1, 0 }, new float[] { normals[24], normals[25], normals[26] }, 1e-6f);
        // The pallet moves out along +x: its inner edge lies at dist.
        assertEquals(10f, mesh[0], 1e-6f);
        // The step variant must emit as many floats as the main mesh for the same model.
        assertEquals(mesh.length, loader.buildPaletteStep(0.1f, 10, 2, 1, 1.5f, 1).length);
        assertEquals(12, loader.buildPaletteCfg(10).length);
        assertEquals(12, loader.buildStrip(-3.8f, 3.8f, 4, 0.17f, -1.5f, 0).length);
    }

    @Test
    public void aFileWithoutFacesOrWithABadNumberFails() {
        DxfLoader loader = new DxfLoader();
        // An ENTITIES section holding no faces at all is a failed load.
        assertFalse(loader.load(new StringReader(dxf("0", "SECTION", "2", "ENTITIES", "0", "ENDSEC", "0", "EOF"))));
        // The only "21 / 1" pair in MODEL is in the quad's second corner, so this turns exactly
        // that value into text that cannot be parsed.
        assertFalse(loader.load(new StringReader(MODEL.replace("\n21\n1\n", "\n21\none\n"))));
    }
}
