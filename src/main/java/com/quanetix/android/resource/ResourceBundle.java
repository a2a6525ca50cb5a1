/*
 * Parses a bundle resource record, found by id or by extra and type through ResourceDB, into a
 * name-keyed map. Image entries become ResourceBundleRec locators, HTML, XML and CSS entries
 * become Strings, and property entries become Properties. A single static instance is kept: the
 * factory methods reuse it while the id or the extra and type match, and otherwise build a new
 * bundle, dropping the old map and image cache. createImage resolves image names against the map,
 * falls back across image extensions, and caches each resulting ContentImage by name.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;
import com.quanetix.android.utility.PalmHelper;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResourceBundle {

    /**
     * Only one bundle is held at a time; the factory methods replace it whenever the requested id,
     * or the extra and type, differ.
     */
    private static ResourceBundle instance = null;
    /**
     * Stays true until init parses a found record, so it remains true, with an empty map, when no
     * record exists.
     */
    private boolean error;
    private int id;
    private String type;
    private String extra;

    /**
     * Maps an entry name to a ResourceBundleRec for images, a String for HTML, XML or CSS, or a
     * Properties for property entries.
     */
    private Hashtable<String, Object> bundleMap = new Hashtable<String, Object>();
    /**
     * Holds a ContentImage for each requested name, including names that were resolved through the
     * extension fallback.
     */
    private Hashtable<String, ContentImage> imagecache = new Hashtable<String, ContentImage>();

    /**
     * Type codes as stored in the bundle's entry table; getDataType maps them, and any other value
     * becomes NONE.
     */
    private static final int CQ_HTML = 1;
    private static final int CQ_XML = 2;
    private static final int CQ_BITMAP = 3;
    private static final int CQ_JPEG = 4;
    private static final int CQ_GIF = 5;
    private static final int CQ_PNG = 13;
    private static final int CQ_PROP = 14;
    private static final int CQ_TIF = 15;
    private static final int CQ_CSS = 16;

    /**
     * Locator for image data: the record id (bundle id plus the entry's file offset) and a byte
     * offset and size within that record's blob. The bytes are not loaded at parse time.
     */
    class ResourceBundleRec {
        public int file;
        public int offset;
        public int size;
        public DataType type;

        ResourceBundleRec(int f, int o, int s, DataType t) {
            file = f;
            offset = o;
            size = s;
            type = t;
        }
    }

    private static enum DataType {
        NONE, HTML, XML, BMP, JPEG, GIF, PNG, PROP, TIF, CSS
    };

    /**
     * Looks the record up by id; init then sets id from the record it parses.
     */
    private ResourceBundle(Context context, int id) {
        this.id = id;
        this.extra = null;
        this.type = null;
        this.error = true;

        ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(
                context, id);
        if (rec != null) {
            init(context, rec);
        }
    }

    /**
     * id stays 0 unless a record is found, in which case init sets it from that record.
     */
    private ResourceBundle(Context context, String extra, String type) {
        this.id = 0;
        this.extra = extra;
        this.type = type;
        this.error = true;

        ResourceDB resDB = ResourceDB.getResourceDB(context);
        ResourceRec rec = resDB.getResourceByExtra(context, extra, type);
        if (rec != null) {
            init(context, rec);
        }
    }

    /**
     * Reuses the held instance only when its id equals the request; otherwise a new bundle is
     * parsed, which also drops the old image cache.
     */
    public static ResourceBundle getResourceBundle(Context context, int id) {
        if (instance != null) {
            if (instance.getID() != id) {
                instance = null;
            }
        }
        if (instance == null) {
            instance = new ResourceBundle(context, id);
        }
        return instance;
    }

    /**
     * A bundle made by id has null extra and type, so it never matches here and is rebuilt.
     */
    public static ResourceBundle getResourceBundle(Context context,
            String extra, String type) {
        if (instance != null) {
            if (!(extra.equals(instance.getExtra()) && type.equals(instance
                    .getType()))) {
                instance = null;
            }
        }
        if (instance == null) {
            instance = new ResourceBundle(context, extra, type);
        }
        return instance;
    }

    public int getID() {
        return id;
    }

    private String getExtra() {
        return extra;
    }

    private String getType() {
        return type;
    }

    private DataType getDataType(int dataTypeValue) {
        DataType type;
        switch (dataTypeValue) {
            case CQ_HTML:
                type = DataType.HTML;
                break;
            case CQ_XML:
                type = DataType.XML;
                break;
            case CQ_BITMAP:
                type = DataType.BMP;
                break;
            case CQ_JPEG:
                type = DataType.JPEG;
                break;
            case CQ_GIF:
                type = DataType.GIF;
                break;
            case CQ_PNG:
                type = DataType.PNG;
                break;
            case CQ_PROP:
                type = DataType.PROP;
                break;
            case CQ_TIF:
                type = DataType.TIF;
                break;
            case CQ_CSS:
                type = DataType.CSS;
                break;
            default:
                type = DataType.NONE;
                break;
        }
        return type;
    }

    private void init(Context context, ResourceRec rec) {

        error = true;
        if (rec != null) {
            error = false;

            // Header layout: byte 0 is the version and bytes 1 to 4 are the entry count; versions
            // above 1 add one more byte, which is skipped.
            byte[] in = rec.getBlob();
            id = rec.getIDasInt();

            // parse it
            int point = 0;
            int version = in[point++];
            int recsize = PalmHelper.getInt(in[point], in[2], in[3], in[4]);
            point += 4;

            if (version > 1) {
                point++; // Skip one byte.
            }

            ResourceRec rec2 = null;
            ResourceDB resDB = ResourceDB.getResourceDB(context);

            for (int i = 0; i < recsize; i++) {
                // Java evaluates arguments left to right, so each point++ pair reads two
                // consecutive bytes and advances point by 2.
                int offset = PalmHelper.getShort(in[point++], in[point++]);

                DataType dataType = getDataType(PalmHelper.getShort(in[point++], in[point++]));

                int size = PalmHelper.getShort(in[point++], in[point++]);

                int fileOffset = 0;
                // Only entries of version 2 and later carry a 1-byte file offset; a non-zero
                // offset means the entry's data lives in record id + fileOffset.
                if (version > 1) {
                    fileOffset = in[point++] & 255;
                }

                String rname = "";
                // The entry name is a zero-terminated byte string in which each byte becomes one
                // char; the terminating zero is skipped after the loop.
                while (true) {
                    char c = (char) in[point];
                    if (c == '\0') {
                        break;
                    }
                    rname += c;
                    point++;
                }
                point++;

                // treat untyped entries with a css extension as css
                String extension = rname.substring(rname.lastIndexOf('.') + 1);
                if ((dataType == DataType.NONE)
                        && (extension.compareTo("css") == 0)) {
                    dataType = DataType.CSS;
                }

                byte[] infile = null;
                switch (dataType) {
                    case BMP:
                    case JPEG:
                    case GIF:
                    case PNG:
                    case TIF:
                        // Image entries store only a locator; for example, bundle id 500 with file
                        // offset 2 points at record 502.
                        ResourceBundleRec rbc = new ResourceBundleRec(id
                                + fileOffset, offset, size, dataType);
                        bundleMap.put(rname, rbc);
                        break;
                    case XML:
                    case HTML:
                    case CSS:
                        // data lives in the record at id + fileOffset
                        if (fileOffset != 0) {
                            // rec2 is kept across entries, so consecutive entries in the same
                            // record load it once; a different record id forces a new lookup.
                            if (rec2 != null) {
                                if (rec2.getIDasInt() == (id + fileOffset)) {
                                    infile = rec2.getBlob();
                                } else {
                                    rec2 = null;
                                }
                            }
                            if (rec2 == null) {
                                rec2 = resDB.getResourceByID(context, id
                                        + fileOffset);
                                if (rec2 == null) {
                                    // If the referenced record is missing, the entry is left out
                                    // of the map entirely.
                                    break;
                                }
                                infile = rec2.getBlob();
                            }
                        }
                        if (infile != null) {
                            // Text in another record is read from the offset without a size, while
                            // text in the bundle record itself is read with both offset and size.
                            String xml = PalmHelper.getString(infile, offset);
                            bundleMap.put(rname, xml);
                        } else {
                            String xml = PalmHelper.getString(in, offset, size);
                            bundleMap.put(rname, xml);
                        }
                        break;
                    case PROP:
                        // data lives in the record at id + fileOffset
                        if (fileOffset != 0) {
                            if (rec2 != null) {
                                if (rec2.getIDasInt() == (id + fileOffset)) {
                                    infile = rec2.getBlob();
                                } else {
                                    rec2 = null;
                                }
                            }
                            if (rec2 == null) {
                                rec2 = resDB.getResourceByID(context, id
                                        + fileOffset);
                                if (rec2 == null) {
                                    break;
                                }
                                infile = rec2.getBlob();
                            }
                        }
                        Properties map = new Properties();
                        String text;
                        if (infile != null) {
                            text = PalmHelper.getString(infile, offset);
                        } else {
                            text = PalmHelper.getString(in, offset);
                        }
                        // Each line not starting with # is split at its first =. The key keeps its
                        // spaces but the value is trimmed, so "title = Drug list" gives key "title
                        // " and value "Drug list". Lines without = are dropped.
                        StringTokenizer pt = new StringTokenizer(text, "\n");
                        while (pt.hasMoreTokens()) {
                            String line = pt.nextToken();
                            if (!line.startsWith("#")) {
                                int estart = line.indexOf('=');
                                if (estart != -1) {
                                    String key = line.substring(0, estart);
                                    String value = line.substring(estart + 1,
                                            line.length()).trim();
                                    map.put(key, value);
                                }
                            }
                        }
                        bundleMap.put(rname, map);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean hadError() {
        return error;
    }

    /**
     * Returns null for unknown names; the caller must know which of the three value kinds the
     * entry holds.
     */
    public Object get(String key) {
        return bundleMap.get(key);
    }

    /**
     * Meant for text entries only: an image or property entry under the key makes the cast throw
     * ClassCastException.
     */
    public String getString(String key) {
        String result = null;
        if (bundleMap.containsKey(key)) {
            result = (String) bundleMap.get(key);
        }
        return result;
    }

    /*
     * Creates the image for the given name. For the 'cat' prefix a SQL style
     * image is used, otherwise the image is looked up in the bundle, trying
     * other image extensions when the name is not found. Images are cached
     * by name.
     */
    public ContentImage createImage(Context context, String imgNamePrefix,
            String code, String name, StringBuilder reasonForNullImage) {
        ContentImage image = null;
        // A cached image is returned first, whatever the prefix; a null name is never looked up in
        // or added to the cache.
        if (name != null && imagecache.containsKey(name)) {
            image = imagecache.get(name);
        } else {
            // The "cat" prefix bypasses the bundle and builds an SQLStyleImage from code and name.
            if (imgNamePrefix.equals("cat")) {
                image = new SQLStyleImage(context, code, name);
            } else {
                int lastDotLoc = -1;

                ResourceBundleRec imageRec = null;
                if (name != null) {
                    imageRec = (ResourceBundleRec) bundleMap.get(name);
                    lastDotLoc = name.lastIndexOf('.');
                }

                // A null name, or one without a dot, returns null at once, with the reason
                // appended when a builder is given.
                if (lastDotLoc == -1) {
                    if (reasonForNullImage != null) {
                        reasonForNullImage.append("Invalid file name: " + name);
                    }
                    return null;
                }

                String fileNameSuffix = name;

                // first see if we need to try additional file name suffixes
                if (imageRec == null) {
                    imageRec = (ResourceBundleRec) bundleMap
                            .get(fileNameSuffix);
                    if (imageRec == null) {
                        // The fallback keeps everything up to and including the dot, then tries
                        // jpg, gif, jpeg, png and tif in that order; for example, "fig1.bmp" tries
                        // "fig1.jpg" first.
                        String namePrefix = name.substring(0, lastDotLoc + 1);
                        fileNameSuffix = namePrefix + "jpg";
                        imageRec = (ResourceBundleRec) bundleMap
                                .get(fileNameSuffix);
                        if (imageRec == null) {
                            fileNameSuffix = namePrefix + "gif";
                            imageRec = (ResourceBundleRec) bundleMap
                                    .get(fileNameSuffix);
                            if (imageRec == null) {
                                fileNameSuffix = namePrefix + "jpeg";
                                imageRec = (ResourceBundleRec) bundleMap
                                        .get(fileNameSuffix);
                                if (imageRec == null) {
                                    fileNameSuffix = namePrefix + "png";
                                    imageRec = (ResourceBundleRec) bundleMap
                                            .get(fileNameSuffix);
                                    if (imageRec == null) {
                                        fileNameSuffix = namePrefix + "tif";
                                        imageRec = (ResourceBundleRec) bundleMap
                                                .get(fileNameSuffix);
                                    }
                                }
                            }
                        }
                    }
                }

                if (imageRec != null) {
                    ResourceBundleRec rbr = imageRec;
                    try {
                        // The image key joins the record id and the resolved name, so record 502
                        // and "fig1.gif" give "502-fig1.gif". A failure is only logged and leaves
                        // image null.
                        image = new BundleImage(context, rbr.file + "-"
                                + fileNameSuffix, rbr.file, rbr.size, rbr.offset);
                    } catch (Exception e) {
                        Log.e("ub", "ResourceBundle.getImage e: " + e);
                    }
                } else {
                    if (reasonForNullImage != null) {
                        // Re-reads the bundle's own record: if it no longer exists, the user is
                        // told to update content; otherwise the record is reported as a null image
                        // resource.
                        ResourceRec rec = ResourceDB.getResourceDB(context)
                                .getResourceByID(context, id);
                        if (rec == null) {
                            reasonForNullImage
                                    .append("Resource for image does not exist.  Please update your content.");
                        } else {
                            reasonForNullImage.append("Null image resource record");
                        }
                    }
                }
            }
            // The image is stored under the requested name, so a later request for "fig1.bmp"
            // returns the fallback image without searching again.
            if (image != null && name != null) {
                imagecache.put(name, image);
            }
        }
        return image;
    }

    /**
     * Builds an HTML error snippet from the first three link parts joined by colons, printing null
     * parts as "null". The reason is added after a line break only when one was recorded, and
     * imgLinkInfo needs at least three elements.
     */
    public static String getImageErrorMessage(String[] imgLinkInfo,
            StringBuilder reasonForNullImage) {
        return "<font color=\"red\" size=\"2\">Image not found: "
                + (imgLinkInfo[0] == null ? "null" : imgLinkInfo[0])
                + ":"
                + (imgLinkInfo[1] == null ? "null" : imgLinkInfo[1])
                + ":"
                + (imgLinkInfo[2] == null ? "null" : imgLinkInfo[2])
                + (reasonForNullImage.length() == 0 ? ""
                        : "<br>reason: " + reasonForNullImage.toString())
                + "</font>";
    }

    /**
     * Clears only the held bundle's image cache; its parsed entries stay.
     */
    public static void clearImageCache() {
        if (instance != null && instance.imagecache != null) {
            instance.imagecache.clear();
        }
    }
}
