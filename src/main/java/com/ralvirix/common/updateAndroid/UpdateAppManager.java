/*
 * Compares a server-reported version with the installed one and, when they differ, runs an in-app
 * update. A dialog offers to update or quit. The APK is downloaded on a worker thread into the
 * cache directory behind a progress dialog, and its signatures are checked against the installed
 * package before an install intent starts and the process ends. no_button must be called first,
 * since it sets the version fields, m_mainHandler and the progress dialog that later steps use.
 */
package com.ralvirix.common.updateAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateAppManager {
	private Handler m_mainHandler;
	private ProgressDialog m_progressDlg;
	private String m_appNameStr;
	private String versionName;
	private String newVersionName;
	private String content;
	private Intent intent;
	/**
	 * Static, so every instance shares the Context passed to the most recent constructor.
	 */
	private static Context context;
	private String url = "";
	private String dialogMessage;
	/**
	 * The host comes from the update.host system property, with a fixed fallback, and this URL is
	 * used for every download.
	 */
	private String urlPath =  "http://" + System.getProperty("update.host", "downloads.example") + "/courseware/file/app.apk";
	public UpdateAppManager(Context context) {
		UpdateAppManager.context = context;
	}

	/**
	 * Only a dateup of 1 or 2 triggers the version check; handler ignores any other value. The
	 * message is queued, so when this runs on handler's own thread, it is handled after the
	 * progress dialog below is set up.
	 */
	public void no_button(String newVersionName , Integer dateup,String content,Intent intent)
	{
		this.intent = intent;
		this.content = content;
		this.newVersionName = newVersionName;

		versionName = Version.getVersionName(context);
		m_appNameStr = "update.apk";
		m_mainHandler = new Handler();

		Message msg = Message.obtain();
		msg.what = dateup;
		msg.obj = newVersionName;
		handler.sendMessage(msg);
		m_progressDlg = new ProgressDialog(context);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDlg.setIndeterminate(false);
		m_progressDlg.setCancelable(false);
	}

	// 版本号不同时弹出更新提示
	private Handler handler = new Handler() {
		// Both cases behave the same. A null newVersionName shows a no-data toast, an equal
		// version does nothing, and a different one, compared as exact strings, opens the update
		// dialog.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					String dateVaule = (String) msg.obj;
					if (newVersionName == null) {
						Toast.makeText(context, "服务器无数据", Toast.LENGTH_SHORT).show();
					} else if (!newVersionName.equals(versionName)) {
						doNewVersionUpdate();
					}
					break;
				case 2:
					Log.i("dateup", (String) msg.obj);
					if (newVersionName == null) {
						Toast.makeText(context, "服务器无数据", Toast.LENGTH_SHORT).show();
					} else if (!newVersionName.equals(versionName)) {
						doNewVersionUpdate();
					}
					break;
			}
		}
	};

	// 弹出更新对话框，不更新则退出程序
	private void doNewVersionUpdate() {
		// The dialog can't be cancelled and its negative button kills the process, so the user can
		// only update or leave the app.
		dialogMessage = "当前版本：" + versionName + "\n" +
				"发现新版本：" + newVersionName + "\n" +
				"更新内容：" + "\n" + content + "\n" +
				"是否更新？";
		new AlertDialog.Builder(context)
				.setTitle("软件更新")
				.setMessage(dialogMessage)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_progressDlg.setTitle("正在下载");
						m_progressDlg.setMessage("请稍候...");
						downloadApp(urlPath);
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process.myPid());//退出程序
					}
				})
				.setCancelable(false)
				.create().show();
	}

	// 开启新线程下载软件
	private void downloadApp(final String path) {
		m_progressDlg.show();

		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					long length = conn.getContentLength();
					// The cast binds before the division, so the maximum is in whole megabytes:
					// 5,242,880 bytes gives 5. getContentLength returns -1 when the size is
					// unknown, which is why progress is set only when length is positive.
					m_progressDlg.setMax((int) length / (1024 * 1024));
					is = conn.getInputStream();
					if (is != null) {

						File file = new File(context.getCacheDir(), m_appNameStr);
						fos = new FileOutputStream(file);
						Log.e("文件路径",file.getPath()+"----"+file.getName());
						byte[] buffer = new byte[2048];
						int len = 0;
						int total = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							total += len;
							if (length > 0) {
								m_progressDlg.setProgress(total / (1024 * 1024));
							}
						}
					}
					fos.flush();
					if (fos != null) {
						fos.close();
						//关闭输入输出流，释放系统资源
					}
					// The APK is kept only if isSignedLikeInstalledApp accepts it; otherwise it is
					// deleted and the thrown exception takes the failure path below.
					File apkFile = new File(context.getCacheDir(), m_appNameStr);
					if (!isSignedLikeInstalledApp(apkFile)) {
						apkFile.delete();
						throw new IOException("Downloaded package does not match the installed application signature");
					}
					down();
				} catch (Exception e) {
					e.printStackTrace();
					// Posts to the main thread to dismiss the progress dialog, show a toast and
					// reopen the update dialog, so the user can retry.
					m_mainHandler.post(new Runnable() {
						@Override
						public void run() {
							m_progressDlg.dismiss();
							Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
							doNewVersionUpdate();
						}
					});
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Returns false when the archive can't be parsed, has no signatures, names another package, or
	 * when the installed package has no signatures. Signatures are compared as sets, so their
	 * order does not matter.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/*
	 下载完成后，自动安装
	 */
	private void down() {
		// Dialog and activity work is posted back to the thread that created m_mainHandler in
		// no_button.
		m_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				m_progressDlg.cancel();
				update();
			}
		});
	}

	void update() {
		Intent i;
		// From Android N on, a file Uri can't be shared with another app, so the cache file goes
		// through a FileProvider authority that must match the manifest, with read access granted
		// to the installer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
			Uri apkUri =
					FileProvider.getUriForFile(context, "com.ralvirix.review.fileprovider", new File(context.getCacheDir(), m_appNameStr));
			//由于没有在Activity环境下启动Activity,设置下面的标签
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			//数据类型的设置
			i.setDataAndType(apkUri, "application/vnd.android.package-archive");

		} else {
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(new File(context.getCacheDir(), m_appNameStr)), "application/vnd.android.package-archive");
		}
		context.startActivity(i);
		// The process is killed right after the installer is started, so nothing runs after this
		// call.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
