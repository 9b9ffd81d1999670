/*
 * Screen that shows up to three of the most recent saved client messages, each with forward,
 * refuse and start-order buttons, plus a button that starts an order with no message. Every action
 * runs its network work on a new named thread using the shared HTTP client from ApplicationEx.
 * Starting an order first shows a progress dialog, which the worker later closes through
 * sendMsgStopProgressDlg; that method posts to the handler so the dismiss happens on the UI
 * thread. Starting from a message first uploads a leftover unuploaded order when a preference flag
 * says one exists.
 */
package com.driver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bean.ClientMsg;

import com.driver.logic.RefuseClientMsgThread;
import com.driver.logic.SendUnuploadOrder1Thread;
import com.driver.logic.StartOrderThread;
import com.driver.logic.client_msg_handle.ForwardClientMsgThread;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;
import com.lordara.MyAlertDlg;
import com.lordara.MyAlertDlgListener;

import common_data.GlobalData;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.HttpClient;

/**
 * 最近的客户消息：转发、拒绝、开单，或者直接开单
 */
public class LatestClientMsgsActivity extends Activity {
	/**
	 * Message code that mHandler handles by dismissing the progress dialog.
	 */
	private final int MSG_STOP_PROGRESS_DLG = 1;

	/**
	 * Created in initHandler on the UI thread, so its messages are handled there even when sent
	 * from worker threads.
	 */
	private Handler mHandler;
	/**
	 * Holds only the most recently shown dialog: showProgressDlg overwrites it, and the handler
	 * dismisses whichever one is current.
	 */
	private ProgressDialog progressDlg;
	private HttpClient httpClient;

	/**
	 * The id arrays are parallel, so index i in every array belongs to the same on-screen slot.
	 * Their lengths must match msgLayoutIds, whose length caps how many messages are shown.
	 */
	private final int[] msgLayoutIds = {R.id.msg1_layout, R.id.msg2_layout, R.id.msg3_layout};
	private final int[] phoneIds = {R.id.lastest_client_msg1_phone_number,
			R.id.lastest_client_msg2_phone_number, R.id.lastest_client_msg3_phone_number};
	private final int[] senderTypeIds = {R.id.lastest_client_msg1_sender_type,
			R.id.lastest_client_msg2_sender_type, R.id.lastest_client_msg3_sender_type};
	private final int[] addressIds = {R.id.lastest_client_msg1_address,
			R.id.lastest_client_msg2_address, R.id.lastest_client_msg3_address};
	private final int[] sendTimeIds = {R.id.lastest_client_msg1_sendtime,
			R.id.lastest_client_msg2_sendtime, R.id.lastest_client_msg3_sendtime};
	private final int[] postwordsIds = {R.id.lastest_client_msg1_postwords,
			R.id.lastest_client_msg2_postwords, R.id.lastest_client_msg3_postwords};
	private final int[] forwardBtnIds = {R.id.forward_msg_btn1, R.id.forward_msg_btn2, R.id.forward_msg_btn3};
	private final int[] refuseBtnIds = {R.id.refuse_msg_btn1, R.id.refuse_msg_btn2, R.id.refuse_msg_btn3};
	private final int[] startOrderBtnIds = {R.id.start_order_btn1, R.id.start_order_btn2, R.id.start_order_btn3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest_client_msgs);

		ApplicationEx app = (ApplicationEx) getApplication();
		httpClient = app.getHttpClient();

		initHandler();
		showLatestClientMsgs();

