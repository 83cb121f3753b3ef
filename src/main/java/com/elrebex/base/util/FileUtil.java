/*
 * Static helpers for the local file system: copying bytes between streams and paths, copying,
 * moving and deleting files and directory trees, size and name queries on path strings, reading
 * and writing text and Gson JSON, and turning a content Uri into a temporary file. Many methods
 * report failure by returning false, 0 or an empty string instead of throwing, while the directory
 * copy and move methods and from() let IOException out. copyDirectory recurses through itself and
 * places each file with moveFile, and moveDirectory removes the source tree through
 * deleteDirOrFile only after that copy succeeds. from() chains getFileName, splitFileName and
 * rename before the private copy loop fills the temporary file.
 */
package com.elrebex.base.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.elrebex.base.BaseApplication;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 文件相关工具类
 *
 */
public class FileUtil
{
    /**
     * Sentinel returned by InputStream.read at end of stream.
     */
    private static final int EOF = -1;
    /**
     * 4096-byte buffer size used by the private copy loop.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Private so the class is used only through its static methods.
     */
    private FileUtil()
    {
    }

    /**
     * Streams input into output in DEFAULT_BUFFER_SIZE chunks until read returns EOF, and returns
     * the total as a long so counts past 2 GB do not overflow; neither stream is closed here,
     * because the caller owns both.
     */
    private static long copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 以目标src目标复制到目标target路径
     *
     * @param src
     * @param target
     * @return
     * @throws IOException
     */
    public static boolean copyDirectory(String src, String target) throws IOException
    {
        // Copies with no filter, so every file and subdirectory is taken.
        return copyDirectory(src, target, null);
    }

