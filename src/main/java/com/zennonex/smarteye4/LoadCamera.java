/*
 * Queries camera status on its own thread. run posts {"cameras":[{"sn","pass"},...]} for every
 * camera to getstatus.php, with the body encoded by CodeUtil. It then reads the whole reply,
 * decodes it, and passes it to the listener once, or passes null after any exception. setResult
 * runs on this worker thread, not the UI thread.
 */
package com.zennonex.smarteye4;

import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zennonex.smarteye4.list.model.CameraCache;

/**
 * 在线程中向服务器查询摄像机状态，结果（解码后的JSON，失败为null）交给PostListener
 */
public class LoadCamera extends Thread {

	private PostListener listener;
	private List<CameraCache> cameras;
	private boolean mainSrv;

	public LoadCamera(PostListener listener, List<CameraCache> cameras, boolean mainSrv) {
		this.listener = listener;
		this.cameras = cameras;
		this.mainSrv = mainSrv;
		// The thread starts as soon as the fields are set, so callers must not call start() again;
		// Thread throws on a second start.
		start();
	}

	public void run() {
		String result = null;
		String url = gmGlobal.Instance().getPostUrl(mainSrv) + "getstatus.php";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			JSONArray array = new JSONArray();
			for (CameraCache cam : cameras) {
				JSONObject obj = new JSONObject();
				obj.put("sn", cam.getSn());
				obj.put("pass", cam.getPass());
				array.put(obj);
			}
			JSONObject json = new JSONObject();
			json.put("cameras", array);

			HttpPost post = new HttpPost(url);
			StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), "UTF-8");
			post.setEntity(se);
			HttpResponse resp = client.execute(post);
			HttpEntity entity = resp.getEntity();
			InputStreamReader isr = new InputStreamReader(entity.getContent(), "UTF-8");
			StringBuffer sb = new StringBuffer();
			char[] data = new char[2048];
			int len = isr.read(data);
			while (len > 0) {
				sb.append(data, 0, len);
				len = isr.read(data);
			}
			isr.close();
			result = CodeUtil.getDecoderString(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			// Each run creates its own client, so shutting down its connection manager here
			// releases the connection whether the post succeeded or threw.
			client.getConnectionManager().shutdown();
		}
		listener.setResult(result);
	}
}
