/*
 * Checks the toolkit's ImageConverter. Each test writes a small SVG into a temporary folder,
 * converts it, and reads the output back with ImageIO to check pixels and the colour model. The
 * console field collects every message the converter reports as "TYPE: text". This lets the tests
 * check that a clean conversion reports nothing and that a bad attribute value reports exactly one
 * error. The tests also check which file pairs and parameters are refused, that one converter does
 * not keep parameters between calls, and that rendering outside a conversion writes to System.err
 * instead of the console.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.util.Console;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converting SVG and SVGZ files to PNG and JPEG, and where the transcoder's messages go.
 */
public class ConverterTest {
    /** 200x100: a blue left half; the right half is transparent. */
    private static final String DRAWING = "<?xml version=\"1.0\"?>\n"
        + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
        + "<rect width=\"100\" height=\"100\" fill=\"#0000ff\" %s/></svg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BatikImageToolkit toolkit = new BatikImageToolkit();
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> messages = new ArrayList<String>();
    private final Console console = new Console() {
        public void showMessage(String message, MessageType type) {
            messages.add(type + ": " + message);
        }
    };

    /**
     * The attributes fill the %s on the rect. A name ending in lower-case "z" gets gzip-compressed
     * content.
     */
    private File source(String name, String attributes) throws Exception {
        return UrlRendererTest.write(tmp.newFile(name), String.format(DRAWING, attributes),
            name.endsWith("z"));
    }

    /**
     * The converter is chosen from both file names. ImageIO then reads the result back.
     */
    private BufferedImage convert(File src, String dest, String... params) throws Exception {
        File out = new File(tmp.getRoot(), dest);
        toolkit.getImageConverter(src, out).convertImage(src, out, params, console);
        return ImageIO.read(out);
    }

    @Test
    public void convertsToPngAndJpeg() throws Exception {
        // The pixel at (50,50) lies in the blue half and should be opaque blue in ARGB. The pixel
        // at (150,50) should have alpha 0 (top byte, taken with >>> 24), so the transparent half
        // stays transparent in the PNG.
        BufferedImage png = convert(source("d.svgz", ""), "d.png");
        assertEquals(0xff0000ff, png.getRGB(50, 50));
        assertEquals(0, png.getRGB(150, 50) >>> 24);

        File svg = source("d.svg", "");
        // The upper-case ".PNG" extension is still accepted as PNG.
        BufferedImage indexed = convert(svg, "i.PNG", "indexed", "4");
        assertTrue(indexed.getColorModel() instanceof IndexColorModel);

        // JPEG has no alpha, so the transparent half takes the lime background.
        BufferedImage jpeg = convert(svg, "d.jpeg", "quality", "0.5", "background", "lime");
        assertEquals(200, jpeg.getWidth());
        int right = jpeg.getRGB(150, 50);
        // JPEG at quality 0.5 shifts colours slightly, so the check is a range rather than an
        // exact value. The green byte must be above 0xf0 and the blue byte below 16. Red is not
        // checked.
        assertTrue(Integer.toHexString(right), (right & 0xff00) > 0xf000 && (right & 0xff) < 16);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void refusesBadPairsAndParameters() throws Exception {
        File svg = source("d.svg", "");
        // A GIF destination gets no converter, and neither does a .txt source.
        assertNull(toolkit.getImageConverter(svg, new File(tmp.getRoot(), "d.gif")));
        assertNull(toolkit.getImageConverter(tmp.newFile("d.txt"), new File("d.png")));
        // Each row gives the destination, a parameter name and a value the converter must reject.
        String[][] refused = {
            {"d.jpg", "quality", "2"}, {"d.png", "indexed", "3"},
            {"d.png", "background", "nocolour"}, {"d.png", "size", "3"},
        };
        for (String[] r : refused) {
            try {
                convert(svg, r[0], r[1], r[2]);
                fail(r[1] + " " + r[2]);
            } catch (RuntimeException e) {
                // The error must quote either the rejected value or the parameter name in single
                // quotes.
                assertTrue(e.getMessage(), e.getMessage().contains("'" + r[2] + "'")
                    || e.getMessage().contains("'" + r[1] + "'"));
            }
        }
        try {
            // The truncated "<svg" must abort with a TranscoderException and must not also be
            // reported to the console.
            convert(UrlRendererTest.write(tmp.newFile("x.svg"), "<svg", false), "x.png");
            fail("a fatal error must abort");
        } catch (TranscoderException e) {
            assertTrue(messages.isEmpty());
        }
        // The .svgz name holds uncompressed text. Reading it must fail with ZipException, and no
        // descriptor may stay open on the file.
        File plain = UrlRendererTest.write(tmp.newFile("plain.svgz"), DRAWING, false);
        try {
            convert(plain, "plain.png");
            fail("not gzip");
        } catch (ZipException e) {
            assertEquals(0, UrlRendererTest.openDescriptors(plain));
        }
    }

    @Test
    public void forgetsTheParametersOfAnEarlierConversion() throws Exception {
        File svg = source("d.svg", "");
        File out = new File(tmp.getRoot(), "d.png");
        // The same converter is used twice. The second call, with null parameters, must give a
        // non-indexed PNG with a transparent right half, so neither lime nor indexed carries over.
        ImageConverter converter = toolkit.getImageConverter(svg, out);
        converter.convertImage(svg, out, new String[] {"background", "lime", "indexed", "4"},
            console);
        converter.convertImage(svg, out, null, console);
        BufferedImage png = ImageIO.read(out);
        assertFalse(png.getColorModel() instanceof IndexColorModel);
        assertEquals(0, png.getRGB(150, 50) >>> 24);
    }

    @Test
    public void reportsToTheConsoleDuringAConversionOnly() throws Exception {
        // The invalid stroke value does not stop the conversion. It produces exactly one ERROR
        // message that names the value. The message must not contain "null", the text a wrapper
        // exception without its own message would produce.
        File bad = source("bad.svg", "stroke=\"bogus\"");
        convert(bad, "bad.png");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("ERROR: SVG transcoder error: "));
        assertTrue(messages.get(0), messages.get(0).contains("bogus"));
        assertFalse(messages.get(0), messages.get(0).contains("null"));

        // System.err is swapped for a capture stream and restored in finally, so later tests print
        // normally even if rendering throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            URL url = bad.toURI().toURL();
            toolkit.getImageRenderer(url).createImage(url, 0, SizeType.UNSPECIFIED,
                0, SizeType.UNSPECIFIED, true, true, 96);
        } finally {
            System.setErr(err);
        }
        // The count is still 1: the renderer's error reaches System.err, not the console from the
        // earlier conversion.
        assertEquals(1, messages.size());
        assertTrue(captured.toString().contains("SVG transcoder error: "));
    }
}
