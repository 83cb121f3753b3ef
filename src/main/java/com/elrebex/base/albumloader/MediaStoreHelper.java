/*
 * Groups device images from a MediaStore cursor into album directories and passes them to a
 * caller's callback. getPhotoDirs restarts a loader whose callbacks build a PhotoDirectoryLoader.
 * When the cursor arrives, onLoadFinished walks each row once and buckets images by bucket id. It
 * also adds every image to a synthetic all-photos directory, which goes first in the result.
 */
package com.elrebex.base.albumloader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elrebex.base.R;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {
    /**
     * Id given to the synthetic directory that holds every image, so callers can tell it apart
     * from real buckets.
     */
    public final static String FULL_PHOTO_ALBUM_ID = "ALL";
    public static final int INDEX_ALL_PHOTOS = 0;

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> directories);
    }

    /**
     * Loader id; it never changes, so every call reuses the same loader slot.
     */
    private static int ID = 0;

    public static void getPhotoDirs(FragmentActivity activity, Bundle args, PhotosResultCallback resultCallback) {
        // restartLoader with the fixed id discards any earlier load under that id and installs
        // fresh callbacks, so only the latest request's callback receives results.
        LoaderManager.getInstance(activity).restartLoader(ID, args, new PhotoDirLoaderCallbacks(activity, resultCallback));
    }

    private static class PhotoDirLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private Context context;
        private PhotosResultCallback resultCallback;

        public PhotoDirLoaderCallbacks(Context context, PhotosResultCallback resultCallback) {
            this.context = context;
            this.resultCallback = resultCallback;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            return new PhotoDirectoryLoader(context, false);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            List<PhotoDirectory> directories = new ArrayList<>();
            PhotoDirectory photosDirectory = new PhotoDirectory();
            photosDirectory.setName(context.getString(R.string.full_photos));
            photosDirectory.setId(FULL_PHOTO_ALBUM_ID);
            // A null or empty cursor skips the loop, leaving a result that holds only the empty
            // all-photos entry.
            if (data != null && data.moveToFirst()) {
                do {
                    long size = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    // Rows with a size of 0 or below are dropped; continue inside a do-while still
                    // runs the moveToNext condition, so the loop advances.
                    if (size < 1) {
                        continue;
                    }
                    int imageId = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    String bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    String name = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                    PhotoDirectory photoDirectory = new PhotoDirectory();
                    photoDirectory.setId(bucketId);
                    photoDirectory.setName(name);

                    // contains and indexOf use PhotoDirectory's equals. The first row seen for a
                    // bucket sets its cover path and date added, and later rows only add photos.
                    // Example: rows A (bucket 1), B (bucket 2), C (bucket 1) give bucket 1 with
                    // cover A holding A and C, and bucket 2 holding B.
                    if (!directories.contains(photoDirectory)) {
                        photoDirectory.setCoverPath(path);
                        photoDirectory.addPhoto(imageId, path);
                        photoDirectory.setDateAdded(data.getLong(data.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)));
                        directories.add(photoDirectory);
                    } else {
                        directories.get(directories.indexOf(photoDirectory)).addPhoto(imageId, path);
                    }

                    photosDirectory.addPhoto(imageId, path);
                } while (data.moveToNext());
            }

            // The all-photos cover is its first added path, that is, the first kept cursor row;
            // with no images it gets no cover.
            if (photosDirectory.getPhotoPaths().size() > 0) {
                photosDirectory.setCoverPath(photosDirectory.getPhotoPaths().get(0));
            }
            // Inserted at the front after the loop so INDEX_ALL_PHOTOS (0) addresses it.
            directories.add(INDEX_ALL_PHOTOS, photosDirectory);

            //返回结果
            if (this.resultCallback != null) {
                this.resultCallback.onResultCallback(directories);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    }
}
