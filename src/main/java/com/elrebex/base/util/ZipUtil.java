/*
 * Creates and extracts ZIP archives with java.util.zip. zip and zipDirectoryContent delete any
 * existing target, open a CRC32-checked ZipOutputStream and hand source paths to compress.
 * compress recurses through compressDirectory, and compressFile writes each file's bytes under an
 * entry name built from the accumulated directory prefix. The unZipFile overloads read entries in
 * order and skip any whose resolved path would fall outside the target folder. They write files
 * and create directories beneath that folder, and report the accepted entry names through an
 * optional list. The path-based overload turns an IOException into a false result.
 */
package com.elrebex.base.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类
 */
public class ZipUtil
{
    /**
     * 131072 bytes, used as the copy buffer in both directions and as the buffer size of the input
     * stream when unzipping.
     */
    private final static int BUFFER = 1024 * 128;

    /**
     * 压缩文件
     *
     * @param file      要压缩的文件
     * @param zos       压缩输出流
     * @param dir       压缩前文件夹名
     * @throws IOException
     */
    private static void compress(File file, ZipOutputStream zos, String dir) throws IOException
    {
        /* 判断是目录还是文件 */
        if (file.isDirectory())
        {
            //递归压缩一个目录内部的文件（子目录、文件）
            compressDirectory(file, zos, dir);
        }
        else
        {
            // dir is the entry prefix built so far, either empty or ending in "/".
            compressFile(file, zos, dir);
        }
    }

    /**
     * 压缩一个目录
     */
    private static void compressDirectory(File dir, ZipOutputStream zos, String baseDir) throws IOException
    {
        // A missing directory adds no entries.
        if (!dir.exists())
        {
            return;
        }

        File[] files = dir.listFiles();
        // Each child gets the prefix baseDir + this directory's name + "/": zip on /data/a
        // containing b/c.txt calls compressDirectory(a, "") and then compressDirectory(b, "a/"),
        // producing the entry a/b/c.txt.
        for (int i = 0; i < files.length; i++)
        {
            /* 递归压缩 */
            compress(files[i], zos, baseDir + dir.getName() + "/");
        }
    }

