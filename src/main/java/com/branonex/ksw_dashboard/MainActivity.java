/*
 * Shows a car dashboard screen. On creation it reads stored system variables to choose the layout,
 * the full-screen state, the speed range and the dial style, then wires up the gauges, status
 * texts, door icons and a three-page swipeable info panel. Vehicle data arrives two ways:
 * broadcasts handled by EventReceiver update speed, rpm, seat belt and clock text directly, while
 * callbacks from the bound event service become Handler messages, so byte frames are parsed on the
 * main thread by refreshData and parseDoorStatus. While resumed, the Handler sends a poll command
 * to the service every 500 ms and, once, three framed commands through sendCanbusCommand. The
 * service is bound on the first resume after onCreate, and onDestroy clears messages, unbinds and
 * unregisters in that order.
 */
package com.branonex.ksw_dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branonex.aidl.EventCallback;
import com.branonex.eventcenter.EventService;
import com.branonex.ksw_dashboard.util.HexUtil;
import com.branonex.ksw_dashboard.view.MyQAnalogClock;
import com.branonex.ksw_dashboard.view.MyQAnalogClock2;
import com.branonex.ksw_dashboard.view.RotateDialScale;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own click listener for the indicator checkboxes, the speed dial and the dial-select
 * overlay, and as the RadioGroup listener for the dial style modes.
 */
public class MainActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{

	//表盘相关的控件
	private ImageView backgroundImage;
	private TextView curTimeText;
	private MyQAnalogClock rpmClock;
	private MyQAnalogClock2 speedClock;
	private RotateDialScale speedDial;
	private RotateDialScale rpmDial;
	/**
	 * Static, so these values are shared by every instance of this activity; systemMode selects
	 * layouts and parsing branches, and speedValue holds twenty times the received speed in both
	 * refreshData and EventReceiver.
	 */
	public static int systemMode = 0;
	public static int speedValue = 0;
	public static int rpmValue = 0;
	/**
	 * Last speed and rpm taken from a data frame, without the scaling applied to speedValue.
	 */
	public int speedRaw;
	public int rpmRaw;
	private RelativeLayout dashboardSelectLayout;

	private String clientName;
	/**
	 * Value of KSW_DASHBOARD_SELECT; together with client name ALS it picks among the ALS layouts,
	 * and a value of 1 makes applyMaxSpeedScale do nothing.
	 */
	private int dashboardSelect;
	//里程、平均车速、油量、温度、车速、转速
	TextView distanceText;
	TextView avgSpeedText;
	TextView fuelText;
	TextView tempText;
	TextView speedText;
	TextView rpmText;

	TextView parkBrakeText;
	CheckBox parkBrakeCheck;
	TextView beltText;
	CheckBox beltCheck;
	ImageView doorFrontLeftIcon;
	ImageView doorFrontRightIcon;
	ImageView doorRearLeftIcon;
	ImageView doorRearRightIcon;
	ImageView doorTopIcon;
	ImageView doorBottomIcon;
	private RelativeLayout carInfoLayout;
	private CheckBox redCheck;
	private CheckBox blueCheck;
	private CheckBox whiteCheck;
	private ViewPager viewPager;
	//车辆数据
	private int mileage = 0;
	private int avgSpeed = 0;
	private int fuelLevel = 0;
	private int temperature = 0;
	/**
	 * Raw speed and rpm from the last frame; refreshGauges maps them to dial angles against fixed
	 * full scales of 260 and 8000.
	 */
	private int speedScale = 0;
	private int rpmScale = 0;
	boolean milesUnit=false;
	boolean fahrenheitUnit=false;
	/**
	 * Fahrenheit temperature from the last frame, shown as is, without the division by ten used
	 * for Celsius.
	 */
	int tempFraction=0;
	boolean parkBrakeOn=false;
	boolean beltOn=false;
	boolean doorFrontLeftOpen=false;
	boolean doorFrontRightOpen=false;
	boolean doorRearLeftOpen=false;
	boolean doorRearRightOpen=false;
	boolean doorTopOpen=false;
	boolean doorBottomOpen=false;

	/**
	 * 41 and 101 are the UI types with their own layout handling; any other value falls back to
	 * activity_main.
	 */
	public int uiType=41;
	public SysVarClient settings=null;
	/**
	 * Set in onCreate and cleared by the first onResume, so the event service is bound once per
	 * creation rather than on every resume.
	 */
	private boolean initialized=false;
	/**
	 * doorSetting 1 swaps the left/right bit mapping in parseDoorStatus; doorDisplaySetting 0 also
	 * reads the rear doors, and 2 ignores door frames entirely.
	 */
	private int doorSetting=0;
	private int doorDisplaySetting=0;
	private int maxSpeedSetting=0;

	/**
	 * notifyAll is called on this lock whenever the service connects or disconnects, waking any
	 * thread waiting for canService to change.
	 */
	private final Object serviceLock = new Object();
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every sender checks it
	 * and silently drops its command while it is null.
	 */
	private EventService canService = null;

	private EventReceiver eventReceiver;

