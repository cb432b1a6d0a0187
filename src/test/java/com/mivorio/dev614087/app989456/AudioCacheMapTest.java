/*
 * Tests AudioCacheMap on its own: the defaults for unknown keys, the status listener, file naming
 * and paths, which side wins when two maps are merged, and least-recently-used eviction that
 * deletes the evicted file. The tests share the static directory field, so each test that needs it
 * sets it itself.
 */
package com.mivorio.dev614087.app989456;

import static com.mivorio.dev614087.app989456.CacheItem.Status.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settersMakeEntriesTellTheListenerAndNameFiles() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        List<String> told = new ArrayList<>();
        // Both setStatus and setProgress create an entry and notify the listener. "b=NONE" shows
        // that a progress update alone leaves the status at NONE.
        map.statusListener = (key, status) -> told.add(key + "=" + status);
        // getItem on an unknown key gives a NONE item without adding it, so hasItem stays false.
        assertEquals(NONE, map.getItem("a").status);
        assertFalse(map.hasItem("a"));
        map.setStatus("a", QUEUED);
        map.setProgress("b", 5);
        assertEquals(Arrays.asList("a=QUEUED", "b=NONE"), told);
        map.setFileName("a", "f.mp3");
        // A file name alone does not count as cached; the entry must also be marked saved.
        assertFalse(map.isFileCached("a"));
        map.setSaved("a", true);
        assertTrue(map.isFileCached("a"));
        AudioCacheMap.directory = "/d";
        assertEquals("/d/f.mp3", map.getFilePath("a"));
        // getFilePath accepts either the key or the file name itself.
        assertEquals("/d/f.mp3", map.getFilePath("f.mp3"));
        String name = map.createFileName("http://h/t.mp3");
        assertTrue(name.endsWith(".mp3"));
        // Two calls for the same URI give different names, both keeping the extension.
        assertNotEquals(name, map.createFileName("http://h/t.mp3"));
    }

    @Test
    public void mergedSourceWinsOnClash() {
        AudioCacheMap map = new AudioCacheMap(4, null), src = new AudioCacheMap(4, null);
        map.setStatus("x", ERROR);
        map.setStatus("y", READY);
        src.setStatus("x", DOWNLOADED);
        map.mergeFrom(src);
        assertEquals(DOWNLOADED, map.getStatus("x"));
        assertEquals(READY, map.getStatus("y"));
    }

    @Test
    public void overCapacityDropsLeastRecentlyUsedWithItsFile() throws Exception {
        AudioCacheMap.directory = tmp.getRoot().getPath();
        File file = tmp.newFile("a.mp3");
        List<String> deleted = new ArrayList<>();
        // With capacity 2: a and b are added, then getItem("a") makes b the least recently used.
        // Adding c evicts b, which has no file, so the listener is not called. Adding d evicts a,
        // deletes a.mp3 and reports key a with success true, giving "atrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        map.setFileName("a", "a.mp3");
        map.setStatus("b", READY);
        map.getItem("a");
        map.setStatus("c", QUEUED);
        assertFalse(map.hasItem("b"));
        assertTrue(deleted.isEmpty());
        map.setStatus("d", QUEUED);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("atrue"), deleted);
    }
}
