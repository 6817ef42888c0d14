/*
 * Exposes a process-wide singleton that runs the SDK's free-item tasks against the server and
 * reports each outcome to an IGetItemTaskListener as an SdkConstants.ErrorCode value.
 * verifyGetItems checks a task's state. checkPropsTask and startGetPropsTask both go through
 * startProps, which queries the promotion endpoint and maps the returned status to a code. Only
 * startGetPropsTask also drives UI: the share wall activity, a direct claim through TicketManager,
 * a success dialog or toasts. Network work goes through RequestManager with callbacks, so results
 * arrive asynchronously.
 */
package com.wellatra.mjsdk.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.responseBean.IGetItemTaskListener;
import com.wellatra.mjsdk.request.responseBean.PropsBean;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.ui.AdShareWallActivity;
import com.wellatra.mjsdk.utils.DebugLog;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.utils.ToastUtil;

/**
 * Description: MJSDK提供的任务管理类，该类通过使用单例模式，提供了不同模式的任务执行，包括任务执行情况校验、免费弹窗任务，免费特权（弹窗任务 & 后台任务）
 */
public final class MJWallManager {

    // 单例模式的静态对象引用，volatile保证该引用在各线程间可见
    private static volatile MJWallManager instance;
    /**
     * Last TicketBean received from TicketManager.syncPhone in the status-2 path; written only
     * from that callback and kept on the singleton.
     */
    private TicketBean ticketBean;    //免费任务

    private MJWallManager() {
    }

    public static MJWallManager getInstance() {
        // Double-checked locking: the unsynchronised test skips the lock once the instance exists.
        // The second test inside the lock stops two threads that both saw null from creating two
        // instances. volatile makes other threads see the fully built object.
        if (null == instance) {    //检测，判断是否需要加锁
            synchronized (MJWallManager.class) {
                if (null == instance) {    //校验，判断是否需要实例化
                    instance = new MJWallManager();
                }
            }
        }

        return instance;
    }

