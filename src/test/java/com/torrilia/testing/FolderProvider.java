/*
 * Backs the app's document calls with a ContentProvider over a test folder. Document ids of the
 * form "primary:relative/path" map to files below mRoot by dropping everything up to the first
 * colon. query returns the document's row or its children's rows, call creates a file or folder
 * and returns its URI, and openFile opens the file itself. install must run before the app makes
 * any of these calls, because it registers the authority and sets mRoot. insert, update and delete
 * change nothing, and getType knows no types.
 */
package com.torrilia.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Plays the device's storage documents provider (what the system folder picker hands out) for
 * the document calls the app makes (query, create, open), over a folder of the test: the document "primary:Songs/a.mp3"
 * is the file Songs/a.mp3 below it.
 */
public class FolderProvider extends ContentProvider {
    /**
     * Set by install right after the provider is created; onCreate does not read it.
     */
    File mRoot;

    /** Registers the provider for com.android.externalstorage.documents over that folder. */
    public static void install(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        // create(info) registers the provider under the authority in info, so resolver calls for
        // that authority reach this instance.
        Robolectric.buildContentProvider(FolderProvider.class).create(info).get().mRoot = root;
    }

    File file(Uri uri) {
        // For "primary:Songs/a.mp3", indexOf gives 7 and the substring is "Songs/a.mp3". An id
        // with no colon gives -1 + 1 = 0, so the whole id is used as the path.
        String szId = DocumentsContract.getDocumentId(uri);
        return new File(mRoot, szId.substring(szId.indexOf(':') + 1));
    }

    /** Adds the file's row, with the columns asked for. */
    void add(MatrixCursor cursor, File file) {
        // The id is rebuilt from the path relative to mRoot, so root/Songs/a.mp3 becomes
        // "primary:Songs/a.mp3" and the root itself becomes "primary:". Every plain file is typed
        // audio/mpeg. MatrixCursor's add(column, value) skips columns that are not in the
        // projection.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, "primary:" + mRoot.toPath().relativize(file.toPath()))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document, or the children of one (.../children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String szSelection, String[] aszArgs, String szSort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(uri);
        // listFiles returns null for a plain file or an unreadable folder, and the loop guard then
        // yields an empty cursor.
        File[] children = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file};
        for (int i = 0; children != null && i < children.length; i++) {
            add(cursor, children[i]);
        }
        return cursor;
    }

    /** DocumentsContract.createDocument. */
    @Override
    public Bundle call(String szMethod, String szArg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File created = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            // mkdirs and createNewFile both return false when the target already exists, so a
            // duplicate name throws instead of being renamed.
            if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdirs() : created.createNewFile())) {
                throw new IllegalStateException(created + " not created");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // The new id is the parent id plus "/" and the name. With the parent "primary:" this gives
        // "primary:/x.mp3", and file() then resolves "/x.mp3" under mRoot, because File treats the
        // child as relative to its parent.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri) + "/" + created.getName()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String szMode) throws FileNotFoundException {
        // parseMode turns "r", "w", "rw" and similar mode strings into open flags. A missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(szMode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String szSelection, String[] aszArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String szSelection, String[] aszArgs) {
        return 0;
    }
}
