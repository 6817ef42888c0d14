/*
 * Serializable response model for coupon requests. It holds top-level flags, a usable count, a
 * failure message and a cellphone, along with a list of GoodsInfoBean entries and one
 * CouponsInfoBean. The nested RequestType and TicketCode classes hold the constants, and
 * getErrorString turns a code into user-facing text. All three toString methods serialize through
 * JsonUtil.toJson.
 */
package com.wellatra.mjsdk.request.responseBean;

import android.net.Uri;
import android.text.TextUtils;

import com.wellatra.mjsdk.utils.JsonUtil;

import java.util.ArrayList;

public class TicketBean extends BaseInfo
{

	/**
	 * 请求类型
	 */
	public static class RequestType
	{

		/**
		 * 领取优惠券
		 */
		public static final int CLAIM_COUPONS = 1;

		/**
		 * 检查优惠券
		 */
		public static final int CHECK_COUPONS = 2;

		/**
		 * 手机号码变更
		 */
		public static final int UPDATE_CELLPHONE = 3;
	}

	/**
	 * 错误码
	 */
	public static class TicketCode
	{
		/**
		 * getErrorString compares these as exact strings, so leading zeros matter: "1" does not
		 * match TCODE_1.
		 */
		public static final String TCODE_1 = "0001";
		public static final String TCODE_2 = "0002";
		public static final String TCODE_3 = "0003";
		public static final String TCODE_4 = "0004";
		public static final String TCODE_5 = "0005";
		public static final String TCODE_6 = "0006";
		public static final String TCODE_7 = "0007";
		public static final String TCODE_TIMEOUT = "0010";

	}


	/**
	 * Switches on the string, so a null code throws a NullPointerException. Codes 0001, 0004, 0005
	 * and 0006 share one generic failure text, and the timeout code adds a retry suggestion.
	 */
	public static String getErrorString(String code)
	{
		switch (code) {
		case TicketCode.TCODE_1:
			return "发生了一个错误，领取红包失败";

		case TicketCode.TCODE_2:
			return "重复领取红包，领取失败";

		case TicketCode.TCODE_3:
			return "你的红包已全部领取，谢谢参与";

		case TicketCode.TCODE_4:
			return "发生了一个错误，领取红包失败";

		case TicketCode.TCODE_5:
			return "发生了一个错误，领取红包失败";

		case TicketCode.TCODE_TIMEOUT:
			return "发生了一个错误，领取红包失败，建议你重试下";

		case TicketCode.TCODE_6:
			return "发生了一个错误，领取红包失败";

		case TicketCode.TCODE_7:
			return "账户下红包太多了，已不能再领取，快去用掉几个吧！";

		// Any unlisted code comes back unchanged as the message, for example "0008" returns
		// "0008".
		default:
			return code;
		}
	}

	/**
	 * 领券结果 true，领取成功
	 */
	private boolean success;

	/**
	 * 领取状态 true，领取成功
	 */
	private boolean claim_status;

	/**
	 * Stays null until the setter runs, and the getter returns this same list reference.
	 */
	private ArrayList<GoodsInfoBean> goods_info;

	private int usable_coupons_num;

	/**
	 * 失败信息
	 */
	private String failure_msg;

	private boolean registered;

	/**
	 * 用戶領券信息
	 */
	private CouponsInfoBean coupons_info;

	/**
	 * 手機號碼
	 */
	private String cellphone;


	public String getCellphone()
	{
		return cellphone;
	}


	public void setCellphone(String cellphone)
	{
		this.cellphone = cellphone;
	}


	public CouponsInfoBean getCoupons_info()
	{
		return coupons_info;
	}


	public void setCoupons_info(CouponsInfoBean coupons_info)
	{
		this.coupons_info = coupons_info;
	}


