/*
 * Checks a server for a newer build of the app, offers it to the user, downloads the package and
 * hands it to the system installer. checkUpdateVersion posts to the server, and getServerVersion
 * stores the first JSON record in fields that the later dialogs and the download read. Confirming
 * the update dialog creates the progress dialog and calls downloadApk. Its callbacks share the
 * progress and file fields: onSuccess writes the bytes, and onFinish either dismisses the progress
 * dialog or schedules showCompleteDialog, which can launch installNewApk.
 */
package com.obtenia.appupdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewVersion {

	private  Context context;
	private int newVersionCode;  //服务器版本信息
	private String newVersionName;
	private String newApkName;
	private String downloadPath;
	private String appVersion;
	private String tag = "Config";
	/**
	 * Created when the user confirms the update, and updated by the download callbacks; it is
	 * dismissed in onFinish on failure, otherwise from the completion dialog.
	 */
	private ProgressDialog progress;
	/**
	 * Holds the saved package; null means no usable download, and onFinish uses that to choose
	 * failure.
	 */
	private File file;

	private int apkSize;
	private String appInfo;
	
	/**
	 * downloadPath is used as a prefix twice: appVersion is appended for the version query, and
	 * the APK name is appended for the download, with no separator added either time.
	 */
	public NewVersion(Context context,String downloadPath,String appVersion){
		this.context = context;
		this.downloadPath = downloadPath;
		this.appVersion = appVersion;
	}
	
/**
 * 检查升级信息
 */
	public void checkUpdateVersion()throws Exception{
		
		  // Without a network, nothing is requested and only a toast is shown.
		  if (!isNetworkAvailable()) {  
			    Toast.makeText(context,"网络不可用！请检查网络或稍后再试", Toast.LENGTH_SHORT).show();  
			    return;
			 }

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.post(downloadPath+appVersion, new AsyncHttpResponseHandler(){
			@Deprecated
			@Override
			public void onSuccess(String content){
				if (getServerVersion(content)) {
				// Only a strictly higher server code opens the dialog; an equal or lower code, or
				// a parse failure, shows nothing.
				if (newVersionCode > CurrentVersion.getVersionCode(context)) {
					try {
						showUpdateDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}}
				} 
			}

		});
	}
	
	/**
	 * 获得服务器过版本信息
	 * @return true:成功    false:失败
	 */
	private boolean getServerVersion(String newVersionJson){
		
		try {
			JSONArray jsonArray = new JSONArray(newVersionJson);
			// An empty array still returns true and leaves the fields as they were.
			if (jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				newVersionCode = Integer.parseInt(jsonObject.getString("versionCode"));
				newVersionName = jsonObject.getString("versionName");
				newApkName =jsonObject.getString("apkname");
				apkSize = Integer.parseInt(jsonObject.getString("apksize"));
				appInfo = jsonObject.getString("apkinfo");
			}
			
		} catch (JSONException e) {
	        // On a JSON error the fields are reset so stale values are not shown, and false stops
	        // the update flow.
	        newVersionCode = -1;
            newVersionName = "";
            newApkName="";
            Log.e(tag, e.getMessage());
            return false;
		}
		return true;
	}
	
	/**
	 * 显示升级对话框
	 */
	private void showUpdateDialog(){
	    StringBuffer sb = new StringBuffer();
        sb.append("当前版本："); 
        sb.append(CurrentVersion.getVersionName(context));
        sb.append("\n");  
        sb.append("发现新版本："); 
        sb.append(newVersionName); 
        sb.append("\n"); 
        sb.append("大小："); 
        System.out.println(this.apkSize); 
        sb.append(byteToMB(this.apkSize) + "M"); 
        sb.append("\n"); 
        sb.append("更新信息:");
        sb.append("\n"); 
        sb.append(this.appInfo);
        sb.append("\n");
        
		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件更新").setMessage(sb);
		builder.setPositiveButton("现在更新", new OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				progress = new ProgressDialog(context);
				progress.setTitle("正在下载...");
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//可以水平方向显示进度条
				progress.setIndeterminate(false);//设置为确定进度模式
				progress.setProgress(0);//设置进度条当前进度
				progress.show();
				// The progress dialog must already exist here, because the download callbacks
				// write to it.
				downloadApk(downloadPath+newApkName);
				
			}
			
		});
		builder.setNegativeButton("暂不更新", null);
		builder.create().show();
	}
	
	/**
	 * 下载安装包
	 * @param downloadPath 安装包地址
	 */
	private void downloadApk(String downloadPath){
		// Reset so that a file from an earlier download cannot make a failed request look
		// successful in onFinish.
		file = null;
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.get(downloadPath, new AsyncHttpResponseHandler(){
			
			@Override
			public void onFinish() {
				if (file == null) {
					progress.dismiss();
					return;
				}
				// The completion dialog appears three seconds after the finish callback, while the
				// progress dialog stays on screen.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						showCompleteDialog();
					}
				}, 3000);
				
		};
			
			@SuppressLint("NewApi")
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Both numbers are in KB because of byteToKB, so 1,500,000 of 3,000,000 bytes
				// displays as 1464 k/2929 k.
				progress.setProgressNumberFormat("%1d k/%2d k"); //"当前值/总量"的显示格式     使用默认格式：getProgressNumberFormat();  
				progress.setMax(byteToKB(totalSize));  //将最大值设置为当前文件大小,以KB为单位  
				progress.setProgress(byteToKB(bytesWritten)); 
			};
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				System.out.println(headers);
				try {
					// getName keeps only the last path segment of the server's APK name, so the
					// file is written directly in the external storage root.
					file = new File(Environment.getExternalStorageDirectory(), new File(newApkName).getName());
					FileOutputStream fs = new FileOutputStream(file);
					try {
						fs.write(responseBody, 0, responseBody.length);
					} finally {
						fs.close();
					}
				} catch (FileNotFoundException e) {
					// Clearing file on a write error makes onFinish treat the download as failed.
					file = null;
					e.printStackTrace();
				} catch (IOException e) {
					file = null;
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 显示下载完成对话框，询问是否安装
	 */
	private void showCompleteDialog(){
		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("下载通知").setMessage("下载完成是否安装？");
		builder.setPositiveButton("确定", new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installNewApk();
				// The progress dialog is dismissed only after the user answers, on either button.
				progress.dismiss();
			}

		});
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progress.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 安装新版本
	 */
	private void installNewApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI and the package MIME type let the system installer handle the intent.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
		
	}
	
	/**
	 * byte转换为m
	 */
	private float byteToMB(int bytenum){
		int mb=1024*1024;
		// Rounds to two decimals: 1,500,000 bytes / 1,048,576 = 1.4305, times 100 gives 143.05,
		// which rounds to 143, so the result is 1.43.
		float temp=Math.round((float)bytenum/mb*100);
        return temp/100;
		
	}
	/**
	 * byte转换为KB
	 */
	private int byteToKB(int bytenum) {
		// Integer division truncates, so 1500 bytes gives 1 and anything under 1024 gives 0.
		return bytenum/1024;
	}
	
	/**
	 * 检查网络有效性
	 */
	private boolean isNetworkAvailable() { 
	      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	     NetworkInfo ni = cm.getActiveNetworkInfo(); 
	      // There is no active network when ni is null.
	      if (ni == null || !ni.isAvailable()) { 
	          return false; 
	      } else { 
	         return true; 
	      } 
	} 
	
}
