/*
 * Shows a driver's stored-value deduction records as a clickable list and lets the driver file an
 * objection against one record. onCreate builds the main-thread Handler first, draws the
 * still-empty list, then starts a GetChukouRecordThread with the HttpClient from ApplicationEx and
 * this activity. The public methods updateRecord, sendMsgStopProgressDlg and sendShowMsg each post
 * a message, so the Handler touches views only on the main thread. Tapping a row opens a dialog
 * whose confirm button starts an UploadChukouArguThread with that record and the typed text.
 */
package com.driver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.ChuzhiKoufeiRecord;

import com.driver.logic.server_commu.GetChukouRecordThread;
import com.driver.logic.server_commu.UploadChukouArguThread;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;

public class ChuKouRecordActivity extends Activity{
	/**
	 * Message codes dispatched in initHandler; updateRecord posts the first,
	 * sendMsgStopProgressDlg the second and sendShowMsg the third.
	 */
	private final int MSG_UPDATE_RECORD_DATA = 1;
	private final int MSG_STOP_PROGRESS_DLG = 2;
	private final int MSG_SHOW_TOAST_MSG = 3;
	
	private Handler mHandler;
	
	private ProgressDialog progressDlg;		// 进度条对话框
	
	/**
	 * FIFO queue shared between the posting thread and the main thread; both access methods are
	 * synchronized on the activity, and each add is paired with one posted MSG_SHOW_TOAST_MSG, so
	 * each entry is removed and shown once.
	 */
	private ArrayList<String> toShowMsgs = new ArrayList<String>();	// 要显示的提示信息
	
