/*
 * Lists the recordings a camera holds for a chosen date and opens one for playback. ThreadSearch
 * runs once at startup and again on each Search tap. It formats the DatePicker date as yyyyMMdd,
 * connects the client (locally when the phone is on the camera's Wi-Fi), fetches the replay list,
 * then splits it on '|' and sorts it into replayArr. The thread posts SHOW_LIST with the result
 * code to mHandler, which shows a matching toast and rebuilds the grid through showList. Tapping a
 * cell starts ActRePlay with the camera details, the date, the time and the file name. The playing
 * flag then makes onResume open ActLoading when the user comes back.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.zennonex.common.typeconverter.Convert;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActRePlayDate extends BaseActivity {

    private static final int SHOW_LIST = 1;
    CustomAdapter adapter;

    private Button btn_search = null;
    Button btn_back = null;
    DatePicker dp_date = null;
    GridView gv_list = null;
    String sn = "";
    String pass = "";
    String cameraName = "";
    String date = "";
    String ip = "";
    boolean isCloud = false;
    /**
     * Filled by ThreadSearch and read by showList and the item click handler; it is reset to an
     * empty array, never null, when a search fails or returns nothing.
     */
    String[] replayArr = new String[0];
    /**
     * Set just before ActRePlay starts; onResume clears it the first time it sees it, so
     * ActLoading is launched once per playback.
     */
    boolean playing = false;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The search itself runs on its own thread, so clickability comes back right away; a
            // quick second tap can start another search.
            v.setClickable(false);
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_search:
                    new ThreadSearch().start();
                    break;
                default:
                    break;
            }
            v.setClickable(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replaydate);
        init();
        initHandler();
        // init runs before this because the thread reads dp_date, sn, pass and isCloud, and init
        // sets the picker to today's date.
        new ThreadSearch().start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计时长
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playing) {
            playing = false;
            Intent intent = new Intent(this, ActLoading.class);
            intent.putExtra("language", true);
            startActivity(intent);
        }
        MobclickAgent.onResume(this);

    }

    private void init() {
        btn_search = (Button) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(clickListener);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(clickListener);
        dp_date = (DatePicker) findViewById(R.id.dp_date);
        Calendar c = Calendar.getInstance();
        dp_date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        gv_list = (GridView) findViewById(R.id.gv_list);
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        pass = intent.getStringExtra("pass");
        cameraName = intent.getStringExtra("cameraName");
        ip = intent.getStringExtra("ip");
        isCloud = intent.getBooleanExtra("iscloud", false);
    }

    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                debugLog("msg.what:" + msg.what);
                switch (msg.what) {
                    case SHOW_LIST:
                        // Result codes: 1 is success (a toast only when no files were found), 0 is
                        // an error, 2 means offline and 3 means busy; other values show no toast.
                        // showList runs in every case, so a failed search empties the grid.
                        int result = msg.getData().getInt("result");
                        switch (result) {
                            case 1:
                                if (replayArr.length <= 0)
                                    showToast(getString(R.string.record_search_nofile));
                                break;
                            case 0:
                                showToast(getString(R.string.record_search_error));
                                break;
                            case 2:
                                showToast(getString(R.string.record_search_offline));
                                break;
                            case 3:
                                showToast(getString(R.string.record_search_busy));
                                break;
                        }
                        showList();
                        break;
                }
            }
        };
    }

    /**
     * Only serials that start with SC438 or SC436 can count as local. The check passes when the
     * current SSID contains "RT5350_AP" or "CAM" followed by the serial from index 6 on; for
     * example, serial "SC4380123456" matches an SSID containing "CAM123456".
     */
    private boolean isLocal(String camSN) {
        if (camSN.startsWith("SC438") || camSN.startsWith("SC436")) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                String ssid = info.getSSID();
                String carap = "CAM" + camSN.substring(6);
                if (ssid.contains("RT5350_AP") || ssid.contains(carap)) {
                    Log.e("santi", "connect car");
                    return true;
                }
            }
        }
        return false;
    }

    class ThreadSearch extends Thread {
        @Override
        public void run() {
            showLoading();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Calendar c = Calendar.getInstance();
            // DatePicker and Calendar both count months from zero, so the values pass through
            // unchanged; the current time of day is kept but not formatted.
            c.set(dp_date.getYear(), dp_date.getMonth(), dp_date.getDayOfMonth());
            String strDate = formatter.format(c.getTime());
            date = strDate;
            if (isLocal(sn))
                client.local();
            else
                client.connect();

            // Only result 1 is treated as having list data to read.
            int result = client.getReplayList(sn, pass, strDate, isCloud);
            if (result == 1) {
                byte[] data = client.getData();

                debugLog("read len:" + data.length);
                if (data.length <= 0) {
                    replayArr = new String[0];
                } else {
                    String str = new String(data);
                    // Example: a payload of "083015.ext|071200.ext" becomes ["071200.ext",
                    // "083015.ext"]; because the names start with fixed-width HHmmss, a string
                    // sort puts them in time order.
                    replayArr = str.split("\\|");
                    //排序
                    Arrays.sort(replayArr);
                }
            } else {
                replayArr = new String[0];
            }
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("result", result);
            msg.setData(data);
            msg.what = SHOW_LIST;
            // The handler receives the result before the loading indicator is hidden and the
            // client is closed.
            mHandler.sendMessage(msg);
            hideLoading();
            client.close();
        }
    }


    private void showList() {
        List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < replayArr.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String temp = replayArr[i];
            // Each entry must contain a '.' and begin with six HHmmss digits. For example,
            // "083015.ext" gives filename "083015" and the label "08:30:15".
            String filename = temp.substring(0, temp.indexOf("."));

            temp = temp.substring(0, 6);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            // The Date object only serves to format the time; the deprecated setters change its
            // hours, minutes and seconds.
            Date d1 = new Date();
            d1.setHours(Convert.toInteger(temp.substring(0, 2)));
            d1.setMinutes(Convert.toInteger(temp.substring(2, 4)));
            d1.setSeconds(Convert.toInteger(temp.substring(4, 6)));
            String strTime = formatter.format(d1);
            map.put("time", strTime);
            map.put("filename", filename);
            contents.add(map);
        }
        adapter = new CustomAdapter(this, contents, R.layout.griditem_title,
                new String[]{"time"}, new int[]{R.id.tv_title});
        adapter.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener() {

            @Override
            public void OnItemLoad(int i, View v, List<Map<String, Object>> list) {
                TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                // The file name is stored as the cell's tag so that the click handler can read it
                // back from the view.
                tv_title.setTag(list.get(i).get("filename").toString());
            }
        });
        adapter.notifyDataSetChanged();
        gv_list.setAdapter(adapter);
        gv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Clicks are ignored when there is no list.
                if (replayArr.length > 0) {
                    TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                    String strTime = tv_title.getText().toString();
                    // Turns the label back into HHmmss, so "08:30:15" becomes "083015".
                    strTime = strTime.replaceAll(":", "");
                    Intent intent = new Intent(mContext, ActRePlay.class);
                    intent.putExtra("sn", sn);
                    intent.putExtra("pass", pass);
                    intent.putExtra("cameraName", cameraName);
                    intent.putExtra("date", date);
                    intent.putExtra("time", strTime);
                    intent.putExtra("filename", tv_title.getTag().toString());
                    intent.putExtra("ip", ip);
                    intent.putExtra("iscloud", isCloud);
                    debugLog("click filename:" + tv_title.getTag().toString());
                    playing = true;
                    startActivity(intent);
                }
            }
        });
    }
}
