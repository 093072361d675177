/*
 * Static file helpers: path and name parsing, size text, icons, folder listings, deletion, and
 * writing a downloaded stream to disk. A plain download goes through writeStreamToFile, which
 * appends to whatever is already at the path, reports progress through UpdateProgress, then
 * renames the file. An encrypted download goes through writeEncryptStreamToFile, which reads a
 * header from one DataInputStream in a fixed order: 8-byte magic, length-prefixed suffix, a 4-byte
 * ACL length and the ACL text, then an 8-byte content length. Each header reader consumes bytes,
 * so they must run in exactly that order. Both writers depend on rename, which refuses a new name
 * that leaves the original parent directory.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.SocketException;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.AclEntity;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.RSA.AESHelper;
import net.dorrovel.ddl.android.utils.RSA.Base64Helper;
import net.dorrovel.ddl.android.utils.RSA.RSAHelper;

public class FileUtils {
	/**
	 * Lowercase, dot-prefixed suffixes, so they match fileFilter, which lowercases the path before
	 * calling endsWith.
	 */
	public static final String [] IMAGE_TYPE= {".jpg", ".jpeg", ".png", ".gif"};
	public static final String [] FILE_TYPE= {".txt", ".xls", ".xlsx", ".ppt", ".pptx", ".doc", ".docx", ".pdf", ".zip", ".rar"};
	/**
	 * 重命名文件或文件夹
	 * @param filePath
	 * @param newName
	 * @return
	 */
	public static final boolean rename(String filePath,String newName){
		boolean isRenamed = false;
		if(filePath!=null && newName!=null){
			// A path with no "/" gives -1 here, and substring(0, -1) then throws
			// StringIndexOutOfBoundsException.
			int index = filePath.lastIndexOf("/");
			String parentPath = filePath.substring(0, index);
			File descFile = new File(parentPath, newName);
			File srcFile = new File(filePath);
			// Keeps the target inside the source's folder, so a name such as "../x" resolves
			// outside and leaves isRenamed false.
			if(isInsideDir(new File(parentPath), descFile)){
				isRenamed =  srcFile.renameTo(descFile);
			}
			// A file that was not renamed keeps its data.
			if(isRenamed)
				srcFile.delete();
		}
		return isRenamed;
	}
	/**
	 * Compares canonical paths so "..", "." and links are resolved first. A separator is appended
	 * to the base so a sibling sharing a prefix does not match: base "/sd/dl" gives prefix
	 * "/sd/dl/", and "/sd/dl2/x" is rejected. Failing to resolve either path returns false.
	 */
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 删除文件
	 * @param file
	 * @return
	 */
	public static final boolean deleteFile(String file){
		File mFile = new File(file);
		return deleteFile(mFile);
	}
	/**
	 * 删除整个文件夹
	 * @param file
	 */
	public static final void deleteDir(File file){
		if(file!=null && file.exists()){
			// Depth-first: children are removed before their directory, because File.delete only
			// removes an empty directory.
			if(file.isDirectory()){
				File [] files = file.listFiles();
				for(File f:files){
					deleteDir(f);
				}
			}
			file.delete();
		}
	}
	/**
	 * 删除文件或空文件夹
	 * @param file
	 * @return
	 */
	public static final boolean deleteFile(File file){
		// Returns false for a missing path, and also for a non-empty directory because delete
		// fails on it.
		if(file.exists()){
			return file.delete();
		}
		return false;
	}
	/**
	 * 文件过滤器
	 * @param filePath
	 * @param filter
	 * @return
	 */
	public static boolean fileFilter(String filePath,String... filter){
		// Only the path is lowercased, so every filter must already be lowercase to match. With no
		// filters the result is false.
		if(filePath!=null && !"".equals(filePath)){
			String path = filePath.toLowerCase();
			for(String type:filter){
				if(path.endsWith(type)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Prefix version of fileFilter with the same rules: lowercase filters only, and false for a
	 * null or empty path.
	 */
	public static boolean fileStartFilter(String filePath,String... filter){
		if(filePath!=null && !"".equals(filePath)){
			String path = filePath.toLowerCase();
			for(String type:filter){
				if(path.startsWith(type)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 
	 * 通过文件大小换算
	 * @param fileSize
	 *            文件大小
	 * @return String 文件大小
	 */
	public static String getFileSize(double fileSize) {

		NumberFormat df = NumberFormat.getInstance();
		df.setGroupingUsed(false);
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(1);
		String strFileSize = "0KB";
		// fileSize is in bytes. Sizes above 900 KB switch to MB early: 950 × 1024 bytes gives 950
		// KB, which becomes 0.927 MB and prints "0.9MB". 2,000,000 bytes gives 1953.1 KB, then
		// 1.907 MB, which prints "1.9MB". At 1024 GB or more no branch assigns, so "0KB" is
		// returned. The decimal separator follows the default locale.
		double result = fileSize / (1024);
		if (result < 1024) {
			if (result > 900) {
				result = result / 1024;
				strFileSize = df.format(result) + "MB";
			} else {
				strFileSize = df.format(result) + "KB";
			}

		} else {// MB级别以上，保留一位小数
			result = result / 1024;
			if (result < 1024) {

				strFileSize = df.format(result) + "MB";
			} else {

				result = result / 1024;
				if (result < 1024) {
					strFileSize = df.format(result) + "GB";
				}
			}
		}
		return strFileSize;
	}
	/**
	 * 通过文件路径获取文件名
	 * @param filePath
	 * @return
	 */
	public static String getFileName(String filePath) {
		String fileName = null;
		if (filePath != null && !"".equals(filePath)) {
			// With no "/", lastIndexOf gives -1, so the whole string is returned. A null or empty
			// path returns null.
			fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		}
		return fileName;
	}
	/**
	 * 通过文件名获取文件扩展名
	 * @param fileName
	 * @return
	 */
	public static String getFileExtension(String fileName) {
		String fileExtension = null;
		if (fileName != null && !"".equals(fileName) && fileName.contains(".")) {
			// Keeps the dot and lowercases, so "a.tar.GZ" gives ".gz". A name without a dot
			// returns null.
			fileExtension = fileName.substring(fileName.lastIndexOf("."));
			fileExtension = fileExtension.toLowerCase();
		}
		return fileExtension;
	}
	/**
	 * 移除文件扩展名
	 * @param fileName
	 * @return
	 */
	public static String removeExtension(String fileName){
		// Only a trailing extension is cut off; a name without one stays as it is.
		String extension = getFileExtension(fileName);
		// The extension comes back lowercased, so "photo.JPG" yields ".jpg", endsWith fails, and
		// the name is returned unchanged.
		if(extension == null || !fileName.endsWith(extension)){
			return fileName;
		}
		return fileName.substring(0, fileName.length() - extension.length());
	}
	/**
	 * 获取文件mimetype
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getFileMimeType(String fileName) {
		// A null fileName throws here. Without an extension the result falls through to the
		// wildcard type.
		String sExtension = getFileExtension(fileName.toLowerCase(Locale.CHINA));
		if(sExtension != null){
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// MimeTypeMap expects the extension without its leading dot, hence substring(1).
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(sExtension.substring(1));
			if(mimeType != null){
				return mimeType ;
			}
		}
		return "*/*";
	}
	/**
	 * 通过文件路径获取文件大小，单位是mb
	 * @param filePath
	 * @return
	 */
	public static long getFizeSize(String filePath){
		File file = new File(filePath);
		// Shifting right by 20 divides by 1,048,576 and rounds down, so any file under 1 MB, or a
		// missing file, gives 0.
		return file.length()>>20;
	}
	/**
	 * 通过文件路径获取intent
	 * @param filePath
	 * @param type
	 * @return
	 */
	public static Intent getIntentFile(String filePath,String type){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(filePath));  
		intent.setDataAndType(uri,type);
		return intent;
	}
	
	/**
	 * 更新上次更改时间
	 * @param filePath
	 */
	public static void updateLastModifyTime(String filePath){
		File file = new File(filePath);
		long time = System.currentTimeMillis();
		if(file.exists()){
			file.setLastModified(time);
		}
	}
	/**
	 * 获取相册列表内的图片地址
	 * @param bucketId
	 * @return
	 */
	public static ArrayList<String> readAlbumData(String bucketId){
		ArrayList<String> files = new ArrayList<String>();
		final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_MODIFIED };
		// Selects images in one bucket, newest modification first. Only the DATA column, the file
		// path, is collected.
		Cursor cursor = AppContext.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.BUCKET_ID+" = ?", new String[]{bucketId},
				MediaStore.Images.Media.DATE_MODIFIED+" desc");
		int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		while(cursor.moveToNext()){
			String photoPath = cursor.getString(photoPathIndex);
			files.add(photoPath);
		}
		cursor.close();
		return files;
		
	}
	/**
	 * 获取文件目录
	 * @param file
	 * @return 文件列表
	 */
	public static ArrayList<Map<String, Object>> getFileFolder(String file){
		File mFileFolder = new File(file);
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
		// A missing path returns null rather than an empty list.
		if(!mFileFolder.exists()){
			return null;
		}
		File [] files = mFileFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Names starting with "." are left out of the listing.
				if(filename.startsWith(".")){
					return false;
				}
				return true;
			}
		});
		// A path that is a regular file, or a folder that cannot be read, lists nothing.
		if(files == null){
			return null;
		}
		// Directories sort before files. Within each group, names are compared lowercased with the
		// default locale's Collator.
		Arrays.sort(files,new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if(lhs.isDirectory() && rhs.isFile()){
					return -1;
				}
				if(lhs.isFile() && rhs.isDirectory()){
					return 1;
				}
				Collator mCollator = Collator.getInstance(); 
				return mCollator.compare(lhs.getName().toLowerCase(Locale.CHINA),rhs.getName().toLowerCase(Locale.CHINA));
			}
		});
		for(File currentFile:files){
			Map<String, Object> map = new HashMap<String, Object>();
			String fileName = currentFile.getName();
			map.put("name", fileName);
			map.put("path", currentFile.getAbsolutePath());
			// "parent" holds the argument exactly as passed, while "path" is absolute.
			map.put("parent", file);
			map.put("isFolder", currentFile.isDirectory());
			int icon = currentFile.isDirectory() ?  R.drawable.d_bundle : getFileIcon(fileName);
			map.put("icon", icon);
			data.add(map);
		}
		return data;
	}
	
	/**
	 * Matches substrings of the lowercased extension and the first matching branch wins, so
	 * ".docx" gets the doc icon and ".xlsx" the xls icon. An unmatched or missing extension keeps
	 * the generic icon.
	 */
	public static int getFileIcon(String fileName){
		int resId = R.drawable.d_file;
		String type = getFileExtension(fileName);
		if(type!= null){
			if(type.contains("doc")){
				resId = R.drawable.d_doc;
			}else if(type.contains("ppt")){
				resId = R.drawable.d_ppt;
			}else if(type.contains("xls")){
				resId = R.drawable.d_xls;
			}else if(type.contains("pdf")){
				resId = R.drawable.d_pdf;
			}else if(type.contains("png") || type.contains("jpg") || type.contains("jpeg") || type.contains("bmp")){
				resId = R.drawable.d_img;
			}else if(type.contains("zip") || type.contains("rar")){
				resId = R.drawable.d_zip;
			}else if(type.contains("amr") || type.contains("mp3") || type.contains("mp4") || type.contains("rmvb")){
				resId = R.drawable.d_media;
			}
		}
		return resId; 
	}
	/**
	 * A bundle gets the bundle icon whatever its title. Otherwise the title's extension is tested
	 * in order, ending with html and txt, and the generic share icon is the default.
	 */
	public static int getShareIcon(Document doc){
		int resId = R.drawable.s_file;
		
		String type = null;
		if(doc.isBundle()){
			resId = R.drawable.s_bundle;
		}else{
		type = getFileExtension(doc.getTitle());
		if(type!= null){
			if(type.contains("doc") || type.contains("docx")){
				resId = R.drawable.s_doc;
			}else if(type.contains("ppt") || type.contains("pptx")){
				resId = R.drawable.s_ppt;
			}else if(type.contains("xls") || type.contains("xlsx")){
				resId = R.drawable.s_xls;
			}else if(type.contains("pdf")){
				resId = R.drawable.s_pdf;
			}else if(type.contains("png") || type.contains("jpg") || type.contains("jpeg") || type.contains("bmp")){
				resId = R.drawable.s_image;
			}else if(type.contains("zip") || type.contains("rar")){
				resId = R.drawable.s_zip;
			}else if(type.contains("amr") || type.contains("mp3") || type.contains("mp4") || type.contains("rmvb")){
				resId = R.drawable.s_media;
			}else if(type.contains("html") ){
				resId = R.drawable.s_html;
			}else if(type.contains("txt")){
				resId = R.drawable.s_txt;
			}
			
		}}
		return resId; 
	}
	
	/**
	 * The filter is applied only to the top-level listing; recursive calls pass null, so
	 * everything nested is counted. An unreadable directory adds 0.
	 */
	public static long getDirSize(File file,FilenameFilter filter) { 
	    if (file.isDirectory()) { 
	        File[] children = null; 
	        if(filter!=null){
	        	children = file.listFiles(filter); 
	        }else{
	        	children = file.listFiles();
	        }
	        if(children == null){
	        	return 0l;
	        }
	        int len = children.length; 
	        long size = 0l; 
	        for(int i=0;i<len;i++){ 
	            size += getDirSize(children[i],null); 
	        } 
	        return size; 
	    } else { 
	        return file.length(); 
	    } 
	} 
	/**
	 * Receives the running byte count of the target file, including any bytes it held before the
	 * write began.
	 */
	public static interface UpdateProgress{
		public void update(long current);
	}
	/**
	 * Appends to the file at path, so a partial earlier download is continued. When fileName is
	 * given, the file is renamed to it in the same folder afterwards. Returns true or throws; both
	 * streams are closed in the finally block, including the caller's input.
	 */
	public static final boolean writeStreamToFile(InputStream in, String path, String fileName, UpdateProgress up) throws IOException {
		RandomAccessFile fos = null;
        try {
        	 File file = null;
        	
        	try {
			 file = new File(path);
        	 fos = new RandomAccessFile(file,"rw");
        	 
		} catch (IOException e) {
			throw e;
		}
            try{
            	 // Seeking to the current length keeps existing bytes and writes after them.
            	 fos.seek(file.length());
	            byte[] buf = new byte[1024];
				int ch = -1;
				long current =  file.length();
				int sum=0;
				while ((ch = in.read(buf)) >= 0) {
					current = current + ch;
					sum++;
					fos.write(buf, 0, ch);
					// The callback fires once every 100 reads, up to about 100 KB with this 1 KB
					// buffer, which limits how often progress is delivered.
					if(sum == 100){
						sum = 0;
						if(up!=null){
							up.update(current);
						}
					}
				}
	            if(fileName!=null){
	            	// The result of rename is not checked, so the method still returns true if the
	            	// rename is refused.
	            	rename(path, fileName);
	            }
	            // Final callback so the last count is reported even when the read count was not a
	            // multiple of 100.
	            if(up!=null){
					up.update(current);
				}
            }  catch (SocketException e) {
    			throw e;
    		}
        } finally {
        	if(fos!=null){
	            try {
	            	fos.close();
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
        	}
        	if(in !=null){
	            try {
	                in.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
        	}
        	
        }
		return true;
	}
	public static final boolean writeEncryptStreamToFile(InputStream inputStream, String path, String fileName, UpdateProgress up) {
		
		File file = new File(path);
		try {
			// FileOutputStream truncates any existing file, unlike the append mode of
			// writeStreamToFile.
			FileOutputStream fos = new FileOutputStream(file);
			DataInputStream dis = new DataInputStream(inputStream);
			if(verifyMagicNumber(dis)){
				String suffix = readSuffix(dis);
				
				AclEntity acl = readAcls(dis);
				
				// No ACL entry matches this device certificate's DN, so there is no key to decrypt
				// with.
				if(acl == null){
					LogUtils.i("test", "加密后的内容  *********  开始解密  "+suffix);
					return false;
				}
				byte[] key = decryptKey(acl);
				
				byte[] iv = decryptIv(acl);
				
				long fileLength = readFileLength(dis);
				
				// The raw stream is passed on. DataInputStream adds no buffering, so it is already
				// positioned just past the header.
				boolean success = AESHelper.decryptFile(fos, inputStream, key, iv, fileLength, up);
				// An empty output counts as a failure even if decryption reported success.
				if(file.length() == 0){
					success = false;
				}
				if(success){
					FileUtils.rename(path, fileName);
				}else{
					FileUtils.deleteFile(file);
				}
				return success ;
			}
		} catch (Exception e) {
			FileUtils.deleteFile(file);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The ACL key is Base64 text; it is decoded, then RSA-decrypted with the certificate's private
	 * key. decryptIv does the same for the IV field.
	 */
	public static byte[] decryptKey(AclEntity acl) throws Exception{
		return RSAHelper.decryptData(Base64Helper.decode(acl.getKey()), AppContext.getCertificate().getPriKey());
	}
	public static byte[] decryptIv(AclEntity acl) throws Exception{
		return RSAHelper.decryptData(Base64Helper.decode(acl.getIV()), AppContext.getCertificate().getPriKey());
	}

	/**
	 * The 8 bytes are read little-endian through readUnsignedInt64 and compared as a lowercase hex
	 * string without leading zeros.
	 */
	public static boolean verifyMagicNumber(DataInputStream stream) throws IOException{
		byte[] magicByte = new byte[8];
		stream.read(magicByte);
		BigInteger bi  = readUnsignedInt64(magicByte);
		String magicNumber = Long.toHexString(bi.longValue());
		return "fc010203040507cf".equals(magicNumber);
	}
	/**
	 * 读取文件后缀
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static String readSuffix(DataInputStream stream) throws IOException{
		// The length byte is signed, so a value above 127 reads as negative; the suffix is then
		// empty and no further bytes are consumed.
		byte len = stream.readByte();
		String suffix ="";
		if(len > 0){
			byte[] suffixByte = new byte[len];
			stream.read(suffixByte);
			suffix = new String(suffixByte);
		}
		return suffix;
	}
	public static AclEntity readAcls(DataInputStream stream) throws IOException{
		byte[] aclLenBytes = new byte[4];
		stream.read(aclLenBytes);
		// Four bytes are consumed, but only the first two are read, as a little-endian length:
		// bytes 0x10 0x01 give 272.
		int aclLen = readUnsignedShort(aclLenBytes).intValue();
		if(aclLen > 0){
			byte[] aclBytes = new byte[aclLen];
			stream.read(aclBytes);
			// The ACL text is ";"-separated entries of the form email:DN:key:IV. The first entry
			// whose DN equals the certificate's DN is returned.
			String[] keyStr = new String(aclBytes).split(";");
			for(String acl:keyStr){
				String[] dn = acl.split(":");
				if(dn.length>1){
					AclEntity aclEntity = new AclEntity();
					aclEntity.setEmail(dn[0]);
					aclEntity.setDN(dn[1]);
					aclEntity.setKey(dn[2]);
					aclEntity.setIV(dn[3]);
					if(aclEntity.getDN().equals(AppContext.getCertificate().getDN())){
						return aclEntity;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the 8-byte little-endian content length that follows the ACL block.
	 */
	public static long readFileLength(InputStream stream) throws IOException{
		byte[] fileLen = new byte[8];
		stream.read(fileLen);
		return readUnsignedInt64(fileLen).longValue();
	}
	
	/**
	 * Returns a reversed copy, turning little-endian bytes into the big-endian order BigInteger
	 * expects.
	 */
	private static byte[] reverse(byte[] b){
		byte[] temp = new byte[b.length];
		for(int i=0;i< b.length;i++){
			temp[i] = b[b.length - 1-i];
		}
		return temp;
	}
	/** 
	 * 读取8字节的无符号整型 
	 *  
	 * @return 
	 * @throws IOException 
	 */  
	public static final BigInteger readUnsignedInt64(byte[]  readBuffer)  
	        throws IOException  
	{  
	    if (readBuffer == null) {  
	        return new BigInteger("0");  
	    }  else if(readBuffer.length <8){
	    	return new BigInteger("0");  
	    }
	    // The extra zero byte becomes the leading byte after reversing, which keeps the BigInteger
	    // non-negative: eight 0xFF bytes give 2^64 − 1, not −1. Buffers shorter than 8 bytes give
	    // 0.
	    byte[] uint64 = new byte[9];
	    uint64[8]  = 0;
	    System.arraycopy(readBuffer, 0, uint64, 0, 8);
	    return  new BigInteger(reverse(uint64));
	} 
	/** 
	 * 读取2字节的无符号整型  
	 * @return 
	 * @throws IOException 
	 */  
	public static final BigInteger readUnsignedShort(byte[]  readBuffer)  
	        throws IOException  
	{  
	    if (readBuffer == null) {  
	        return new BigInteger("0");  
	    }  else if(readBuffer.length < 2){
	    	return new BigInteger("0");  
	    }
	    // Same technique for 2 bytes: {0x10, 0x01} reversed with its zero pad is {0x00, 0x01,
	    // 0x10}, which is 272.
	    byte[] uint16 = new byte[3];
	    uint16[2]  = 0;
	    System.arraycopy(readBuffer, 0, uint16, 0, 2);
	    return  new BigInteger(reverse(uint16));
	} 
}
