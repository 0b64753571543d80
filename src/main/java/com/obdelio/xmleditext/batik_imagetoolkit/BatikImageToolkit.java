/*
 * Adapts Batik's SVG transcoders to the editor's image toolkit: it renders SVG and gzip-compressed
 * SVGZ into AWT images, reports their pixel size, and converts SVG files to PNG or JPEG. Each
 * getImageRenderer variant picks its input by URL extension, by a byte header or by the root
 * element's name, then returns an adapter that builds a fresh ImageScalingTranscoder or
 * ImageSizeCapture per call. The adapter takes the result from what those subclasses capture in
 * setImageSize and writeImage, not from the output stream. Editor element trees are first copied
 * into a Batik SVG DOM by toW3CDOMDocument. The toolkit is the ErrorHandler of every transcoder,
 * and the console field is set only while a conversion runs, so messages go to that console and
 * otherwise to standard error.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class BatikImageToolkit
    implements ImageToolkit, ErrorHandler {
    
    /**
     * Set by convertImage just before transcoding and reset to null in its outer finally; warning
     * and error read it to choose between the console and System.err, so renderers, which never
     * set it, always report to System.err.
     */
    private Console console = null; 
    
    /**
     * Empty constructor necessary for instanciation by Class.
     */
    public BatikImageToolkit() {
    }
    
    /**
     * The name of this ImageToolkit (a human-readable string). For example:
     * "ImageX".
     */
    public String getName() {
        return "Batik";
    }
    
    /**
     * The description of this ImageToolkit. For example:
     * "This vendor's ImageX extends the old JavaTM AWT image rendering and
     * image I/O capabilities and lets developers add support for
     * additional image formats....".
     */
    public String getDescription() {
        return
        "Batik 1.10 is a toolkit for Java[tm] applications or applets " +
        "that want to use images in the Scalable Vector Graphics (SVG) " +
        "format for various purposes, such as viewing, generation or " +
        "manipulation.\n" +
        "See http://xml.apache.org/batik/.\n" +
        "Can read: SVG, SVGZ (SVG compressed using gzip).\n" +
        "Can write: JPEG, PNG."
        ;
    }
    
    /**
     * The default resolution in DPI for this ImageToolkit. 
     */
    public double getDefaultResolution() {
        // The setImageSize overrides below divide by this same 96, so at the default resolution
        // Batik's sizes pass through unchanged.
        return 96;
    }
    
    public String getDefaultFontFamily() {
        return "SansSerif";
    }
    
    public int getDefaultFontSize() {
        return 12; // in points
    }
    
    public int getDefaultImageWidth() {
        return 400; // in pixels
    }
    
    public int getDefaultImageHeight() {
        return 400; // in pixels
    }
    
    //--------------------------------------------------------------------------
    
    public ImageRenderer getImageRenderer(final URL url) {
        // Chooses the renderer by the URL's extension alone, ignoring case: "svg" is parsed as is,
        // "svgz" is gunzipped first, and any other extension, or none, yields null. For example
        // "logo.SVGZ" gives a renderer with gunzip set to true.
        ImageRenderer renderer = null;
        boolean gunzip;
        String ext = URLUtil.getExtension(url);
        
        if (ext == null || ext.length() == 0) {
            // Doomed to fail.
            return null;
        }
        
        if (ext.equalsIgnoreCase("svg")) {
            gunzip = false;
            
        } else if (ext.equalsIgnoreCase("svgz")) {
            gunzip = true;
            
        } else {
            // Doomed to fail.
            return null;
        }
        
        
        // gunzip is assigned exactly once on each path that reaches here, so the anonymous class
        // can capture it.
        renderer =
        new ImageRendererAdapter() {
            
            public Image createImage(
            URL url_, double width, SizeType widthType,
            double height, SizeType heightType, boolean preserveAspect,
            boolean interpolate, double resolution) 
                throws Exception
            {
                // The URI is set on the input so that relative references inside the SVG resolve
                // against the document's own location.
                String uri = url_.toExternalForm();
                
                // A new transcoder per call, because it holds this call's size constraints and the
                // image it produced.
                ImageScalingTranscoder transcoder =
                    new ImageScalingTranscoder(
                        width, widthType, height, heightType, preserveAspect,
                        resolution);
                InputStream in = URLUtil.openStreamNoCache(url_);
                
                try {
                    // SVGZ is gzip-compressed SVG, so the stream is decompressed before Batik
                    // parses it. Inside the try, so the URL stream is closed when it is not gzip.
                    if (gunzip) {
                        in = new GZIPInputStream(in);
                    }
                    
                    TranscoderInput input = new TranscoderInput(in);
                    input.setURI(uri);
                    
                    // transcode requires an output, but this stream stays empty: writeImage keeps
                    // the image instead of encoding it.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    TranscoderOutput output = new TranscoderOutput(out);
                    
                    transcoder.transcode(input, output);
                    
                } finally {
                    in.close();
                }
                
                // The image is the one handed to writeImage during transcode; a fatal error has
                // already thrown before this point.
                return transcoder.getScaledImage();
            }
            
            public int[] getImageSize(URL url_, double resolution) 
                throws Exception
            {
                String uri = url_.toExternalForm();
                    
                // Measures without rendering: the transcode pass reports the document size through
                // setImageSize, and only that size is kept.
                ImageSizeCapture capture =
                    new ImageSizeCapture(resolution);
                InputStream in = URLUtil.openStreamNoCache(url_);
                
                try {
                    if (gunzip) {
                        in = new GZIPInputStream(in);
                    }
                    
                    TranscoderInput input = new TranscoderInput(in);
                    input.setURI(uri);
                    
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    TranscoderOutput output = new TranscoderOutput(out);
                    
                    capture.transcode(input, output);
                    
                } finally {
                    in.close();
                }
                
                // Returns the width and height rounded to whole pixels.
                return capture.getImageSize();
            }
        };
        
        return renderer;
    }
    
    /**
     * Renders an SVG into an ARGB image whose size follows the caller's width, height and aspect
     * constraints at the given resolution; one instance serves a single transcode.
     */
    private final class ImageScalingTranscoder extends ImageTranscoder {
        /**
         * The requested size, whose meaning is given by the matching SizeType and which
         * ImageToolkitUtil.computeScaledSize interprets.
         */
        private final double specWidth;
        private final double specHeight;
        private final SizeType specWidthType;
        private final SizeType specHeightType;
        private final boolean specPreserveAspect;
        /**
         * Target resolution in DPI; zero or below leaves Batik's 96-DPI sizes unscaled.
         */
        private final float res;
        private BufferedImage scaledImage;
        
        public ImageScalingTranscoder(
            double specWidth, SizeType specWidthType, 
            double specHeight, SizeType specHeightType, 
            boolean specPreserveAspect, double res) 
        {
            this.specWidth = specWidth;
            this.specHeight = specHeight;
            this.specWidthType = specWidthType;
            this.specHeightType = specHeightType;
            this.specPreserveAspect = specPreserveAspect;
            
            // Kept as a float because Batik reports sizes to setImageSize as floats.
            this.res = (float) res;
            
            // Installs the error handler and the non-validating parser hint before any transcode
            // call can use them.
            initTranscoder(this, res);
        }
        
        /**
         * Batik calls this with the document's size at 96 DPI; the width and height fields set
         * here decide the size of the image Batik then allocates through createImage.
         */
        protected void setImageSize(float width, float height) {
            // Rescales to the requested resolution: a 300x150 document at 192 DPI becomes 600x300.
            if (res > 0) {
                width = (width*res)/96.0F;
                height = (height*res)/96.0F;
            }
            
            double[] size =
                ImageToolkitUtil.computeScaledSize(
                    width, height, specWidth, specWidthType, specHeight,
                    specHeightType, specPreserveAspect); 
            // Without a result from computeScaledSize, the document keeps its size at the
            // requested resolution.
            if (size == null) {
                this.width = width; // in pixels
                this.height = height;
                
            } else {
                this.width = (float) size[0]; // in pixels
                this.height = (float) size[1];
            }
        }
        
        public BufferedImage createImage(int width, int height) {
            // ARGB keeps the SVG's transparent areas transparent in the returned image.
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        
        // Keeps the rendered image instead of encoding it.
        public void writeImage(BufferedImage img, TranscoderOutput output)
            throws TranscoderException
        {
            scaledImage = img;
        }
        
        public BufferedImage getScaledImage() {
            // Null until a transcode has reached writeImage.
            return scaledImage;
        }
    }
    
    // Common setup of the transcoders used for rendering and size capture.
    private void initTranscoder(
        SVGAbstractTranscoder transcoder, double resolution)
    {
        // Warnings, errors and fatal errors of the transcoder come back to this toolkit's
        // ErrorHandler methods.
        transcoder.setErrorHandler(this);
        // The parser does not validate, so documents are not checked against a DTD.
        transcoder.addTranscodingHint(
            SVGAbstractTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
    }
    
    /**
     * Runs the transcode only to learn the document's pixel size at a given resolution; it draws
     * no image.
     */
    private final class ImageSizeCapture extends SVGAbstractTranscoder {
        private final float res;
        
        public ImageSizeCapture(double res) {
            initTranscoder(this, res);
            // Assigned after initTranscoder, which does not read it.
            this.res = (float) res;
        }
        
        protected void setImageSize(float width, float height) {
            // Same scaling from 96 DPI as in ImageScalingTranscoder, so the reported size matches
            // what createImage would render without size constraints.
            if (res > 0) {
                width = (width*res)/96.0F;
                height = (height*res)/96.0F;
            }
            
            this.width = width;
            this.height = height;
        }
        
        public int[] getImageSize() {
            // Adding 0.5 before truncating rounds to the nearest pixel: a width of 199.5 becomes
            // 200 and 199.4 becomes 199.
            final int w = (int) (this.width + 0.5);
            final int h = (int) (this.height + 0.5);
            return new int[] {w, h};
        }
    }
    
    public ImageRenderer getImageRenderer(byte[] data) {
        ImageRenderer renderer = null;
        
        // Accepts only data that begins with the six bytes "<?xml " including the space; SVG
        // without an XML declaration, or gzip-compressed data, gets null. Any XML passing this
        // test is handed to Batik, which decides whether it is SVG.
        if (data.length >= 6 &&
            data[0] == '<' && data[1] == '?' && data[2] == 'x' &&
            data[3] == 'm' && data[4] == 'l' && data[5] == ' ')
            {
                renderer =
                new ImageRendererAdapter() {
                    
                    public Image createImage(
                        byte[] data_, URL url,
                        double width, SizeType widthType,
                        double height, SizeType heightType, boolean preserveAspect,
                        boolean interpolate, double resolution)
                        throws Exception
                    {
                        ImageScalingTranscoder transcoder =
                            new ImageScalingTranscoder(
                                width, widthType, height, heightType, preserveAspect,
                                resolution);
                        
                        // The bytes given to this call are read from memory, so there is no stream
                        // to close afterwards.
                        ByteArrayInputStream in = new ByteArrayInputStream(data_);
                        TranscoderInput input = new TranscoderInput(in);
                        
                        // The URL is optional; without it, relative references in the SVG have no
                        // base to resolve against.
                        if (url != null) {
                            String uri = url.toExternalForm();
                            input.setURI(uri);
                        }
                        
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        TranscoderOutput output = new TranscoderOutput(out);
                        
                        transcoder.transcode(input, output);
                        
                        return transcoder.getScaledImage();
                    }
                    
                    // Same measuring pass as for URLs, fed from the bytes passed to this call.
                    public int[] getImageSize(byte[] data_, URL url, double resolution)
                        throws Exception
                    {
                        ImageSizeCapture capture =
                            new ImageSizeCapture(resolution);
                        
                        ByteArrayInputStream in = new ByteArrayInputStream(data_);
                        TranscoderInput input = new TranscoderInput(in);
                        
                        if (url != null) {
                            input.setURI(url.toExternalForm());
                        }
                        
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        TranscoderOutput output = new TranscoderOutput(out);
                        
                        capture.transcode(input, output);
                        
                        return capture.getImageSize();
                    }
                };
            }
        
        return renderer;
    }
    
    //--------------------------------------------------------------------------
    
    private static final Name SVG_ELEM = Name.get(Namespace.SVG, "svg");
    private static final Name VERSION_ATTR = Name.get(Namespace.NONE, "version");
    
    public ImageRenderer getImageRenderer(Element element) {
        ImageRenderer renderer;
        
        // Compares the Name references with != rather than by value; any root that is not the same
        // Name object as SVG_ELEM gets null.
        if (element.getName() != SVG_ELEM) {
            // Doomed to fail.
            return null;
        }
        
        renderer =
        new ImageRendererAdapter() {
            
            public Image createImage(
            Element element, double width, SizeType widthType,
            double height, SizeType heightType, boolean preserveAspect,
            boolean interpolate, double resolution) 
                throws Exception
            {
                ImageScalingTranscoder transcoder =
                    new ImageScalingTranscoder(
                        width, widthType, height, heightType, preserveAspect,
                        resolution);
                
                // The editor tree is copied into a fresh Batik DOM on each call, so edits made
                // since the previous call are rendered.
                org.w3c.dom.Document svg = toW3CDOMDocument(element);
                TranscoderInput input = new TranscoderInput(svg);
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TranscoderOutput output = new TranscoderOutput(out);
                
                transcoder.transcode(input, output);
                
                return transcoder.getScaledImage();
            }
            
            public int[] getImageSize(Element element, double resolution) 
                throws Exception
            {
                ImageSizeCapture capture =
                    new ImageSizeCapture(resolution);
                
                // Sizing also works on a fresh copy of the tree; the copy carries the base URL, so
                // no URI is set on the input.
                org.w3c.dom.Document svg = toW3CDOMDocument(element);
                TranscoderInput input = new TranscoderInput(svg);
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TranscoderOutput output = new TranscoderOutput(out);
                
                capture.transcode(input, output);
                
                return capture.getImageSize();
            }
        };
        
        return renderer;
    }
    
    private static final org.w3c.dom.Document toW3CDOMDocument(Element element) {
        DOMImplementation impl;
        
        // A version attribute of exactly "1.2" selects Batik's SVG 1.2 DOM; any other value, or no
        // attribute, uses the plain SVG DOM.
        if ("1.2".equals(element.getAttribute(VERSION_ATTR))) {
            impl = SVG12DOMImplementation.getDOMImplementation();
        } else {
            impl = SVGDOMImplementation.getDOMImplementation();
        }
        
        // Creates the document with an empty root element of the same namespace and qualified name
        // as the editor element, and no doctype.
        org.w3c.dom.Document svg =
            impl.createDocument(nsURI(element), qName(element), null);
        
        // Base URL is necessary for resolving external URIs occurring within
        // the document.
        URL base = element.getBaseURL();
        
        if (base != null) {
            // The cast assumes that the DOM implementation chosen above produced a Batik
            // SVGOMDocument.
            SVGOMDocument doc = (SVGOMDocument) svg;
            doc.setURLObject(base);
        }
        
        // The editor root's attributes and children are copied into the root element that
        // createDocument already made.
        toW3CDOM(svg, element, svg.getDocumentElement());
        
        return svg;
    }
    
    // Converts the ObdeLio XML Editor DOM tree rooted at 'element' into a
    // fragment of the W3C DOM tree rooted at 'w3cElement'. 
    private static final void toW3CDOM(
        org.w3c.dom.Document document, Element element,
        org.w3c.dom.Element w3cElement) 
    {
        // Copy the attributes.
        for (Iterator it = element.getAttributes(); it.hasNext();) {
            // Attribute names go through the Name-based nsURI and qName helpers, which format with
            // true where element names use false.
            Attribute att = (Attribute) it.next();
            
            w3cElement.setAttributeNS(
                nsURI(att.name, element),
                qName(att.name, element), att.value);
        }
        
        // Copy the children.
        for (Node child=element.getFirstChild(); child!=null;
        child=child.getNextSibling()) {
            // Only text, comments, processing instructions and elements are copied; any other node
            // type is dropped.
            switch (child.getType()) {
                case TEXT:
                    org.w3c.dom.Text w3cText =
                        document.createTextNode(((Text) child).getText());
                    w3cElement.appendChild(w3cText);
                    break;
                
                case COMMENT:
                    org.w3c.dom.Comment w3cComment =
                        document.createComment(((Comment) child).getText());
                    w3cElement.appendChild(w3cComment);
                    break;
                
                case PROCESSING_INSTRUCTION:
                    ProcessingInstruction pi = (ProcessingInstruction) child;
                    
                    org.w3c.dom.ProcessingInstruction w3cPi =
                        document.createProcessingInstruction(
                            pi.getTarget(), pi.getText());
                    w3cElement.appendChild(w3cPi);
                    break;
                
                case ELEMENT:
                    Element elem = (Element) child;
                    
                    org.w3c.dom.Element w3cElem =
                        document.createElementNS(nsURI(elem), qName(elem));
                    w3cElement.appendChild(w3cElem);
                    
                    // Recursive call.
                    BatikImageToolkit.toW3CDOM(document, elem, w3cElem);
                    break;
                
                default:
                    break;
            }
        }
    }
    
    private static final String nsURI(Element element) {
        Namespace ns = element.getNamespace();
        // Namespace.NONE maps to null, which the W3C DOM methods take as no namespace.
        return (ns == Namespace.NONE) ? null : ns.uri;
    }
    
    private static final String qName(Element element) {
        // Formats the element's own name in the context of the element itself.
        return element.getName().format(false, element);
    }
    
    private static final String nsURI(Name name, Element context) {
        Namespace ns = name.namespace;
        // Same mapping as for elements, taken from the attribute Name rather than from an element.
        return (ns == Namespace.NONE) ? null : ns.uri;
    }
    
    private static final String qName(Name name, Element context) {
        return name.format(true, context);
    }
    
    //--------------------------------------------------------------------------
    
    public ImageConverter getImageConverter(File srcFile, File destFile) {
        ImageConverter converter;
        boolean gunzip;
        // The source extension decides on decompression exactly as for URLs: "svg" plain, "svgz"
        // gunzipped, anything else null.
        String ext = FileUtil.getExtension(srcFile.getPath());
        
        if (ext == null || ext.length() == 0) {
            // Doomed to fail.
            return null;
        }
        
        if (ext.equalsIgnoreCase("svg")) {
            gunzip = false;
            
        } else if (ext.equalsIgnoreCase("svgz")) {
            gunzip = true;
            
        } else {
            // Doomed to fail.
            return null;
        }
        
        
        // The destination extension picks the encoder: "png", or "jpg"/"jpeg", ignoring case; any
        // other, or none, yields null.
        ext = FileUtil.getExtension(destFile.getPath());
        
        if (ext == null || ext.length() == 0) {
            // Doomed to fail.
            return null;
        }
        
        final Transcoder transcoder;
        
        if (ext.equalsIgnoreCase("png")) {
            transcoder = new PNGTranscoder();
            
        } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            transcoder = new JPEGTranscoder();
            
        } else {
            // Doomed to fail.
            return null;
        }
        
        // One transcoder is configured here and reused by every convertImage call of this
        // converter, which is why convertImage resets the hints on each call.
        transcoder.setErrorHandler(this);
        transcoder.addTranscodingHint(
            XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
        
        converter =
        new ImageConverter() {
            public void convertImage(
                File srcFile, File destFile,
                String[] params, Console console) 
                throws Exception
            {
                // The defaults are set on each call before the parameters are read, so a parameter
                // can override them and none carries over from an earlier call. The defaults are
                // white forced to transparent, no background, no palette and, for JPEG, quality
                // 0.8.
                transcoder.addTranscodingHint(
                    ImageTranscoder.KEY_FORCE_TRANSPARENT_WHITE, Boolean.TRUE);
                transcoder.removeTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR);
                transcoder.removeTranscodingHint(PNGTranscoder.KEY_INDEXED);
                
                if (transcoder instanceof JPEGTranscoder) {
                    transcoder.addTranscodingHint(
                        JPEGTranscoder.KEY_QUALITY, Float.valueOf(0.8F));
                }
                
                // Parameters come as name/value pairs at even and odd indexes, for example
                // {"quality", "0.9"}; the loop reads params[i+1], so the array must have an even
                // length.
                if (params != null && params.length > 0) {
                    for (int i=0; i<params.length; i+=2) {
                        String paramName = params[i];
                        String paramValue = params[i+1];
                        
                        if ("background".equals(paramName)) {
                            // The value is parsed with CSS color syntax; an unparseable color
                            // fails before any file is opened.
                            Color bgcolor = StyleValue.parseColor(paramValue);
                            
                            if (bgcolor == null) {
                                throw new RuntimeException(
                                    "'" + paramValue + "' invalid value for parameter" +
                                    " 'background': should be a color" +
                                    " specified using CSS syntax"
                                );
                            }
                            
                            transcoder.addTranscodingHint(
                                ImageTranscoder.KEY_BACKGROUND_COLOR, bgcolor);
                            
                        } else if ("forceTransparentWhite".equals(paramName)) {
                            // Only the exact string "true" turns it on; any other value, including
                            // "TRUE", turns it off.
                            Boolean b =
                                "true".equals(paramValue) ?
                                Boolean.TRUE : Boolean.FALSE;
                            
                            transcoder.addTranscodingHint(
                                ImageTranscoder.KEY_FORCE_TRANSPARENT_WHITE, b);
                            
                        } else if ("quality".equals(paramName) &&
                            transcoder instanceof JPEGTranscoder) {
                            float quality;
                            
                            try {
                                // A value that is not a number becomes -1 so it fails the same
                                // range check as one outside 0 to 1, which both count as valid.
                                quality = Float.parseFloat(paramValue);
                            } catch (NumberFormatException e) {
                                // Illegal value.
                                quality = -1.0f;
                            }
                            
                            if (quality < 0.0f || quality > 1.0f) {
                                throw new RuntimeException(
                                    "'" + paramValue + "' invalid value for parameter 'quality':" +
                                    " should be a float between 0 and 1"
                                );
                            }
                             
                            transcoder.addTranscodingHint(
                                JPEGTranscoder.KEY_QUALITY, Float.valueOf(quality));
                             
                        } else if ("indexed".equals(paramName) &&
                            transcoder instanceof PNGTranscoder) {
                            int bitsPerPixel;
                            
                            try {
                                // Non-numeric values become -1, which the check below rejects
                                // along with every count other than 1, 2, 4 or 8 bits per pixel.
                                bitsPerPixel = Integer.parseInt(paramValue);
                            } catch (NumberFormatException e) {
                                // Illegal value.
                                bitsPerPixel = -1;
                            }
                            
                            if (! (bitsPerPixel == 1 ||
                                bitsPerPixel == 2 ||
                                bitsPerPixel == 4 ||
                                bitsPerPixel == 8)) {
                                throw new RuntimeException(
                                    "'" + paramValue + "' invalid value for parameter 'indexed':" +
                                    " should be 1, 2, 4, or 8"
                                );
                            }
                            
                            transcoder.addTranscodingHint(
                                PNGTranscoder.KEY_INDEXED, Integer.valueOf(bitsPerPixel));
                            
                        } else {
                            throw new RuntimeException(
                                "unknown parameter '" + paramName + "':" +
                                " should be background," +
                                " quality (JPEG only) or indexed (PNG only)"
                            );
                        }
                    }
                }
                
                // Files are opened only after every parameter is checked, so an invalid parameter
                // neither opens the source nor creates the destination.
                InputStream in = new FileInputStream(srcFile);
                
                try {
                    if (gunzip) {
                        in = new GZIPInputStream(in);
                    }
                    
                    TranscoderInput input = new TranscoderInput(in);
                    
                    // Relative references in the source SVG resolve against the source file's
                    // location.
                    String uri = FileUtil.fileToURL(srcFile).toExternalForm();
                    input.setURI(uri);
                    
                    // Opened inside the outer try, so if creating the destination fails the source
                    // stream is still closed.
                    OutputStream out = new FileOutputStream(destFile);
                    
                    try {
                        // The caller's console takes transcoder messages only for this transcode;
                        // the outer finally resets it even when the transcode fails.
                        BatikImageToolkit.this.console = console;

                        TranscoderOutput output = new TranscoderOutput(out);
                        
                        transcoder.transcode(input, output);
                        
                        // Flushes the encoded image before the inner finally closes the
                        // destination stream.
                        out.flush();
                        
                    } finally {
                        out.close();
                    }
                    
                } finally {
                    in.close();
                    // If the destination could not be opened, the console was never set and this
                    // reset has no effect.
                    BatikImageToolkit.this.console = null;
                }
            }
        };
        
        return converter;
    }
    
    //--------------------------------------------------------------------------
    
    // ErrorHandler.
    
    public void warning(TranscoderException e) throws TranscoderException {
        // Reports the warning without rethrowing, so the transcode goes on; ThrowableUtil.reason
        // supplies the message text.
        String msg = "SVG transcoder warning: " + ThrowableUtil.reason(e);
        
        if (console == null) {
            System.err.println(msg);
        } else {
            console.showMessage(msg, Console.MessageType.WARNING);
        }
    }
    
    /**
     * Errors are only reported, not rethrown, so this handler does not stop the transcode.
     */
    public void error(TranscoderException e) throws TranscoderException {
        String msg = "SVG transcoder error: " + ThrowableUtil.reason(e);
        
        if (console == null) {
            System.err.println(msg);
        } else {
            console.showMessage(msg, Console.MessageType.ERROR);
        }
    }
    
    public void fatalError(TranscoderException e) throws TranscoderException {
        // Rethrowing ends the transcode, and the exception reaches the caller of createImage,
        // getImageSize or convertImage.
        throw e;
    }
}
