/*
 * Lists audio tracks from the media store in album order and loads an album's cover art, scaled to
 * a requested size. The constructor checks the device model once and picks the playlist URI and id
 * column from that. loadAlbumArt looks up the album's art file path in the albums table, decodes
 * that file and rescales the image. It returns null whenever a step yields nothing or fails.
 */
package uie.multiaccess.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import uie.multiaccess.util.AppLog;

public class AlbumArtLoader
{
    private Uri playlistUri;
    private String playlistIdColumn;

    /**
     * Build.MODEL values matched exactly by getDeviceIndex; a match selects the music_playlists
     * table and its hash-code id column.
     */
    private final String[] legacyModels = { "SC-02B", "SC-02C", "SC-03D", "SC-04D", "ISW11SC" };

    private ContentResolver resolver;

    /**
     * Constructs the loader
     * 
     * @param resolver
     *            The content resolver used for finding tracks metadata and album
     *            art
     */
    public AlbumArtLoader(ContentResolver resolver)
    {
        this.resolver = resolver;

        // getDeviceIndex only returns 0 or 1, so one of the two cases below always sets both
        // playlist fields.
        int deviceIndex = getDeviceIndex();
        switch (deviceIndex)
        {
        case 0:
            this.playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            this.playlistIdColumn = MediaStore.Audio.Playlists._ID;
            break;
        case 1:
            // listed models keep playlists in a separate music_playlists table
            this.playlistUri = Uri.parse("content://media/external/audio/music_playlists/");
            this.playlistIdColumn = "_data_hashcode";
            break;
        }
    }

    public Cursor queryTracksByAlbum()
    {
        // A null projection returns every column. The caller owns the returned cursor and must
        // close it.
        Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "ALBUM ASC");
        return cur;
    }

    public Bitmap loadAlbumArt(long albumId, int desiredWidth, int desiredHeight)
    {
        // Ids of zero or below skip the query entirely and fall through to return null.
        if (albumId > 0)
        {

            Cursor cur = null;
            try
            {
                cur = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Albums._ID + "=" + albumId, null, null);
                // The cursor is closed in the finally block on every path.
                if (cur != null && cur.moveToFirst())
                {
                    int uriIndex = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    String artPath = cur.getString(uriIndex);

                    if (artPath != null)
                    {
                        // A missing file throws FileNotFoundException, which is an IOException and
                        // so is caught below.
                        FileInputStream fstr = new FileInputStream(artPath);
                        // decodeStream returns null for undecodable data, in which case no art
                        // is returned.
                        Bitmap oversizedArt = BitmapFactory.decodeStream(fstr);
                        fstr.close();
                        if (oversizedArt == null)
                        {
                            return null;
                        }

                        // Each axis is scaled on its own, so the aspect ratio is not kept: 500x250
                        // art requested at 100x100 gives xScale 0.2 and yScale 0.4, and the result
                        // is 100x100.
                        float xScale = (float) desiredWidth / oversizedArt.getWidth();
                        float yScale = (float) desiredHeight / oversizedArt.getHeight();

                        Matrix scalingMatrix = new Matrix();
                        scalingMatrix.postScale(xScale, yScale);

                        // Passing true filters the pixels while scaling.
                        Bitmap albumArt = Bitmap.createBitmap(oversizedArt, 0, 0, oversizedArt.getWidth(), oversizedArt.getHeight(), scalingMatrix, true);
                        return albumArt;
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                // Each caught failure is only logged; execution then reaches the final return
                // null.
                AppLog.warn(e.getMessage());
            }
            catch (IllegalStateException e)
            {
                AppLog.warn(e.getMessage());
            }
            catch (IOException e)
            {
                AppLog.warn(e.getMessage());
            }
            finally
            {
                if (cur != null)
                {
                    cur.close();
                }
            }
        }
        return null;
    }

    private int getDeviceIndex()
    {
        // The match is exact and case-sensitive, so a model string with any variation counts as
        // not listed.
        boolean legacy = Arrays.asList(legacyModels).contains(Build.MODEL);
        return legacy ? 1 : 0;
    }
}
