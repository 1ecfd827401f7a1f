/*
 * Helpers for files on external storage: deleting a path, and fetching a URL or a local file into
 * a folder there.
 */
package com.zennonex.common.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil
{
	public static void del(String path) throws IOException
	{
		File f = new File(path);
		// A missing file is not an error; only a failed delete of an existing one throws.
		if (f.exists() && !f.delete())
		{
			throw new IOException("cannot delete " + path);
		}
	}

	/** 下载url（或复制本地文件）到SD卡目录dir下的fileName，成功返回true */
	public static boolean downFile(String url, String dir, String fileName)
	{
		HttpURLConnection conn = null;
		try
		{
			File folder = new File(getSDPath() + dir);
			// The folder is made before the fetch is tried, so it remains even when the fetch
			// fails.
			folder.mkdirs();
			InputStream in;
			// Text without a scheme separator is read as a local path instead of a URL.
			if (!url.contains("://"))
			{
				in = new FileInputStream(url);
			} else
			{
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// Any status other than 200 returns false before the target file is created.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return false;
				}
				in = conn.getInputStream();
			}
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(new File(folder, fileName));
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			} finally
			{
				if (out != null)
				{
					out.close();
				}
				in.close();
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	public static String getSDPath()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
