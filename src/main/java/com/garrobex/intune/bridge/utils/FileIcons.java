/*
 * Maps file names to drawable resource ids for file-type icons. A lowercase-keyed extension table
 * is filled once at class load. getFileIcon takes the extension from BridgeUtils.getFileExtension,
 * lowercases it and looks it up, falling back to the generic icon.
 */
package com.garrobex.intune.bridge.utils;

import com.garrobex.intune.bridge.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileIcons {

    /**
     * Keys must be lowercase, since every lookup is lowercased. Several keys share a drawable: htm
     * and html, jpg and jpeg, tif and tiff, and pps, ppsx and ppt. xlt uses the xlsx icon.
     */
    private static Map<String, Integer> extensionIcons = new HashMap<>();

    static {
        extensionIcons.put("ai", R.drawable.file_icon_ai);
        extensionIcons.put("asd", R.drawable.file_icon_asd);
        extensionIcons.put("au", R.drawable.file_icon_au);
        extensionIcons.put("avi", R.drawable.file_icon_avi);
        extensionIcons.put("bmp", R.drawable.file_icon_bmp);
        extensionIcons.put("css", R.drawable.file_icon_css);
        extensionIcons.put("doc", R.drawable.file_icon_doc);
        extensionIcons.put("docx", R.drawable.file_icon_docx);
        extensionIcons.put("dotm", R.drawable.file_icon_dotm);
        extensionIcons.put("gif", R.drawable.file_icon_gif);
        extensionIcons.put("gz", R.drawable.file_icon_gz);
        extensionIcons.put("htm", R.drawable.file_icon_html);
        extensionIcons.put("html", R.drawable.file_icon_html);
        extensionIcons.put("htt", R.drawable.file_icon_htt);
        extensionIcons.put("id", R.drawable.file_icon_id);
        extensionIcons.put("img", R.drawable.file_icon_img);
        extensionIcons.put("jpeg", R.drawable.file_icon_jpeg);
        extensionIcons.put("jpg", R.drawable.file_icon_jpeg);
        extensionIcons.put("js", R.drawable.file_icon_js);
        extensionIcons.put("mov", R.drawable.file_icon_mov);
        extensionIcons.put("mp3", R.drawable.file_icon_mp3);
        extensionIcons.put("mpeg", R.drawable.file_icon_mpeg);
        extensionIcons.put("pdf", R.drawable.file_icon_pdf);
        extensionIcons.put("png", R.drawable.file_icon_png);
        extensionIcons.put("pps", R.drawable.file_icon_ppt);
        extensionIcons.put("ppsx", R.drawable.file_icon_ppt);
        extensionIcons.put("ppt", R.drawable.file_icon_ppt);
        extensionIcons.put("pptx", R.drawable.file_icon_pptx);
        extensionIcons.put("psd", R.drawable.file_icon_psd);
        extensionIcons.put("rar", R.drawable.file_icon_rar);
        extensionIcons.put("rmi", R.drawable.file_icon_rmi);
        extensionIcons.put("tif", R.drawable.file_icon_tiff);
        extensionIcons.put("tiff", R.drawable.file_icon_tiff);
        extensionIcons.put("txt", R.drawable.file_icon_txt);
        extensionIcons.put("url", R.drawable.file_icon_url);
        extensionIcons.put("vcf", R.drawable.file_icon_vcf);
        extensionIcons.put("wav", R.drawable.file_icon_wav);
        extensionIcons.put("xls", R.drawable.file_icon_xls);
        extensionIcons.put("xlsx", R.drawable.file_icon_xlsx);
        extensionIcons.put("xlt", R.drawable.file_icon_xlsx);
        extensionIcons.put("zip", R.drawable.file_icon_zip);
        extensionIcons.put("mp4",R.drawable.file_icon_mp4);
    }

    public static Integer getFileIcon(String fileName) {
        String extension = BridgeUtils.getFileExtension(fileName);
        // Locale.ENGLISH keeps case folding the same in every device locale, so "PHOTO.JPG"
        // becomes "jpg" and finds the jpeg icon. A null extension skips the lookup.
        Integer icon = extension == null ? null : extensionIcons.get(extension.toLowerCase(Locale.ENGLISH));

        // A name with no usable extension, such as "notes" or "notes.", ends here, as does an
        // unlisted one like "bin". Any file name therefore gets a non-null id.
        if (icon == null) {
            icon = R.drawable.file_icon_generic;
        }

        return icon;
    }
}
