/*
 * Rows are kept in two parallel lists, indexed by the id appended to each returned Uri. In this
 * stub, query gives null, delete 0 and getType null, unlike Android's media provider, which
 * answers these for its images.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It has
 * only what the app's calls reach: the "scan_file" call that Android makes for a file:// capture
 * output, and the insert, openFile and update of MediaStore.Images.Media.insertImage. Each row is
 * one file; rows live in memory. Tests register it with Robolectric.setupContentProvider.
 */
public class MediaProvider extends ContentProvider {
	private final ArrayList<File> mFiles = new ArrayList<File>();
	private final ArrayList<ContentValues> mRows = new ArrayList<ContentValues>();

	public boolean onCreate() {
		return true;
	}

	private Uri addRow(File file, ContentValues values) {
		mFiles.add(file);
		mRows.add(new ContentValues(values));
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mRows.size() - 1);
	}

	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		// arg is the path of the file to scan.
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, addRow(new File(arg), new ContentValues()));
		return out;
	}

	public Uri insert(Uri uri, ContentValues values) {
		File dir = new File(getContext().getCacheDir(), "media");
		dir.mkdirs();
		return addRow(new File(dir, mRows.size() + ".jpg"), values);
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(mFiles.get((int)ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		mRows.get((int)ContentUris.parseId(uri)).putAll(values);
		return 1;
	}

	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		return null;
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	public String getType(Uri uri) {
		return null;
	}
}
