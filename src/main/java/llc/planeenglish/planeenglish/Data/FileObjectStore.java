/*
 * Saves and loads one Java-serialized object per file in the app's private internal storage.
 * readObject returns null on any failure, while writeObject passes IO errors up to its caller.
 */
package llc.planeenglish.planeenglish.Data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class FileObjectStore {

    public static Object readObject(Context context, String file){
        try (FileInputStream fis = context.openFileInput(file);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // The caller must cast the result. A missing file, a class mismatch and a stored null
            // all return null alike.
            return is.readObject();
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static void writeObject(Context context, String file, Object data) throws IOException {
        // MODE_PRIVATE replaces any existing file with the same name rather than adding to it.
        FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(data);
        os.close();
        fos.close();
    }
}
