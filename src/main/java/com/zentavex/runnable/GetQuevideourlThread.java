/*
 * Background thread that calls the GetVideoUrlByQno SOAP method for one question number and
 * reports to a Handler: the result text under what 291, or an empty message 801 on any exception.
 * The handler and question number must be set before start(), either through the two-argument
 * constructor or the setters.
 */
package com.zentavex.runnable;

import android.os.Handler;
import android.os.Message;

import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

/**
 * 根据题号获取视频的线程
 * 
 */
public class GetQuevideourlThread extends Thread{
	private Handler handler ;
	private String questionno;
	public GetQuevideourlThread(Handler handler, String questionno) {
		super();
		this.handler = handler;
		this.questionno = questionno;
	}
	
	public GetQuevideourlThread() {
		super();
	}

	public Handler getHandler() {
		return handler;
	}


	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public String getQuestionno() {
		return questionno;
	}



	public void setQuestionno(String questionno) {
		this.questionno = questionno;
	}
	

	@Override
	public void run() {
		try {
			String methodName = "GetVideoUrlByQno";
			String SOAP_ACTION = "http://203.0.113.10/"+methodName;
		
			// The reply value sits in a property named after the method plus "Result", here
			// "GetVideoUrlByQno" + "Result".
			String returnTag = methodName+"Result";
			SoapObject request = new SoapObject("http://203.0.113.10/", methodName);
			
			request.addProperty("qno", questionno);
			SoapObject soapReturn = SoapUtil.callWebService(request, "http://video1.mathvideo.example:881/service1.asmx", SOAP_ACTION);
			Message msg = Message.obtain();
			// 获取视频地址成功
			msg.what = 291;
			// A null reply or a missing property throws here, which sends 801 instead of 291.
			msg.obj = soapReturn.getProperty(returnTag).toString();
			handler.sendMessage(msg);
		} catch (Exception e) {
			// 系统错误
			handler.sendEmptyMessage(801);
			
		}
	}
}