    /**
     * Copies srcFile into desFile byte for byte, creating or truncating desFile. Returns false on
     * any IOException, including a missing source; errors while closing are only printed and do
     * not change the result.
     */
    public static boolean copyFile(String srcFile, String desFile)
    {
        FileInputStream from = null;
        FileOutputStream to = null;
        try
        {
            from = new FileInputStream(srcFile);
            to = new FileOutputStream(desFile);

            byte bt[] = new byte[8192];

            int c;

            while ((c = from.read(bt)) != -1)
            {
                to.write(bt, 0, c);
            }

            return true;
        } catch (IOException e)
        {
            return false;
        } finally
        {
            if (from != null)
            {
                try
                {
                    from.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (to != null)
            {
                try
                {
                    to.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除文件夹中的所有文件
     *
     * @param path
     * @return boolean
     */
    public static boolean deleteAllFilesInDir(String path)
    {
        // Returns false when path does not exist, is not a directory, or cannot be listed;
        // otherwise it returns true even if some deletes failed. Only plain files directly inside
        // the directory are removed, so subdirectories and their contents remain.
        boolean is = false;

        File dic = new File(path);
        if (!dic.exists())
        {
            return is;
        }

        if (dic.isDirectory())
        {
            if (null != dic.list())
            {
                File[] subFiles = dic.listFiles();
                // delete all files under the directory
                for (File f : subFiles)
                {
                    if (f.isFile())
                    {
                        f.delete();
                    }
                }

            } else
            {
                return is;
            }

            return true;
        }

        return is;
    }

    /**
     * 删除文件或目录
     *
     * @param path
     * @return boolean
     */
    public static boolean deleteDirOrFile(String path)
    {
        // An empty path, or a path that is already gone, counts as success, so repeated calls stay
        // true.
        if (TextUtils.isEmpty(path))
        {
            return true;
        }
        File fileOrDir = new File(path);
        if (!fileOrDir.exists())
        {
            return true;
        }
        if (fileOrDir.isFile())
        {
            return fileOrDir.delete();
        } else if (fileOrDir.isDirectory())
        {
            boolean isSucc = true;
            if (null != fileOrDir.list())
            {
                File[] subFiles = fileOrDir.listFiles();
                if (subFiles != null)
                {
                    for (File file : subFiles)
                    {
                        // Children are deleted depth first and their results ANDed, so one failure
                        // makes the whole call false while the loop still tries every other child.
                        isSucc &= deleteDirOrFile(file.getAbsolutePath());
                    }
                }
                // Non-short-circuit & means deleting the directory itself is still attempted after
                // a child failed; that delete only succeeds once the directory is empty.
                return isSucc & fileOrDir.delete();
            } else
            {
                // list() returns null when the directory cannot be read, and that is reported as
                // failure.
                return false;
            }
        }
        // Paths that exist but are neither a file nor a directory return false.
        return false;
    }

    /**
     * Check whether the file is exists or not.
     *
     * @return boolean
     */
    public static boolean fileIsExists(String strFile)
    {
        // Null, empty and whitespace-only paths are rejected before touching the file system; any
        // exception from the check is reported as not existing.
        if ((strFile == null) || (strFile.trim().length() <= 0))
        {
            return false;
        }
        boolean flag = true;
        try
        {
            File f = new File(strFile);
            if (!f.exists())
            {
                flag = false;
            }
        } catch (Exception e)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * 格式化文件大小,保留两位小数
     *
     * @param bytes
     * @return
     */
    public static String formatFileSize(long bytes)
    {
        // Zero and negative sizes both print as 0B.
        if (bytes <= 0)
        {
            return "0B";
        }

        // The pattern #.00 always shows two decimals, and units are powers of 1024: 1536 bytes
        // gives 1536/1024 = 1.5, printed as 1.50KB, and 1073741824 bytes gives 1.00GB. The decimal
        // separator follows the default locale.
        NumberFormat df = new DecimalFormat("#.00");
        if (bytes < 1024)
        {
            return df.format((double) bytes) + "B";
        } else if (bytes < 1048576)
        {
            return df.format((double) bytes / 1024) + "KB";
        } else if (bytes < 1073741824)
        {
            return df.format((double) bytes / 1048576) + "MB";
        } else
        {
            return df.format((double) bytes / 1073741824) + "GB";
        }
    }

    /*
     * 从URI中获取借用临时文件创建文件流
     */
    public static File from(Context context, Uri uri) throws IOException
    {
        // Opens the content stream first, then names the temp file after the Uri's display name so
        // callers see the original name and extension.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        String fileName = getFileName(context, uri);
        String[] splitName = splitFileName(fileName);
        // File.createTempFile needs a prefix of at least three characters, so short names are
        // padded; for example .bashrc splits into an empty name and the suffix .bashrc, giving the
        // prefix ___.
        String prefix = splitName[0].length() < 3 ? splitName[0] + "___" : splitName[0];
        File tempFile = File.createTempFile(prefix, splitName[1]);
        // createTempFile adds generated characters to the name, so the file is renamed to the
        // exact display name afterwards.
        tempFile = rename(tempFile, fileName);
        // Marked for deletion when the JVM exits normally.
        tempFile.deleteOnExit();
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        try
        {
            // When openInputStream returns null the temp file stays empty; both streams are closed
            // even when copying throws.
            if (inputStream != null)
            {
                try
                {
                    copy(inputStream, out);
                } finally
                {
                    inputStream.close();
                }
            }
        } finally
        {
            if (out != null)
            {
                out.close();
            }
        }
        return tempFile;
    }

    /*
     * 从URI中获取文件名
     */
    private static String getFileName(Context context, Uri uri)
    {
        // For content Uris the resolver is asked for the display name column, and only the text
        // after the last separator is kept; query errors are printed and the code falls through to
        // the path.
        String result = null;
        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (result != null)
                    {
                        int nameCut = result.lastIndexOf(File.separator);
                        if (nameCut != -1)
                        {
                            result = result.substring(nameCut + 1);
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        // Fallback for other schemes or a missing display name is the last segment of the Uri
        // path, e.g. /storage/docs/a.pdf gives a.pdf.
        if (result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf(File.separator);
            if (cut != -1)
            {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Returns the text after the last separator, e.g. /sdcard/a.txt gives a.txt; a path with no
     * separator, such as a.txt, returns an empty string, as do null and empty paths.
     */
    public static String getFileNameWithSuffix(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return "";
        }

        int index = path.lastIndexOf(File.separator);
        if (index != -1)
        {
            String fileName = path.substring(index + 1);
            return fileName;
        }

        return "";
    }

    /**
     * Builds the authority from the package name plus one of two fixed suffixes, chosen by
     * BaseApplication.isOverseasVersion.
     */
    public static String getFileProviderAuthority(Context context)
    {
        String fileProviderAuthority = null;
        // 相册
        if (BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            fileProviderAuthority = context.getApplicationInfo().packageName + ".provider.PhotoOverseasFileProvider";
        } else
        {
            fileProviderAuthority = context.getApplicationInfo().packageName + ".provider.PhotoFileProvider";
        }
        return fileProviderAuthority;
    }

    /**
     * Returns the directory part including the trailing separator, e.g. /a/b/c.txt gives /a/b/;
     * null, empty or separator-free paths give an empty string.
     */
    public static String getFileRootPath(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return "";
        }
        String separator = File.separator;
        int separatorIndex = path.lastIndexOf(separator);
        if (separatorIndex != -1)
        {
            String rootPath = path.substring(0, separatorIndex) + separator;
            return rootPath;
        }
        return "";
    }

    /**
     * 获取文件大小
     *
     * @return 文件大小
     */
    public static long getFileSize(String path)
    {
        FileChannel fc = null;
        try
        {
            // The size is read through the file's channel; a missing path, a directory and any IO
            // error all return 0, so 0 cannot tell an empty file from a failure.
            long fileSize = 0;
            File f = new File(path);
            if (f.exists() && f.isFile())
            {
                FileInputStream fis = new FileInputStream(f);
                fc = fis.getChannel();
                fileSize = fc.size();
            } else
            {
                Log.e("FileUtil", "file doesn't exist or is not a file");
            }
            return fileSize;
        } catch (FileNotFoundException e)
        {
            Log.e("FileUtil", e.getMessage());
        } catch (IOException e)
        {
            Log.e("FileUtil", e.getMessage());
        } finally
        {
            if (null != fc)
            {
                try
                {
                    fc.close();
                } catch (IOException e)
                {
                    Log.e("FileUtil", e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件路径
     * @return
     */
    public static boolean isFileExist(String filePath)
    {
        // Unlike fileIsExists, TextUtils.isEmpty does not trim, so a whitespace-only path goes on
        // to the File check.
        if (TextUtils.isEmpty(filePath))
        {
            return false;
        }

        boolean flag = true;
        try
        {
            File f = new File(filePath);
            if (!f.exists())
            {
                flag = false;
            }
        } catch (Exception e)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Deletes src only after copyDirectory reports success; a failed copy leaves the source
     * untouched and returns false, while IOException from the copy propagates.
     */
    public static boolean moveDirectory(String src, String target) throws IOException
    {
        if (copyDirectory(src, target))
        {
            return FileUtil.deleteDirOrFile(src);
        }
        return false;
    }

    /**
     * desFile is treated as a directory: it is created with mkdir, which makes one level only, and
     * the source's file name is appended to it.
     */
    public static void moveFile(String srcFile, String desFile) throws IOException
    {
        File fc = new File(desFile);
        if (!fc.exists())
        {
            fc.mkdir();
        }
        fc = new File(srcFile);
        String fileName = fc.getName();

        // Joined with a literal slash; the bytes are then copied into that path, overwriting any
        // existing file, and srcFile itself is left as is.
        desFile = desFile + "/" + fileName;
        InputStream inStream = new FileInputStream(srcFile);
        try
        {
            OutputStream outStream = new FileOutputStream(desFile);
            try
            {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0)
                {
                    outStream.write(buffer, 0, length);
                }
            } finally
            {
                outStream.close();
            }
        } finally
        {
            inStream.close();
        }
    }

    /**
     * 读取本地文档文件到 String
     *
     * @return 返回读取文件内容
     */
    public static String readStringFromFile(File file)
    {
        // Reads with the platform default charset and appends \n after every line, so non-empty
        // text always ends with a newline and CRLF endings become LF; on an error the text read so
        // far is returned, which may be empty.
        StringBuilder sb = new StringBuilder();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = in.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private static File rename(File file, String newName)
    {
        // Names that are empty, contain a separator, or are . or .. return the original file, so
        // the new file always stays in the same parent directory.
        if (TextUtils.isEmpty(newName) || newName.contains(File.separator)
                || ".".equals(newName) || "..".equals(newName))
        {
            return file;
        }
        File newFile = new File(file.getParent(), newName);
        if (!newFile.equals(file))
        {
            // An existing file with the target name is deleted first so renameTo can take its
            // place.
            if (newFile.exists() && newFile.delete())
            {
                Log.d("FileUtil", "Delete old " + newName + " file");
            }
            if (file.renameTo(newFile))
            {
                Log.d("FileUtil", "Rename file to " + newName);
            }
        }
        return newFile;
    }

    // 递归方式删除目录中的文件
    public static void rmTree(File f)
    {
        // Recurses into directories and deletes every plain file below f; the directories
        // themselves, f included, are left in place.
        if (f.isDirectory())
        {
            File[] fList = f.listFiles();
            if (fList != null)
            {
                for (File e : fList)
                {
                    rmTree(e);
                }
            }
        } else
        {
            f.delete();
        }
    }

    public static boolean saveObjectToJsonFile(Object clazz, String fileName)
    {
        // Same as the three-argument overload with no exclusion strategy.
        return saveObjectToJsonFile(clazz, fileName, null);
    }

    private static String[] splitFileName(String fileName)
    {
        // Split filename to prefix and suffix (extension)
        String name = fileName;
        String extension = "";
        // Splits at the last dot and keeps the dot in the extension: photo.jpg gives photo and
        // .jpg, archive.tar.gz gives archive.tar and .gz, and a name with no dot gives the whole
        // name and an empty extension.
        int dot = fileName.lastIndexOf(".");
        if (dot != -1)
        {
            name = fileName.substring(0, dot);
            extension = fileName.substring(dot);
        }
        return new String[]{name, extension};
    }

    public static boolean writeStringToFile(String content, String path)
    {
        // Empty content counts as failure, so no file is created or truncated for it.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(path))
        {
            return false;
        }
        return writeStringToFile(content, new File(path));
    }

    public static boolean copyDirectory(String src, String target, FileFilter filter) throws IOException
    {
        // Returns false for an empty src, a src that is not an existing directory, or a target
        // that cannot be created.
        if (TextUtils.isEmpty(src))
        {
            return false;
        }

        File srcDir = new File(src);
        if (!srcDir.exists() || !srcDir.isDirectory())
        {
            return false;
        }
        File targetFile = new File(target);
        if (!targetFile.exists())
        {
            boolean mkSource = targetFile.mkdirs();
            if (!mkSource)
            {
                return false;
            }
        }

        File[] listFiles = srcDir.listFiles();
        // The filter sees both files and directories; a rejected directory is skipped along with
        // everything below it.
        for (File file : listFiles)
        {
            boolean accept = true;
            if (filter != null)
            {
                accept = filter.accept(file);
            }
            if (!accept)
            {
                continue;
            }

            if (file.isFile())
            {
                // Files are placed in the target directory through moveFile, which keeps the file
                // name; its IOException propagates out of this method.
                FileUtil.moveFile(file.getAbsolutePath(), targetFile.getAbsolutePath());
            } else if (file.isDirectory())
            {
                // Subdirectories recurse into target/name with the same filter; the first failure
                // returns false and leaves what was already copied in place.
                if (!FileUtil.copyDirectory(file.getAbsolutePath(), targetFile.getAbsolutePath() + File.separator + file.getName(), filter))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean saveObjectToJsonFile(Object object, String fileName, ExclusionStrategy eStrategy)
    {
        FileOutputStream fos = null;
        try
        {
            // The file is opened, and so truncated, before serialization, so a Gson failure leaves
            // it empty and returns false.
            fos = new FileOutputStream(fileName);
            GsonBuilder gsonBuilder = new GsonBuilder();
            if (eStrategy != null)
            {
                gsonBuilder.setExclusionStrategies(eStrategy);
            }
            // HTML escaping is off so characters such as < > & = and ' are written literally
            // rather than as unicode escapes; the JSON bytes use the platform default charset.
            Gson gson = gsonBuilder.disableHtmlEscaping().create();
            String json = gson.toJson(object);
            fos.write(json.getBytes());
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (null != fos)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean writeStringToFile(String content, File desFile)
    {
        if (TextUtils.isEmpty(content) || desFile == null)
        {
            return false;
        }

        FileOutputStream fos = null;
        try
        {
            // Overwrites desFile with the content encoded in the platform default charset; a close
            // failure after a successful write still returns true.
            fos = new FileOutputStream(desFile);
            fos.write(content.getBytes());
            fos.flush();
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            if (null != fos)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
