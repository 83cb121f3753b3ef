package com.elrebex.base.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the device's media store (authority "media") with photos the test puts there. */
public class MediaPhotos extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
    private static final List<Object[]> ROWS = new ArrayList<>();
    private static final List<File> SAVED = new ArrayList<>();

    /** Registers the media store, empty. */
    public static void setUp() {
        ROWS.clear();
        SAVED.clear();
        Robolectric.setupContentProvider(MediaPhotos.class, MediaStore.AUTHORITY);
    }

    /** A JPEG in album BUCKET: a red square (the subject) on white; newest first in queries. */
    public static File add(String bucket, String name, int width, int height) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), bucket);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ROWS.add(0, new Object[]{ROWS.size() + 1, file.getAbsolutePath(), bucket.hashCode() + "", bucket, System.currentTimeMillis() / 1000 + ROWS.size(), file.length()});
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : ROWS) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /** Photos saved into the album since setUp. */
    public static int savedCount() {
        return SAVED.size();
    }

    /** The INDEX-th photo saved into the album since setUp. */
    public static File saved(int index) {
        return SAVED.get(index);
    }

    /** The INDEX-th photo saved into the album, once its file is written whole (the save runs in the background). */
    public static Bitmap savedPhoto(int index) {
        long[] length = {-1};
        Bitmap[] photo = {null};
        if (!com.elrebex.shoppic.AppRunner.waitFor(() -> {
            File file = saved(index);
            boolean settled = file.length() > 0 && file.length() == length[0];
            length[0] = file.length();
            return settled && (photo[0] = BitmapFactory.decodeFile(file.getPath())) != null;
        }, 5000)) {
            throw new AssertionError("photo " + index + " not saved");
        }
        return photo[0];
    }

    /** Saving to the album: a row and a file under Pictures, written through openFile (saves come on threads of their own, at once). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Pictures");
        dir.mkdirs();
        File file = new File(dir, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        SAVED.add(file);
        return ContentUris.withAppendedId(uri, SAVED.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(SAVED.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
