/*
 * Shows images in ImageViews and downloads documents either to open them in a viewer or to export
 * them into a folder. Each load method hands its disk and network work to a shared pool of worker
 * threads. Each method also makes a Handler on the calling thread, so progress updates, bitmaps
 * and results come back to that thread, which must have a Looper. Bitmaps are cached in memory by
 * file path, and documents are cached on disk by title through one ImageCache. The httpGet field,
 * filled through abortGet, lets a progress dialog's cancel button abort the request that is
 * running.
 */
package net.dorrovel.ddl.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.net.HttpRequest;
import net.dorrovel.ddl.android.support.file.FileDownloaderHttpHelper;
import net.dorrovel.ddl.android.support.file.FileManager;
import net.dorrovel.ddl.android.support.imageutility.ImageUtility;
import net.dorrovel.ddl.android.ui.more.BackupManger;
import net.dorrovel.ddl.android.view.MultiPicturesChildImageView;

import org.apache.http.client.methods.HttpGet;

public class ImageLoader {
	
	/**
	 * Fixed size of the worker pool shared by all three load methods: at most ten loads run at
	 * once and later ones wait in the executor's queue.
	 */
	private final int POOLS_NUM = 10;
	private ImageCache imageCache;
	private ExecutorService pools;
	private AppContext appContext;

	public ImageLoader(Context context,String cachePath){
		ImageCache cache= ImageCache.createCache(context, cachePath);
		init(context, cache);
	}
	
	public ImageLoader(Context context,ImageCache cache){
		init(context, cache);
	}
	
	private void init(Context context,ImageCache cache){
		imageCache = cache;
		// The cast throws ClassCastException unless the application object is an AppContext.
		appContext = (AppContext) context.getApplicationContext();
		pools = Executors.newFixedThreadPool(POOLS_NUM);
	}
	