	@Override
	public void onClick(View v) {
		// The three indicator checkboxes jump the pager to pages 0, 1 and 2; a tap on the speed
		// dial opens the dial-style overlay; the return button or a tap on the overlay itself
		// closes it.
		switch (v.getId()) {
		case R.id.cb_hong:
			if(viewPager!=null){
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.cb_lan:
			if(viewPager!=null){
				viewPager.setCurrentItem(1);
			}
			break;
		case R.id.cb_bai:
			if(viewPager!=null){
				viewPager.setCurrentItem(2);
			}
			break;
		case R.id.RotateDialScale0:
			if(dashboardSelectLayout!=null){
				dashboardSelectLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnReturn:
		case R.id.RlDashoardSelect:
			if(dashboardSelectLayout!=null){
				dashboardSelectLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the layout extend under the status bar; the bar itself is hidden below only for
		// certain UI types and modes.
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		// Settings are read before any setContentView because the layout and full-screen choices
		// depend on them.
		settings = new SysVarClient(this);
		registerEventReceiver();
		uiType=settings.getInt("Set_User_UI_Type", uiType);
		systemMode=settings.getInt("KESAIWEI_SYS_MODE_SELECTION", systemMode);
		clientName=settings.getString("KSW_FACTORY_SET_CLIENT");
		dashboardSelect=settings.getInt("KSW_DASHBOARD_SELECT",dashboardSelect);
		Log.i(TAG, "onCreate: iDashboardSelect = "+dashboardSelect);
		doorSetting=settings.getInt("SYS_DOOR_SET_VALUE_INDEX_KEY", doorSetting);
		doorDisplaySetting=settings.getInt("SYS_DOOR_DISPLAYSET_VALUE_INDEX_KEY",doorDisplaySetting);
		maxSpeedSetting=settings.getInt("SYS_MAX_SPEED_SET_VALUE_INDEX_KEY", maxSpeedSetting);

		// Full-screen flags are set before setContentView. With uiType 41 they apply to client ALS
		// with dashboardSelect 2 and to modes 13 and 16; with uiType 101 they always apply.
		if(uiType==41){
			if("ALS".equalsIgnoreCase(clientName)&&dashboardSelect==2){
				setStatusBarVisible(false);
			}
			if(systemMode==13
					||systemMode==16){
				setStatusBarVisible(false);
			}
		}else if(uiType==101){
			setStatusBarVisible(false);
		}

		//根据界面类型和车型模式选择布局
		if(uiType==41){
			if (systemMode == 3
					||systemMode== 5
					||systemMode == 6
					||systemMode == 14) {
				setContentView(R.layout.kesaiwei_1024x600_activity_main_q5);
			}
			else if (systemMode == 9) {
				setContentView(R.layout.kesaiwei_800x480_activity_main);
			}
			else if (systemMode == 12) {
				setContentView(R.layout.kesaiwei_1280x640_activity_main);
			}
			else if (systemMode== 13
					|| systemMode == 16) {
				if("ALS".equalsIgnoreCase(clientName)&&dashboardSelect==2){
					setContentView(R.layout.kesaiwei_1920x720_activity_main_als_2);
				}else{
					setContentView(R.layout.kesaiwei_1920x720_activity_main);
				}
			}
			else{
				if("ALS".equalsIgnoreCase(clientName)){
					if(dashboardSelect==1){
						setContentView(R.layout.activity_main_als);
					}else if(dashboardSelect==2){
						setContentView(R.layout.activity_main_als_2);
					}else{
						setContentView(R.layout.activity_main);
					}
				}else{
					setContentView(R.layout.activity_main);
				}
			}
		}else if(uiType==101){
			setContentView(R.layout.normal_1920x720_activity_main);
		}else{
			setContentView(R.layout.activity_main);
		}
		// Must be set before the first onResume so that the resume binds the event service.
		initialized=true;
		// initView must run first, because applyMaxSpeedScale, setupViewPager and refreshClock use
		// the views it looks up.
		initView();
		applyMaxSpeedScale();
		setupViewPager();
		refreshClock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy: ");
		// Teardown order: stop the view animations, drop all queued Handler messages so no poll or
		// frame parse runs after destruction, then unbind the service and unregister the receiver.
		if(rpmClock != null)
			rpmClock.stopTicker();
		if(speedClock!=null){
			speedClock.release();
		}

		//清除所有消息
		handler.removeCallbacksAndMessages(null);
		//解绑服务
		unbindEventService();
		//取消广播注册
		unregisterEventReceiver();
	}

	/**
	 * Views are looked up by id in whichever layout onCreate chose; most uses below check for null
	 * because not every layout contains every view.
	 */
	protected void initView() {
		Log.i(TAG, "****initView****");
		arialFont=Typeface.createFromAsset(getAssets(),
				"fonts/ARIAL.TTF");
		backgroundImage=(ImageView)findViewById(R.id.IvBk);
		curTimeText = (TextView) findViewById(R.id.TvCurTime);
		rpmClock = (MyQAnalogClock)findViewById(R.id.myClockRotatingSpeed);
		speedClock= (MyQAnalogClock2)findViewById(R.id.myClockSpeed);
		speedDial=(RotateDialScale)findViewById(R.id.RotateDialScale0);
		if(speedDial!=null){
			speedDial.setOnClickListener(this);
		}
		rpmDial=(RotateDialScale)findViewById(R.id.RotateDialScale1);
		dashboardSelectLayout=(RelativeLayout)findViewById(R.id.RlDashoardSelect);
		if(dashboardSelectLayout!=null){
			dashboardSelectLayout.setOnClickListener(this);
		}
		Button btnReturn =(Button)findViewById(R.id.btnReturn);
		if(btnReturn!=null){
			btnReturn.setOnClickListener(this);
		}
		RadioGroup rgModeSelect =(RadioGroup)findViewById(R.id.RgModeSelect);
		if(rgModeSelect!=null){
			// The listener is attached before the saved mode is restored below, so checking a
			// radio button there also fires onCheckedChanged, which writes the mode back to
			// settings, reapplies the dial style and hides the overlay.
			rgModeSelect.setOnCheckedChangeListener(this);
		}
		RadioButton rbEco=(RadioButton)findViewById(R.id.RbECO);
		RadioButton rbComfort=(RadioButton)findViewById(R.id.RbComfort);
		RadioButton rbSport =(RadioButton)findViewById(R.id.RbSport);
		//恢复模式
		int index=settings.getInt("SYS_DASHBOADR_MODE_SELECT",
				DASHBOARD_MODE_COMFORT);
		// The saved mode defaults to comfort when unset; values other than 0 to 2 change no dial
		// images and check no radio button.
		applyDialStyle(index);
		switch (index) {
			case DASHBOARD_MODE_ECO:
				if(rbEco!=null) rbEco.setChecked(true);
				break;
			case DASHBOARD_MODE_COMFORT:
				if(rbComfort!=null) rbComfort.setChecked(true);
				break;
			case DASHBOARD_MODE_SPORT:
				if(rbSport!=null) rbSport.setChecked(true);
				break;

			default:
				break;
		}
		Log.i(TAG, "initView: myClockSpeed = "+speedClock);
		//车辆数据
		RelativeLayout lytFuel = (RelativeLayout)findViewById(R.id.lyt_youliang);
		RelativeLayout lytTemp = (RelativeLayout)findViewById(R.id.rlWenDu);
		RelativeLayout lytDist = (RelativeLayout)findViewById(R.id.rlLicheng);
		// Mode 11 hides the fuel and temperature panels.
		if(systemMode == 11){
			if(lytFuel!=null){
				lytFuel.setVisibility(View.GONE);
			}
			if(lytTemp!=null){
				lytTemp.setVisibility(View.GONE);
			}
		}

		viewPager=(ViewPager)findViewById(R.id.MViewpaper);
		distanceText = (TextView) findViewById(R.id.tvXuShiLiCheng);
		avgSpeedText = (TextView) findViewById(R.id.tvPinJunSuDu);
		fuelText = (TextView) findViewById(R.id.tvYouLiang);
		tempText = (TextView) findViewById(R.id.tvWenDu);
		speedText = (TextView) findViewById(R.id.tvShunShiSuDu);
		rpmText = (TextView) findViewById(R.id.tvFaDongJiZhuanSu);
		// Each gauge view gets the text view it writes its current value to; the speed dial and
		// the speed clock share speedText.
		if (rpmClock!=null) rpmClock.setmTvCur(rpmText);
		if (speedClock!=null) speedClock.setmTvCur(speedText);
		if (speedDial!=null) speedDial.setmTvCur(speedText);
		if (rpmDial!=null) rpmDial.setmTvCur(rpmText);
		//手刹、安全带、车门
		parkBrakeText = (TextView) findViewById(R.id.tvShouSha);
		beltText = (TextView) findViewById(R.id.tvAnQuanDai);
		parkBrakeCheck = (CheckBox) findViewById(R.id.cbShouSha);
		beltCheck = (CheckBox) findViewById(R.id.cbAnQuanDai);
		doorFrontLeftIcon = (ImageView) findViewById(R.id.door_zuoshang);
		doorFrontRightIcon = (ImageView) findViewById(R.id.door_youshang);
		doorRearLeftIcon = (ImageView) findViewById(R.id.door_zuoxia);
		doorRearRightIcon = (ImageView) findViewById(R.id.door_youxia);
		doorTopIcon = (ImageView) findViewById(R.id.door_shang);
		doorBottomIcon = (ImageView) findViewById(R.id.door_xia);
		carInfoLayout = (RelativeLayout) findViewById(R.id.rl_carinfo);

		//数据页面指示点
		redCheck = (CheckBox) findViewById(R.id.cb_hong);
		blueCheck = (CheckBox) findViewById(R.id.cb_lan);
		whiteCheck = (CheckBox) findViewById(R.id.cb_bai);
		//数据页面控制Check初始化
		if(redCheck!=null){
			redCheck.setChecked(false);
			redCheck.setOnClickListener(this);
		}
		if(blueCheck!=null){
			blueCheck.setChecked(false);
			blueCheck.setOnClickListener(this);
		}
		if(whiteCheck!=null){
			whiteCheck.setChecked(false);
			whiteCheck.setOnClickListener(this);
		}
	}

	/**
	 * Frames the data as '.' followed by the payload and a one-byte checksum, which is the bitwise
	 * complement of the payload bytes summed with 8-bit wraparound. For payload {0x10, 0x20}: the
	 * sum is 0x30, the checksum is 0x30 ^ 0xFF = 0xCF, and the frame is {0x2E, 0x10, 0x20, 0xCF}.
	 * Null or empty payloads are ignored, and the frame is dropped without notice while the
	 * service is not connected.
	 */
	public void sendCanbusCommand(byte byData[]) {
		if (byData == null || byData.length == 0) {
			return;
		}

		byte[] buf = new byte[byData.length + 2];// 长度+头尾
		buf[0] = '.';

		for (int i = 0; i < byData.length; i++) {
			buf[i + 1] = byData[i];
		}
		byte bCheck = 0;
		// The sum covers buf[1..length], the payload only and not the leading '.'; byte addition
		// wraps modulo 256.
		for (int i = 1; i < byData.length + 1; i++) {
			bCheck += buf[i];
		}

		bCheck ^= 0xFF;
		buf[byData.length + 1] = bCheck;

		try {
			if (canService != null) {
				canService.writeBytes(buf);
				Log.i(TAG, "SendCmdLstToCanbus: byData = "+HexUtil.bytesToHex(buf));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called in onCreate and undone only in onDestroy, so speed, rpm, seat belt and minute-tick
	 * broadcasts keep updating the views while the activity is stopped.
	 */
	public void registerEventReceiver(){
		if(eventReceiver==null){
			eventReceiver = new EventReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SPEED_EVT");
		filter.addAction("com.choiceway.eventcenter.EventUtils.ZXW_CAN_ROTATING_SPEED_EVT");
		filter.addAction("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SEATBELT_EVT");
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(eventReceiver, filter);
	}
	/**
	 * Nulls the receiver after unregistering, so a second call does nothing instead of throwing.
	 */
	public void unregisterEventReceiver(){
		if(eventReceiver!=null){
			unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.i(TAG, "onCheckedChanged: ");
		int index=DASHBOARD_MODE_DEFAULT;
		if(checkedId==R.id.RbECO){
			Log.i(TAG, "onCheckedChanged: 节能模式");
			index= DASHBOARD_MODE_ECO;
		}else if(checkedId==R.id.RbComfort){
			Log.i(TAG, "onCheckedChanged: 舒适模式");
			index= DASHBOARD_MODE_COMFORT;
		}else if(checkedId==R.id.RbSport){
			Log.i(TAG, "onCheckedChanged: 运动模式");
			index= DASHBOARD_MODE_SPORT;
		}
		settings.putString("SYS_DASHBOADR_MODE_SELECT", ""+index);
		applyDialStyle(index);
		if(dashboardSelectLayout!=null){
			dashboardSelectLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(dashboardSelectLayout!=null
				&&dashboardSelectLayout.getVisibility()==View.VISIBLE){
			dashboardSelectLayout.setVisibility(View.GONE);
			result = false;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(settings!=null){
			settings.putString(DASHBOARD_IS_RESUME_KEY, "0");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(settings!=null){
			settings.putString(DASHBOARD_IS_RESUME_KEY, "1");
		}
		// Binding is started on a short-lived thread; the connection callbacks still arrive on the
		// main thread, where canService is assigned.
		if(initialized){
			Log.d(TAG, "mInitVar = true");
			Thread task = new Thread (new Runnable(){
				@Override
				public void run(){
					Log.d(TAG, "Thread run");
					bindEventService();
				}
			});
			task.start();
			initialized=false;
		}
		// Park brake and belt state are re-read from settings on each resume, since they may have
		// changed while the screen was away.
		refreshParkState();
		// Both messages fire 500 ms after resume, and SEND_MCU then repeats itself; removing them
		// first keeps repeated resumes from stacking duplicate chains.
		if (handler != null){
			handler.removeMessages(KESAIWEI_HANDLER_SEND_MCU);
			handler.sendEmptyMessageDelayed(KESAIWEI_HANDLER_SEND_MCU, 500);

			// 发送轮询命令
			handler.removeMessages(KESAIWEI_HANDLER_POLL_START);
			handler.sendEmptyMessageDelayed(KESAIWEI_HANDLER_POLL_START, 500);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (handler != null)
			handler.removeMessages(KESAIWEI_HANDLER_SEND_MCU);
	}

	/**
	 * Hiding sets FLAG_FULLSCREEN in the window attributes and adds FLAG_LAYOUT_NO_LIMITS; showing
	 * clears both.
	 */
	private void setStatusBarVisible(boolean visible) {
		if (!visible) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Parses a data frame of at least 20 bytes (checked by the Handler) with big-endian 16-bit
	 * fields. Mileage is at bytes 5-6, average speed 9-10, speed 11-12, rpm 13-14, fuel 15-16 and
	 * temperature 17-18, and byte 19 holds unit bits (0x04 Fahrenheit, 0x08 miles). The values are
	 * stored in the fields and drawn through refreshGauges.
	 */
	private void refreshData(byte sData[]) {
		int bWendu_unit = sData[19] & 0x03;
		boolean bWendu_unit_F = (sData[19] & 0x04) > 0; //华氏度
		Log.i(TAG, "refreshData: bWendu_unit_F = "+bWendu_unit_F);
		boolean bMi_unit = (sData[19] & 0x08) > 0; //英里
		int ivXuShiLiCheng = (sData[5] & 0xFF) * 256 + (sData[6] & 0xFF);
		// Systems 1 and 3 with a frame of 23 bytes or more take a 24-bit mileage from bytes 20-22
		// instead; for example, {0x01, 0x02, 0x03} gives 65536 + 512 + 3 = 66051.
		if ((systemMode == 3 || systemMode == 1)
				&& sData.length >= 23) {
			ivXuShiLiCheng = (sData[20] & 0xFF) * 256 * 256
					+ (sData[21] & 0xFF) * 256
					+ (sData[22] & 0xFF);
		}
		int ivPingJunSuDu = (sData[9] & 0xFF) * 256 + (sData[10] & 0xFF);
		int ivShunShiSuDu = (sData[11] & 0xFF) * 256 + (sData[12] & 0xFF);
		int ivZhuanSu = (sData[13] & 0xFF) * 256 + (sData[14] & 0xFF);
		int ivYouZhi = (sData[15] & 0xFF) * 256 + (sData[16] & 0xFF);
		int itvWenDu = 0;
		int itvWenDu_F=0;
		Log.i(TAG,"refreshData: (bydata[17] & 0x80) > 0 = " + ((sData[17] & 0x80) > 0));
		// Temperature is a signed 16-bit value: when the top bit is set, subtracting 65536 gives
		// the two's-complement result. For example, 0xFF 0x38 gives 65336 - 65536 = -200, which
		// shows as -20.0 in Celsius because the value is in tenths.
		if(bWendu_unit_F){
			if ((sData[17] & 0x80) > 0) {
				itvWenDu_F = (sData[17] & 0xFF) * 256 + (sData[18] & 0xFF) - 65535 - 1;
			} else {
				itvWenDu_F = (sData[17] & 0x7F) * 256 + (sData[18] & 0xFF);
			}
		}else{
			if ((sData[17] & 0x80) > 0) {
				itvWenDu = (sData[17] & 0xFF) * 256 + (sData[18] & 0xFF) - 65535 - 1;
				Log.i(TAG, "--->>> 负温度 = "+itvWenDu);
			} else {
				itvWenDu = (sData[17] & 0x7F) * 256 + (sData[18] & 0xFF);
				Log.i(TAG, "--->>> 正温度 = "+itvWenDu);
			}
			// For client XinCheng, 0xFFFF marks a missing reading and becomes the -1000 sentinel
			// that refreshGauges shows as "--"; the signed conversion alone would give -1.
			if("XinCheng".equalsIgnoreCase(clientName)
					&&sData[17] == (byte)0xFF&&sData[18] == (byte)0xFF){
				itvWenDu = -1000;
			}
		}
		Log.i(TAG, "refreshData: itvWenDu = "+itvWenDu);
		Log.i(TAG, "refreshData: itvWenDu_F = "+itvWenDu_F);
		mileage = ivXuShiLiCheng;
		avgSpeed = ivPingJunSuDu;
		fuelLevel = ivYouZhi;
		// In the Fahrenheit path temperature stays 0, and only tempFraction carries the reading.
		temperature = itvWenDu;
		speedScale = speedRaw = ivShunShiSuDu;
		rpmScale = rpmRaw = ivZhuanSu;
		// speedValue is kept at twenty times the frame speed, the same scaling EventReceiver
		// applies to broadcast speeds.
		speedValue = speedScale;
		speedValue = speedValue * 20;
		rpmValue = rpmScale;
		milesUnit = bMi_unit;
		fahrenheitUnit = bWendu_unit_F;
		tempFraction = itvWenDu_F;
		refreshGauges();
	}

	/**
	 * Reads door bits from byte 5. Top (0x08) and bottom (0x04) are the same in both mappings,
	 * while the four side doors use bits 0x10 to 0x80 with left and right swapped when doorSetting
	 * is 1. For example, byte 5 = 0x20 opens the front left door when doorSetting is 1 and the
	 * front right door otherwise.
	 */
	private void parseDoorStatus(byte sData[]) {
		if(sData.length<6){
			return;
		}
		// Display setting 2 ignores door frames, so the icons keep their last state.
		if(doorDisplaySetting==2){
			return;
		}
		if (doorSetting == 1) {
			// Rear doors are read only with display setting 0; with any other value they keep the
			// state they had before.
			if (doorDisplaySetting == 0) {
				if ((sData[5] & 0x40) > 0) {
					doorRearRightOpen = true;
				} else {
					doorRearRightOpen = false;
				}
				if ((sData[5] & 0x80) > 0) {
					doorRearLeftOpen = true;
				} else {
					doorRearLeftOpen = false;
				}
			}
			if ((sData[5] & 0x10) > 0) {
				doorFrontRightOpen = true;
			} else {
				doorFrontRightOpen = false;
			}
			if ((sData[5] & 0x20) > 0) {
				doorFrontLeftOpen = true;
			} else {
				doorFrontLeftOpen = false;
			}
			if ((sData[5] & 0x08) > 0) {
				doorTopOpen = true;
			} else {
				doorTopOpen = false;
			}
			if ((sData[5] & 0x04) > 0) {
				doorBottomOpen = true;
			} else {
				doorBottomOpen = false;
			}

		} else {
			if (doorDisplaySetting == 0) {
				if ((sData[5] & 0x80) > 0) {
					doorRearRightOpen = true;
				} else {
					doorRearRightOpen = false;
				}
				if ((sData[5] & 0x40) > 0) {
					doorRearLeftOpen = true;
				} else {
					doorRearLeftOpen = false;
				}
			}
			if ((sData[5] & 0x20) > 0) {
				doorFrontRightOpen = true;
			} else {
				doorFrontRightOpen = false;
			}
			if ((sData[5] & 0x10) > 0) {
				doorFrontLeftOpen = true;
			} else {
				doorFrontLeftOpen = false;
			}
			if ((sData[5] & 0x08) > 0) {
				doorTopOpen = true;
			} else {
				doorTopOpen = false;
			}
			if ((sData[5] & 0x04) > 0) {
				doorBottomOpen = true;
			} else {
				doorBottomOpen = false;
			}

		}
		refreshDoorIcons();

	}
	/**
	 * Builds the three-page info panel. The saved page index picks the initially checked indicator
	 * and the first page shown. maxSpeedSetting (1 gives 260, 2 gives 300, anything else 240)
	 * picks the page layouts and sets the static top speed of MyQAnalogClock2 before the pages are
	 * inflated.
	 */
	private void setupViewPager() {
		if(viewPager!=null){
			maxSpeedSetting=settings.getInt("SYS_MAX_SPEED_SET_VALUE_INDEX_KEY", maxSpeedSetting);
			int index=settings.getInt("SYS_VIEWPAGER_PAGE_SELECTED_POSITION", 0);
			if(index==0){
				if(redCheck!=null) redCheck.setChecked(true);
			}else if(index==1){
				if(blueCheck!=null) blueCheck.setChecked(true);
			}else if(index==2){
				if(whiteCheck!=null) whiteCheck.setChecked(true);
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View view1 = null;
			View view2 = null;
			View view3 = null;
			if(maxSpeedSetting==1){
				MyQAnalogClock2.setMaxSpeed(260);
				view1 = inflater.inflate(R.layout.kesaiwei_1280x480_whats1_als_260, null);
				view2 = inflater.inflate(R.layout.kesaiwei_1280x480_whats2_als_260, null);
				view3 = inflater.inflate(R.layout.kesaiwei_1280x480_whats3_als_260, null);
			}else if(maxSpeedSetting==2){
				MyQAnalogClock2.setMaxSpeed(300);
				view1 = inflater.inflate(R.layout.kesaiwei_1280x480_whats1_als_300, null);
				view2 = inflater.inflate(R.layout.kesaiwei_1280x480_whats2_als_300, null);
				view3 = inflater.inflate(R.layout.kesaiwei_1280x480_whats3_als_300, null);
			}else{
				MyQAnalogClock2.setMaxSpeed(240);
				view1 = inflater.inflate(R.layout.kesaiwei_1280x480_whats1_als, null);
				view2 = inflater.inflate(R.layout.kesaiwei_1280x480_whats2_als, null);
				view3 = inflater.inflate(R.layout.kesaiwei_1280x480_whats3_als, null);
			}
			// The page views are created once and reused: the adapter adds and removes these same
			// instances as the pager moves, and isViewFromObject matches by identity because
			// instantiateItem returns the view itself.
			final ArrayList<View> pageViews = new ArrayList<View>();
			pageViews.add(view1);
			pageViews.add(view2);
			pageViews.add(view3);

			//数据适配器
			PagerAdapter mPagerAdapter = new PagerAdapter() {

				//获取当前窗体界面数
				@Override
				public int getCount() {
					return pageViews.size();
				}

				//判断是否由对象生成界面
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}

				//是从ViewGroup中移出的当前View
				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView(pageViews.get(position));
				}

				//返回一个对象，这个对象表明了PagerAdapter适配器选择哪个对象放在当前的ViewPager中
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					container.addView(pageViews.get(position));
					return pageViews.get(position);
				}
			};

			//绑定适配器
			viewPager.setAdapter(mPagerAdapter);
			//默认选择哪个View进行显示
			viewPager.setCurrentItem(index, false);
			/**
			 * 设置Page切换监听，对当前选中View进行操作
			 */
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				//当前选中的页面变化时被调用
				@Override
				public void onPageSelected(int position) {
					Log.i(TAG, "onPageSelected: position = "+position);
					// The selected page is saved as a decimal string, so the next creation reopens
					// on it.
					settings.putString("SYS_VIEWPAGER_PAGE_SELECTED_POSITION", ""+position);
				}

				//当前选中页面滑动过程中被调用
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					Log.i(TAG, "onPageScrolled: position = "+position);
					Log.i(TAG, "onPageScrolled: positionOffset = "+positionOffset);
					Log.i(TAG, "onPageScrolled: positionOffsetPixels = "+positionOffsetPixels);
				}

				//界面状态变化时调用
				@Override
				public void onPageScrollStateChanged(int state) {
					// The car info panel is hidden on any scroll state change and shown again at
					// idle. Settling clears all indicators, and idle checks the one for the page
					// just saved by onPageSelected.
					Log.i(TAG, "onPageScrollStateChanged: state = "+state);
					if(carInfoLayout!=null){
						carInfoLayout.setVisibility(View.GONE);
					}
					//在滑动结束时调用
					if(state==ViewPager.SCROLL_STATE_IDLE){	//0
						carInfoLayout.setVisibility(View.VISIBLE);
						int index=settings.getInt("SYS_VIEWPAGER_PAGE_SELECTED_POSITION", 0);
						if(index==0){
							if(redCheck!=null) redCheck.setChecked(true);
						}else if(index==1){
							if(blueCheck!=null) blueCheck.setChecked(true);
						}else if(index==2){
							if(whiteCheck!=null) whiteCheck.setChecked(true);
						}
					}
					else if (state == ViewPager.SCROLL_STATE_SETTLING) {
						if(redCheck!=null) redCheck.setChecked(false);
						if(blueCheck!=null) blueCheck.setChecked(false);
						if(whiteCheck!=null) whiteCheck.setChecked(false);
					}
				}
			});
		}
	}
	/**
	 * Sets the speed clock's range, scale and dial image from maxSpeedSetting. It is skipped for
	 * the ALS first dashboard and when the layout has no speed clock, and values other than 0 to 2
	 * leave the clock's own defaults.
	 */
	private void applyMaxSpeedScale() {
		Log.i(TAG, "setMaxSpeedSelect: iMaxSpeedSecValue = "+maxSpeedSetting);
		if("ALS".equalsIgnoreCase(clientName)&&dashboardSelect==1){
			return;
		}
		if(speedClock==null){
			return;
		}
		switch (maxSpeedSetting) {
			case 0:
				speedClock.setMaxSpeed(240);
				speedClock.setTotalScale(240);
				speedClock.setmDialDrawableId(R.drawable.ksw_1280x480_shisu_biaopan);
				break;
			case 1:
				speedClock.setMaxSpeed(260);
				speedClock.setTotalScale(260);
				speedClock.setmDialDrawableId(R.drawable.ksw_1280x480_shisu_biaopan_260);
				break;
			case 2:
				speedClock.setMaxSpeed(300);
				speedClock.setTotalScale(300);
				speedClock.setmDialDrawableId(R.drawable.ksw_1280x480_shisu_biaopan_300);
				break;

			default:
				break;
		}
	}
	/**
	 * 根据外观模式设置背景和车速、转速表盘图片
	 */
	private void applyDialStyle(int type) {
		Log.i(TAG, "setRotateDialScaleDraw: Imode = "+type);
		// Needs all three views, so layouts without them get no styling. After the drawables are
		// swapped, reloadResources is called on both dials, even for an unknown mode where nothing
		// changed.
		if(!(speedDial!=null&&rpmDial!=null&&backgroundImage!=null)){
			return;
		}
		switch (type) {
			case DASHBOARD_MODE_ECO:
				backgroundImage.setBackgroundResource  (R.drawable.kesaiwei_als_bk_landi);
				speedDial.setProcessCurDrawable(R.drawable.kesaiwei_als_shisubiaopan_lan_d);
				speedDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_shisubiaopan_lan_n);
				rpmDial.setProcessCurDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_lan_d);
				rpmDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_lan_n);
				break;
			case DASHBOARD_MODE_COMFORT:
				backgroundImage.setBackgroundResource  (R.drawable.kesaiwei_als_bk_baidi);
				speedDial.setProcessCurDrawable(R.drawable.kesaiwei_als_shisubiaopan_bai_d);
				speedDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_shisubiaopan_bai_n);
				rpmDial.setProcessCurDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_bai_d);
				rpmDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_bai_n);
				break;
			case DASHBOARD_MODE_SPORT:
				backgroundImage.setBackgroundResource  (R.drawable.kesaiwei_als_bk_hongdi);
				speedDial.setProcessCurDrawable(R.drawable.kesaiwei_als_shisubiaopan_hong_d);
				speedDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_shisubiaopan_hong_n);
				rpmDial.setProcessCurDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_hong_d);
				rpmDial.setProcessNormalDrawable(R.drawable.kesaiwei_als_zhuansubiaopan_hong_n);
				break;

			default:
				break;
		}
		speedDial.reloadResources();
		rpmDial.reloadResources();
	}



	/**
	 * Handler message codes; the codes 0x5A, 0x5B and 0x5D equal the event types 90, 91 and 93
	 * from dataCallback.
	 */
	private static final int KESAIWEI_HANDLER_SEND_MCU = 0x0001;
	private static final int KESAIWEI_HANDLER_POLL_START = 0x0002;
	private static final int KESAIWEI_HANDLER_CANBUS_DATA = 0x005A;
	private static final int KESAIWEI_HANDLER_CANBUS_BELT_BRAKE = 0x005B;
	private static final int KESAIWEI_HANDLER_CANBUS_DOOR = 0x005D;

	private Typeface arialFont;

	private final int modeSpeedUnit = 0x01;
	private final int modeRpmUnit = 0x02;
	/**
	 * Sent unframed through applyBytes every 500 ms by the SEND_MCU message.
	 */
	byte[] pollCommand = { (byte) 0xF2, (byte) 0x00, (byte) 0x68, (byte) 0x02,
			(byte) 0x05, (byte) 0x00 };
	private final int modeBrakeUnit = 0x02;
	byte[] wakeCommand = { (byte) 0xF2, (byte) 0x00, (byte) 0x68, (byte) 0x02,
			(byte) 0x16, (byte) 0x00 };

	/**
	 * DEFAULT and ECO share the value 0, so the switch statements handle both through the ECO
	 * case.
	 */
	private static final int DASHBOARD_MODE_DEFAULT = 0x00;
	private static final int DASHBOARD_MODE_ECO = 0x00;
	private static final int DASHBOARD_MODE_COMFORT = 0x01;
	private static final int DASHBOARD_MODE_SPORT = 0x02;

	private static final String DASHBOARD_IS_RESUME_KEY = "ZXW_DASHBOARD_IS_RESUME";
	private static final String TAG = "ksw_dashboard";
	/**
	 * Created while the activity is constructed on the main thread, so every message, including
	 * those posted from binder threads by the callbacks, runs on the UI thread, where views may be
	 * touched.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg){
			switch (msg.what){
				case KESAIWEI_HANDLER_SEND_MCU:{
					Log.i(TAG, "handleMessage: KESAIWEI_HANDLER_SEND_MCU");
					// Reschedules itself before sending, so the 500 ms poll continues even if the
					// remote call fails.
					removeMessages(KESAIWEI_HANDLER_SEND_MCU);
					sendEmptyMessageDelayed(KESAIWEI_HANDLER_SEND_MCU, 500);
					if (canService != null) {
						try {
							if (canService != null)
								canService.applyBytes(pollCommand);
						} catch (RemoteException e) {
							Log.e(TAG, "KESAIWEI_HANDLER_SEND_MCU error " + e.toString());
						}
					}
					break;
				}
				case KESAIWEI_HANDLER_POLL_START:{
					// Sends three framed commands once after resume; no reply is awaited here.
					byte[] byJump = new byte[3];
					byJump[0] = (byte) 0x89;
					byJump[1] = (byte) 0x01;
					byJump[2] = (byte) 0x10;
					sendCanbusCommand(byJump);

					byJump = new byte[3];
					byJump[0] = (byte) 0x8A;
					byJump[1] = (byte) 0x01;
					byJump[2] = (byte) 0x10;
					sendCanbusCommand(byJump);

					byJump = new byte[4];
					byJump[0] = (byte) 0x90;
					byJump[1] = (byte) 0x02;
					byJump[2] = (byte) 0x24;
					byJump[3] = (byte) 0x00;
					sendCanbusCommand(byJump);
					break;
				}

				case KESAIWEI_HANDLER_CANBUS_DATA:{
						// Frames shorter than 20 bytes are dropped, since refreshData reads up to
						// index 19.
						byte[] bydata = (byte[])msg.obj;
						Log.i(TAG, "--->>> KSW bydata = " + HexUtil.bytesToHex(bydata));
						if (bydata.length >= 20) {
							refreshData(bydata);//KSW 数据解析
						}
					break;
				}
				// The payload of this message is not read; park brake and belt state come from
				// settings instead.
				case KESAIWEI_HANDLER_CANBUS_BELT_BRAKE:{
					Log.i(TAG, "--->>> KESAIWEI_1280X480_BELT_BRAKE");
					refreshParkState();
					break;
				}
				case KESAIWEI_HANDLER_CANBUS_DOOR:{
					byte[] bydata = (byte[])msg.obj;
					Log.i(TAG, "--->>> KSW bydata door = " + HexUtil.bytesToHex(bydata));
					if (bydata.length >= 6) {
						parseDoorStatus(bydata);
					}
					break;
				}
				// Any message whose what is 4097 closes the activity.
				case 4097:{
					Log.i(TAG, "AUX finish()");
					finish();
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Forwards only the event type, as the Handler message code; status, value and payloads are
	 * discarded.
	 */
	private final EventCallback.Stub pollCallback = new EventCallback.Stub() {
		@Override
		public void onEvent(int type, int status, int value,
							byte []bydata, String data) {
			handler.sendEmptyMessage(type);
		}
	};

	/**
	 * Runs on a binder thread and only posts to the handler, mapping event types 90, 91 and 93 to
	 * frame, belt/brake and door messages and ignoring other types.
	 */
	private final EventCallback.Stub dataCallback = new EventCallback.Stub() {
		@Override
		public void onEvent(int type, int status, int value,
							byte []bydata, String data) {
			if (type == 90){
				Message message = handler.obtainMessage(KESAIWEI_HANDLER_CANBUS_DATA, bydata);
				handler.sendMessage(message);
			}
			else if (type == 91) {
				Message message = handler.obtainMessage(KESAIWEI_HANDLER_CANBUS_BELT_BRAKE, bydata);
				handler.sendMessage(message);
			}
			else if (type == 93) {
				Message message = handler.obtainMessage(KESAIWEI_HANDLER_CANBUS_DOOR, bydata);
				handler.sendMessage(message);
			}
		}
	};

	private final EventCallback.Stub statusCallback = new EventCallback.Stub() {

		@Override
		public void onEvent(int type, int status, int value,
							byte []bydata, String data) {
			handler.sendEmptyMessage(type);
		}
	};


	/**
	 * Binds to the event center service by action and package with BIND_AUTO_CREATE; any exception
	 * is logged instead of escaping the worker thread.
	 */
	private void bindEventService() {
		try {
			Intent service = new Intent("com.branonex.eventcenter.EventService").setPackage("com.branonex.eventcenter");
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
			Log.i(TAG, "-------onBind Event Service ok-------");
		} catch (Exception e) {
			Log.e(TAG, "onBindService Event error " + e.toString());
		}
	}

	/**
	 * Exceptions, including the one unbindService throws when no binding exists, are logged, so
	 * onDestroy still goes on to unregister the receiver.
	 */
	private void unbindEventService() {
		try {
			if (canService != null) {
				canService.detachCallback(null);
			}
			unbindService(serviceConnection);
		} catch (Exception e) {
			Log.e(TAG, "unbindService error " + e.toString());
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			Log.i(TAG, "*****onServiceConnected*****");
			// From here on canService is non-null, so the Handler's polls and sendCanbusCommand
			// reach the service.
			canService = EventService.Stub.asInterface(service);
			try {
				canService.detachCallback(dataCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			synchronized (serviceLock) {
				serviceLock.notifyAll();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "****onServiceDisconnected****");
			// Clearing the reference makes all senders skip their writes until the service
			// reconnects.
			canService = null;
			synchronized (serviceLock) {
				serviceLock.notifyAll();
			}
		}
	};

	/**
	 * Writes the parsed values to the text views and dial angles. Celsius values are tenths of a
	 * degree clamped to -40.0..77.5, so 215 shows 21.5. The speed dial angle is speed * maxDegree
	 * / 260 and the rpm dial angle is rpm * maxDegree / 8000, so 130 km/h or 4000 rpm puts the
	 * needle at half of the dial's maximum degree.
	 */
	private void refreshGauges() {
		if(milesUnit){//英里
			distanceText.setText(mileage+"mile");
		}else{//公里
			distanceText.setText(mileage+"km");
		}
		avgSpeedText.setText(avgSpeed+"km/h");
		fuelText.setText(fuelLevel+"L");
		//温度
		if(fahrenheitUnit){//华氏度
			tempText.setText(tempFraction+"F");
		}else{//摄氏度
			// The XinCheng sentinel is tested before clamping, which would otherwise turn -1000
			// into -400.
			if(temperature == -1000&&"XinCheng".equalsIgnoreCase(clientName)){
				tempText.setText("--");
			}else{
				if(temperature>775){temperature = 775;}
				else if(temperature<-400){temperature = -400;}
				tempText.setText(temperature/10.0+"\u2103");
			}
		}
		//车速表盘
		if(speedDial!=null){
			speedDial.setScaleValue(speedScale*speedDial.getmMaxScaleDegree()/260.0F);
		}
		//转速表盘
		if(rpmDial!=null){
			rpmDial.setScaleValue(rpmScale*rpmDial.getmMaxScaleDegree()/8000.0F);
		}
	}
	/**
	 * Both flags default to false when the setting is unset; without a settings client, the
	 * previous values are kept.
	 */
	private void refreshParkState() {
		if(settings!=null){
			parkBrakeOn=settings.getBoolean("KESAIWEI_RECORD_PARK",false);
			beltOn=settings.getBoolean("KESAIWEI_RECORD_BELT",false);
		}
		refreshSafetyState();
	}
	private void refreshSafetyState() {
		if(parkBrakeText!=null){
			if(parkBrakeOn){
				parkBrakeText.setText(R.string.lb_Hand_brake_pull);
			}else{
				parkBrakeText.setText(R.string.lb_Hand_brake_release);
			}
		}
		if(beltText!=null){
			if(beltOn){
				beltText.setText(R.string.lb_Seat_belt_Yes);
			}else{
				beltText.setText(R.string.lb_Seat_belt_No);
			}
		}
		if(parkBrakeCheck!=null){
			parkBrakeCheck.setChecked(parkBrakeOn);
		}
		if(beltCheck!=null){
			beltCheck.setChecked(beltOn);
		}
	}
	private void refreshDoorIcons() {
		if(doorFrontLeftIcon!=null){
			if(doorFrontLeftOpen){
				doorFrontLeftIcon.setVisibility(View.VISIBLE);
			}else{
				doorFrontLeftIcon.setVisibility(View.GONE);
			}
		}
		
		if(doorFrontRightIcon!=null){
			if(doorFrontRightOpen){
				doorFrontRightIcon.setVisibility(View.VISIBLE);
			}else{
				doorFrontRightIcon.setVisibility(View.GONE);
			}
		}

		if(doorRearLeftIcon!=null){
			if(doorRearLeftOpen){
				doorRearLeftIcon.setVisibility(View.VISIBLE);
			}else{
				doorRearLeftIcon.setVisibility(View.GONE);
			}
		}
		
		if(doorRearRightIcon!=null){
			if(doorRearRightOpen){
				doorRearRightIcon.setVisibility(View.VISIBLE);
			}else{
				doorRearRightIcon.setVisibility(View.GONE);
			}
		}
		
		if(doorTopIcon!=null){
			if(doorTopOpen){
				doorTopIcon.setVisibility(View.VISIBLE);
			}else{
				doorTopIcon.setVisibility(View.GONE);
			}
		}
		
		if(doorBottomIcon!=null){
			if(doorBottomOpen){
				doorBottomIcon.setVisibility(View.VISIBLE);
			}else{
				doorBottomIcon.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Formats the time as 24-hour HH:mm with zero padding, so 9:05 shows 09:05; it is refreshed by
	 * the minute-tick broadcast.
	 */
	private void refreshClock() {
		final Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		String curTime = String.format("%02d:%02d", hours, minutes);
		if(curTimeText!=null){
			curTimeText.setText(curTime);
		}
	}


	/**
	 * Broadcasts are delivered on the main thread, so the handlers update views directly.
	 */
	private class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SPEED_EVT".equals(action)) {
				// The speed text shows the value as received, and speedValue is then scaled by
				// twenty, as in refreshData.
				speedValue = intent.getIntExtra("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SPEED_EVT_EXTRA", speedValue);
				if (speedText != null) { speedText.setText(speedValue + ""); }
				speedValue = speedValue * 20;
			} else if ("com.choiceway.eventcenter.EventUtils.ZXW_CAN_ROTATING_SPEED_EVT".equals(action)) {
				rpmValue = intent.getIntExtra("com.choiceway.eventcenter.EventUtils.ZXW_CAN_ROTATING_SPEED_EVT_EXTRA", rpmValue);
				if (rpmText != null) {
					// Shows rpm in thousands with one decimal; for example, 2500 shows 2.5.
					rpmText.setText(new DecimalFormat( "0.0" ).format(rpmValue/1000.0f));
				}
			} else if ("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SEATBELT_EVT".equals(action)) {
				// Only an extra of exactly 1 counts as fastened; a missing extra defaults to 0,
				// meaning unfastened.
				beltOn = intent.getIntExtra("com.choiceway.eventcenter.EventUtils.ZXW_CAN_SEATBELT_EVT_EXTRA", 0) == 1;
				Log.i(TAG, "onReceive: m_itvAnQuanDai = " + beltOn);
				refreshSafetyState();
			} else if (Intent.ACTION_TIME_TICK.equals(action)) {
				refreshClock();
			}
		}
	}
}
