/*
 * Passes a metadata patch directory from Java to native code. initMetaDataParams must store the
 * target metadata path before SetGlobalMetaDataPatchDirEx can copy anything. When both
 * GUpdateSoInterface library flags are true, on API 21 and above with a stored target, it copies
 * the patched global-metadata.dat if needed. It then hands native code either the target's parent
 * directory or a fixed path, depending on whether the patch-directory library is loaded.
 */
package com.ralbelio.il2cpphotupdate;

import android.os.Build;
import android.util.Log;

import com.ralbelio.soupdate.GUpdateSoInterface;
import com.ralbelio.soupdate.SharedPreferenceUtils;

import java.io.File;

public class GIL2CppHotUpdateInterface {

    public static void initMetaDataParams(String strMetaDataFilePath)
    {
        GIL2CppHotUpdateInterface.strMetaDataFilePath = strMetaDataFilePath;
    }

    private static String strMetaDataFilePath;

    /**
     * Both are implemented in native code, so the library that provides them must already be
     * loaded when they are called.
     */
    private static native void SetGlobalMetaDataPatchDir(String strMetaDataPatchDir);
    private static native String GetGlobalMetaDataPatchDir();

    public static String GetGlobalMetaDataPatchDirEx()
    {
        return GetGlobalMetaDataPatchDir();
    }

    public static void SetGlobalMetaDataPatchDirEx(String strMetaDataPatchDir)
    {
        if (GUpdateSoInterface.isIl2cppsoExistInApk && GUpdateSoInterface.isIl2cppsoExistInSoList) {

            // Parses the API level from its string form; LOLLIPOP is level 21.
            final int currentApiVersion = Integer.parseInt(Build.VERSION.SDK);
            if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP && strMetaDataFilePath != null) {

                final String strMetaDataPath = strMetaDataPatchDir + "/global-metadata.dat";
                File toPath = new File(strMetaDataFilePath);

                // copy the patched metadata file when it changed or the last copy is missing or failed
                File fromPath = new File(strMetaDataPath);
                // The preference key is the source path, and a stored 0 means no time has been
                // recorded yet, so the current time is saved first. The local value stays 0,
                // however, so on that first call an existing source file, whose time is above 0,
                // still passes the copy test below.
                long lastModifiedTime = SharedPreferenceUtils.getLong(GUpdateSoInterface.m_context, fromPath.toString(), 0);
                if (0 == lastModifiedTime) {
                    SharedPreferenceUtils.putLong(GUpdateSoInterface.m_context, fromPath.toString(), fromPath.lastModified());
                }

                // The flag defaults to false, so a missing flag forces a copy.
                boolean copyMetaFileResult = SharedPreferenceUtils.getBoolean(GUpdateSoInterface.m_context, "copymetafileresult", false);

                if (fromPath.lastModified() > lastModifiedTime || !toPath.exists() || !copyMetaFileResult) {

                    Log.d("TESTTIME", fromPath + "have been modified");

                    lastModifiedTime = fromPath.lastModified();
                    SharedPreferenceUtils.remove(GUpdateSoInterface.m_context, fromPath.toString());
                    SharedPreferenceUtils.putLong(GUpdateSoInterface.m_context, fromPath.toString(), lastModifiedTime);
                    // The result flag is cleared before the copy starts, so an earlier success is
                    // not carried over to this attempt.
                    SharedPreferenceUtils.remove(GUpdateSoInterface.m_context, "copymetafileresult");

                    GUpdateSoInterface.copyMetafile(fromPath, toPath);
                }
                Log.d("SoUpdateLog", "fromPath：" + fromPath + "/// toPath" + toPath);

                if (GUpdateSoInterface.isLoadedPatchDirIl2cppso()) {
                    Log.d("SoUpdateLog", "strMetaDataFilePath：" + strMetaDataFilePath);

                    // The native side gets the target's parent directory; the target path stays.
                    String strMetaDataDir = toPath.getParent();
                    SetGlobalMetaDataPatchDir(strMetaDataDir);
                    Log.d("SoUpdateLog", "strMetaDataFilePath：" + strMetaDataDir);
                } else {
                    SetGlobalMetaDataPatchDir("/sdcard/gso_update_not_exist_dir");
                }
            } else {

                // Below API 21, or when no target path was stored, nothing is copied and native
                // code gets the patch directory itself.
                if (GUpdateSoInterface.isLoadedPatchDirIl2cppso()) {
                    SetGlobalMetaDataPatchDir(strMetaDataPatchDir);
                } else {
                    SetGlobalMetaDataPatchDir("/sdcard/gso_update_not_exist_dir");
                }
            }

        }
    }

}
