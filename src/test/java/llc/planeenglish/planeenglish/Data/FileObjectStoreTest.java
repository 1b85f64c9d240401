/*
 * Writes a HashMap through FileObjectStore on the Robolectric application context and checks that
 * it reads back equal under the same name, while a name never written reads back as null.
 */
package llc.planeenglish.planeenglish.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assignment statistics and history are kept through FileObjectStore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileObjectStoreTest {
    @Test
    public void writtenObjectReadsBackAndMissingFileGivesNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, Integer> stats = new HashMap<>();
        stats.put("lesson-1", 87);
        FileObjectStore.writeObject(context, "stats", stats);
        // The written map and the read-back object are compared with equals, so the entries must
        // match, not the instance.
        assertEquals(stats, FileObjectStore.readObject(context, "stats"));
        // No write ever used this name, so the test fails if the read throws instead of returning
        // null.
        assertNull(FileObjectStore.readObject(context, "no-such-file"));
    }
}
