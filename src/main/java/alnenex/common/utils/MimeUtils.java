/*
 * Maps lower-case file suffixes to MIME types, grouped by category so callers can also test
 * membership per category. Each category table is built by of() and wrapped as unmodifiable.
 * DOCUMENT is the union of the document sub-tables plus plain text, filled once in the static
 * block. getMimeType checks the tables in a fixed order and then falls back to hutool.
 */
package alnenex.common.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件后缀(小写、不含点) → MIME类型，按文件大类/文档小类分组
 */
public class MimeUtils {

    /**
     * Keys must be lower-case with no dot, because getMimeType lower-cases the suffix before
     * looking it up.
     */
    private static final Map<String, String> IMG = of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic", "heif", "image/heif",
            "tif", "image/tiff", "tiff", "image/tiff");
    private static final Map<String, String> AUDIO = of("mp3", "audio/mpeg", "wav", "audio/wav", "flac", "audio/flac",
            "aac", "audio/aac", "m4a", "audio/mp4", "ogg", "audio/ogg", "wma", "audio/x-ms-wma", "amr", "audio/amr",
            "ape", "audio/ape", "mid", "audio/midi", "midi", "audio/midi");
    private static final Map<String, String> VIDEO = of("mp4", "video/mp4", "mov", "video/quicktime", "avi", "video/x-msvideo",
            "mkv", "video/x-matroska", "wmv", "video/x-ms-wmv", "flv", "video/x-flv", "3gp", "video/3gpp", "m4v", "video/x-m4v",
            "mpg", "video/mpeg", "mpeg", "video/mpeg", "webm", "video/webm", "rmvb", "application/vnd.rn-realmedia-vbr",
            "rm", "application/vnd.rn-realmedia");
    private static final Map<String, String> DOC = of("doc", "application/msword",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "wps", "application/vnd.ms-works",
            "rtf", "application/rtf");
    private static final Map<String, String> EXCEL = of("xls", "application/vnd.ms-excel",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "et", "application/vnd.ms-excel",
            "csv", "text/csv");
    private static final Map<String, String> PPT = of("ppt", "application/vnd.ms-powerpoint",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "dps", "application/vnd.ms-powerpoint");
    private static final Map<String, String> PDF = of("pdf", "application/pdf");
    private static final Map<String, String> COMPRESS = of("zip", "application/zip", "rar", "application/x-rar-compressed",
            "7z", "application/x-7z-compressed", "tar", "application/x-tar", "gz", "application/gzip", "bz2", "application/x-bzip2");
    private static final Map<String, String> EBOOK = of("epub", "application/epub+zip", "mobi", "application/x-mobipocket-ebook",
            "azw3", "application/vnd.amazon.ebook", "chm", "application/vnd.ms-htmlhelp");
    /** 文档大类：以上文档小类及纯文本 */
    private static final Map<String, String> DOCUMENT = new HashMap<>(of("txt", "text/plain", "md", "text/markdown"));

    static {
        // Runs after every table above is set, because static initializers execute in source
        // order. No suffix appears in two sub-tables, so the putAll order does not change the
        // result.
        for (Map<String, String> map : Arrays.asList(DOC, EXCEL, PPT, PDF, COMPRESS, EBOOK)) {
            DOCUMENT.putAll(map);
        }
    }

    /**
     * Takes alternating suffix and MIME arguments, so of("a", "x/a", "b", "x/b") maps both a and
     * b. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated suffix
     * keeps its last MIME.
     */
    private static Map<String, String> of(String... suffixMimes) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < suffixMimes.length; i += 2) {
            map.put(suffixMimes[i], suffixMimes[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * 按文件名后缀取MIME类型，未知时交给hutool识别，仍未知为application/octet-stream
     */
    public static String getMimeType(String fileName) {
        // nullToEmpty turns a missing suffix into an empty string, so toLowerCase never sees null.
        // For example, "Photo.JPG" gives "jpg" and then image/jpeg.
        String suffix = StrUtil.nullToEmpty(FileNameUtil.getSuffix(fileName)).toLowerCase();
        for (Map<String, String> map : List.of(IMG, AUDIO, VIDEO, DOCUMENT)) {
            if (map.containsKey(suffix)) {
                return map.get(suffix);
            }
        }
        // Unknown suffixes, such as "a.xyz", go to hutool's name-based guess. When that also
        // returns null, the generic binary type is used.
        return ObjectUtil.defaultIfNull(FileUtil.getMimeType(fileName), "application/octet-stream");
    }

    /**
     * Returns the unmodifiable table, so put or remove on it throws UnsupportedOperationException.
     * The same holds for every getter below except getDocumentMimes.
     */
    public static Map<String, String> getIMGMimeType() {
        return IMG;
    }

    public static Map<String, String> getAudioMimeType() {
        return AUDIO;
    }

    public static Map<String, String> getVideoMimeType() {
        return VIDEO;
    }

    /**
     * Returns the live DOCUMENT map, not a wrapped view, so any change made through it alters
     * later getMimeType results.
     */
    public static Map<String, String> getDocumentMimes() {
        return DOCUMENT;
    }

    public static Map<String, String> getDOCMimeType() {
        return DOC;
    }

    public static Map<String, String> getEXCELMimeType() {
        return EXCEL;
    }

    public static Map<String, String> getPPTMimeType() {
        return PPT;
    }

    public static Map<String, String> getPDFMimeType() {
        return PDF;
    }

    public static Map<String, String> getCompressMimeType() {
        return COMPRESS;
    }

    public static Map<String, String> getEbookMimeType() {
        return EBOOK;
    }
}
