/*
 * Loads an app's native libraries either from a patch directory or from the APK's own native
 * library directory. loadPatchDirSo is the entry point: if given a .zip path it hashes the archive
 * and unpacks it only when the MD5 differs from the record in the app's external files directory.
 * It then keeps only the requested libraries that also ship in the APK, and compares the APK
 * version with the patch version. When the patch is newer, it picks an ABI folder inside the patch
 * and hands each library to dealSoNewInPatch; otherwise each library is loaded by
 * System.loadLibrary. The methods share static state: setAPKVersionBuf and setPatchVerPath must
 * run before loadPatchDirSo, and loadPatchDirSo sets m_context, which the copy, MD5-record and
 * existence-check helpers all read. Copy outcomes and file timestamps persist in
 * SharedPreferences, so a later launch can tell whether a copy must be redone.
 */
package com.ralbelio.soupdate;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralbelio.il2cpphotupdate.DexHelper;
import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GUpdateSoInterface {
    /**
     * Copies fromFile to toFile with a 1024-byte buffer and stores the outcome as a boolean in
     * SharedPreferences; dealSoNewInPatch reads that flag to decide whether to copy again.
     * m_context must already be set, and toFile must have a parent path.
     */
    public static void copyfile(File fromFile, File toFile) {
        // The key is per destination name, e.g. a target ".../libil2cpp.so" gives
        // "copysofileresultlibil2cpp.so", so each library keeps its own flag.
        String strResultKey = "copysofileresult" + toFile.getName();

        // A missing, non-regular or unreadable source stores false without touching the
        // destination.
        if (!fromFile.exists()) {
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, false);
            return;
        }

        if (!fromFile.isFile()) {
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, false);
            return;
        }
        if (!fromFile.canRead()) {
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, false);
            return;
        }
        // FileOutputStream does not create missing directories, so the parent is created here
        // first.
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = new FileOutputStream(toFile);

            int c;
            byte bt[] = new byte[1024];//缓冲数组
            // read returns -1 at end of stream, so the loop ends there; bytes are written in
            // chunks of at most 1024.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }

            fosfrom.close();
            fosto.close();
            // True is stored only after both streams closed without an exception; any
            // FileNotFoundException or IOException stores false instead.
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, true);
        } catch (FileNotFoundException e) {
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, false);
            e.printStackTrace();
        } catch (IOException e) {
            SharedPreferenceUtils.putBoolean(m_context, strResultKey, false);
            e.printStackTrace();
        }
    }

    /**
     * Copies strSrcPath to strDestPath with a 2048-byte buffer and returns whether it succeeded;
     * the finally block closes both streams whether the copy worked or not.
     */
    private static boolean copyFileTo(String strDestPath, String strSrcPath) {
        FileOutputStream fosto = null;
        FileInputStream fosfrom = null;
        try {
            File destFile = new File(strDestPath);
            File srcFile = new File(strSrcPath);
            // An existing destination is removed before rewriting; otherwise its parent
            // directories are created so the output stream can open.
            if (destFile.exists()) {
                destFile.delete();
            } else {
                destFile.getParentFile().mkdirs();
            }
            fosfrom = new FileInputStream(srcFile);
            fosto = new FileOutputStream(destFile);

            int c;
            byte bt[] = new byte[2048];//缓冲数组
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            fosto.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != fosto) {
                try {
                    fosto.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != fosfrom) {
                try {
                    fosfrom.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Same checks and copy as copyfile, but it uses one fixed key, "copymetafileresult", so only
     * the outcome of the most recent call is kept.
     */
    public static void copyMetafile(File fromFile, File toFile) {

        if (!fromFile.exists()) {
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", false);
            return;
        }

        if (!fromFile.isFile()) {
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", false);
            return;
        }
        if (!fromFile.canRead()) {
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", false);
            return;
        }
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        int byteread = 0;
        try {
            FileInputStream inputStream = new FileInputStream(fromFile);
            FileOutputStream fs = new FileOutputStream(toFile);
            byte[] buffer = new byte[1024];
            while ((byteread = inputStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }

            inputStream.close();//关闭输入流
            fs.close();
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", true);
        } catch (FileNotFoundException e) {
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", false);
            e.printStackTrace();
        } catch (IOException e) {
            SharedPreferenceUtils.putBoolean(m_context, "copymetafileresult", false);
            e.printStackTrace();
        }

    }


    /**
     * Entry point; strFilePath is either a patch directory or a .zip archive of one, and lstSoName
     * holds file names such as "libil2cpp.so".
     */
    public static void loadPatchDirSo(Context context, String strFilePath, List<String> lstSoName) {
        Log.d(UPDATE_SO_STRING, "so update SDK version is :" + SDK_VERSION);
        // Stores the context first, because checkSoExist, getLocalFileMD5Record and copyfile all
        // read m_context.
        m_context = context;
        m_strPatchFileDir = strFilePath;
        // The suffix after the last dot selects zip handling: "/sdcard/patch.zip" gives "zip", and
        // the directory later becomes "/sdcard/patch".
        int nIndex = m_strPatchFileDir.lastIndexOf(".");
        String strFileFinalName = m_strPatchFileDir.substring(nIndex + 1);
        Log.d(UPDATE_SO_STRING, "strFileFinalName :" + strFileFinalName);
        boolean isZipPath = strFileFinalName.equals("zip");

        if (isZipPath) {
            File fPatchFile = new File(m_strPatchFileDir);
            String strMD5PatchFile = getFileMD5(fPatchFile);

            if (strMD5PatchFile != null) {
                Log.d(UPDATE_SO_STRING, "patch file MD5 is : " + strMD5PatchFile);
                // getLocalFileMD5Record returns an empty string when no record exists, so on a
                // first run the comparison differs and the archive is unpacked.
                String strMD5LocalRecord = getLocalFileMD5Record();
                Log.d(UPDATE_SO_STRING, "local file MD5 record is : " + strMD5LocalRecord);

                if (!strMD5PatchFile.equals(strMD5LocalRecord)) {
                    Log.d(UPDATE_SO_STRING, "zip file has been changed");
                    try {
                        m_strPatchFileDir = m_strPatchFileDir.substring(0, nIndex);
                        Log.d(UPDATE_SO_STRING, "m_strPatchFileDir :" + m_strPatchFileDir);
                        // The record is refreshed only after unpacking succeeds; if zipUncompress
                        // throws, the old record stays and the next launch unpacks again.
                        zipUncompress(strFilePath, m_strPatchFileDir);
                        refreshLocalRecordMD5File(strMD5PatchFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The hash matches, so the previously extracted directory is reused without
                    // unpacking.
                    m_strPatchFileDir = m_strPatchFileDir.substring(0, nIndex);
                }
            }
        }

        List<String> lstSoEffectiveName = new ArrayList<String>();

        Log.d(UPDATE_SO_STRING, "isIl2cppsoExistInApk :" + checkSoExist("libil2cpp.so"));
        // Records whether the APK itself ships libil2cpp.so in its native library directory.
        isIl2cppsoExistInApk = checkSoExist("libil2cpp.so");

        // Only names that also exist in the APK's native library directory are kept, so a patch
        // can replace shipped libraries but cannot add new ones.
        for (int i = 0; i < lstSoName.size(); i++) {
            Log.d(UPDATE_SO_STRING, "lstSoName is :" + lstSoName.get(i));
            String strSoName = lstSoName.get(i);
            if (strSoName.equals("libil2cpp.so")) {
                // This flag is set when the list names libil2cpp.so, even if the APK lacks it, and
                // nothing in this class clears it.
                isIl2cppsoExistInSoList = true;
            }
            Log.d(UPDATE_SO_STRING, "checkSoExist :" + checkSoExist(strSoName));
            boolean bIsSoFileNameExist = checkSoExist(strSoName);

            if (bIsSoFileNameExist) {
                lstSoEffectiveName.add(strSoName);
            }
        }
        Log.d(UPDATE_SO_STRING, "lstSoEffectiveName is :" + lstSoEffectiveName);
        Log.d(UPDATE_SO_STRING, "isIl2cppsoExistInSoList :" + isIl2cppsoExistInSoList);

        Log.d(UPDATE_SO_STRING, "into loadPatchDirSo");
        Log.d(UPDATE_SO_STRING, "strAPKVer is : " + strAPKVer);
        Log.d(UPDATE_SO_STRING, "strPatchVer is :" + strPatchVer);

        // True only when the patch version is newer; null versions, e.g. when setPatchVerPath was
        // never called, make it false and everything loads from the APK.
        boolean bIsPatchVersionHigh = compareVersion(strAPKVer, strPatchVer);
        String strLoadLibSoPath;
        if (bIsPatchVersionHigh) {
            Log.d(UPDATE_SO_STRING, "patch version is higher than apk version");

            String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;

            String strCurNativeLibDir = nativeLibDir.substring(nativeLibDir.lastIndexOf("/") + 1);

            // The ABI folder is "x86" when nativeLibraryDir ends in "x86", otherwise
            // Build.CPU_ABI, e.g. "arm64-v8a" selects "<patchDir>/arm64-v8a".
            if (strCurNativeLibDir.equals("x86")) {
                Log.d(UPDATE_SO_STRING, "nativeLibDir is :" + strCurNativeLibDir);
                osArch = "x86";
            } else {
                osArch = Build.CPU_ABI;

                Log.d(UPDATE_SO_STRING, "nativeLibDir is not x86");

            }
            strLoadLibSoPath = m_strPatchFileDir + "/" + osArch;
            Log.d(UPDATE_SO_STRING, "current osArch is :" + osArch);

            String strPatchFileArmV7aDir = m_strPatchFileDir + "/armeabi-v7a";

            String strPatchFileArmDir = m_strPatchFileDir + "/armeabi";

            File loadLibSoDirFile = new File(strLoadLibSoPath);
            File armV7aDirFile = new File(strPatchFileArmV7aDir);
            File armDirFile = new File(strPatchFileArmDir);

            // Folders are tried in order: the detected ABI, then armeabi-v7a, then armeabi, and if
            // none exists the APK libraries are loaded.
            if (loadLibSoDirFile.exists()) {
                dealSoNewInPatch(context, strLoadLibSoPath, lstSoEffectiveName, osArch);
                return;

            } else if (armV7aDirFile.exists()) {
                dealSoNewInPatch(context, strPatchFileArmV7aDir, lstSoEffectiveName, osArch);
                return;
            } else if (armDirFile.exists()) {

                dealSoNewInPatch(context, strPatchFileArmDir, lstSoEffectiveName, osArch);
                return;
            } else {
                loadSystemLibrary(lstSoEffectiveName);
                return;
            }

        } else {
            Log.d("strAPKVer", "strAPKVer :" + strAPKVer);
            Log.d("strPatchVer", "strPatchVer :" + strPatchVer);
            loadSystemLibrary(lstSoEffectiveName);
        }
    }


    /**
     * Loads each library from the patch folder, choosing per name between a pending "<name>.new"
     * file, a plain "<name>" file, or the APK copy when the patch has neither. libil2cpp.so taken
     * from the patch also sets the loaded flag and passes the metadata path to
     * GIL2CppHotUpdateInterface.
     */
    private static void dealSoNewInPatch(Context context, String strPatchDir, List<String> lstSoName, String strOsArch) {
        Log.d(UPDATE_SO_STRING, "into dealSoNewInPatch");
        File patchFileDir = new File(strPatchDir);

        String strDestLibPath = "";

        // Context.getDir creates the directory if needed; on Lollipop and later, libraries are
        // copied here before loading.
        File directory = context.getDir("libs", Context.MODE_PRIVATE);

        // The metadata path is fixed to global-metadata.dat inside the private libs directory for
        // every il2cpp load below.
        m_strMetaDataPath = directory.getPath() + "/global-metadata.dat";

        for (int i = 0; i < lstSoName.size(); i++) {
            String lstSoNameItem = lstSoName.get(i);

            Log.d(UPDATE_SO_STRING, "need update lstSoName is : " + lstSoNameItem);

            File patchSoNewFile = new File(strPatchDir + "/" + lstSoNameItem + ".new");
            String strPatchSoNewFileName = patchSoNewFile.getName();
            String patchSoFile = strPatchDir + "/" + lstSoNameItem;
            File uninstallSoPath = new File(patchSoFile);
            int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
            Log.d(UPDATE_SO_STRING, "SdkVersion" + nSdkVersion);

            // From API 21 patch libraries are copied into the private libs directory and loaded
            // from there; below 21 they are loaded straight from the patch folder.
            if (nSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(UPDATE_SO_STRING, "android sdk version > 21  , need copy file");

                if (patchSoNewFile.exists()) {
                    // Dropping the last extension from "libfoo.so.new" gives "libfoo.so", which
                    // matches the list entry the path was built from.
                    int nIndex = strPatchSoNewFileName.lastIndexOf(".");
                    String strSoNewFileFinalName = strPatchSoNewFileName.substring(0, nIndex);
                    if (lstSoNameItem.equals(strSoNewFileFinalName)) {

                        // The old library is removed first so the pending ".new" file can take its
                        // name.
                        if (uninstallSoPath.exists()) {
                            uninstallSoPath.delete();
                        }

                        String strParentDir = patchSoNewFile.getParent();
                        File newName = new File(strParentDir + File.separator + strSoNewFileFinalName);
                        patchSoNewFile.renameTo(newName);

                        Log.d(UPDATE_SO_STRING, "加载更名之后的so文件" + newName.getAbsolutePath());
                        strDestLibPath = directory.getPath() + "/" + lstSoNameItem;

                        File destLibFile = new File(strDestLibPath);
                        // After the rename the file is copied to the private libs directory, and
                        // the next launch finds no ".new" file and takes the timestamp branch.
                        GUpdateSoInterface.copyfile(newName, destLibFile);
                        Log.d(UPDATE_SO_STRING, "finish：" + newName + "/// destPath" + destLibFile);

                        if (lstSoNameItem.equalsIgnoreCase("libil2cpp.so")) {
                            sm_bIsLoadedPatchDirIl2cppso = true;
                            GIL2CppHotUpdateInterface.initMetaDataParams(m_strMetaDataPath);
                            Log.d(UPDATE_SO_STRING, "initMetaDataParams：" + m_strMetaDataPath);
                        }

                        setSoLoadPath(strDestLibPath, lstSoNameItem, context.getClassLoader());
                        Log.d(UPDATE_SO_STRING, "版本号大于21的加载目录：" + strDestLibPath);
                    }

                } else {

                    File soFile = new File(patchSoFile);
                    if (!soFile.exists()) {

                        // The patch lacks this library, so the APK copy is used: "libfoo.so"
                        // becomes "libfoo" and then "foo" for System.loadLibrary; this assumes a
                        // "lib" prefix.
                        int nIndex = lstSoNameItem.lastIndexOf(".");
                        String strSoNewFileFinalName = lstSoNameItem.substring(0, nIndex);
                        String finallibName = strSoNewFileFinalName.substring(3);
                        System.loadLibrary(finallibName);
                        Log.d(UPDATE_SO_STRING, "finallibName" + finallibName);
                    } else {
                        strDestLibPath = directory.getPath() + "/" + lstSoNameItem;
                        File destLibFile = new File(strDestLibPath);


                        if (lstSoNameItem.equalsIgnoreCase("libil2cpp.so")) {
                            sm_bIsLoadedPatchDirIl2cppso = true;
                            GIL2CppHotUpdateInterface.initMetaDataParams(m_strMetaDataPath);
                            Log.d(UPDATE_SO_STRING, "initMetaDataParams：" + m_strMetaDataPath);
                        }

                        // A zero record means the file was never copied, so it is copied below
                        long sofiletimes = SharedPreferenceUtils.getLong(context, soFile.toString(), 0L);
                        // The stored time is written here, but the local value stays 0, so the
                        // test below is true and the first copy always happens.
                        if (0 == sofiletimes) {
                            SharedPreferenceUtils.putLong(context, soFile.toString(), soFile.lastModified());
                        }

                        boolean bcopysofileresult = SharedPreferenceUtils.getBoolean(context, "copysofileresult" + destLibFile.getName(), false);

                        // The file is copied again when the patch file is newer than the stored
                        // time, when the copy is missing, or when the last copy recorded false;
                        // e.g. stored 1000 with a current time of 2000 replaces the record with
                        // 2000 and copies.
                        if (soFile.lastModified() > sofiletimes || !destLibFile.exists() || !bcopysofileresult) {
                            Log.d("TESTTIME", soFile + "have been modified");
                            SharedPreferenceUtils.remove(context, soFile.toString());
                            SharedPreferenceUtils.putLong(context, soFile.toString(), soFile.lastModified());
                            SharedPreferenceUtils.remove(context, "copysofileresult" + destLibFile.getName());
                            GUpdateSoInterface.copyfile(soFile, destLibFile);
                        }

                        setSoLoadPath(strDestLibPath, lstSoNameItem, context.getClassLoader());
                        Log.d(UPDATE_SO_STRING, "strDestLibPath" + strDestLibPath);

                    }

                }


            } else if (patchSoNewFile.exists()) {

                int nIndex = strPatchSoNewFileName.lastIndexOf(".");
                String strSoNewFileFinalName = strPatchSoNewFileName.substring(0, nIndex);
                if (lstSoNameItem.equals(strSoNewFileFinalName)) {
                    String strParentDir = patchSoNewFile.getParent();
                    File newName = new File(strParentDir + File.separator + strSoNewFileFinalName);
                    patchSoNewFile.renameTo(newName);
                    String absolutePath = newName.getAbsolutePath();

                    Log.d(UPDATE_SO_STRING, "加载更名之后的so文件" + absolutePath);

                    if (lstSoNameItem.equalsIgnoreCase("libil2cpp.so")) {
                        sm_bIsLoadedPatchDirIl2cppso = true;
                        GIL2CppHotUpdateInterface.initMetaDataParams(m_strMetaDataPath);
                        Log.d(UPDATE_SO_STRING, "initMetaDataParams：" + m_strMetaDataPath);
                    }
                    System.load(absolutePath);
                }

            } else {
                File soFile = new File(patchSoFile);
                if (soFile.exists()) {


                    if (lstSoNameItem.equalsIgnoreCase("libil2cpp.so")) {
                        sm_bIsLoadedPatchDirIl2cppso = true;
                        GIL2CppHotUpdateInterface.initMetaDataParams(m_strMetaDataPath);
                        Log.d(UPDATE_SO_STRING, "initMetaDataParams：" + m_strMetaDataPath);
                    }
                    // Below API 21 with no ".new" file, a plain patch library is loaded directly
                    // without copying.
                    System.load(patchSoFile);

                } else {
                    // "libfoo.so" is cut to "libfoo" and then to "foo".
                    String finallibName = lstSoNameItem.substring(0, lstSoNameItem.lastIndexOf(".")).substring(3);
                    System.loadLibrary(finallibName);
                }

            }
        }
    }


    /**
     * Returns true when version2 (the patch) is newer than version1 (the APK). Numeric segments
     * compare as integers, e.g. "1.2.3" vs "1.2.10" gives 3 < 10, so true. Other segments compare
     * case-insensitively, so "1.a" vs "1.B" is true. Equal versions give false.
     */
    private static boolean compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return false;
        }
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");

        // An all-dot string such as "..." splits into an empty array, since split drops trailing
        // empty strings; such input counts as not newer.
        if (version1Array.length == 0 || version2Array.length == 0) {
            return false;
        }

        // A different number of segments always counts as a newer patch
        if (version1Array.length != version2Array.length) {
            return true;
        }

        for (int index = 0; index < version1Array.length; index++) {
            String strVer1 = version1Array[index];
            String strVer2 = version2Array[index];
            if (isDigit(strVer1) && isDigit(strVer2)) {
                // A digit-only segment too large for an int makes parseInt throw
                // NumberFormatException, which this method does not catch.
                int v1 = Integer.parseInt(strVer1);
                int v2 = Integer.parseInt(strVer2);
                if (v1 != v2) {
                    return v1 < v2;
                }
            } else if (strVer1.compareToIgnoreCase(strVer2) != 0) {
                return strVer1.compareToIgnoreCase(strVer2) < 0;
            }
        }

        return false;
    }

    // Empties the directory tree below strPath; sub-directories themselves are kept
    private static boolean delAllFile(String strPath) {
        File file = new File(strPath);
        if (!file.exists()) {
            return false;
        }
        if (!file.isDirectory()) {
            return false;
        }
        String[] tempList = file.list();
        boolean bRet = false;
        for (int i = 0; i < tempList.length; i++) {
            File temp;
            if (strPath.endsWith(File.separator)) {
                temp = new File(strPath + tempList[i]);
            } else {
                temp = new File(strPath + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(strPath + "/" + tempList[i]);
                bRet = true;
            }
        }
        return bRet;
    }


    /**
     * True for one or more ASCII digits; an empty segment such as the middle of "1..2" is false
     * and falls to the string comparison.
     */
    private static boolean isDigit(String str) {
        return str.matches("[0-9]{1,}");
    }

    /**
     * Returns only the first line of the file, or null when the file is empty; a missing path or a
     * directory throws FileNotFoundException.
     */
    public static String readFile(String strFilePath) throws IOException {

        File f = new File(strFilePath);
        if (!f.exists() || f.isDirectory()) {
            throw new FileNotFoundException();
        }

        BufferedReader reader = new BufferedReader(new FileReader(f));
        String tempString = reader.readLine();

        reader.close();
        return tempString;
    }

    /**
     * Loads each library from the APK by bare name: "libmain.so" becomes "main". A name without a
     * dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private static void loadSystemLibrary(List<String> lstSoName) {
        for (int i = 0; i < lstSoName.size(); i++) {
            String lstSoNameItem = lstSoName.get(i);

            int nIndex = lstSoNameItem.lastIndexOf(".");
            String strSoNewFileFinalName = lstSoNameItem.substring(0, nIndex).substring(3);

            System.loadLibrary(strSoNewFileFinalName);

        }
    }

    /**
     * True when the file exists in the APK's native library directory. Any Throwable, such as
     * m_context still being null, also yields true, so the name is kept rather than dropped.
     */
    public static boolean checkSoExist(String strSOFileName) {

        Log.d(UPDATE_SO_STRING, "into checkSoExist");
        boolean bRet;
        try {
            String libPath = m_context.getApplicationInfo().nativeLibraryDir;
            File soPathFile = new File(libPath, strSOFileName);
            bRet = soPathFile.exists();
        } catch (Throwable e) {
            e.printStackTrace();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns the MD5 as lowercase hex, or null when the path is not a regular file or reading
     * fails.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[8192];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            BigInteger bigInt = new BigInteger(1, digest.digest());
            // BigInteger.toString(16) drops leading zeros, so a digest can come out shorter than
            // 32 characters; the stored record comes from this same method, so comparisons stay
            // consistent.
            return bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // If opening the stream failed, in is null; the resulting NullPointerException is
                // caught here, and the method still returns null.
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole record file one character at a time as UTF-8; a missing file or an
     * IOException yields an empty string, which never equals a computed hash.
     */
    private static String getLocalFileMD5Record() {
        String path = m_context.getExternalFilesDir("").getAbsolutePath() + "/GSoUpdateMD5Record.txt";
        File recordFile = new File(path);
        if (!recordFile.exists()) {
            return "";
        }

        try {
            Reader in = new InputStreamReader(new FileInputStream(recordFile), "utf-8");
            StringBuffer sb = new StringBuffer();
            while (true) {
                int c = in.read();
                if (c == -1) {
                    break;
                }
                sb.append((char) c);
            }
            in.close();
            String strMD5Record = sb.toString();
            Log.i("mobile info", "jsonStr: " + strMD5Record + "\\n");
            return strMD5Record;

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Overwrites the record with the given hash; FileWriter truncates existing content, so only
     * the latest hash is kept.
     */
    private static void refreshLocalRecordMD5File(String strMD5Rec) {
        try {
            String path = m_context.getExternalFilesDir("").getAbsolutePath() + "/GSoUpdateMD5Record.txt";
            File recordFile = new File(path);
            if (!recordFile.exists()) {
                recordFile.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(recordFile);
            BufferedWriter bf = new BufferedWriter(fileWriter);
            bf.write(strMD5Rec);
            bf.flush();
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts every file entry of zipFile under destDir and overwrites files that already exist;
     * parent directories are created as each file needs them.
     */
    public static void zipUncompress(String zipFile, String destDir) throws Exception {
        Log.d(UPDATE_SO_STRING, "destDirPath :" + destDir);

        File zip = new File(zipFile);
        if (!zip.exists())
            throw new Exception(zip.getPath() + "所指文件不存在");

        // A trailing separator is added so that a sibling such as "/data/p2" does not pass the
        // prefix check meant for "/data/p".
        String strDestCanonicalDir = new File(destDir).getCanonicalPath() + File.separator;

        ZipFile zipArchive = new ZipFile(zip);
        Enumeration<?> e = zipArchive.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            if (entry.isDirectory()) {
                zip.mkdirs();

            } else {

                File destPath = new File(destDir + "/" + entry.getName());
                // Skip entries whose names lead outside the destination directory
                if (!destPath.getCanonicalPath().startsWith(strDestCanonicalDir)) {
                    continue;
                }
                if (!destPath.getParentFile().exists()) {
                    destPath.getParentFile().mkdirs();
                }
                // The entry's contents are then streamed in 1024-byte chunks through a new
                // FileOutputStream, which truncates any existing file.
                destPath.createNewFile();

                InputStream in = zipArchive.getInputStream(entry);
                /** 写数据 **/
                FileOutputStream out = new FileOutputStream(destPath);

                byte[] buffer = new byte[1024]; // 创建数据缓冲区
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
            }
        }
        zipArchive.close();
    }

    /**
     * Reads the first line of the version file and keeps everything after the first 14 characters
     * as the patch version. A shorter line throws StringIndexOutOfBoundsException, and an empty
     * file gives a NullPointerException.
     */
    public static String setPatchVerPath(String strPatchPath) throws IOException {
        String strPatchVerBuf = GUpdateSoInterface.readFile(strPatchPath);
        strPatchVer = strPatchVerBuf.substring(14);
        return strPatchVer;
    }

    /**
     * Keeps everything after the first 14 characters as the APK version; this must run before
     * loadPatchDirSo, or compareVersion sees null and loads from the APK.
     */
    public static String setAPKVersionBuf(String strAPKVerBuf) {

        strAPKVer = strAPKVerBuf.substring(14);
        return strAPKVer;
    }


    // Loads the copied library; from Android M on the library directory is registered with the class loader first
    private static boolean setSoLoadPath(String strLibPath, String strSoName, ClassLoader classLoader) {
        int nIndex = strSoName.lastIndexOf(".");
        boolean bRet = false;
        // "libil2cpp.so" gives "il2cpp"; the result is used only for logging.
        String finallibName = strSoName.substring(0, nIndex).substring(3);
        Log.i(UPDATE_SO_STRING, "finallibName is :" + finallibName);
        if (!new File(strLibPath).exists()) {
            return false;
        }
        Log.i("DexHelper", "\ufffd\ufffd\u01f0android\ufffd\u6c7e\ufffd\ufffd" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= DexHelper.VERSION_M) {
            // The directory is registered only once per process; later calls skip straight to
            // System.load.
            if (!m_bIsSetAndroidMNativeDir) {
                if (!DexHelper.setNativeLibraryDirectories(classLoader, strLibPath)) {
                    return false;
                }
                m_bIsSetAndroidMNativeDir = true;
            }
            try {
                Log.i("DexHelper", "system load il2cpp start");
                System.load(strLibPath);
                Log.i("DexHelper", "System.load :" + strLibPath);
                bRet = true;
            } catch (Throwable e) {
                Log.i("DexHelper", "Load Native Func Exception: " + e.getMessage());
            }
        } else {
            try {
                System.load(strLibPath);
                Log.i("DexHelper", "System.load :" + strLibPath);
                bRet = true;
            } catch (Throwable e) {
                Log.i("DexHelper", "Load Native Func Exception: " + e.getMessage());
            }
        }
        Log.i("DexHelper", "Hooker result: " + bRet);
        return bRet;
    }

    /**
     * Set by loadPatchDirSo when the requested list contains libil2cpp.so.
     */
    public static boolean isIl2cppsoExistInSoList = false;

    /**
     * Set by loadPatchDirSo from checkSoExist("libil2cpp.so").
     */
    public static boolean isIl2cppsoExistInApk;

    public static boolean m_bIsCopyFileFinish = false;
    private static boolean m_bIsSetAndroidMNativeDir = false;
    /**
     * Uses reflection to check whether strSoName exists in any directory listed in the class
     * loader's DexPathList. It reads the superclass's "pathList" field and then
     * "nativeLibraryDirectories", and returns true at the first match. Any reflection or cast
     * failure is printed and gives false.
     */
    private static boolean checkSoByDynamic(String strSoName) {

        Log.d(UPDATE_SO_STRING, "into checkSoByDynamic");
        try {
            // Prepare classes and methods
            ClassLoader classLoader = GUpdateSoInterface.class.getClassLoader();

            Field pathListField = classLoader.getClass()
                    .getSuperclass()
                    .getDeclaredField("pathList");
            pathListField.setAccessible(true);

            Object pathList = pathListField.get(classLoader);

            Field nativeLibraryDirectoriesField = Class.forName("dalvik.system.DexPathList")
                    .getDeclaredField("nativeLibraryDirectories");
            nativeLibraryDirectoriesField.setAccessible(true);

            // Get the value
            @SuppressWarnings("unchecked")
            List<File> nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesField.get(pathList);

            for (File file : nativeLibraryDirectories) {
                String patchSoFile = file.getAbsolutePath() + "/" + strSoName;
                File file1 = new File(patchSoFile);
                boolean bRet = file1.exists();
                if (bRet) {
                    return bRet;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Written to the log at the start of loadPatchDirSo.
     */
    public static String SDK_VERSION = "3.4.3";

    /**
     * Set by dealSoNewInPatch to global-metadata.dat inside the private libs directory.
     */
    public static String m_strMetaDataPath;
    static String strAPKVer;
    static String strPatchVer;
    static String osArch;
    /**
     * Set by loadPatchDirSo; copyfile, copyMetafile, checkSoExist and the MD5 record helpers all
     * read it.
     */
    public static Context m_context;
    /**
     * Becomes true once libil2cpp.so is loaded from the patch folder on any branch of
     * dealSoNewInPatch; read through isLoadedPatchDirIl2cppso.
     */
    static boolean sm_bIsLoadedPatchDirIl2cppso = false;
    public static boolean isLoadedPatchDirIl2cppso(){
        return sm_bIsLoadedPatchDirIl2cppso;
    }


    /**
     * Patch path given to loadPatchDirSo; for a .zip path the text from the last dot onward is
     * removed once the hash has been computed.
     */
    private static String m_strPatchFileDir;
    private static final String UPDATE_SO_STRING = "SoUpdateLog";
}
