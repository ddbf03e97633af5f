/*
 * Connects the game's partner commands to the game SDK. postCreate registers an event receiver and
 * starts SDK initialization with the game id and orientation; the receiver's init success sets
 * initOver, which login checks. The login, charge and reportRoleInfo commands arrive through
 * handleCommand, reply "true" at once and post their SDK calls to the main thread. A login's
 * outcome reaches the VM later through resumeVM, called from the receiver with the stored vm.
 * reportRoleInfo caches account and role fields that charge and sendRoleInfo read afterwards,
 * while logout and account-switch events become EVENT_LOGOUT.
 */
package com.tordetix.uc;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.tordetix.mango.AppState;
import com.tordetix.mango.ndk.NDKMain;
import com.tordetix.mango.partner.PartnerInterface;

public class UCInterface extends PartnerInterface
{
	/**
	 * Copied from the constructor and read only in postCreate to build the SDK init parameters.
	 */
	private int gameID;
	private boolean landscape;
	private boolean initOver = false;
	private boolean initFailed = false;

	/**
	 * Cached by reportRoleInfo for later SDK calls: charge reads accountName, and sendRoleInfo
	 * reads the role and server fields.
	 */
	private String serverID;
	private String serverName;
	private String accountID;
	private String accountName;
	private String roleID;
	private String roleName;
	private String roleLevel;
	private String vipLevel;
	private String guildName;
	private String balance;

	/**
	 * Stores settings only; the SDK itself is set up later in postCreate.
	 */
	public UCInterface(boolean sandbox, int game_id, boolean landscape)
	{
		this.gameID = game_id;
		this.landscape = landscape;
	}
	
	private SDKEventReceiver receiver = new SDKEventReceiver()
	{
		@Subscribe(event = 23)
		private void onAccountSwitchRequest(String info)
		{
			Log.i("scryer", "UCSDK onAccountSwitchRequest: " + info);
			// An account switch request is passed to the game as a logout.
			NDKMain.sendEvent(EVENT_LOGOUT, null);
		}
	
		// 创建订单成功事件
		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo)
		{
			if (orderInfo != null)
				Log.i("scryer", "UCSDK onCreateOrderSucc: " + orderInfo.getOrderId());
		}
		
