package com.torrilia.mygui;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage helpers: the folder the user picked through the storage access framework, and the
 * removable SD cards.
 */
public class FileUtil {

    public static Context mpContext = null;

    /** Preference (the entry name of the string resource) holding the picked folder. */
    static final String KEY_TREE_URI = "key_internal_uri_extsdcard_input";

    private static Context getContext() {
        return mpContext != null ? mpContext : ApplicationSingleton.getContext();
    }

    /**
     * File system path of a folder picked with ACTION_OPEN_DOCUMENT_TREE, e.g. the tree
     * "primary:Music" gives /storage/emulated/0/Music; null when there is none.
     */
    public static String getFullPathFromTreeUri(Uri treeUri) {
        if (treeUri == null)
            return null;
        String szDocId;
        try {
            szDocId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] aszPart = szDocId.split(":", 2);
        String szVolume = "primary".equalsIgnoreCase(aszPart[0])
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + aszPart[0];
        String szPath = aszPart.length > 1 ? aszPart[1] : "";
        if (szPath.endsWith(File.separator))
            szPath = szPath.substring(0, szPath.length() - 1);
        return szPath.isEmpty() ? szVolume : szVolume + File.separator + szPath;
    }

    /**
     * The document at the relative path inside the picked folder, creating the missing folders
     * (and the file itself) when asked; null when it does not exist and is not created.
     */
    public static DocumentFile getDocumentFile(File relative, boolean bIsDirectory, boolean bCreateDirectories) {
        Uri treeUri = PreferenceUtil.getSharedPreferenceUri(KEY_TREE_URI);
        if (treeUri == null)
            return null;
        DocumentFile document = DocumentFile.fromTreeUri(getContext(), treeUri);
        String[] aszPart = relative.getPath().split(File.separator);
        for (int i = 0; i < aszPart.length && document != null; i++) {
            if (aszPart[i].isEmpty())
                continue;
            DocumentFile next = document.findFile(aszPart[i]);
            if (next == null && bCreateDirectories) {
                boolean bLast = i == aszPart.length - 1;
                if (bLast && !bIsDirectory) {
                    String szMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(aszPart[i]));
                    next = document.createFile(szMime != null ? szMime : "application/octet-stream", aszPart[i]);
                } else {
                    next = document.createDirectory(aszPart[i]);
                }
            }
            document = next;
        }
        return document;
    }

    /**
     * Roots of the removable SD cards (the primary storage left out); null when there is none.
     */
    public static String[] getExtSdCardPaths() {
        List<String> paths = new ArrayList<>();
        File[] dirs = getContext().getExternalFilesDirs("external");
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null)
                continue;
            String szPath = dirs[i].getAbsolutePath();
            int iIndex = szPath.lastIndexOf("/Android/data");
            if (iIndex > 0)
                paths.add(szPath.substring(0, iIndex));
        }
        return paths.isEmpty() ? null : paths.toArray(new String[0]);
    }
}
