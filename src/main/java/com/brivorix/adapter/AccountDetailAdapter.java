/*
 * Binds each account income or expense record from the inherited mData list into a row of the
 * account_content layout. getView inflates a row only when no recycled view is offered and caches
 * its four text views in a ViewHolder stored as the view's tag. Later calls only rebind text, so
 * each bind must set every field again.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.AccountBean;

/**
 * 账户进账和出账 页面listview的适配器
 */
public class AccountDetailAdapter extends BaseAdapter<AccountBean> {

	private Context context;

	public AccountDetailAdapter(Context context) {
		super(context);
		this.context = context;
		System.out.println("------------执行------------------");

	}

	class ViewHolder {
		private TextView tvActiveName;
		private TextView tvJine;
		private TextView tvOrderNumber;
		private TextView tvTime;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		System.out.println("------------执行getView（）------------------");
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.account_content, null);
			holder = new ViewHolder();
			holder.tvActiveName = (TextView) convertView
					.findViewById(R.id.tv_active_name);
			holder.tvJine = (TextView) convertView.findViewById(R.id.tv_jine);
			holder.tvOrderNumber = (TextView) convertView
					.findViewById(R.id.tv_orderNumber);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AccountBean beans = mData.get(position);
		holder.tvActiveName.setText(beans.getTitle());
		// The trimmed copy is used only to test the sign, and the untrimmed value is what gets
		// shown. For example, " -12.50" trims to "-12.50" and takes the negative colour.
		// getMoney() must not return null.
		String moneyText = beans.getMoney().trim();
		if (moneyText.startsWith("-")) {// 金额为负数时，文字颜色为绿色
			holder.tvJine.setText(Html.fromHtml("<font color=#81bb3b>"
					+ beans.getMoney() + "</font>"));
		} else {// 金额为正数时，文字颜色为橙色
			holder.tvJine.setText(Html.fromHtml("<font color=#fc6605>"
					+ beans.getMoney() + "</font>"));
		}

		// Setting the empty number in the else branch still overwrites text left from a recycled
		// row. getOrderNumber() must not be null.
		if (!beans.getOrderNumber().equals(""))// 如果订单号不为空，加上前缀显示订单号
			holder.tvOrderNumber.setText("订单号：" + beans.getOrderNumber());
		else
			// 如果订单号为空，直接显示空订单号
			holder.tvOrderNumber.setText(beans.getOrderNumber());
		holder.tvTime.setText(beans.getTime());
		convertView.setTag(holder);

		return convertView;
	}
}
