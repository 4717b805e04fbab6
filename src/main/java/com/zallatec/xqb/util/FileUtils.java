/*
 * Thin file helpers that catch every exception and print its message. Read failures come back as
 * null, writeBytes reports failure as false, and writeText reports nothing. readText and writeText
 * convert between strings and bytes in a charset the caller names, then delegate to readBytes and
 * writeBytes.
 */
package com.zallatec.xqb.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

	public FileUtils() { 

	}

	//读文本文件 
	public static String readText(String path,String enc) {
		String text = null;
		byte[] buffer = readBytes(path);
		try {
			// When readBytes has returned null, this line throws and the catch leaves text null.
			text = new String(buffer,enc);
		} catch (Exception e) {
            System.out.println(e.getMessage());
		}
		return text; 
	} 
	
	//保存文本文件 
	public static void writeText(String path,String text,String enc) {
		try {
			byte[] bytes = text.getBytes(enc);
			writeBytes(path,bytes);
		} catch (Exception e) {
            System.out.println(e.getMessage());
		}
	}

	public static boolean writeBytes(String path,byte[] bytes) {
        boolean result = true;
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(path);
			stream.write(bytes);
			stream.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
            result = false;
		} 
        return result;
	}

	public static String ensureFile(String fileString){
		File file = new File(fileString);
		// When the parent directory is missing, this call makes only the directories; the empty
		// file is created only when the parent already exists.
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		} else if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
	            System.out.println(e.getMessage());
			}
		}
		return fileString;
	}
	 
	//读字节数组
	public static byte[] readBytes(String path){
		byte[] result = null;
		FileInputStream stream;
		try {
			stream = new FileInputStream(path);
			// The buffer is sized from available(), which for a freshly opened file stream is its
			// remaining length, and is filled with a single read.
			result = new byte[stream.available()];
			stream.read(result);
			stream.close();
		} catch (Exception e) {
            System.out.println(e.getMessage());
            result = null;
		} 
		return result;
	}

    public  String externalPath(String fileName){
        return ensureFile(Environment.getExternalStorageDirectory().getPath()+"/"+fileName);
    }
}
