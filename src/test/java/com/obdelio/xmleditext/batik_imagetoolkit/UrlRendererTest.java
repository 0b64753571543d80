/*
 * Checks rendering and sizing of SVG and SVGZ files from a URL. It also holds write and
 * openDescriptors, which the other two test classes use. The drawing is 200x100, blue on the left
 * and red on the right, so pixel checks at scaled positions test both the scale and the content.
 * The tests cover the accepted extensions, closing a file that claims to be gzip but isn't, and
 * how createImage turns the width, height, aspect and resolution arguments into a pixel size.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rendering and sizing an SVG or SVGZ file from its URL.
 */
public class UrlRendererTest {
    /** 200x100: a blue left half and a red right half. */
    static final String DRAWING = "<?xml version=\"1.0\"?>\n"
        + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
        + "<rect width=\"100\" height=\"100\" fill=\"#0000ff\"/>"
        + "<rect x=\"100\" width=\"100\" height=\"100\" fill=\"#ff0000\"/></svg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BatikImageToolkit toolkit = new BatikImageToolkit();

    /**
     * Writes the text as UTF-8 and returns the same file for chaining. Closing the
     * GZIPOutputStream in try-with-resources finishes the gzip stream; without the close the file
     * would be cut short.
     */
    static File write(File file, String text, boolean gzip) throws Exception {
        try (OutputStream out = gzip ?
            new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** How many of this process's descriptors are open on the file (Linux only). */
    static int openDescriptors(File file) throws Exception {
        // /proc/self/fd holds one symbolic link per open descriptor. Where it does not exist,
        // listFiles gives null and Assume skips the test instead of failing it.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        Assume.assumeTrue(descriptors != null);
        // toRealPath resolves links in the temporary path, so it can equal the link targets.
        Path target = file.toPath().toRealPath();
        int count = 0;
        for (File descriptor : descriptors) {
            try {
                count += target.equals(Files.readSymbolicLink(descriptor.toPath())) ? 1 : 0;
            } catch (IOException gone) {
                // The listing's own descriptor is closed by now.
            }
        }
        return count;
    }

    private URL drawing(String name) throws Exception {
        // The check is case-insensitive, so "d.SVGZ" is gzip-compressed too.
        return write(tmp.newFile(name), DRAWING, name.toLowerCase().endsWith("z")).toURI().toURL();
    }

    @Test
    public void rendersSvgAndSvgzAtRequestedSizeAndResolution() throws Exception {
        for (String name : new String[] {"d.svg", "d.SVGZ"}) {
            URL url = drawing(name);
            ImageRenderer renderer = toolkit.getImageRenderer(url);
            // A 100-pixel width with preserved aspect halves the 200x100 drawing to 100x50.
            // (25,25) lies in the blue half and (75,25) in the red half.
            BufferedImage image = (BufferedImage) renderer.createImage(url,
                100, SizeType.PIXELS, 0, SizeType.UNSPECIFIED, true, true, 96);
            assertEquals(100, image.getWidth());
            assertEquals(50, image.getHeight());
            assertEquals(0xff0000ff, image.getRGB(25, 25));
            assertEquals(0xffff0000, image.getRGB(75, 25));
            assertArrayEquals(new int[] {200, 100}, renderer.getImageSize(url, 96));
            // Resolution scales the natural size: 144/96 = 1.5, so 200x100 becomes 300x150.
            assertArrayEquals(new int[] {300, 150}, renderer.getImageSize(url, 144));
        }
    }

    @Test
    public void refusesOtherExtensions() throws Exception {
        // The choice goes by extension only. SVG content under a .png name, or a name with no dot,
        // gets no renderer.
        assertNull(toolkit.getImageRenderer(drawing("d.png")));
        assertNull(toolkit.getImageRenderer(drawing("svg")));
    }

    @Test
    public void closesAnSvgzThatIsNotGzip() throws Exception {
        File plain = write(tmp.newFile("plain.svgz"), DRAWING, false);
        URL url = plain.toURI().toURL();
        ImageRenderer renderer = toolkit.getImageRenderer(url);
        try {
            // Both createImage and getImageSize must throw ZipException and leave no descriptor
            // open on the file.
            renderer.createImage(url, 0, SizeType.UNSPECIFIED, 0, SizeType.UNSPECIFIED,
                true, true, 96);
            fail("not gzip");
        } catch (ZipException e) {
            assertEquals(0, openDescriptors(plain));
        }
        try {
            renderer.getImageSize(url, 96);
            fail("not gzip");
        } catch (ZipException e) {
            assertEquals(0, openDescriptors(plain));
        }
    }

    private String size(double w, SizeType wt, double h, SizeType ht, boolean aspect,
        double res) throws Exception {
        // TemporaryFolder.newFile throws when the name already exists, so each call gets a unique
        // name.
        URL url = drawing("s" + System.nanoTime() + ".svg");
        BufferedImage image = (BufferedImage) toolkit.getImageRenderer(url)
            .createImage(url, w, wt, h, ht, aspect, true, res);
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void appliesTheSizeRules() throws Exception {
        // Worked numbers: 144 dpi scales 200x100 by 1.5 to 300x150. 50 percent of width 200 is
        // 100, and the height stays at its natural 100. Height 50 with aspect gives width 50 x 2 =
        // 100. Fitting a 2:1 drawing inside 100x100 gives 100x50.
        SizeType none = SizeType.UNSPECIFIED;
        // Nothing given keeps the natural size at the resolution.
        assertEquals("300x150", size(0, none, 0, none, true, 144));
        // Percent of the natural size; without the aspect, the other dimension stays natural.
        assertEquals("100x100", size(50, SizeType.PERCENT, 0, none, false, 96));
        // With the aspect, the width follows the given height.
        assertEquals("100x50", size(0, none, 50, SizeType.PIXELS, true, 96));
        // Both given: with the aspect the result fits within both, without it takes both.
        assertEquals("100x50", size(100, SizeType.PIXELS, 100, SizeType.PIXELS, true, 96));
        // Without the aspect both sizes are taken as given, so the 2:1 drawing is stretched to
        // 80x60.
        assertEquals("80x60", size(80, SizeType.PIXELS, 60, SizeType.PIXELS, false, 96));
    }
}