	/**
	 * Replaced as a whole by updateRecord; row click listeners hold indexes into this list.
	 */
	private ArrayList<ChuzhiKoufeiRecord> chukouRecords = new ArrayList<ChuzhiKoufeiRecord>();	// 储值扣费记录
	private EditText arguContentEdit;			// 意见填写框
	
	
	/**
	 * Set each time a dialog opens so the confirm listener uploads the record that dialog was
	 * built for.
	 */
	private ChuzhiKoufeiRecord arguRecord;			// 意见相关联的记录
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);	
		setContentView(R.layout.chukou_record_activity);
		// The Handler must exist before the query starts, since updateRecord and the other posting
		// methods dereference mHandler.
		initHandler();
		// With the list still empty this only clears the container; rows appear once updateRecord
		// delivers data.
		setRecordsInView();
		getRecordFromServer();
	}
	
	// 提交服务器点击某个收支记录的意见
	private void showArguDlg(ChuzhiKoufeiRecord record){
		this.arguRecord = record;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.chukou_argu_layout, null);
		builder.setTitle("储值扣费异议");
		builder.setView(layout);
		arguContentEdit = (EditText)layout.findViewById(R.id.chukou_argu_content);
		TextView arguIssueView = (TextView)layout.findViewById(R.id.chukou_argu_issue);
		// Builds a slash-separated summary; type X, amount 20, balance 80 and time T give "记录:
		// X/20/80/T".
		StringBuilder issueText = new StringBuilder();
		
		// 需要提交服务器的异议内容
		issueText.append("记录: ");
		issueText.append(record.getOperateType()).append("/");
		issueText.append(record.getOperateMoney()).append("/");
		issueText.append(record.getLeftMoney()).append("/");
		issueText.append(record.getOperateTime());
		
		arguIssueView.setText(issueText.toString());
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int i) {				
				String arguText = arguContentEdit.getText().toString();
				// Empty input only shows a toast and returns, so no upload thread is started.
				if (arguText == null || "".equals(arguText)){
					Toast.makeText(ChuKouRecordActivity.this, "意见不能为空！", 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 至上传服务器
				ApplicationEx app = (ApplicationEx)getApplication();
				// 取出httpClient连接
				HttpClient httpClient = app.getHttpClient();
				// 启动上传线程
				Thread thread = new Thread(null, new UploadChukouArguThread(httpClient, 
						arguRecord, arguText, ChuKouRecordActivity.this), "UploadChukouArguThread");
				thread.start();  // 启动线程	
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// 线程中向主线程发送Toast消息
	private synchronized void showSendToastMsg(){
		// An empty queue makes this a no-op, so a surplus message does no harm.
		if (toShowMsgs == null || toShowMsgs.size() == 0){
			return;
		}
		// Removing the oldest entry keeps arrival order: posting "A" then "B" shows "A" on the
		// first message and "B" on the second.
		String showingMsg = toShowMsgs.remove(0);
		Toast.makeText(ChuKouRecordActivity.this, showingMsg, Toast.LENGTH_LONG).show();
	}
	
	// 向主线程添加向ToastMsgs中添加要显示的提示信息
	public synchronized void sendShowMsg(String msg){
		// Callable from any thread: the add happens under the lock, while the toast itself is
		// deferred to the main thread through the Handler.
		toShowMsgs.add(msg);
		Message message = new Message();
		message.what = MSG_SHOW_TOAST_MSG;
		mHandler.sendMessage(message);
	}
	
	// 构建一项item
	private View builderItemView(ChuzhiKoufeiRecord record){
		LayoutInflater inflater = getLayoutInflater();
		View itemView = inflater.inflate(R.layout.chukou_record_item, null);
		TextView operateTypeView = (TextView)itemView.findViewById(R.id.chukou_record_item_operate_type);
		TextView operateMoneyView = (TextView)itemView.findViewById(R.id.chukou_record_item_operate_money);
		TextView leftMoneyView = (TextView)itemView.findViewById(R.id.chukou_record_item_left_money);
		TextView operateTimeView = (TextView)itemView.findViewById(R.id.chukou_record_item_operate_time);
		TextView recordNoteView = (TextView)itemView.findViewById(R.id.chukou_record_item_note);
		
		operateTypeView.setText("操作：" + record.getOperateType());
		operateMoneyView.setText("金额：" + record.getOperateMoney());
		leftMoneyView.setText("余额：" + record.getLeftMoney());
		operateTimeView.setText("时间：" + record.getOperateTime());
		recordNoteView.setText("备注：" + record.getRecordNote());
		
		TextView arguContentView = (TextView)itemView.findViewById(R.id.chukou_record_item_argu_content);
		TextView arguFeedbackView = (TextView)itemView.findViewById(R.id.chukou_record_item_argu_feedback);
		
		// 有异议的项中显示异议相关内容
		String arguContent = record.getArguContent();
		// Records without objection text hide both objection rows; with text, an empty reply is
		// shown as the pending placeholder.
		if (arguContent == null || arguContent.length() <= 0){
			arguContentView.setVisibility(View.GONE);
			arguFeedbackView.setVisibility(View.GONE);
		} else {
			arguContentView.setText("异议：" + arguContent);
			
			String arguFeedback = record.getArguFeedback();
			if (arguFeedback == null || "".equals(arguFeedback)){
				arguFeedback = "正在处理中..";
			}
			arguFeedbackView.setText("回复：" + arguFeedback);
		}
		
		return itemView;
	}
	
	// 点击某一项响应
	class ItemClickListener implements View.OnClickListener{
		private int index = 1;
		public ItemClickListener(int index){
			this.index = index;
		}
		
		public void onClick(View v) {
			// The index is the record's position in chukouRecords, not the row's on-screen
			// position, because rows are drawn in reverse.
			ChuzhiKoufeiRecord record = chukouRecords.get(index);
			
			// 要求提交意见的话，显示提交意见对话框
			showArguDlg(record);
		}
	}
	
	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_UPDATE_RECORD_DATA:
					setRecordsInView();
					break;
				case MSG_STOP_PROGRESS_DLG:
					if (progressDlg != null){
						progressDlg.dismiss();
					}
					break;
				case MSG_SHOW_TOAST_MSG:
					showSendToastMsg();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	// 更新整个控件的消息
	private void setRecordsInView(){
		LinearLayout recordsView = (LinearLayout)findViewById(R.id.chukou_record_list);
		// Clearing first makes each call a full rebuild, so repeated updates never duplicate rows.
		recordsView.removeAllViews();
		
		// 从后往前逆序显示chukouRecords
		int size = chukouRecords.size();
		// With three records, index 2 becomes the top row and index 0 the bottom, each row's
		// listener keeping its own index.
		for (int i = size - 1; i >= 0; i--){
			ChuzhiKoufeiRecord record = chukouRecords.get(i);
			View itemView = builderItemView(record);
			itemView.setOnClickListener(new ItemClickListener(i));
			itemView.setBackgroundResource(R.drawable.item_click_selector);
			recordsView.addView(itemView);
			
			// 用来分割记录项之间的线条
			LinearLayout seperateView = new LinearLayout(recordsView.getContext());
			// A 5-pixel-high full-width bar, inset 20 pixels on each side, follows every row
			// including the last.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT,
												5);
			// 左右边距分别保留20个像素
			params.gravity = Gravity.CENTER;
			params.setMargins(20, 0, 20, 0);
			seperateView.setBackgroundColor(Color.rgb(225, 225, 225));
			seperateView.setLayoutParams(params);
			recordsView.addView(seperateView);
		}
	}
	
	// 更新显示的报表信息
	public void updateRecord(ArrayList<ChuzhiKoufeiRecord> records){
		// Swaps the list reference on the caller's thread; the redraw runs later on the main
		// thread when the Handler sees MSG_UPDATE_RECORD_DATA.
		this.chukouRecords = records;
		Message message = new Message();
		message.what = MSG_UPDATE_RECORD_DATA;
		mHandler.sendMessage(message);	// 消息发送
	}

	// 显示进度条对话框
	private void showProgressDlg(String msg){
		// Kept in a field so MSG_STOP_PROGRESS_DLG can dismiss it; the Handler skips the dismiss
		// when none was shown.
		progressDlg = ProgressDialog.show(this, "提示", msg);
	}
	
	// 主线程中通过消息方式停止进度条对话框
	public void sendMsgStopProgressDlg(){
		Message message = new Message();
		message.what = MSG_STOP_PROGRESS_DLG;
		mHandler.sendMessage(message);
	}
	
	// 从服务器上查询收支记录
	private void getRecordFromServer(){
		// 显示进度条对话框
		showProgressDlg("正在为您查询...");
		
		// Both this query and the objection upload obtain their client from
		// ApplicationEx.getHttpClient.
		ApplicationEx app = (ApplicationEx)getApplication();
		// 取出httpClient连接
		HttpClient httpClient = app.getHttpClient();
		// 启动查询储值扣费记录
		Thread thread = new Thread(null, new GetChukouRecordThread(httpClient,
				this), "Chukou Record");
		thread.start();  // 启动线程	
	}
}
