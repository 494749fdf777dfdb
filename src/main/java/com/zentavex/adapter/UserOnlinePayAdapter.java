/*
 * Lists purchasable validity periods, one row per price entry with its card image, name, months
 * and price, plus a buy button. Tapping buy builds an order ID and starts the online payment
 * screen with the price, month count and order ID as extras. The payment itself and any later
 * server update happen outside this adapter.
 */
package com.zentavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.AppPrice;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.AppOnlinePayActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 在线购买有效期的价格列表
 */
public class UserOnlinePayAdapter extends BaseAdapter {
	/**
	 * 支付成功后服务器返回的新有效期
	 */
	public static String NEW_VALIDATE_TIME;

	private LayoutInflater inflater;
	private ArrayList<AppPrice> prices;
	private Activity mActivity;

	/**
	 * The inflater comes from context while intents are started from activity, so activity must
	 * still be a live Activity when buy is tapped.
	 */
	public UserOnlinePayAdapter(Context context, ArrayList<AppPrice> prices, Activity activity) {
		inflater = LayoutInflater.from(context);
		this.prices = prices;
		this.mActivity = activity;
	}

	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_online_pay, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_online_pay_card);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_online_pay_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_online_pay_time);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_online_pay_price);
			holder.btnBuy = (Button) convertView.findViewById(R.id.btn_online_pay_buy);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Captured as final so each row's button buys the price it currently shows; the listener
		// is reset on every bind because recycled rows move between positions.
		final AppPrice price = prices.get(position);
		holder.image.setImageBitmap(price.getBuyImg());
		holder.tvName.setText(price.getCardName());
		holder.tvTime.setText("使用时长：" + price.getUseTime() + "个月");
		holder.tvPrice.setText("价格：" + price.getPrice() + "元");
		holder.btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(price);
			}
		});
		return convertView;
	}

	/**
	 * 打开支付页面，订单号由时间和用户名组成
	 */
	private void buy(AppPrice price) {
		// The ID is the local time as a 14-digit yyyyMMddHHmmss string followed by the static user
		// name, so a user name abc yields fourteen digits then abc.
		String orderid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ MainTabActivity.username;
		Intent intent = new Intent();
		intent.setClass(mActivity, AppOnlinePayActivity.class);
		intent.putExtra("app_price", price.getPrice());
		// useTime is stored as text; it is trimmed and parsed here, so " 6 " becomes 6, and a
		// non-numeric value throws NumberFormatException before the activity starts.
		intent.putExtra("app_months", Integer.parseInt(price.getUseTime().trim()));
		intent.putExtra("app_orderid", orderid);
		mActivity.startActivity(intent);
	}

	private class ViewHolder {
		ImageView image;
		TextView tvName;
		TextView tvTime;
		TextView tvPrice;
		Button btnBuy;
	}
}
