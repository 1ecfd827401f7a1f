/*
 * Lets the user create, edit or delete one arm or disarm schedule entry for a camera, stores it
 * through AlarmClockDaoImpl, and uploads the camera's list of entries to the server. Plus and
 * minus buttons step the hour and minute fields, once per tap or every 150 ms while held. The
 * seven weekday toggles keep their on/off state in gmGlobal singleton flags, so the state outlives
 * this activity. Saving runs from the on-screen back button or the hardware back key: both build a
 * repeat string from those flags, write the row with "24:00" in the unused time slot, and in edit
 * mode cancel and re-register a local AlarmManager broadcast to CallAlarm. onCreate must run
 * first, because it loads the camera, the edited row and the starting mode from the launching
 * Intent.
 */
package com.zennonex.smarteye4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennonex.smarteye4.alarm.CallAlarm;
import com.zennonex.smarteye4.alarm.db.AlarmClock;
import com.zennonex.smarteye4.alarm.db.AlarmClockDaoImpl;
import com.zennonex.smarteye4.alarm.db.Camera;
import com.zennonex.smarteye4.alarm.db.ScheduleTime;
import com.zennonex.smarteye4.alarm.db.MyCustomException;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edit mode applies when the Intent carries "_bftime"; otherwise the screen adds a new entry. The
 * mode is held in bf_b and cf_b, and every path that changes one also sets the other to the
 * opposite value.
 */
public class ActAlarmSet extends BaseActivity {
	
	/**
	 * Weekday toggle buttons: bn_one to bn_six stand for days 1 to 6 in the stored repeat string,
	 * and bn_zero stands for day 7.
	 */
	private Button bn_zero,bn_one,bn_two,bn_three,bn_four,bn_five,bn_six;          //闹钟设置
	/**
	 * Plus/minus image buttons: names ending in r decrease a field and names ending in a increase
	 * it; the hb/mb ones edit tv_hb/tv_mb and the hz/mz ones edit tv_hz/tv_mz.
	 */
	private ImageButton ibn_hbr,ibn_hba,ibn_mbr,ibn_mba,ibn_hzr,ibn_hza,ibn_mzr,ibn_mza;
	private Button bn_back;                                            //返回按钮
	private Button bn_save;			//完成按钮
	private Button bn_cancel;		//取消保存按钮
	/**
	 * Two-digit hour and minute fields. Only tv_hz and tv_mz supply the time that gets saved; in
	 * edit mode tv_hb and tv_mb show the "24:00" side of the row.
	 */
	private	TextView tv_hb,tv_mb,tv_hz,tv_mz;
	/**
	 * Camera serial and password from the Intent. sn goes into the alarm broadcast, the DAO query
	 * and the upload, and pass goes only to the upload.
	 */
	private String sn, pass;
	
	/**
	 * Camera read from the "entra" bundle under "photo". Every save path calls its get_id(), so it
	 * must be present before any save.
	 */
	private Camera shexiangtou;
	
	private AlarmClockDaoImpl dao;

	GestureDetector detector;

	/**
	 * Row primary key from the "_id" extra, 0 when the extra is absent; it builds the "_id=" where
	 * clause for update and delete.
	 */
	private int id;						//数据库主键
	/**
	 * Non-null only in edit mode; this null check is what separates editing from adding in
	 * onCreate, setUpView and both save paths.
	 */
	private String Bftime;				//布防时间
	private String Cftime;				//撤防时间
	/**
	 * Repeat string of the edited row, for example "1,,3,,,,7,", which onCreate parses to restore
	 * the weekday toggles.
	 */
	private String repeate;				//重复布防时间
	
	/**
	 * Codes written to gmGlobal BZ_LONGCLICK by the long-click listener; mRunnable reads the code
	 * to know which field to step and in which direction.
	 */
	private static final int BHR = 1;	//布防小时-
	private static final int BHA = 2;	//布防小时+
	private static final int BMR = 3;	//布防分钟-
	private static final int BMA = 4;	//布防分钟+
	private static final int ZHR = 5;	//撤防小时-
	private static final int ZHA = 6;	//撤防小时+
	private static final int ZMR = 7;	//撤防分钟-
	private static final int ZMA = 8;	//撤防分钟+
	
	private Button bn_bf,bn_cf;
	/**
	 * bf_b puts the entered time in the Bftime slot and cf_b puts it in the Cftime slot; onCreate
	 * starts with bf_b true.
	 */
	private boolean bf_b = false;		//布防状态
	private boolean cf_b = false;		//撤防状态
	
	private boolean isSave = false;
	/**
	 * Open-state text, copied into temStr on save. The saved rows receive "开" directly rather than
	 * this field.
	 */
	private String isOpentime1 = "开";	//开关状态
    /**
     * The "SAVE_BZ" preferences file and its editor, both opened in onCreate.
     */
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
	private AlarmClock alarmClock; //闹钟类；
	/**
	 * Per-day pieces of the repeat string, each "n," when that day is on and "," when it is off.
	 * Joined, they always hold seven commas, so every day keeps a fixed position.
	 */
	private String ONE = ",", TWO = ",", THREE = ",", FOUR = ",", FIVE = ",", 
			SIX = ",", ZERO = ",";
	
	private StringBuffer sb;
	private String repeatString1;
    /**
     * Read from the "config" preferences key "language"; the value 1 selects the English button
     * drawables and any other value selects the default drawables.
     */
    private int language = 0; // 0--简体中文  1--英文