		// 支付界面关闭的事件
		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo)
		{
			Log.i("scryer", "UCSDK onPayUserExit");
		}
		
		// 用户确定退出事件
		@Subscribe(event = 15)
		private void onExit(String callbackInfo)
		{
			Log.i("scryer", "UCSDK onExit: " + callbackInfo);
			// A confirmed exit finishes the current activity.
			AppState.activity.finish();
		}
		
		// 用户取消退出
		@Subscribe(event = 16)
		private void onExitCanceled(String callbackInfo)
		{
			Log.i("scryer", "UCSDK onExitCanceled: " + callbackInfo);
		}
		
		// 登出成功事件
		@Subscribe(event = 13)
		private void onLogoutSucc()
		{
			Log.i("scryer", "UCSDK onLogoutSucc");
			NDKMain.sendEvent(EVENT_LOGOUT, null);
		}
		
		// 登出失败事件
		@Subscribe(event = 14)
		private void onLogoutFailed()
		{
			Log.i("scryer", "UCSDK onLogoutFailed");
		}
		
		@Subscribe(event = 1)
		private void onInitSucc()
		{
			Log.i("Mango", "UCSDK onInitSucc");
			// Until this is set, login only shows a toast and resumes the VM with false.
			initOver = true;
		}
		
		@Subscribe(event = 2)
		private void onInitFailed(String data)
		{
			Log.i("Mango", "UCSDK onInitFailed: " + data);
			initFailed = true;
		}
		
		@Subscribe(event = 4)
		private void onLoginSucc(String sid)
		{
			Log.i("Mango", "UCSDK onLoginSucc");
			// The sid is published before resuming, so it is already set when the VM continues
			// with true.
			NDKMain.setGlobalString(PARAM_UID, sid);
			// Uses the vm saved by the most recent handleCommand call.
			NDKMain.resumeVM(vm, true);
		}
		
		@Subscribe(event = 5)
		private void onLoginFailed(String msg)
		{
			Log.i("Mango", "UCSDK onLoginFailed: " + msg);
			NDKMain.resumeVM(vm, false);
		}
	};
	
	/**
	 * Replies "true" at once; the real result comes later through resumeVM, with false right away
	 * if init has not finished or the login call throws, otherwise from the login callbacks.
	 */
	public String login()
	{
		AppState.postToMainThread(() ->
		{
			if (!initOver)
			{
				Toast.makeText(AppState.activity, "SDK尚未初始化完成", Toast.LENGTH_LONG).show();
				NDKMain.resumeVM(vm, false);
				return;
			}
			
			try
			{
				UCGameSdk.defaultSdk().login(AppState.activity, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				NDKMain.resumeVM(vm, false);
			}
		});
		
		return "true";
	}

	/**
	 * Capability answers, returned as text for the command caller.
	 */
	public String type() { return "UC3"; }
	public String supportLogin() { return "true"; }
	public String supportUsercenter() { return "false"; }
	public String supportCharge() { return "true"; }

	public String reportRoleInfo(String report_type, String serverID, String serverName, String accountID, String accountName, String roleID, String roleName, String roleLevel, String vipLevel, String guild_name, String balance)
	{
		this.serverID = serverID;
		this.serverName = serverName;
		this.accountID = accountID;
		this.accountName = accountName;
		this.roleID = roleID;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
		this.vipLevel = vipLevel;
		this.guildName = guild_name;
		this.balance = balance;

		// The fields above are stored before this parse, so they update even when report_type is
		// not a decimal number and the NumberFormatException becomes the reply.
		int type = Integer.parseInt(report_type);

		// Only the codes 0 to 2 are sent to the SDK; any other value just updates the cache.
		if (type == REPORT_ACTOR_LOGIN || type == REPORT_ACTOR_UPGRADE || type == REPORT_CREATE_ACTOR)
		{
			AppState.postToMainThread(() ->
			{
				sendRoleInfo();
			});
		}
		return "true";
	}

	public String charge(String out_trade_no, String total_fee, String notification_url, String server_id, String sign, String goods, String subject, String charge_type)
	{
		// The pay call runs later on the main thread, and its exceptions are only printed, so the
		// reply is "true" whatever happens.
		AppState.postToMainThread(() ->
		{
			SDKParams gameParams = new SDKParams();
			gameParams.put("callbackInfo", out_trade_no);
			gameParams.put("notifyUrl", notification_url);
			gameParams.put("amount", total_fee);
			// out_trade_no serves as both the callback info and the order id.
			gameParams.put("cpOrderId", out_trade_no);
			// Drops everything up to and including the first colon: "uc:12345" gives "12345",
			// while a name without a colon is kept whole because indexOf returns -1.
			gameParams.put("accountId", accountName.substring(accountName.indexOf(':') + 1));
			gameParams.put("signType", "MD5");
			gameParams.put("serverId", server_id);
			gameParams.put("sign", sign);
			// 支付接口
			try
			{
				UCGameSdk.defaultSdk().pay(AppState.activity, gameParams);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		return "true";
	}

	// 选区和创建角色事件
	private void sendRoleInfo()
	{
		SDKParams sdkParams = new SDKParams();
		sdkParams.put("roleId", roleID);// 角色ID
		sdkParams.put("roleName", roleName);// 角色名
		// roleLevel must be decimal text; it is parsed here, on the main thread, after
		// reportRoleInfo has already replied.
		sdkParams.put("roleLevel", Integer.parseInt(roleLevel)); // 角色等级
		sdkParams.put("zoneId", serverID);// 服务器ID
		sdkParams.put("zoneName", serverName);// 服务器名称
		sdkParams.put("roleCTime", "");// 创建角色的时间
		try
		{
			UCGameSdk.defaultSdk().submitRoleData(AppState.activity, sdkParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always claims the back key and starts the SDK exit flow; the exit or exit-cancel event then
	 * decides whether the activity finishes.
	 */
	@Override
	public boolean onKeyBackDown()
	{
		try
		{
			// 退出
			UCGameSdk.defaultSdk().exit(AppState.activity, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override public void postCreate(Bundle savedInstanceState)
	{
		// The receiver is registered before initSdk, so it is already in place for the init
		// success or failure event.
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

		ParamInfo gameParamInfo = new ParamInfo();
		gameParamInfo.setGameId(gameID);
		gameParamInfo.setOrientation(landscape ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT);

		SDKParams p = new SDKParams();
		p.put("gameParams", gameParamInfo);
		p.put("game_had_request_permission", false);
		try
		{
			UCGameSdk.defaultSdk().initSdk(AppState.activity, p);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override public void postDestroy()
	{
		// After the activity is destroyed, SDK events no longer reach this receiver.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
	}
}
