/*
 * Queues client-message confirmations and, each time the timer fires, empties the queue by
 * starting one ConfirmClientMsgThread per message with driverClick true; a failed send re-queues
 * itself through addClientMsg for a later run.
 */
package com.driver.logic.client_msg_handle;

import bean.ClientMsg;

import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;

public class ConfirmClientMsgTask extends TimerTask{
	public static ArrayList<ClientMsg>clientMsgs=new ArrayList<ClientMsg>();
	public final static Integer SyncObj=1;
	private HttpClient httpClient;
	
	public ConfirmClientMsgTask(HttpClient httpClient){
		this.httpClient=httpClient;
	}
	
	public static void addClientMsg(String clientPhone,String time) {
		  synchronized (SyncObj) {
			  clientMsgs.add(new ClientMsg(clientPhone,time));
		  }
	}
	@Override
	public synchronized void run() {
		synchronized (SyncObj) {
			// Going from the last index down lets remove(i) empty the list without shifting items
			// not yet visited.
			for(int i=clientMsgs.size()-1;i>=0;--i){
				ClientMsg msg=clientMsgs.remove(i);
				Thread thread= new Thread(null, new ConfirmClientMsgThread(httpClient,msg.getClientPhone(),msg.getTime(),true), "ConfirmClientMsgThread");
				thread.start();
			}

		}
	}
}
