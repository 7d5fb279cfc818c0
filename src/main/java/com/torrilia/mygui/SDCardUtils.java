/*
 * Static helpers for storage: size in GB, mount state and a list of writable storage roots.
 * getExtSDCardPaths builds that list from the primary external directory and the output of the
 * system "mount" command. getExternalPath and getInternalPath choose entries from it by index.
 */
package com.torrilia.mygui;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SDCardUtils {

    /**
     * Bytes per MB and per GB; 1024 cubed still fits in an int.
     */
    private static final int MB_2_BYTE  =  1024 *  1024;
    private static final int GB_2_BYTE  =  1024 *  1024 * 1024;

    /**
     * Get total size of the storage at the given path, in GB
     * @param  path    Path on the storage
     * @return  double
     */
    public static double getStorageSize(String path) {
        System.out.println("path: "+path);
        StatFs fs = new StatFs(path);
        long count = fs.getBlockCount();
        long size = fs.getBlockSize();
        return (double) count * size / getGUnit();
    }

    /**
     * SDCard is exist or not
     * @return  boolean
     */
    public static boolean isAvailable() {
        String status = Environment.getExternalStorageState();
        // Read-only media counts as available here, while isWritable accepts only MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(status)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
    }

    /**
     *
     * @Title: isWritable
     * @Description: (SD卡是否可写)
     * @return boolean 返回类型
     */
    public static boolean isWritable() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public static boolean externalSDCardExist(){
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The primary external directory comes first, and only if it is mounted, exists, is a
     * directory and is writable. Mount lines follow, in the command's output order. An IOException
     * is printed and whatever was already collected is returned.
     */
    public static List<String> getExtSDCardPaths()  {
        List<String> paths = new ArrayList<String>();
        String extFileStatus = Environment.getExternalStorageState();
        File extFile = Environment.getExternalStorageDirectory();
        if (extFileStatus.equals(Environment.MEDIA_MOUNTED) && extFile.exists()
                && extFile.isDirectory() && extFile.canWrite()){
            paths.add(extFile.getAbsolutePath());
        }
        try {
            // 运行mount命令，获取命令的输出，得到系统中挂载的所有目录
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                // 将常见的linux分区过滤掉
                if (line.contains("fat") || line.contains("fuse") || line.contains("storage")){
                    if (line.contains("secure")) continue;
                    if (line.contains("asec")) continue;
                    if (line.contains("firmware")) continue;
                    if (line.contains("shell")) continue;
                    if (line.contains("obb")) continue;
                    if (line.contains("legacy")) continue;
                    if (line.contains("data")) continue;
                    // The second space-separated field is read as the mount point. It must contain
                    // "/" and neither "data" nor "Data".
                    String values[] = line.split(" ");
                    if (values != null && 1 < values.length && values[1].contains("/")
                            && !values[1].contains("data") && !values[1].contains("Data")){
                        String path = values[1];
                        File file = new File(path);
                        //检查目录是否存在，是否为目录，是否可写，最后防止和内置存储的目录重名
                        if (file.exists() && file.isDirectory()  && file.canWrite()
                                && ! path.equals(extFile.getAbsolutePath()))
                        {
                            paths.add(path);
                        }

                    }
                }
            }
            br.close();
            proc.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return paths;
    }

    //返回多个sd卡，我这里要找的是外置卡 所以直接写了，内置卡就是paths.get(0)
    public static String getExternalPath(){
        List<String> paths = getExtSDCardPaths();
        if (paths!=null && paths.size()>1){
            return paths.get(1);
        }else {
            return null;
        }
    }
    public static String getInternalPath(){
        List<String> paths = getExtSDCardPaths();
        // Returns whatever is first. That is a mount-output path when the primary directory did
        // not qualify, and an empty list throws IndexOutOfBoundsException.
        return paths.get(0);
    }

    public static long getGUnit(){
        return GB_2_BYTE;
    }
    public static long getMUnit(){
        return MB_2_BYTE;
    }
}
