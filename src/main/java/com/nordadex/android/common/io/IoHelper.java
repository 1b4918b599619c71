/*
 * Joins files into one destination file, in array order. Each source's channel is copied into the
 * destination channel at a running offset, and sources that do not exist are skipped.
 */
package com.nordadex.android.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class IoHelper {
	public static void append(File[] src, File dst) throws IOException {
		if (dst.exists() && !dst.delete())
			throw new IOException("Failed to delete destination file: " + dst.getAbsolutePath());

		FileOutputStream os = new FileOutputStream(dst);
		FileChannel dstFileChannel = os.getChannel();
		try {
			long position = 0;
			for (File file : src) {
				if (file.exists()) {
					FileInputStream is = new FileInputStream(file);
					FileChannel srcFileChannel = is.getChannel();
					try {
						long size = srcFileChannel.size();
						dstFileChannel.transferFrom(srcFileChannel, position, size);
						// Moving the offset forward by this file's size makes the next source
						// start right after it.
						position += size;
					} finally {
						srcFileChannel.close();
					}
				}
			}
		} finally {
			dstFileChannel.close();
		}
	}
}
