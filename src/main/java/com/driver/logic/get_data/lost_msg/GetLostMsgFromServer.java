/*
 * Runs on a worker thread that LostMsgMng starts, and fetches the lost-order records for the
 * driver's current position. It posts driverId, lat and lng as form fields through the HttpClient
 * held by the application object. The reply must be a JSON array of objects with the string fields
 * time, clientLat and clientLng, and each object becomes one LostMsg. The finished list goes to
 * LostMsgMng.updateLostMsg, which saves and shows it. On any exception nothing is handed over, so
 * the manager's fetch flag stays set.
 */
package com.driver.logic.get_data.lost_msg;


import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;

import common_data.GlobalData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

/**
 * 在子线程中从服务器端获取丢单信息，然后传给LostMsgMng
 */
public class GetLostMsgFromServer implements Runnable{
    private MainActivity mainActivity;//取得application和显示提示要用
    private LostMsgMng lostMsgMng;//更新数据要用
    private double lat, lng;//用户的位置
    public GetLostMsgFromServer(LostMsgMng lostMsgMng,MainActivity mainActivity,double lat,double lng){
        this.lostMsgMng = lostMsgMng;
        this.mainActivity = mainActivity;
        this.lat= lat;
        this.lng = lng;
    }
    @Override
    public void run(){
        try {
            // With no usable server address the thread ends quietly: it sends no request, shows no
            // toast and leaves the manager's flag set.
            if(GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length() < 2){
                return;
            }
            String url = GlobalData.SECOND_SERVER_PREFIX + "/GetLostMsg";
            HttpPost request = new HttpPost(url);
            //ApplicationEx是自定义的application，Application对象在程序中只存在一个，
            // 一般用于保存一些全局的变量，注意application一定要在AndroidManifest中声明；
            HttpClient httpClient = ((ApplicationEx)(mainActivity.getApplication())).getHttpClient();
            HttpParams httpParams = httpClient.getParams();

            // Both limits are 5 * 1000 = 5000 ms, one for connecting and one for waiting on data.
            httpParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5*1000);
            httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5*1000);

            List<NameValuePair> params= new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("driverId", (new Integer(GlobalData.DRIVER_ID)).toString()));
            params.add(new BasicNameValuePair("lat", (new Double(lat).toString())));
            params.add(new BasicNameValuePair("lng", (new Double(lng)).toString()));

            UrlEncodedFormEntity entity =   new UrlEncodedFormEntity(params);

            request.setEntity(entity);
            HttpResponse response = httpClient.execute(request);
            // The whole body is read before parsing, and the bytes are decoded with the platform
            // default charset.
            byte[] data = StreamTool.read(response.getEntity().getContent());
            String json = new String(data);
            ArrayList<LostMsg> lostMsgs = new ArrayList<LostMsg>();
            // An empty array gives an empty list, which still replaces the stored records. A body
            // that is not an array, or a coordinate that Double.parseDouble rejects, ends in the
            // catch block.
            JSONArray jsonArray = new JSONArray(json);
            for(int i = 0; i < jsonArray.length(); ++i){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String time = jsonObject.getString("time");
                String clientLat = jsonObject.getString("clientLat");
                String clientLng = jsonObject.getString("clientLng");
                LostMsg lostMsg = new LostMsg(Double.parseDouble(clientLat), Double.parseDouble(clientLng), time);
                lostMsgs.add(lostMsg);
            }
            // The body has been read in full by now, so aborting only ends this request's hold on
            // the connection before the result is handed on.
            request.abort();
            lostMsgMng.updateLostMsg(lostMsgs);//把变化后的丢单信息传给丢单管理类LostMsgMng

        }catch (Exception e){
            // This runs on a worker thread, so MainActivity's handler shows the toast.
            mainActivity.sendMsgShowByToast("网络出现错误，请重试！");
            e.printStackTrace();
        }
    }
}