    /**
     * 压缩一个文件
     */
    private static void compressFile(File file, ZipOutputStream zos, String dir) throws IOException
    {
        if (!file.exists())
        {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        // Only files get entries, so an empty directory leaves nothing in the archive.
        ZipEntry entry = new ZipEntry(dir + file.getName());
        // putNextEntry closes any entry still open, so no explicit closeEntry is needed between
        // files.
        zos.putNextEntry(entry);
        int count;
        byte data[] = new byte[BUFFER];
        while ((count = bis.read(data, 0, BUFFER)) != -1)
        {
            zos.write(data, 0, count);
        }
        bis.close();
    }

    /**
     * 解压文件
     *
     * @param zipFilePath   待解压文件路径
     * @param targetDirPath 解压目标文件夹
     */
    public static boolean unZipFile(String zipFilePath, String targetDirPath)
    {
        // Passing null means the extracted names are not collected.
        return unZipFile(zipFilePath, targetDirPath, null);
    }

    /**
     * 压缩
     */
    public static void zip(String srcPath, String fileZip, boolean coefficient) throws IOException
    {
        File file = new File(srcPath);
        if(!file.exists())
        {
            // A missing source returns without creating or deleting the target.
            return;
        }
        File zipFile = new File(fileZip);
        if (zipFile.exists())
        {
            FileUtil.deleteDirOrFile(zipFile.getAbsolutePath());
        }
        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
        CheckedOutputStream cos = new CheckedOutputStream(fileOutputStream, new CRC32());
        ZipOutputStream zos = new ZipOutputStream(cos);
        // Level 9 is the Deflater's best compression; without it, the stream keeps its default
        // level.
        if (coefficient)// 设置压缩比
            zos.setLevel(9);
        // An empty prefix makes the source's own name the top-level entry, for example a/b/c.txt
        // for /data/a.
        String baseDir = "";
        compress(file, zos, baseDir);
        // Closing the stream finishes the archive by writing its central directory; without it,
        // the file would not be a readable ZIP.
        zos.close();
    }

    /**
     * 压缩一个目录的内容
     */
    public static void zipDirectoryContent(String srcPath, String targetZipPath, boolean coefficient) throws IOException
    {
        File file = new File(srcPath);
        if(!file.exists())
        {
            return;
        }

        File zipFile = new File(targetZipPath);
        if (zipFile.exists())
        {
            FileUtil.deleteDirOrFile(zipFile.getAbsolutePath());
        }
        zipFile.createNewFile();

        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
        CheckedOutputStream cos = new CheckedOutputStream(fileOutputStream, new CRC32());
        ZipOutputStream zos = new ZipOutputStream(cos);
        if (coefficient)// 设置压缩比
        {
            zos.setLevel(9);
        }

        // A directory's children are compressed with an empty prefix, so the folder itself does
        // not appear: /data/a containing b/c.txt yields b/c.txt, whereas a single file is stored
        // under its own name.
        if(file.isDirectory())
        {
            File[] directories = file.listFiles();
            for (File item : directories)
            {
                compress(item, zos, "");
            }
        }
        else
        {
            compress(file, zos, "");
        }

        zos.flush();
        zos.close();
    }

    /**
     * 解压文件
     *
     * @param is    待解压文件的输入流
     * @param descPath 解压目标文件夹
     * @param fileList 解压后的文件名列表
     */
    public static void unZipFile(InputStream is, String descPath, List<String> fileList) throws IOException
    {
        CheckedInputStream checksum = new CheckedInputStream(is, new CRC32());
        BufferedInputStream bis = new BufferedInputStream(checksum, BUFFER);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry zipEntry = zis.getNextEntry();
        File file = null;
        List<String> entryNameList = new ArrayList<String>();
        // Entry paths are formed by plain concatenation, so descPath needs a trailing separator.
        // With "/out/", the entry x.txt resolves to /out/x.txt and passes; with "/out", it
        // resolves to /outx.txt, fails the prefix check below and is skipped.
        String descCanonicalPath = new File(descPath).getCanonicalPath();
        while (zipEntry != null)
        {
            // An entry such as ../evil under "/out/" resolves to /evil, which lacks the "/out/"
            // prefix, so it is skipped without being written or listed.
            String name = zipEntry.getName();
            /* 跳过解压后会落在目标文件夹之外的条目 */
            if (!new File(descPath + name).getCanonicalPath().startsWith(descCanonicalPath + File.separator))
            {
                zipEntry = zis.getNextEntry();
                continue;
            }
            // Names are recorded in archive order for accepted entries only, directories included.
            entryNameList.add(name);
            if (!zipEntry.isDirectory())
            {
                file = new File(descPath + name);
                // An existing file is deleted and recreated, so extraction overwrites earlier
                // contents.
                if (file.exists())
                {
                    file.delete();
                }
                // Parent folders are created here because an archive may list files without
                // separate directory entries.
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                int count;
                byte data[] = new byte[BUFFER];
                // The read returns -1 at the end of the current entry, so this loop copies exactly
                // one entry.
                while ((count = zis.read(data, 0, BUFFER)) != -1)
                {
                    fos.write(data, 0, count);
                }
                fos.close();
            }
            else
            {
                file = new File(descPath + name);
                file.mkdirs();
            }
            zipEntry = zis.getNextEntry();
        }
        // Closing the ZipInputStream also closes the wrapped streams down to the caller's stream.
        zis.close();
        /* 填入文件名 */
        if (fileList != null)
        {
            // The list is filled only after every entry has been processed, so nothing is added if
            // an exception stops extraction.
            fileList.addAll(entryNameList);
        }
    }

    /**
     * 解压文件
     *
     * @param filePath 待解压文件路径
     * @param descPath 解压目标文件夹
     * @param fileList 解压后的文件名列表
     */
    public static boolean unZipFile(String filePath, String descPath, List<String> fileList)
    {
        try
        {
            File zipFile = new File(filePath);
            // The FileInputStream is closed by the call above when extraction completes.
            unZipFile(new FileInputStream(zipFile), descPath, fileList);
        }
        catch (IOException e)
        {
            // Files written before the failure stay on disk even though false is returned.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
