/*
 * Calls a SOAP method on a server on a worker thread and hands the string result to registered
 * listeners. The constructor takes the server path from AppData or from the given address and can
 * set up loading-dialog handlers. SyncGet and SyncGetReturnByThread add a Key entry and the
 * caller's parameters to the request, then start getRunnable. getRunnable shows the dialog, calls
 * Get, delivers the result and dismisses the dialog. SyncGet delivers through a Handler on the
 * calling thread; SyncGetReturnByThread notifies listeners on the worker thread.
 */
package com.fw.mongoose4g.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	/**
	 * The id is the one given to the constructor, so a listener can tell requests apart; result is
	 * null when the call failed.
	 */
	public interface WebServiceListener extends EventListener {
		public void onWebServiceReceive(String methodname, int id, String result);
	}

	private int id;
	private Context content;
	private String methodName;
	private static final String NAMESPACE = "http://tempuri.org/";

	private String serverPath;
	private SoapObject rpc;
	private SoapSerializationEnvelope envelope;
	private String Key = "YOUR_API_KEY";
	private String dialog;

	/**
	 * The dialog is set up only for non-null, non-empty loadingDialog text; otherwise no dialog or
	 * error handlers exist.
	 */
	public WebService(Context Content, int id, String loadingDialog,
			String methodName) {
		this.methodName = methodName;
		this.serverPath = AppData.GetInstance(Content).getServerPath();
		rpc = new SoapObject(NAMESPACE, this.methodName);
		this.content = Content;
		this.id = id;
		if(loadingDialog != null && loadingDialog.length()>0)
		{
			this.dialog = loadingDialog;
			initDialog();	
		}
	}
	
	public WebService(Context Content,int id, boolean Dialog,
			String methodName) {
		this.methodName = methodName;
		this.rpc = new SoapObject(NAMESPACE, this.methodName);
		this.content = Content;
		this.serverPath = AppData.GetInstance(this.content).getServerPath();
		this.id = id;
		if (Dialog) {
			this.dialog = (String) (Content.getResources().getText(R.string.loading));
			initDialog();	
		}
	}

	/**
	 * Address becomes the server path directly, bypassing AppData.
	 */
	public WebService(Context Content, String Address,int id, boolean Dialog,
			String methodName) {
		this.methodName = methodName;
		this.rpc = new SoapObject(NAMESPACE, this.methodName);
		this.content = Content;
		this.serverPath = Address;
		this.id = id;
		if (Dialog) {
			this.dialog = (String) (Content.getResources().getText(R.string.loading));
			initDialog();
		}
	}
	
	
	/**
	 * Each Handler here uses the no-argument constructor, so it binds to the looper of the
	 * constructing thread. The worker thread only posts messages, and the dialog and toast are
	 * built on that constructing thread, which must have a looper.
	 */
	private void initDialog()
	{
		this.loadingDialogHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					loadingProgressDialog = createLoadingDialog(content,
							dialog);
					loadingProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		this.loadingDialogDismissHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					if (loadingProgressDialog != null)
						loadingProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		this.loadingErrorHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					// The error toast appears only when a loading dialog was requested, because
					// only then does this handler exist.
					if (dialog != null)
						Toast.makeText(content, R.string.waring_internet_error,
								Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	public void SyncGet(Map<String, Object> Params) {

		// For every method but LoginByMg, the stored key2018 value is sent when it is non-empty,
		// else the Key field. LoginByMg always sends the Key field. The entry is written into the
		// caller's map.
		if (!methodName.equals("LoginByMg") && AppData.GetInstance(this.content).getkey2018() != null &&
				AppData.GetInstance(this.content).getkey2018().length() >0)
			Params.put("Key", AppData.GetInstance(this.content).getkey2018());
		else
			Params.put("Key", this.Key);
		// Each map entry becomes one request property, in the map's iteration order.
		for (Map.Entry<String, Object> entry : Params.entrySet()) {
			rpc.addProperty(entry.getKey(), entry.getValue());
		}
		// This handler binds to the calling thread's looper, so notifyGet runs there, reading the
		// result field the worker set before posting.
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					notifyGet(methodName, id,result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		getThread = new Thread(getRunnable);
		getThread.start();
	}
	
	public void SyncGetReturnByThread(HashMap<String, Object> Params) {

		if (!methodName.equals("LoginByMg") && AppData.GetInstance(this.content).getkey2018() != null &&
				AppData.GetInstance(this.content).getkey2018().length() >0)
			Params.put("Key", AppData.GetInstance(this.content).getkey2018());
		else
			Params.put("Key", this.Key);
		for (Map.Entry<String, Object> entry : Params.entrySet()) {
			rpc.addProperty(entry.getKey(), entry.getValue());
		}
		// No mhandler is created here, so getRunnable calls notifyGet directly on the worker
		// thread.
		getThread = new Thread(getRunnable);
		getThread.start();
	}

	private String Get() {

		// A SOAP 1.1 envelope with the dotNet flag; registering MarshalBase64 lets byte arrays
		// travel as base64.
		envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		new MarshalBase64().register(envelope);

		HttpTransportSE ht = new HttpTransportSE(serverPath);

		ht.debug = false;
		try {
			// the request body carries the key, so only the method is logged
			Log.i("WebService.Get", this.methodName);
			// The SOAP action is the namespace followed by the method name.
			ht.call(NAMESPACE + this.methodName, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			Log.i("WebService.Get", response.toString());
			// The answer is the property named after the method plus "Result", e.g. GetData reads
			// GetDataResult. Any exception, from network, cast or missing property, posts the
			// error message and yields null.
			return response.getProperty(methodName + "Result").toString();
		} catch (Exception e) {
			if(this.loadingErrorHandler != null)
			this.loadingErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();
			return null;
		}
	}

	private Thread getThread = null;
	private String result = null;
	private Handler mhandler;
	private Handler loadingDialogDismissHandler;
	private Handler loadingDialogHandler;
	private Handler loadingErrorHandler;
	private Dialog loadingProgressDialog;
	private Runnable getRunnable = new Runnable() {
		@Override
		public void run() {
			// Gives this worker its own looper so code run here during notification can post to
			// it.
			Looper.prepare();
			if(loadingDialogHandler != null)
				loadingDialogHandler.sendEmptyMessage(0);
			// Written on the worker and read by mhandler on the calling thread after the message
			// below is posted.
			result = Get();
			if(mhandler != null)
				mhandler.sendEmptyMessage(0);
			else
				notifyGet(methodName, id,result);
			// Dismiss is posted after show on the same handler looper, so the dialog closes only
			// after it was shown.
			if(loadingDialogDismissHandler != null)
				loadingDialogDismissHandler.sendEmptyMessage(0);
			// What the listeners left for this thread's looper is handled, then the loop and the
			// thread end.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};

	/**
	 * Listeners are kept in the order added; the lock covers adding and removing.
	 */
	private Vector<WebServiceListener> WebServiceRepository = new Vector<WebService.WebServiceListener>();
	private Lock WebServiceRepositorylock = new ReentrantLock();

	public void addWebServiceListener(WebServiceListener wsl) {
		WebServiceRepositorylock.lock();
		try {
			WebServiceRepository.addElement(wsl);
		} finally {
			WebServiceRepositorylock.unlock();
		}
	}

	public void removeWebServiceListener(WebServiceListener wsl) {
		WebServiceRepositorylock.lock();
		try {
			WebServiceRepository.remove(wsl);
		} finally {
			WebServiceRepositorylock.unlock();
		}
	}

	/**
	 * Listeners are called in registration order; an exception from one is printed and skips the
	 * rest.
	 */
	public void notifyGet(String methodname,  int id, String result) {
		try {
			Enumeration<WebServiceListener> repositoryEntries = WebServiceRepository
					.elements();
			while (repositoryEntries.hasMoreElements()) {
				WebServiceListener listener = repositoryEntries
						.nextElement();
				listener.onWebServiceReceive(methodname,  id,result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it needs no WebService; it inflates the progressdialog layout, spins the image
	 * and shows msg in a dialog the back key cannot close.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false); // 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}
}