    /**
     * 校验任务，将服务端返回的状态转换为结果码
     */
    public void verifyGetItems(Context context, String verifyKey, IGetItemTaskListener listener) {
        // The listener always gets a null second argument here, and a failed request is translated
        // from its exception by toErrorCode.
        RequestManager.getInstance().requestVerifyCode(context, ApiUrls.PROPS_VIEW_URL,
                verifyKey, new ResultCallback<Integer>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String url, Integer bean) {
                        // Server states 1 to 4 map to CODE_220, CODE_221, CODE_222 and CODE_225. A
                        // null bean or any other value keeps the CODE_221 default, so a state of 7
                        // is reported exactly like state 2.
                        int code = SdkConstants.ErrorCode.CODE_221;
                        if (bean != null) {
                            if (bean == 1) {
                                code = SdkConstants.ErrorCode.CODE_220;
                            } else if (bean == 2) {
                                code = SdkConstants.ErrorCode.CODE_221;
                            } else if (bean == 3) {
                                code = SdkConstants.ErrorCode.CODE_222;
                            } else if (bean == 4) {
                                code = SdkConstants.ErrorCode.CODE_225;
                            }
                        }

                        if (listener != null) {
                            listener.getItemTaskFinish(code, null);
                        }
                    }

                    @Override
                    public void onFailure(String url, String errorMessage, Exception e) {
                        if (listener != null) {
                            listener.getItemTaskFinish(SdkConstants.ErrorCode.toErrorCode(e), null);
                        }
                    }
                });
    }

    /**
     * 领取免费道具（不弹奖励任务）
     */
    public void checkPropsTask(Context context, String propsId,
                                                final int rewardValue, String verifyKey,
                                                IGetItemTaskListener listener) {
        // Passes showOfferWall false: the status is only converted to a code, with no activity,
        // dialog or toast.
        startProps(context, propsId, rewardValue, verifyKey, listener, false);
    }

    /**
     * 领取免费道具（弹奖励任务）
     */
    public void startGetPropsTask(Context context, String propsId,
                                                   final int rewardValue, String verifyKey,
                                                   IGetItemTaskListener listener) {
        // Passes showOfferWall true, so besides reporting the code the user sees the share wall, a
        // claim, a dialog or a toast, depending on status.
        startProps(context, propsId, rewardValue, verifyKey, listener, true);
    }

    private void startProps(final Context context, final String propsId, final int rewardValue,
                            final String verifyKey, final IGetItemTaskListener listener,
                            final boolean showOfferWall) {
        // The literal 1, the ids, the reward value and the key are forwarded unchanged to
        // RequestManager.
        RequestManager.getInstance().requestProps(context, ApiUrls.PROMOTION_QUERY_URL, 1, propsId,
                rewardValue,
                verifyKey, new ResultCallback<PropsBean>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String url, PropsBean bean) {
                        // Stays ERROR_UNKNOWN only when the bean is null; every non-null bean
                        // falls into one of the status branches below.
                        int code = SdkConstants.ErrorCode.ERROR_UNKNOWN;
                        if (bean != null) {
                            // status 2-已完成, 3-分享次数不足, 4-道具价格太高, 5-失败, 6-任务正在进行, 其他-未知错误
                            if (bean.getStatus() == 1) {
                                code = SdkConstants.ErrorCode.CODE_206;

                                if (showOfferWall) {
                                    // With need_times above 0 the share wall is opened, carrying
                                    // need_times and shared_times; with 0 or less the item is
                                    // claimed straight away through TicketManager. Example:
                                    // need_times 3 and shared_times 1 start the wall with
                                    // share_count 3 and shared 1.
                                    if (bean.getNeed_times() > 0) {
                                        Intent intent = new Intent();
                                        intent.putExtra("ad_id", verifyKey);
                                        intent.putExtra("ad_count", 10);
                                        intent.setClass(context, AdShareWallActivity.class);
                                        intent.putExtra("share_count", bean.getNeed_times());
                                        intent.putExtra("shared", bean.getShared_times());
                                        intent.putExtra("props_id", propsId);
                                        intent.putExtra("props_value", rewardValue);
                                        // An Activity context gets the result back under request
                                        // code 200. Any other context cannot call
                                        // startActivityForResult and needs FLAG_ACTIVITY_NEW_TASK
                                        // to start an activity.
                                        if (context instanceof Activity) {
                                            ((Activity) context).startActivityForResult(intent, 200);
                                        } else {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                    } else {
                                        TicketManager.getInstance().claimProps(context, propsId, rewardValue,
                                                verifyKey, true, false, listener);
                                    }
                                }
                            } else if (bean.getStatus() == 2) {
                                code = SdkConstants.ErrorCode.CODE_202;
                                if (showOfferWall) {
                                    // The sync and dialog run only when both coupon flags in
                                    // SettingUtil are set. The toast below is shown either way,
                                    // and it appears before the asynchronous sync returns.
                                    if (SettingUtil.getInstance(context).isCouponShown()
                                            && SettingUtil.getInstance(context).isCouponShownAgain()) {
                                        TicketManager.getInstance().syncPhone(
                                                context,
                                                false, new ResultCallback<TicketBean>() {

                                                    @Override
                                                    public void onStart() {

                                                    }

                                                    @Override
                                                    public void onSuccess(String url, TicketBean bean) {
                                                        // Goods info is saved only when the list is
                                                        // non-empty, but the success dialog is shown for any
                                                        // non-null ticket.
                                                        if (bean != null) {
                                                            ticketBean = bean;
                                                            if (ticketBean.getGoods_info() != null
                                                                    && ticketBean.getGoods_info().size() > 0) {
                                                                TicketManager.getInstance().saveGoodsInfo(
                                                                        context, ticketBean.getGoods_info());
                                                            }
                                                            TicketManager.getInstance().showShareSuccessDialog(
                                                                    context,
                                                                    ticketBean,
                                                                    false);
                                                        }
                                                    }

                                                    // A failed sync is ignored and changes neither the
                                                    // dialog nor the code sent to the listener.
                                                    @Override
                                                    public void onFailure(String url, String errorMessage, Exception e) {

                                                    }
                                                });
                                    }


                                    ToastUtil.showToast(context,"今天免费任务已完成，明天再来吧");
                                }
                            } else if (bean.getStatus() == 3) {
                                code = SdkConstants.ErrorCode.CODE_205;
                                if (showOfferWall) {
                                    ToastUtil.showToast(context, "分享次数不够，兑换失败");
                                }
                            } else if (bean.getStatus() == 4) {
                                code = SdkConstants.ErrorCode.CODE_204;
                                if (showOfferWall) {
                                    ToastUtil.showToast(context, "道具价格太高，兑换失败");
                                }
                            } else if (bean.getStatus() == 5) {
                                code = SdkConstants.ErrorCode.CODE_207;
                                if (showOfferWall) {
                                    ToastUtil.showToast(context, "发生了一个错误，兑换失败");
                                }
                            } else if (bean.getStatus() == 6) {
                                code = SdkConstants.ErrorCode.CODE_208;
                                if (showOfferWall) {
                                    ToastUtil.showToast(context, "另外个免费任务正在进行，兑换失败，请稍后再来");
                                }
                            } else {
                                code = SdkConstants.ErrorCode.CODE_209;
                                if (showOfferWall) {
                                    ToastUtil.showToast(context, "发生未知错误，兑换失败");
                                }
                            }
                        }
                        // Reached for every successful response, whatever UI was started above.
                        // The listener therefore gets the code at once and does not wait for the
                        // share wall activity to finish. Example: status 3 with showOfferWall
                        // false reports CODE_205 and shows nothing.
                        DebugLog.log("Code: " + code);
                        if (listener != null) {
                            listener.getItemTaskFinish(code, null);
                        }
                    }

                    @Override
                    public void onFailure(String url, String errorMessage, Exception e) {
                        if (listener != null) {
                            listener.getItemTaskFinish(SdkConstants.ErrorCode.toErrorCode(e),
                                    null);
                        }
                    }
                });
    }



    /**
     * 允许输出SDK的调试信息
     */
    public void showDebugLog(boolean isShow) {
        // Switches DebugLog output for the whole process, including the Code lines logged by
        // startProps.
        DebugLog.setEnabled(isShow);
    }
}