	/**
	 * Created when the activity is constructed, so it posts to the main thread, where the text
	 * views may be changed.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Steps one field by one unit per run, chosen by BZ_LONGCLICK, then reposts itself. It keeps
	 * running until the touch or click listener calls removeCallbacks.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			int hour, minute;
			if (gmGlobal.Instance().BZ_LONGCLICK == BHA) {
				// Hours wrap in both directions and are zero-padded: "23" plus one gives 24, shown
				// as "00"; "09" plus one gives "10"; "00" minus one gives -1, shown as "23". The
				// field text must be numeric or parseInt throws.
				hour = Integer.parseInt(tv_hb.getText().toString());
				hour++;
				if(hour > 23){
					tv_hb.setText("00");
				}else if(hour < 10){
					tv_hb.setText("0" + hour);
				}else{
				    tv_hb.setText(hour + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == BHR) {
				hour = Integer.parseInt(tv_hb.getText().toString());
				hour--;
				if(hour < 0){
					tv_hb.setText("23");
				}else if(hour < 10){
					tv_hb.setText("0" + hour);
				}else{
				    tv_hb.setText(hour + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == BMA) {
				// Minutes wrap the same way over 0 to 59: "59" plus one shows "00", "00" minus one
				// shows "59", and "05" minus one shows "04".
				minute = Integer.parseInt(tv_mb.getText().toString());
				minute++;
				if(minute > 59){
					tv_mb.setText("00");
				}else if(minute < 10){
					tv_mb.setText("0" + minute);
				}else{
				    tv_mb.setText(minute + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == BMR) {
				minute= Integer.parseInt(tv_mb.getText().toString());
				minute--;
				if(minute < 0){
					tv_mb.setText("59");
				}else if(minute < 10){
					tv_mb.setText("0" + minute);
				}else{
				    tv_mb.setText(minute + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == ZHA) {
				hour = Integer.parseInt(tv_hz.getText().toString());
				hour++;
				if(hour > 23){
					tv_hz.setText("00");
				}else if(hour < 10){
					tv_hz.setText("0" + hour);
				}else{
				    tv_hz.setText(hour + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == ZHR) {
				hour = Integer.parseInt(tv_hz.getText().toString());
				hour--;
				if(hour < 0){
					tv_hz.setText("23");
				}else if(hour < 10){
					tv_hz.setText("0" + hour);
				}else{
				    tv_hz.setText(hour + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == ZMA) {
				minute = Integer.parseInt(tv_mz.getText().toString());
				minute++;
				if(minute > 59){
					tv_mz.setText("00");
				}else if(minute < 10){
					tv_mz.setText("0" + minute);
				}else{
				    tv_mz.setText(minute + "");
				}
			}
			else if (gmGlobal.Instance().BZ_LONGCLICK == ZMR) {
				minute = Integer.parseInt(tv_mz.getText().toString());
				minute--;
				if(minute < 0){
					tv_mz.setText("59");
				}else if(minute < 10){
					tv_mz.setText("0" + minute);
				}else{
				    tv_mz.setText(minute + "");
				}
			}
    		 // The 150 ms repost is what turns a held button into repeated steps; without it a
    		 // long press would step the field only once.
    		 mHandler.postDelayed(mRunnable, 150);
		}
	};
			
	/**
	 * Starts the repeat on a long press. The runnable is posted before BZ_LONGCLICK is set, but it
	 * only runs after this method returns on the same thread, so it already sees the new code.
	 */
	View.OnLongClickListener onlongclick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			mHandler.post(mRunnable);
			switch(v.getId())
			{
			case R.id.ibn_hbr:
    			gmGlobal.Instance().BZ_LONGCLICK = BHR;
				break;
    		case R.id.ibn_hba:
    			gmGlobal.Instance().BZ_LONGCLICK = BHA;
				break;
    		case R.id.ibn_mbr:
    			gmGlobal.Instance().BZ_LONGCLICK = BMR;
				break;
    		case R.id.ibn_mba:
    			gmGlobal.Instance().BZ_LONGCLICK = BMA;
				break;
    		case R.id.ibn_hzr:
    			gmGlobal.Instance().BZ_LONGCLICK = ZHR;
				break;
    		case R.id.ibn_hza:
    			gmGlobal.Instance().BZ_LONGCLICK = ZHA;
				break;
    		case R.id.ibn_mzr:
    			gmGlobal.Instance().BZ_LONGCLICK = ZMR;
				break;
    		case R.id.ibn_mza:
    			gmGlobal.Instance().BZ_LONGCLICK = ZMA;
				break;
			}
			// Returning false leaves the long press unconsumed, so Android can still deliver a
			// click when the finger lifts. onClick then stops the repeat and steps the field once
			// more.
			return false;
		}
	};
	
	/**
	 * Stops the repeat when the finger lifts or the gesture is cancelled. Returning false lets the
	 * button's own touch handling go on, and that handling is what fires clicks and long clicks.
	 */
	View.OnTouchListener ontouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		  if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			  mHandler.removeCallbacks(mRunnable);
		  }
		  return false;
		}
	};
	
    /**
     * Shared handler for every button on the screen. Removing mRunnable first means any tap ends a
     * repeat that is still running.
     */
    View.OnClickListener onclick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mHandler.removeCallbacks(mRunnable);
            switch(v.getId()){
                case R.id.bn_zero:
                	// Each weekday tap flips the shared gmGlobal flag and shows yellow text when
                	// on, white when off. The save paths read the flag, not the colour.
                	if(gmGlobal.Instance().BN_ZERO){
                		gmGlobal.Instance().BN_ZERO = false;
                		bn_zero.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_ZERO = true;
                		bn_zero.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_one:
                	if(gmGlobal.Instance().BN_ONE){
                		gmGlobal.Instance().BN_ONE = false;
                		bn_one.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_ONE = true;
                		bn_one.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_two:
                	if(gmGlobal.Instance().BN_TWO){
                		gmGlobal.Instance().BN_TWO = false;
                		bn_two.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_TWO = true;
                		bn_two.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_tree:
                	if(gmGlobal.Instance().BN_THREE){
                		gmGlobal.Instance().BN_THREE = false;
                		bn_three.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_THREE = true;
                		bn_three.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_four:
                	if(gmGlobal.Instance().BN_FOUR){
                		gmGlobal.Instance().BN_FOUR = false;
                		bn_four.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_FOUR = true;
                		bn_four.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_five:
                	if(gmGlobal.Instance().BN_FIVE){
                		gmGlobal.Instance().BN_FIVE = false;
                		bn_five.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_FIVE = true;
                		bn_five.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_six:
                	if(gmGlobal.Instance().BN_SIX){
                		gmGlobal.Instance().BN_SIX = false;
                		bn_six.setTextColor(getResources().getColor(R.color.white));
                	}else{
                		gmGlobal.Instance().BN_SIX = true;
                		bn_six.setTextColor(getResources().getColor(R.color.yellow));
                	}
                    break;
                case R.id.bn_bz_back:
                    // On-screen back button: saves the entry. For example, with days 1 and 7 on,
                    // the pieces give "1,,,,,,7,". With no day on the string is ",,,,,,,", which
                    // the scheduling code treats as a one-time entry.
                    if(gmGlobal.Instance().BN_ZERO){
                        ZERO = "7,";
                    }else{
                        ZERO = ",";
                    }
                    if(gmGlobal.Instance().BN_ONE){
                        ONE = "1,";
                    }else{
                        ONE = ",";
                    }
                    if(gmGlobal.Instance().BN_TWO){
                        TWO = "2,";
                    }else{
                        TWO = ",";
                    }
                    if(gmGlobal.Instance().BN_THREE){
                        THREE = "3,";
                    }else{
                        THREE = ",";
                    }
                    if(gmGlobal.Instance().BN_FOUR){
                        FOUR = "4,";
                    }else{
                        FOUR = ",";
                    }
                    if(gmGlobal.Instance().BN_FIVE){
                        FIVE = "5,";
                    }else{
                        FIVE = ",";
                    }
                    if(gmGlobal.Instance().BN_SIX){
                        SIX = "6,";
                    }else{
                        SIX = ",";
                    }
                    String[] temStr = new String[4];
                    // tmpS1 comes from the upper fields and tmpS2 from the lower ones; only tmpS2
                    // goes into the saved row.
                    String tmpS1 = tv_hb.getText().toString() + ":" + tv_mb.getText().toString();
                    String tmpS2 = tv_hz.getText().toString() + ":" + tv_mz.getText().toString();
                    
                    repeatString1 = ONE + TWO + THREE + FOUR + FIVE + SIX + ZERO;//重复的星期
                    // Edit path: rewrites the existing row, cancels its old local alarms by id,
                    // and registers a new alarm built from the row's updated values.
                    if(Bftime != null){
                        String whereClause = "_id=" + id ;
                        // The slot not in use is filled with "24:00". setAlarmItem and onCreate
                        // both rely on that text to tell arm entries from disarm entries.
                        if(bf_b){
                            alarmClock.setBftime(tmpS2);
                            alarmClock.setCftime("24:00");
                        }else if(cf_b){
                            alarmClock.setBftime("24:00");
                            alarmClock.setCftime(tmpS2);
                        }
                        alarmClock.setRepeatdate(repeatString1);
                        alarmClock.setShexiangtou_id(shexiangtou.get_id());
                        alarmClock.setName("");
                        alarmClock.setIsopen("开");
                        try {
                            dao.update(alarmClock, whereClause, null);
                        } catch (MyCustomException e1) {
                            e1.printStackTrace();
                        }//更新闹钟表记录
                    
                        temStr[0] = tmpS1;
                        temStr[1] = tmpS2;
                        temStr[2] = repeatString1;
                        temStr[3] = isOpentime1;
                        // The cancel must come before setAlarmItem. deleteAlarm clears both
                        // request codes id and -id, so calling it afterwards would also cancel the
                        // new alarm; calling it first also removes an alarm of the other mode when
                        // the mode was switched.
                        deleteAlarm(alarmClock.get_id());//取消原来的布防或撤防定时
                        setAlarmItem(alarmClock.getCftime(),alarmClock.getBftime(),
                                alarmClock.getRepeatdate(),sn,alarmClock.getIsopen(),alarmClock.get_id());
                        // finish() only asks for the activity to close; the upload and the toast
                        // below still run in this same call.
                        finish();
                    } else {    
                        // Add path: a row is built only when a mode is selected. No local
                        // AlarmManager alarm is registered on this path.
                        gmGlobal.Instance().ENABLE = true;
                        //把闹钟加到数据库里面;
                        AlarmClock naozhong = new AlarmClock();
                        // With neither mode set nothing is stored, but the upload and toast below
                        // still run.
                        if (!bf_b && !cf_b) {

                        } else {
                            if(bf_b){
                                naozhong.setBftime(tmpS2);
                                naozhong.setCftime("24:00");
                            }else if(cf_b){
                                naozhong.setBftime("24:00");
                                naozhong.setCftime(tmpS2);
                            }
                            naozhong.setName("");
                            naozhong.setRepeatdate(repeatString1);
                            naozhong.setIsopen("开");
                            setArm(repeatString1);
                            System.out.println("shexiangtou_id--->"+shexiangtou.get_id());
                            naozhong.setShexiangtou_id(shexiangtou.get_id());
                            
                            try {
                                dao.add(naozhong);
                            } catch (MyCustomException e1) {
                                e1.printStackTrace();
                            }
                       
                            temStr[0] = tmpS1;
                            temStr[1] = tmpS2;
                            temStr[2] = repeatString1;
                            temStr[3] = isOpentime1;
                            isSave = true;
                        }
                    }
                    
                    // Uploads the camera's whole list after any save. A result of 1 gives the
                    // success message for the current mode; any other value gives the
                    // request-failed message.
                    int n = uploadAlarms();
                    String msg ;
                    switch (n) {
                        case 1:
                            msg = bf_b?getString(R.string.alarmclock_open_enabled):getString(R.string.alarmclock_close_enabled);
                            break;
                        default:
                            msg = getString(R.string.request_fail);
                            break;
                    }
                    showToast(msg);
                    finish();
                    break;
                // Selects arm mode and swaps the two button images to show it, picking English or
                // default drawables from language.
                case R.id.ibn_bf:
                    bn_bf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_set_en : R.drawable.bf_up));
                    bn_cf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_cancel_en_gr : R.drawable.cf_down));
                    bf_b = true;
                    cf_b = false;
                    break;
                // Selects disarm mode; this mirrors the arm case, with the drawables swapped the
                // other way.
                case R.id.ibn_cf:
                    bn_bf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_set_en_gr : R.drawable.bf_down));
                    bn_cf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_cancel_en : R.drawable.cf_up));
                    bf_b = false;
                    cf_b = true;
                    break;
                case R.id.ibn_hbr:
                    // A single tap steps the field once, with the same wrap rules as mRunnable;
                    // for example hour "00" minus one gives "23".
                    int b = Integer.parseInt(tv_hb.getText().toString());
                            b--;
                            if(b < 0){
                                tv_hb.setText("23");
                            }else if(b < 10){
                                tv_hb.setText("0" + b);
                            }else{
                                tv_hb.setText(b + "");
                            }
                    break;
                case R.id.ibn_hba:
                    int a = Integer.parseInt(tv_hb.getText().toString());
                            a++;
                            if(a > 23){
                                tv_hb.setText("00");
                            }else if (a < 10){
                                tv_hb.setText("0" + a);
                            }else{
                                tv_hb.setText(a + "");
                            }
                    break;
                case R.id.ibn_mbr:
                    int d = Integer.parseInt(tv_mb.getText().toString());
                            d--;
                            if(d < 0){
                                tv_mb.setText("59");
                            }else if (d < 10){
                                tv_mb.setText("0" + d);
                            }else{
                                tv_mb.setText(d + "");
                            }
                    break;
                case R.id.ibn_mba:
                    int c = Integer.parseInt(tv_mb.getText().toString());
                            c++;
                            if(c > 59){
                                tv_mb.setText("00");
                            }else if (c < 10){
                                tv_mb.setText("0" + c);
                            }else{
                                tv_mb.setText(c + "");
                            }
                    break;
                case R.id.ibn_hzr:
                    int f = Integer.parseInt(tv_hz.getText().toString());
                            f--;
                            if(f < 0){
                                tv_hz.setText("23");
                            }else if (f < 10){
                                tv_hz.setText("0" + f);
                            }else{
                                tv_hz.setText(f + "");
                            }
                    break;
                case R.id.ibn_hza:
                    int e = Integer.parseInt(tv_hz.getText().toString());
                            e++;
                            if(e > 23){
                                tv_hz.setText("00");
                            }else if (e < 10){
                                tv_hz.setText("0" + e);
                            }else{
                                tv_hz.setText(e + "");
                            }
                    break;
                case R.id.ibn_mzr:
                    int h = Integer.parseInt(tv_mz.getText().toString());
                            h--;
                            if(h < 0){
                                tv_mz.setText("59");
                            }else if (h < 10){
                                tv_mz.setText("0" + h);
                            }else{
                                tv_mz.setText(h + "");
                            }
                    break;
                case R.id.ibn_mza:
                    int g = Integer.parseInt(tv_mz.getText().toString());
                            g++;
                            if(g > 59){
                                tv_mz.setText("00");
                            }else if(g < 10){
                                tv_mz.setText("0" + g);
                            }else{
                                tv_mz.setText(g + "");
                            }
                    break;
                // In edit mode this deletes the entry: it cancels both pending alarms for the id,
                // removes the row and uploads the remaining list. In add mode it only closes the
                // screen.
                case R.id.bn_cancel:
                    if(Bftime != null){
                        deleteAlarm(alarmClock.get_id());
                        String whereClause = "_id=" + id ;
                        try {
                            dao.delete(whereClause,null);
                        } catch (MyCustomException e1) {
                            e1.printStackTrace();
                        }//删除闹钟表记录;
                        uploadAlarms();
                    }
                    finish();
                    break;
            }
        }

        /**通知服务器修改了时间**/
        /**设置布防定时**/
        public void setAlarmItem(String cftime, String bftime, String repeattime,String camera,String isopen,int id){
            // The split keeps positions, so rep[i] holds day i+1 when that day is on and 0 when it
            // is off; for example "1,,3," gives {1,0,3,0,0,0,0}. Because split drops trailing
            // empty strings, an all-off string yields an empty array and rep stays all zero.
            String[] repeat = repeattime.split(",");
            int[] rep = new int[7];
            for(int i = 0 ; i < repeat.length ; i++){
                if(repeat[i].length() > 0){
                    rep[i]=Integer.parseInt(repeat[i]);
                }
            }

            // The time in the slot that does not hold "24:00" is the one scheduled: a "24:00"
            // Bftime means a disarm entry timed by Cftime. If neither slot holds "24:00", nothing
            // is scheduled.
            if(bftime.contains("24:00")){
                //说明是撤防模式
                setTime("撤防", cftime, repeattime, camera, isopen, id, rep);
            }else if(cftime.contains("24:00")){
                //说明是布防模式
                setTime("布防", bftime, repeattime, camera, isopen, id, rep);
            }
        }
        //设置定时
        private void setTime(String state, String bftime, String repeattime,
                String camera, String isopen, int id, int[] rep) {
            // Broadcast to CallAlarm carrying the camera serial, the mode text, the open state and
            // the row id.
            Intent intent1 = new Intent(ActAlarmSet.this, CallAlarm.class);
            intent1.putExtra("camera", camera);
            intent1.putExtra("state", state);
            intent1.putExtra("isopen", isopen);
            intent1.putExtra("naozhon_id", id);
            PendingIntent sender;
            // Arm alarms use request code id and disarm alarms use -id, so the two kinds for one
            // row are separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing match.
            if(state.contains("布防")){
                sender = PendingIntent.getBroadcast(ActAlarmSet.this, id,
                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                sender = PendingIntent.getBroadcast(ActAlarmSet.this, -id,
                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            int nowDay = ScheduleTime.getNowWeek();
            // With no repeat day the alarm fires once: at today's set time if that time is still
            // ahead, otherwise 2 ms after now, so a time already passed fires almost at once.
            if(isZero(rep)){//只选择一次的闹钟
                if(ScheduleTime.differSetTimeAndNowTime(getSetTime(bftime))){
                    //设置的时间大于当前时间
                    am.set(AlarmManager.RTC, getSetTime(bftime), sender);
                }else{
                  //设置的时间小于当前时间
                    long dTime = ScheduleTime.getNowTimeMillis();//当前的时间
                    am.set(AlarmManager.RTC, (dTime+2), sender);
                }
            }else{//每个星期有"选择闹钟"的闹钟
                // For a repeating entry, ScheduleTime picks the next selected day from rep and
                // today, and the distance in days to it. When that day is today and the time has
                // passed, the trigger moves forward by getDifferMillis(7); for another day, the
                // offset for differDay is added to today's set time.
                int setDay = ScheduleTime.getResultDifferDay(rep, nowDay);
                int differDay = ScheduleTime.compareDayNowToNext(nowDay, setDay);
                if(differDay == 0){//今天(开始响铃)
                    if(ScheduleTime.differSetTimeAndNowTime(getSetTime(bftime))){
                    //设置的时间大于当前时间
                      am.set(AlarmManager.RTC, getSetTime(bftime), sender);
                    }else{
                      //设置的时间小于当前时间
                        long dTime = getSetTime(bftime);//设置的时间
                        am.set(AlarmManager.RTC, (dTime+ScheduleTime.getDifferMillis(7)), sender);
                    }
                }else{
                    //不是今天
                    long dTime = getSetTime(bftime);//设置的时间
                    am.set(AlarmManager.RTC, (dTime+ScheduleTime.getDifferMillis(differDay)), sender);
                }
            }
        }
        // Packs the parsed day numbers to the front of a seven-slot array, so "1,,3," gives
        // {1,3,0,0,0,0,0}, then passes the array to isZero.
        private void setArm(String repeatString1) {
            int j = 0;
            String[] re = repeatString1.split(",");
            int[] rep = new int[7];
            for(int i = 0 ; i < re.length; i++){
                if(re[i].length() > 0){
                    rep[j]=Integer.parseInt(re[i]);
                    j = j+1;
                }
            }
            isZero(rep);
        }
        // Returns false at the first nonzero entry, and true when all entries are zero or the
        // array is empty.
        private boolean isZero(int[] rep){//没有选择重复的星期
            boolean z = true;
            for(int i = 0 ; i < rep.length ; i++){
                if(rep[i] == 0){
                    z = true;
                }else{
                    z = false;
                    return z;
                }
            }
            return z;
        }
    };
	
    /**
     * Reads the settings and Intent extras, builds the views and starts in arm mode. In edit mode
     * it then restores the days, mode and times from the row; in add mode it fills the lower
     * fields with the current time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_set);
        mContext = ActAlarmSet.this;
        sharedpreferences = getSharedPreferences("SAVE_BZ", MODE_PRIVATE);
        language = getSharedPreferences( "config", MODE_PRIVATE).getInt("language", 0);
        editor = sharedpreferences.edit();
        //布防，撤防按钮
        bn_bf = (Button) findViewById(R.id.ibn_bf);
        bn_cf = (Button) findViewById(R.id.ibn_cf);
        bn_bf.setOnClickListener(onclick);
        bn_cf.setOnClickListener(onclick);
        bn_bf.setBackgroundDrawable(getResources().getDrawable(
                language == 1 ? R.drawable.alarm_set_en : R.drawable.bf_up));
        bn_cf.setBackgroundDrawable(getResources().getDrawable(
                language == 1 ? R.drawable.alarm_cancel_en_gr : R.drawable.cf_down));
        cf_b = false;
        bf_b = true;
        sb = new StringBuffer();
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        pass = intent.getStringExtra("pass");
        // The same "entra" bundle supplies the camera here and the edited row further down;
        // without the bundle both stay null.
        Bundle bundle = intent.getBundleExtra("entra");
        if(bundle != null){
            shexiangtou = (Camera) bundle.get("photo");
        }
        dao = new AlarmClockDaoImpl(ActAlarmSet.this);
        /**判断是否是编辑闹钟**/
        id = intent.getIntExtra("_id", 0);
        Bftime = intent.getStringExtra("_bftime");
        Cftime = intent.getStringExtra("_cftime");
        repeate = intent.getStringExtra("_repeatdate");        
        // setUpView must run before the edit block below, because that block colours the weekday
        // buttons and fills the time fields it binds.
        setUpView();
        if(Bftime != null){
            // Edit mode clears all seven shared flags, then turns on each day listed. For example
            // "1,,3,,,,7," turns on days 1, 3 and 7, with day 7 mapped to bn_zero.
            String[] r = repeate.split(",");
            gmGlobal.Instance().BN_ZERO = false;
            gmGlobal.Instance().BN_ONE = false;
            gmGlobal.Instance().BN_TWO = false;
            gmGlobal.Instance().BN_THREE = false;
            gmGlobal.Instance().BN_FOUR = false;
            gmGlobal.Instance().BN_FIVE = false;
            gmGlobal.Instance().BN_SIX = false;
            for(int i = 0 ; i < r.length ; i ++){
                if(r[i].length() > 0){
                    int a = Integer.parseInt(r[i]);
                    switch (a) {
                    case 1:
                        gmGlobal.Instance().BN_ONE = true;
                        bn_one.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 2:
                        gmGlobal.Instance().BN_TWO = true;
                        bn_two.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 3:
                        gmGlobal.Instance().BN_THREE = true;
                        bn_three.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 4:
                        gmGlobal.Instance().BN_FOUR = true;
                        bn_four.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 5:
                        gmGlobal.Instance().BN_FIVE = true;
                        bn_five.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 6:
                        gmGlobal.Instance().BN_SIX = true;
                        bn_six.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                    case 7:
                        gmGlobal.Instance().BN_ZERO = true;
                        bn_zero.setTextColor(getResources().getColor(R.color.yellow));
                        break;
                        
                    }
                }

            }
            
            Bundle bundled = intent.getBundleExtra("entra");
            if(bundled != null){
                alarmClock = (AlarmClock) bundled.get("naozhong");
            }
            // Both stored times are "HH:mm", so index 0 holds the hour and index 1 the minute.
            String[] bf = Bftime.split(":");
            String[] cf = Cftime.split(":");
            repeate.split(",");
            // A Bftime hour of "24" marks a disarm entry: its real time comes from Cftime into the
            // lower fields, and the "24:00" side goes to the upper fields. An arm entry is handled
            // the other way round.
            if(bf[0].contains("24")){//说明编辑此闹钟是撤防
                        bn_bf.setBackgroundDrawable(getResources().getDrawable(
                                language == 1 ? R.drawable.alarm_set_en_gr : R.drawable.bf_down));
                        bn_cf.setBackgroundDrawable(getResources().getDrawable(
                                language == 1 ? R.drawable.alarm_cancel_en : R.drawable.cf_up));
                        cf_b = true;
                        bf_b = false;
                tv_hb.setText(bf[0]);
                tv_mb.setText(bf[1]);
                tv_hz.setText(cf[0]);
                tv_mz.setText(cf[1]);
            }else{
                //说明编辑此闹钟是布防
                    bn_bf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_set_en : R.drawable.bf_up));
                    bn_cf.setBackgroundDrawable(getResources().getDrawable(
                            language == 1 ? R.drawable.alarm_cancel_en_gr : R.drawable.cf_down));
                cf_b = false;
                bf_b = true;
                tv_hb.setText(cf[0]);
                tv_mb.setText(cf[1]);
                tv_hz.setText(bf[0]);
                tv_mz.setText(bf[1]);
            }
            
        }else{
            // Add mode fills the lower fields with the current local time, zero-padded; for
            // example 9:05 gives "09" and "05". The gmGlobal day flags are left with whatever
            // values they already held.
            Date d = new Date();
            String hours,minutes;
            if(d.getHours() < 10){
                hours = "0" + d.getHours();
            }else{
                hours = d.getHours() + "";
            }
            
            if(d.getMinutes() < 10){
                minutes = "0" + d.getMinutes();
            }else{
                minutes = d.getMinutes() + "";
            }
            tv_hz.setText(hours);
            tv_mz.setText(minutes);
        }
	}
	
	/**
	 * 初始化界面
	 * 
	 */
	private void setUpView()
	{
		/**闹钟设置*/
		bn_back = (Button) findViewById(R.id.bn_bz_back);
		bn_save = (Button) findViewById(R.id.bn_save);
		bn_cancel = (Button) findViewById(R.id.bn_cancel);
			// In edit mode the cancel button is relabelled "删除", because in that mode it deletes
			// the entry.
			if(Bftime != null){
			    bn_cancel.setText("删除");
			}
		tv_hb = (TextView) findViewById(R.id.tv_time_hb);
		tv_mb = (TextView) findViewById(R.id.tv_time_mb);
		tv_hz = (TextView) findViewById(R.id.tv_time_hz);
		tv_mz = (TextView) findViewById(R.id.tv_time_mz);
    	
		bn_zero = (Button) findViewById(R.id.bn_zero);
		bn_one = (Button) findViewById(R.id.bn_one);
		bn_two = (Button) findViewById(R.id.bn_two);
		bn_three = (Button) findViewById(R.id.bn_tree);
		bn_four = (Button) findViewById(R.id.bn_four);
		bn_five = (Button) findViewById(R.id.bn_five);
		bn_six = (Button) findViewById(R.id.bn_six);
		
		ibn_hbr = (ImageButton) findViewById(R.id.ibn_hbr);
		ibn_hba = (ImageButton) findViewById(R.id.ibn_hba);
		ibn_mbr = (ImageButton) findViewById(R.id.ibn_mbr);
		ibn_mba = (ImageButton) findViewById(R.id.ibn_mba);
		ibn_hzr = (ImageButton) findViewById(R.id.ibn_hzr);
		ibn_hza = (ImageButton) findViewById(R.id.ibn_hza);
		ibn_mzr = (ImageButton) findViewById(R.id.ibn_mzr);
		ibn_mza = (ImageButton) findViewById(R.id.ibn_mza);
		
		// Each plus/minus button gets three listeners: touch ends a repeat, click steps the field
		// once, and long click starts the repeat.
		ibn_hbr.setOnTouchListener(ontouch);
		ibn_hba.setOnTouchListener(ontouch);
		ibn_mbr.setOnTouchListener(ontouch);
		ibn_mba.setOnTouchListener(ontouch);
		ibn_hzr.setOnTouchListener(ontouch);
		ibn_hza.setOnTouchListener(ontouch);
		ibn_mzr.setOnTouchListener(ontouch);
		ibn_mza.setOnTouchListener(ontouch);
		
		ibn_hbr.setOnClickListener(onclick);
		ibn_hba.setOnClickListener(onclick);
		ibn_mbr.setOnClickListener(onclick);
		ibn_mba.setOnClickListener(onclick);
		ibn_hzr.setOnClickListener(onclick);
		ibn_hza.setOnClickListener(onclick);
		ibn_mzr.setOnClickListener(onclick);
		ibn_mza.setOnClickListener(onclick);
		
		ibn_hbr.setOnLongClickListener(onlongclick);
		ibn_hba.setOnLongClickListener(onlongclick);
		ibn_mbr.setOnLongClickListener(onlongclick);
		ibn_mba.setOnLongClickListener(onlongclick);
		ibn_hzr.setOnLongClickListener(onlongclick);
		ibn_hza.setOnLongClickListener(onlongclick);
		ibn_mzr.setOnLongClickListener(onlongclick);
		ibn_mza.setOnLongClickListener(onlongclick);
		
		// The back, save and cancel buttons and the seven weekday toggles all go to the shared
		// onclick handler.
		bn_back.setOnClickListener(onclick);
		bn_save.setOnClickListener(onclick);
		bn_cancel.setOnClickListener(onclick);
		bn_zero.setOnClickListener(onclick);
		bn_one.setOnClickListener(onclick);
		bn_two.setOnClickListener(onclick);
		bn_three.setOnClickListener(onclick);
		bn_four.setOnClickListener(onclick);
		bn_five.setOnClickListener(onclick);
		bn_six.setOnClickListener(onclick);
	}
		
	   /**
     * 删除闹钟
     * @param id
     */
	protected void deleteAlarm(int id){
        // Rebuilds the PendingIntents for request codes id and -id so both the arm and disarm
        // alarms of one row are cancelled. Extras do not take part in PendingIntent matching, so
        // this bare Intent still matches the ones set in setTime.
        Intent intent = new Intent(ActAlarmSet.this, CallAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(this,
                id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent sender1 = PendingIntent.getBroadcast(this,
                -id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(sender);
        am.cancel(sender1);
    }
    /**
     * 把设置的时间转为long类型
     */
    private long getSetTime(String bftime2) {
        // Converts "HH:mm" into epoch milliseconds for that time today in the default time zone,
        // with seconds and milliseconds zeroed. For example "07:30" gives today at 07:30:00.000,
        // whatever the current time. Both parts must be numeric or parseInt throws.
        String[] a = bftime2.split(":");
        int[] b = {Integer.parseInt(a[0]),Integer.parseInt(a[1])};        
        Calendar c = Calendar.getInstance();   
        c.setTimeInMillis(System.currentTimeMillis());   
        c.set(Calendar.HOUR_OF_DAY, b[0]);   
        c.set(Calendar.MINUTE, b[1]);   
        c.set(Calendar.SECOND, 0);   
        c.set(Calendar.MILLISECOND, 0);    
        return c.getTimeInMillis();
    }
    /**
     * For the back key, runs the same save as the on-screen back button and then uploads; unlike
     * that button it shows no toast and ignores the upload result. In add mode with no mode
     * selected it closes without storing anything.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    if(gmGlobal.Instance().BN_ZERO){
                ZERO = "7,";
            }else{
                ZERO = ",";
            }
            if(gmGlobal.Instance().BN_ONE){
                ONE = "1,";
            }else{
                ONE = ",";
            }
            if(gmGlobal.Instance().BN_TWO){
                TWO = "2,";
            }else{
                TWO = ",";
            }
            if(gmGlobal.Instance().BN_THREE){
                THREE = "3,";
            }else{
                THREE = ",";
            }
            if(gmGlobal.Instance().BN_FOUR){
                FOUR = "4,";
            }else{
                FOUR = ",";
            }
            if(gmGlobal.Instance().BN_FIVE){
                FIVE = "5,";
            }else{
                FIVE = ",";
            }
            if(gmGlobal.Instance().BN_SIX){
                SIX = "6,";
            }else{
                SIX = ",";
            }
            String[] temStr = new String[4];
            String tmpS1 = tv_hb.getText().toString() + ":" + tv_mb.getText().toString();
            String tmpS2 = tv_hz.getText().toString() + ":" + tv_mz.getText().toString();
            
            // Built the same way as in the click handler: seven comma-ended pieces in the order of
            // days 1 to 6, then 7.
            repeatString1 = ONE + TWO + THREE + FOUR + FIVE + SIX + ZERO;//重复的星期
            if(Bftime != null){
                String whereClause = "_id=" + id ;
                if(bf_b){
                    alarmClock.setBftime(tmpS2);
                    alarmClock.setCftime("24:00");
                }else if(cf_b){
                    alarmClock.setBftime("24:00");
                    alarmClock.setCftime(tmpS2);
                }
                alarmClock.setRepeatdate(repeatString1);
                alarmClock.setShexiangtou_id(shexiangtou.get_id());
                alarmClock.setName("");
                alarmClock.setIsopen("开");
                Log.d("xl_sendi", "naoZ.getId:"+alarmClock.get_id());
                try {
                    dao.update(alarmClock, whereClause, null);
                } catch (MyCustomException e1) {
                    e1.printStackTrace();
                }//更新闹钟表记录
            
                temStr[0] = tmpS1;
                temStr[1] = tmpS2;
                temStr[2] = repeatString1;
                temStr[3] = isOpentime1;
                // The old alarms are cancelled before the new one is set, for the same reason as
                // in the click handler: both use the same request codes.
                deleteAlarm(alarmClock.get_id());//取消原来的布防或撤防定时
                setAlarmItem(alarmClock.getCftime(),alarmClock.getBftime(),
                        alarmClock.getRepeatdate(),sn,
                        alarmClock.getIsopen(),alarmClock.get_id());
                finish();
            } else {    
                gmGlobal.Instance().ENABLE = true;
                //把闹钟加到数据库里面;
                AlarmClock naozhong = new AlarmClock();
                if (!bf_b && !cf_b) {
                    finish();
                } else {
                    if(bf_b){
                        naozhong.setBftime(tmpS2);
                        naozhong.setCftime("24:00");
                    }else if(cf_b){
                        naozhong.setBftime("24:00");
                        naozhong.setCftime(tmpS2);
                    }
                    naozhong.setName("");
                    naozhong.setRepeatdate(repeatString1);
                    naozhong.setIsopen("开");
                    setArm(repeatString1);
                    System.out.println("shexiangtou_id--->"+shexiangtou.get_id());
                    naozhong.setShexiangtou_id(shexiangtou.get_id());
                    
                    try {
                        dao.add(naozhong);
                    } catch (MyCustomException e1) {
                        e1.printStackTrace();
                    }
                
                    temStr[0] = tmpS1;
                    temStr[1] = tmpS2;
                    temStr[2] = repeatString1;
                    temStr[3] = isOpentime1;
                    isSave = true;
                    finish();
                }
            }
            // Runs on both the edit and add paths, after finish() has been requested.
            uploadAlarms();//通知服务器修改了时间
		}
		return bf_b;
	}
    /** 把这个摄像机的定时列表上传到服务器,返回上传结果 */
    private int uploadAlarms(){
        // Queries this camera's rows and sends them with sn and pass through
        // client.uploadAlarmTime. If the query throws, the list stays null and is still passed on.
        // The returned value is the upload result, which the back button treats as success only
        // when it is 1.
        List<AlarmClock> list = null;
        try {
            //这个是用来返回列表的接口
            list = dao.query(shexiangtou.get_id(),0,sn,false);
        } catch (MyCustomException e1) {
            e1.printStackTrace();
        }
        return client.uploadAlarmTime(list,sn,pass);
    }
    /**设置布防定时**/
    private void setAlarmItem(String cftime, String bftime, String repeattime,String camera,String isopen,int id){
        // Called from onKeyDown; onClick uses the listener's own method with the same logic.
        // Position i of the split repeat string holds day i+1, or 0 when that day is off.
        String[] repeat = repeattime.split(",");
        int[] rep = new int[7];
        for(int i = 0 ; i < repeat.length ; i++){
            if(repeat[i].length() > 0){
                rep[i]=Integer.parseInt(repeat[i]);
            }
        }

        if(bftime.contains("24:00")){
            //说明是撤防模式
            setTime("撤防", cftime, repeattime, camera, isopen, id, rep);
        }else if(cftime.contains("24:00")){
            //说明是布防模式
            setTime("布防", bftime, repeattime, camera, isopen, id, rep);
        }
    }
    //设置定时
    private void setTime(String state, String bftime, String repeattime,
            String camera, String isopen, int id, int[] rep) {
        // Same scheduling as the listener's setTime: request code id for arm and -id for disarm, a
        // one-shot or a weekly trigger, always with RTC, so the alarm does not wake a sleeping
        // device.
        Intent intent1 = new Intent(ActAlarmSet.this, CallAlarm.class);
        intent1.putExtra("camera", camera);
        intent1.putExtra("state", state);
        intent1.putExtra("isopen", isopen);
        intent1.putExtra("naozhon_id", id);
        PendingIntent sender;
        if(state.contains("布防")){
            sender = PendingIntent.getBroadcast(ActAlarmSet.this, id,
                    intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            sender = PendingIntent.getBroadcast(ActAlarmSet.this, -id,
                    intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // The current weekday from ScheduleTime seeds the search for the next selected day of a
        // repeating entry.
        int nowDay = ScheduleTime.getNowWeek();
        if(isZero(rep)){//只选择一次的闹钟
            if(ScheduleTime.differSetTimeAndNowTime(getSetTime(bftime))){
                //设置的时间大于当前时间
                am.set(AlarmManager.RTC, getSetTime(bftime), sender);
            }else{
              //设置的时间小于当前时间
            long dTime = ScheduleTime.getNowTimeMillis();//当前的时间
                // A one-time entry whose time has passed fires 2 ms after now instead of being
                // dropped.
                am.set(AlarmManager.RTC, (dTime+2), sender);
            }
        }else{//每个星期有"选择闹钟"的闹钟
            int setDay = ScheduleTime.getResultDifferDay(rep, nowDay);
            int differDay = ScheduleTime.compareDayNowToNext(nowDay, setDay);
            if(differDay == 0){//今天(开始响铃)
                if(ScheduleTime.differSetTimeAndNowTime(getSetTime(bftime))){
                //设置的时间大于当前时间
                    am.set(AlarmManager.RTC, getSetTime(bftime), sender);
                }else{
                    //设置的时间小于当前时间
                    long dTime = getSetTime(bftime);//设置的时间
                    // Today is a selected day but the time has passed, so the trigger moves
                    // forward by getDifferMillis(7) from today's set time.
                    am.set(AlarmManager.RTC, (dTime+ScheduleTime.getDifferMillis(7)), sender);
                }
            }else{
                //不是今天
                long dTime = getSetTime(bftime);//设置的时间
                am.set(AlarmManager.RTC, (dTime+ScheduleTime.getDifferMillis(differDay)), sender);
            }
        }
    }
    /**
     * Compacts the selected day numbers to the front of the array, as the listener's setArm does,
     * before checking them with isZero.
     */
    private void setArm(String repeatString1) {
        int j = 0;
        String[] re = repeatString1.split(",");
        int[] rep = new int[7];
        for(int i = 0 ; i < re.length; i++){
            if(re[i].length() > 0){
                rep[j]=Integer.parseInt(re[i]);
                j = j+1;
            }
        }
        isZero(rep);
    }
    /**
     * An empty or all-zero array means no repeat day is selected, which makes the entry a one-time
     * alarm in setTime.
     */
    private boolean isZero(int[] rep){//没有选择重复的星期
        boolean z = true;
        for(int i = 0 ; i < rep.length ; i++){
            if(rep[i] == 0){
                z = true;
            }else{
                z = false;
                return z;
            }
        }
        return z;
    }

    /**
     * onPause and onResume report this screen's pause and resume to MobclickAgent, so the two
     * calls stay paired for its analytics session.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
