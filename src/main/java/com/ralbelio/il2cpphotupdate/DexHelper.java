/*
 * Puts a directory at the front of a class loader's native library search list by reflection.
 * setNativeLibraryDirectories first checks that BaseDexClassLoader exists and that the given file
 * and its parent exist. It then passes the parent path to injectSoAtFirst. That method reads the
 * loader's pathList object and its native library array, which holds path elements from API 23 and
 * plain files before. It builds a one-entry array of the same element type for the new directory,
 * joins it ahead of the old entries and writes the result back into the same field. The public
 * ShowLog flag controls whether LogInfo writes anything.
 */
package com.ralbelio.il2cpphotupdate;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class DexHelper {

    public static int VERSION_M = Build.VERSION_CODES.M;

    protected static void LogInfo(String strLogInfo) {
        if (ShowLog)
            Log.i(TAG, strLogInfo);
    }

    /**
     * Returns true when the BaseDexClassLoader class can be loaded on this runtime.
     */
    public static boolean SupportUpdate() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Creates a new array of firstArray's component type and copies firstArray and then
     * secondArray into it. For example, lengths 1 and 3 give 4 slots, and secondArray's item 0
     * lands at index 1. Every item of secondArray must fit that component type, or Array.set
     * throws.
     */
    private static Object combineArray(Object firstArray, Object secondArray) {
        Class<?> localClass = firstArray.getClass().getComponentType();
        int firstArrayLength = Array.getLength(firstArray);
        int allLength = firstArrayLength + Array.getLength(secondArray);
        Object result = Array.newInstance(localClass, allLength);
        for (int k = 0; k < allLength; ++k) {
            if (k < firstArrayLength) {
                Array.set(result, k, Array.get(firstArray, k));
            } else {
                Array.set(result, k, Array.get(secondArray, k - firstArrayLength));
            }
        }
        return result;
    }

    /**
     * Looks the field up on cl itself rather than on obj's runtime class, so it reaches the
     * private pathList declared on BaseDexClassLoader when obj is a subclass instance.
     */
    private static Object getField(Object obj, Class<?> cl, String field) throws NoSuchFieldException, IllegalAccessException {
        Field localField = cl.getDeclaredField(field);
        localField.setAccessible(true);
        return localField.get(obj);
    }

    public static Object[] getNativeLibraryDirectories(ClassLoader classLoader) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        // The field name is chosen by the runtime API level, and the cast requires that field to
        // hold an object array.
        return (Object[]) readField(getPathList(classLoader), (Build.VERSION.SDK_INT >= VERSION_M) ? "nativeLibraryPathElements" : "nativeLibraryDirectories");
    }

    private static Object getPathList(Object baseDexClassLoaderObject) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        return getField(baseDexClassLoaderObject, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    public static void injectSoAtFirst(ClassLoader classLoader, String sPath) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, ClassNotFoundException, IllegalArgumentException {


        Object[] olds = getNativeLibraryDirectories(classLoader);
        Object newElement = null;

        LogInfo("\ufffd\ufffd\u01f0\ufffd\u6c7e: " + Build.VERSION.SDK_INT);
        // from Android 6.0 the entries are path elements instead of plain files
        if (Build.VERSION.SDK_INT >= VERSION_M) {
            // olds must not be empty, because its first entry supplies the element class. The
            // element is built with that class's public (File) constructor, else its first public
            // constructor (getConstructors has no set order): File parameters get
            // sPath, boolean parameters get true, and any other parameter stays null.
            Class<?> elementClass = olds[0].getClass();
            Constructor<?>[] cons = elementClass.getConstructors();
            Constructor<?> con = cons[0];
            for (Constructor<?> c : cons) {
                if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0] == File.class) con = c;
            }
            con.setAccessible(true);
            Class<?>[] paramsType = con.getParameterTypes();
            Object[] args = new Object[paramsType.length];
            for (int i = 0; i < paramsType.length; i++) {
                if (paramsType[i] == File.class) {
                    args[i] = new File(sPath);
                } else if (paramsType[i] == boolean.class) {
                    args[i] = true;
                }
            }
            newElement = con.newInstance(args);
        } else {
            newElement = new File(sPath);
        }
        // The one-entry array takes the runtime class of the existing first entry, so the joined
        // array has the same type as the field it replaces.
        Object dirElementArray = Array.newInstance(olds[0].getClass(), 1);
        Array.set(dirElementArray, 0, newElement);

        // put the new element in front of the existing ones
        Object combineArray = combineArray(dirElementArray, olds);

        // write back
        writeField(getPathList(classLoader), (Build.VERSION.SDK_INT >= VERSION_M) ? "nativeLibraryPathElements" : "nativeLibraryDirectories", combineArray);

    }

    /**
     * Unlike getField, searches only the object's own runtime class, so the field must be declared
     * directly on that class and not inherited.
     */
    private static Object readField(Object baseDexClassLoaderObject, String field) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        Field localField = baseDexClassLoaderObject.getClass().getDeclaredField(field);
        localField.setAccessible(true);
        return localField.get(baseDexClassLoaderObject);
    }

    /**
     * Returns false instead of throwing when the loader class is missing, when the file or its
     * parent directory is absent, or when injection fails. filePath names a file, and only its
     * parent directory is injected.
     */
    public static boolean setNativeLibraryDirectories(ClassLoader classLoader, String filePath) {
        if (!SupportUpdate()) {
            return false;
        }

        File patch = new File(filePath);
        if (patch.exists()){
            File patch_parent = patch.getParentFile();
            if (!patch_parent.exists()){
                return false;
            }

            try{
                injectSoAtFirst(classLoader,patch_parent.getAbsolutePath());
                return true;
            }catch (Exception e){
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Replaces the field's value on o. As with readField, the field must be declared on o's own
     * runtime class.
     */
    public static void writeField(Object o, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = o.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(o, value);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    public static String TAG = "DexHelper";

    /**
     * When false, LogInfo drops every message.
     */
    public static boolean ShowLog = true;

}
