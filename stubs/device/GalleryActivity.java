// Stand-in for the device's gallery app, which can't be had here: the screen that answers
// Intent.ACTION_PICK on an images collection of the media store. It lists the collection through
// the content resolver (newest first) and hands back the uri of the picture the user picks, the
// first one shown; an empty collection answers RESULT_CANCELED.
package device;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

public class GalleryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri collection = getIntent().getData();
        setResult(RESULT_CANCELED);
        try (Cursor pictures = getContentResolver().query(collection, new String[]{BaseColumns._ID}, null, null, null)) {
            if (pictures != null && pictures.moveToFirst()) {
                setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(collection, pictures.getLong(0)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        }
        finish();
    }
}
