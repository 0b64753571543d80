/*
 * Checks rendering and sizing from raw bytes plus a base URL, and from the editor's element tree
 * built by ElementLoader. Before each test, a 4x4 green pic.png is written next to d.svg, whose
 * image element refers to it by a relative href. A green right half therefore shows that the
 * reference was resolved against the right base. assertDrawing checks a render 100 pixels wide.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.host.ElementLoader;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rendering and sizing a drawing from bytes and from the editor's element tree.
 */
public class MemoryAndTreeRendererTest {
    /** 200x100: a blue square, and a green picture referenced relatively on the right. */
    private static final String DRAWING = "<?xml version=\"1.0\"?>\n"
        + "<svg xmlns=\"http://www.w3.org/2000/svg\""
        + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"200\" height=\"100\"%s>"
        + "<!-- note --><?pi text?><rect width=\"100\" height=\"100\" fill=\"#0000ff\"/>"
        + "<image x=\"100\" width=\"100\" height=\"100\" xlink:href=\"pic.png\"/></svg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BatikImageToolkit toolkit = new BatikImageToolkit();
    private File file;
    private URL url;

    @Before
    public void writeDrawing() throws Exception {
        // Index i visits each of the 16 pixels: i % 4 gives the column and i / 4 the row.
        BufferedImage pic = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            pic.setRGB(i % 4, i / 4, 0x00ff00);
        }
        ImageIO.write(pic, "png", tmp.newFile("pic.png"));
        file = UrlRendererTest.write(tmp.newFile("d.svg"), String.format(DRAWING, ""), false);
        url = file.toURI().toURL();
    }

    /**
     * At width 100, the 200x100 drawing is halved. x=25 then falls in the blue square (0 to 50),
     * and x=75 falls in the picture (50 to 100).
     */
    private static void assertDrawing(BufferedImage image) {
        assertEquals(100, image.getWidth());
        assertEquals(0xff0000ff, image.getRGB(25, 25));
        assertEquals(0xff00ff00, image.getRGB(75, 25));
    }

    @Test
    public void rendersFromBytesWithTheirUrlAsBase() throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        ImageRenderer renderer = toolkit.getImageRenderer(data);
        // The width is 100 pixels and the height is unspecified. The URL gives the base for
        // pic.png.
        assertDrawing((BufferedImage) renderer.createImage(data, url,
            100, SizeType.PIXELS, 0, SizeType.UNSPECIFIED, true, true, 96));
        // At 192 dpi the natural 200x100 size at 96 dpi doubles, giving 400x200.
        assertArrayEquals(new int[] {400, 200}, renderer.getImageSize(data, url, 192));

        // The same kind of root, without the XML declaration the drawing starts with, gets no
        // renderer from bytes.
        byte[] undeclared = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"
            .getBytes(StandardCharsets.UTF_8);
        assertNull(toolkit.getImageRenderer(undeclared));
    }

    @Test
    public void rendersFromTheElementTree() throws Exception {
        // The relative href needs both the xlink namespace and the base URL to be copied.
        for (String version : new String[] {"", " version=\"1.2\""}) {
            // d.svg is rewritten twice, once without a version attribute and once with version
            // 1.2. Both must render and size the same.
            UrlRendererTest.write(file, String.format(DRAWING, version), false);
            Element root = ElementLoader.load(file);
            ImageRenderer renderer = toolkit.getImageRenderer(root);
            assertDrawing((BufferedImage) renderer.createImage(root,
                100, SizeType.PIXELS, 0, SizeType.UNSPECIFIED, true, true, 96));
            // At 96 dpi the tree gives the drawing's natural size.
            assertArrayEquals(new int[] {200, 100}, renderer.getImageSize(root, 96));
        }
        // An svg element in no namespace gets no renderer.
        assertNull(toolkit.getImageRenderer(new Element(Name.get(Namespace.NONE, "svg"))));
    }
}