		// Passing null makes the phone dialog take the direct start path, with no source message.
		findViewById(R.id.direct_start_order_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputPhoneDialog(null);
			}
		});
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_STOP_PROGRESS_DLG:
					if (progressDlg != null) {
						progressDlg.dismiss();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	// 保存的消息按收到的先后排列，倒序显示，最新的在最上面
	private void showLatestClientMsgs() {
		ArrayList<ClientMsg> savedMsgs = ClientMsgSerialize.getlatestClientMsg(this);
		ArrayList<ClientMsg> msgs = new ArrayList<ClientMsg>();
		if (savedMsgs != null) {
			// Walks the saved list from its end and stops after three entries. For example, with
			// five saved messages m0..m4, slot 0 shows m4, slot 1 shows m3 and slot 2 shows m2. A
			// null list leaves msgs empty.
			for (int i = savedMsgs.size() - 1; i >= 0 && msgs.size() < msgLayoutIds.length; i--) {
				msgs.add(savedMsgs.get(i));
			}
		}

		TextView noMsgView = (TextView) findViewById(R.id.no_lastest_clientmsgs_textview);
		// The empty-state text appears only when no message is displayed.
		noMsgView.setVisibility(msgs.size() == 0 ? View.VISIBLE : View.GONE);

		for (int i = 0; i < msgLayoutIds.length; i++) {
			View msgLayout = findViewById(msgLayoutIds[i]);
			// Slots without a message are hidden, along with any listeners set on them earlier.
			if (i >= msgs.size()) {
				msgLayout.setVisibility(View.GONE);
				continue;
			}
			// Final so the anonymous listeners below can capture this slot's message.
			final ClientMsg clientMsg = msgs.get(i);
			msgLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(phoneIds[i])).setText(clientMsg.getClientPhone());
			((TextView) findViewById(senderTypeIds[i])).setText("身份: " + clientMsg.getSenderType());
			((TextView) findViewById(addressIds[i])).setText(clientMsg.getClientAddress());
			((TextView) findViewById(sendTimeIds[i])).setText("时间: " + clientMsg.getTime());
			((TextView) findViewById(postwordsIds[i])).setText(clientMsg.getPostwords());

			findViewById(forwardBtnIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts its own worker thread with this activity, the shared client
					// and this slot's message.
					Thread thread = new Thread(null, new ForwardClientMsgThread(
							LatestClientMsgsActivity.this, httpClient, clientMsg),
							"ForwardClientMsgThread");
					thread.start();
				}
			});
			findViewById(refuseBtnIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRefuseDialog(clientMsg);
				}
			});
			findViewById(startOrderBtnIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStartOrderDialog(clientMsg);
				}
			});
		}
	}

	/**
	 * Asks for a refusal reason in a custom dialog. An empty reason keeps the dialog open with a
	 * toast. Nothing here dismisses the dialog after a valid reason; instead it is handed to
	 * RefuseClientMsgThread together with the message.
	 */
	private void showRefuseDialog(final ClientMsg clientMsg) {
		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle("提示");

		View layout = getLayoutInflater().inflate(R.layout.refuse_msg_note, null);
		final EditText noteEdit = (EditText) layout.findViewById(R.id.refuse_msg_note);
		dlg.setContentView(layout);

		dlg.setOkBtnListener(new MyAlertDlgListener(dlg) {
			@Override
			public void onClick(View v) {
				String refuseNote = noteEdit.getText().toString();
				// Only an exactly empty string is rejected; a reason made only of spaces passes.
				if ("".equals(refuseNote)) {
					Toast.makeText(LatestClientMsgsActivity.this, "请输入拒绝理由",
							Toast.LENGTH_SHORT).show();
					noteEdit.requestFocus();
				} else {
					Thread thread = new Thread(null, new RefuseClientMsgThread(refuseNote,
							httpClient, this.getMyAlertDlg(), clientMsg, LatestClientMsgsActivity.this),
							"RefuseClientMsgThread");
					thread.start();
				}
			}
		});

		dlg.showCancleBtn();
		dlg.show();
		dlg.editTextSupport();
	}

	/**
	 * 输入顾客电话并开单；SendUnuploadOrder1Thread网络出错后也调用此方法
	 */
	public void showStartOrderDialog(ClientMsg clientMsg) {
		showInputPhoneDialog(clientMsg);
	}

	// clientMsg为null时直接开单
	private void showInputPhoneDialog(final ClientMsg clientMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = getLayoutInflater().inflate(R.layout.input_clientphone_dialog, null);
		final EditText phoneEdit = (EditText) layout.findViewById(R.id.start_order_client_phone);
		// Prefills the phone from the message so the driver can usually just confirm.
		if (clientMsg != null) {
			phoneEdit.setText(clientMsg.getClientPhone());
		}

		builder.setTitle("提示");
		builder.setView(layout);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String clientPhone = phoneEdit.getText().toString();
				// The dialog is dismissed before branching, yet startOrder still receives it and
				// passes it on to SendUnuploadOrder1Thread.
				dialog.dismiss();
				// A null message means the direct-start button opened this dialog.
				if (clientMsg == null) {
					startOrderDirectly(clientPhone);
				} else {
					startOrder(clientPhone, dialog, clientMsg);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 有以前版本留下的未上传订单时，先上传它再开单
	private void startOrder(String clientPhone, DialogInterface dialog, ClientMsg clientMsg) {
		showProgressDlg("正在开单..");
		Thread thread;
		// The flag defaults to 0 when it was never written, which selects StartOrderThread. Only a
		// stored 1 routes through SendUnuploadOrder1Thread, which also gets the dialog and the
		// message. The false passed to StartOrderThread marks this path, while startOrderDirectly
		// passes true.
		if (getSharedPreferences("unupload_order", MODE_PRIVATE).getInt("flag", 0) == 1) {
			thread = new Thread(null, new SendUnuploadOrder1Thread(clientPhone, httpClient,
					dialog, clientMsg, this), "SendUnuploadOrder1Thread");
		} else {
			thread = new Thread(null, new StartOrderThread(clientPhone, httpClient,
					clientMsg, false, this), "StartOrderThread");
		}
		thread.start();
	}

	private void startOrderDirectly(String clientPhone) {
		// The direct path rejects an empty phone before any dialog or thread exists. It then
		// builds a new ClientMsg from the phone and the current time, formatted with the shared
		// pattern.
		if ("".equals(clientPhone)) {
			Toast.makeText(this, "请输入顾客电话", Toast.LENGTH_SHORT).show();
			return;
		}
		ClientMsg clientMsg = new ClientMsg(clientPhone, GlobalData.SDF_FORMAT.format(new Date()));
		showProgressDlg("正在开单..");
		Thread thread = new Thread(null, new StartOrderThread(clientPhone, httpClient,
				clientMsg, true, this), "StartOrderThread");
		thread.start();
	}

	private void showProgressDlg(String msg) {
		// ProgressDialog.show creates and displays the dialog in one call. The returned dialog is
		// kept so the handler can dismiss it later.
		progressDlg = ProgressDialog.show(this, "提示", msg);
	}

	/**
	 * 子线程中调用，发送消息让handler隐藏进度框
	 */
	public void sendMsgStopProgressDlg() {
		// Posting through mHandler moves the dismiss onto the UI thread, because worker threads
		// must not touch views.
		Message m = new Message();
		m.what = MSG_STOP_PROGRESS_DLG;
		mHandler.sendMessage(m);
	}
}
