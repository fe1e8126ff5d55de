/*
 * Robolectric tests run the native library hot update of GUpdateSoInterface, together with
 * DexHelper and GIL2CppHotUpdateInterface, as a game start would. setUp reads libil2cpp.so from
 * the first java.library.path entry and installs copies as the APK's libraries. It hands the code
 * a context whose class loader is a PathClassLoader over that folder and clears the static flags
 * earlier tests set. update plays one start: APK version 1.2.0, a patch version file, then
 * loadPatchDirSo. The tests cover version parsing, zip unpacking tracked by an MD5 record, and
 * copying into the private "libs" dir driven by timestamps and preferences. They also cover
 * version and ABI choice, the loader's library directory list and the metadata path handed to the
 * native side.
 */
package com.ralbelio.soupdate;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.ralbelio.il2cpphotupdate.DexHelper;
import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The native library hot update, from the game's calls; the patched libil2cpp.so is the built stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GUpdateSoInterfaceTest {
    /**
     * Both the APK version buffer and each line of the patch version file carry this prefix before
     * the version itself.
     */
    private static final String PRE = "GSoUpdateVer: "; // the 14-character prefix
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Context ctx;
    private ClassLoader loader;
    /**
     * apkLibs is the app's native library dir, patch the patch root, abi its armeabi-v7a folder,
     * and libs the private dir the patched libraries are copied to.
     */
    private File apkLibs, patch, abi, libs;
    /**
     * These bytes are reused for every library file and every zip entry in the tests.
     */
    private byte[] il2cpp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first entry of java.library.path holds the built libil2cpp.so.
        il2cpp = Files.readAllBytes(new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "libil2cpp.so").toPath());
        apkLibs = tmp.newFolder("app", "lib", "arm"); // the device's install dir of the APK's libraries
        write(new File(apkLibs, "libil2cpp.so"), il2cpp);
        // libmain.so gets the same bytes, so both names exist among the APK's libraries.
        write(new File(apkLibs, "libmain.so"), il2cpp);
        app.getApplicationInfo().nativeLibraryDir = apkLibs.getPath();
        // An empty dex path and apkLibs as the library path; DexHelper edits this loader's native
        // library directories and the tests read them back.
        loader = new PathClassLoader("", apkLibs.getPath(), getClass().getClassLoader());
        // The wrapper returns that loader, so the code under test changes the loader the tests
        // inspect and not the test's own one.
        ctx = new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        patch = new File(tmp.getRoot(), "patch");
        abi = new File(patch, "armeabi-v7a");
        libs = app.getDir("libs", Context.MODE_PRIVATE);
        // These static flags outlive a test in the same JVM and are reset so each test starts with
        // no patch library loaded; the private flag is set through reflection.
        GUpdateSoInterface.isIl2cppsoExistInSoList = false;
        GUpdateSoInterface.sm_bIsLoadedPatchDirIl2cppso = false;
        Field f = GUpdateSoInterface.class.getDeclaredField("m_bIsSetAndroidMNativeDir");
        f.setAccessible(true);
        f.set(null, false);
        GIL2CppHotUpdateInterface.initMetaDataParams(null);
    }

    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * The APK is 1.2.0; a game start with the given patch version. A new process maps no library
     * yet, so the copies an earlier start loaded are first given fresh files (same content and time).
     */
    private void update(String path, String patchVer, String... names) throws IOException {
        // Copying with COPY_ATTRIBUTES and moving back keeps each copy's content and last-modified
        // time, so the timestamp checks see no change.
        for (File f : libs.listFiles()) {
            Path fresh = new File(libs, "fresh").toPath();
            Files.copy(f.toPath(), fresh, StandardCopyOption.COPY_ATTRIBUTES);
            Files.move(fresh, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The APK version is 1.2.0 at every start; only the patch version varies between calls.
        GUpdateSoInterface.setAPKVersionBuf(PRE + "1.2.0");
        GUpdateSoInterface.setPatchVerPath(write(new File(tmp.getRoot(), "ver.txt"), (PRE + patchVer).getBytes()).getPath());
        // names are the libraries the game asks for; with none, no library is named to load.
        GUpdateSoInterface.loadPatchDirSo(ctx, path, Arrays.asList(names));
    }

    private void zip(File zip, String... names) throws IOException {
        // Entry names are written as given, including a parent-directory path, and every entry
        // carries the il2cpp bytes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(il2cpp);
            }
        }
    }

    @Test
    public void versionsFollowTheirPrefix() throws Exception {
        // The returned version is the text after the prefix.
        assertEquals("1.2.0", GUpdateSoInterface.setAPKVersionBuf(PRE + "1.2.0"));
        File ver = write(new File(tmp.getRoot(), "ver.txt"), (PRE + "1.3.0\n" + PRE + "9.9.9\n").getBytes());
        // Only the first prefixed line counts, so 1.3.0 is read and 9.9.9 ignored.
        assertEquals("1.3.0", GUpdateSoInterface.setPatchVerPath(ver.getPath()));
        try {
            // A directory path cannot be read as a patch file and raises FileNotFoundException.
            GUpdateSoInterface.setPatchVerPath(tmp.getRoot().getPath());
            fail("a directory is no patch file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void zipPatchIsUnpackedOnlyWhenChanged() throws Exception {
        File zip = new File(tmp.getRoot(), "patch.zip");
        zip(zip, "armeabi-v7a/libil2cpp.so", "../outside.so");
        File so = new File(abi, "libil2cpp.so");
        // The record in the external files dir holds the MD5 of the last zip that was unpacked.
        File record = new File(app.getExternalFilesDir(""), "GSoUpdateMD5Record.txt");
        // With version 1.2.0 and no names, this start only exercises the unpacking.
        update(zip.getPath(), "1.2.0");
        assertTrue(so.exists());
        assertFalse(new File(tmp.getRoot(), "outside.so").exists());
        assertEquals(GUpdateSoInterface.getFileMD5(zip), read(record));

        // The unpacked file is deleted, so only a fresh unpack could bring it back.
        so.delete();
        update(zip.getPath(), "1.2.0");
        assertFalse("an unchanged zip is not unpacked again", so.exists());

        // Rewriting the zip changes its MD5, so both entries are unpacked on the next start.
        zip(zip, "armeabi-v7a/libil2cpp.so", "armeabi-v7a/libmain.so");
        update(zip.getPath(), "1.2.0");
        assertTrue(so.exists() && new File(abi, "libmain.so").exists());
        assertEquals(GUpdateSoInterface.getFileMD5(zip), read(record));

        // A file that is no zip fails to unpack, and its MD5 must not reach the record.
        write(zip, "not a zip".getBytes());
        update(zip.getPath(), "1.2.0");
        assertNotEquals("unpacking failed: tried again next start", GUpdateSoInterface.getFileMD5(zip), read(record));
    }

    @Test
    public void newerPatchCopiesAndLoadsTheEffectiveLibraries() throws Exception {
        File src = write(new File(abi, "libil2cpp.so"), il2cpp);
        write(new File(abi, "libmain.so.new"), il2cpp);
        write(new File(abi, "libextra.so"), il2cpp); // not in the APK
        String[] names = {"libil2cpp.so", "libmain.so", "libextra.so"};
        update(patch.getPath(), "1.3.0", names);
        File copy = new File(libs, "libil2cpp.so");
        assertTrue(copy.exists() && new File(libs, "libmain.so").exists());
        assertFalse(new File(libs, "libextra.so").exists());
        assertTrue(new File(abi, "libmain.so").exists() && !new File(abi, "libmain.so.new").exists());
        assertTrue(GUpdateSoInterface.isLoadedPatchDirIl2cppso());
        // Once the patched libil2cpp.so is loaded, m_strMetaDataPath points at global-metadata.dat
        // in the libs dir.
        assertEquals(new File(libs, "global-metadata.dat").getPath(), GUpdateSoInterface.m_strMetaDataPath);
        Object[] dirs = DexHelper.getNativeLibraryDirectories(loader);
        // The libs dir is now the loader's first native library directory.
        assertEquals("directory \"" + libs + "\"", dirs[0].toString());

        // A last-modified time of 1000 marks the copy, so a later copy shows up as a changed time.
        copy.setLastModified(1000);
        update(patch.getPath(), "1.3.0", names);
        assertEquals("unchanged source, good copy: not copied again", 1000, copy.lastModified());
        // Moving the source's time a minute ahead counts as a changed source.
        src.setLastModified(System.currentTimeMillis() + 60000);
        update(patch.getPath(), "1.3.0", names);
        assertNotEquals("source changed", 1000, copy.lastModified());
        copy.setLastModified(1000);
        // A false "copysofileresult" entry for the library name records a failed copy.
        SharedPreferenceUtils.putBoolean(ctx, "copysofileresultlibil2cpp.so", false);
        update(patch.getPath(), "1.3.0", names);
        assertNotEquals("last copy failed", 1000, copy.lastModified());
        copy.delete();
        update(patch.getPath(), "1.3.0", names);
        assertTrue("copy missing", copy.exists());
        // After several starts the directory count is unchanged, so the libs dir is put in front
        // only once.
        assertEquals("put first once", dirs.length, DexHelper.getNativeLibraryDirectories(loader).length);
    }

    @Test
    public void failedCopyOrLoadIsRetriedAtNextStart() throws Exception {
        write(new File(abi, "libil2cpp.so"), il2cpp);
        write(new File(abi, "libmain.so"), il2cpp);
        File copy = new File(libs, "libil2cpp.so");
        // A directory at the copy's path stops libil2cpp.so from being copied or loaded.
        copy.mkdirs(); // libil2cpp.so can be neither copied nor loaded, libmain.so can
        update(patch.getPath(), "1.3.0", "libil2cpp.so", "libmain.so");
        copy.delete();
        // The failure recorded at the first start makes this start copy again even though a file
        // now exists, so the partial content is overwritten.
        write(copy, "partial".getBytes());
        update(patch.getPath(), "1.3.0", "libil2cpp.so", "libmain.so");
        assertArrayEquals(il2cpp, Files.readAllBytes(copy.toPath()));

        // VERSION_M is static, so it is restored in finally for the tests that follow.
        DexHelper.VERSION_M = Integer.MAX_VALUE; // Android 5: the copy itself is loaded
        try {
            ShadowLog.clear();
            update(patch.getPath(), "1.3.0", "libmain.so");
            // The DexHelper log line "Hooker result: true" shows the pre-M loading path ran and
            // succeeded.
            assertTrue(ShadowLog.getLogsForTag("DexHelper").stream().anyMatch(l -> l.msg.equals("Hooker result: true")));
        } finally {
            DexHelper.VERSION_M = Build.VERSION_CODES.M;
        }
    }

    @Test
    public void versionAndAbiDecideWhatLoads() throws Exception {
        File copy = new File(libs, "libil2cpp.so");
        File armeabi = write(new File(patch, "armeabi/libil2cpp.so"), il2cpp);
        // Read by numeric segment, "1.02.0" equals 1.2.0 and 1.1.9 and 1.1.10 are older, so no
        // copy is made.
        for (String v : new String[]{"1.2.0", "1.02.0", "1.1.9", "1.1.10"}) {
            update(patch.getPath(), v, "libil2cpp.so");
            assertFalse(v + ": the APK's library is loaded", copy.exists());
        }
        // 1.10.0 is newer because its second segment is 10 against 2, and only the armeabi folder
        // exists.
        update(patch.getPath(), "1.10.0", "libil2cpp.so");
        assertTrue("armeabi when armeabi-v7a is missing", copy.exists());
        copy.delete();
        update(patch.getPath(), "1.2", "libil2cpp.so");
        assertTrue("another segment count is newer", copy.exists());

        // The app's native library dir becomes an x86 folder while both armeabi-v7a and armeabi
        // hold the library.
        File x86 = tmp.newFolder("app", "lib", "x86");
        write(new File(x86, "libil2cpp.so"), il2cpp);
        app.getApplicationInfo().nativeLibraryDir = x86.getPath();
        File v7a = write(new File(abi, "libil2cpp.so"), il2cpp);
        update(patch.getPath(), "1.3.0", "libil2cpp.so");
        // A nonzero long stored under the armeabi-v7a file's path shows that file was the source
        // of the copy.
        assertNotEquals("armeabi-v7a before armeabi", 0, SharedPreferenceUtils.getLong(ctx, v7a.toString(), 0));

        copy.delete();
        v7a.delete();
        armeabi.delete();
        // With every ABI folder of the patch removed there is nothing to copy.
        update(patch.getPath(), "1.3.0", "libil2cpp.so");
        assertFalse("no ABI folder: the APK's library", copy.exists());
    }

    @Test
    public void dexHelperPutsTheFilesDirFirst() throws Exception {
        // A one-byte file; only its parent directory matters.
        File so = write(new File(tmp.newFolder("x"), "liba.so"), new byte[1]);
        // The file's parent goes first and the APK's library dir follows, as the next assertions
        // check.
        assertTrue(DexHelper.setNativeLibraryDirectories(loader, so.getPath()));
        Object[] dirs = DexHelper.getNativeLibraryDirectories(loader);
        assertEquals("directory \"" + so.getParent() + "\"", dirs[0].toString());
        assertEquals("directory \"" + apkLibs + "\"", dirs[1].toString());
        // A missing file and the test's own class loader both give false and leave the list
        // unchanged.
        assertFalse(DexHelper.setNativeLibraryDirectories(loader, so.getPath() + ".missing"));
        assertFalse(DexHelper.setNativeLibraryDirectories(getClass().getClassLoader(), so.getPath()));
        assertEquals(dirs.length, DexHelper.getNativeLibraryDirectories(loader).length);
    }

    @Test
    public void metadataDirReachesTheNativeSide() throws Exception {
        write(new File(abi, "libil2cpp.so"), il2cpp);
        File meta = write(new File(patch, "Metadata/global-metadata.dat"), "meta1".getBytes());
        File copy = new File(libs, "global-metadata.dat");
        update(patch.getPath(), "1.3.0", "libil2cpp.so");
        // Handing over the Metadata dir copies global-metadata.dat into libs, and the libs dir is
        // what the native side reads back.
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(meta.getParent());
        assertEquals(libs.getPath(), GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());
        assertEquals("meta1", read(copy));
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(meta.getParent()); // applied again
        assertEquals(libs.getPath(), GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());

        // each later game start: copied only when the source changed, the copy is missing or the last copy failed
        write(copy, "stale".getBytes());
        // Start 0 has no trigger, so "stale" stays; starts 1 to 3 in turn move the source's time
        // ahead, record a failed copy with "copymetafileresult" and delete the copy.
        String[] expected = {"stale", "meta1", "meta1", "meta1"};
        for (int i = 0; i < expected.length; i++) {
            if (i == 1) meta.setLastModified(System.currentTimeMillis() + 60000);
            if (i == 2) SharedPreferenceUtils.putBoolean(ctx, "copymetafileresult", false);
            if (i == 3) copy.delete();
            update(patch.getPath(), "1.3.0", "libil2cpp.so");
            GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(meta.getParent());
            assertEquals("start " + i, expected[i], read(copy));
            // The copy is made stale again after each of the first three starts, so each following
            // start must really copy.
            if (i < 3) write(copy, "stale".getBytes());
        }

        // With the flag cleared and a patch equal to the APK version, the APK's libil2cpp.so is
        // used and the fixed nonexistent path is reported instead of libs.
        GUpdateSoInterface.sm_bIsLoadedPatchDirIl2cppso = false;
        update(patch.getPath(), "1.2.0", "libil2cpp.so"); // the APK's libil2cpp.so
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(meta.getParent());
        assertEquals("/sdcard/gso_update_not_exist_dir", GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());

        // With the flag cleared and no library names, even a newer patch hands no metadata dir on.
        GUpdateSoInterface.isIl2cppsoExistInSoList = false;
        update(patch.getPath(), "1.3.0");
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(meta.getParent());
        assertEquals("libil2cpp.so not in the list: nothing handed on", "/sdcard/gso_update_not_exist_dir", GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());
    }
}