	/**
	 * A bitmap already in the memory cache is set at once; otherwise a worker reads or downloads
	 * the file, caches the bitmap and signals the handler. The path must not be null.
	 */
	public void load(final ImageView view,final String path){
		// The gif flag follows the extension only, so "a.GIF" counts as not a gif.
		if(view instanceof MultiPicturesChildImageView){
			if(path.endsWith(".gif")){
				((MultiPicturesChildImageView)view).setGifFlag(true);
			}else{
				((MultiPicturesChildImageView) view).setGifFlag(false);
			}
		}
		File file = new File(path);
		final Document document = new Document();
		final String tempPath;
		// A path not found on disk is treated as a backup item: its backup id and extension name a
		// local file through FileManager, and setting the item id tells the worker to download it.
		if(!file.exists()){
			String itemId=BackupManger.getInstance().getBackupId(path);
			String itemType=FileUtils.getFileExtension(path);
			String filePath = FileManager.getFilePathFromUrl(itemId+"_"+itemType);
			document.setItemId(itemId);
			document.setItemType(itemType);
			tempPath = filePath;
		}else{
			tempPath = path;
		}
		
		Bitmap bmp = imageCache.getBitmapFromMemCache(tempPath);
		
		if (bmp != null) {
			view.setImageBitmap(bmp);
		} else {		
		
			// Re-reads the cache rather than carrying the bitmap in the message, and sets the
			// image on the thread that called load.
			final Handler handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bitmap bmp = imageCache.getBitmapFromMemCache(tempPath);					
					view.setImageBitmap(bmp);
				}
			
			};
			pools.execute(new Runnable() {
				@Override
				public void run() {
					// Downloads only for backup items whose local file can't be read as a bitmap;
					// any other file is decoded straight from disk.
					if(document.getItemId()!=null&&!ImageUtility.isThisBitmapCanRead(tempPath)){
						String url = AppContext.getInstance().formatUrl(document.getItemId(), document.getItemType());
						ImageUtility.getBitmapFromNetWork(url, tempPath, new FileDownloaderHttpHelper.DownloadListener() {
							
							@Override
							public void pushProgress(int progress, int fileSize) {
								// Runs on each progress report. Once the file exists it is
								// decoded, cached and shown, so one download may refresh the view
								// several times.
								File file = new File(tempPath);
								if (file.exists()) {
									Bitmap bmp = BitmapUtils.compress(tempPath, BitmapUtils.MAX_85);
									imageCache.addBitmapToMemCache(tempPath, bmp);
									handler.sendEmptyMessage(0);
								}
							}
						});
					}else{
						Bitmap bmp = BitmapUtils.compress(tempPath, BitmapUtils.MAX_85);
						imageCache.addBitmapToMemCache(tempPath, bmp);
						handler.sendEmptyMessage(0);
					}
				}
			});
		}
	}
	
	/**
	 * Set by AppClient through abortGet to the current request; both document loads share it, so
	 * cancel aborts whichever request was stored last.
	 */
	HttpGet httpGet;
	private HttpRequest.AbortGet abortGet = new HttpRequest.AbortGet(){
		@Override
		public void abort(HttpGet get) {
			httpGet = get;
		}
		
	};
	
	/**
	 * Opens a document: a copy cached under its title is used directly, otherwise it is downloaded
	 * into the disk cache first. Handler messages with what 100 carry a percent in arg1; any other
	 * message carries the file path, "stop" after a cancel, or null on failure.
	 */
	public void load(final Document doc,final String teamCode,final boolean isAgent){
		final String fileName = doc.getTitle();
		
		final ProgressDialog dia = DialogUtils.showOpenFileDia(appContext,fileName,new DialogUtils.myOnClickListener() {
			@Override
			public void onClick() {
				// Aborting closes the socket, which the worker sees as an IOException "Socket
				// closed" and reports as "stop".
				if(httpGet!=null){
					httpGet.abort();
				}
			}
		});
		dia.show();
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==100){
					dia.setProgress(msg.arg1);
				}else{
					dia.dismiss();
					String path = "";
					if(msg.obj!=null){
						path=(String) msg.obj;
						if("stop".equals(path)){
							Toast.makeText(appContext, R.string.downStop, Toast.LENGTH_SHORT).show();
						}else{
							String docName = fileName;
							// Strips ".dsf" so the MIME type comes from the real extension, e.g.
							// "report.pdf.dsf" becomes "report.pdf".
							if(docName.endsWith(".dsf")){
								docName=docName.replace(".dsf", "");
							}
							String fileType = FileUtils.getFileMimeType(docName.toLowerCase());
							Intent intent = FileUtils.getIntentFile(path, fileType);
							// Without a matching activity startActivity would throw, so the user
							// is asked to install a reader instead.
							if(AppContext.isActivityAvailable(appContext, intent)){
								appContext.startActivity(intent);
							}else{
								Toast.makeText(appContext, R.string.installReader, Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						Toast.makeText(appContext, R.string.downFail, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		};
		
		final FileUtils.UpdateProgress up = new FileUtils.UpdateProgress(){
			@Override
			public void update(long current) {
				long fileSize = doc.getLength();
				// Worked example: 512 bytes of a 2048-byte file gives 25. An empty file is done at
				// once.
				int percent = fileSize > 0 ? (int) ((100*current)/fileSize) : 100;
				
				Message msg = new Message();
				msg.what=100;
				msg.arg1=percent;
				
				handler.sendMessage(msg);
			}
		};
		
		pools.execute(new Runnable() {
			@Override
			public void run() {
				
				String path = imageCache.getFileFromDiskCache(fileName);
				
				if(path==null){
					// A length of -1 is replaced by the size from AppClient before downloading, so
					// update() has a total to divide by.
					if(doc.getLength()==-1){
						long size = appContext.getFileSize(doc.getItemId(), doc.getItemType());
						doc.setLength(size);
					}
	
					long tempFileSize = 0l;
					
					// resume from a partially downloaded temp file, if any
					String tempPath = imageCache.getFileFromDiskCache("temp");
					
					if(tempPath!=null){
						File file = new File(tempPath);
						if(file.exists()){
							tempFileSize=file.length();
							// Progress starts at the bytes already held in the temp file, and that
							// count is sent to downFile as the start offset; agent downloads don't
							// take it.
							up.update(tempFileSize);
						}
					}
					Map<String, Object> map;		
					if(isAgent){
						map = AppClient.downAgentFile(doc, abortGet);
					}else{
						map = AppClient.downFile(doc, teamCode, tempFileSize,doc.getLength(), abortGet);
					}
					
					
					InputStream in = null;
					// A null map or a missing "stream" leaves path null, which the handler shows
					// as downFail.
					if(map!=null)
						in = (InputStream) map.get("stream");
					
					if(in!=null){
						try {
							imageCache.addFileToCache(fileName, in, up);
							path = imageCache.getFileFromDiskCache(fileName);
						} catch (IOException e) {
							// Only a socket closed by an abort becomes "stop"; any other
							// IOException leaves path null and is reported as a failure.
							if("Socket closed".equals(e.getMessage())){
								path = "stop";
							}
						}
						
					}
				}
				
				// what stays 0 here, so the handler treats this as the final result, not progress.
				Message msg = new Message();
				msg.obj=path;
				handler.sendMessage(msg);
			}	
		});	
	}
	
	/**
	 * Exports a document into dir under its title, using the disk-cached copy if there is one and
	 * otherwise downloading the original or agent file. onloaded runs on the calling thread with
	 * the written path or null.
	 */
	public void load(final Document doc,final String dir,final boolean isAgent,final OnLoaded onloaded){		
		final String key = doc.getTitle();
		final ProgressDialog dia = DialogUtils.showExportFileDia(appContext, doc.getTitle(),new DialogUtils.myOnClickListener() {
			@Override
			public void onClick() {
				if(httpGet!=null){
					httpGet.abort();
				}
			}
		});
		dia.show();
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==100){
					dia.setProgress(msg.arg1);
				}else{
					dia.dismiss();
					String path = "";
					if(msg.obj!=null){
						path=(String) msg.obj;
					}
					// -2 is set only when writing fails; path is then dir/key, so the partly
					// written file is deleted.
					if(msg.what==-2){
						Toast.makeText(appContext, R.string.downStop, Toast.LENGTH_SHORT).show();
						FileUtils.deleteFile(new File(path));
					}else{
						if(msg.obj!=null){
							onloaded.onLoaded(path);
						}else{
							onloaded.onLoaded(null);
						}
					}
				}
				
			}
		};
		
		final FileUtils.UpdateProgress up = new FileUtils.UpdateProgress(){
			@Override
			public void update(long current) {
				long fileSize = doc.getLength();
				int percent = fileSize > 0 ? (int) ((100*current)/fileSize) : 100;
				
				Message msg = new Message();
				msg.what=100;
				msg.arg1=percent;
				
				handler.sendMessage(msg);
			}
		};
		pools.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				String path = imageCache.getFileFromDiskCache(key);
				InputStream in=null;
				if(path==null){
					if(doc.getLength()==-1){
						long size = appContext.getFileSize(doc.getItemId(), doc.getItemType());
						doc.setLength(size);
					}
					Map<String, Object> map;
					if(isAgent){
						map = AppClient.downAgentFile(doc, abortGet);
					}else{
						map = AppClient.downOriginalFile(doc, abortGet);
					}
					
					
					Object obj = map != null ? map.get("stream") : null;
					
					if(obj!=null)
						in=(InputStream)obj;
				}else{
					try {
						in = new FileInputStream(new File(path));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// Nothing is exported, so onLoaded gets null.
						path = null;
					}
				}
				
				if(in!=null){
					try {
						File dirFile = new File(dir);
						if(!dirFile.exists()){
							// mkdir creates only the last level, so dir's parent must already
							// exist.
							dirFile.mkdir();
						}
						path = dir+"/"+key;
						// Writes only if the canonical target lies inside dir; a title such as
						// "../x" resolves outside it and gives a null path.
						if(isInsideDir(dirFile, new File(path))){
							FileUtils.writeStreamToFile(in, path, null, up);
						}else{
							path = null;
						}
					} catch (IOException e) {
						msg.what=-2;
						e.printStackTrace();
					}
				}
				
				msg.obj=path;
				handler.sendMessage(msg);
			}});
	}
	

	/**
	 * Adds a trailing separator before the prefix check so "/data/exp2/f" does not count as inside
	 * "/data/exp"; an I/O error while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Receives the exported file path, or null when nothing was written.
	 */
	public interface OnLoaded{
		public void onLoaded(String path);
	}
}
