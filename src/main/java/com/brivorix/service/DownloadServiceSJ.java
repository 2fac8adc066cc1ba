/*
 * Downloads an APK from the URL in the start intent on a worker thread, saves it in the app's
 * private files directory and opens the package installer. onStartCommand reads the "URL" extra
 * and, when no download thread is alive, posts an ongoing notification and starts mdownApkRunnable
 * on a new thread. The worker reports to mHandler with what 2 for a percent, 0 when the stream
 * ends and 1 when every retry has failed. The handler redraws or replaces the notification and, on
 * 0 or 1, stops the service. The fields finished, progress, lastRate and saveFile are shared
 * between the worker and the handler.
 */
package com.brivorix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.brivorix.R;
import com.brivorix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 *		实现下载服务的类
 */
public class DownloadServiceSJ extends Service{
	
	/**
	 * Time of onCreate as HHmmss, put into the file name; a service created at 14:30:05 saves to
	 * the app name followed by 143005.apk.
	 */
	private String timeStr;
	private Context mContext = this;
	private File saveFile;
	
	/**
	 * Overwritten on every start command; the worker builds a new HttpGet from this field on each
	 * attempt, so a later URL reaches a running download's next retry.
	 */
	private String apkUrl;			//动态的apk路径
	
	private static final int NOTIFY_ID = 10;
	private int lastRate = 0;
	
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	private String fileName;
	private boolean finished = false;
	/**
	 * Percent written by the worker; case 2 of the handler draws this field, not msg.arg1, so it
	 * may show a newer value than the message carried.
	 */
	private int progress;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.println("downloadservice ondestroy");
	}
	
	@SuppressLint("SimpleDateFormat")
	public void onCreate(){
		super.onCreate();
		
		//格式化当前系统时间
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		timeStr = formatter.format(curDate);
		
		//创建通知管理器
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		//创建apk文件存储名称
		fileName = new StringBuilder()
					.append(mContext.getString(R.string.app_name))
					.append(timeStr)
					.append(".apk").toString();
	}
	
	/**
	 * 	每次通过startService启动服务时执行
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		
			apkUrl = intent.getStringExtra("URL");
			
			if(downLoadThread == null || !downLoadThread.isAlive()){	//首次下载或者上一次下载结束后才会执行
				Utils.println("开始下载...");
				Utils.toastShow(mContext, "开始下载...");
			
				createNotification();
				startDownload();
			}
			
		return START_REDELIVER_INTENT;	//被系统杀掉后带着原来的intent重启，不会收到null
	}
	
	private void startDownload(){
		// The previous download left finished true; without this reset the read loop would exit
		// after writing one 1 KB buffer and the attempt would end with a truncated file.
		finished = false;
		lastRate = 0;
		downloadApk();
	}
	
	/**
	 * 	创建通知栏
	 */
	RemoteViews rv;
	 /**
	  * Builds the custom layout showing the file name and 0%; handler case 2 later edits this same
	  * contentView and re-notifies under NOTIFY_ID, so this must run before the worker starts.
	  */
	 private void createNotification(){
		 	 
		 //创建新的Notification
		 mNotification = new Notification(R.drawable.logo, "开始下载...", System.currentTimeMillis());
		 //添加该通知为正在进行的
		 mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		 //添加该通知不可被清除
		 mNotification.flags = Notification.FLAG_NO_CLEAR;
		 //创建通知栏布局
		 rv = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		 //设置通知栏显示内容
		 mNotification.contentView = rv;
		 mNotification.contentView.setTextViewText(R.id.name, fileName);
		 mNotification.contentView.setTextViewText(R.id.tv_progress, "已完成"+0+"%");
		 //创建一个pendingIntent
		 PendingIntent contentItent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		 //设置通知的点击事件
		 mNotification.contentIntent = contentItent;
		 //显示通知
		 mNotificationManager.notify(NOTIFY_ID, mNotification);
	 }
	 
	/**
	 * Created during field initialisation with no Looper argument, so it binds to the thread
	 * constructing the service, the main thread, and all notification updates, installApk and
	 * stopSelf run there.
	 */
	private Handler mHandler = new Handler(){
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch (msg.what) {
			 case 0:
				 	finished = true;
				 	Utils.println("下载完毕!!!!!!!!!!!");
				 	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					PendingIntent contentIntent = getPendingIntentOK();
					mNotification.setLatestEventInfo(mContext, "下载完成", "文件已下载完毕，点击安装",contentIntent);
	            	mNotificationManager.notify(NOTIFY_ID, mNotification);
				 	installApk();
				 	stopSelf();
				 break;
			case 1:
				 	finished = true;
				 	Utils.println("下载失败!!!!!!!!!!!");
					mNotification.contentView = null;
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.setLatestEventInfo(mContext, "呜呜呜", "下载失败了", PendingIntent.getActivity(mContext, 0, new Intent(), 0));
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					stopSelf();
				 break;
			case 2:
				int rate = msg.arg1;
				if (rate <= 100) {	//下载完成由下载线程在文件写完后发送0
					mNotification.contentView.setProgressBar(R.id.progressbar, 100, progress, false);		//显示progressbar进度指示
				    mNotification.contentView.setTextViewText(R.id.tv_progress, "已完成" + progress + "%");
					mNotificationManager.notify(NOTIFY_ID, mNotification);
				} else {
					mHandler.sendEmptyMessage(0);
				}
				break;
			default:
				break;
		}
	 }};
	
	/**
	 * 
	 * 	线程下载apk文件
	 */
	private Thread downLoadThread;
	private void downloadApk(){
		
		downLoadThread = new Thread(mdownApkRunnable);		//建立一个新的线程
		downLoadThread.start();		//线程开始
	}

	/**
	 * Maximum number of failed attempts; a 1 s sleep follows each failure but the last, so 60
	 * failures take at least 59 s plus any connect and read timeouts.
	 */
	int RETRY_TIMES = 60;
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			InputStream is = null;
			FileOutputStream fileOutputStream = null;
			//通信参数，字符集使用UTF-8
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			basicHttpParams.setParameter("charset", "UTF-8");
			HttpConnectionParams.setConnectionTimeout(basicHttpParams, 30*1000); // 30秒连接超时
			HttpConnectionParams.setSoTimeout(basicHttpParams, 30*1000);//30秒数据传输超时
			int attempts = 0;
			do {
				try {
					HttpGet getRequest = new HttpGet(apkUrl);		//组装请求
					HttpClient httpClient = new DefaultHttpClient(basicHttpParams);//构建请求客户端对象
					HttpResponse httpResponse = httpClient.execute(getRequest);		//与服务器连接
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {	//错误状态（如404）的页面不是apk
						throw new RuntimeException("status " + httpResponse.getStatusLine());
					}
					HttpEntity httpEntity = httpResponse.getEntity();	//获取响应实体
					long length = httpEntity.getContentLength();		//返回传送的字节的长度，或者negative if unknown
					is = httpEntity.getContent();		//返回输入流
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					// Each attempt deletes and recreates the file, so a retry starts again from
					// the first byte rather than resuming.
					saveFile = new File(mContext.getFilesDir(), fileName);	//创建apk文件存储路径（应用自己的目录，别的应用改不了）
					saveFile.getParentFile().mkdirs();	//目录不存在时先建目录
					saveFile.delete();		//先删除
					saveFile.createNewFile();	//再创建
					saveFile.setReadable(true, false);	//安装程序要能读取
					fileOutputStream = new FileOutputStream(saveFile);
					int count = 0;
					byte[] buff = new byte[1024];
					do {
						int numread = is.read(buff);
						count += numread;
						// Worked example: with a Content-Length of 2,048,000 bytes, after 1,000
						// full buffers count is 1,024,000 and progress is 50. When the length is
						// unknown getContentLength returns a negative value, progress goes
						// negative and no progress message is posted.
						progress = (int)(((float)count / length) * 100);  //设置进度值
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = progress;
						// Posting only on a rise of at least one point caps progress messages near
						// 100 per download instead of one per 1 KB read.
						if(progress >= lastRate +1){	//超过1%，发送一次handler
							mHandler.sendMessage(msg);
							lastRate = progress;
						}
						if(numread <= 0){	//下载完成
							mHandler.sendEmptyMessage(0);
							finished = true;
							break;
						}
						fileOutputStream.write(buff, 0, numread);
					} while(!finished);
					break;
				} catch (Exception e) {
					// Any exception in connect, file setup, read or write lands here; the 60th
					// failure posts message 1 and leaves the loop.
					attempts++;
					if (attempts >= RETRY_TIMES) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						mHandler.sendMessage(msg);
						e.printStackTrace();
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				}finally {
					try {
						if(is != null)
						is.close();
						if(fileOutputStream != null)
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} while(attempts < RETRY_TIMES && finished == false);
		}
	};
	
	/**
	 * 	安装apk文件
	 */
	private void installApk() {
		if (!saveFile.exists()) {
			return;
		}
		// 下载完自动跳出安装界面
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String type = "application/vnd.android.package-archive";
		// The URI points into getFilesDir and relies on the setReadable call made by the worker.
		i.setDataAndType(Uri.parse("file://" + saveFile.toString()), type);
		mContext.startActivity(i);
	}
	
	private PendingIntent getPendingIntentOK(){
		if (!saveFile.exists()) {
			return null;
		}
		// 点击通知后跳出安装界面
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String type = "application/vnd.android.package-archive";
		i.setDataAndType(Uri.parse("file://" + saveFile.toString()), type);
		return PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
