// The example host: does the editor's part on the command line, and no more.
package com.obdelio.xmledit.host;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Loads the image toolkit by class name, as the editor does, and calls it on the files named on
 * the command line.
 */
public final class ExampleHost {
    private static final String TOOLKIT =
        "com.obdelio.xmleditext.batik_imagetoolkit.BatikImageToolkit";
    private static final String USAGE = "usage:\n"
        + "  info\n"
        + "  size url|bytes|tree FILE [RESOLUTION]\n"
        + "  render url|bytes|tree FILE OUT.png"
        + " [WIDTH WIDTHTYPE HEIGHT HEIGHTTYPE PRESERVEASPECT RESOLUTION]\n"
        + "  convert SRC DEST [NAME VALUE]...\n"
        + "WIDTHTYPE and HEIGHTTYPE: unspecified, pixels or percent";

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        ImageToolkit toolkit =
            (ImageToolkit) Class.forName(TOOLKIT).getDeclaredConstructor().newInstance();
        String command = (args.length > 0) ? args[0] : "";
        int n = args.length;
        if (command.equals("info") && n == 1) {
            System.out.println("name: " + toolkit.getName());
            System.out.println("description: " + toolkit.getDescription());
            System.out.println("default resolution: " + toolkit.getDefaultResolution());
            System.out.println("default font: " + toolkit.getDefaultFontFamily() + " "
                + toolkit.getDefaultFontSize());
            System.out.println("default image size: " + toolkit.getDefaultImageWidth() + "x"
                + toolkit.getDefaultImageHeight());
        } else if (command.equals("size") && (n == 3 || n == 4)
            || command.equals("render") && (n == 4 || n == 10)) {
            render(toolkit, args);
        } else if (command.equals("convert") && n >= 3 && n % 2 == 1) {
            convert(toolkit, new File(args[1]), new File(args[2]),
                Arrays.copyOfRange(args, 3, n));
        } else {
            fail(USAGE);
        }
    }

    private static void render(ImageToolkit toolkit, String[] args) throws Exception {
        String form = args[1];
        File file = new File(args[2]);
        URL url = FileUtil.fileToURL(file);
        byte[] data = null;
        Element element = null;
        ImageRenderer renderer;
        if (form.equals("url")) {
            renderer = toolkit.getImageRenderer(url);
        } else if (form.equals("bytes")) {
            data = Files.readAllBytes(file.toPath());
            renderer = toolkit.getImageRenderer(data);
        } else if (form.equals("tree")) {
            element = ElementLoader.load(file);
            renderer = toolkit.getImageRenderer(element);
        } else {
            fail(USAGE);
            return;
        }
        if (renderer == null) {
            fail("no renderer: the toolkit cannot render " + file + " from " + form);
        }
        if (args[0].equals("size")) {
            double res = (args.length == 4) ?
                Double.parseDouble(args[3]) : toolkit.getDefaultResolution();
            int[] size = (data != null) ? renderer.getImageSize(data, url, res) :
                (element != null) ? renderer.getImageSize(element, res) :
                renderer.getImageSize(url, res);
            System.out.println(size[0] + "x" + size[1]);
            return;
        }
        boolean sized = args.length == 10;
        double width = sized ? Double.parseDouble(args[4]) : 0;
        SizeType widthType = sized ? sizeType(args[5]) : SizeType.UNSPECIFIED;
        double height = sized ? Double.parseDouble(args[6]) : 0;
        SizeType heightType = sized ? sizeType(args[7]) : SizeType.UNSPECIFIED;
        boolean preserveAspect = !sized || Boolean.parseBoolean(args[8]);
        double res = sized ? Double.parseDouble(args[9]) : toolkit.getDefaultResolution();
        Image image = (data != null) ?
            renderer.createImage(data, url, width, widthType, height, heightType,
                preserveAspect, true, res) :
            (element != null) ?
            renderer.createImage(element, width, widthType, height, heightType,
                preserveAspect, true, res) :
            renderer.createImage(url, width, widthType, height, heightType,
                preserveAspect, true, res);
        ImageIO.write((RenderedImage) image, "png", new File(args[3]));
        System.out.println("wrote " + args[3] + ": " + image.getWidth(null) + "x"
            + image.getHeight(null));
    }

    private static SizeType sizeType(String text) {
        return SizeType.valueOf(text.toUpperCase());
    }

    private static void convert(ImageToolkit toolkit, File src, File dest, String[] params) {
        ImageConverter converter = toolkit.getImageConverter(src, dest);
        if (converter == null) {
            fail("no converter: the toolkit cannot convert " + src + " to " + dest);
        }
        // The editor's Console: each message with its type.
        Console console = new Console() {
            public void showMessage(String message, MessageType type) {
                System.out.println(type + ": " + message);
            }
        };
        try {
            converter.convertImage(src, dest, params, console);
        } catch (Exception e) {
            fail("conversion failed: " + ThrowableUtil.reason(e));
        }
        System.out.println("wrote " + dest);
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