	public boolean isRegistered()
	{
		return registered;
	}


	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}


	public int getUsable_coupons_num()
	{
		return usable_coupons_num;
	}


	public void setUsable_coupons_num(int usable_coupons_num)
	{
		this.usable_coupons_num = usable_coupons_num;
	}


	public String getFailure_msg()
	{
		return failure_msg;
	}


	public void setFailure_msg(String failure_msg)
	{
		this.failure_msg = failure_msg;
	}


	public boolean isSuccess()
	{
		return success;
	}


	public void setSuccess(boolean success)
	{
		this.success = success;
	}


	/**
	 * Reads the same claim_status flag as isClaim_status, so both always agree.
	 */
	public boolean isClaim_success()
	{
		return isClaim_status();
	}


	public boolean isClaim_status()
	{
		return claim_status;
	}


	public void setClaim_status(boolean claim_status)
	{
		this.claim_status = claim_status;
	}


	public ArrayList<GoodsInfoBean> getGoods_info()
	{
		return goods_info;
	}


	public void setGoods_info(ArrayList<GoodsInfoBean> goods_info)
	{
		this.goods_info = goods_info;
	}

	public static class GoodsInfoBean
	{
		public static final int TYPE_STATISTICS = 1;

		public static final int TYPE_INFO = 2;

		private String goods_id;

		private String image_url;

		private String click_url;

		// 1-表示是用于统计的url；2-表示真实的商品地址
		private int click_type = TYPE_STATISTICS;


		public String getGoods_id()
		{
			return goods_id;
		}


		public void setGoods_id(String goods_id)
		{
			this.goods_id = goods_id;
		}


		public String getImage_url()
		{
			return image_url;
		}


		public void setImage_url(String image_url)
		{
			this.image_url = image_url;
		}


		public String getClick_url()
		{
			return click_url;
		}


		public void setClick_url(String click_url)
		{
			this.click_url = click_url;
		}


		public void setClick_type(int click_type)
		{
			this.click_type = click_type;
		}


		/**
		 * 1-表示是用于统计的url；2-表示真实的商品地址
		 *
		 * @return
		 */
		public int getClick_type()
		{
			// A null or empty URL returns 0 without any parsing.
			if (TextUtils.isEmpty(click_url)) {
				return 0;
			}
			// The result comes from the c_t query parameter of click_url. For example, "...?c_t=2"
			// yields 2, which is TYPE_INFO. A missing parameter makes parseInt fail on null, and a
			// value such as "abc" fails too; both exceptions are caught, leaving 0.
			Uri paramUri = Uri.parse(this.click_url);
			int c_t = 0;
			try {
				String c_ts = paramUri.getQueryParameter("c_t");
				c_t = Integer.parseInt(c_ts);
			}
			catch (Exception e) {
				// 没有有效的 c_t 参数时返回 0
			}
			return c_t;
		}


		@Override
		public String toString()
		{
			return JsonUtil.toJson(this);
		}
	}

	public static class CouponsInfoBean
	{

		private boolean coupons_status;

		/**
		 * 呈现在券袋上的logo图
		 */
		private String logo_url;

		/**
		 * 券码值
		 */
		private String coupons_code;

		/**
		 * 呈现给用户的券image图路径
		 */
		private String image_url;

		private int coupons_level;


		public int getCoupons_level()
		{
			return coupons_level;
		}


		public void setCoupons_level(int coupons_level)
		{
			this.coupons_level = coupons_level;
		}


		public String getCoupons_code()
		{
			return coupons_code;
		}


		public void setCoupons_code(String coupons_code)
		{
			this.coupons_code = coupons_code;
		}


		public String getImage_url()
		{
			return image_url;
		}


		public void setImage_url(String image_url)
		{
			this.image_url = image_url;
		}


		/**
		 * Returns coupons_status, the same flag as isCoupons_status.
		 */
		public boolean isIs_default()
		{
			return isCoupons_status();
		}


		public String getLogo_url()
		{
			return logo_url;
		}


		public void setLogo_url(String logo_url)
		{
			this.logo_url = logo_url;
		}


		public boolean isCoupons_status()
		{
			return coupons_status;
		}


		public void setCoupons_status(boolean coupons_status)
		{
			this.coupons_status = coupons_status;
		}


		@Override
		public String toString()
		{
			return JsonUtil.toJson(this);
		}
	}


	/**
	 * Serializes the whole bean, including goods_info and coupons_info, through JsonUtil.toJson.
	 */
	@Override
	public String toString()
	{
		return JsonUtil.toJson(this);
	}
}
